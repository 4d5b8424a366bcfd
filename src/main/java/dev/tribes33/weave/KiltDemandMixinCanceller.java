/*
 * Gates Kilt mixins at load time through MixinSquared: shouldCancel returns true to drop a mixin
 * and false to keep it. The constructor forces the early risers to initialize before any decision
 * and logs the demand graph's sizes once. shouldCancel runs a fixed sequence: when the Kilt
 * fingerprint is unsupported everything is kept; named model and Sodium mixins are kept or
 * cancelled by explicit rules; Fabric compatibility bridges defer to FabricCompatDemandGate;
 * remaining forgeinject mixins defer to KiltMixinDemandGraph. Log.once keys make each logged
 * decision appear once however often it is asked.
 */
package dev.tribes33.weave;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.List;

/** MixinSquared canceller that skips Kilt mixins no Forge-owned mod demands. */
public final class KiltDemandMixinCanceller implements MixinCanceller {
  private static final String PREFIX = "xyz.bluspring.kilt.forgeinjects.";

  /**
   * Runs before MixinSquared asks about any mixin, so the demand graph read below sees initialized
   * early-riser state.
   */
  public KiltDemandMixinCanceller() {
    // Make sure the early risers have run before any mixin decision is made.
    PlatformIsolationEarlyRiser.ensureInitialized();
    KiltCoreEarlyRiser.ensureInitialized();
    KiltNamespaceEarlyRiser.ensureInitialized();
    KiltMixinDemandGraph graph = KiltMixinDemandGraph.get();
    Log.once("canceller-instantiated",
        "MixinSquared demand gate online: " + graph.directRootCount() + " direct roots -> "
            + graph.selectedCount() + "/" + graph.nodeCount() + " dependency-closed Kilt forge-inject mixins active.");
  }

  @Override
  public boolean shouldCancel(final List<String> targetClassNames, final String mixinClassName) {
    // Returning false keeps the mixin, so an unverified Kilt or a null name leaves every mixin
    // applied.
    if (!KiltFingerprint.supported() || mixinClassName == null) return false;
    ForgeOwnershipDemandIndex demand = ForgeOwnershipDemandIndex.get();
    // Forge custom-model mixins are always kept when Forge-owned mods are present.
    if (demand.hasForgeOwnedMods()
        && (mixinClassName.equals("xyz.bluspring.kilt.forgeinjects.client.renderer.block.model.BlockModelInject")
        || mixinClassName.equals(
            "xyz.bluspring.kilt.forgeinjects.client.renderer.block.model.BlockModelInject$DeserializerInject")
        || mixinClassName.equals("xyz.bluspring.kilt.forgeinjects.client.resources.model.ModelBakerInject")
        || mixinClassName.equals("xyz.bluspring.kilt.forgeinjects.client.renderer.ItemModelShaperInject"))) {
      // The log key includes the mixin name so each of the four kept model mixins logs once.
      Log.once("keep-forge-custom-model-abi-" + mixinClassName, "KILT-FAIL-019: KEEP " + mixinClassName
          + " as core Forge custom-model deserialization/model ABI provider; geometry-loader provider closure must remain atomic.");
      return false;
    }
    // These two Sodium mixins are kept regardless of demand and before the compat gate can decide
    // on them.
    if (mixinClassName.equals("xyz.bluspring.kilt.mixin.compat.sodium.BlockRendererMixin")) {
      Log.once("keep-stock-kilt-sodium-blockrenderer",
          "Alpha 25.3: KEEP stock Kilt Sodium BlockRendererMixin for exact Forge render-layer/material parity; Weave renderer replacement disabled after cutout regression.");
      return false;
    }
    if (mixinClassName.equals("xyz.bluspring.kilt.mixin.compat.sodium.BlockRenderContextMixin")) {
      Log.once("keep-stock-kilt-sodium-blockrendercontext",
          "Alpha 25.3: KEEP stock Kilt Sodium BlockRenderContextMixin together with stock BlockRendererMixin. KILT-FAIL-015 prevents ABI loss: BlockRenderContextInjection must remain supplied by Kilt's atomic Sodium compatibility pair.");
      return false;
    }
    // This bridge and the projection store below are cancelled together whenever the render-stage
    // event family is not demanded.
    if (mixinClassName.equals("xyz.bluspring.kilt.mixin.compat.sodium.SodiumWorldRendererMixin")
        && !ForgeRenderEventDemand.needsRenderLevelStageEvent()) {
      Log.once("cancel-undemanded-sodium-render-stage",
          "Alpha 25.3 Tier 1: skipping Kilt's Sodium RenderLevelStageEvent bridge because no Forge-owned mod directly demands that event family; per-layer Matrix4f/PoseStack/event allocations are eliminated.");
      return true;
    }
    if (mixinClassName.equals("xyz.bluspring.kilt.mixin.compat.sodium.LevelRendererMixin")
        && !ForgeRenderEventDemand.needsRenderLevelStageEvent()) {
      Log.once("cancel-undemanded-sodium-projection-store",
          "Alpha 25.3 Tier 1: skipping Kilt's Sodium projection-matrix store because the RenderLevelStageEvent bridge is undemanded.");
      return true;
    }

    // Optional Fabric compatibility bridges are decided by their own gate; null means not a bridge.
    Boolean compatDecision = FabricCompatDemandGate.shouldApply(mixinClassName, demand);
    // A non-null answer is final: true keeps the bridge, false cancels it after one log line per
    // mixin.
    if (compatDecision != null) {
      if (!compatDecision) Log.once("compat-" + mixinClassName,
          "SKIP undemanded optional Kilt Fabric bridge " + mixinClassName
              + ": no Forge-only mod demands that interoperability family.");
      return !compatDecision;
    }

    // Any mixin outside the forgeinject prefix that reaches this point is kept.
    if (!mixinClassName.startsWith(PREFIX)) return false;
    // The graph alone decides keep or skip; the branches below only log, with Pillager and rail
    // outcomes logged once and other skips only in debug mode.
    boolean keep = KiltMixinDemandGraph.get().shouldApply(targetClassNames, mixinClassName);
    if (mixinClassName.equals(PREFIX + "world.entity.monster.PillagerInject")) {
      if (keep) Log.once("keep-pillager", "KEEP PillagerInject: Forge-owned semantic witness(es): "
          + demand.moddedCrossbowPillagerWitnessSummary());
      else Log.once("cancel-pillager", "SKIP PillagerInject: no Forge-only mod demands custom-crossbow "
          + "Pillager behavior (KILT-FAIL-002 prevented).");
    } else if (KiltCapabilityClassifier.family(mixinClassName)
        == KiltCapabilityClassifier.Family.SPECIAL_RAIL && !keep) {
      Log.once("cancel-rails", "SKIP undemanded Kilt rail family: no Forge-only mod demands custom "
          + "rail/minecart behavior.");
    } else if (!keep && Log.DEBUG) {
      Log.debug("SKIP " + mixinClassName + " [family=" + KiltCapabilityClassifier.describe(mixinClassName)
          + ", targets=" + targetClassNames + "]");
    }
    // Inverted because MixinSquared treats true as cancel.
    return !keep;
  }
}
