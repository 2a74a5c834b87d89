// Stand-in for the current Minecraft's net.minecraft.class_7923 (intermediary name): the built-in registries; the block registry holds the
// stand-in's blocks under their game ids.
package net.minecraft;

import java.util.List;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>("block");
    public static final List<class_2378<?>> field_41167 = List.of(field_41175);

    static {
        // The game's bootstrap: every block and item exists before a registry is read.
        class_2246.field_10124.getClass();
        class_1802.AIR.getClass();
        // Only these blocks are registered here; the game's registry holds every block.
        block("air", class_2246.field_10124);
        block("stone", class_2246.field_10340);
        block("oak_planks", class_2246.field_10161);
        block("white_wool", class_2246.field_10446);
        block("blue_wool", class_2246.field_10514);
        block("red_wool", class_2246.field_10314);
        block("tnt", class_2246.field_10375);
        block("red_bed", class_2246.field_10069);
        block("end_stone", class_2246.field_10471);
        block("water", class_2246.field_10382);
        block("ladder", class_2246.field_9983);
    }

    private class_7923() { }

    private static void block(String path, class_2248 block) { class_2378.method_10230(field_41175, class_2960.method_60655("minecraft", path), block); }
}
