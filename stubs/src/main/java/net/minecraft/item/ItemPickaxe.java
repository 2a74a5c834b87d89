// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemPickaxe: mines stone and metal.
package net.minecraft.item;

import net.minecraft.block.material.Material;

public class ItemPickaxe extends ItemTool {
    protected ItemPickaxe(ToolMaterial material) {
        // Minecraft's pickaxe checks the tier's harvest level for ores and obsidian; here any tier
        // harvests blocks of these materials.
        super(material, Material.field_151576_e, Material.field_151573_f, Material.field_151574_g, Material.field_151588_w, Material.field_151598_x);
    }
}
