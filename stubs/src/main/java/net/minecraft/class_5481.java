// Stand-in for the current Minecraft's net.minecraft.class_5481 (intermediary name): a styled line ready to draw (here: its plain text).
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = () -> "";

    /** The line's plain text. */
    String text();

    /**
     * The style is dropped; Minecraft keeps it for each character.
     */
    static class_5481 method_30747(String text, class_2583 style) { return () -> text; }
}
