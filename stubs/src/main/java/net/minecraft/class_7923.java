// Stand-in for the current Minecraft's net.minecraft.class_7923 (intermediary name): the built-in registries; empty here (no game data).
package net.minecraft;

import java.util.List;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>("block");
    public static final List<class_2378<?>> field_41167 = List.of(field_41175);

    static {
        // The game's bootstrap: every block and item exists before a registry is read.
        class_2246.field_10124.getClass();
        class_1802.AIR.getClass();
    }

    private class_7923() { }
}
