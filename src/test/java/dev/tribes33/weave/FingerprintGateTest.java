/*
 * Checks that when the Kilt classes fail the fingerprint check and no bypass is set, the early
 * risers report the mismatch and register no class for transformation, even though a Forge-owned
 * mod jar is present. The mods folder is passed through a system property, all eight risers run
 * inside one captured stdout block, and afterwards the mixin canceller, the annotation adjuster
 * and the ownership index are each shown to do nothing.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.entryName;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.modsToml;
import static dev.tribes33.weave.TestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableRedirectNode;

import fixtures.ForgeOwned;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Job 2: with the stand-in (not stock) Kilt and no bypass, every feature stays off. */
class FingerprintGateTest {
    @TempDir
    static Path mods;

    @Test
    void unverifiedKiltTurnsEveryFeatureOff() throws Throwable {
        // Set before any riser runs so they find this mods folder; it is not cleared afterward, so
        // it stays set for later tests in the same JVM.
        System.setProperty("weave.modsDir", mods.toString());
        // The jar has a mods.toml for forgemod and ForgeOwned's class bytes, so a Forge-owned mod
        // is on disk; the final assertion shows that even this is not indexed while the gate is
        // closed.
        jar(mods, "forge-mod.jar", Map.of("META-INF/mods.toml", modsToml("forgemod"),
                entryName(ForgeOwned.class), bytesOf(ForgeOwned.class)));

        String out = stdout(() -> {
            for (Runnable riser : List.<Runnable>of(new KiltCoreEarlyRiser(), new KiltNamespaceEarlyRiser(),
                    new PlatformIsolationEarlyRiser(), new ForgeBuiltinGeometryLoaderEarlyRiser(),
                    new ForgeCustomModelBoundaryDiagnosticEarlyRiser(), new ForgeModelLoadDiagnosticEarlyRiser(),
                    new ForgeNamespaceProvenanceEarlyRiser(), new ModelDataManagerFastPathEarlyRiser())) {
                riser.run();
            }
        });
        assertTrue(out.contains("Unsupported/modified Kilt class fingerprints"), out);
        // An empty target set shows that no riser got past the gate to register a class name.
        assertEquals(Set.of(), ClassTinkerers.targets());

        KiltDemandMixinCanceller canceller = new KiltDemandMixinCanceller();
        // shouldCancel returns false for both mixin names, so no mixin is cancelled while the gate
        // is shut.
        assertFalse(canceller.shouldCancel(List.of(), "xyz.bluspring.kilt.forgeinjects.world.entity.monster.PillagerInject"));
        assertFalse(canceller.shouldCancel(List.of(), "xyz.bluspring.kilt.mixin.compat.sodium.SodiumWorldRendererMixin"));
        AdjustableAnnotationNode redirect = new AdjustableRedirectNode(new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Redirect;"));
        // assertSame shows the adjuster hands back the very node it was given, without replacing
        // it.
        assertSame(redirect, new KiltDemandAnnotationAdjuster().adjust(List.of(),
                "xyz.bluspring.kilt.forgeinjects.world.entity.player.PlayerInject",
                new MethodNode(0, "kilt$eatWithPlayer", "()V", null, null), redirect));
        assertFalse(ForgeOwnershipDemandIndex.get().hasForgeOwnedMods());
    }
}
