// Stand-in for Minecraft 1.8.9: net.minecraft.block.state.IBlockState. Shell; its callers in this tree say what it holds.
package net.minecraft.block.state;

public interface IBlockState {
}
