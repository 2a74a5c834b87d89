// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiChat: the chat input screen; Enter sends the typed line.
package net.minecraft.client.gui;

import java.io.IOException;

public class GuiChat extends GuiScreen {
    private String defaultInputFieldText = "";
    protected GuiTextField field_146415_a;

    public GuiChat() { }

    public GuiChat(String defaultText) {
        this.defaultInputFieldText = defaultText;
    }

    @Override
    public void func_73866_w_() {
        field_146415_a = new GuiTextField(0, field_146289_q, 4, field_146295_m - 12, field_146294_l - 4, 12);
        field_146415_a.func_146203_f(100);
        field_146415_a.func_146185_a(false);
        field_146415_a.func_146195_b(true);
        field_146415_a.func_146180_a(defaultInputFieldText);
        field_146415_a.func_146205_d(false);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == 1) {
            field_146297_k.func_147108_a(null);
        } else if (keyCode == 28 || keyCode == 156) {
            String text = field_146415_a.func_146179_b().trim();
            if (!text.isEmpty()) func_175281_b(text, true);
            field_146297_k.func_147108_a(null);
        } else {
            field_146415_a.func_146201_a(typedChar, keyCode);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        field_146415_a.func_146194_f();
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
