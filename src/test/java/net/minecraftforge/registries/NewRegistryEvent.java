/*
 * A stateless event; DeferredRegister.createRegistry records every instance it receives.
 */
package net.minecraftforge.registries;

public class NewRegistryEvent {
}
