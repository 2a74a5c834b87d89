// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiIngameMenu: the pause menu.
package net.minecraft.client.gui;

/**
 * This class is empty; Minecraft's menu has return, options and disconnect buttons.
 */
public class GuiIngameMenu extends GuiScreen {
}
