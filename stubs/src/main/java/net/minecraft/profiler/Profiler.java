// Stand-in for Minecraft 1.8.9: net.minecraft.profiler.Profiler. Shell; its callers in this tree say what it holds.
package net.minecraft.profiler;

public class Profiler {
}
