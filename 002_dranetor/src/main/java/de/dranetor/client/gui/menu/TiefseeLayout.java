/*
 * Paints the sonar start page each frame from host state and the current time, then a static
 * miniature of it for previews. page draws, back to front: caustic ribbons and bubbles, the title
 * and depth text, rings with a rotating sweep, category pips, the centre count, the quick-module
 * ports and the search line. While drawing pips, ports and the search line it registers hit boxes
 * through StartLayouts, so input on them goes back to the host. Every animation phase comes from
 * System.currentTimeMillis and stays at zero when host.animations() is false. preview uses only
 * the colours of the given Mood.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/**
 * SONAR start page: range rings, a rotating sweep beam, a pip per category on
 * the inner ring and the quick modules as round ports around the display.
 */
final class TiefseeLayout implements StartLayout {
    private static String T(String de, String en) { return Lang.tr(de, en); }

    /**
     * Twelve values, so six x,y port centres. page reads pair i, so StartLayouts.six(quick) must
     * not return more than six.
     */
    private static final float[] PORT = {
        856f, 120f, 1071f, 380f, 856f, 640f, 424f, 640f, 209f, 380f, 424f, 120f};
    /** Static bubbles / signals (x, y, r). */
    private static final float[] BUBBLES = {
        1101, 45, 22, 1208, 10, 18, 1165, 125, 14, 1235, 213, 17, 1230, 260, 20,
        1268, 135, 19, 1048, 160, 17, 950, 247, 13, 517, 86, 12, 233, 147, 15,
        24, 189, 9, 125, 573, 17, 199, 607, 8, 113, 647, 5, 18, 706, 10,
        607, 658, 15, 493, 707, 15, 1004, 690, 17, 1061, 572, 14, 1176, 636, 21,
        941, 556, 15, 785, 622, 9, 714, 172, 6, 754, 92, 8, 365, 15, 4, 628, 4, 15};

