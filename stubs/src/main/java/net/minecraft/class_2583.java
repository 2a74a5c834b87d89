// Stand-in for the current Minecraft's net.minecraft.class_2583 (intermediary name): the style of a text (its colour).
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);
    private final Integer color;

    private class_2583(Integer color) { this.color = color; }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb); }
}
