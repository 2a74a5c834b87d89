// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.ContainerPlayer: the player's own inventory window with its 2x2 crafting grid.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

public class ContainerPlayer extends Container {
    public InventoryCrafting field_75181_e = new InventoryCrafting(2, 2);

    public ContainerPlayer(InventoryPlayer inventory, boolean local, EntityPlayer player) {
        // There is no crafting output slot, so indices sit one lower than Minecraft's, where slot
        // 0 is the output.
        for (int i = 0; i < 4; i++) func_75146_a(new Slot(field_75181_e, i, 88 + i % 2 * 18, 26 + i / 2 * 18));
        for (int i = 0; i < 4; i++) func_75146_a(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) func_75146_a(new Slot(inventory, c, 8 + c * 18, 142));
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return true; }
}
