// Stand-in for Minecraft 1.8.9's net.minecraft.block.BlockLiquid: water or lava.
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockLiquid extends Block {
    /**
     * Lacks Minecraft's level property.
     */
    public BlockLiquid(Material material) { super(material); }
}
