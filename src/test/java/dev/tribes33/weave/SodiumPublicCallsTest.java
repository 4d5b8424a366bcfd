/*
 * Exercises KiltSodiumModelDataLookup against the test ModelDataManager, whose chunkLookups
 * counter shows each time the per-chunk map is fetched. It also checks the lock choices of
 * KiltSodiumModelFastPath, including the global-lock override property, which is cleared in
 * finally.
 */
package dev.tribes33.weave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fixtures.Models.CustomModel;
import fixtures.Models.DefaultModel;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelDataManager;

import org.junit.jupiter.api.Test;

/** Jobs 24 and 25: the model-data lookup cache and lock policy that Kilt's Sodium bridge calls. */
class SodiumPublicCallsTest {
    @Test
    void lookupCachesTheChunkMapAndRefetchesOnPendingRefresh() {
        ModelDataManager manager = new ModelDataManager();
        class_2338 pos = new class_2338(3, 64, 5);
        ModelData data = new ModelData();
        // The chunk map for class_1923(0, 0) holds one entry: data at pos.
        manager.modelDataCache.put(new class_1923(0, 0), Map.of(pos, data));

        assertSame(data, KiltSodiumModelDataLookup.getAt(manager, pos, 0, 0));
        assertSame(data, KiltSodiumModelDataLookup.getAt(manager, pos, 0, 0));
        // Two lookups with one chunk fetch means the second answer came from the cache.
        assertEquals(1, manager.chunkLookups);
        // Marking pos as pending refresh in that chunk makes the next lookup fetch again, which
        // raises the count to 2.
        manager.needModelDataRefresh.put(new class_1923(0, 0), Set.of(pos));
        KiltSodiumModelDataLookup.getAt(manager, pos, 0, 0);
        assertEquals(2, manager.chunkLookups);

        // When the chunk path fails, Forge's per-block lookup answers.
        manager.chunkLookupFails = true;
        // With the chunk path failing, the answer is the manager's STOCK value.
        assertSame(ModelDataManager.STOCK, KiltSodiumModelDataLookup.getAt(manager, pos, 1, 0));
        // A null manager gives null, not an exception.
        assertNull(KiltSodiumModelDataLookup.getAt(null, pos, 0, 0));
    }

    @Test
    void lockPolicyFollowsTheModelsGetModelData() {
        // A DefaultModel gets no lock at all.
        assertNull(KiltSodiumModelFastPath.modelDataLock(new DefaultModel()));
        Object custom = KiltSodiumModelFastPath.modelDataLock(new CustomModel());
        // Each CustomModel call returns the same lock object.
        assertSame(custom, KiltSodiumModelFastPath.modelDataLock(new CustomModel()));
        Object global = KiltSodiumModelFastPath.modelDataLock(null);
        assertNotNull(global);
        assertNotSame(global, custom);
        // The raw lock for the same pair of numbers is one object across calls, and it is separate
        // from the global lock.
        Object stripe = KiltSodiumModelFastPath.rawModelDataLock(2, 3);
        assertSame(stripe, KiltSodiumModelFastPath.rawModelDataLock(2, 3));
        assertNotSame(global, stripe);

        // The property is read at call time: the results below change even though earlier calls
        // ran without it.
        System.setProperty("weave.sodiumForgeGlobalModelLock", "true");
        try {
            assertSame(global, KiltSodiumModelFastPath.modelDataLock(new DefaultModel()));
            assertSame(global, KiltSodiumModelFastPath.rawModelDataLock(2, 3));
        } finally {
            System.clearProperty("weave.sodiumForgeGlobalModelLock");
        }
    }
}
