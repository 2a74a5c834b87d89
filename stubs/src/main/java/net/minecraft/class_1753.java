// Stand-in for the current Minecraft's net.minecraft.class_1753 (intermediary name): the bow item; how far it is drawn.
package net.minecraft;

public final class class_1753 {
    private class_1753() { }

    /** Draw progress after the given use ticks: 0..1, full after 20 ticks. */
    public static float method_7722(int useTicks) { return Math.min(1f, useTicks / 20f); }
}
