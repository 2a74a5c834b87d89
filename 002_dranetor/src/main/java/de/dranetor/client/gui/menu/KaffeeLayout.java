/*
 * Draws a start page styled as a printed café menu on light paper, plus a small thumbnail of it
 * for a layout picker. page calls StartLayouts.count() first, then reads StartLayouts.active,
 * total and ACT for its text. It draws a category list with dotted leaders, up to
 * StartLayouts.six(quick) quick modules and a search line, and registers each area's hit box right
 * after drawing it. leader and steam are drawing helpers used by page; preview draws a fixed
 * mock-up and handles no input.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

/**
 * Kaffee ("Café Ascend"): a printed daily menu on warm paper. Categories
 * list as dotted-leader menu entries, quick-access items flow as index
 * lines on the right, and steam rises next to "served" items.
 */
final class KaffeeLayout implements StartLayout {
    private static String T(String de, String en) { return Lang.tr(de, en); }

    private static final int PAPER = 0xFFF4ECDF;   // warm paper
    private static final int INK = 0xFF3A2A1E;     // dark espresso
    private static final int SERVED = 0xFF2E7D32;  // green for served items
    private static final int FRAME = 0xFF8B5E34;   // walnut frame
    private static final int FRAME2 = 0xFFC9A784;  // inner rule

    @Override
    public void page(Host h) {
        // This runs before the subtitle and category rows read StartLayouts.active, total and ACT.
        StartLayouts.count();
        List<Module> quick = h.quick();
        // Paper is always light, so ink colors stay dark regardless of theme.
        int brown = StartLayouts.darkOn(MenuTheme.mix(FRAME, MenuTheme.acc2, 0.3f), INK, PAPER);
        // One timestamp per frame keeps every steam row on the same clock, so rows differ only by
        // the per-row offset applied in steam.
        long nowMs = System.currentTimeMillis();
        // Printed page drop-shadow + double rules.
        Gfx.shadow(110, 30, 1060, 660, 8, 30, 10, MenuTheme.alpha(0, 120));
        Gfx.rect(110, 30, 1060, 660, 8, PAPER);
        Gfx.border(130, 50, 1020, 620, 0, 2, FRAME);
        Gfx.border(138, 58, 1004, 604, 0, 1, FRAME2);
        UiFont.face("serifI");
        StartLayouts.textC("Café Ascend", 640, 125, 50, true, INK);
        UiFont.face("serif");
        StartLayouts.textC("— " + T("Tageskarte", "Today's menu") + " · "
                + StartLayouts.active + " " + T("von", "of") + " " + StartLayouts.total
                + " " + T("Sorten serviert", "served") + " —", 640, 158, 17, false, brown);

        // ---- Categories as a printed menu listing.
        UiFont.face("serifI");
        StartLayouts.text(T("Kategorien", "Categories"), 200, 220, 24, true, INK);
        UiFont.face("serif");
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            // Rows step 46 px down from baseline 266, so row 2 sits at 358; its hover box starts
            // 28 px above the baseline and is 40 px tall.
            float y = 266 + i * 46;
            boolean hov = Ui.over(190, y - 28, 420, 40);
            if (hov) Gfx.rect(190, y - 28, 420, 40, 4, MenuTheme.alpha(brown, 26));
            String nm = StartLayouts.title(i), val = StartLayouts.ACT[i] + " " + T("Sorten", "kinds");
            StartLayouts.text(nm, 200, y, 20, false, INK);
            float nmW = UiFont.width(nm, 20, false);
            // Dots begin 4 px after the measured name and stop at 508, before the count at 526; a
            // name wider than 302 px leaves the loop in leader no room, so no dots appear.
            leader(200 + nmW + 4, 508, y - 4, brown);
            StartLayouts.text(val, 526, y, 18, false, brown);
            StartLayouts.groupHit(h, i, 190, y - 28, 420, 40);
        }
        // A 1 px vertical rule separates the category column from the quick-access column.
        Gfx.rect(660, 210, 1, 410, 0, MenuTheme.alpha(brown, 70));

