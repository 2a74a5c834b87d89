// Stand-in for the current Minecraft's net.minecraft.class_11659 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_11659 {}
