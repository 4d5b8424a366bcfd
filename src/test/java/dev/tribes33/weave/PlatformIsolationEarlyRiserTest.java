/*
 * Sets up a mods folder with two Fabric jars, a Forge-only jar and a jar carrying both mods.toml
 * and quilt.mod.json. It runs PlatformIsolationEarlyRiser, checks which classes it targets, and
 * checks that a patched FabricProbe no longer finds Forge classes, Forge resources or the forge
 * mod id. A second test calls the PlatformIsolation helpers directly. It covers dotted and slashed
 * class names, resource paths with and without a leading slash, and lookups that must still reach
 * the real loader or Fabric loader.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.entryName;
import static dev.tribes33.weave.TestSupport.internalName;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.modsToml;
import static dev.tribes33.weave.TestSupport.node;
import static dev.tribes33.weave.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import fixtures.PlatformProbes.DualProbe;
import fixtures.PlatformProbes.FabricProbe;
import fixtures.PlatformProbes.ForgeSideProbe;
import fixtures.PlatformProbes.QuietFabric;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Job 20: Fabric-domain isolation. The test class path's fabric.mod.json gives the "forge" id, as Kilt does. */
class PlatformIsolationEarlyRiserTest {
    @TempDir
    static Path mods;

    @BeforeAll
    static void modsFolder() throws Exception {
        TestSupport.supportedWithMods(mods);
        // Both Fabric jars share these bytes and so declare the same mod id.
        byte[] fabricJson = text("{\"schemaVersion\": 1, \"id\": \"probe\"}");
        jar(mods, "probe-fabric.jar", Map.of("fabric.mod.json", fabricJson, entryName(FabricProbe.class), bytesOf(FabricProbe.class)));
        jar(mods, "quiet-fabric.jar", Map.of("fabric.mod.json", fabricJson, entryName(QuietFabric.class), bytesOf(QuietFabric.class)));
        jar(mods, "forge-only.jar", Map.of("META-INF/mods.toml", modsToml("forgeonly"),
                entryName(ForgeSideProbe.class), bytesOf(ForgeSideProbe.class)));
        // The dual jar has both Forge and Quilt metadata; its class is expected among the targets,
        // while ForgeSideProbe and QuietFabric are not.
        jar(mods, "dual.jar", Map.of("META-INF/mods.toml", modsToml("dual"), "quilt.mod.json", text("{}"),
                entryName(DualProbe.class), bytesOf(DualProbe.class)));
    }

    @Test
    void probingFabricClassesSeeForgeAbsent() throws Exception {
        new PlatformIsolationEarlyRiser().run();
        // Exactly these two internal names are expected; QuietFabric sits in a Fabric jar yet is
        // not targeted.
        assertEquals(Set.of(internalName(FabricProbe.class), internalName(DualProbe.class)), ClassTinkerers.targets());

        // Unpatched, the probes see Kilt's Forge.
        assertNotNull(FabricProbe.forgeClass());
        assertTrue(FabricProbe.forgeLoaded());
        assertNotNull(FabricProbe.forgeResource());

        // A fresh node is read from the class-path bytes; the FabricProbe already loaded above
        // stays unpatched.
        ClassNode node = node(bytesOf(FabricProbe.class));
        ClassTinkerers.apply(node);
        // The basic verifier runs before loading, so a malformed rewrite fails here with the
        // analyzer's message rather than at class definition.
        TestSupport.verify(node);
        // The child loader defines this patched copy itself instead of delegating, so two distinct
        // FabricProbe classes exist from here on.
        Class<?> isolated = TestSupport.load(node);
        // Reflection wraps the probe's exception, so the ClassNotFoundException is the cause.
        InvocationTargetException hidden = assertThrows(InvocationTargetException.class,
                () -> isolated.getMethod("forgeClass").invoke(null));
        assertInstanceOf(ClassNotFoundException.class, hidden.getCause());
        assertEquals(false, isolated.getMethod("forgeLoaded").invoke(null));
        assertNull(isolated.getMethod("forgeResource").invoke(null));
        // A non-Forge class lookup still works after patching.
        assertEquals(String.class, isolated.getMethod("otherClass").invoke(null));
    }

    @Test
    void probeRulesCoverBothNameFormsAndDelegateTheRest() throws Exception {
        // Class probes match in both dotted and slashed form; null is not a probe.
        assertTrue(PlatformIsolation.isForgeClassProbe("net.minecraftforge.fml.ModList"));
        assertTrue(PlatformIsolation.isForgeClassProbe("net/minecraftforge/fml/ModList"));
        assertFalse(PlatformIsolation.isForgeClassProbe("net.fabricmc.api.ModInitializer"));
        assertFalse(PlatformIsolation.isForgeClassProbe(null));

        // Resource probes match with or without a leading slash.
        assertTrue(PlatformIsolation.isForgeResourceProbe("net/minecraftforge/client/ForgeHooksClient.class"));
        assertTrue(PlatformIsolation.isForgeResourceProbe("/net/minecraftforge/client/ForgeHooksClient.class"));
        assertFalse(PlatformIsolation.isForgeResourceProbe("/fabric.mod.json"));
        assertFalse(PlatformIsolation.isForgeResourceProbe(null));
        ClassLoader loader = getClass().getClassLoader();
        // A Forge resource reads as absent even though the test class path has it, while
        // fabric.mod.json is still found through the loader.
        assertNull(PlatformIsolation.getResourceAsStream(loader, "/net/minecraftforge/client/ForgeHooksClient.class"));
        assertNotNull(PlatformIsolation.getResource(loader, "fabric.mod.json"));

        // Any casing of "forge" is absent; other ids are asked of the loader.
        Object fabric = FabricLoader.getInstance();
        // "Forge" counts as absent even though the class-path fabric.mod.json declares "forge".
        assertFalse(PlatformIsolation.isFabricModLoaded(fabric, "Forge"));
        // Other ids are answered by the Fabric loader: weave is loaded, absent-mod is not.
        assertTrue(PlatformIsolation.isFabricModLoaded(fabric, "weave"));
        assertFalse(PlatformIsolation.isFabricModLoaded(fabric, "absent-mod"));
        // Taken by reflection, so the call's ClassNotFoundException comes back wrapped.
        Method loadClass = PlatformIsolation.class.getMethod("loadClass", ClassLoader.class, String.class);
        InvocationTargetException hidden = assertThrows(InvocationTargetException.class,
                () -> loadClass.invoke(null, loader, "net.minecraftforge.client.ForgeHooksClient"));
        assertInstanceOf(ClassNotFoundException.class, hidden.getCause());
    }
}
