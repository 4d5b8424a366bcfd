/*
 * Answers model-data lookups on eligible threads from the manager's refresh and cache maps. Each
 * thread keeps a Cursor that remembers the last manager instance and the two maps read from it by
 * reflection; field handles are resolved once per manager class through a ClassValue. tryGetAt
 * returns a private MISS sentinel when the caller must use the stock lookup, distinct from null,
 * which means no data, so callers must test isMiss before using the result. Failures disable the
 * cursor for that manager and log once, and LongAdder counters feed a rate-limited diagnostic
 * line.
 */
package dev.tribes33.weave;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lets the render threads answer Forge model-data lookups by reading the
 * manager's refresh and cache maps directly. Callers fall back to the stock
 * Forge lookup whenever these maps cannot be read or the requested chunk is
 * waiting for a refresh.
 */
public final class KiltModelDataManagerFastPath {
    /**
     * Identity sentinel, so that null can stay a real "no data" answer.
     */
    private static final Object MISS = new Object();
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override protected Access computeValue(Class<?> type) {
            return Access.create(type);
        }
    };
    private static final ThreadLocal<Cursor> CURSOR = ThreadLocal.withInitial(Cursor::new);
    /**
     * Evaluated once per thread from its name at first use; a later rename does not change the
     * result.
     */
    private static final ThreadLocal<Boolean> ELIGIBLE_THREAD = ThreadLocal.withInitial(() -> {
        // Only the render thread and the chunk render workers take the fast path.
        var name = Thread.currentThread().getName();
        return "Render thread".equals(name) || name.startsWith("Chunk Render Task Executor #");
    });
    private static final LongAdder EMPTY_MANAGER_HITS = new LongAdder();
    private static final LongAdder DIRECT_CHUNK_HITS = new LongAdder();
    private static final LongAdder PENDING_REFRESH_FALLBACKS = new LongAdder();
    private static final LongAdder ACCESS_FALLBACKS = new LongAdder();
    private static final LongAdder INELIGIBLE_THREAD_FALLBACKS = new LongAdder();
    /**
     * Earliest System.nanoTime at which the next diagnostic line may print.
     */
    private static volatile long nextDiagNanos;

    private KiltModelDataManagerFastPath() {}

    private static boolean enabled() {
        return !Boolean.getBoolean("weave.disableModelDataManagerFastPath")
                && !Boolean.getBoolean("weave.disableSodiumForgeFastPath");
    }

    /**
     * Returns true only when both the pending-refresh map and the cache are empty; every other
     * outcome makes the caller use the stock lookup.
     */
    public static boolean canReturnEmpty(Object manager) {
        if (!enabled() || manager == null) return false;
        if (!ELIGIBLE_THREAD.get()) {
            INELIGIBLE_THREAD_FALLBACKS.increment();
            return false;
        }
        Cursor cursor = cursor(manager);
        if (!cursor.ready()) {
            ACCESS_FALLBACKS.increment();
            diagnostics();
            return false;
        }
        try {
            // Pending refreshes are checked again after the cache has been read.
            if (!cursor.pending.isEmpty()) return false;
            if (!cursor.cache.isEmpty()) return false;
            if (!cursor.pending.isEmpty()) return false;
            EMPTY_MANAGER_HITS.increment();
            diagnostics();
            return true;
        } catch (Throwable error) {
            cursor.disable(error);
            ACCESS_FALLBACKS.increment();
            diagnostics();
            return false;
        }
    }

    /**
     * Three outcomes: MISS when the fast path cannot answer, or when the chunk awaits a refresh;
     * null when the cache has no per-chunk map; otherwise the per-chunk map's value for blockPos,
     * which may itself be null.
     */
    public static Object tryGetAt(Object manager, Object blockPos, Object chunkPos) {
        if (!enabled() || manager == null || blockPos == null || chunkPos == null) return MISS;
        if (!ELIGIBLE_THREAD.get()) return MISS;
        var cursor = cursor(manager);
        if (!cursor.ready()) return MISS;
        try {
            // Fall back only when this chunk is waiting for a refresh.
            Map<Object, Object> pending = cursor.pending;
            if (!pending.isEmpty() && pending.containsKey(chunkPos)) {
                PENDING_REFRESH_FALLBACKS.increment();
                diagnostics();
                return MISS;
            }
            Object sectionData = cursor.cache.get(chunkPos);
            if (sectionData instanceof Map<?, ?> data) {
                DIRECT_CHUNK_HITS.increment();
                diagnostics();
                return data.get(blockPos);
            }
            // An absent or non-Map cache entry is treated as no model data for the chunk,
            // returning null rather than MISS.
            DIRECT_CHUNK_HITS.increment();
            diagnostics();
            return null;
        } catch (Throwable error) {
            cursor.disable(error);
            ACCESS_FALLBACKS.increment();
            diagnostics();
            return MISS;
        }
    }

    public static boolean isMiss(Object value) {
        return value == MISS;
    }

    /**
     * Reuses the cursor while the same manager instance (==) is passed. A different manager resets
     * the cursor and re-reads both maps once, so returning to an earlier manager retries a cursor
     * that had been disabled for it.
     */
    private static Cursor cursor(Object manager) {
        Cursor cursor = CURSOR.get();
        if (cursor.manager == manager) return cursor;
        cursor.manager = manager;
        cursor.pending = null;
        cursor.cache = null;
        cursor.disabled = false;
        Access access = ACCESS.get(manager.getClass());
        if (!access.supported) {
            cursor.disabled = true;
            return cursor;
        }
        try {
            cursor.pending = castMap(access.pendingField.get(manager));
            cursor.cache = castMap(access.cacheField.get(manager));
            // A null or non-Map field value leaves the cursor disabled, so ready() fails and
            // callers fall back.
            if (cursor.pending == null || cursor.cache == null) cursor.disabled = true;
        } catch (Throwable error) {
            cursor.disable(error);
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> castMap(Object value) {
        return value instanceof Map<?, ?> ? (Map<Object, Object>) value : null;
    }

    /**
     * Prints at most once per ten seconds, and only when either diagnostics property is set. The
     * unlocked check skips the lock in the common case, and the check under the lock stops two
     * threads printing for the same window.
     */
    private static void diagnostics() {
        if (!Boolean.getBoolean("weave.sodiumFastPathDiagnostics")
                && !Boolean.getBoolean("weave.modelDataManagerFastPathDiagnostics")) return;
        long now = System.nanoTime();
        if (now < nextDiagNanos) return;
        synchronized (KiltModelDataManagerFastPath.class) {
            if (now < nextDiagNanos) return;
            nextDiagNanos = now + 10_000_000_000L;
            Log.info("Weave ModelDataManager fast-path: empty=" + EMPTY_MANAGER_HITS.sum()
                    + ", directChunk=" + DIRECT_CHUNK_HITS.sum()
                    + ", pendingFallback=" + PENDING_REFRESH_FALLBACKS.sum()
                    + ", accessFallback=" + ACCESS_FALLBACKS.sum()
                    + ", otherThreadFallback=" + INELIGIBLE_THREAD_FALLBACKS.sum());
        }
    }

    private static final class Cursor {
        Object manager;
        Map<Object, Object> pending;
        Map<Object, Object> cache;
        boolean disabled;

        boolean ready() { return !disabled && pending != null && cache != null; }

        /**
         * Clears both maps so ready() fails until a different manager resets the cursor; the log
         * key includes the class name, so each manager class warns once.
         */
        void disable(Throwable error) {
            disabled = true;
            pending = null;
            cache = null;
            if (manager != null) Log.once("modeldata-manager-fastpath-runtime-"
                    + manager.getClass().getName(),
                    "ModelDataManager fast path disabled for " + manager.getClass().getName()
                    + "; stock Forge lookup remains active: " + error);
        }
    }

    private static final class Access {
        final boolean supported;
        final Field pendingField;
        final Field cacheField;

        Access(boolean supported, Field pendingField, Field cacheField) {
            this.supported = supported;
            this.pendingField = pendingField;
            this.cacheField = cacheField;
        }

        /**
         * Looks up both fields on the exact class only, so fields declared on a superclass are not
         * found and the class is marked unsupported. Both fields must be assignable to Map before
         * access is granted.
         */
        static Access create(Class<?> type) {
            try {
                Field pending = type.getDeclaredField("needModelDataRefresh");
                Field cache = type.getDeclaredField("modelDataCache");
                if (!Map.class.isAssignableFrom(pending.getType())
                        || !Map.class.isAssignableFrom(cache.getType())) {
                    throw new IllegalStateException("ModelDataManager cache fields no longer have Map-compatible types");
                }
                pending.setAccessible(true);
                cache.setAccessible(true);
                return new Access(true, pending, cache);
            } catch (Throwable error) {
                Log.once("modeldata-manager-fastpath-shape-" + type.getName(),
                        "ModelDataManager fast path unavailable for " + type.getName()
                        + "; stock Forge lookup remains active: " + error);
                return new Access(false, null, null);
            }
        }
    }
}
