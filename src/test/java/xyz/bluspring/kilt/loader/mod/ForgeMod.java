/*
 * Each instance creates its own event-bus object, and getEventBus returns that same object.
 */
package xyz.bluspring.kilt.loader.mod;

public class ForgeMod {
    public final Object eventBus = new Object();

    public Object getEventBus() {
        return eventBus;
    }
}
