/*
 * Draws a playful start page: confetti and background circles, a row of colored navigation pills,
 * a tilted card with the active module count and per-group counts, up to six tilted quick-access
 * stickers, and a bobbing figure that shows the search text. A small static thumbnail of the same
 * look is drawn by preview. Each tilted element is wrapped in tilt and a pop in a finally block,
 * so the transform stack stays balanced. Click areas are registered through StartLayouts after
 * each element is drawn.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

import net.minecraft.client.renderer.GlStateManager;

/**
 * «Verspielt – Fun»: eine gedrehte Karte mit Modulzahl und Gruppen, Konfetti,
 * bunte Nav-Pillen und schräg gedrehte Schnellzugriff-Sticker, dazu Ascy.
 */
final class VerspieltLayout implements StartLayout {

    private static final int PAPER = 0xFFFFFFFF;
    private static final int INK   = 0xFF1E1438;
    /** Farben der Nav-Pillen. */
    private static final int[] PILLS = {
        0xFFFF6FBF, 0xFF7B5CFF, 0xFFFFD45C, 0xFF34D399, 0xFF7DD3FC,
        0xFFFF8A5C, 0xFFC38BFA, 0xFF34D399, 0xFFFF6FBF };
    /**
     * Six colors. Confetti cycles through them, but the group circles index them directly, so
     * StartLayouts.GROUPS may hold at most six entries.
     */
    private static final int[] DOTS = { 0xFFFF6FBF, 0xFF7B5CFF, 0xFFFFD45C, 0xFF34D399, 0xFF7DD3FC, 0xFFFF8A5C };
    /**
     * Nine angles in degrees, one per nav pill and parallel to PILLS, so StartLayouts.NAV may not
     * exceed nine.
     */
    private static final float[] PILL_TILT = { -3f, 3f, 2f, 3f, -2f, 2f, -3f, 2f, -2f };
    /**
     * One angle per sticker slot, matching the at most six stickers.
     */
    private static final float[] STICK_TILT = { -3f, 2f, 3f, -2f, 2f, -2f };
    /** Konfetti (x,y). */
    private static final float[] CONFETTI = {
        0,120, 795,85, 1130,128, 1155,135, 1205,170, 1215,337, 62,450, 583,558,
        750,605, 272,602, 905,613, 558,648, 312,718, 970,705, 1073,628 };

    /**
     * Picks the German or English string through Lang.tr.
     */
    private static String T(String de, String en) {
        return Lang.tr(de, en);
    }

    /** Dreht ab jetzt um den Pivot (cx,cy); jedes {@link #tilt} braucht ein Pop. */
    private static void tilt(float cx, float cy, float deg) {
        // Saves the current transform. Every tilt must be matched by exactly one pop, or later
        // drawing inherits the rotation.
        GlStateManager.func_179094_E();
        // Moving to the pivot, rotating about z and moving back makes the rotation turn around
        // (cx,cy) rather than the origin.
        GlStateManager.func_179109_b(cx, cy, 0.0f);
        GlStateManager.func_179114_b(deg, 0f, 0f, 1f);
        GlStateManager.func_179109_b(-cx, -cy, 0.0f);
    }

