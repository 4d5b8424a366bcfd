// Stand-in Kilt forge-inject mixin: the entity-aware eating @Redirect, which consumes
// LivingEntityInjection.
package xyz.bluspring.kilt.forgeinjects.world.entity.player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xyz.bluspring.kilt.injections.world.entity.LivingEntityInjection;

@Mixin(targets = "net.minecraft.class_1657", remap = false)
public abstract class PlayerInject {
    @Redirect(method = "method_18866", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1702;method_7579(Lnet/minecraft/class_1792;Lnet/minecraft/class_1799;)V"), remap = false)
    private void kilt$eatWithPlayer(Object foodData, Object item, Object stack) {
        ((LivingEntityInjection) (Object) this).kilt$finishEating();
    }
}
