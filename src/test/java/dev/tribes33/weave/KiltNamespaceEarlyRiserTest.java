/*
 * Checks that KiltNamespaceEarlyRiser, run while the context class loader sees a jar whose
 * ForgeHooksClient is an empty class, registers that class as a ClassTinkerers target. It then
 * checks that applying the registered change to those empty bytes yields the methods and field
 * count of the ForgeHooksClient on the test class path. The mods folder holds a Forge-owned mod
 * that supplies the demand.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.entryName;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.modsToml;
import static dev.tribes33.weave.TestSupport.newClass;
import static dev.tribes33.weave.TestSupport.node;
import static dev.tribes33.weave.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixtures.ForgeOwned;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraftforge.client.ForgeHooksClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Job 18: a demanded Forge class whose loaded bytes differ from Kilt's is rebound to Kilt's class. */
class KiltNamespaceEarlyRiserTest {
    @TempDir
    static Path dir;

    @Test
    void demandedForgeClassIsReboundToKiltsBytes() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // Sets the system properties before the riser runs, so its scan reads this folder.
        TestSupport.supportedWithMods(mods);
        // The Forge-owned mod names ForgeHooksClient, which the stand-in Kilt jar ships.
        jar(mods, "forge-mod.jar", Map.of("META-INF/mods.toml", modsToml("forgemod"),
                entryName(ForgeOwned.class), bytesOf(ForgeOwned.class)));
        // A public class with no members, so its bytes differ from the test class path's
        // ForgeHooksClient, which is the case the riser rebinds.
        ClassNode foreign = newClass("net/minecraftforge/client/ForgeHooksClient");
        Path bundled = jar(dir, "bundles-forge.jar", Map.of(entryName(ForgeHooksClient.class), write(foreign)));

        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // With the platform loader as parent, the test class path is left out of delegation, so
        // ForgeHooksClient resolves through this loader only to the empty class in bundled.
        try (URLClassLoader game = new URLClassLoader(new URL[] {bundled.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(game);
            new KiltNamespaceEarlyRiser().run();
        } finally {
            // Restored in finally so later tests don't run with a closed loader as their context
            // loader.
            thread.setContextClassLoader(original);
        }
        // If the name is absent, the message prints the whole target set.
        assertTrue(ClassTinkerers.targets().contains("net/minecraftforge/client/ForgeHooksClient"), ClassTinkerers.targets().toString());

        // Re-parses fresh bytes of the empty class, because apply changes the node in place.
        ClassNode loaded = node(write(foreign));
        ClassTinkerers.apply(loaded);
        ClassNode kilt = node(bytesOf(ForgeHooksClient.class));
        // Methods are compared as name plus descriptor in declared order, so a reordering or a
        // changed signature also fails.
        assertEquals(names(kilt.methods), names(loaded.methods));
        assertEquals(kilt.fields.size(), loaded.fields.size());
    }

    private static List<String> names(List<MethodNode> methods) {
        return methods.stream().map(m -> m.name + m.desc).toList();
    }
}
