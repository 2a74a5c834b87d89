// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockDirectional: a block facing one of the four horizontal directions.
package net.minecraft.block;

import java.util.Arrays;
import java.util.List;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyMeta;
import net.minecraft.util.EnumFacing;

public class BlockDirectional extends Block {
    /**
     * Facing uses meta bits 0-1 here; Minecraft's subclasses each map meta.
     */
    public static final PropertyMeta field_176387_N = new PropertyMeta("facing", 0, 3, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.NORTH, EnumFacing.EAST);

    protected BlockDirectional(Material material) { this(material, Arrays.asList(field_176387_N)); }

    protected BlockDirectional(Material material, List<IProperty> properties) { super(material, properties); }
}