    @Override
    public void page(final Host h) {
        StartLayouts.count();
        UiFont.face("sans");
        final List<Module> quick = h.quick();
        // One timestamp per frame keeps all animations in step.
        final long now = System.currentTimeMillis();
        final boolean anim = h.animations();
        final int pink = StartLayouts.darkOn(MenuTheme.acc, INK, PAPER);

        // Konfetti fällt — optional endlos (Einstellung: Animationen)
        for (int i = 0; i + 1 < CONFETTI.length && !MenuWallpaper.active(); i += 2) {
            // The wallpaper check in the loop condition stops the confetti as soon as a wallpaper
            // is active. Each piece falls up to 60 px every 2.4 s, phase-shifted by i*1480 ms. For
            // example, with now=1000 and i=2: (1000+2960)%2400=1560, and 1560/40 gives a 39 px
            // fall.
            float fall = anim ? ((now + i * 37 * 40L) % 2400) / 40.0f : 0;
            // The spin grows with the index, e.g. 30° for i=0 and 64° for i=2.
            tilt(CONFETTI[i], CONFETTI[i + 1] + fall, 30 + i * 17);
            try {
                Gfx.rect(CONFETTI[i] - 6, CONFETTI[i + 1] + fall - 2.5f, 12, 5, 2,
                    MenuTheme.alpha(DOTS[(i / 2) % DOTS.length], 210));
            } finally {
                GlStateManager.func_179121_F();
            }
        }
        // Hintergrund-Kreise, nur ohne Wallpaper
        for (float[] c : MenuWallpaper.active() ? StartLayouts.NONE2 : new float[][] {
                { 20, 180, 30 }, { 50, 460, 52 }, { 950, 40, 52 }, { 1110, 395, 45 },
                { 417, 605, 22 }, { 1105, 680, 30 } }) {
            // With a wallpaper active, the loop runs over StartLayouts.NONE2 instead of the six
            // fixed circles.
            Gfx.circle(c[0], c[1], c[2], MenuTheme.alpha(MenuTheme.mix(MenuTheme.acc2, MenuTheme.bg0, 0.5f), 120));
        }

        // --- Nav-Pillen oben ---
        for (int i = 0; i < StartLayouts.NAV; i++) {
            // Pills are 108 px wide on a 128 px pitch, so i=1 starts at 198 and the gap between
            // pills is 20 px.
            float px = 70 + i * 128;
            float cy = 52;
            boolean hov = Ui.over(px, 30, 108, 44);
            // A hovered pill keeps a fifth of its tilt and rises 2 px.
            tilt(px + 54, cy, PILL_TILT[i] * (hov ? 0.2f : 1.0f));
            try {
                Gfx.rect(px, cy - 22f - (hov ? 2 : 0), 108, 44, 22, PILLS[i]);
                StartLayouts.textC(StartLayouts.nav(i), px + 54, cy + 6f - (hov ? 2 : 0), 16,
                        true, Design.onAccent(PILLS[i], PILLS[i]));
            } finally {
                GlStateManager.func_179121_F();
            }
            // Registered after the pop, so the click area is the untilted 108×44 box starting at
            // y=30, the same box the pill is drawn in.
            StartLayouts.navHit(h, i, px, 30, 108, 44);
        }

        // --- gedrehte Karte mit Modulzahl und Gruppen ---
        tilt(300, 340, -2.5f);
        try {
            // The card rotates about its own center: 60+480/2=300 and 110+460/2=340.
            Gfx.shadow(60, 110, 480, 460, 36, 26, 10, MenuTheme.alpha(0, 110));
            Gfx.rect(60, 110, 480, 460, 36, PAPER);
            StartLayouts.text(T("Hallo du!", "Hi there!"), 102, 190, 40, true, INK);
            String n = String.valueOf(StartLayouts.active);
            // Counts of three or more digits shrink from 112 to 92 px so they fit the card.
            StartLayouts.text(n, 103, 306, n.length() > 2 ? 92 : 112, true, pink);
            StartLayouts.text(T("Module", "Modules"), 285, 258, 26, true, INK);
            StartLayouts.text(T("sind an!", "are on!"), 288, 290, 26, true, INK);

            for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
                // Three columns 130 px apart and rows 100 px apart; i=4 lands at (282, 488).
                float dcx = 152 + (i % 3) * 130, dcy = 388 + (i / 3) * 100;
                boolean hov = Ui.over(dcx - 60, dcy - 40, 120, 92);
                // StartLayouts.ACT is read with the same index, one count per group.
                int c = DOTS[i];
                Gfx.circle(dcx, dcy, 34 + (hov ? 3 : 0), c);
                StartLayouts.textC(String.valueOf(StartLayouts.ACT[i]), dcx, dcy + 10f, 24, true,
                        Design.onAccent(c, c));
                StartLayouts.textC(StartLayouts.rail(i), dcx, dcy + 58f, 15, true, INK);
                StartLayouts.groupHit(h, i, dcx - 60, dcy - 40, 120, 92);
            }
        } finally {
            GlStateManager.func_179121_F();
        }

