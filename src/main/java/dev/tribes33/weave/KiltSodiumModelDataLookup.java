/*
 * Resolves model data for a block position during chunk builds by caching, per thread, the whole
 * chunk's map from the manager. getAt builds or reuses an Access for the manager's class through a
 * ClassValue, holding reflective handles for the chunk and block lookups, a ChunkPos constructor
 * taking two ints and a needModelDataRefresh field. It then reuses the thread's Cursor while
 * manager, access and chunk coordinates stay the same. Any failure on the chunk path clears the
 * cursor and falls to the single-position lookup, which returns null on its own failure.
 */
package dev.tribes33.weave;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Per-thread cache for {@code ModelDataManager} lookups.
 *
 * <p>The chunk-level map returned by {@code getAt(ChunkPos)} is cached per thread
 * and keyed by manager and chunk coordinates, so consecutive blocks in the same
 * chunk only need a map lookup. If {@code needModelDataRefresh} contains the
 * cached chunk, the chunk map is fetched again. When the chunk lookup is not
 * available or fails, Forge's {@code getAt(BlockPos)} is used instead.</p>
 *
 * <p>A/B switch: {@code -Dweave.disableSodiumModelDataLookupCache=true} calls
 * Forge's own BlockPos lookup directly.</p>
 */
public final class KiltSodiumModelDataLookup {
    private KiltSodiumModelDataLookup() {}

    /**
     * Built once per manager class; the reflective scan in Access.create is not repeated for later
     * managers of the same class.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override protected Access computeValue(Class<?> type) {
            return Access.create(type);
        }
    };
    /**
     * One cursor per thread, so its fields are read and written without locking; each thread holds
     * only its most recent chunk map.
     */
    private static final ThreadLocal<Cursor> CURSOR = ThreadLocal.withInitial(Cursor::new);

