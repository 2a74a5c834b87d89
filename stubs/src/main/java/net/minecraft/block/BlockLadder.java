// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockLadder: a ladder on one of the four walls.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;
import net.minecraft.util.EnumFacing;

public class BlockLadder extends Block {
    public static final PropertyMeta field_176382_a = new PropertyMeta("facing", 0, 7, null, null, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST);

    public BlockLadder() { super(Material.field_151594_q, Arrays.asList(field_176382_a)); }
}
