/*
 * Shows one received message under the sender's name as wrapped lines inside a clipped, scrollable
 * area, with a single Back button. Setup wraps the text and computes the scroll limit. Drawing,
 * the arrow keys and the mouse wheel all share offset, which scroll keeps between 0 and that
 * limit.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** A single received direct message, fully wrapped and scrollable. */
public final class FriendReadScreen extends GuiScreen {
    private final GuiScreen parent;
    private final String sender, text;
    private List<String> lines = Collections.emptyList();
    private int x, y, w, h, offset, maximum;

    public FriendReadScreen(GuiScreen parent, String sender, String text) {
        this.parent = parent; this.sender = sender; this.text = text;
    }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        w = Math.min(640, field_146294_l - 24); h = Math.min(400, field_146295_m - 24);
        x = (field_146294_l - w) / 2; y = (field_146295_m - h) / 2;
        lines = field_146289_q.func_78271_c(text, w - 40);
        // The limit is the wrapped height beyond the visible h - 100 band. For example, 40 lines
        // at 12 px in a 400-high panel give 480 - 300 = 180, and short texts give 0.
        maximum = Math.max(0, lines.size() * 12 - (h - 100));
        // Clamps an offset kept from before a resize so it cannot point past the new end.
        offset = Math.min(offset, maximum);
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 16, y + h - 30, 90, 20, Lang.tr("Zur\u00fcck", "Back")));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 10, 245);
        Theme.title(sender, x + 16, y + 14, 1f);
        // The finally block pops the scissor even if drawing throws, so the clip never carries
        // over to later rendering.
        Render.pushScissor(x + 16, y + 40, w - 32, h - 92);
        try {
            int at = y + 44 - offset;
            for (String line : lines) {
                // Skips lines lying wholly outside the band between the title area and the hint
                // text.
                if (at + 12 > y + 40 && at < y + h - 52)
                    Render.text(line, x + 20, at, 0xFFF4F6FB, false);
                at += 12;
            }
        } finally { Render.popScissor(); }
        Render.text(Lang.tr("Mausrad / Pfeile: scrollen", "Wheel / arrows: scroll"), x + 16, y + h - 48, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
    }

    @Override protected void func_146284_a(GuiButton button) { field_146297_k.func_147108_a(parent); }

    @Override
    protected void func_73869_a(char ch, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) field_146297_k.func_147108_a(parent);
        else if (key == Keyboard.KEY_UP) scroll(-24);
        else if (key == Keyboard.KEY_DOWN) scroll(24);
    }

    private void scroll(int delta) { offset = Math.max(0, Math.min(maximum, offset + delta)); }
    /**
     * Any wheel movement scrolls a fixed 24 px, two lines, whatever its size; a positive wheel
     * delta moves toward the top.
     */
    @Override public void func_146274_d() throws IOException { super.func_146274_d(); int w2 = Mouse.getEventDWheel(); if (w2 != 0) scroll(w2 > 0 ? -24 : 24); }
}
