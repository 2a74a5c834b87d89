// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiMultiplayer: the server list screen; Escape returns to the screen it came from.
package net.minecraft.client.gui;

import java.io.IOException;

public class GuiMultiplayer extends GuiScreen {
    private final GuiScreen parentScreen;

    public GuiMultiplayer(GuiScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Only Escape is handled here; Minecraft's list also refreshes with F5 and joins with
        // Enter.
        if (keyCode == 1) field_146297_k.func_147108_a(parentScreen);
    }
}
