// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.ContainerChest: a chest window over a chest inventory and the player's inventory.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerChest extends Container {
    private final IInventory lower;

    public ContainerChest(IInventory playerInventory, IInventory chest, EntityPlayer player) {
        this.lower = chest;
        int rows = chest.func_70302_i_() / 9;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(chest, c + r * 9, 8 + c * 18, 18 + r * 18));
        int off = (rows - 4) * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + off));
        for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c, 8 + c * 18, 161 + off));
    }

    public IInventory func_85151_d() { return lower; }

    /**
     * Always true here; Minecraft asks the chest inventory whether the player may still use it.
     */
    @Override public boolean func_75145_c(EntityPlayer player) { return true; }
}
