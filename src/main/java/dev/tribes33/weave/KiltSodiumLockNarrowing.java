/*
 * Picks the object a chunk-build caller synchronizes on around a model's getModelData call. select
 * returns the caller's global lock unless narrowing is allowed and the model class, classified
 * once per class through a ClassValue, inherits getModelData from one of three listed base types.
 * Such models get one of 256 stripe monitors chosen by hashing the chunk coordinates. Counters
 * record each outcome and, when diagnostics are enabled, are logged at most every ten seconds.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.LongAdder;

/**
 * Chooses the monitor used around {@code getModelData(...)} during chunk builds.
 *
 * Models whose {@code getModelData} is provably Forge's default implementation
 * share a lock stripe selected by chunk coordinates; custom or unknown models
 * keep the global monitor supplied by the caller. The system properties
 * {@code weave.disableSodiumLockNarrowing} and
 * {@code weave.sodiumForgeGlobalModelLock} always select the global monitor.
 */
public final class KiltSodiumLockNarrowing {
    /** Power of two.  Collisions only reduce parallelism, never correctness. */
    private static final int STRIPE_COUNT = 256;
    /**
     * Filled once in the static block and never replaced, so the same chunk coordinates always map
     * to the same monitor object.
     */
    private static final Object[] CHUNK_STRIPES;

    static {
        CHUNK_STRIPES = new Object[STRIPE_COUNT];
        for (int i = 0; i < CHUNK_STRIPES.length; i++) {
            CHUNK_STRIPES[i] = new Object();
        }
    }

    /**
     * Caches hasDefaultModelData per model class, so the reflective method scan normally runs once
     * per class rather than once per call.
     */
    private static final ClassValue<Boolean> DEFAULT_MODEL_DATA = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            return hasDefaultModelData(type);
        }
    };

    /**
     * STRIPED and GLOBAL count select outcomes; CLASSIFICATIONS counts reflective scans. They are
     * read only by maybeDiagnostics.
     */
    private static final LongAdder STRIPED = new LongAdder();
    private static final LongAdder GLOBAL = new LongAdder();
    private static final LongAdder CLASSIFICATIONS = new LongAdder();
    /**
     * Earliest System.nanoTime at which the next diagnostics line may print; volatile so the
     * unlocked pre-check sees other threads' updates.
     */
    private static volatile long nextDiagNanos;

    private KiltSodiumLockNarrowing() {}

    /**
     * Returns a non-null monitor for the caller to synchronize on. Example with the properties
     * unset and a default-model instance: chunk (0, 0) mixes to 0 and gets stripe 0. Chunk (1, 0)
     * mixes to 0x9e37e78e, whose low byte gives stripe 142.
     */
    public static Object select(Object globalLock, Object modelData,
                                int chunkX, int chunkZ) {
        // Without a global lock the class object itself serves as the monitor, so callers never
        // receive null; this case is not counted.
        if (globalLock == null) return KiltSodiumLockNarrowing.class;
        // Properties are read on every call, so either switch takes effect without a restart.
        if (Boolean.getBoolean("weave.disableSodiumLockNarrowing")
                || Boolean.getBoolean("weave.sodiumForgeGlobalModelLock")
                || modelData == null) {
            GLOBAL.increment();
            maybeDiagnostics();
            return globalLock;
        }
        // Any class not proven default keeps the caller's global lock.
        if (!DEFAULT_MODEL_DATA.get(modelData.getClass())) {
            GLOBAL.increment();
            maybeDiagnostics();
            return globalLock;
        }
        // Multiplying and rotating spreads neighbouring coordinates, and the final shift folds
        // high bits into the low bits that the mask keeps.
        int mixed = chunkX * 0x9e3779b9
                ^ Integer.rotateLeft(chunkZ * 0x85ebca6b, 13);
        mixed ^= mixed >>> 16;
        STRIPED.increment();
        maybeDiagnostics();
        // The mask equals modulo 256 only because STRIPE_COUNT is a power of two; it yields 0..255
        // even when mixed is negative.
        return CHUNK_STRIPES[mixed & (STRIPE_COUNT - 1)];
    }

    /**
     * Logged once under its key, however many times announce is called.
     */
    public static void announce() {
        Log.once("sodium-lock-narrowing",
                "Alpha 25.14 Kilt/Sodium lock-only fast path armed: "
                        + "stock Kilt BlockRendererMixin and BlockRenderContextMixin remain authoritative; "
                        + "only Kilt's global getModelData monitor is substituted. "
                        + "Proven default IForgeBakedModel#getModelData uses a same-chunk stripe; "
                        + "custom/unknown getModelData keeps Kilt's original global monitor. "
                        + "A/B: -Dweave.disableSodiumLockNarrowing=true.");
    }

    /**
     * Finds the first public getModelData with four parameters whose return type is ModelData in
     * any package. It reports true only if that method is declared by one of the three listed
     * types. An override in the model class makes the model class the declarer, giving false. No
     * match, or any reflection error, also gives false.
     */
    private static boolean hasDefaultModelData(Class<?> modelClass) {
        CLASSIFICATIONS.increment();
        try {
            for (Method method : modelClass.getMethods()) {
                if (!method.getName().equals("getModelData")
                        || method.getParameterCount() != 4) continue;
                String ret = method.getReturnType().getName();
                if (!(ret.equals("net.minecraftforge.client.model.data.ModelData")
                        || ret.endsWith(".ModelData"))) continue;
                String owner = method.getDeclaringClass().getName();
                return owner.equals("net.minecraftforge.client.extensions.IForgeBakedModel")
                        || owner.equals("net.minecraft.client.resources.model.BakedModel")
                        || owner.equals("net.minecraft.class_1087");
            }
            return false;
        } catch (Throwable t) {
            // Logged once per model class name, so each failing class is reported a single time.
            Log.once("sodium-lock-classify-fail-" + modelClass.getName(),
                    "Weave could not prove default Forge getModelData for "
                            + modelClass.getName()
                            + "; retaining stock Kilt global synchronization: " + t);
            return false;
        }
    }

    private static void maybeDiagnostics() {
        if (!Boolean.getBoolean("weave.sodiumFastPathDiagnostics")) return;
        long now = System.nanoTime();
        // Cheap unlocked check first; the repeat inside the lock stops a second thread that passed
        // the first check from logging again in the same ten-second window.
        if (now < nextDiagNanos) return;
        synchronized (KiltSodiumLockNarrowing.class) {
            if (now < nextDiagNanos) return;
            // Ten seconds in nanoseconds.
            nextDiagNanos = now + 10_000_000_000L;
            Log.info("Weave 25.14 Sodium lock counters: chunkStriped="
                    + STRIPED.sum() + ", stockGlobal=" + GLOBAL.sum()
                    + ", classifiedModelClasses=" + CLASSIFICATIONS.sum());
        }
    }
}
