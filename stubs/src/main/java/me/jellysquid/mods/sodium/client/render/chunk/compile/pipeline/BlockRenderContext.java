// Stand-in for Sodium's block render context: the position and model of the block being rendered.
package me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.class_1087;
import net.minecraft.class_2338;

public class BlockRenderContext {
    private final class_2338 pos;
    private final class_1087 model;

    public BlockRenderContext(class_2338 pos, class_1087 model) {
        this.pos = pos;
        this.model = model;
    }

    public class_2338 pos() {
        return pos;
    }

    public class_1087 model() {
        return model;
    }
}
