// Stand-in for the current Minecraft's net.minecraft.class_1304 (intermediary name): plain, no game behind it.
package net.minecraft;

public enum class_1304 {}
