// Stand-in for the current Minecraft's net.minecraft.class_2596 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_2596<T> {}
