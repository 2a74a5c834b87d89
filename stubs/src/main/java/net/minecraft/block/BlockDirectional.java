// Stand-in for Minecraft 1.8.9: net.minecraft.block.BlockDirectional. Shell; its callers in this tree say what it holds.
package net.minecraft.block;

public class BlockDirectional {
}
