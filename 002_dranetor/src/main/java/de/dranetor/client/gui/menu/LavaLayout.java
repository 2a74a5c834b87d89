package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

/**
 * Lava ("The Forge"): a molten progress vessel, cracked stone category
 * bars glowing by fraction, and a grid of cracked cells with flames for
 * enabled modules. The glow flickers on the animation clock.
 */
final class LavaLayout implements StartLayout {
    private static String T(String de, String en) { return Lang.tr(de, en); }

    // Crack polylines as fractions of a cell's width and height.
    private static final float[][] CRACKS = {
            {.24f, 0f, .13f, .38f, .30f, .60f, .16f, 1f},
            {.68f, 0f, .50f, .42f, .68f, .64f, .55f, 1f},
    };
    // Forge floor crack segments, four floats each: x1, y1, x2, y2.
    private static final float[] FLOOR = {
            0, 460, 60, 415, 470, 570, 555, 620, 555, 620, 660, 668, 490, 700, 545, 658,
            545, 658, 560, 720, 615, 615, 680, 672, 720, 672, 790, 662, 790, 662, 855, 632,
            815, 650, 880, 690, 965, 676, 1020, 676, 1020, 676, 1045, 698, 1235, 642, 1280, 650,
            175, 532, 240, 528, 240, 528, 270, 585, 270, 585, 315, 548, 0, 627, 25, 648,
            680, 676, 735, 690};

    @Override
    public void page(Host h) {
        StartLayouts.count();
        UiFont.face("sans");
        List<Module> quick = h.quick();
        long nowMs = System.currentTimeMillis();
        // Heat flicker factor — static when animations are off.
        float fl = h.animations() ? 0.78f + 0.22f * (float) Math.sin(nowMs / 260.0) : 1f;
        int void0 = 0xFF130A09, glow = MenuTheme.acc, glow2 = MenuTheme.acc2;

        // ---- Bottom lava floor: a molten glow gradient, hidden behind
        // custom wallpapers.
        if (!MenuWallpaper.active()) {
            Gfx.rect(0, 440, 1280, 280, 0, MenuTheme.alpha(glow2, 0),
                    MenuTheme.alpha(MenuTheme.mix(glow, 0xFF5A2410, 0.5f), 200), 1);
        }
        // Floor cracks, flickering as a unit.
        int flick = Math.round(150 * fl);
        // Each group of four floats is one segment, and the i + 3 guard drops a trailing partial
        // group. Repeated endpoints chain segments into longer cracks.
        for (int i = 0; i + 3 < LavaLayout.FLOOR.length; i += 4)
            Gfx.line(LavaLayout.FLOOR[i], LavaLayout.FLOOR[i + 1], LavaLayout.FLOOR[i + 2], LavaLayout.FLOOR[i + 3], 2f, MenuTheme.alpha(glow, flick));

        // ---- Forge label.
        StartLayouts.text(T("DIE SCHMIEDE", "THE FORGE"), 60, 100, 56, true, 0xFFFFF7F2);
        StartLayouts.text(T("Start", "Start") + " · " + StartLayouts.active + " "
                + T("von", "of") + " " + StartLayouts.total + " "
                + T("Modulen glühen", "modules glowing"), 62, 135, 17, true, MenuTheme.ACC_TEXT);

        // ---- Progress vessel: a round flask with rising lava.
        float vx = 80, vy = 180, vw = 60, vh = 420;
        Gfx.rect(vx, vy, vw, vh, 30, void0);
        Gfx.border(vx, vy, vw, vh, 30, 3, 0xFF5A2A22);
        // Math.max keeps the divisor at least 1, so a total of 0 yields a fill of 0 instead of a
        // NaN or infinite fill.
        float fill = Ui.anim("lavalvl", (float) StartLayouts.active
                / Math.max(1, StartLayouts.total), 10f);
        // At least 30 px of lava shows even when nothing is active. A full flask is vh - 30 = 390
        // px, so 12 of 40 active gives 117 px.
        float lavaH = Math.max(30, (vh - 30) * fill);
        // Lava column with an orange-to-red gradient.
        Gfx.rect(vx + 14, vy + vh - 10 - lavaH, vw - 28, lavaH + 10, 16, glow, glow2, 1);
        Gfx.circle(vx + vw / 2, vy + vh - 32, 14, glow2); // bulb at the flask bottom
        // Counter ball with heat glow.
        Gfx.shadow(vx - 14, vy + vh - 34, 88, 88, 44, 24, 0, MenuTheme.alpha(glow, Math.round(100 * fl)));
        // Radius 44 on an 88 px square makes a ball centred at vx + 30, the flask's centre line,
        // where the count is drawn.
        Gfx.rect(vx - 14, vy + vh - 34, 88, 88, 44, glow, glow2, 1);
        // Size drops to 22 above 99 so three digits still fit inside the ball.
        StartLayouts.textC(String.valueOf(StartLayouts.active), vx + 30, vy + vh + 21,
                StartLayouts.active > 99 ? 22 : 27, true, 0xFFFFFFFF);

        // ---- Category bars: cracked stone that glows by fraction.
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            float y = 222 + i * 66, bx = 380, bw = 200;
            boolean hov = Ui.over(180, y - 28, 410, 46);
            StartLayouts.text(StartLayouts.title(i), 190, y, 19, true, 0xFFFFFFFF);
            Gfx.rect(bx, y - 22, bw, 34, 0, MenuTheme.mix(void0, 0xFF2A1410, 0.4f));
            float f = Ui.anim("lavab" + i, StartLayouts.frac(i), 10f);
            // A group with any active module shows at least a 6 px sliver. With none, the width
            // stays 0 and both glow and fill are skipped.
            float w = Math.max(StartLayouts.ACT[i] > 0 ? 6 : 0, bw * f);
            if (w > 0) {
                Gfx.shadow(bx, y - 22, w, 34, 0, 14, 0, MenuTheme.alpha(glow, Math.round((hov ? 120 : 50) * fl)));
                Gfx.rect(bx, y - 22, w, 34, 0, glow, glow2, 2);
            }
            StartLayouts.groupHit(h, i, 180, y - 28, 410, 46);
        }