        // ---- Quick access as "today especially" order lines.
        UiFont.face("serifI");
        StartLayouts.text(T("Schnell serviert", "Served fast"), 720, 220, 24, true, INK);
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module m = quick.get(i);
            // Quick rows step 58 px from baseline 270, each with a 48 px tall hover and hit box.
            float y = 270 + i * 58;
            boolean on = m.isEnabled();
            boolean hov = Ui.over(710, y - 32, 410, 48);
            if (hov) Gfx.rect(710, y - 32, 410, 48, 4, MenuTheme.alpha(brown, 26));
            // The face is reset per row because the status label below switches to the italic
            // face.
            UiFont.face("serif");
            String nm = StartLayouts.name(m);
            StartLayouts.text(nm, 720, y, 22, false, INK);
            float nmW = UiFont.width(nm, 22, false);
            leader(720 + nmW + 4, 998, y - 4, brown);
            UiFont.face("serifI");
            if (on) {
                StartLayouts.textR(T("serviert", "served"), 1090, y, 17, true, SERVED);
                // Steam wisps; a fixed phase when animations are off.
                steam(1106, y - 14, h.animations() ? (nowMs % 2400) / 2400f : 0.3f, i, brown);
            } else {
                StartLayouts.textR(T("bestellen", "order"), 1090, y, 17, false, brown);
            }
            StartLayouts.quickHit(h, m, 710, y - 32, 410, 48);
        }

        // ---- Search line at the bottom centre.
        UiFont.face("serif");
        // An empty query shows a prompt; otherwise the query follows a prefix.
        String q = h.search().isEmpty()
                ? T("Suche: \u201eWas darf's sein?\u201c", "Search: \u201cWhat can I get you?\u201d")
                : T("Suche: ", "Search: ") + h.search();
        float qw = UiFont.width(q, 17, false);
        // The hover box pads the centred text by 10 px on each side and spans y 624 to 652.
        boolean qh = Ui.over(640 - qw / 2 - 10, 624, qw + 20, 28);
        StartLayouts.textC(q, 640, 645, 17, false,
                qh || h.searchFocused() ? INK : brown);
        // Only hovering draws the underline; focus alone just darkens the text to INK.
        if (qh) Gfx.rect(640 - qw / 2, 649, qw, 1, 0, INK);
        StartLayouts.searchHit(h, 640 - qw / 2 - 10, 624, qw + 20, 28);
    }

    // Dotted leader line from x0 to x1 at baseline y.
    private static void leader(float x0, float x1, float y, int c) {
        // Alpha 190 is applied here, so callers pass the opaque colour.
        c = MenuTheme.alpha(c, 190);
        // Dots are 1.6 px squares every 5 px and each must start at least 2 px before x1; from 300
        // to 320 this gives dots at 300, 305, 310 and 315.
        for (float x = x0; x + 2 <= x1; x += 5) Gfx.rect(x, y, 1.6f, 1.6f, 0, c);
    }

    // Thin rising steam wisps, phase-shifted per row.
    private static void steam(float x, float y, float p, int i, int c) {
        if (GagEffects.coffeeEmpty()) return; // barista ran off with the coffee
        for (int k = 0; k < 2; k++) {
            // Two wisps run half a cycle apart and each row adds 0.17; with p 0.3, k 1 and i 2 the
            // sum 1.14 wraps to 0.14.
            float q = (p + k * 0.5f + i * 0.17f) % 1f;
            float sx = x + k * 8, sy = y + 10 - q * 8;
            // Opacity rises over the first fifth of the cycle and falls over the rest; q 0.14
            // gives 0.7 × 210 = 147, and q 0.6 gives 0.5 × 210 = 105.
            int sc = MenuTheme.alpha(c, Math.round(210 * (q < 0.2f ? q / 0.2f : (1 - q) / 0.8f)));
            float py = sy, px = sx;
            // Six segments each rise 3 px, 18 px in all, swaying up to 2.5 px sideways on a sine
            // whose phase moves with q.
            for (int s = 1; s <= 6; s++) {
                float ny = sy - s * 3;
                float nx = sx + (float) Math.sin(s * 1.05f + q * 6.283f) * 2.5f;
                Gfx.line(px, py, nx, ny, 1.8f, sc);
                px = nx; py = ny;
            }
        }
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        // The ink colour comes from the mood's second accent, chosen to stay dark on the paper as
        // in page.
        int brown = StartLayouts.darkOn(m.acc2(), INK, PAPER);
        Gfx.rect(x, y, w, h, 4, PAPER);
        Gfx.border(x + 5, y + 5, w - 10, h - 10, 0, 1.5f, brown);
        Gfx.border(x + 9, y + 9, w - 18, h - 18, 0, 1f, MenuTheme.alpha(brown, 140));
        // Title, subtitle and two columns of leader-lined entries.
        Gfx.rect(x + w / 2 - w * 0.18f, y + 16, w * 0.36f, 7, 0, INK);
        Gfx.rect(x + w / 2 - w * 0.26f, y + 28, w * 0.52f, 3, 0, brown);
        // Two columns with 20 px outer margins and a 16 px gap; w 200 gives cw 72.
        float cw = (w - 56) / 2;
        for (int c = 0; c < 2; c++) {
            float cx = x + 20 + c * (cw + 16);
            for (int i = 0; i < 4; i++) {
                float ry = y + 42 + i * 11;
                Gfx.rect(cx, ry, cw * 0.32f, 3, 0, INK);
                for (float d = cx + cw * 0.36f; d < cx + cw * 0.78f; d += 4)
                    Gfx.rect(d, ry + 2, 1.5f, 1.5f, 0, brown);
                // In the right column only row 1 meets i % 3 == 1 inside four rows, so exactly one
                // entry shows green.
                Gfx.rect(cx + cw * 0.82f, ry, cw * 0.18f, 3, 0, c == 1 && i % 3 == 1 ? SERVED : brown);
            }
        }
        // The centre divider starts 40 px below the top and ends 12 px above the bottom.
        Gfx.rect(x + w / 2, y + 40, 1, h - 52, 0, MenuTheme.alpha(brown, 80));
    }
}
