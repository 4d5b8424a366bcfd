package dev.tribes33.weave;

import net.minecraftforge.client.ForgeHooksClient;

/**
 * Decides the GUI projection far plane and depth translation. Only the vanilla values are
 * replaced, and only by a larger Forge GUI far plane unless Forge's value is forced via
 * the {@code weave.keepForgeGuiProjection} system property.
 */
public final class ForgeGuiProjectionIsolation {
    private static final float VANILLA_FAR_PLANE = 21_000.0f;
    private static final float VANILLA_TRANSLATION = -11_000.0f;

    private ForgeGuiProjectionIsolation() {
    }

    /**
     * Any value other than the exact vanilla far plane passes through unchanged.
     */
    public static float farPlane(float value) {
        if (value != VANILLA_FAR_PLANE) {
            return value;
        }

        float forgeFarPlane = ForgeHooksClient.getGuiFarPlane();
        // Read on each call, so the property can change at runtime.
        if (Boolean.getBoolean("weave.keepForgeGuiProjection")) {
            // Always use Forge's far plane.
            return forgeFarPlane;
        }

        // Use Forge's far plane only when it grows the vanilla one; otherwise keep vanilla.
        return forgeFarPlane > VANILLA_FAR_PLANE ? forgeFarPlane : value;
    }

    /**
     * Same rule as farPlane, so the translation always matches the chosen far plane.
     */
    public static float depthTranslation(float value) {
        if (value != VANILLA_TRANSLATION) {
            return value;
        }

        float forgeFarPlane = ForgeHooksClient.getGuiFarPlane();
        if (Boolean.getBoolean("weave.keepForgeGuiProjection")) {
            // Always use the translation derived from Forge's far plane.
            return 1_000.0f - forgeFarPlane;
        }

        return forgeFarPlane > VANILLA_FAR_PLANE ? 1_000.0f - forgeFarPlane : value;
    }
}
