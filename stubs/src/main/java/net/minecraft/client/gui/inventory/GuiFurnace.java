// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiFurnace: the container screen of a furnace.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes the player's and the furnace's inventories instead.
 */
public class GuiFurnace extends GuiContainer {
    public GuiFurnace(Container container) {
        super(container);
    }
}
