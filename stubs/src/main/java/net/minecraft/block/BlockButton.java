// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockButton: a button on one of the six faces.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;
import net.minecraft.util.EnumFacing;

public class BlockButton extends Block {
    /**
     * Minecraft's button also has a powered property, absent here.
     */
    public static final PropertyMeta field_176585_a = new PropertyMeta("facing", 0, 7, EnumFacing.DOWN, EnumFacing.EAST, EnumFacing.WEST, EnumFacing.SOUTH, EnumFacing.NORTH, EnumFacing.UP);

    public BlockButton() { super(Material.field_151594_q, Arrays.asList(field_176585_a)); }
}
