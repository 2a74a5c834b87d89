// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockLog: a log, with the axis it lies along.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;

public class BlockLog extends Block {
    public static final PropertyMeta field_176299_a = new PropertyMeta("axis", 2, 3, EnumAxis.Y, EnumAxis.X, EnumAxis.Z, EnumAxis.NONE);

    public BlockLog() { super(Material.field_151575_d, Arrays.asList(field_176299_a)); }

    public enum EnumAxis {
        X, Y, Z, NONE
    }
}
