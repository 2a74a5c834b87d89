/*
 * Shows one card per drill from the rows ProgressLog.rows() returns, each with a colour stripe, a
 * bar chart of up to the latest 30 values, first → latest value with percent change, and the best
 * value. func_73866_w_ computes the panel rectangle and reloads the rows. The wheel handler only
 * moves scroll, and the draw method clamps it before use, so wheel input may overshoot freely. A
 * change above +3 % counts as better and below −3 % as worse; the header counts, the stripe and
 * the percentage colour all use these thresholds.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ProgressLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Übungsfortschritt. Liest {@link ProgressLog} und zeigt je Übung einen
 * Balkenverlauf der letzten Läufe, links alt, rechts neu: besser, gleich oder schlechter?
 */
public final class ProgressScreen extends GuiScreen {

    /** Höhe eines Übungs-Blocks: Name, Balken, Werte, gespeicherte Gesamtläufe. */
    private static final int ROW_H = 38;

    /**
     * Screen restored by both the Back button and key code 1.
     */
    private final GuiScreen parent;
    /**
     * Panel rectangle, recomputed in func_73866_w_ and read by listTop, viewH and the draw code.
     */
    private int px, py, pw, ph;
    /**
     * Starts as an empty list so a draw before func_73866_w_ takes the empty-data branch instead
     * of hitting null.
     */
    private List<ProgressLog.Row> rows = new ArrayList<ProgressLog.Row>();
    /**
     * Pixel offset of the list; it can leave the valid range between frames and is clamped at the
     * start of each non-empty draw.
     */
    private float scroll;

