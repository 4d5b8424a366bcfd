// Stand-in Kilt forge-inject mixin: provides LivingEntityInjection and names a Forge event class,
// so it is kept only when a demanded mixin consumes it or a Forge-owned mod demands that event.
package xyz.bluspring.kilt.forgeinjects.world.entity;

import org.spongepowered.asm.mixin.Mixin;

import xyz.bluspring.kilt.injections.world.entity.LivingEntityInjection;

@Mixin(targets = "net.minecraft.class_1309", remap = false)
public abstract class LivingEntityInject implements LivingEntityInjection {
    private static final String FINISH_EVENT = "net/minecraftforge/event/entity/living/LivingEntityUseItemEvent$Finish";

    @Override
    public void kilt$finishEating() {
        System.out.println("posting " + FINISH_EVENT);
    }
}
