// Stand-in for Minecraft 1.8.9's net.minecraft.world.IBlockAccess: read access to blocks, tile entities, light and biome.
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.biome.BiomeGenBase;

public interface IBlockAccess {
    TileEntity func_175625_s(BlockPos pos);
    int func_175626_b(BlockPos pos, int lightValue);
    IBlockState func_180495_p(BlockPos pos);
    boolean func_175623_d(BlockPos pos);
    BiomeGenBase func_180494_b(BlockPos pos);
    boolean func_72806_N();
    int func_175627_a(BlockPos pos, EnumFacing direction);
    WorldType func_175624_G();
    boolean isSideSolid(BlockPos pos, EnumFacing side, boolean def);
}