    public ProgressScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Caps the panel at 560×320 and keeps at least 10 px side and 8 px top/bottom margins; a
        // 400 px wide screen gives pw 380 and px 10.
        pw = Math.min(field_146294_l - 20, 560);
        ph = Math.min(field_146295_m - 16, 320);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // Rows are fetched again on every init, resizes included, so runs logged meanwhile appear.
        rows = ProgressLog.rows();
        field_146292_n.clear();
        // Id 0 is the only id the button handler reacts to; it sits 78 px in from the panel's
        // right edge.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // One notch moves exactly one row (38 px); a positive delta scrolls up.
        if (d != 0) scroll -= Integer.signum(d) * ROW_H;
    }

    /**
     * The list starts below the title and subtitle lines; the view height leaves 46 px on top and
     * 10 px at the bottom.
     */
    private int listTop() { return py + 46; }
    private int viewH() { return ph - 56; }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("§l" + tr("Fortschritt", "Progress"), px + 14, py + 12, 0xFFF4F6FB, false);
        Render.text("§8" + tr("Wirkt dein Training? Jeder Balken ist ein Lauf, höher = besser.",
                "Is your training working? Each bar is a run, higher = better."), px + 14, py + 26, 0xFFFFFFFF, false);

        if (rows.isEmpty()) {
            Render.text("§7" + tr("Noch zu wenig Daten – mach jede Übung ein paar Mal (mindestens zwei Läufe), "
                            + "dann siehst du hier deine Entwicklung.",
                    "Not enough data yet – do each drill a few times (at least two runs) and your progress shows up here."),
                    px + 14, py + 60, 0xFFFFFFFF, false);
            // Still calls super so the Back button is drawn.
            super.func_73863_a(mx, my, pt);
            return;
        }

        int top = listTop(), vh = viewH();
        // Largest useful offset: 10 rows are 380 px, and with ph 320 the view is 264 px, so max is
        // 116; if everything fits, max is 0.
        float max = Math.max(0, rows.size() * ROW_H - vh);
        scroll = Math.max(0, Math.min(max, scroll));

        // Kopfzeile: wie viele Übungen besser/schlechter sind.
        int better = 0, worse = 0;
        for (ProgressLog.Row r : rows) { better += r.pct > 3 ? 1 : 0; worse += r.pct < -3 ? 1 : 0; }
        String sum = "§g" + better + " " + tr("besser", "better") + " §8· §h" + worse + " " + tr("schlechter", "worse");
        Render.text(sum, px + pw - 90 - Render.width(sum), py + 12, 0xFFFFFFFF, false);

        for (int i = 0; i < rows.size(); i++) {
            float y = top + i * ROW_H - scroll;
            // Skips rows lying entirely above or below the view.
            if (y + ROW_H < top || y > top + vh) continue;
            final ProgressLog.Row r = rows.get(i);
            float x = px + 12, w = pw - 24;
            Theme.box(x, y, w, ROW_H - 4, 8, Theme.card());

            int col = r.pct > 3 ? SignalColors.good() : r.pct < -3 ? SignalColors.bad() : SignalColors.warn();
            // Thin vertical stripe in the row's trend colour.
            Render.rounded(x, y + 6, 3, ROW_H - 16, 1.5f, col);
            Render.text("§f" + Render.trim(r.name, 130), x + 10, y + 7, 0xFFFFFFFF, false);
            Render.text("§8" + r.pts.size() + " " + tr("Läufe", "runs"), x + 10, y + 19, 0xFFFFFFFF, false);

            // Balken-Mini-Chart: die letzten ≤30 Läufe. Skaliert im eigenen Bereich,
            // sonst ginge der Unterschied zwischen 4.9 und 5.0 Sekunden im Bild unter.
            int n = Math.min(30, r.pts.size());
            // Only the newest n points are used; element [1] of each point is the plotted value.
            int from = r.pts.size() - n;
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int k = from; k < r.pts.size(); k++) {
                lo = Math.min(lo, r.pts.get(k)[1]);
                hi = Math.max(hi, r.pts.get(k)[1]);
            }
            // When all values are equal, the 1e-9 floor prevents dividing by zero, and every bar
            // gets the minimum height of 3.
            double span = Math.max(1e-9, hi - lo);

            // The chart begins 150 px in, after the name, and leaves 170 px on the right for the
            // value text.
            float cx = x + 150, cw = w - 150 - 170;
            // Bar width is cw/n − 1.5, clamped to 2–9 px; with pw 560, cw is 216 and 30 runs give
            // 5.7 px bars. ch is 26.
            float bw = Math.max(2f, Math.min(9f, cw / n - 1.5f)), ch = ROW_H - 12;
            for (int k = 0; k < n; k++) {
                double v = r.pts.get(from + k)[1];
                // „Besser" immer nach oben: bei Zeit ist der kleinste Wert oben.
                double score = (r.up ? (v - lo) : (hi - v)) / span;
                // Heights range from 3 to ch − 2 (24 px); bars are bottom-aligned at y + 5 + ch.
                float bh = 3 + (float) score * (ch - 5);
                boolean latest = k == n - 1;
                Render.rounded(cx + k * (bw + 1.5f), y + 5 + ch - bh, bw, bh, 1.5f,
                        latest ? col : Render.withAlpha(col, 140));
            }

            // Werte rechts: erster → neuester, die Änderung in Prozent, der Bestwert.
            String text = "§7" + ProgressLog.format(r.key, r.first) + " §8→ §f"
                    + ProgressLog.format(r.key, r.last) + " "
                    + (r.pct > 3 ? "§g" : r.pct < -3 ? "§h" : "§e")
                    + String.format(Locale.ROOT, "%+.0f %%", r.pct);
            // Right-aligned 8 px inside the card; "%+.0f" always prints a sign, so 12.4 shows as
            // "+12 %".
            Render.text(text, x + w - 8 - Render.width(text), y + 7, 0xFFFFFFFF, false);
            String best = "§8" + tr("Bestwert ", "best ") + "§7" + ProgressLog.format(r.key, r.best);
            Render.text(best, x + w - 8 - Render.width(best), y + 19, 0xFFFFFFFF, false);
        }
        super.func_73863_a(mx, my, pt);
    }
}
