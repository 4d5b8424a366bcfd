package net.minecraftforge.fml.config;

import dev.tribes33.weave.ConfigLifecycleOwnership;

import java.util.Set;
import java.util.function.Consumer;

/** ConfigTracker's loadConfigs with its Set.forEach redirected as ConfigTrackerOwnershipMixin does. */
public final class ConfigTracker {
    private ConfigTracker() {}

    public static void loadConfigs(Set<?> configs, Consumer<Object> action) {
        // Every caller, config-port or Kilt, goes through forEachOwned; the set is not iterated
        // here.
        ConfigLifecycleOwnership.forEachOwned(configs, action);
    }
}
