// Stand-in for Minecraft 1.8.9's net.minecraft.world.chunk.storage.ExtendedBlockStorage: one 16x16x16 section of a chunk's block states.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class ExtendedBlockStorage {
    private final IBlockState[] states = new IBlockState[4096];
    private int blockCount;

    /**
     * Both arguments are ignored and no light is stored, unlike the game's section.
     */
    public ExtendedBlockStorage(int yBase, boolean storeSkylight) { }

    public IBlockState func_177485_a(int x, int y, int z) {
        IBlockState s = states[y << 8 | z << 4 | x];
        return s != null ? s : Blocks.field_150350_a.func_176223_P();
    }

    public void func_177484_a(int x, int y, int z, IBlockState state) {
        int i = y << 8 | z << 4 | x;
        boolean wasAir = states[i] == null || states[i].func_177230_c() == Blocks.field_150350_a;
        boolean isAir = state == null || state.func_177230_c() == Blocks.field_150350_a;
        states[i] = isAir ? null : state;
        blockCount += (wasAir ? 0 : -1) + (isAir ? 0 : 1);
    }

    public Block func_150819_a(int x, int y, int z) { return func_177485_a(x, y, z).func_177230_c(); }
    public boolean func_76663_a() { return blockCount == 0; }
}
