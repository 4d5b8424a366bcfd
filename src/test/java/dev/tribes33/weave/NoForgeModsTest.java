package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 5 and 14 without a mods folder: the scan falls back to the Fabric game dir and finds nothing. */
class NoForgeModsTest {
    @TempDir
    static Path gameDir;

    @Test
    void missingModsFolderLeavesDemandEmptyAndRepairsIdle() throws Throwable {
        // These properties stay set for the rest of the JVM.
        System.setProperty("weave.ignoreKiltFingerprint", "true");
        // No weave.modsDir: the folder is the Fabric game dir's mods, which does not exist.
        System.setProperty("user.dir", gameDir.toString());
        // The first get() runs the scan and prints the missing-folder notice, captured here.
        String out = stdout(ForgeOwnershipDemandIndex::get);
        assertTrue(out.contains("Mods directory not found at " + gameDir.resolve("mods")), out);

        ForgeOwnershipDemandIndex index = ForgeOwnershipDemandIndex.get();
        assertFalse(index.hasForgeOwnedMods());
        assertTrue(index.forgeOwnedIds.isEmpty() && index.directForgeRefs.isEmpty() && index.forgeOwnedClassNames.isEmpty());

        Map<Object, Object> loaders = new HashMap<>();
        // With no Forge-owned mods the geometry loaders stay unregistered and no key mapping is
        // enrolled.
        ForgeBuiltinGeometryLoaders.ensureRegistered(loaders);
        assertEquals(Map.of(), loaders);
        assertFalse(KeyMappingOwnershipIsolation.shouldEnroll(new Object()));
    }
}
