// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiIngame: the in-game overlay with its chat, player list, titles and action bar text.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiIngame extends Gui {
    private final GuiNewChat persistantChatGUI;
    private GuiPlayerTabOverlay field_175196_v;
    private int field_73837_f;
    private String field_73838_g = "";
    private int field_73845_h;
    private boolean field_73844_j;
    private String field_175201_x = "";
    private String field_175200_y = "";

    public GuiIngame(Minecraft mc) {
        this.persistantChatGUI = new GuiNewChat(mc);
        this.field_175196_v = new GuiPlayerTabOverlay(mc, this);
    }

    public void func_73831_a() {
        field_73837_f++;
        if (field_73845_h > 0) field_73845_h--;
    }

    protected void func_180479_a(ScaledResolution resolution, float partialTicks) { }

    /** Draws the HUD of one frame; of its parts only the chat draws text. */
    public void func_175180_a(float partialTicks) {
        persistantChatGUI.func_146230_a(field_73837_f);
    }

    public void func_110326_a(String message, boolean isPlaying) {
        field_73838_g = message;
        field_73845_h = 60;
        field_73844_j = isPlaying;
    }

    public void func_175178_a(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        if (title != null) field_175201_x = title;
        if (subTitle != null) field_175200_y = subTitle;
    }

    public GuiNewChat func_146158_b() { return persistantChatGUI; }

    public int func_73834_c() { return field_73837_f; }

    public GuiPlayerTabOverlay func_175181_h() { return field_175196_v; }
}
