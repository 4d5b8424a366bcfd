/*
 * Sends the visibility check made while rendering Fabric's creative item-group button through
 * CreativeItemGroupVisibilitySafety.safeIsButtonVisible.
 */
package dev.tribes33.weave.mixin;

import dev.tribes33.weave.CreativeItemGroupVisibilitySafety;

import net.fabricmc.fabric.impl.client.itemgroup.CreativeGuiExtensions;
import net.fabricmc.fabric.impl.client.itemgroup.FabricCreativeGuiComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Priority 1500 is above the default 1000, so this mixin applies after default-priority mixins on
 * the same class.
 */
@Mixin(
        targets = "net.fabricmc.fabric.impl.client.itemgroup.FabricCreativeGuiComponents$ItemGroupButtonWidget",
        remap = false,
        priority = 1500
)
abstract class CreativeItemGroupButtonWidgetMixin {
    /**
     * require = 1 makes mixin application fail if render stops calling fabric_isButtonVisible,
     * instead of silently dropping the guard.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/fabricmc/fabric/impl/client/itemgroup/CreativeGuiExtensions;fabric_isButtonVisible(Lnet/fabricmc/fabric/impl/client/itemgroup/FabricCreativeGuiComponents$Type;)Z"
            ),
            require = 1,
            remap = false
    )
    private boolean weave$guardTransientMissingDisplayContext(
            CreativeGuiExtensions extensions,
            FabricCreativeGuiComponents.Type type
    ) {
        // Receiver and argument pass through unchanged, and the returned value replaces the
        // original call's result.
        return CreativeItemGroupVisibilitySafety.safeIsButtonVisible(extensions, type);
    }
}
