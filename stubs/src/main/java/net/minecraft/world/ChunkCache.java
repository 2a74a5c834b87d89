// Stand-in for Minecraft 1.8.9's net.minecraft.world.ChunkCache: a read-only view on part of a world, as renderers use it.
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.biome.BiomeGenBase;

public class ChunkCache implements IBlockAccess {
    protected World field_72815_e;

    /**
     * The from, to and border arguments are ignored, and every query goes to the whole world;
     * Minecraft's ChunkCache holds only the chunks in that range and answers air outside it.
     */
    public ChunkCache(World world, BlockPos from, BlockPos to, int border) { this.field_72815_e = world; }

    @Override public TileEntity func_175625_s(BlockPos pos) { return field_72815_e.func_175625_s(pos); }
    @Override public int func_175626_b(BlockPos pos, int lightValue) { return field_72815_e.func_175626_b(pos, lightValue); }
    @Override public IBlockState func_180495_p(BlockPos pos) { return field_72815_e.func_180495_p(pos); }
    @Override public boolean func_175623_d(BlockPos pos) { return field_72815_e.func_175623_d(pos); }
    @Override public BiomeGenBase func_180494_b(BlockPos pos) { return field_72815_e.func_180494_b(pos); }
    @Override public boolean func_72806_N() { return field_72815_e.func_72806_N(); }
    @Override public int func_175627_a(BlockPos pos, EnumFacing direction) { return field_72815_e.func_175627_a(pos, direction); }
    @Override public WorldType func_175624_G() { return field_72815_e.func_175624_G(); }
    @Override public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean def) { return field_72815_e.isSideSolid(pos, side, def); }
}
