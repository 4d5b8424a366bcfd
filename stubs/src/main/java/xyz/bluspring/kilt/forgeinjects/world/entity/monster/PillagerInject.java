// Stand-in Kilt forge-inject mixin: the Pillager custom-crossbow hook.
package xyz.bluspring.kilt.forgeinjects.world.entity.monster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_1604", remap = false)
public abstract class PillagerInject {
    @Inject(method = "method_25938", at = @At("HEAD"), cancellable = true, remap = false)
    private void kilt$acceptModdedCrossbows(Object projectileWeapon, CallbackInfoReturnable<Boolean> callback) {
    }
}
