// Stand-in for the current Minecraft's client chunk manager (callers never name the class): it holds the columns the server sent, as
// the game's does; a held column shows the world's blocks in it, any other is not loaded.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class ClientChunkManager {
    private final class_1937 world;
    private final Set<Long> loaded = new HashSet<>();

    ClientChunkManager(class_1937 world) { this.world = world; }

    /** The server sent this column: its blocks go into the world and the column is held. */
    void load(class_2818 chunk) {
        loaded.add(key(chunk.pos().field_9181, chunk.pos().field_9180));
        chunk.blocks().forEach((at, state) -> world.method_8652(at, state, 0));
    }

    /** Whether the server sent this column. */
    boolean loaded(class_1923 pos) { return loaded.contains(key(pos.field_9181, pos.field_9180)); }

    public class_2818 method_2857(int x, int z, class_2806 status, boolean create) {
        // Status and create are ignored here: a column the server did not send gives null even
        // with create set, unlike Minecraft, which then gives an empty chunk.
        if (!loaded.contains(key(x, z))) return null;
        class_2818 chunk = new class_2818(world, new class_1923(x, z));
        world.forEachBlock((at, state) -> {
            if (Math.floorDiv(at.x(), 16) == x && Math.floorDiv(at.z(), 16) == z) chunk.method_12010(at, state, 0);
        });
        return chunk;
    }

    private static long key(int x, int z) { return (long) x << 32 | (z & 0xffffffffL); }
}
