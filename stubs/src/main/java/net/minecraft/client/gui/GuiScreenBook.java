// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiScreenBook: the screen for reading and writing a book.
package net.minecraft.client.gui;

/**
 * Empty here; Minecraft's book screen shows and edits the pages.
 */
public class GuiScreenBook extends GuiScreen {
}
