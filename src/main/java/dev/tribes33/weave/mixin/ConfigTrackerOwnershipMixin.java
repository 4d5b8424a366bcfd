/*
 * Sends the per-config iteration in Forge's ConfigTracker load, unload and default-server-load
 * methods through ConfigLifecycleOwnership.forEachOwned instead of a plain Set.forEach.
 */
package dev.tribes33.weave.mixin;

import dev.tribes33.weave.ConfigLifecycleOwnership;

import java.util.Set;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraftforge.fml.config.ConfigTracker", remap = false)
public abstract class ConfigTrackerOwnershipMixin {
    /**
     * With require = 0, a method without a matching Set.forEach call is left untouched rather than
     * failing mixin application.
     */
    @Redirect(method = {"loadConfigs", "unloadConfigs", "loadDefaultServerConfigs"},
            at = @At(value = "INVOKE", target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V", remap = false),
            require = 0, remap = false)
    private void weave$partitionConfigLifecycle(Set<?> configs, Consumer<Object> action) {
        ConfigLifecycleOwnership.forEachOwned(configs, action);
    }
}
