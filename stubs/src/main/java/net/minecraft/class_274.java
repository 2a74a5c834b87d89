// Stand-in for the current Minecraft's net.minecraft.class_274 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_274 {
    public enum class_275 {}
}
