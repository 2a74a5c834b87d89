package de.dranetor.client.gui.menu;

import java.util.Random;

/** The menu backdrop. The equipped design's background ({@link ThemeBackgrounds}) is drawn
 *  when available; otherwise the hand-animated drift in {@link #draw} is the fallback.
 *  <p>
 *  {@link #draw} paints the full-screen wallpaper behind the menu, while {@link #inside}
 *  paints the same design in a smaller area; both route through {@link ThemeBackgrounds#draw}. */
final class MenuBackground {
    // __ Light streak sweeping across the screen. __
    private static final float STREAK_WIDTH_FRACTION = 0.3f;
    /**
     * One full left-to-right sweep every 14 s, then it restarts from the left.
     */
    private static final float STREAK_DURATION_SECONDS = 14f;
    /** Streak lean from vertical, in degrees (↗ skew). */
    private static final float STREAK_TILT_DEGREES = 18f;
    /** Gradient peak alpha (0-255). */
    private static final float STREAK_OPACITY_LEADING = 9f;

    // __ Rising particles. __
    private static final int   PARTICLE_COUNT = 34;
    private static final long  PARTICLE_SEED = 0x55L;
    private static final float PARTICLE_SIZE_MIN_PX = 3f;
    private static final float PARTICLE_SIZE_RANGE_PX = 5f;
    private static final float PARTICLE_PERIOD_MIN_SECONDS = 14f;
    private static final float PARTICLE_PERIOD_RANGE_SECONDS = 16f;
    /** Fraction of the rise cycle spent fading in (0→1 over the bottom). */
    private static final float PARTICLE_FADE_IN_FRACTION = 0.12f;
    /** Fraction of the rise cycle from which it fades out (1→0 to the top). */
    private static final float PARTICLE_FADE_OUT_FRACTION = 0.85f;
    /** Fraction of particles drawn in the soft colour (the rest use the accent). */
    private static final float CYAN_PARTICLE_CHANCE = 0.34f;

    private static final float[][] PARTICLES = new float[PARTICLE_COUNT][7];
    static { Random r = new Random(PARTICLE_SEED);
        for (float[] p : PARTICLES) {
            p[0] = r.nextFloat();                                              // x
            p[1] = PARTICLE_SIZE_MIN_PX + r.nextFloat() * PARTICLE_SIZE_RANGE_PX;// size
            p[2] = PARTICLE_PERIOD_MIN_SECONDS + r.nextFloat() * PARTICLE_PERIOD_RANGE_SECONDS; // rise period (s)
            // Negative phase of up to one period spreads the particles along the rise at start
            // instead of all at the bottom.
            p[3] = -r.nextFloat() * p[2];                                      // spawn phase
            p[4] = r.nextFloat() < CYAN_PARTICLE_CHANCE ? 1f : 0f;             // soft colour?
            p[5] = 0.25f + r.nextFloat() * 0.5f;                               // opacity
            p[6] = r.nextBoolean() ? 1f : -1f;                                 // rot dir
        } }

    /**
     * Captured at class load; all animation time is measured from here.
     */
    private static final long START = System.currentTimeMillis();

    private MenuBackground() {}

    private static float easeInOut(float t) {
        // Symmetric ease: 0.25 gives 0.125, 0.75 gives 0.875.
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2; // quadratic in-out
    }

    /** 0→1→0 ping-pong over `cycle` seconds, eased. */
    private static float pingPong(float sec, float cycle) {
        // e.g. cycle 26, sec 13 gives t 0.5 and the peak value 1.
        float t = (sec % cycle) / cycle;
        return easeInOut(t < 0.5f ? t * 2 : 2 - t * 2);
    }

    /** Paint the backdrop. {@code w}/{@code h} are the screen size. {@code fade} (0-1) scales the
     *  alpha of the whole backdrop; {@code anim} off parks the animation on its first frame.
     *  <p>
     *  If the equipped design draws its own background, that is used; otherwise the
     *  hand-animated orbs, streak and particles below are drawn. */
    static void draw(float w, float h, float fade, boolean anim) {
        float sec = anim ? (System.currentTimeMillis() - START) / 1000f : 0f;
        // Gfx.alpha is shared state; the finally restores it on every path, including the early
        // return below.
        float prev = Gfx.alpha; Gfx.alpha = prev * fade;
        try {
            if (ThemeBackgrounds.draw(Design.look().bg, w, h, sec)) return;
            float L = Math.max(w, h);
            // 1) drifting glow orbs
            orb(w, h, L * 0.7f, -0.20f, -0.25f, MenuTheme.glow, sec, 26, -0.10f, -0.06f, 1.0f, 0.18f, 0.12f, 1.15f);
            orb(w, h, L * 0.6f, 0.65f, 0.55f, MenuTheme.wash, sec, 32, 0.12f, 0.10f, 1.1f, -0.16f, -0.08f, 0.95f);
            orb(w, h, L * 0.4f, 0.35f, 0.20f, MenuTheme.wash, sec, 22, 0.0f, 0.14f, 0.9f, 0.10f, -0.14f, 1.10f);
            // 2) sweeping light streak
            streak(w, h, sec);
            // 3) rising particles
            particles(w, h, sec);
        } finally { Gfx.alpha = prev; }
    }

