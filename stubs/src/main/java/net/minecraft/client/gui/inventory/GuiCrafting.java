// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiCrafting: the container screen of a crafting table.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes the player's inventory and the world instead.
 */
public class GuiCrafting extends GuiContainer {
    public GuiCrafting(Container container) {
        super(container);
    }
}