    @Override
    public void page(StartLayout.Host host) {
        StartLayouts.count();
        UiFont.face("sans");
        List<Module> quick = host.quick();
        long now = System.currentTimeMillis();
        boolean anim = host.animations();

        int sea = MenuTheme.ACC_TEXT;
        int white = 0xFFFFFFFF, mist = 0xFF9FB8CF;

        // distant caustic ribbons
        for (int k = 0; k < 4 && !MenuWallpaper.active(); k++) {
            // Ribbon baselines sit 64 px apart, from 70 for k=0 to 262 for k=3.
            float base = 70 + k * 64;
            // The phase advances one radian every three seconds.
            double ph = anim ? now / 3000.0 : 0;
            float px = 0, py = base + (float) Math.sin(ph + k) * 18;
            for (int s = 1; s <= 32; s++) {
                // 32 segments of 40 px reach x=1280. The 1.2 px per step slope makes the ribbon
                // end 38.4 px lower than it starts.
                float nx = s * 40, ny = base + (float) Math.sin(ph + k + s * 0.12f) * 18 + s * 1.2f;
                Gfx.line(px, py, nx, ny, 2.5f, MenuTheme.alpha(MenuTheme.acc, 36));
                px = nx; py = ny;
            }
        }

        // bubbles rising
        float rise = anim ? (now % 20000) / 20000f * 40f : 0f;
        // Reads one x,y,r triple per step, and the i + 2 guard drops a trailing partial triple.
        // Because i steps by 3 it alternates even and odd, so every second bubble rises at half
        // speed.
        for (int i = 0; i + 2 < BUBBLES.length && !MenuWallpaper.active(); i += 3) {
            StartLayouts.ring(BUBBLES[i], BUBBLES[i + 1] - (i % 2 == 0 ? rise : rise * 0.5f),
                    BUBBLES[i + 2], 1.5f, MenuTheme.alpha(MenuTheme.acc, 110));
        }

        // title (left) and right headline
        StartLayouts.tracked("ASCEND · SONAR", 60, 70, 22, true, sea, 0.14f);
        // Depth is active times 88, with the grouping comma swapped for a dot. For example, 15
        // gives 1320, then "1,320", then "1.320".
        String dep = String.format(Locale.ROOT, "%,d", StartLayouts.active * 88).replace(',', '.');
        StartLayouts.text(T("Tiefe ", "Depth ") + dep + " m", 60, 101, 15, false, mist);
        StartLayouts.textR(T("Start", "Start"), 1220, 70, 44, false, white);

        // ---- the sonar display
        float cx = 640, cy = 380;
        // 170 is the pip ring and 330 the sweep length.
        for (float r : new float[]{170, 250, 330}) StartLayouts.ring(cx, cy, r, 1, MenuTheme.alpha(MenuTheme.acc, 60));
        StartLayouts.ring(cx, cy, 90, 1, MenuTheme.alpha(MenuTheme.acc, 110));
        // sweep beam (gradient fan)
        float sweep = anim ? (now % 6000) / 6000f * (float) Math.PI * 2 : 0;
        float span = 0.7f;
        for (int i = 0; i < 16; i++) {
            // Sixteen wedges split the 0.7 rad trailing the beam. Alpha rises from 0 at the
            // trailing edge (i=0) to 80 at the beam (i=15).
            float a0 = sweep - span + span * i / 16, a1 = sweep - span + span * (i + 1) / 16;
            int c0 = MenuTheme.alpha(MenuTheme.acc, Math.round(80 * (i / 16f)));
            int c1 = MenuTheme.alpha(MenuTheme.acc, Math.round(80 * ((i + 1) / 16f)));
            Gfx.quad(cx, cy, c0, cx + (float) Math.cos(a0) * 330, cy + (float) Math.sin(a0) * 330, c0,
                    cx + (float) Math.cos(a1) * 330, cy + (float) Math.sin(a1) * 330, c1, cx, cy, c1);
        }
        Gfx.line(cx, cy, cx + (float) Math.cos(sweep) * 330, cy + (float) Math.sin(sweep) * 330,
                2f, MenuTheme.alpha(MenuTheme.acc, 230));

        // category pips on the inner ring
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            // Pips are spaced 60 degrees apart, starting at the top: i=0 at -90, i=1 at -30.
            double a = Math.toRadians(-90 + 60 * i);
            float bx = cx + (float) Math.cos(a) * 170, by = cy + (float) Math.sin(a) * 170;
            // echo flash when the sweep passes
            float d = (float) ((sweep - a) % (Math.PI * 2));
            if (d < 0) d += Math.PI * 2;
            // ping fades linearly over 1.2 rad after the beam passes. Example: pip 0 (a=-π/2) with
            // sweep 4.9 gives d≈0.19, so ping≈0.84.
            float ping = d < 1.2f ? 1 - d / 1.2f : 0;
            // Radius is 7 plus 13 times frac(i), so 7 at zero and 20 at one.
            float rr = 7 + 13 * StartLayouts.frac(i);
            // The hover box spans the pip and its label. groupHit gets the same box, so highlight
            // and click area match.
            boolean hov = Ui.over(bx - 55, by - rr - 6, 110, rr + 50);
            if (ping > 0.01f || hov) Gfx.radial(bx, by, rr * 2.4f,
                    MenuTheme.alpha(MenuTheme.acc, Math.round(90 * Math.max(ping, hov ? 1 : 0))));
            // The accent, darkened 20% toward black, is lightened toward white (-1) by up to 25%
            // at full ping.
            Gfx.circle(bx, by, rr, MenuTheme.mix(MenuTheme.mix(MenuTheme.acc, 0xFF000000, 0.2f), -1, 0.25f * ping));
            StartLayouts.textC(StartLayouts.rail(i), bx, by + rr + 22, 15, true, hov ? sea : white);
            StartLayouts.groupHit(host, i, bx - 55, by - rr - 6, 110, rr + 50);
        }

