// Stand-in for Minecraft 1.8.9's net.minecraft.profiler.Profiler: the game's section timer; nothing is timed here.
package net.minecraft.profiler;

/**
 * Unlike 1.8.9's Profiler, it has no section methods.
 */
public class Profiler {
}
