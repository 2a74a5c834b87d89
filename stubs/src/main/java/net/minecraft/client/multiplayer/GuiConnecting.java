// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.GuiConnecting: the screen shown while joining a server; no network here, so it connects nowhere; Escape returns to the screen it came from.
package net.minecraft.client.multiplayer;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen previousGuiScreen;

    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData serverData) {
        this.previousGuiScreen = parent;
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == 1) field_146297_k.func_147108_a(previousGuiScreen);
    }
}
