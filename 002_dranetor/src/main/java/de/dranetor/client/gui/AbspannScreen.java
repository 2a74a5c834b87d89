/*
 * A credits screen that scrolls the lines from Geheim.abspannZeilen() upward over black at SPEED
 * pixels per second, starting at the bottom edge. Init records the start time and marks the
 * credits as shown. Each frame derives the position of every line from the elapsed time. The
 * screen returns to the parent once the last line has scrolled well past the top, or at once on
 * any click or Escape.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.Geheim;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.input.Keyboard;

/**
 * Abspann-Animation: Die Zeilen laufen über einen schwarzen Bildschirm nach oben. Klick oder
 * Escape bricht ab.
 */
public final class AbspannScreen extends GuiScreen {

    private final GuiScreen parent;
    /**
     * Set in init, which also runs on resize, so resizing restarts the scroll and calls
     * markAbspannShown again.
     */
    private long startedAt;

    /** Pixel pro Sekunde. */
    private static final float SPEED = 16f;

    public AbspannScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false; // Welt läuft im Hintergrund weiter
    }

    @Override
    public void func_73866_w_() {
        startedAt = System.currentTimeMillis();
        Geheim.markAbspannShown();
    }

    private void close() {
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) close();
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        close();
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xff000000);
        List<String> lines = Geheim.abspannZeilen();
        // Elapsed seconds; the whole layout is derived from this value alone, with no per-frame
        // state.
        float el = (System.currentTimeMillis() - startedAt) / 1000f;
        float lineH = 18f;
        float total = lines.size() * lineH;
        // Top of the first line: with a height of 240, after 5 s it sits at 240 - 80 = 160.
        float y0 = field_146295_m - el * SPEED;
        float y = y0;
        for (String l : lines) {
            // Only lines at least partly on screen are drawn.
            if (y > -lineH && y < field_146295_m) {
                Render.textCentered("§f" + l, field_146294_l / 2f, y, -1);
            }
            y += lineH;
        }
        // Ende: Abspann komplett durchgelaufen
        if (el * SPEED - field_146295_m > total + 40) {
            // Closes once the scroll distance exceeds the screen height plus all lines plus 40;
            // with 10 lines (180) at height 240 that is 460 px, about 28.75 s.
            close();
            return;
        }
        // Drawn only on frames that did not close.
        Render.text("§8Esc", field_146294_l - 30, field_146295_m - 16, -1, false);
    }
}
