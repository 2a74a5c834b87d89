// Stand-in for the current Minecraft's net.minecraft.class_9779 (intermediary name): the frame's tick counter; callers only pass it on.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    /** How far the frame is into the current tick, 0..1. */
    float partialTick();
}
