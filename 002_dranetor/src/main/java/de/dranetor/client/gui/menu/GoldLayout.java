/*
 * Paints the gold-themed start page and a small preview card for it, using the shared
 * StartLayouts, Gfx, Ui and MenuTheme helpers at fixed coordinates centred on x 640. page draws,
 * in order, a ray fan, a framed dark panel, sparkles, the title, a ray wreath around a round badge
 * showing StartLayouts.active and total, two group lists, up to six quick tiles and the search
 * text. Each clickable element registers its hit area through groupHit, quickHit or searchHit with
 * the same rectangle used for its hover test. preview repeats the layout in miniature from
 * Design.Mood colours, and both methods share the RC/RS cosine and sine tables.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/** Ascend-Startseite: Strahlenkranz um ein rundes Zahlen-Abzeichen "aktiv / VON gesamt";
 * Gruppenlisten links und rechts, jede Reihe klickbar; sechs Schnellkacheln mit Krone bzw. Pik;
 * Suchfeld unten rechts. */
final class GoldLayout implements StartLayout {

    private static final int CARD    = 0xFFF8EDD6;   // cremige Karte
    private static final int INK     = 0xFF3A2A12;
    private static final int CREAM   = 0xFFF6EBD0;
    /**
     * Thirty-two steps of 2π/32, i.e. 11.25 degrees per ray.
     */
    private static final int N = 32;
    private static final float[] RC = new float[N], RS = new float[N]; // vorberechnete Kreiswerte für den Strahlenkranz
    static {
        // Entry i holds cos and sin of 2π·i/N, so index 8 points straight down on screen (y grows
        // downward) and index 16 points left.
        for (int i = 0; i < N; i++) { double a = Math.PI * 2 * i / N; RC[i] = (float) Math.cos(a); RS[i] = (float) Math.sin(a); }
    }

    // Funkelpunkte: x, y, Größe
    private static final float[] SPARK = { 995,90,11, 1015,95,9, 235,393,8, 443,292,9, 535,440,7, 810,305,9, 988,260,9, 970,547,8, 1112,703,10, 1150,700,8, 1272,497,8, 198,708,5, 232,665,5, 463,488,9, 1216,3,6 };

    /**
     * Short alias for Lang.tr, which receives the German and the English text.
     */
    private static String T(String de, String en) { return Lang.tr(de, en); }

