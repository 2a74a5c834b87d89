// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.IInventory: numbered item slots with a display name.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;

/**
 * Minecraft's IInventory also has stack limit, use, open, close and field methods.
 */
public interface IInventory {
    int func_70302_i_();
    ItemStack func_70301_a(int index);
    void func_70299_a(int index, ItemStack stack);
    ItemStack func_70298_a(int index, int count);
    void func_70296_d();
    void func_174888_l();
    IChatComponent func_145748_c_();
}
