// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockStairs: stairs, with their facing and upper or lower half.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;
import net.minecraft.util.EnumFacing;

/**
 * Minecraft's stairs also have a shape, worked out from neighbours, absent here.
 */
public class BlockStairs extends Block {
    public static final PropertyMeta field_176309_a = new PropertyMeta("facing", 0, 3, EnumFacing.EAST, EnumFacing.WEST, EnumFacing.SOUTH, EnumFacing.NORTH);
    public static final PropertyMeta field_176308_b = new PropertyMeta("half", 2, 1, EnumHalf.BOTTOM, EnumHalf.TOP);

    public BlockStairs(Material material) { super(material, Arrays.asList(field_176309_a, field_176308_b)); }

    public enum EnumHalf {
        TOP, BOTTOM
    }
}
