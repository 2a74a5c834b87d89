package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

/**
 * "Synthwave Arcade" start layout: a magenta perspective grid with a striped neon sun as fallback
 * background, a pink-outlined title, a high-score plate listing the groups, a 3x2 grid of quick
 * toggle tiles and a credit line that doubles as the search field.
 */
final class SynthwaveLayout implements StartLayout {

    private static final int SUN = 0xFFFFD36B, SUN2 = 0xFFFF7EB3, YELLOW = 0xFFFFD36B,
            LAV = 0xFFC4A8E8;
    /** horizontal grid rows below the horizon */
    private static final float[] FLOOR =
            {405, 420, 440, 465, 495, 530, 575, 630, 700};

    private static String T(String de, String en) {
        return Lang.tr(de, en);
    }

    private static String up(String s) {
        return s.toUpperCase(java.util.Locale.ROOT);
    }

    @Override
    public void page(Host h) {
        StartLayouts.count();
        List<Module> quick = h.quick();
        int pink = MenuTheme.acc;
        int dark = MenuTheme.mix(MenuTheme.bg0, 0xFF000000, 0.20f);

        // ── fallback sky + horizon grid, drawn only when no wallpaper is active ──
        if (!MenuWallpaper.active()) {
            Gfx.rect(0, 0, 1280, 400, 0, MenuTheme.mix(0xFF170A2C, MenuTheme.bg0, 0.3f),
                    MenuTheme.mix(0xFF5B23A6, MenuTheme.acc2, 0.25f), 1);
            Gfx.rect(0, 400, 1280, 320, 0, MenuTheme.alpha(dark, 245));
            // sun above the horizon, sinking with the sunset effect (fully below at 785)
            float scx = 640, scy = 405 + 380 * GagEffects.sunset(), sr = 190;
            // The hit zone stays at the horizon centre with the full radius, not at the sunk
            // position scy.
            GagEffects.sunHit(640, 405, sr);
            Gfx.rect(scx - sr, scy - sr, sr * 2, sr * 2, sr, SUN, SUN2, 1);
            for (int i = 0; i < 5; i++) {
                // Stripes sit at fixed heights 296 to 384 and thicken toward the horizon (4, 5.6,
                // 7.2, 8.8, 10.4), so they cut the sun only while it is near the top. They are 2
                // px wider on each side to cover its edge.
                float gy = 296 + i * 22, gh = 4 + i * 1.6f;
                Gfx.rect(scx - sr - 2, gy, sr * 2 + 4, gh, 0, MenuTheme.alpha(dark, 255));
            }
            // Redrawing the floor fully opaque after the sun hides whatever part of the sun has
            // sunk below the horizon at 400, so this must stay after the sun and its stripes.
            Gfx.rect(0, 400, 1280, 320, 0, MenuTheme.alpha(dark, 255));
            // grid lines: horizontals at the recession rows + verticals converging at center
            int gl = MenuTheme.alpha(pink, 170);
            for (float fy : FLOOR)
                Gfx.rect(0, fy, 1280, 1.5f, 0, gl);
            for (int i = -10; i <= 10; i++)
                Gfx.line((float) (640 + i * 30), 400, (float) (640 + i * 200), 720, 1.5f, gl);
        }

        // ── with a wallpaper active, only register the sun's hit zone ──
        if (MenuWallpaper.active()) {
            GagEffects.sunHit(640, 410, 165);
        }

        // ── arcade title: the word outlined in pink by eight offset copies, white on top ──
        UiFont.face("sansI");
        String t0 = "ASCEND";
        for (int k = 0; k < 8; k++) {
            // Eight copies at 45° steps, each offset 3 px, form the outline.
            double a = 2 * Math.PI * k / 8;
            StartLayouts.textC(t0, 640 + (float) Math.cos(a) * 3, 112 + (float) Math.sin(a) * 3, 100, true, pink);
        }
        StartLayouts.textC(t0, 640, 112, 100, true, 0xFFFFFFFF);

        UiFont.face("mono");
        String s = "— " + T("WÄHLE DEIN SETUP", "SELECT YOUR SETUP") + " —";
        StartLayouts.tracked(s, 640 - StartLayouts.trackedW(s, 20, true, 0.3f) / 2, 151, 20, true, YELLOW,
                0.3f);

        // ── high-score plate listing the groups ──
        Gfx.rect(80, 200, 420, 380, 0, MenuTheme.alpha(dark, 225));
        Gfx.border(80, 200, 420, 380, 0, 3, pink);
        // 290 is the plate's horizontal centre, 80 + 420 / 2.
        StartLayouts.tracked("HIGH SCORES", 290 - StartLayouts.trackedW("HIGH SCORES", 22, true, 0.22f) / 2, 240, 22, true,
                YELLOW, 0.22f);
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            // base is the text baseline. The hover and hit box starts 28 px above it, and rows are
            // 44 px apart.
            float base = 290 + i * 44;
            boolean hov = Ui.over(96, base - 28, 388, 40);
            if (hov)
                Gfx.rect(96, base - 28, 388, 40, 0, MenuTheme.alpha(pink, 50));
            String nm = up(StartLayouts.title(i));
            // Cut to 12 characters, trimming trailing spaces, so the name stays clear of the score
            // column at 470.
            if (nm.length() > 12)
                nm = nm.substring(0, 12).trim();
            StartLayouts.text((i + 1) + ". " + nm, 110, base, 18, true, 0xFFFFFFFF);
            // Pads to three digits, so 7 prints as "007". Larger values print in full.
            StartLayouts.textR(String.format(java.util.Locale.ROOT, "%03d", StartLayouts.ACT[i]), 470, base, 18, true,
                    MenuTheme.ACC_TEXT);
            StartLayouts.groupHit(h, i, 96, base - 28, 388, 40);
        }

