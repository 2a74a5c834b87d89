// Stand-in for the current Minecraft's net.minecraft.class_364 (intermediary name): a GUI element that takes mouse and key input.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }
    default boolean method_25406(class_11909 click) { return false; }
    default boolean method_25403(class_11909 click, double offsetX, double offsetY) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    default boolean method_25404(class_11908 input) { return false; }
    default boolean method_16803(class_11908 input) { return false; }
    default boolean method_25400(class_11905 input) { return false; }
    default void method_25365(boolean focused) { }
    default boolean method_25370() { return false; }
    /** Whether the point lies on the element. */
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
}
