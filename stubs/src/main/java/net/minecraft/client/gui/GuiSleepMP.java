// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiSleepMP: the chat screen shown while lying in bed.
package net.minecraft.client.gui;

/**
 * Empty here; Minecraft's adds a button to leave the bed.
 */
public class GuiSleepMP extends GuiChat {
}
