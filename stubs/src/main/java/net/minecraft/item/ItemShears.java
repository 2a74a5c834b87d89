// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemShears: shears, fast on wool, leaves and cobweb.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class ItemShears extends Item {
    public ItemShears() { setMaxDamage(238); }

    @Override
    public float func_150893_a(ItemStack stack, Block block) {
        Material m = block.func_149688_o();
        return m == Material.field_151569_G || m == Material.field_151584_j ? 15.0F : m == Material.field_151580_n ? 5.0F : 1.0F;
    }

    /**
     * Minecraft's shears also harvest redstone wire and tripwire; here only blocks of this one
     * material count.
     */
    @Override public boolean func_150897_b(Block block) { return block.func_149688_o() == Material.field_151569_G; }
}
