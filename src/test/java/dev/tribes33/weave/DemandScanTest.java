/*
 * Builds a mods folder and checks what ForgeOwnershipDemandIndex records from it: Forge-owned mod
 * ids, jars and class names, the Forge classes they reference directly and through closure, and
 * matching of runtime class names. Only forge-mod.jar is Forge-only, since multiloader.jar carries
 * both mods.toml and fabric.mod.json and fabric-mod.jar carries only fabric.mod.json. The Forge
 * references of these two jars are expected to stay out of the demand. inner.jar is packed into
 * forge-mod.jar under META-INF/jarjar, so its class and reference count as Forge-owned.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.classNaming;
import static dev.tribes33.weave.TestSupport.entryName;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixtures.ForgeOwned;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the Forge-ownership demand scan of the mods folder. */
class DemandScanTest {
    @TempDir
    static Path mods;

    @BeforeAll
    static void modsFolder() throws Exception {
        TestSupport.supportedWithMods(mods);
        // inner.jar is first written to a subfolder and then embedded as bytes; its class names a
        // Forge type in dotted form.
        Path inner = jar(Files.createDirectories(mods.resolve("nested")), "inner.jar",
                Map.of("lib/Config.class", classNaming("lib/Config", "net.minecraftforge.common.ForgeConfigSpec$Builder")));
        // Lists two mod ids, one double-quoted and one single-quoted, and both are expected in
        // declaration order.
        jar(mods, "forge-mod.jar", Map.of(
                "META-INF/mods.toml", text("[[mods]]\nmodId=\"alphamod\"\n[[mods]]\nmodId='betamod'\n"),
                entryName(ForgeOwned.class), bytesOf(ForgeOwned.class),
                "META-INF/jarjar/inner.jar", Files.readAllBytes(inner)));
        // Dual-metadata jar: recorded as Fabric-owned, and neither its dualmod id nor its
        // ScreenEvent reference counts as Forge demand.
        jar(mods, "multiloader.jar", Map.of("META-INF/mods.toml", text("modId=\"dualmod\""), "fabric.mod.json", text("{}"),
                "dual/Screen.class", classNaming("dual/Screen", "net/minecraftforge/client/event/ScreenEvent")));
        jar(mods, "fabric-mod.jar", Map.of("fabric.mod.json", text("{}"),
                "fab/Tooltip.class", classNaming("fab/Tooltip", "net/minecraftforge/client/event/RenderTooltipEvent")));
        // A non-jar file, which the scan is expected to pass over without failing.
        Files.writeString(mods.resolve("readme.txt"), "not a jar");
    }

    @Test
    void onlyForgeOnlyJarsFeedDemand() {
        ForgeOwnershipDemandIndex index = ForgeOwnershipDemandIndex.get();
        assertEquals(List.of("alphamod", "betamod"), List.copyOf(index.forgeOwnedIds));
        assertEquals(List.of(mods.resolve("forge-mod.jar")), List.copyOf(index.forgeOwnedJars));
        assertEquals(List.of(mods.resolve("multiloader.jar")), List.copyOf(index.fabricOwnedDualMetadataJars));
        assertTrue(index.forgeOwnedClassNames.contains("fixtures/ForgeOwned"));
        assertTrue(index.forgeOwnedClassNames.contains("lib/Config"));
        // The only Forge-only classes are ForgeOwned and lib/Config, so this reference must come
        // from the ForgeOwned fixture's bytecode.
        assertTrue(index.directForgeRefs.contains("net/minecraftforge/client/event/RegisterKeyMappingsEvent"));
        // Dotted names from a nested JarJar jar are recorded in slash form.
        assertTrue(index.directForgeRefs.contains("net/minecraftforge/common/ForgeConfigSpec$Builder"));
        assertFalse(index.directForgeRefs.contains("net/minecraftforge/client/event/ScreenEvent"));
        assertFalse(index.directForgeRefs.contains("net/minecraftforge/client/event/RenderTooltipEvent"));
        assertTrue(index.closureForgeRefs.containsAll(index.directForgeRefs));
        assertTrue(index.requiresForgeClass("net/minecraftforge/fml/ModContainer"));
        assertTrue(index.isForgeOwnedNamespace("betamod"));
        // dualmod is declared in a mods.toml but sits in a Fabric-owned jar, so it is not a
        // Forge-owned namespace.
        assertFalse(index.isForgeOwnedNamespace("dualmod"));
    }

    @Test
    void runtimeNamesOfForgeOwnedClassesIncludeLambdasAndHiddenClasses() {
        ForgeOwnershipDemandIndex index = ForgeOwnershipDemandIndex.get();
        // Dotted runtime names match the slash-form owned class, and lambda class names made of
        // the host name, the $$Lambda marker and a hidden-class suffix also match their host.
        assertTrue(index.isForgeOwnedRuntimeClassName("fixtures.ForgeOwned"));
        assertTrue(index.isForgeOwnedRuntimeClassName("fixtures.ForgeOwned$$Lambda$12/0x0000000800c01234"));
        // Newer runtimes name a lambda class with no counter after the marker.
        assertTrue(index.isForgeOwnedRuntimeClassName("fixtures.ForgeOwned$$Lambda/0x0000000800c01234"));
        assertFalse(index.isForgeOwnedRuntimeClassName("dual.Screen"));
        // A blank name matches no owned class.
        assertFalse(index.isForgeOwnedRuntimeClassName(" "));
    }
}
