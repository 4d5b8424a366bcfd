package dev.tribes33.weave;

/**
 * Demand policy for Kilt's Fabric compatibility payloads.
 *
 * <p>A compatibility family with a known rule is retained only when a Forge-owned mod demands it;
 * families without a rule yield {@code null}. Non-compat mixins are not handled by this policy.
 */
final class FabricCompatDemandGate {

    private static final String PREFIX = "xyz.bluspring.kilt.compat.fabric.mixin.";

    private FabricCompatDemandGate() {}

    /**
     * Null-safe: a null name is simply not handled.
     */
    static boolean handles(String className) {
        return className != null && className.startsWith(PREFIX);
    }

    /**
     * @return {@code null} for a class this policy does not own or a family without a rule, true when
     * its family is demanded, otherwise false.
     */
    static Boolean shouldApply(String className, ForgeOwnershipDemandIndex demand) {
        // Only the first segment after the prefix names the family, e.g. "...mixin.jei.SomeMixin"
        // gives "jei" and "...mixin.jei" alone also gives "jei".
        if (!handles(className)) return null;
        String relative = className.substring(PREFIX.length());
        int dot = relative.indexOf('.');
        return shouldApplyFamily(dot < 0 ? relative : relative.substring(0, dot), demand);
    }

    /**
     * Null family or null index yields null, the same "no rule" answer as an unknown family, so
     * callers cannot tell the two apart.
     */
    static Boolean shouldApplyFamily(String family, ForgeOwnershipDemandIndex demand) {
        if (family == null || demand == null) return null;
        return switch (family) {
            // Most families are demanded when any Forge-owned class path contains the library's
            // slash-separated package.
            case "lodestone" -> demand.anyForgeOwnedClassContains("team/lodestar/lodestone/");
            case "accessories" -> demand.anyForgeOwnedClassContains("top/theillusivec4/curios/");
            case "wthit" -> demand.anyForgeOwnedClassContains("mcp/mobius/waila/");
            case "jei" -> demand.anyForgeOwnedClassContains("mezz/jei/");
            case "rei" -> demand.anyForgeOwnedClassContains("me/shedaniel/rei/");
            case "emi" -> demand.anyForgeOwnedClassContains("dev/emi/emi/");
            case "geckolib" -> demand.anyForgeOwnedClassContains("software/bernie/geckolib/");
            case "creativecore" -> demand.anyForgeOwnedClassContains("team/creative/creativecore/");
            case "sophisticatedcore" -> demand.anyForgeOwnedClassContains("net/p3pp3rf1y/sophisticatedcore/");
            case "pehkui" -> demand.anyForgeOwnedClassContains("virtuoel/pehkui/");
            case "valkyrienskies" -> demand.anyForgeOwnedClassContains("org/valkyrienskies/");
            case "architectury" -> demand.anyForgeOwnedClassContains("dev/architectury/");
            // Sodium and the key-modifier families are keyed on Forge API use rather than on
            // another library's package.
            case "sodium" -> demand.requiresForgePrefix("net/minecraftforge/client/model/")
                    || demand.requiresForgePrefix("net/minecraftforge/client/extensions/");
            case "invmove", "amecsapi", "amecs_key_modifiers", "mkb" -> demand.requiresForgeClass("net/minecraftforge/client/settings/KeyModifier")
                    || demand.requiresForgeClass("net/minecraftforge/client/settings/IKeyConflictContext");
            default -> null; // No demand rule for this family.
        };
    }
}
