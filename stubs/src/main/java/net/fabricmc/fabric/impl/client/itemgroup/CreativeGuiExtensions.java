// Stand-in for Fabric API's creative screen extension interface.
package net.fabricmc.fabric.impl.client.itemgroup;

public interface CreativeGuiExtensions {
    boolean fabric_isButtonVisible(FabricCreativeGuiComponents.Type type);
}