        // ── 3x2 quick toggle tiles, right of the plate ──
        long now = System.currentTimeMillis();
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module m = quick.get(i);
            // Three tiles per row. For example, i = 4 lands at column 1, row 1, that is (775,
            // 400). The pitches 215 and 200 leave 25 and 30 px gaps.
            float tx = 560 + (i % 3) * 215, ty = 200 + (i / 3) * 200;
            boolean on = m.isEnabled();
            boolean hov = Ui.over(tx, ty, 190, 170);
            Gfx.rect(tx, ty, 190, 170, 6, MenuTheme.mix(
                    MenuTheme.mix(dark, MenuTheme.bg2, 0.6f), MenuTheme.bg2, hov ? 0.6f : 0f));
            Gfx.border(tx, ty, 190, 170, 6, on ? 3 : 2, on ? pink : MenuTheme.mix(MenuTheme.line, pink, hov ? 0.6f : 0f));
            // tile face: accent gradient when enabled, dark otherwise
            if (on)
                Gfx.rect(tx + 20, ty + 18, 150, 80, 0, pink, MenuTheme.acc2, 3);
            else
                Gfx.rect(tx + 20, ty + 18, 150, 80, 0, MenuTheme.mix(dark, 0xFF000000, 0.3f));
            // module name, sized to fit the tile width
            String nm = up(StartLayouts.name(m));
            // Caps the size at 17 and fits the text into 176 px, 7 px inside each tile edge.
            float csz = UiFont.fitSize(nm, 17, true, 176);
            StartLayouts.textC(nm, tx + 95, ty + 128, csz, true, 0xFFFFFFFF);
            // status caption; a play marker when enabled, blinking prompt otherwise
            boolean blink = !on && h.animations() && (now / 600) % 2 == 1;
            String st = on ? T("LÄUFT", "PLAYING") : T("DRÜCK A", "PRESS A");
            float stw = UiFont.width(st, 14, true);
            // When enabled, the text shifts right by 8 to leave room for the play marker drawn 16
            // to 6 px left of it.
            float sx0 = tx + 95 - stw / 2 + (on ? 8 : 0);
            if (on)
                Gfx.quad(sx0 - 16, ty + 146, YELLOW, sx0 - 6, ty + 151, YELLOW,
                        sx0 - 6, ty + 151, YELLOW, sx0 - 16, ty + 156, YELLOW);
            StartLayouts.text(st, sx0, ty + 156, 14, true, on ? YELLOW : MenuTheme.alpha(LAV, blink ? 130 : 255));
            StartLayouts.quickHit(h, m, tx, ty, 190, 170);
        }

        // ── credit line, doubling as the search field ──
        String s3 = h.search().isEmpty() ? StartLayouts.active + " / " + StartLayouts.total + " CREDITS · INSERT COIN"
                : "> " + up(h.search()) + "_";
        float cw = UiFont.width(s3, 22, true);
        // The hover zone pads the text 10 px on each side and spans 636 to 670 around baseline
        // 660.
        boolean ch = Ui.over(640 - cw / 2 - 10, 636, cw + 20, 34);
        StartLayouts.textC(s3, 640, 660, 22, true, (ch || h.searchFocused()) ? YELLOW : 0xFFFFFFFF);
        StartLayouts.searchHit(h, 640 - cw / 2 - 10, 636, cw + 20, 34);
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, m.bg0());
        float cx = x + w / 2;
        // grid: converging verticals + horizontals at the bottom
        for (int i = 0; i < 4; i++)
            Gfx.rect(x, y + h - 26 + i * 7, w, 1, 0, MenuTheme.alpha(m.acc(), 150));
        for (int i = -4; i <= 4; i++)
            Gfx.line(cx + i * 10, y + h - 26, cx + i * 34, y + h, 1, MenuTheme.alpha(m.acc(), 150));
        // sun
        Gfx.rect(cx - 26, y + 22, 52, 52, 26, SUN, SUN2, 1);
        Gfx.rect(cx - w * 0.17f, y + 8, w * 0.34f, 9, 0, 0xFFFFFFFF); // title scribble
        // mini score plate
        Gfx.rect(x + 10, y + 28, w * 0.30f, 50, 0, MenuTheme.alpha(m.bg1(), 235));
        Gfx.border(x + 10, y + 28, w * 0.30f, 50, 0, 1.5f, m.acc());
        for (int i = 0; i < 4; i++) {
            Gfx.rect(x + 16, y + 36 + i * 10, w * 0.15f, 3, 0, m.text());
            Gfx.rect(x + 10 + w * 0.30f - 18, y + 36 + i * 10, 10, 3, 0, m.acc());
        }
        // quick tiles
        float gx = x + w * 0.42f, gw = (w * 0.58f - 10 - 12) / 3;
        for (int i = 0; i < 6; i++) {
            float tx = gx + (i % 3) * (gw + 6), ty = y + 28 + (i / 3) * 26;
            // Tiles 1 and 2 are drawn as enabled.
            boolean on = i == 1 || i == 2;
            Gfx.rect(tx, ty, gw, 22, 2, m.bg1());
            Gfx.border(tx, ty, gw, 22, 2, 1, on ? m.acc() : m.line());
            Gfx.rect(tx + 3, ty + 3, gw - 6, 10, 0, on ? m.acc2() : m.bg0());
        }
    }
}
