// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemSword: a sword of a tool tier; use blocks, cobweb breaks fast.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class ItemSword extends Item {
    private final ToolMaterial material;

    public ItemSword(ToolMaterial material) {
        this.material = material;
        setMaxDamage(material.maxUses);
    }

    public String func_150932_j() { return material.name(); }
    public float func_150931_i() { return 4.0F + material.damage; }

    @Override public EnumAction func_77661_b(ItemStack stack) { return EnumAction.BLOCK; }
    @Override public int func_77626_a(ItemStack stack) { return 72000; }

    @Override
    public float func_150893_a(ItemStack stack, Block block) {
        Material m = block.func_149688_o();
        // Minecraft's sword gives 1.5 on five materials; this stub lists only three, so blocks of
        // the other two get 1.0.
        return m == Material.field_151569_G ? 15.0F : m == Material.field_151585_k || m == Material.field_151582_l || m == Material.field_151584_j ? 1.5F : 1.0F;
    }

    @Override public boolean func_150897_b(Block block) { return block.func_149688_o() == Material.field_151569_G; }
}
