// Stand-in for the current Minecraft's net.minecraft.class_2248 (intermediary name): a block kind, with its default state.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2248 {
    /** Every block's default state, in creation order. */
    public static final List<class_2680> field_10651 = new ArrayList<>();
    private final String name;
    private final class_2680 defaultState;

    class_2248(String name) {
        this.name = name;
        defaultState = new class_2680(this, java.util.Map.of());
        // Only default states are added; the game's list holds every state of every block.
        field_10651.add(defaultState);
    }

    public class_2680 method_9564() { return defaultState; }

    @Override public String toString() { return "Block{" + name + "}"; }
}
