// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockDoor: a door block, its upper or lower half.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;

public class BlockDoor extends Block {
    /**
     * Minecraft's door also has facing, open, hinge, powered.
     */
    public static final PropertyMeta field_176523_O = new PropertyMeta("half", 3, 1, EnumDoorHalf.LOWER, EnumDoorHalf.UPPER);

    public BlockDoor(Material material) { super(material, Arrays.asList(field_176523_O)); }

    public enum EnumDoorHalf {
        UPPER, LOWER
    }
}
