// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiInventory: the container screen of the player's own inventory.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes the player instead.
 */
public class GuiInventory extends GuiContainer {
    public GuiInventory(Container container) {
        super(container);
    }
}
