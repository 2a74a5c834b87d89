// Stand-in for Minecraft 1.8.9's net.minecraft.world.biome.BiomeGenBase: the biome of a position; the stand-in world is all plains.
package net.minecraft.world.biome;

public class BiomeGenBase {
    public static final BiomeGenBase field_76772_c = new BiomeGenBase();
    public static final BiomeGenBase field_76767_f = new BiomeGenBase();

}
