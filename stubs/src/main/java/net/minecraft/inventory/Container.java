// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.Container: a window's list of slots; clicks move stacks between cursor and slot.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;
    private final List<EntityPlayer> crafters = new ArrayList<>();
    private final List<ItemStack> sent = new ArrayList<>();

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        return slot;
    }

    public Slot func_75139_a(int index) { return field_75151_b.get(index); }

    public void func_75132_a(EntityPlayer crafter) {
        // Duplicates are ignored and nothing is sent; Minecraft throws on a duplicate and sends
        // the whole window.
        if (!crafters.contains(crafter)) crafters.add(crafter);
    }

    /** The slots that changed since it last looked go to each player that watches the window (see EntityPlayerMP.func_71111_a). */
    public void func_75142_b() {
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack now = field_75151_b.get(i).func_75211_c();
            if (i == sent.size()) sent.add(null);
            if (ItemStack.func_77989_b(sent.get(i), now)) continue;
            sent.set(i, now == null ? null : now.func_77946_l());
            for (EntityPlayer crafter : crafters) if (crafter instanceof EntityPlayerMP) ((EntityPlayerMP) crafter).func_71111_a(this, i, sent.get(i));
        }
    }

    /** Puts the stack into the slot, as the server says. */
    public void func_75141_a(int slot, ItemStack stack) { func_75139_a(slot).put(stack); }

    public abstract boolean func_75145_c(EntityPlayer player);

    public ItemStack func_82846_b(EntityPlayer player, int index) { return null; }

    public boolean func_94530_a(ItemStack stack, Slot slot) { return true; }

    /** Mode 0 swaps the cursor stack with the slot's, mode 1 hands the slot to func_82846_b; other modes do nothing. */
    public ItemStack func_75144_a(int slotId, int button, int mode, EntityPlayer player) {
        // In Minecraft, mode 0 also merges or splits by button, and modes 2 to 6 do hotbar swaps,
        // cloning, dropping, dragging and collecting.
        if (slotId < 0 || slotId >= field_75151_b.size()) return null;
        Slot slot = field_75151_b.get(slotId);
        ItemStack before = slot.func_75211_c();
        if (mode == 1) return func_82846_b(player, slotId);
        if (mode == 0) {
            InventoryPlayer inv = player.field_71071_by;
            ItemStack cursor = inv.func_70445_o();
            slot.put(cursor);
            inv.func_70437_b(before);
        }
        return before == null ? null : before.func_77946_l();
    }
}
