// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemTool: a tool that mines its materials faster by its tier.
package net.minecraft.item;

import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class ItemTool extends Item {
    protected final ToolMaterial field_77862_b;
    private final List<Material> effective;

    protected ItemTool(ToolMaterial material, Material... effective) {
        this.field_77862_b = material;
        this.effective = Arrays.asList(effective);
        setMaxDamage(material.maxUses);
    }

    @Override
    public float func_150893_a(ItemStack stack, Block block) {
        // Matches by block material; Minecraft's ItemTool checks its own set of blocks instead.
        return effective.contains(block.func_149688_o()) ? field_77862_b.efficiency : 1.0F;
    }

    @Override
    public boolean func_150897_b(Block block) { return effective.contains(block.func_149688_o()); }
}
