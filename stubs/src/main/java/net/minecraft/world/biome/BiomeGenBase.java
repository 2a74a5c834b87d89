// Stand-in for Minecraft 1.8.9's net.minecraft.world.biome.BiomeGenBase: the biome of a position; the stand-in world is all plains.
package net.minecraft.world.biome;

import net.minecraft.util.BlockPos;

public class BiomeGenBase {
    /**
     * Both biomes behave the same here, unlike in the game.
     */
    public static final BiomeGenBase field_76772_c = new BiomeGenBase();
    public static final BiomeGenBase field_76767_f = new BiomeGenBase();

    /** Plains: rain, no snow, mild. */
    public boolean func_76738_d() { return true; }
    public boolean func_76746_c() { return false; }
    public float func_180626_a(BlockPos pos) { return 0.8F; }

}
