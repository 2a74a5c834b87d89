// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiMainMenu: the title screen; Escape does not close it.
package net.minecraft.client.gui;

import java.io.IOException;

public class GuiMainMenu extends GuiScreen {
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException { }
}
