// Stand-in for Minecraft's BakedModel (intermediary name): a plain type.
package net.minecraft;

public interface class_1087 {
}
