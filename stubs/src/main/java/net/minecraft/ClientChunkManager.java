// Stand-in for the current Minecraft's client chunk manager (callers never name the class): every column is there, holding the world's blocks.
package net.minecraft;

public class ClientChunkManager {
    private final class_1937 world;

    ClientChunkManager(class_1937 world) { this.world = world; }

    public class_2818 method_2857(int x, int z, class_2806 status, boolean create) {
        class_2818 chunk = new class_2818(world, new class_1923(x, z));
        world.forEachBlock((at, state) -> {
            if (Math.floorDiv(at.x(), 16) == x && Math.floorDiv(at.z(), 16) == z) chunk.method_12010(at, state, 0);
        });
        return chunk;
    }
}
