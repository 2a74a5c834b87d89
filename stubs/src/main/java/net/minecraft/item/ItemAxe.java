// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemAxe: mines wood and plants.
package net.minecraft.item;

import net.minecraft.block.material.Material;

public class ItemAxe extends ItemTool {
    protected ItemAxe(ToolMaterial material) {
        super(material, Material.field_151575_d, Material.field_151585_k, Material.field_151582_l);
    }
}
