/*
 * Shows a scrollable list of every page from Geheim.pages(), with a found / total count in the
 * header. Found pages show their wrapped text; other pages show their number greyed out with a
 * placeholder. Layout centres the panel on init, the mouse wheel changes scroll, and each render
 * measures the content height that bounds scrolling. Escape and Back return to the parent screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Geheim;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Ascys Tagebuch: alle Seiten mit Seitenzahlen zum Nachlesen. Gefundene Seiten zeigen
 *  ihren Text, ungefundene bleiben ausgegraut mit ??? sichtbar, damit man sieht, wie viel
 *  noch offen ist. */
public final class TagebuchScreen extends GuiScreen {

    private final GuiScreen parent;
    private int px, py, pw, ph;
    /**
     * scroll is the pixel offset into the list. maxScroll is recomputed on every render from the
     * drawn content height.
     */
    private float scroll, maxScroll;

    public TagebuchScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // The panel is at most 460x340 pixels, keeps a 10 and 8 pixel margin at each side, and is
        // centred.
        pw = Math.min(field_146294_l - 20, 460);
        ph = Math.min(field_146295_m - 16, 340);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // Each wheel event moves 24 pixels, using only its direction, and is clamped to
        // 0..maxScroll from the last frame.
        if (w != 0) scroll = Math.max(0, Math.min(maxScroll, scroll - Math.signum(w) * 24));
    }

    @Override public void func_73863_a(int mx, int my, float partial) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 0xF8);
        Render.textScaledShadow("\u00A7l" + tr("Ascys Tagebuch", "Ascy's diary"), px + 14, py + 12, 1.3f, 0xFFFFFFFF);
        int found = 0;
        java.util.List<Geheim.Page> pages = Geheim.pages();
        // Found pages are counted anew on every frame.
        for (Geheim.Page p : pages) if (Geheim.pageFound(p.nr)) found++;
        Render.text("\u00A77" + found + " / " + pages.size(), px + pw - 90, py + 16, 0xFFFFFFFF, false);

        float lx = px + 14, ly = py + 38, lw = pw - 28, lh = ph - 50;
        Theme.box(lx - 4, ly - 4, lw + 8, lh + 8, 10, Theme.card());
        Render.pushScissor(lx, ly, lw, lh);
        // Content starts shifted up by the scroll offset; the scissor hides whatever falls outside
        // the box.
        float y = ly - scroll;
        for (Geheim.Page p : pages) {
            boolean has = Geheim.pageFound(p.nr);
            String title = tr("Seite ", "Page ") + p.nr;
            Render.text(has ? "\u00A7f\u00A7l" + title : "\u00A78\u00A7l" + title, lx, y, 0xFFFFFFFF, false);
            y += 11;
            if (has) {
                for (String l : Render.wrap(p.text(), (int) lw)) {
                    Render.text("\u00A77" + l, lx, y, 0xFFFFFFFF, false); y += 10;
                }
            } else {
                Render.text("\u00A78???", lx, y, 0xFFFFFFFF, false); y += 10;
            }
            // A 10-pixel gap separates pages.
            y += 10;
        }
        Render.popScissor();
        // Content height is y + scroll - ly. For example, content of 500 pixels in a 290-pixel box
        // gives maxScroll = 210, and content that fits gives 0.
        maxScroll = Math.max(0, y + scroll - (ly + lh));
        super.func_73863_a(mx, my, partial);
    }
}
