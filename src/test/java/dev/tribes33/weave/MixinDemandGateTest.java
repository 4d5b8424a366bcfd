/*
 * Sets up one Forge-owned mod whose code names the render-stage event, tooltip event, JEI plugin,
 * pillager and crossbow types. It then checks that KiltDemandMixinCanceller keeps each listed Kilt
 * mixin and that KiltDemandAnnotationAdjuster keeps the tooltip event injector. Mixin names are
 * written relative to the KILT package prefix.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.classNaming;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.modsToml;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;

/** Job 3 with demand: a Forge-owned mod that uses the render-stage event, JEI, tooltips and a crossbow pillager. */
class MixinDemandGateTest {
    /**
     * Package prefix added to each relative mixin name; the undemanded test reuses it.
     */
    static final String KILT = "xyz.bluspring.kilt.";

    @TempDir
    static Path mods;
    static KiltDemandMixinCanceller canceller;

    @BeforeAll
    static void demandingMod() throws Exception {
        TestSupport.supportedWithMods(mods);
        // classNaming puts each listed name in the class's constant pool as a string, which gives
        // the mod references to these types without any real code using them.
        jar(mods, "demanding.jar", Map.of("META-INF/mods.toml", modsToml("demanding"),
                "demanding/Client.class", classNaming("demanding/Client",
                        "net/minecraftforge/client/event/RenderLevelStageEvent$Stage",
                        "net/minecraftforge/client/event/RenderTooltipEvent$Pre",
                        "mezz/jei/api/IModPlugin",
                        "net/minecraft/world/entity/monster/Pillager",
                        "net/minecraft/world/item/CrossbowItem")));
        // Built only after the jar is written, so the demand it sees includes this mod.
        canceller = new KiltDemandMixinCanceller();
    }

    @Test
    void demandedMixinsApply() {
        for (String mixin : new String[] {
                "forgeinjects.client.renderer.block.model.BlockModelInject",
                "mixin.compat.sodium.BlockRendererMixin",
                "mixin.compat.sodium.SodiumWorldRendererMixin",
                "mixin.compat.sodium.LevelRendererMixin",
                "compat.fabric.mixin.jei.JeiRuntimeMixin",
                "compat.fabric.mixin.somelib.SomeLibMixin",
                "forgeinjects.world.entity.player.PlayerInject",
                "forgeinjects.world.entity.LivingEntityInject",
                "forgeinjects.world.entity.monster.PillagerInject"}) {
            // Passes an empty list as the first argument; the mixin's name as the message shows
            // which one was cancelled.
            assertFalse(canceller.shouldCancel(List.of(), KILT + mixin), mixin);
        }
    }

    @Test
    void demandedTooltipInjectorIsKept() {
        AdjustableAnnotationNode inject = new AdjustableAnnotationNode(new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Inject;"));
        // Getting the same node back means the injector is left as it is; the undemanded test
        // expects null for this same call.
        assertSame(inject, new KiltDemandAnnotationAdjuster().adjust(List.of(), KILT + "forgeinjects.client.gui.GuiGraphicsInject",
                new MethodNode(0, "kilt$callPreTooltipRenderEvent", "()V", null, null), inject));
    }
}
