/*
 * The default model-data hook ignores level, position and state and returns the given data
 * unchanged.
 */
package net.minecraftforge.client.extensions;

import net.minecraftforge.client.model.data.ModelData;

public interface IForgeBakedModel {
    default ModelData getModelData(Object level, Object pos, Object state, ModelData modelData) {
        return modelData;
    }
}
