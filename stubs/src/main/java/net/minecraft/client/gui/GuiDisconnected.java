// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiDisconnected: the screen that tells why a connection ended.
package net.minecraft.client.gui;

/**
 * This class is empty; Minecraft's screen takes a parent screen, a reason and a message.
 */
public class GuiDisconnected extends GuiScreen {
}
