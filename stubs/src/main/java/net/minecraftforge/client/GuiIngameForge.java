// Stand-in for Forge 1.8.9: net.minecraftforge.client.GuiIngameForge. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client;

public class GuiIngameForge {
}
