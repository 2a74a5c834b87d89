// Stand-in for Minecraft 1.8.9's net.minecraft.entity.player.InventoryPlayer: 36 main slots (0..8 the hotbar), 4 armour slots, the held slot and the cursor stack.
package net.minecraft.entity.player;

import java.util.Arrays;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

public class InventoryPlayer implements IInventory {
    public ItemStack[] field_70462_a = new ItemStack[36];
    public ItemStack[] field_70460_b = new ItemStack[4];
    public int field_70461_c;
    public EntityPlayer field_70458_d;
    private ItemStack cursor;

    public InventoryPlayer(EntityPlayer player) { this.field_70458_d = player; }

    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null;
    }

    public ItemStack func_70445_o() { return cursor; }
    public void func_70437_b(ItemStack stack) { cursor = stack; }

    /** Indexes 0..35 are the main inventory, 36..39 the armour. */
    @Override public int func_70302_i_() { return field_70462_a.length + 4; }

    @Override
    public ItemStack func_70301_a(int index) {
        // Out-of-range indexes give null in this stub, where Minecraft's inventory throws.
        if (index < 0) return null;
        if (index < field_70462_a.length) return field_70462_a[index];
        index -= field_70462_a.length;
        return index < 4 ? field_70460_b[index] : null;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        if (index < field_70462_a.length) field_70462_a[index] = stack;
        else field_70460_b[index - field_70462_a.length] = stack;
    }

    @Override
    public ItemStack func_70298_a(int index, int count) {
        ItemStack s = func_70301_a(index);
        if (s == null) return null;
        if (s.field_77994_a <= count) { func_70299_a(index, null); return s; }
        return s.func_77979_a(count);
    }

    /** Merges into stacks of the same kind first, then fills the first empty slot; false when nothing fitted. */
    public boolean func_70441_a(ItemStack stack) {
        if (stack == null || stack.field_77994_a == 0 || stack.func_77973_b() == null) return false;
        int before = stack.field_77994_a;
        if (stack.func_77985_e()) {
            for (ItemStack s : field_70462_a) {
                if (stack.field_77994_a <= 0) break;
                if (s != null && s.func_77969_a(stack) && ItemStack.func_77970_a(s, stack)) {
                    int move = Math.min(stack.field_77994_a, s.func_77976_d() - s.field_77994_a);
                    if (move > 0) { s.field_77994_a += move; stack.field_77994_a -= move; }
                }
            }
        }
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            if (field_70462_a[i] == null) {
                field_70462_a[i] = stack.func_77946_l();
                stack.field_77994_a = 0;
            }
        }
        // In creative mode Minecraft's inventory swallows a stack that finds no room; in this stub
        // the stack keeps its items and false comes back.
        return stack.field_77994_a < before;
    }

    /** Takes one of the item from the first slot holding it. */
    public boolean func_146026_a(Item item) {
        for (int i = 0; i < field_70462_a.length; i++) {
            if (field_70462_a[i] != null && field_70462_a[i].func_77973_b() == item) {
                if (--field_70462_a[i].field_77994_a <= 0) field_70462_a[i] = null;
                return true;
            }
        }
        return false;
    }

    public NBTTagList func_70442_a(NBTTagList list) {
        for (int i = 0; i < field_70462_a.length; i++) write(list, i, field_70462_a[i]);
        for (int i = 0; i < field_70460_b.length; i++) write(list, i + 100, field_70460_b[i]);
        return list;
    }

    private static void write(NBTTagList list, int slot, ItemStack stack) {
        if (stack == null) return;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74774_a("Slot", (byte) slot);
        stack.func_77955_b(tag);
        list.func_74742_a(tag);
    }

    public void func_70443_b(NBTTagList list) {
        Arrays.fill(field_70462_a, null);
        Arrays.fill(field_70460_b, null);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            int slot = tag.func_74771_c("Slot") & 255;
            ItemStack stack = ItemStack.func_77949_a(tag);
            if (stack == null) continue;
            if (slot < field_70462_a.length) field_70462_a[slot] = stack;
            else if (slot >= 100 && slot < 100 + field_70460_b.length) field_70460_b[slot - 100] = stack;
        }
    }

    /**
     * The body is empty here, while Minecraft's inventory records that it changed.
     */
    @Override public void func_70296_d() { }

    @Override
    public void func_174888_l() {
        Arrays.fill(field_70462_a, null);
        Arrays.fill(field_70460_b, null);
    }

    /**
     * This stub returns fixed English text, while Minecraft's returns the translated container
     * name.
     */
    @Override public IChatComponent func_145748_c_() { return new ChatComponentText("Inventory"); }
}