        // --- bis zu sechs gedrehte Schnellzugriff-Sticker (2×3) ---
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module q = quick.get(i);
            // i=3 starts the second row at (600, 380).
            float sx = 600 + (i % 3) * 205, sy = 150 + (i / 3) * 230;
            boolean on = q.isEnabled();
            boolean hov = Ui.over(sx, sy, 180, 200);
            // Wackeln beim Hovern, nur mit Animationen
            float wob = anim && hov ? (float) Math.sin(now / 90.0) * 1.2f : 0;
            // A hovered sticker keeps 30% of its tilt. With animations on, it also wobbles ±1.2°
            // with a period of about 565 ms (2π·90 ms).
            tilt(sx + 90, sy + 100, STICK_TILT[i] * (hov ? 0.3f : 1.0f) + wob);
            try {
                // Lifting raises the sticker 4 px and deepens its shadow by the same amount.
                float lift = hov ? 4 : 0;
                Gfx.shadow(sx, sy - lift, 180, 200, 30, 18, 6 + lift, MenuTheme.alpha(0, 90));
                // Enabled modules get an accent gradient; disabled ones a flat dark fill.
                if (on) Gfx.rect(sx, sy - lift, 180, 200, 30, MenuTheme.acc, MenuTheme.acc2, 3);
                else    Gfx.rect(sx, sy - lift, 180, 200, 30, 0xFF3A2A66);
                Gfx.circle(sx + 90, sy - lift + 82, 42, on ? PAPER : MenuTheme.alpha(PAPER, 40));
                Ui.star(sx + 90, sy - lift + 84, 21, on, on ? MenuTheme.acc : PAPER);
                // The font size starts at 19 and is reduced to fit 160 px inside the 180 px
                // sticker.
                StartLayouts.textC(StartLayouts.name(q), sx + 90, sy - lift + 172,
                        UiFont.fitSize(StartLayouts.name(q), 19, true, 160), true, PAPER);
            } finally {
                GlStateManager.func_179121_F();
            }
            StartLayouts.quickHit(h, q, sx, sy, 180, 200);
        }

        // --- Ascy, wippend ---
        float bob = anim ? (float) Math.sin(now / 400.0) * 3 : 0;
        // bob moves the figure ±3 px with a period of about 2.5 s. The white lines below it are
        // not offset and stay put.
        Gfx.rect(1150, 612 + bob, 64, 62, 14, 0xFF4FB3F6);
        Gfx.circle(1171, 640 + bob, 5, INK);
        Gfx.circle(1193, 640 + bob, 5, INK);
        Gfx.line(1172, 652 + bob, 1182, 657 + bob, 3, INK);
        Gfx.line(1182, 657 + bob, 1192, 652 + bob, 3, INK);
        Gfx.line(1060, 632, 1090, 626, 3, PAPER);
        Gfx.line(1090, 626, 1120, 630, 3, PAPER);
        String psst = h.search().isEmpty() ? T("Psst, ich bin Ascy!", "Psst, I'm Ascy!")
                : T("Suche: ", "Search: ") + h.search();
        // Shows the current search term once one is typed, right-aligned to x=1120.
        StartLayouts.textR(psst, 1120, 690, 19, true, PAPER);
        // The search click area covers the figure and its text.
        StartLayouts.searchHit(h, 930, 600, 300, 100);
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, m.bg0());
        // The mini card takes 40% of the preview width and the stickers share the rest.
        float cw = w * 0.4f;
        tilt(x + 8 + cw / 2f, y + h / 2f, -3f);
        try {
            Gfx.rect(x + 8, y + 8, cw, h - 16, 12, PAPER);
            Gfx.rect(x + 16, y + 16, cw * 0.4f, 6, 0, INK);
            Gfx.rect(x + 16, y + 28, 22, 18, 0, m.acc());
            for (int i = 0; i < 6; i++) Gfx.circle(x + 22 + (i % 3) * (cw / 3.4f), y + 60 + (i / 3) * 16, 6, DOTS[i]);
        } finally {
            GlStateManager.func_179121_F();
        }
        // Three stickers fill the remaining width minus 40 px; for w=200 that gives cw=80 and
        // sw≈26.7.
        float sw = (w - cw - 40) / 3.0f;
        for (int i = 0; i < 6; i++) {
            float sx = x + cw + 22 + (i % 3) * (sw + 4), sy = y + 12 + (i / 3) * (sw + 6);
            // Slots 1 and 2 are shown as enabled, with the accent gradient.
            boolean on = i == 1 || i == 2;
            tilt(sx + sw / 2f, sy + sw / 2f, STICK_TILT[i]);
            try {
                if (on) Gfx.rect(sx, sy, sw, sw, 9, m.acc(), m.acc2(), 3);
                else    Gfx.rect(sx, sy, sw, sw, 9, m.bg2());
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }
}
