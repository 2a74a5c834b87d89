// Stand-in for the current Minecraft's net.minecraft.class_1767 (intermediary name): plain, no game behind it.
package net.minecraft;

public enum class_1767 {}
