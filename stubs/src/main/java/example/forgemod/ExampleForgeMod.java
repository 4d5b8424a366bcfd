// Sample Forge-owned mod for the example's mods folder: it names a Forge class, which the demand
// scan records.
package example.forgemod;

import net.minecraftforge.client.ForgeHooksClient;

public final class ExampleForgeMod {
    private ExampleForgeMod() {}

    public static float guiFarPlane() {
        return ForgeHooksClient.getGuiFarPlane();
    }
}
