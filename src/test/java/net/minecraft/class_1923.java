package net.minecraft;

/** Test type for Minecraft's ChunkPos (intermediary name). */
public record class_1923(int x, int z) {
    public static class_1923 method_37232(class_2338 pos) {
        // >> 4 floors to the 16-block chunk: x -1 gives -1, x 17 gives 1.
        return new class_1923(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }
}
