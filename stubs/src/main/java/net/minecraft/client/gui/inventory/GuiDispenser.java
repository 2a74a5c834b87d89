// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiDispenser: the container screen of a dispenser or dropper.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes the player's and the dispenser's inventories instead.
 */
public class GuiDispenser extends GuiContainer {
    public GuiDispenser(Container container) {
        super(container);
    }
}
