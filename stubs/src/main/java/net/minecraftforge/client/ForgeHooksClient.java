// Stand-in for Forge's ForgeHooksClient (shipped by Kilt): only the GUI far plane, settable so
// both sides of Weave's GUI projection rule can run.
package net.minecraftforge.client;

public final class ForgeHooksClient {
    private static volatile float guiFarPlane = 21_000.0f;

    private ForgeHooksClient() {}

    public static float getGuiFarPlane() {
        return guiFarPlane;
    }

    public static void setGuiFarPlane(float value) {
        guiFarPlane = value;
    }
}
