// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.InventoryBasic: a named fixed-size array of item stacks.
package net.minecraft.inventory;

import java.util.Arrays;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

public class InventoryBasic implements IInventory {
    private final String title;
    private final ItemStack[] stacks;

    public InventoryBasic(String title, boolean customName, int size) {
        this.title = title;
        this.stacks = new ItemStack[size];
    }

    @Override public int func_70302_i_() { return stacks.length; }
    @Override public ItemStack func_70301_a(int index) { return index >= 0 && index < stacks.length ? stacks[index] : null; }
    @Override public void func_70299_a(int index, ItemStack stack) { stacks[index] = stack; }

    @Override
    public ItemStack func_70298_a(int index, int count) {
        ItemStack s = stacks[index];
        if (s == null) return null;
        if (s.field_77994_a <= count) { stacks[index] = null; return s; }
        return s.func_77979_a(count);
    }

    /**
     * Empty here; Minecraft's notifies the inventory's change listeners.
     */
    @Override public void func_70296_d() { }
    @Override public void func_174888_l() { Arrays.fill(stacks, null); }
    /**
     * Always the plain title; Minecraft translates it when no custom name was given.
     */
    @Override public IChatComponent func_145748_c_() { return new ChatComponentText(title); }
}
