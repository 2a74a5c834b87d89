// Stand-in for the current Minecraft's net.minecraft.class_2600 (intermediary name): runs received packets on the game thread (a mixin target).
package net.minecraft;

public final class class_2600 {
    private class_2600() { }

    /** Makes sure a packet is handled on the game's thread: every handler calls it first; here all runs on that thread, so it returns. */
    public static void method_11074(class_2596<?> packet, class_2547 listener, class_11980 processor) { }
}
