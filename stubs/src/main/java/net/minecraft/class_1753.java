// Stand-in for the current Minecraft's net.minecraft.class_1753 (intermediary name): the bow item; how far it is drawn.
package net.minecraft;

public final class class_1753 {
    private class_1753() { }

    /** Draw progress after the given use ticks: f = ticks / 20, then (f² + 2f) / 3, at most 1 (full after 20 ticks). */
    public static float method_7722(int useTicks) {
        float f = useTicks / 20f;
        return Math.min(1f, (f * f + f * 2) / 3);
    }
}
