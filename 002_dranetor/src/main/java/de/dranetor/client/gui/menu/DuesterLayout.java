package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

/**
 * "Duester" — serif, dark, red cuts, ornaments, Roman numerals. The moody
 * take: italic titles on a book-like centre panel, candles as the quick
 * module markers.
 */
final class DuesterLayout implements StartLayout {

    private static String T(String de, String en) { return Lang.tr(de, en); }

    /**
     * Indexed both by nav position and by group number, so NAV - 2 and GROUPS.length must each
     * stay at nine or below.
     */
    private static final String[] ROMAN =
            {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
    /** Candle columns for the quick modules. */
    private static final float[] CANDLE_X = {410f, 570f, 730f};
    /** Fixed mist puffs, four values each; drift optional. */
    private static final float[] MIST =
            {300f, 440f, 360f, 70f,  560f, 515f, 440f, 70f,
             1050f, 330f, 420f, 60f, 1000f, 560f, 400f, 70f,
             600f, 630f, 560f, 60f};

    @Override
    public void page(Host h) {
        StartLayouts.count();
        UiFont.face("serif");

        List<de.dranetor.client.core.Module> quick = h.quick();
        long now = System.currentTimeMillis();
        boolean anim = h.animations();
        int white = 0xFFEDEDF0;
        int muted = 0xFF8E8E9A;
        int wax = Design.readable(MenuTheme.acc, MenuTheme.bg0); // titles/marks ride the palette

        // Mist — fixed puffs, faint, skipped while a wallpaper is active;
        // the only optional animation is a slow sideways sway.
        for (int i = 0; i + 3 < MIST.length && !MenuWallpaper.active(); i += 4) {
            // Phase offset by i keeps puffs out of step. Sway is ±30 px with a period of about 56
            // s (2π × 9000 ms).
            float sway = anim ? (float) Math.sin(now / 9000.0 + i) * 30f : 0f;
            StartLayouts.ellipseFill(MIST[i] + sway, MIST[i + 1], MIST[i + 2],
                    MIST[i + 3], 0f, MenuTheme.alpha(0xFFFFFFFF, 7));
        }

        // Centre panel — the open book.
        Gfx.rect(352, 32, 576, 656, 0f, MenuTheme.alpha(0xFF08080B, 225));
        Gfx.border(352, 32, 576, 656, 0f, 1.5f, MenuTheme.alpha(MenuTheme.acc, 140));

        // Roman nav row
        float total0 = 0;
        // Gap of 38 px (18 + 20) before every label but the first; must match the nx advance below
        // or the row drifts off centre.
        for (int i = 0; i < StartLayouts.NAV - 2; i++)
            total0 += UiFont.width(ROMAN[i], 16f, false) + (i == 0 ? 0 : 18 + 20);
        float nx = 640f - total0 / 2f;
        for (int i = 0; i < StartLayouts.NAV - 2; i++) {
            int target = i == 6 ? 8 : i;     // index 6 jumps to page 8
            float w = UiFont.width(ROMAN[i], 16f, false);
            boolean hov = Ui.over(nx - 8f, 70f, w + 16f, 26f);
            StartLayouts.text(ROMAN[i], nx, 92f, 16f, false,
                    i == 0 || hov ? white : muted);
            // Dot sits 21 px left of the label, inside the 38 px gap to the previous one.
            if (i > 0) StartLayouts.text("\u00b7", nx - 21f, 92f, 16f, false, muted);
            StartLayouts.navHit(h, target, nx - 8f, 70f, w + 16f, 26f);
            nx += w + 38f;
        }

        // Title — serif italic, wide, centered; the wax seal under it.
        UiFont.face("serifI");
        StartLayouts.textC(T("Start", "Start"), 640f, 160f, 66f, false, white);
        Gfx.rect(500, 180, 280, 1.5f, 0f, wax);
        StartLayouts.diamond(640f, 180.5f, 8f, 8f, wax);

        // Section opener — active and total counts spelled out as words.
        String act = StartLayouts.words(StartLayouts.active, Lang.english());
        String tot = StartLayouts.words(StartLayouts.total, Lang.english());
        // The empty check guards charAt(0), which would throw on an empty string.
        act = act.isEmpty() ? act
                : Character.toUpperCase(act.charAt(0)) + act.substring(1);
        String opener = T("\u201e" + act + " von " + tot + " Siegeln sind gebrochen.\u201c",
                "\u201c" + act + " of " + tot + " seals are broken.\u201d");
        // 560 px width stays inside the 576 px panel.
        StartLayouts.textC(opener, 640f, 230f, UiFont.fitSize(opener, 18f, false, 560f), false, muted);

        // Groups — Roman numeral, wide title, dotted leader, faint count at
        // the far right so the right-aligned numbers stack flush.
        UiFont.face("serif");
        for (int g = 0; g < StartLayouts.GROUPS.length; g++) {
            // Rows 38 px apart with 36 px hit boxes leave a 2 px dead strip between rows.
            float gy = 280 + g * 38f;
            boolean hov = Ui.over(410f, gy - 26f, 460f, 36f);
            StartLayouts.text(ROMAN[g] + ".", 420f, gy, 18f, false, wax);
            StartLayouts.text(StartLayouts.title(g), 470 + (hov ? 4 : 0), gy, 21f, false, hov ? 0xFFFFFFFF : white);
            StartLayouts.textR(StartLayouts.ACT[g] + " / " + StartLayouts.TOT[g], 860f, gy, 16f, false, muted);
            int dot = MenuTheme.alpha(hov ? wax : 0xFF3A3A44, 230);
            // Leader dots every 4 px stop at 858, just short of the right-aligned count at 860.
            for (float x = 470; x < 858; x += 4) Gfx.rect(x, gy + 10, 1.5f, 1.0f, 0f, dot);
            StartLayouts.groupHit(h, g, 410f, gy - 26f, 460f, 36f);
        }

        // Candles — the quick modules. Lit candles carry a flame; unlit
        // candles show a smoke wisp and their name brightens on hover.
        for (int s = 0; s < StartLayouts.six(quick); s++) {
            Module m = quick.get(s);
            // s % 3 picks the column and s / 3 the row, e.g. s = 4 sits at x 570, y 615. The
            // modulo keeps CANDLE_X in range for any count.
            float cx = CANDLE_X[s % 3];
            float baseY = 545 + (s / 3) * 70f;
            boolean lit = m.isEnabled();
            boolean hov = Ui.over(cx - 6f, baseY - 26f, 160f, 64f);
            float bx = cx;
            float by = baseY;

            // wax stub
            Gfx.rect(bx, by, 8f, 34f, 1f, lit ? 0xFFEEE9E0 : 0xFF24242C);
            if (lit) {
                // flame: radial glow + teardrop
                float flick = anim ? (float) Math.sin(now / 120.0 + s * 1.7) * 1.3f : 0f;
                float fx = bx + 4f, fy = by - 11f;
                Gfx.radial(fx, fy, 24f, MenuTheme.alpha(0xFFFFB347, 60));
                // Raising the top by flick and growing the height by the same amount keeps the
                // flame base fixed at fy + 10.
                Gfx.rect(fx - 5.5f, fy - 10f - flick, 11f, 20f + flick, 5.5f, MenuTheme.acc);
                Gfx.rect(fx - 2.5f, fy - 3f - flick * 0.5f, 5f, 10f, 2.5f, 0xFFFFE08A);
            } else {
                float sx = bx + 4f, sy = by - 6f;
                Gfx.line(sx, sy, sx - 3f, sy - 8f, 1.3f, MenuTheme.alpha(muted, 160));
                Gfx.line(sx - 3f, sy - 8f, sx - 1f, sy - 16f, 1.3f, MenuTheme.alpha(muted, 100));
            }
            // name
            UiFont.face(lit ? "serifI" : "serif");
            StartLayouts.text(StartLayouts.name(m), cx + 22f, baseY + 24f, 19f, false,
                    lit ? white : hov ? 0xFFBBBBC4 : muted);
            StartLayouts.quickHit(h, m, cx - 6f, baseY - 26f, 160f, 64f);
        }

        // search reads as a script quote, not a control
        UiFont.face("serif");
        if (!h.search().isEmpty() || h.searchFocused()) {
            StartLayouts.textC("\u201e" + h.search() + "_\u201c", 640f, 676f, 15f, false, muted);
        }
        // Target spans y 200 to 240, between the title and the opener, while the visible quote is
        // drawn at y 676.
        StartLayouts.searchHit(h, 440f, 200f, 400f, 40f);   // invisible click target
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0f, m.bg0());
        float cx = x + w / 2f, bw = w * 0.56f;
        float bx = cx - bw / 2f;
        // book
        Gfx.border(bx - 8, y + 4, bw + 16, h - 8, 0f, 1f, MenuTheme.alpha(m.acc(), 140));
        Gfx.rect(cx - 30, y + 14, 60, 1f, 0f, m.acc());
        StartLayouts.diamond(cx, y + 14.5f, 3f, 3f, m.acc());
        // group rows
        for (int g = 0; g < 4; g++) {
            Gfx.rect(bx, y + 24 + g * 9f, 6f, 3f, 0f, m.acc());
            Gfx.rect(bx + 10, y + 24 + g * 9f, bw * (0.4f + 0.1f * (g % 3)), 3f, 0f, m.text());
        }
        // candles
        for (int c = 0; c < 3; c++) {
            // Three candles split the book width evenly. The first is left unlit so both states
            // show.
            float ccx = bx + c * bw / 3f + 4;
            float cy = y + 70f;
            boolean lit = c > 0;
            Gfx.rect(ccx, cy, 4f, 14f, 0f, lit ? 0xFFF1EDE4 : m.bg2());
            if (lit) Gfx.rect(ccx - 1f, cy - 8f, 6f, 7f, 3f, m.acc());
            Gfx.rect(ccx + 8, cy + 5f, bw / 3f - 18, 3f, 0f, lit ? m.text() : m.muted());
        }
    }
}
