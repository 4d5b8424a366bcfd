/*
 * Carries one failing flag; when it is true, DeferredRegister.addEntries throws instead of
 * recording the event.
 */
package net.minecraftforge.registries;

public class RegisterEvent {
    public final boolean failing;

    public RegisterEvent(boolean failing) {
        this.failing = failing;
    }
}
