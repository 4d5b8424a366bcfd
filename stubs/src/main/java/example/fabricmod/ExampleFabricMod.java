// Sample native Fabric mod for the example's mods folder: it probes for Forge.
package example.fabricmod;

public final class ExampleFabricMod {
    private ExampleFabricMod() {}

    public static boolean forgePresent() {
        try {
            Class.forName("net.minecraftforge.fml.ModList");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
