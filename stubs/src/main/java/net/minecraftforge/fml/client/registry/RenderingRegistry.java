// Stand-in for Forge 1.8.9: net.minecraftforge.fml.client.registry.RenderingRegistry. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.client.registry;

public class RenderingRegistry {
}
