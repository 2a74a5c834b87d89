// Stand-in for the current Minecraft's net.minecraft.class_4597 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_4597 {}
