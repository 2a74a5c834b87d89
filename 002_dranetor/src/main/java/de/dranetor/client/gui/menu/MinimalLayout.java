/*
 * Draws the minimal start page and its small thumbnail preview. page() paints, in order, a nav
 * row, a large active-module count over the total, a list of module groups, quick toggles and a
 * search hint. Each clickable element is drawn and then registered with a StartLayouts hit call
 * using the same rectangle, so the hover highlight and the click area line up. preview() sketches
 * the same arrangement as plain bars coloured from a Mood palette.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/**
 * Minimal start layout: an oversized active-module counter, a plain list of
 * module groups, text-only quick toggles and a small search hint.
 */
final class MinimalLayout implements StartLayout {

    private static String T(String de, String en) { return Lang.tr(de, en); }

    /**
     * Left x of each nav label; the loop indexes this by StartLayouts.NAV, so NAV must not exceed
     * these nine entries.
     */
    private static final float[] NAV_X = {300, 395, 490, 585, 680, 775, 870, 965, 1060};

    @Override
    public void page(StartLayout.Host h) {
        StartLayouts.count();
        UiFont.face("sans");
        List<Module> quick = h.quick();
        int col = 0xFFF4F4F5, muted = 0xFFA1A1AA, line = MenuTheme.alpha(0xFFFFFFFF, 26);

        StartLayouts.text("ascend", 80, 79, 20, true, col);

        for (int i = 0; i < StartLayouts.NAV; i++) {
            String n = StartLayouts.nav(i).toLowerCase(Locale.ROOT);
            // The hover box starts 8 px left of the label, is 16 px wider than the text and spans
            // y 56 to 86 around baseline 80; navHit gets the same box. Entry 0 is always drawn
            // bright.
            boolean over = Ui.over(NAV_X[i] - 8, 56, UiFont.width(n, 16, false) + 16, 30);
            StartLayouts.text(n, NAV_X[i], 80, 16, false, i == 0 || over ? col : muted);
            StartLayouts.navHit(h, i, NAV_X[i] - 8, 56, UiFont.width(n, 16, false) + 16, 30);
        }
        Gfx.rect(80, 100, 1120, 1, 0, line);

        // counters
        String a = String.valueOf(StartLayouts.active);
        // Three or more digits shrink the font from 205 to 150 so wide counts still fit.
        float big = a.length() > 2 ? 150 : 205;
        StartLayouts.text(a, 76, 302, big, false, col);
        // The total and its caption start at x 330, or 40 px past the end of the number if that is
        // further right; a 230 px wide count gives max(330, 346) = 346.
        float x = Math.max(330, 76 + UiFont.width(a, big, false) + 40);
        StartLayouts.text("/ " + StartLayouts.total, x, 233, 40, false, muted);
        StartLayouts.text(T("Module aktiv", "modules active"), x, 281, 22, false, muted);

        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            // Group rows are 46 px tall from y 350, so row 3 starts at 488; text sits 30 px down
            // and the divider at the row bottom.
            float gy = 350 + i * 46;
            boolean over = Ui.over(80, gy, 440, 46);
            StartLayouts.text(StartLayouts.title(i),
                    80 + (over ? 4 : 0), gy + 30, 18, false, col);
            // The count is right-aligned at x 520, the row's right edge (80 + 440).
            StartLayouts.textR(String.valueOf(StartLayouts.ACT[i]), 520, gy + 30, 18, false, over ? col : muted);
            Gfx.rect(80, gy + 46, 440, 1, 0, over ? MenuTheme.alpha(0xFFFFFFFF, 90) : line);
            StartLayouts.groupHit(h, i, 80, gy, 440, 46);
        }

        StartLayouts.tracked(T("Schnellschalter", "Quick toggles"), 700, 180, 14, true, muted, 0.2f);
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module q = quick.get(i);
            // Toggle rows are 62 px tall from y 200; the state marker is centred at ry + 31,
            // filled when on and a ring when off.
            float ry = 200 + i * 62;
            boolean on = q.isEnabled(), over = Ui.over(700, ry, 500, 62);
            StartLayouts.text(StartLayouts.name(q), 700, ry + 40, 27, false, on || over ? col : muted);
            if (on) {
                Gfx.circle(1180, ry + 31, 7.5f, col);
            } else {
                StartLayouts.ring(1180, ry + 31, 7.5f, 1.5f, over ? col : muted);
            }
            Gfx.rect(700, ry + 62, 500, 1, 0, line);
            StartLayouts.quickHit(h, q, 700, ry, 500, 62);
        }

        // An empty query shows the localized Ctrl F hint instead.
        String s = h.search().isEmpty() ? T("Strg F suchen", "Ctrl F search") : h.search();
        boolean sh = Ui.over(76, 660, 200, 24);
        StartLayouts.text(s, 80, 680, 14, false, sh || h.searchFocused() ? col : muted);
        StartLayouts.searchHit(h, 76, 660, 200, 24);
    }

    @Override
    public void preview(Design.Mood m, float px, float py, float pw, float ph) {
        Gfx.rect(px, py, pw, ph, 2, m.bg0());
        float l = px + 12;
        UiFont.draw("15", l - 1, py + 4, 40, true, m.text(), true);
        Gfx.rect(l + 52, py + 20, 22, 3, 0, m.muted());
        // Vertical start of the left bars, 54 px below the preview top.
        float lx = py + 54;
        for (int i = 0; i < 4; i++) {
            // Bar widths cycle through 45, 55 and 65 percent of the left column by i % 3.
            Gfx.rect(l, lx + i * 10, pw * 0.4f * (0.45f + 0.1f * (i % 3)), 3, 0, m.text());
            Gfx.rect(l, lx + i * 10 + 6, pw * 0.4f, 1, 0, m.line());
        }
        float rx = px + pw * 0.55f;
        for (int i = 0; i < 5; i++) {
            float ry = py + 14 + i * 15;
            // Rows 1 and 2 mimic enabled toggles with a text-coloured bar and a filled dot; the
            // rest are muted and get a small bordered box.
            Gfx.rect(rx, ry, (pw * 0.45f - 12) * (0.4f + 0.1f * (i % 3)), 4, 0, i == 1 || i == 2 ? m.text() : m.muted());
            if (i == 1 || i == 2) {
                Gfx.circle(rx + (pw * 0.45f - 12) - 3, ry + 2, 3, m.text());
            } else {
                Gfx.border(rx + (pw * 0.45f - 12) - 6, ry - 1, 6, 6, 3, 1, m.muted());
            }
            Gfx.rect(rx, ry + 9, pw * 0.45f - 12, 1, 0, m.line());
        }
    }
}
