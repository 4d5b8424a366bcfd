/*
 * Answers whether any Forge-owned mod directly references RenderLevelStageEvent or one of its
 * nested classes, in either the Forge or the NeoForge package, unless the
 * weave.keepRenderLevelStageEvents property forces true.
 */
package dev.tribes33.weave;

/** Render-stage event demand derived from direct Forge class references. */
public final class ForgeRenderEventDemand {
    private ForgeRenderEventDemand() {}

    public static boolean needsRenderLevelStageEvent() {
        if (Boolean.getBoolean("weave.keepRenderLevelStageEvents")) return true;
        // The first call here builds the shared index and runs the full mods scan.
        ForgeOwnershipDemandIndex demand = ForgeOwnershipDemandIndex.get();
        // Only direct references count, not the closure.
        for (String ref : demand.directForgeRefs) {
            if (ref.equals("net/minecraftforge/client/event/RenderLevelStageEvent")
                || ref.startsWith("net/minecraftforge/client/event/RenderLevelStageEvent$")) return true;
        }
        for (String ref : demand.directForgeRefs) {
            if (ref.equals("net/neoforged/neoforge/client/event/RenderLevelStageEvent")
                || ref.startsWith("net/neoforged/neoforge/client/event/RenderLevelStageEvent$")) return true;
        }
        return false;
    }
}
