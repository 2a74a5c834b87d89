// Stand-in for the current Minecraft's player inventory (callers never name the class): 36 slots of item stacks, and the selected hotbar slot.
package net.minecraft;

import java.util.Arrays;

public class PlayerInventory {
    private final class_1799[] stacks = new class_1799[36];
    /** The selected hotbar slot (0-8), whose stack the player holds. */
    int selected;

    public PlayerInventory() { method_5448(); }

    public int method_5439() { return stacks.length; }
    public class_1799 method_5438(int slot) { return stacks[slot]; }
    public void method_5447(int slot, class_1799 stack) { stacks[slot] = stack; }
    public void method_5448() { Arrays.fill(stacks, class_1799.field_8037); }

    /** Puts the stack into the first empty slot; false when there is none. */
    public boolean method_7394(class_1799 stack) {
        // Never merges into a partly filled stack of the same item, which the game's insert tries
        // before an empty slot.
        for (int i = 0; i < stacks.length; i++) if (stacks[i].method_7960()) { stacks[i] = stack; return true; }
        return false;
    }
}
