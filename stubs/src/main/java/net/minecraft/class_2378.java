// Stand-in for the current Minecraft's net.minecraft.class_2378 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_2378<T> {}
