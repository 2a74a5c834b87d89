/*
 * Steps through a dialogue whose lines, branch points and choice labels come from Geheim.
 * advance() moves to the next line and rebuilds the buttons: two choices when dialog100WahlAfter
 * returns an index of 0 or more, otherwise a Next button. After the last line it shows a farewell
 * button instead. finishDialog100 is called once when the end is reached, while closing earlier
 * calls skipDialog100.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Geheim;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Mission 100's dialogue with Ascy: one line at a time, with two choice buttons where the dialogue branches.
 */
public final class Dialog100Screen extends GuiScreen {

    private static final int BG = 0xFF0B1220;
    private static final int CARD = 0xFF121C2E;
    /**
     * Accent color for the top stripe and the "Ascy" name.
     */
    private static final int ACC = 0xFFB866E0;

    private final GuiScreen parent;
    private int px, py, pw, ph;
    private int line = -1;
    /**
     * Index of the choice shown for the current line, or −1 when there is none.
     */
    private int wahlOffen = -1;
    /**
     * Guards finishDialog100 so it runs only once, even if a resize replays the end state.
     */
    private boolean finished;

    public Dialog100Screen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String deText, String en) {
        return Lang.english() ? en : deText;
    }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        pw = Math.min(field_146294_l - 20, 420);
        ph = Math.min(field_146295_m - 16, 180);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // The first call shows line 0; later calls (e.g. on resize) rebuild the current line's buttons.
        if (line >= 0) line--;
        advance();
    }

    private void advance() {
        line++;
        field_146292_n.clear();
        // Once line reaches the line count the dialogue is over. A later resize decrements and
        // then increments line again, so it stays at or beyond the count.
        if (line >= Geheim.dialog100Lines()) {
            if (!finished) Geheim.finishDialog100();
            finished = true;
            field_146292_n.add(new RoundButton(0, px + pw / 2 - 60, py + ph - 32, 120, 20,
                    tr("Tschüss, Ascy", "Bye, Ascy")));
            return;
        }
        wahlOffen = Geheim.dialog100WahlAfter(line);
        if (wahlOffen >= 0) {
            field_146292_n.add(new RoundButton(1, px + 20, py + ph - 32, pw / 2 - 30, 20,
                    Geheim.dialog100Choice(wahlOffen, 0)));
            field_146292_n.add(new RoundButton(2, px + pw / 2 + 10, py + ph - 32, pw / 2 - 30, 20,
                    Geheim.dialog100Choice(wahlOffen, 1)));
        } else {
            field_146292_n.add(new RoundButton(3, px + pw - 90, py + ph - 32, 70, 20, tr("Weiter", "Next")));
        }
    }

    private void close() {
        // finished is only set by advance(), so Escape during the dialogue counts as a skip.
        if (!finished) Geheim.skipDialog100();   // leaving before the end counts as skipping
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Choice buttons 1 and 2 and Next (3) all just call advance(); the chosen index is not
        // passed on here.
        if (b.field_146127_k == 0) close();
        else advance();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) close();
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12f, 16, 120);
        Render.rounded(px, py, pw, ph, 12f, BG);
        Render.rounded(px, py, pw, 3f, 1.5f, ACC);

        Render.textScaledShadow("\u00A7lAscy", px + 16, py + 12, 1.2f, ACC);
        // The index is clamped to the last line, and once finished no text is shown, only the
        // farewell button.
        String text = finished ? "" : Geheim.dialog100Line(Math.min(line, Geheim.dialog100Lines() - 1));
        if (!text.isEmpty()) {
            int y = py + 40;
            // Wraps to pw−32, leaving 16 px on each side, with 10 px between lines.
            for (String l : Render.font().func_78271_c(text, pw - 32)) {
                Render.text(l, px + 16, y, -1, false);
                y += 10;
            }
        }
        super.func_73863_a(mx, my, pt);
    }
}
