// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiChest: the container screen of a chest's or other container's rows.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.Container;

/**
 * Minecraft's takes two inventories instead and sizes itself by their rows.
 */
public class GuiChest extends GuiContainer {
    public GuiChest(Container container) {
        super(container);
    }
}
