// Stand-in for the current Minecraft's net.minecraft.class_3580 (intermediary name): the old numeric block ids (id << 4 | meta) and the
// current block each names, for the blocks the stand-in's registry holds; any other id gives an empty state compound (air).
package net.minecraft;

import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.Map;

public final class class_3580 {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        name(0, 0, "air");
        name(1, 0, "stone");
        name(5, 0, "oak_planks");
        for (int meta = 0; meta < 16; meta++) name(26, meta, "red_bed");
        name(35, 0, "white_wool");
        name(35, 11, "blue_wool");
        name(35, 14, "red_wool");
        name(46, 0, "tnt");
        name(121, 0, "end_stone");
    }

    private class_3580() { }

    private static void name(int id, int meta, String path) { NAMES.put(id << 4 | meta, "minecraft:" + path); }

    /** The state compound for the old id and meta; an unknown meta falls back to the id's meta 0. */
    public static Dynamic<class_2520> method_15594(int oldId) {
        String name = NAMES.getOrDefault(oldId, NAMES.get(oldId & ~15));
        class_2487 state = new class_2487();
        // Only a Name is set here; the game's table also gives block Properties, such as a bed's
        // part and facing.
        if (name != null) state.method_10582("Name", name);
        return new Dynamic<>(class_2509.field_11560, state);
    }
}
