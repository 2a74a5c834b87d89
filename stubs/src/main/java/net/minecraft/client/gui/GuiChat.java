// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiChat: the chat input screen; Enter sends the typed line.
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.event.ClickEvent;
import net.minecraft.util.IChatComponent;
import org.lwjgl.input.Mouse;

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
        // Only Escape, Enter and plain typing are handled here; Minecraft's chat also completes
        // with Tab, walks sent history with Up and Down, and scrolls with Page Up and Page Down.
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
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 0 && func_175276_a(field_146297_k.field_71456_v.func_146158_b().func_146236_a(Mouse.getX(), Mouse.getY()))) return;
        field_146415_a.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    /** A suggested command goes into the input line; other clicks as on any screen. */
    @Override
    protected boolean func_175276_a(IChatComponent component) {
        ClickEvent click = component == null ? null : component.func_150256_b().func_150235_h();
        if (click == null || click.func_150669_a() != ClickEvent.Action.SUGGEST_COMMAND) return super.func_175276_a(component);
        field_146415_a.func_146180_a(click.func_150668_b());
        return true;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        field_146415_a.func_146194_f();
        func_175272_a(field_146297_k.field_71456_v.func_146158_b().func_146236_a(Mouse.getX(), Mouse.getY()), mouseX, mouseY);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
