// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldProviderSurface: the overworld, dimension 0.
package net.minecraft.world;

public class WorldProviderSurface extends WorldProvider {
}