    /**
     * The chunk map is chosen by chunkX and chunkZ, not by pos, so the pair must be the
     * coordinates of the chunk containing pos. Returns null for null inputs, a missing entry, or a
     * manager result that is not a Map.
     */
    public static Object getAt(Object manager, Object pos, int chunkX, int chunkZ) {
        if (manager == null || pos == null) return null;
        // Read on every call, so the cache can be switched off at runtime.
        if (Boolean.getBoolean("weave.disableSodiumModelDataLookupCache")) {
            return fallbackBlockLookup(manager, pos);
        }
        Access access = ACCESS.get(manager.getClass());
        // Without a usable chunk lookup, every call does a single-position lookup.
        if (!access.chunkFastPath) return access.getBlock(manager, pos);

        Cursor cursor = CURSOR.get();
        try {
            // Identity comparisons; the cursor starts with a null manager and MIN_VALUE
            // coordinates, so the first call on a thread always refills.
            if (cursor.manager != manager
                    || cursor.chunkX != chunkX
                    || cursor.chunkZ != chunkZ
                    || cursor.access != access) {
                cursor.manager = manager;
                cursor.access = access;
                cursor.chunkX = chunkX;
                cursor.chunkZ = chunkZ;
                // A fresh ChunkPos is built per refill; it is the argument for the chunk lookup
                // and also the key tested against the pending map below.
                cursor.chunkPos = access.chunkCtor.newInstance(chunkX, chunkZ);
                // The pending map is fetched only on refill; later calls on the same chunk test
                // that same map object's contents.
                cursor.pending = access.pendingField == null
                        ? null : castMap(access.pendingField.get(manager));
                // A non-Map result becomes null, which makes the return below null for every
                // position in this chunk until the next refill.
                cursor.data = castMap(access.getAtChunk.invoke(manager, cursor.chunkPos));
            } else if (cursor.pending != null && cursor.pending.containsKey(cursor.chunkPos)) {
                // The chunk is awaiting a refresh: query the manager again.
                cursor.data = castMap(access.getAtChunk.invoke(manager, cursor.chunkPos));
            }
            // Example: two positions in chunk (3, -2) on one thread need one chunk lookup and two
            // map gets, unless the chunk shows as pending in between.
            return cursor.data == null ? null : cursor.data.get(pos);
        } catch (Throwable t) {
            // Cleared so the next call refills the cursor instead of reading another chunk's map.
            cursor.manager = null;
            // Logged once per manager class.
            Log.once("sodium-modeldata-fastlookup-fail-" + manager.getClass().getName(),
                    "Sodium ModelData chunk lookup cache failed for "
                            + manager.getClass().getName()
                            + "; falling back to Forge getAt(BlockPos): " + t);
            return access.getBlock(manager, pos);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> castMap(Object value) {
        return value instanceof Map ? (Map<Object, Object>) value : null;
    }

    /**
     * Mutable per-thread cache key (manager, access, chunk coordinates) plus the chunk position,
     * pending map and data map derived from it.
     */
    private static final class Cursor {
        Object manager;
        Access access;
        /**
         * Sentinels that no real chunk is expected to use, so a fresh cursor misses on first use.
         */
        int chunkX = Integer.MIN_VALUE, chunkZ = Integer.MIN_VALUE;
        Object chunkPos;
        Map<Object, Object> pending;
        Map<Object, Object> data;
    }

    /**
     * Immutable reflective handles for one manager class; any handle may be null when not found.
     */
    private static final class Access {
        final boolean chunkFastPath;
        final Constructor<?> chunkCtor;
        final Method getAtChunk;
        final Method getAtBlock;
        final Field pendingField;

        Access(boolean chunkFastPath, Constructor<?> chunkCtor, Method getAtChunk,
               Method getAtBlock, Field pendingField) {
            this.chunkFastPath = chunkFastPath;
            this.chunkCtor = chunkCtor;
            this.getAtChunk = getAtChunk;
            this.getAtBlock = getAtBlock;
            this.pendingField = pendingField;
        }

        /**
         * Scans public one-argument getAt methods. A parameter named like ChunkPos with a Map
         * return becomes the chunk lookup; one named like BlockPos becomes the block lookup. If
         * several match, the last in getMethods order wins. Errors are logged once and whatever
         * was found before them is kept.
         */
        static Access create(Class<?> type) {
            Method chunk = null;
            Method block = null;
            Constructor<?> chunkCtor = null;
            Field pending = null;
            try {
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals("getAt") || method.getParameterCount() != 1) continue;
                    String parameter = method.getParameterTypes()[0].getName();
                    if ((parameter.equals("net.minecraft.class_1923")
                            || parameter.endsWith(".ChunkPos"))
                            && Map.class.isAssignableFrom(method.getReturnType())) {
                        chunk = method;
                    } else if (parameter.equals("net.minecraft.class_2338")
                            || parameter.endsWith(".BlockPos")) {
                        block = method;
                    }
                }
                if (chunk != null) {
                    chunkCtor = chunk.getParameterTypes()[0]
                            .getDeclaredConstructor(int.class, int.class);
                    // Making the constructor and methods accessible lets reflective calls succeed
                    // even when their classes are not public.
                    chunkCtor.setAccessible(true);
                    chunk.setAccessible(true);
                }
                if (block != null) block.setAccessible(true);
                try {
                    // getDeclaredField sees only fields declared on this exact class, not
                    // inherited ones.
                    pending = type.getDeclaredField("needModelDataRefresh");
                    pending.setAccessible(true);
                } catch (Throwable ignored) {
                    // Without the field, pending-refresh checks are skipped.
                }
            } catch (Throwable t) {
                Log.once("sodium-modeldata-access-init-" + type.getName(),
                        "Could not initialize Weave ModelDataManager chunk access for "
                                + type.getName() + ": " + t);
            }
            // The fast path needs both the chunk method and its constructor; the block method
            // alone only enables the fallback.
            boolean ready = chunk != null && chunkCtor != null;
            return new Access(ready, chunkCtor, chunk, block, pending);
        }

        /**
         * Single-position lookup used as fallback; returns null when no such method exists or the
         * call fails, logging once per manager class.
         */
        Object getBlock(Object manager, Object pos) {
            if (getAtBlock == null) return null;
            try {
                return getAtBlock.invoke(manager, pos);
            } catch (Throwable t) {
                Log.once("sodium-modeldata-block-fallback-" + manager.getClass().getName(),
                        "Forge ModelData fallback getAt(BlockPos) failed: " + t);
                return null;
            }
        }
    }

    /**
     * Still goes through ACCESS, so the reflective scan runs even when the chunk cache is
     * disabled.
     */
    private static Object fallbackBlockLookup(Object manager, Object pos) {
        return ACCESS.get(manager.getClass()).getBlock(manager, pos);
    }
}