    /** The same design drawn into a smaller area. {@code anim} off parks it on its first
     *  frame, matching the full-screen backdrop. */
    static void inside(float w, float h, float fade, boolean anim) {
        String bg = Design.look().bg;
        // The animated fallback orbs belong to the full backdrop, so an "orbs" design draws nothing here.
        if ("orbs".equals(bg) || "none".equals(bg)) return;
        float sec = anim ? (System.currentTimeMillis() - START) / 1000f : 0f;
        float prev = Gfx.alpha; Gfx.alpha = prev * fade;
        try { ThemeBackgrounds.draw(bg, w, h, sec); } finally { Gfx.alpha = prev; }
    }

    /** One drifting glow orb. sx/sy = base, d = base diameter. */
    private static void orb(float w, float h, float d, float sx, float sy, int color,
                            float sec, float cycle, float a1x, float a1y, float s1, float a2x, float a2y, float s2) {
        float t = pingPong(sec, cycle);
        float ox = (a1x + (a2x - a1x) * t) * w;
        float oy = (a1y + (a2y - a1y) * t) * h;
        float s = s1 + (s2 - s1) * t;
        float dd = d * s, r = dd / 2;
        // Centre uses the unscaled d, so scaling changes the size without shifting the centre.
        float x = sx * w + d / 2 + ox, y = sy * h + d / 2 + oy;
        Gfx.radial(x, y, r * 0.65f, color);
    }

    /** Sweeping light streak, tilted right (↗), fading to transparent at both ends. */
    private static void streak(float w, float h, float sec) {
        float t = easeInOut((sec % STREAK_DURATION_SECONDS) / STREAK_DURATION_SECONDS);
        float sw = w * STREAK_WIDTH_FRACTION;
        // With w 1000 the left edge runs from -600 to 1000, so the band is off-screen at both
        // ends.
        float x = -sw + (w + sw * 2) * t - sw; // start off left, exit off right
        // tan 18° ≈ 0.325; at h 720 the top edge sits ≈234 px right of the bottom.
        float skew = (float) Math.tan(Math.toRadians(STREAK_TILT_DEGREES)) * h;
        int mid = MenuTheme.alpha(0x00FFFFFF, (int) STREAK_OPACITY_LEADING), none = 0;
        // leading half (transparent → peak), trailing half (peak → transparent)
        Gfx.quad(x + skew, 0, none, x + sw / 2 + skew, 0, mid, x + sw / 2, h, mid, x, h, none);
        Gfx.quad(x + sw / 2 + skew, 0, mid, x + sw + skew, 0, none, x + sw, h, none, x + sw / 2, h, mid);
    }

    /** Rising particles — opacity eases in/out near the bottom/top, plus a rotation. */
    private static void particles(float w, float h, float sec) {
        for (float[] p : PARTICLES) {
            // Java's % keeps the dividend's sign; adding the period and taking % again keeps life
            // in [0,1).
            float life = ((sec - p[3]) % p[2] + p[2]) % p[2] / p[2]; // 0..1 along the rise
            // opacity: fade in over the bottom 12%, fade out over the top 15%
            float a = p[5];
            if (life < PARTICLE_FADE_IN_FRACTION) a *= life / PARTICLE_FADE_IN_FRACTION;
            else if (life > PARTICLE_FADE_OUT_FRACTION) a *= (1 - life) / 0.15f;
            int col = MenuTheme.alpha(p[4] > 0 ? MenuTheme.soft : MenuTheme.acc, Math.round(255 * a));
            // y runs from h+s to -s, so each square enters below the bottom and leaves above the
            // top.
            float s = p[1], x = p[0] * w, y = h + s - (h + s * 2) * life;
            // Half a turn per rise; p[6] picks the direction.
            double ang = Math.PI * life * p[6];
            float ca = (float) Math.cos(ang) * s / 2, sa = (float) Math.sin(ang) * s / 2;
            // rotated square
            Gfx.quad(x - ca + sa, y - sa - ca, col, x + ca + sa, y + sa - ca, col,
                     x + ca - sa, y + sa + ca, col, x - ca - sa, y - sa + ca, col);
        }
    }
}
