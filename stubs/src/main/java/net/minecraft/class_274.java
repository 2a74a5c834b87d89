// Stand-in for the current Minecraft's net.minecraft.class_274 (intermediary name): what a scoreboard objective counts.
package net.minecraft;

public final class class_274 {
    /** Counts nothing by itself: scores are set by hand. */
    public static final class_274 field_1468 = new class_274();

    private class_274() { }

    /** How the scores are shown. */
    public enum class_275 { field_1472 }
}
