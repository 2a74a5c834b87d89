// Stand-in for the current Minecraft's net.minecraft.class_9139 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_9139<B, T> {}
