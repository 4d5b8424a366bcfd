package dev.tribes33.weave;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Called from the rewritten {@code GameData$BlockCallbacks.onBake}: every block state still gets
 * its id, but Forge's cache and loot-table side effects run only for vanilla and Forge-owned
 * blocks.
 */
public final class RegistryBakeBridge {
    private static final AtomicBoolean PASS_OPEN = new AtomicBoolean();
    private static final AtomicInteger ELIGIBLE = new AtomicInteger();
    private static final AtomicInteger VANILLA_ONLY = new AtomicInteger();

    private RegistryBakeBridge() {}

    /**
     * Starts a pass by zeroing both counters before the pass is marked open.
     */
    public static void directBakeEntered() {
        ELIGIBLE.set(0);
        VANILLA_ONLY.set(0);
        PASS_OPEN.set(true);
    }

    /**
     * "minecraft" is always eligible. Any other namespace, null included, is decided by the
     * ownership index.
     */
    public static boolean isForgeBakeEligible(String namespace) {
        boolean eligible = "minecraft".equals(namespace)
                || ForgeOwnershipDemandIndex.get().isForgeOwnedNamespace(namespace);
        (eligible ? ELIGIBLE : VANILLA_ONLY).incrementAndGet();
        return eligible;
    }

    public static void directBakeCompleted() {
        // Reported once per pass.
        if (!PASS_OPEN.compareAndSet(true, false)) return;
        Log.info("Block registry bake: " + ELIGIBLE.get() + " block(s) with Forge side effects (vanilla + Forge-owned), "
                + VANILLA_ONLY.get() + " block(s) left to vanilla behaviour.");
    }
}
