package dev.tribes33.weave.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.tribes33.weave.KiltSodiumLockNarrowing;

import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the monitor read from Kilt's {@code kilt$lock} field with one selected from the
 * render context's model and the chunk coordinates of its position.
 *
 * <p>The target may be absent.</p>
 */
@Pseudo
@Mixin(
        targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer",
        remap = false,
        priority = 900
)
public abstract class KiltSodiumLockNarrowingMixin {
    /**
     * Runs on every read of kilt$lock inside kilt$renderModelWithRenderTypes.
     */
    @ModifyExpressionValue(
            method = "kilt$renderModelWithRenderTypes",
            at = @At(
                    value = "FIELD",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;kilt$lock:Ljava/lang/Object;",
                    remap = false
            ),
            remap = false
    )
    private Object kdg$selectKiltModelDataMonitor(
            Object original,
            @Local(argsOnly = true) BlockRenderContext context
    ) {
        // Runs before the null checks, so it happens even when the original monitor is kept.
        KiltSodiumLockNarrowing.announce();

        if (context == null || context.pos() == null) {
            // Without a position, keep the original monitor.
            return original;
        }

        // Shifting right by 4 turns a block coordinate into its chunk coordinate and floors
        // negatives: x = 37 gives 2 and x = -1 gives -1.
        class_2338 pos = context.pos();
        return KiltSodiumLockNarrowing.select(
                original,
                context.model(),
                pos.method_10263() >> 4,
                pos.method_10260() >> 4
        );
    }
}
