// Stand-in for the current Minecraft's net.minecraft.class_1140 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_1140 {
    public enum class_11518 {}
}
