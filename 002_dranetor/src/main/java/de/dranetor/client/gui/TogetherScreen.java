/*
 * Shows a table of win rates with and without each teammate, taken from `Together.get()`. While no
 * result exists it shows only the analysis progress. Otherwise it draws a summary, then one row
 * per partner with two animated bars (together vs. without) and finals per round. The wheel
 * scrolls rows, "Back" and Escape return to the parent screen, and "Recalculate" asks `Together`
 * to refresh.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Together;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/** Auswertung „Zusammen stärker“: Siegquote mit und ohne die jeweiligen Mitspieler. */
public final class TogetherScreen extends GuiScreen {
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private final GuiScreen parent;
    /**
     * The start time for the bar growth animation, so bars animate once per opening.
     */
    private final long openedAt = System.currentTimeMillis();
    private int px, py, pw, ph;
    /**
     * Index of the first visible partner row; the upper limit is applied while drawing because it
     * depends on the result.
     */
    private int scroll;

    public TogetherScreen(GuiScreen parent) { this.parent = parent; }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // The panel is capped at 480×320 and centred, with margins of at least 10 and 8 px.
        pw = Math.min(this.field_146294_l - 20, 480); ph = Math.min(this.field_146295_m - 16, 320);
        px = (this.field_146294_l - pw) / 2; py = (this.field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück","Back")));
        this.field_146292_n.add(new RoundButton(1, px + pw - 78 - 94, py + 6, 90, 20, tr("Neu berechnen","Recalculate")));
    }

    @Override protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) Together.refresh();
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape.
        if (key == 1) this.field_146297_k.func_147108_a(parent);
    }

    @Override public void func_146274_d() throws IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // Moves one row per wheel event, whatever its magnitude.
        if (d != 0) scroll = Math.max(0, scroll + (d > 0 ? -1 : 1));
    }

    /**
     * Cubic ease-out clamped to 0..1; 0.5 maps to 0.875.
     */
    private static float ease(float x) { x = Math.max(0, Math.min(1, x)); return 1 - (1 - x) * (1 - x) * (1 - x); }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("§l" + tr("Zusammen stärker","Better together"), px + 14, py + 12, 0xFFF4F6FB, false);
        Together.Result r = Together.get();
        if (r == null) {
            String p = Together.progress();
            Render.text("§7" + tr("Deine Runden werden ausgewertet …","Analysing your rounds …") + (p.isEmpty() ? "" : " §8" + p), px + 14, py + 44, 0xFFFFFFFF, false);
            super.func_73863_a(mx, my, pt); return;
        }
        String v = Together.verdict(r);
        Theme.box(px + 12, py + 34, pw - 24, 34, 8, Theme.card());
        Render.text(v != null ? "§a§l" + v : "§7" + tr("Noch kein Mitspieler, mit dem du klar öfter gewinnst (ab 3 gemeinsamen Runden).","No teammate you clearly win more with yet (from 3 rounds together)."), px + 22, py + 41, 0xFFFFFFFF, false);
        Render.text("§7" + tr("Alle Runden: ","All rounds: ") + "§f" + r.rounds + " §8· §7" + tr("Siegquote ","win rate ") + "§f" + r.winPct() + " % §8· §7" + tr("im Team: ","in a team: ") + "§f" + r.teamRounds, px + 22, py + 54, 0xFFFFFFFF, false);
        // Tabellen-Kopf
        float y = py + 76, x0 = px + 14;
        Render.text("§8" + tr("MITSPIELER","TEAMMATE"), x0 + 20, y, 0xFFFFFFFF, false);
        Render.text("§8" + tr("RUNDEN","ROUNDS"), px + pw * .38f, y, 0xFFFFFFFF, false);
        Render.text("§8" + tr("SIEGE ZUSAMMEN · OHNE","WINS TOGETHER · WITHOUT"), px + pw * .50f, y, 0xFFFFFFFF, false);
        Render.text("§8" + tr("FINALS","FINALS"), px + pw - 54, y, 0xFFFFFFFF, false);
        y += 12;
        if (r.partners.isEmpty())
            Render.text("§7" + tr("Keine gemeinsamen Runden gefunden – in Solo-Runden gibt es keine Mitspieler.","No rounds together found – solo rounds have no teammates."), x0, y + 6, 0xFFFFFFFF, false);
        // Each row is 22 px tall; with ph = 320 the table starts 88 px down, leaving (320 − 14 −
        // 88) / 22 = 9 rows.
        int rows = (int) ((py + ph - 14 - y) / 22);
        // Keeps the last page full; 12 partners with 9 visible rows allow a scroll of at most 3.
        scroll = Math.min(scroll, Math.max(0, r.partners.size() - rows));
        for (int i = scroll; i < r.partners.size() && i < scroll + rows; i++) {
            Together.Partner p = r.partners.get(i); float ry = y + (i - scroll) * 22;
            boolean hov = mx >= px + 10 && mx < px + pw - 10 && my >= ry && my < ry + 20;
            if (hov) Theme.box(px + 10, ry, pw - 20, 20, 6, Theme.cardHover());
            HeadCache.draw(p.name, x0, ry + 3, 14);
            Render.text((p.friend ? "§b" : "§f") + Render.trim(p.name, (int) (pw * .38f - 40)) + (p.friend ? " §8★" : ""), x0 + 20, ry + 6, 0xFFFFFFFF, false);
            Render.text("§f" + p.rounds, px + pw * .38f, ry + 6, 0xFFFFFFFF, false);
            // Siegquoten-Balken: zusammen vs. ohne
            int[] w = r.without(p); int other = w[0] == 0 ? -1 : Math.round(w[1] * 100f / w[0]);
            float bx = px + pw * .50f, bw = pw * .30f;
            // Each visible row starts 60 ms after the one above it and grows over 500 ms.
            float grow = ease((System.currentTimeMillis() - openedAt - (i - scroll) * 60) / 500f);
            // The bar turns green only when a "without" rate exists and the rate together is
            // strictly higher.
            boolean better = other >= 0 && p.winPct() > other;
            Render.rect(bx, ry + 5, bw, 3, 0x22FFFFFF);
            // Keeps at least 3 px so a 0% bar stays visible.
            Render.rounded(bx, ry + 5, Math.max(3, bw * p.winPct() / 100f * grow), 3, 1.5f, better ? 0xFF22C55E : 0xFF94A3B8);
            Render.rect(bx, ry + 11, bw, 3, 0x22FFFFFF);
            if (other >= 0) Render.rounded(bx, ry + 11, Math.max(3, bw * other / 100f * grow), 3, 1.5f, 0xFF475569);
            String pct = (better ? "§a" : "§f") + p.winPct() + "% §8· §7" + (other < 0 ? "–" : other + "%");
            Render.text(pct, bx + bw + 6, ry + 6, 0xFFFFFFFF, false);
            // Average finals per shared round, formatted with a German decimal comma and
            // right-aligned 14 px from the panel edge.
            Render.text("§f" + String.format(Locale.GERMANY, "%.1f", p.finals / (double) p.rounds), px + pw - 14 - Render.width("§f" + String.format(Locale.GERMANY, "%.1f", p.finals / (double) p.rounds)), ry + 6, 0xFFFFFFFF, false);
        }
        Render.text("§8" + tr("★ = Freund · grüner Balken = zusammen gewinnst du öfter als ohne · ältere Runden: Mitspieler am Start erkannt","★ = friend · green bar = you win more often together · older rounds: teammates detected at the start"), px + 14, py + ph - 14, 0xFFFFFFFF, false);
        super.func_73863_a(mx, my, pt);
    }
}
