// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockBed: the bed, with its facing and head/foot part.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;

public class BlockBed extends BlockDirectional {
    /**
     * Minecraft's bed also has an occupied property, absent here.
     */
    public static final PropertyMeta field_176472_a = new PropertyMeta("part", 3, 1, EnumPartType.FOOT, EnumPartType.HEAD);

    public BlockBed() { super(Material.field_151580_n, Arrays.asList(field_176387_N, field_176472_a)); }

    public enum EnumPartType {
        HEAD, FOOT
    }
}
