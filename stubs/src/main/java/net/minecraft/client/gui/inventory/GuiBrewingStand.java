// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiBrewingStand: the container screen of a brewing stand.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes the player's and the stand's inventories instead.
 */
public class GuiBrewingStand extends GuiContainer {
    public GuiBrewingStand(Container container) {
        super(container);
    }
}
