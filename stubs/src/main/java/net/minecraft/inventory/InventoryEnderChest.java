// Stand-in for Minecraft 1.8.9's net.minecraft.inventory.InventoryEnderChest: a player's 27-slot ender chest.
package net.minecraft.inventory;

public class InventoryEnderChest extends InventoryBasic {
    /**
     * No NBT saving or loading, unlike Minecraft's.
     */
    public InventoryEnderChest() { super("Ender Chest", false, 27); }
}
