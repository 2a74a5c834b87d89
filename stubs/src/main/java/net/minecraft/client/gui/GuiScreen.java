// Stand-in for Minecraft 1.8.9: net.minecraft.client.gui.GuiScreen. Shell; its callers in this tree say what it holds.
package net.minecraft.client.gui;

public class GuiScreen {
}
