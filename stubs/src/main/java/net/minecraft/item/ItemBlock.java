// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemBlock: the item of a block; using it places the block (with the stack's metadata).
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block) { this.field_150939_a = block; }

    public Block func_179223_d() { return field_150939_a; }

    /** Places the block on the clicked face when that spot can be replaced; one item is used up. */
    public boolean func_180614_a(ItemStack stack, EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ) {
        if (stack.field_77994_a <= 0) return false;
        if (!world.func_180495_p(pos).func_177230_c().func_149688_o().func_76229_l()) pos = pos.func_177972_a(side);
        if (!world.func_180495_p(pos).func_177230_c().func_149688_o().func_76229_l()) return false;
        if (!world.func_180501_a(pos, field_150939_a.func_176203_a(func_77614_k() ? stack.func_77960_j() : 0), 3)) return false;
        stack.field_77994_a--;
        return true;
    }

    @Override String displayName(ItemStack stack) { return field_150939_a.func_149732_F(); }
    @Override public String func_77658_a() { return "tile." + super.func_77658_a().substring(5); }
}
