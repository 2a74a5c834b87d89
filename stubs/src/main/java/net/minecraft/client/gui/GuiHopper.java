// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiHopper: the container screen of a hopper.
package net.minecraft.client.gui;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;

public class GuiHopper extends GuiContainer {
    /**
     * Minecraft's constructor takes the player's inventory and the hopper's inventory, not a
     * container.
     */
    public GuiHopper(Container container) {
        super(container);
    }
}
