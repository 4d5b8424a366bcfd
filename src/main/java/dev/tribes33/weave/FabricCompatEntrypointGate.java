/*
 * Turns the shared family demand rule into an on/off answer for entrypoint side effects, reading
 * the current demand index on each call. A null rule result enables the family and logs that it
 * has no rule; this covers an unknown family, a null family and a null index. False disables it
 * and logs the skip, and true enables it with a debug note. For example, 'jei' returns false when
 * no Forge-owned class contains mezz/jei/.
 */
package dev.tribes33.weave;

/** Entrypoint-side use of the same demand rules used by {@link FabricCompatDemandGate}. */
public final class FabricCompatEntrypointGate {
    private FabricCompatEntrypointGate() {}

    public static boolean shouldEnable(String family) {
        Boolean retained = FabricCompatDemandGate.shouldApplyFamily(family, ForgeOwnershipDemandIndex.get());
        if (retained == null) {
            Log.once("compat-entrypoint-unknown-" + family,
                    "Kilt Fabric compatibility entrypoint family '" + family + "' has no proven demand rule; failing open.");
            return true;
        }
        if (!retained) {
            Log.once("compat-entrypoint-skip-" + family,
                    "KILT-FAIL-010 prevented: skipped Kilt Fabric compatibility entrypoint side effects for '"
                            + family + "' because no Forge-only mod demands that interoperability family. "
                            + "Structural mixins and global Fabric listeners now share one atomic demand gate.");
        } else if (Log.DEBUG) {
            Log.debug("KEEP Kilt Fabric compatibility entrypoint family '" + family + "': Forge-owned demand is present.");
        }
        return retained;
    }
}
