// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiPlayerTabOverlay: the player list overlay with its header and footer.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.IChatComponent;

public class GuiPlayerTabOverlay extends Gui {
    private final Minecraft mc;
    private final GuiIngame guiIngame;
    private IChatComponent field_175255_h;
    private IChatComponent field_175256_i;

    public GuiPlayerTabOverlay(Minecraft mc, GuiIngame guiIngame) {
        this.mc = mc;
        this.guiIngame = guiIngame;
    }

    public String func_175243_a(NetworkPlayerInfo info) {
        return "";
    }

    protected void func_175245_a(int width, int x, int y, NetworkPlayerInfo info) { }

    public void func_175248_a(IChatComponent footer) { field_175255_h = footer; }

    public void func_175244_b(IChatComponent header) { field_175256_i = header; }
}
