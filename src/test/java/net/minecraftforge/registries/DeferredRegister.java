/*
 * Records each event it handles in the public handled list. register always throws
 * UnsupportedOperationException, so events reach it only through the private addEntries and
 * createRegistry.
 */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;

/** The shape of Forge's DeferredRegister that the bridge reaches. */
public class DeferredRegister {
    public final List<Object> handled = new ArrayList<>();
    private final Object registryFactory;

    public DeferredRegister(Object registryFactory) {
        this.registryFactory = registryFactory;
    }

    public void register(IEventBus bus) {
        throw new UnsupportedOperationException("stock listener registration");
    }

    private void addEntries(RegisterEvent event) {
        // A failing event throws before it is recorded, so handled never holds one.
        if (event.failing) throw new IllegalStateException("entry failed");
        handled.add(event);
    }

    private void createRegistry(NewRegistryEvent event) {
        handled.add(event);
    }
}
