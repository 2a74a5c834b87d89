// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.Slot: one slot of a container, bound to an inventory index and a screen position.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class Slot {
    private final int slotIndex;
    public final IInventory field_75224_c;
    public int field_75222_d;
    public int field_75223_e, field_75221_f;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        this.slotIndex = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    public ItemStack func_75211_c() { return field_75224_c.func_70301_a(slotIndex); }
    public boolean func_75216_d() { return func_75211_c() != null; }
    void put(ItemStack stack) { field_75224_c.func_70299_a(slotIndex, stack); }
    /**
     * Minecraft's also marks the inventory dirty; this one only stores.
     */
    public void func_75215_d(ItemStack stack) { put(stack); }
    /**
     * Fixed at 64; Minecraft asks the inventory's stack limit.
     */
    public int func_75219_a() { return 64; }
    public int getSlotIndex() { return slotIndex; }
}