    @Override public void page(final StartLayout.Host h) {
        // Runs before StartLayouts.active, total and ACT are read further down.
        StartLayouts.count();
        UiFont.face("serif");
        final List<Module> quick = h.quick();
        final int gold = MenuTheme.ACC_TEXT, dim = MenuTheme.alpha(MenuTheme.acc, 70);
        // Fächer-Strahlen über der Kopfzone
        for (int i = -14; i <= 14; i++)
            Gfx.line(640, 30, 640 + i * 46, 0, 1f, MenuTheme.alpha(MenuTheme.acc, 60));
        // Abgedunkelte Tafel mit Rahmen
        Gfx.rect(40, 30, 1200, 660, 0, MenuTheme.alpha(MenuTheme.mix(MenuTheme.bg0, 0xFF000000, .30f), 200));
        Gfx.border(40, 30, 1200, 660, 0, 2, MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, .25f));
        // Funkelpunkte, abwechselnd gedämpft und heller
        for (int i = 0; i + 2 < SPARK.length; i += 3)
            StartLayouts.sparkle(SPARK[i], SPARK[i + 1], SPARK[i + 2], MenuTheme.alpha(MenuTheme.acc, i % 2 == 0 ? 90 : 160));
        // ASCEND gesperrt gesetzt und mittig zentriert
        String head = "ASCEND";
        // Subtracting half the tracked width from 640 centres the spaced title; trackedW must get
        // the same size, bold flag and spacing as the draw call.
        StartLayouts.tracked(head, 640 - StartLayouts.trackedW(head, 34, true, .95f) / 2f, 102, 34, true, CREAM, .95f);
        StartLayouts.diamond(640, 120, 20, 11, MenuTheme.acc);      // Raute unter dem Titel
        // Strahlenkranz um das Abzeichen, jeder zweite Strahl länger
        final float cx = 640, cy = 300;
        for (int i = 0; i < N; i++) {
            // Every ray starts at radius 112; even rays reach 130 (18 long), odd rays 122 (10
            // long).
            float r1 = i % 2 == 0 ? 130 : 122;
            Gfx.line(cx + RC[i] * 112, cy + RS[i] * 112, cx + RC[i] * r1, cy + RS[i] * r1, 1.5f, MenuTheme.alpha(MenuTheme.acc, 170));
        }
        // Abzeichen: heller Goldring, dunkle Innenfläche, cremefarbene Zahl
        Gfx.rect(cx - 100, cy - 100, 200, 200, 100, MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, .60f), MenuTheme.acc2, 1);
        Gfx.rect(cx - 86, cy - 86, 172, 172, 86, MenuTheme.mix(MenuTheme.bg0, 0xFF000000, .30f));
        String big = String.valueOf(StartLayouts.active);
        // Three or more digits drop from size 66 to 54 so a value like 128 stays inside the inner
        // disc.
        StartLayouts.textC(big, cx, 322, big.length() > 2 ? 54 : 66, true, CREAM);
        String of = T("VON ", "OF ") + StartLayouts.total;
        StartLayouts.tracked(of, cx - StartLayouts.trackedW(of, 15, true, .24f) / 2f, 349, 15, true, gold, .24f);

        // Zwei Spaltenlisten: links die ersten drei Gruppen, rechts der Rest – Zahl zur Mitte ausgerichtet, jede Reihe klickbar
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            final boolean left = i < 3;
            // Rows sit at y 225, 285 and 345; group 4, for example, lands on the right at y 285.
            final float y = 225 + (i % 3) * 60;
            final float x0 = left ? 90 : 900;
            // The hover box starts 30 above the text baseline and is 46 tall, matching the
            // groupHit rectangle below.
            final boolean hov = Ui.over(x0, y - 30, 290, 46);
            String t = StartLayouts.title(i).toUpperCase(Locale.ROOT);
            if (left) {
                StartLayouts.tracked(t, 90, y, 16, true, hov ? gold : 0xFFFFFFFF, .10f);
                StartLayouts.textR(String.valueOf(StartLayouts.ACT[i]), 380, y, 22, true, gold);
            } else {
                // Right-aligning at 1190 (900 + 290) puts the title at the box's outer edge while
                // the count sits at 900, on the side facing the badge.
                StartLayouts.tracked(t, 1190 - StartLayouts.trackedW(t, 16, true, .10f), y, 16, true, hov ? gold : 0xFFFFFFFF, .10f);
                StartLayouts.text(String.valueOf(StartLayouts.ACT[i]), 900, y, 22, true, gold);
            }
            Gfx.rect(x0, y + 16, 290, 1.5f, 0, hov ? MenuTheme.alpha(MenuTheme.acc, 200) : dim);
            StartLayouts.groupHit(h, i, x0, y - 30, 290, 46);
        }

        // Bis zu sechs Schnellkacheln; an = cremige Karte mit Krone, aus = dunkle Karte mit Pik
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            // Tiles step by 170 with width 140, leaving 30 between them: x 140, 310, … 990.
            final Module m = quick.get(i); final float x = 140 + i * 170, y = 450;
            final boolean on = m.isEnabled();
            final boolean hov = Ui.over(x, y, 140, 200);
            // Only the drawing is lifted; quickHit below still uses the unlifted y.
            final float yy = y - (hov ? 4 : 0);                     // Hover hebt die Kachel
            if (on) {
                Gfx.shadow(x, yy, 140, 200, 8, 18, 4, MenuTheme.alpha(MenuTheme.acc, 70));
                Gfx.rect(x, yy, 140, 200, 8, CARD);
                Gfx.border(x, yy, 140, 200, 8, 1.5f, MenuTheme.acc2);
                // "A" in Kontrastfarbe zur Karte; darunter die Krone
                final int mark = StartLayouts.darkOn(MenuTheme.acc2, INK, CARD);
                StartLayouts.text("A", x + 16, yy + 32, 24, true, mark);
                crown(x + 70, yy + 112, 34, MenuTheme.mix(MenuTheme.acc, mark, .35f));
                // Width 126 is the 140 tile minus 7 on each side, passed to fitSize with a
                // starting size of 16.
                StartLayouts.textC(StartLayouts.name(m), x + 70, yy + 176, UiFont.fitSize(StartLayouts.name(m), 16, true, 126), true, INK);
            } else {
                Gfx.rect(x, yy, 140, 200, 8, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg0, .40f));
                Gfx.border(x, yy, 140, 200, 8, 1.5f, MenuTheme.alpha(MenuTheme.acc, hov ? 255 : 170));
                spade(x + 25, yy + 22, 9, gold);
                StartLayouts.diamondBorder(x + 70, yy + 105, 22, 25, 1.5f, gold);
                StartLayouts.textC(StartLayouts.name(m), x + 70, yy + 176, UiFont.fitSize(StartLayouts.name(m), 16, true, 126), true, 0xFFFFFFFF);
            }
            StartLayouts.quickHit(h, m, x, y, 140, 200);
        }

        // An empty query shows the localized placeholder; otherwise the current query is shown.
        String t = h.search().isEmpty() ? T("Suchen \u2026", "Search \u2026") : h.search();
        boolean sh = Ui.over(1060, 660, 160, 24);
        // Right-aligned at 1220, the right edge of the 1060 + 160 search hit box.
        StartLayouts.textR(t, 1220, 680, 14, false, (sh || h.searchFocused()) ? gold : MenuTheme.alpha(CREAM, 150));
        StartLayouts.searchHit(h, 1060, 660, 160, 24);
    }

    // Krone mit drei Zacken über einer Grundleiste – mittlere Zacke höher
    private static void crown(float cx, float cy, float s, int c) {
        // The base bar spans cx ± s and hangs downward from cy, so the spikes rise above cy.
        float bw = s * 2, bh = s * 0.6f, bx = cx - s, by = cy;
        Gfx.rect(bx, by, bw, bh, 0, c);
        for (int k = 0; k < 3; k++) {
            // Spike centres fall on the base's left edge, middle and right edge; with s = 34 the
            // middle tip is 32.3 above cy, the outer ones 23.8.
            float px = bx + bw * (k / 2f), tip = cy - s * (k == 1 ? 0.95f : 0.7f);
            // Clamping the 0.4·s half-width to the base edges turns the two outer spikes into half
            // triangles.
            float l = Math.max(bx, px - s * 0.4f), r = Math.min(bx + bw, px + s * 0.4f);
            // Repeating the tip vertex collapses the quad into a triangle; the 0.5 offset lets it
            // overlap the base slightly.
            Gfx.quad(l, by + .5f, c, px, tip, c, px, tip, c, r, by + .5f, c);
        }
    }

    // Gefüllter Pik: zwei runde Lappen, Spitze oben, Stiel unten
    private static void spade(float cx, float cy, float s, int c) {
        Gfx.circle(cx - s * 0.45f, cy + s * 0.25f, s * 0.5f, c);
        Gfx.circle(cx + s * 0.45f, cy + s * 0.25f, s * 0.5f, c);
        // Top triangle from ±0.92·s up to the point at cy − s, covering the gap between the two
        // lobes.
        Gfx.quad(cx - s * 0.92f, cy + s * 0.15f, c, cx, cy - s, c, cx, cy - s, c, cx + s * 0.92f, cy + s * 0.15f, c);
        // Stem trapezoid widening from ±0.12·s to ±0.4·s between 0.4·s and 1.05·s below cy.
        Gfx.quad(cx - s * 0.12f, cy + s * 0.4f, c, cx + s * 0.12f, cy + s * 0.4f, c, cx + s * 0.4f, cy + s * 1.05f, c, cx - s * 0.4f, cy + s * 1.05f, c);
    }

    @Override public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, m.bg0());
        Gfx.border(x + 3, y + 3, w - 6, h - 6, 0, 1, m.acc());
        // Kranz + Abzeichen in Miniatur
        float cx = x + w / 2, cy = y + 34;
        // Only even indices are used, giving 16 short rays from radius 20 to 28.
        for (int i = 0; i < N; i += 2)
            Gfx.line(cx + RC[i] * 20, cy + RS[i] * 20, cx + RC[i] * 28, cy + RS[i] * 28, 1, MenuTheme.alpha(m.acc(), 160));
        Gfx.rect(cx - 17, cy - 17, 34, 34, 17, m.acc(), m.acc2(), 1);
        Gfx.rect(cx - 13, cy - 13, 26, 26, 13, m.bg0());
        // Three bars per side, 11 apart and each 22 % of the width, stand in for the group lists.
        for (int i = 0; i < 3; i++) { Gfx.rect(x + 12, y + 20 + i * 11, w * 0.22f, 3, 0, m.text()); Gfx.rect(x + w - 12 - w * 0.22f, y + 20 + i * 11, w * 0.22f, 3, 0, m.text()); }
        // Subtracts the 12 margins on both sides and five 5-wide gaps; a width of 200 gives tiles
        // about 25.2 wide.
        float kw = (w - 24 - 25) / 6;
        for (int i = 0; i < 6; i++) {
            // Tiles 1 and 2 are always drawn as enabled cream cards, as a fixed sample.
            float kx = x + 12 + i * (kw + 5); boolean on = i == 1 || i == 2;
            Gfx.rect(kx, y + 64, kw, 26, 2, on ? CARD : m.bg1());
            Gfx.border(kx, y + 64, kw, 26, 2, 1, m.acc());
        }
    }
}
