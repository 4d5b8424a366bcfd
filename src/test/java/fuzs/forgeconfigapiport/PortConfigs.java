/*
 * Forwards a config set and an action to ConfigTracker.loadConfigs, which passes both to
 * ConfigLifecycleOwnership.forEachOwned; it holds no state.
 */
package fuzs.forgeconfigapiport;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.fml.config.ConfigTracker;

/** A config-port-side caller of the config lifecycle. */
public final class PortConfigs {
    private PortConfigs() {}

    public static void load(Set<?> configs, Consumer<Object> action) {
        ConfigTracker.loadConfigs(configs, action);
    }
}
