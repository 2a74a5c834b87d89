package de.dranetor.client.gui.menu;

import de.dranetor.client.ascy.AscyWeather;

import java.util.Random;

/**
 * Sanfter Wetter-Hauch hinter der Menü-Karte: Regen, Schnee, ein Blitz, Nebel,
 * ein warmer Sonnen-Schimmer und Nacht-Färbung – alles aus {@link de.dranetor.client.ascy.AscyWeather}.
 * Strikt dezent: der Inhalt bleibt lesbar, der Hauch kündigt das Wetter an.
 */
final class WeatherDeco {

    private static final int DROPS = 36, FLAKES = 30;
    private static final float[][] DROP = new float[DROPS][], FLAKE = new float[FLAKES][];
    static {
        // The fixed seed gives the same drop and flake layout on every start.
        Random r = new Random(2026L);
        // Drop fields: x fraction, phase, fall period of 0.5–1 s, streak length 10–20 px.
        for (int i = 0; i < DROPS;  i++) DROP[i]  = new float[] { r.nextFloat(), r.nextFloat(), 0.5f + r.nextFloat() * 0.5f, 10 + r.nextFloat() * 10 };
        // Flake fields: x fraction, phase, fall period of 8–18 s, radius 1.2–3.2 px, sway
        // amplitude 5–21 px.
        for (int i = 0; i < FLAKES; i++) FLAKE[i] = new float[] { r.nextFloat(), r.nextFloat(), 8f + r.nextFloat() * 10, 1.2f + r.nextFloat() * 2.0f, 5 + r.nextFloat() * 16 };
    }

    private WeatherDeco() {}

    private static boolean on() {
        return AscyWeather.active();
    }

    /**
     * Zeichnet den Hauch über die Hintergrundebene. {@code anim} aus der
     * Menü-Einstellung – mit {@code false} stehen Regen und Schnee still und
     * Blitze entfallen.
     */
    static void background(float x, float y, float w, float h, boolean anim) {
        if (!on()) return;
        // Time wraps every hour to keep float precision in the divisions and sine below. Without
        // animation, a fixed t of 4 s freezes one frame.
        float t = anim ? (System.currentTimeMillis() % 3_600_000L) / 1000.0f : 4.0f;
        int cat = AscyWeather.category();

        // Regen (auch Gewitter)
        boolean rain = cat == 4 || cat == 6;
        if (rain) {
            for (float[] d : DROP) {
                // This is progress through one fall, e.g. t = 4, period 0.8 and phase 0.25 give
                // 5.25 % 1 = 0.25. Drops run from 10 px above to 10 px below the area, so they
                // enter and leave off-edge.
                float p  = (t / d[2] + d[1]) % 1.0f;
                float dx = x + d[0] * w, dy = y - 10 + p * (h + 20);
                Gfx.line(dx, dy, dx - 3, dy + d[3], 1.3f, MenuTheme.alpha(0xFFBFE3FF, 110));
            }
            Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(0xFF02060C, 35));   // feuchter Dunst
        }

        // Schnee
        if (cat == 5) {
            for (float[] f : FLAKE) {
                float p  = (t / f[2] + f[1]) % 1.0f;
                // The phase also offsets the sway, so flakes do not swing in step.
                float fx = x + f[0] * w + (float) Math.sin(t * 0.6f + f[1] * 9) * f[4];
                float fy = y - 10 + p * (h + 20);
                Gfx.circle(fx, fy, f[3], MenuTheme.alpha(0xFFFFFFFF, 150));
            }
        }

        // Blitz – alle paar Sekunden ein kurzes weißes Aufflackern
        if (cat == 6 && anim) {
            // In each 7 s cycle only the first 140 ms flash. The sine peaks at alpha 55 at 70 ms
            // and returns to 0.
            long cyc = (long)(t * 1000) % 7000;
            if (cyc < 140) {
                float a = (float) Math.sin(cyc / 140.0 * Math.PI);
                Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(0xFFFFFFFF, (int)(55 * a)));
            }
        }

        // Nebel dämpft alles
        if (cat == 3) Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(0xFFB9C4D1, 40));

        // warm & sonnig: warmer Schimmer
        if (AscyWeather.warmSunny())
            Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(0xFFFFC56B, 22));

        // Nacht kühlt ab (sanft)
        if (!AscyWeather.isDay()) Gfx.rect(x, y, w, h, 0, MenuTheme.alpha(0xFF02060C, 26));
    }
}
