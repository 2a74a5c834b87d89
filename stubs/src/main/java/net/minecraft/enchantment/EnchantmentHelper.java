// Stand-in for Minecraft 1.8.9's net.minecraft.enchantment.EnchantmentHelper: reads enchantment levels from a stack's "ench" list.
package net.minecraft.enchantment;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;

public class EnchantmentHelper {
    public static int func_77506_a(int id, ItemStack stack) {
        if (stack == null || !stack.func_77942_o()) return 0;
        NBTTagList list = stack.func_77978_p().func_150295_c("ench", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            if (list.func_150305_b(i).func_74762_e("id") == id) return list.func_150305_b(i).func_74762_e("lvl");
        }
        return 0;
    }
}
