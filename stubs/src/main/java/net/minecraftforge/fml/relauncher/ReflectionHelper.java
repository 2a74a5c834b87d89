// Stand-in for Forge 1.8.9: net.minecraftforge.fml.relauncher.ReflectionHelper. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.relauncher;

public class ReflectionHelper {
}