        // ---- Quick-access cells: cracked stone that glows, with a flame
        // for enabled modules.
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module m = quick.get(i);
            // Columns 195 px apart and rows 220 apart leave gaps of 19 and 24 px around the 176 ×
            // 196 cells. For example, i = 4 lands at 855, 400.
            float tx = 660 + (i % 3) * 195, ty = 180 + (i / 3) * 220;
            boolean on = m.isEnabled(), hov = Ui.over(tx, ty, 176, 196);
            Gfx.rect(tx, ty, 176, 196, 0, hov ? 0xFF241B1D : 0xFF1C1517);
            Gfx.border(tx, ty, 176, 196, 0, 2, 0xFF2E2426);
            int strokeC = on ? MenuTheme.alpha(glow, Math.round(255 * fl)) : MenuTheme.alpha(0xFF3A3034, 255);
            // Each CRACKS row holds four x,y points. Stepping k by 2 joins consecutive points,
            // giving three segments per crack.
            for (float[] c : CRACKS)
                for (int k = 0; k + 3 < c.length; k += 2)
                    Gfx.line(tx + 176 * c[k], ty + 196 * c[k + 1], tx + 176 * c[k + 2], ty + 196 * c[k + 3],
                            on ? 2.5f : 1.5f, strokeC);
            if (on) {
                Gfx.radial(tx + 88, ty + 100, 60, MenuTheme.alpha(glow, Math.round(70 * fl)));
                flame(tx + 88, ty + 104, 22, 0xFFFFD27F);
            }
            StartLayouts.textC(StartLayouts.name(m), tx + 88, ty + 165, 17, true, on ? 0xFFFFFFFF : 0xFFC9A39A);
            StartLayouts.quickHit(h, m, tx, ty, 176, 196);
        }

        // ---- Command prompt.
        if (!h.search().isEmpty() || h.searchFocused())
            StartLayouts.text("> " + h.search() + "_", 62, 162, 15, true, MenuTheme.ACC_TEXT);
        StartLayouts.searchHit(h, 56, 112, 480, 30);
    }

    // Tiny flame: a circle and two quads with a bright core.
    private static void flame(float cx, float cy, float s, int c) {
        Gfx.circle(cx, cy + s * 0.4f, s * 0.6f, c);
        Gfx.quad(cx - s * 0.6f, cy + s * 0.35f, c, cx - s * 0.35f, cy - s * 0.5f, c,
                cx - s * 0.05f, cy - s * 1.3f, c, cx + s * 0.45f, cy + s * 0.1f, c);
        Gfx.quad(cx + s * 0.1f, cy + s * 0.2f, c, cx + s * 0.45f, cy - s * 0.35f, c,
                cx + s * 0.62f, cy - s * 0.65f, c, cx + s * 0.6f, cy + s * 0.35f, c);
        int core = MenuTheme.alpha(0xFFFFF4D6, 200);
        // The core is drawn last so it stays over both quads.
        Gfx.circle(cx + s * 0.08f, cy + s * 0.55f, s * 0.25f, core);
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, MenuTheme.mix(m.bg0(), 0xFF000000, 0.3f));
        Gfx.rect(x, y + h * 0.6f, w, h * 0.4f, 0, MenuTheme.alpha(m.acc2(), 0),
                MenuTheme.alpha(m.acc2(), 120), 1);
        Gfx.rect(x + 10, y + 8, w * 0.32f, 7, 0, m.text()); // forge label
        // Vessel with lava and counter.
        Gfx.rect(x + 12, y + 22, 10, 56, 5, m.bg1());
        Gfx.rect(x + 14, y + 46, 6, 32, 3, m.acc(), m.acc2(), 1);
        Gfx.rect(x + 9, y + 74, 16, 16, 8, m.acc2());
        // Category bars.
        for (int i = 0; i < 5; i++) {
            Gfx.rect(x + 32, y + 24 + i * 12, w * 0.3f, 6, 0, m.bg1());
            // i * 3 % 5 runs 0, 3, 1, 4, 2, giving bar fractions 0.25, 0.70, 0.40, 0.85 and 0.55.
            Gfx.rect(x + 32, y + 24 + i * 12, w * 0.3f * (0.25f + 0.15f * (i * 3 % 5)), 6, 0, m.acc(), m.acc2(), 2);
        }
        // Quick-access grid.
        float gx = x + w * 0.5f, gw = (w * 0.5f - 10 - 8) / 3;
        // Three square cells with 4 px gaps fill the right half minus a 10 px margin, so w = 200
        // gives cells about 27.3 px wide.
        for (int i = 0; i < 6; i++) {
            float tx = gx + (i % 3) * (gw + 4), ty = y + 22 + (i / 3) * (gw + 4);
            // Only cells 1 and 2 are drawn lit.
            boolean on = i == 1 || i == 2;
            Gfx.rect(tx, ty, gw, gw, 0, MenuTheme.mix(m.bg1(), 0xFF000000, 0.35f));
            Gfx.line(tx + gw * 0.3f, ty, tx + gw * 0.15f, ty + gw * 0.5f, 1, on ? m.acc() : m.line());
            Gfx.line(tx + gw * 0.15f, ty + gw * 0.5f, tx + gw * 0.3f, ty + gw, 1, on ? m.acc() : m.line());
        }
    }
}
