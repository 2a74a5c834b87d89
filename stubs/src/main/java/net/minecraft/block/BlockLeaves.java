// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockLeaves: leaves, with their decay flags.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyMeta;

/**
 * Concrete here, whereas Minecraft 1.8.9's BlockLeaves is abstract.
 */
public class BlockLeaves extends Block {
    public static final PropertyMeta field_176237_a = new PropertyMeta("decayable", 2, 1, true, false);
    public static final PropertyMeta field_176236_b = new PropertyMeta("check_decay", 3, 1, false, true);

    public BlockLeaves() { super(Material.field_151584_j, Arrays.asList(field_176237_a, field_176236_b)); }
}
