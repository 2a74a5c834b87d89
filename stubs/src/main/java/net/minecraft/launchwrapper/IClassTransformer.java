// Stand-in for LaunchWrapper's net.minecraft.launchwrapper.IClassTransformer (Minecraft 1.8.9): rewrites a class's bytes as it is loaded.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