        // center: active count of total
        Gfx.circle(cx, cy, 78, 0xFF0E1C2C);
        StartLayouts.ring(cx, cy, 78, 2, MenuTheme.acc);
        String n = String.valueOf(StartLayouts.active);
        // Counts of three or more digits drop from size 54 to 46 to fit the 78 px disc.
        StartLayouts.textC(n, cx, 388, n.length() > 2 ? 46 : 54, true, white);
        StartLayouts.textC(T("von ", "of ") + StartLayouts.total, cx, 420, 15, false, mist);

        // ports (quick modules)
        int metal = 0xFFA9B9CF;
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module q = quick.get(i);
            float px = PORT[i * 2], py = PORT[i * 2 + 1];
            // The 124 px square encloses the 62 px outer circle and matches the quickHit box.
            boolean on = q.isEnabled(), hov = Ui.over(px - 62, py - 62, 124, 124);
            Gfx.circle(px, py, 62 + (hov ? 2 : 0), metal);
            Gfx.circle(px, py, 50, 0xFF1B2A44);
            if (on) Gfx.rect(px - 46, py - 46, 92, 92, 46, MenuTheme.acc, MenuTheme.acc2, 3);
            else Gfx.circle(px, py, 46, 0xFF14233A);
            // Eight studs, one every 45 degrees starting at the top, at radius 56, between the 50
            // and 62 circles.
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * 2 * k / 8 - Math.PI / 2;
                Gfx.circle(px + (float) Math.cos(a) * 56, py + (float) Math.sin(a) * 56, 3, 0xFFE3EAF3);
            }
            String nm = StartLayouts.name(q);
            // The label shrinks from 15 until it fits 84 px.
            StartLayouts.textC(nm, px, py + 6, UiFont.fitSize(nm, 15, true, 84), true, white);
            StartLayouts.quickHit(host, q, px - 62, py - 62, 124, 124);
        }

        // search line below the title
        if (!host.search().isEmpty() || host.searchFocused())
            StartLayouts.text("> " + host.search() + "_", 60, 128, 15, true, sea);
        // The search hit box is registered even while the search line is hidden.
        StartLayouts.searchHit(host, 56, 40, 330, 100);
    }

    @Override
    public void preview(Design.Mood mood, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, mood.bg0());
        // R leaves an 8 px margin above and below.
        float cx = x + w / 2, cy = y + h / 2, R = h / 2 - 8;
        // The small preview gets the rings and one static wedge instead of the rotating sweep.
        for (int i = 1; i <= 3; i++) StartLayouts.ring(cx, cy, R * i / 3, 1, MenuTheme.alpha(mood.acc(), 90));
        // A single fixed wedge to the right of centre, fading to transparent at the centre.
        Gfx.quad(cx, cy, MenuTheme.alpha(mood.acc(), 0),
            cx + R * 0.9f, cy - R * 0.45f, MenuTheme.alpha(mood.acc(), 90),
            cx + R, cy, MenuTheme.alpha(mood.acc(), 90), cx, cy, MenuTheme.alpha(mood.acc(), 0));
        Gfx.circle(cx, cy, 11, mood.bg1());
        StartLayouts.ring(cx, cy, 11, 1.5f, mood.acc());
        for (int k = 0; k < 6; k++) {
            double a = Math.toRadians(-90 + 60 * k);
            // Six dots mirror the pip angles. Their sizes cycle 2.5, 3.5, 4.5.
            Gfx.circle(cx + (float) Math.cos(a) * R * 0.6f, cy + (float) Math.sin(a) * R * 0.6f, 2.5f + (k % 3), mood.acc());
        }
        for (int k = 0; k < 4; k++) { // corner ports
            // k 0 and 1 sit on the left, even k at the top. k==1, bottom-left, is the only port
            // filled with the accent.
            float px = k < 2 ? x + 22 : x + w - 22, py = k % 2 == 0 ? y + 24 : y + h - 24;
            Gfx.circle(px, py, 13, MenuTheme.mix(mood.muted(), -1, 0.3f));
            Gfx.circle(px, py, 9, k == 1 ? mood.acc() : mood.bg1());
        }
    }
}
