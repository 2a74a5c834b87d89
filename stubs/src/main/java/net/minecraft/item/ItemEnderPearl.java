// Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemEnderPearl: a right click throws a pearl (one less, except in creative).
package net.minecraft.item;

import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ItemEnderPearl extends Item {
    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // Minecraft 1.8.9 throws no pearl at all for a creative player; this stub still spawns one
        // and only skips using up the item.
        if (!player.field_71075_bZ.field_75098_d) stack.field_77994_a--;
        if (!world.field_72995_K) world.func_72838_d(new EntityEnderPearl(world, player));
        return stack;
    }
}
