// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.inventory.GuiEditSign: the screen for writing on a sign.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

/**
 * Empty here; Minecraft's takes the sign and edits its lines.
 */
public class GuiEditSign extends GuiScreen {
}
