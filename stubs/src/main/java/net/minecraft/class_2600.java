// Stand-in for the current Minecraft's net.minecraft.class_2600 (intermediary name): where the play handler's handling of each packet starts
// (a mixin target). The game moves packets that come in off its thread onto it; here they all come in on the game thread (the console),
// so the handling goes on at once.
package net.minecraft;

public final class class_2600 {
    private class_2600() { }

    /** Makes sure a packet is handled on the game's thread: every handler calls it first; here all runs on that thread, so it returns. */
    public static <T extends class_2547> void method_11074(class_2596<T> packet, T listener, class_11980 processor) { }
}
