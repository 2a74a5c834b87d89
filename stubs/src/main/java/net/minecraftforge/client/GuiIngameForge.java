// Stand-in for Forge 1.8.9's net.minecraftforge.client.GuiIngameForge: the in-game HUD; left_height/right_height are how high the bars above the hotbar stack on each side.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiIngame;

public class GuiIngameForge extends GuiIngame {
    public static int left_height = 39;
    public static int right_height = 39;
}
