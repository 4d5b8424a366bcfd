/*
 * Counterpart of the demand test, with a mods folder holding only the fixtures.ForgeOwned mod. It
 * expects the canceller to keep a fixed set of Kilt mixins and cancel the optional-family ones,
 * and it pins the node and selected counts of KiltMixinDemandGraph. It also expects the tooltip
 * injector to be dropped.
 */
package dev.tribes33.weave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;


import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;

/** Job 3 without demand: a Forge-owned mod that uses none of the optional families. */
class MixinDemandGateUndemandedTest {
    /**
     * Shared with MixinDemandGateTest so both tests build the same full mixin names.
     */
    private static final String KILT = MixinDemandGateTest.KILT;

    @TempDir
    static Path mods;
    static KiltDemandMixinCanceller canceller;

    @BeforeAll
    static void plainForgeMod() throws Exception {
        // Writes forge-mod.jar with the id forgemod, then builds the canceller once that jar
        // exists.
        TestSupport.supportedWithForgeMod(mods);
        canceller = new KiltDemandMixinCanceller();
    }

    @Test
    void undemandedMixinsAreCancelledAndTheRestKept() {
        // Mixins the canceller must keep even when nothing demands them.
        String[] kept = {
                "forgeinjects.client.resources.model.ModelBakerInject",
                "mixin.compat.sodium.BlockRenderContextMixin",
                "compat.fabric.mixin.somelib.SomeLibMixin",
                // A root with no Forge refs, and the provider it consumes through LivingEntityInjection.
                "forgeinjects.world.entity.player.PlayerInject",
                "forgeinjects.world.entity.LivingEntityInject"};
        // Mixins the canceller must cancel here; the first four of them are kept in the demanding
        // test.
        String[] cancelled = {
                "mixin.compat.sodium.SodiumWorldRendererMixin",
                "mixin.compat.sodium.LevelRendererMixin",
                "compat.fabric.mixin.jei.JeiRuntimeMixin",
                "forgeinjects.world.entity.monster.PillagerInject",
                // Not in the Kilt jar, so not in the dependency-closed graph.
                "forgeinjects.client.OptionsInject"};
        for (String mixin : kept) assertFalse(canceller.shouldCancel(List.of(), KILT + mixin), mixin);
        // assertEquals(true, ...) fails just as assertTrue would, with the mixin's name as the
        // message.
        for (String mixin : cancelled) assertEquals(true, canceller.shouldCancel(List.of(), KILT + mixin), mixin);
        // Pins the graph size for this mods folder: three nodes, two of them selected.
        assertEquals(3, KiltMixinDemandGraph.get().nodeCount());
        assertEquals(2, KiltMixinDemandGraph.get().selectedCount());
    }

    @Test
    void undemandedTooltipInjectorIsPruned() {
        AdjustableAnnotationNode inject = new AdjustableAnnotationNode(new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Inject;"));
        // A null result from adjust removes the injector; the same call returns the node in the
        // demanding test.
        assertNull(new KiltDemandAnnotationAdjuster().adjust(List.of(), KILT + "forgeinjects.client.gui.GuiGraphicsInject",
                new MethodNode(0, "kilt$callPreTooltipRenderEvent", "()V", null, null), inject));
    }
}
