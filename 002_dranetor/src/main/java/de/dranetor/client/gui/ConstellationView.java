/*
 * Draws a constellation chart, connecting lines first and then the stars, inside a clipped box,
 * and finds the star under the pointer. Star positions are fractions of the box scaled by w and h,
 * so drawing and picking use the same coordinates. draw animates from one wall-clock sample
 * through Constellation.pulse and dims anything outside a shared region. hover builds on pick's
 * nearest-star search, and visible gates display on the CONSTELLATION setting index.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.Constellation;

/**
 * Shared drawing and hit-testing for constellation charts.
 */
public final class ConstellationView {
    /**
     * Only static helpers; never instantiated.
     */
    private ConstellationView() {}

    /** Setting 1 always shows the chart; setting 0 ({@code Auto}) hides charts with fewer than five stars. */
    public static boolean visible(Constellation chart) {
        int display = ClientModule.CONSTELLATION.index();
        // && binds tighter than ||, so any index other than 0 or 1 hides every chart, and a null
        // chart is always hidden; in Auto a four-star chart returns false.
        return chart != null && (display == 1 || display == 0 && chart.stars.size() >= 5);
    }

    public static void draw(Constellation c, float x, float y, float w, float h, boolean moving, float alpha) {
        // Plain variant with no region dimming and no selected star.
        draw(c, x, y, w, h, moving, alpha, null, null);
    }

    public static void draw(Constellation c, float x, float y, float w, float h, boolean moving, float alpha,
            Constellation.Region sharedRegion, Constellation.Star selected) {
        // Nothing is drawn for a null chart, a box under 8 pixels tall or a fully faded alpha.
        if (c == null || h < 8F || alpha <= 0F) return;
        // One clock sample per call keeps every star and line in the same animation step.
        long clock = System.currentTimeMillis();
        // Clipping is undone in the finally block, so a throwing draw call cannot leave the
        // scissor pushed.
        Render.pushScissor(x, y, w, h);
        try {
            for (int i = 0; i < c.lines.size(); i++) {
                Constellation.Line line = c.lines.get(i);
                Constellation.Star a = line.from, b = line.to;
                float phaseA = Constellation.pulse(a, clock, moving);
                float phaseB = Constellation.pulse(b, clock, moving);
                // After the swap, a is the star with the larger pulse phase and the line grows out
                // of it; with phases 0.3 and 0.8 the line starts at the 0.8 star and covers 30% of
                // the way.
                if (phaseA < phaseB) { Constellation.Star swap = a; a = b; b = swap; }
                float phase = Math.min(phaseA, phaseB);
                boolean active = a == selected || b == selected;
                // Dimming follows a's region after the swap, so a line between regions can switch
                // between 16% and full alpha as the phases change.
                float lineAlpha = alpha * (sharedRegion != null && a.region != sharedRegion ? 0.16F : 1F);
                // A phase of 1 draws the full segment to b; smaller phases stop short along the
                // same direction.
                Render.line(x + a.x * w, y + a.y * h,
                        x + (a.x + (b.x - a.x) * phase) * w, y + (a.y + (b.y - a.y) * phase) * h,
                        active ? 1.5F : 1F, Render.withAlpha(a.region.rgb, (int) ((active ? 210 : 105) * lineAlpha)));
            }
            for (int i = 0; i < c.stars.size(); i++) {
                Constellation.Star s = c.stars.get(i);
                float sx = x + s.x * w, sy = y + s.y * h;
                float phase = Constellation.pulse(s, clock, moving);
                // The clock in milliseconds modulo 6300, divided by 1000, gives an angle of about
                // 0 to 6.3 radians, so each star's sine shimmer repeats every 6.3 seconds, offset
                // by its own phase; still charts get no shimmer.
                float shimmer = moving ? (float) Math.sin((clock % 6300L) / 1000F + s.phase) : 0F;
                // The radius scale runs from 0.89 of s.size at phase 0 down to 0.65 at phase 1.
                float size = s.size * (0.65F + 0.24F * (1F - phase));
                float starAlpha = alpha * (sharedRegion != null && s.region != sharedRegion ? 0.22F : 1F);
                // Body alpha swings between 180 and 236 with the shimmer before the region dimming
                // multiplies it.
                int color = Render.withAlpha(s.region.rgb, (int) ((208F + shimmer * 28F) * starAlpha));
                // Two soft halo rings: a faint wide one and one that shrinks and fades as the
                // phase rises.
                Render.circle(sx, sy, size * 3.6F, Render.withAlpha(s.region.rgb, (int) (12F * starAlpha)));
                Render.circle(sx, sy, size * (2.7F - phase), Render.withAlpha(s.region.rgb, (int) ((32F + 90F * (1F - phase)) * starAlpha)));
                // The selected star gets an outer tinted ring and an inner ring in the theme field
                // color.
                if (s == selected) {
                    Render.circle(sx, sy, size + 4F, Render.withAlpha(s.region.rgb, (int) (95F * starAlpha)));
                    Render.circle(sx, sy, size + 2F, Render.withAlpha(Theme.field(), (int) (245F * starAlpha)));
                }
                // Legend stars get a cross 5.2 star radii wide.
                if (s.legend) {
                    Render.line(sx - size * 2.6F, sy, sx + size * 2.6F, sy, 1F, color);
                    Render.line(sx, sy - size * 2.6F, sx, sy + size * 2.6F, 1F, color);
                }
                Render.circle(sx, sy, size, color);
                // The bright core never shrinks below 0.7 pixels.
                Render.circle(sx, sy, Math.max(0.7F, size * 0.45F), Render.withAlpha(0xFFF4F6FB, (int) (245F * starAlpha)));
            }
        } finally {
            Render.popScissor();
        }
    }

    /** Title of the achievement behind the star nearest to the cursor, or null. */
    public static String hover(Constellation c, float x, float y, float w, float h, float cursorX, float cursorY) {
        // No region filter here, so any star may answer.
        Constellation.Star hit = pick(c, x, y, w, h, cursorX, cursorY, null);
        return hit == null ? null : hit.achievement.title();
    }

    /** Nearest star within nine pixels of the pointer, limited to the given region when one is set. */
    public static Constellation.Star pick(Constellation c, float x, float y, float w, float h,
            float cursorX, float cursorY, Constellation.Region region) {
        // The box's right and bottom edges are exclusive; a pointer outside the box, an empty box
        // or a null chart finds nothing.
        if (c == null || w <= 0F || h <= 0F || cursorX < x || cursorX >= x + w
                || cursorY < y || cursorY >= y + h) return null;
        Constellation.Star nearest = null;
        // 81 is nine squared, and the strict comparison excludes a star exactly nine pixels away;
        // on a tie the earlier star in the list wins.
        float bestD2 = 81F;
        for (int i = 0; i < c.stars.size(); i++) {
            Constellation.Star s = c.stars.get(i);
            if (region != null && s.region != region) continue;
            float dx = x + s.x * w - cursorX, dy = y + s.y * h - cursorY;
            float d2 = dx * dx + dy * dy;
            if (d2 < bestD2) { nearest = s; bestD2 = d2; }
        }
        return nearest;
    }
}
