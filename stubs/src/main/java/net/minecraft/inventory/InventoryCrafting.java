// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.InventoryCrafting: a crafting grid's slots.
package net.minecraft.inventory;

public class InventoryCrafting extends InventoryBasic {
    /**
     * There is no owning window here, so changes never reach a crafting result.
     */
    public InventoryCrafting(int width, int height) { super("Crafting", false, width * height); }
}
