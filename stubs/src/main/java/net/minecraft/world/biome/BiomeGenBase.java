// Stand-in for Minecraft 1.8.9: net.minecraft.world.biome.BiomeGenBase. Shell; its callers in this tree say what it holds.
package net.minecraft.world.biome;

public class BiomeGenBase {
}
