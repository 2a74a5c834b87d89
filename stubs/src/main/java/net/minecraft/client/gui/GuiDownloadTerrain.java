// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiDownloadTerrain: the screen shown while a world is being received.
package net.minecraft.client.gui;

/**
 * This class is empty; Minecraft's screen takes the client's network handler.
 */
public class GuiDownloadTerrain extends GuiScreen {
}
