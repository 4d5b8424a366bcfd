// Stand-in for Fabric API's creative paging components: only the button type.
package net.fabricmc.fabric.impl.client.itemgroup;

public final class FabricCreativeGuiComponents {
    private FabricCreativeGuiComponents() {}

    public enum Type {
        NEXT,
        PREVIOUS
    }
}
