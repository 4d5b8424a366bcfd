/*
 * Answers, for chunk-build callers, which monitor to hold around model data and whether the
 * face-visibility cache is on. A per-class Policy, computed once through a ClassValue, records
 * which declaring types supply getModelData and getRenderTypes. rawModelDataLock hashes chunk
 * coordinates to one of 128 stripes. modelDataLock chooses between no lock, a per-class monitor
 * from a second ClassValue, and GLOBAL_LOCK. Counters record each choice, lock wait time and
 * face-cache hits, and maybeDiagnostics prints them at most every ten seconds when enabled.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lock selection for Forge model data during Sodium chunk builds.
 *
 * Lock policy:
 * <ul>
 *   <li>models whose {@code getModelData} is Forge's default implementation:
 *       no lock ({@code null});</li>
 *   <li>custom ModelData: a per-model-class monitor;</li>
 *   <li>raw ModelDataManager access: a lock stripe selected by chunk
 *       coordinates;</li>
 *   <li>fast path disabled or global lock requested: one global monitor.</li>
 * </ul>
 *
 * A/B switches:
 * <ul>
 *   <li>{@code -Dweave.disableSodiumForgeFastPath=true}</li>
 *   <li>{@code -Dweave.sodiumForgeGlobalModelLock=true} for stock Kilt's
 *       global inner monitor</li>
 *   <li>{@code -Dweave.sodiumFastPathDiagnostics=true}</li>
 * </ul>
 */
public final class KiltSodiumModelFastPath {
    /**
     * Single monitor shared by every fallback case, including null model data.
     */
    private static final Object GLOBAL_LOCK = new Object();
    /**
     * Length must stay a power of two because rawModelDataLock masks with length minus one.
     */
    private static final Object[] MODEL_DATA_CHUNK_LOCKS =
            new Object[128];
    /**
     * Caches inspect per model class so reflection normally runs once per class.
     */
    private static final ClassValue<Policy> POLICY = new ClassValue<>() {
        @Override protected Policy computeValue(Class<?> modelClass) {
            return inspect(modelClass);
        }
    };
    /**
     * One monitor per model class: instances of the same custom class serialize with each other
     * while different classes proceed in parallel.
     */
    private static final ClassValue<Object> MODEL_CLASS_LOCK = new ClassValue<>() {
        @Override protected Object computeValue(Class<?> modelClass) {
            return new Object();
        }
    };
    /** Currently unused; render types are not cached. */
    private static final ConcurrentHashMap<Object, Object> DEFAULT_RENDER_TYPES =
            new ConcurrentHashMap<>();

    /**
     * Counters read only by maybeDiagnostics; LongAdder keeps increments cheap under contention.
     */
    private static final LongAdder RAW_CHUNK_LOCKS = new LongAdder();
    private static final LongAdder DEFAULT_MODEL_DATA_BYPASS = new LongAdder();
    private static final LongAdder CUSTOM_MODEL_DATA_LOCKS = new LongAdder();
    private static final LongAdder GLOBAL_FALLBACK_LOCKS = new LongAdder();
    private static final LongAdder LOCK_WAIT_NANOS = new LongAdder();
    private static final LongAdder RENDER_TYPE_CACHE_HITS = new LongAdder();
    private static final LongAdder RENDER_TYPE_CACHE_MISSES = new LongAdder();
    private static final LongAdder FACE_CACHE_HITS = new LongAdder();
    /**
     * Earliest System.nanoTime for the next diagnostics line; volatile for the unlocked pre-check.
     */
    private static volatile long nextDiagNanos;

    static {
        for (int i = 0; i < MODEL_DATA_CHUNK_LOCKS.length; i++) {
            MODEL_DATA_CHUNK_LOCKS[i] = new Object();
        }
    }

    private KiltSodiumModelFastPath() {}

    /**
     * Read on every call, so the switch takes effect without a restart.
     */
    public static boolean enabled() {
        return !Boolean.getBoolean("weave.disableSodiumForgeFastPath");
    }

    /**
     * Same mixing as in KiltSodiumLockNarrowing but masked to 128 stripes. Example: chunk (0, 0)
     * gets stripe 0, and chunk (1, 0) mixes to 0x9e37e78e and gets stripe 14. This method does not
     * trigger diagnostics.
     */
    public static Object rawModelDataLock(int chunkX, int chunkZ) {
        if (!enabled() || Boolean.getBoolean("weave.sodiumForgeGlobalModelLock")) {
            GLOBAL_FALLBACK_LOCKS.increment();
            return GLOBAL_LOCK;
        }
        int mixed = chunkX * 0x9e3779b9
                ^ Integer.rotateLeft(chunkZ * 0x85ebca6b, 13);
        mixed ^= mixed >>> 16;
        RAW_CHUNK_LOCKS.increment();
        return MODEL_DATA_CHUNK_LOCKS[mixed & (MODEL_DATA_CHUNK_LOCKS.length - 1)];
    }

    /**
     * A null return means no lock, so callers must check for it before synchronizing, since
     * synchronized on null throws. Null model data returns GLOBAL_LOCK without being counted.
     */
    public static Object modelDataLock(Object modelData) {
        if (modelData == null) return GLOBAL_LOCK;
        if (!enabled() || Boolean.getBoolean("weave.sodiumForgeGlobalModelLock")) {
            GLOBAL_FALLBACK_LOCKS.increment();
            return GLOBAL_LOCK;
        }
        // Default models skip locking entirely.
        if (POLICY.get(modelData.getClass()).defaultModelData) {
            DEFAULT_MODEL_DATA_BYPASS.increment();
            maybeDiagnostics();
            return null;
        }
        CUSTOM_MODEL_DATA_LOCKS.increment();
        maybeDiagnostics();
        return MODEL_CLASS_LOCK.get(modelData.getClass());
    }

