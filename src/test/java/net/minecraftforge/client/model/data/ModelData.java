/*
 * An empty type with no state, so instances compare by identity.
 */
package net.minecraftforge.client.model.data;

public final class ModelData {
}
