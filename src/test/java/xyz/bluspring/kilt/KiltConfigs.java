package xyz.bluspring.kilt;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.fml.config.ConfigTracker;

/** A Kilt-side caller of the config lifecycle. */
public final class KiltConfigs {
    private KiltConfigs() {}

    /**
     * Same forwarding as PortConfigs, but the call comes from the Kilt side.
     */
    public static void load(Set<?> configs, Consumer<Object> action) {
        ConfigTracker.loadConfigs(configs, action);
    }
}
