// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.GuiConnecting: the screen shown while joining a server; no network here, so it only holds the target.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen previousGuiScreen;
    private final ServerData serverData;

    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData serverData) {
        this.previousGuiScreen = parent;
        this.serverData = serverData;
    }
}