    /**
     * Same default test as modelDataLock but without the global-lock property check and without
     * counting.
     */
    public static boolean isDefaultModelData(Object modelData) {
        return modelData != null && enabled()
                && POLICY.get(modelData.getClass()).defaultModelData;
    }

    /**
     * Always returns null, so callers always resolve render types themselves.
     */
    public static Object getCachedDefaultRenderTypes(Object model, Object state) {
        return null;
    }

    public static void cacheDefaultRenderTypes(Object model, Object state, Object renderTypes) {
        // Intentionally a no-op.
    }

    /**
     * Requires both the fast path and the face-cache switch to be on.
     */
    public static boolean faceCacheEnabled() {
        return enabled() && !Boolean.getBoolean("weave.disableSodiumFaceVisibilityCache");
    }

    public static void recordFaceCacheHit() {
        FACE_CACHE_HITS.increment();
        maybeDiagnostics();
    }

    /**
     * Paired with recordLockAcquired: take the start time before blocking on the monitor and pass
     * it back once inside.
     */
    public static long lockTimerStart() {
        return System.nanoTime();
    }

    public static void recordLockAcquired(long start) {
        // Only positive elapsed time is added; a zero difference adds nothing.
        long elapsed = System.nanoTime() - start;
        if (elapsed > 0L) LOCK_WAIT_NANOS.add(elapsed);
        maybeDiagnostics();
    }

    /**
     * Logged once under its key.
     */
    public static void announce() {
        Log.once("sodium-forge-model-fastpath",
                "Alpha 25.1 Sodium/Forge model fast path armed for Sodium 0.5.13: "
                        + "stock Kilt's one-global-monitor BlockRenderer bridge is replaced atomically; "
                        + "default Forge ModelData is lock-free at the model stage, custom ModelData is class-scoped, "
                        + "Forge baked-model render types are resolved exactly every render build "
                        + "(no BlockState render-type cache), and repeated per-layer face-visibility tests are memoized. "
                        + "A/B: -Dweave.disableSodiumForgeFastPath=true or -Dweave.sodiumForgeGlobalModelLock=true.");
    }

    /**
     * Every matching method is considered, so when several match, the last in getMethods order
     * decides each flag. The ModelData check here only requires the return type name to end in
     * ModelData. Any reflection error yields a Policy with both flags false, which leads to
     * per-class locking.
     */
    private static Policy inspect(Class<?> modelClass) {
        boolean defaultModelData = false;
        boolean defaultRenderTypes = false;
        try {
            for (Method method : modelClass.getMethods()) {
                if (method.getName().equals("getModelData")
                        && method.getParameterCount() == 4
                        && method.getReturnType().getName().endsWith("ModelData")) {
                    defaultModelData = isForgeDefaultOwner(method.getDeclaringClass());
                } else if (method.getName().equals("getRenderTypes")
                        && method.getParameterCount() == 3
                        && method.getReturnType().getName().endsWith("ChunkRenderTypeSet")) {
                    defaultRenderTypes = isForgeDefaultOwner(method.getDeclaringClass());
                }
            }
        } catch (Throwable t) {
            Log.once("sodium-model-policy-fail-" + modelClass.getName(),
                    "Sodium Forge model policy fell back to conservative custom behavior for "
                            + modelClass.getName() + ": " + t);
            return new Policy(false, false);
        }
        return new Policy(defaultModelData, defaultRenderTypes);
    }

    /**
     * True only for the three exact class names listed; a subclass or override elsewhere gives
     * false.
     */
    private static boolean isForgeDefaultOwner(Class<?> owner) {
        if (owner == null) return false;
        String name = owner.getName();
        return name.equals("net.minecraft.class_1087")
                || name.equals("net.minecraft.client.resources.model.BakedModel")
                || name.equals("net.minecraftforge.client.extensions.IForgeBakedModel");
    }

    /**
     * Prints counters at most once per ten seconds, only while the diagnostics property is set.
     * Locale.ROOT keeps the decimal point fixed; for example 1,500,000 wait nanoseconds print as
     * lockWaitMs=1.500.
     */
    private static void maybeDiagnostics() {
        if (!Boolean.getBoolean("weave.sodiumFastPathDiagnostics")) return;
        long now = System.nanoTime();
        if (now < nextDiagNanos) return;
        synchronized (KiltSodiumModelFastPath.class) {
            if (now < nextDiagNanos) return;
            nextDiagNanos = now + 10_000_000_000L;
            Log.info("Weave Sodium/Forge fast-path counters: rawChunkLocks="
                    + RAW_CHUNK_LOCKS.sum()
                    + ", defaultModelData=" + DEFAULT_MODEL_DATA_BYPASS.sum()
                    + ", customClassLocks=" + CUSTOM_MODEL_DATA_LOCKS.sum()
                    + ", globalFallbackLocks=" + GLOBAL_FALLBACK_LOCKS.sum()
                    + ", lockWaitMs="
                    + String.format(Locale.ROOT, "%.3f",
                    LOCK_WAIT_NANOS.sum() / 1_000_000.0)
                    + ", renderTypeCache="
                    + RENDER_TYPE_CACHE_HITS.sum() + " hit/"
                    + RENDER_TYPE_CACHE_MISSES.sum() + " miss"
                    + ", faceCacheHits=" + FACE_CACHE_HITS.sum());
        }
    }

    /**
     * Result of inspect for one model class; both flags false means custom behaviour.
     */
    private record Policy(boolean defaultModelData, boolean defaultRenderTypes) {}
}
