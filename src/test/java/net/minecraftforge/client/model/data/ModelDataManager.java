/*
 * The per-block getAt passes the position through class_1923.method_37232, which shifts x and z
 * right by four (x 35, z -1 give chunk 2, -1), and always returns the shared STOCK. The per-chunk
 * getAt reads modelDataCache.
 */
package net.minecraftforge.client.model.data;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2338;

/** The shape of Forge's ModelDataManager: the stock per-block lookup answers STOCK. */
public class ModelDataManager {
    public static final ModelData STOCK = new ModelData();
    public final Map<class_1923, Set<class_2338>> needModelDataRefresh = new ConcurrentHashMap<>();
    public final Map<class_1923, Map<class_2338, ModelData>> modelDataCache = new ConcurrentHashMap<>();
    public int chunkLookups;
    public boolean chunkLookupFails;

    public ModelData getAt(class_2338 pos) {
        class_1923.method_37232(pos);
        return STOCK;
    }

    public Map<class_2338, ModelData> getAt(class_1923 chunk) {
        // This count rises before the failure check, so a lookup that throws is still counted.
        chunkLookups++;
        if (chunkLookupFails) throw new IllegalStateException("chunk lookup failed");
        // A chunk with no cache entry gets an immutable empty Map.of; never null.
        return modelDataCache.getOrDefault(chunk, Map.of());
    }
}
