// Stand-in for LaunchWrapper (Minecraft 1.8.9): net.minecraft.launchwrapper.IClassTransformer. Shell; its callers in this tree say what it holds.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
}
