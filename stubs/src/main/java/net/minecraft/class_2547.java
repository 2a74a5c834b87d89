// Stand-in for the current Minecraft's net.minecraft.class_2547 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_2547 {}
