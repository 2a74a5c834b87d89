// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiGameOver: the screen shown when the player died.
package net.minecraft.client.gui;

/**
 * This class is empty; Minecraft's screen has respawn and title-screen buttons.
 */
public class GuiGameOver extends GuiScreen {
}
