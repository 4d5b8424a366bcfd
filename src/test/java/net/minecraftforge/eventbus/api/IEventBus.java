/*
 * One generic registration method, taking a priority, a cancelled-event flag, the event class and
 * the callback.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener);
}
