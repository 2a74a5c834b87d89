/*
 * Draws one of several animated, theme-specific menu backgrounds chosen by a kind string, sized
 * from the window width and height and timed by the seconds value passed in. draw guards the call,
 * drawRaw dispatches the kind to an effect method, and each effect reads one fixed table of seeded
 * random floats, so particle layout is identical on every run. Positions are derived from sec
 * through wrap, so every particle loops instead of being stored and updated. The only shared
 * mutable state is BROKEN: once a kind has thrown, it stays disabled for the life of the class.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Spezialisierte, theme-eigene Hintergründe (rain/grid/stars/…). Jeder
 * Effekt skaliert mit der Fensterbreite (Prozent-Koordinaten), animiert
 * nach der Uhr und sammelt feste Partikel über den Seed-Pool.
 */
final class ThemeBackgrounds {

    /**
     * Everything is static, so instances are never needed.
     */
    private ThemeBackgrounds() {}

    /**
     * @return true wenn der Typ bekannt ist und gezeichnet wurde.
     *         Robust: ein Fehler in EINEM Effekt darf niemals das ganze
     *         Menü killen (Theme-Hintergrund ist dekorativ) – der Typ
     *         wird danach auf den Standard-2D-Hintergrund zurückgefallen.
     */
    /** Theme-Typen, bei denen ein Crash schon aufgefallen ist – fallen ab sofort lautlos zurück. */
    private static final Set<String> BROKEN = new HashSet<>();

    /**
     * Returns false for unknown kinds, for kinds already in BROKEN and for a kind that throws now,
     * so the caller can draw its default background in all three cases; other Error types still
     * propagate.
     */
    static boolean draw(String kind, float w, float h, float sec) {
        // Checking first means a failing kind is logged once, not on every frame.
        if (BROKEN.contains(kind)) return false;
        try {
            return drawRaw(kind, w, h, sec);
        } catch (RuntimeException | LinkageError e) {
            // BROKEN is never cleared, so the kind stays off until the class is reloaded; a null
            // kind passes the contains check, makes the string switch throw NullPointerException,
            // and is recorded here as well.
            BROKEN.add(kind);
            BwLog.LOG.error("Theme-Hintergrund " + kind
                    + " fehlerhaft – Standard-Hintergrund", e);
            return false;
        }
    }

    /**
     * Only dispatches; all failure handling lives in draw, so effects must not be called directly
     * from elsewhere.
     */
    private static boolean drawRaw(String kind, float w, float h, float sec) {
        switch (kind) {
            case "rain":    rain(w, h, sec); return true;
            case "grid":    grid(w, h, sec); return true;
            case "stars":   stars(w, h, sec); return true;
            case "snow":    snow(w, h, sec); return true;
            case "embers":  embers(w, h, sec); return true;
            case "petals":  petals(w, h, sec); return true;
            case "bubbles": bubbles(w, h, sec); return true;
            case "scan":    scan(w, h, sec); return true;
            case "sparkles": sparkles(w, h, sec); return true;
            case "fog":     fog(w, h, sec); return true;
            case "confetti": confetti(w, h, sec); return true;
            case "speed":   speed(w, h, sec); return true;
            case "fireflies": fireflies(w, h, sec); return true;
            case "steam":   steam(w, h, sec); return true;
            // true without drawing, so the caller treats "none" as handled and draws no fallback
            // either.
            case "none":    return true;   // ganz ohne Banner-Hintergrund
            // Unknown kinds are not added to BROKEN; they just return false on each call.
            default:        return false;
        }
    }

    // ------------------------------------------------------------ Feste Partikel

    /** Feste Zufallstabelle: n Zeilen mit je k Werten in [0,1), reproduzierbar per Seed. */
    private static float[][] table(int n, int k, long seed) {
        // A fixed seed yields the same sequence every run, and rows are filled in order, so
        // changing k reshuffles every value of that table while other tables keep theirs.
        Random r = new Random(seed);
        float[][] t = new float[n][k];
        for (float[] row : t) for (int i = 0; i < k; i++) row[i] = r.nextFloat();
        return t;
    }

    /**
     * Row count is the particle count of each effect; column meaning is set by the effect, e.g.
     * for rain p[0] is x fraction, p[1] speed, p[2] streak length and p[3] phase offset.
     */
    private static final float[][] RAIN = table(46, 4, 11L);
    private static final float[][] STARS = table(150, 4, 12L);
    private static final float[][] SNOW = table(90, 4, 13L);
    private static final float[][] EMBERS = table(60, 4, 14L);
    private static final float[][] PETALS = table(40, 5, 15L);
    private static final float[][] BUBBLES = table(36, 4, 16L);
    private static final float[][] SPARK = table(34, 4, 17L);
    private static final float[][] CONFETTI = table(60, 6, 18L);
    private static final float[][] SPEED = table(26, 4, 19L);
    private static final float[][] FLIES = table(34, 5, 20L);
    private static final float[][] FOG = table(7, 4, 21L);
    private static final float[][] STEAM = table(10, 4, 22L);

    /**
     * Maps any float into [0,1), including negatives: -0.25 gives -0.25, then 0.75, then 0.75; 2.3
     * gives 0.3.
     */
    private static float wrap(float v) { return ((v % 1f) + 1f) % 1f; }

    // ------------------------------------------------------------ Effekte

    /** Regen: fallende Streifen mit pro Tropfen variierenden Kappen. */
    private static void rain(float w, float h, float sec) {
        // Re-read each frame, so toggling matrixRed() switches colours immediately.
        int accent = GagEffects.matrixRed() ? 0xFFFF4040 : MenuTheme.acc;
        int softc = GagEffects.matrixRed() ? 0xFFFFA0A0 : MenuTheme.soft;
        float slant = 14f;
        for (int i = 0; i < RAIN.length; i++) {
            float[] p = RAIN[i];
            float x = p[0] * w;
            float speed = 70f + p[1] * 160f;
            float len = 8f + p[2] * 16f;
            // The loop distance includes the streak length (up to 24 * 14 = 336 px), so a streak
            // has fully left the bottom before it wraps to the top.
            float span = h + len * slant;
            // speed is in pixels per second: speed 150, span 1000, sec 2 gives a fraction of 0.3
            // plus the phase.
            float y = wrap(sec * speed / span + p[3]) * span;
            // The streak ends at y and reaches len*slant upward, with its alpha going from 0 to
            // 150.
            Gfx.rect(x + 2f, y - len * slant, 4f, len * slant, 0f,
                    MenuTheme.alpha(accent, 0), MenuTheme.alpha(accent, 150), 1);
            // Kappen pro Tropfen und Zeile variieren (Breite und Versatz).
            int c = ((int) (y / slant) * 7 + i * 13) & 7;
            int capCol = MenuTheme.alpha(softc, 230);
            Gfx.rect(x, y + 2f, (c & 1) == 1 ? 8f : 5f, 2f, 0f, capCol);
            Gfx.rect(x + ((c & 2) == 2 ? 3 : 0), y + 7f, (c & 4) == 4 ? 6f : 4f, 2f, 0f, capCol);
        }
    }

    /** Outrun-Grid: Sonne am Horizont, perspektivischer Boden, ziehendes Raster. */
    private static void grid(float w, float h, float sec) {
        float horizon = h * 0.56f;
        float cx = w / 2f;
        // Sonne mit Linien-Bändern
        float sunR = Math.min(w, h) * 0.20f;
        // The sun centre sits 0.55 radii above the horizon and sinks by two radii per unit of
        // sunset(); the ground drawn afterwards overdraws the part below the horizon.
        float sunY = horizon - sunR * 0.55f + sunR * 2f * GagEffects.sunset();
        Gfx.radial(cx, sunY, sunR * 2.2f, MenuTheme.alpha(MenuTheme.acc, 70));
        Gfx.rect(cx - sunR, sunY - sunR, sunR * 2f, sunR * 2f, sunR,
                MenuTheme.alpha(MenuTheme.acc, 200), MenuTheme.alpha(MenuTheme.acc2, 200), 1);
        // Bands start 0.10 radii below the centre, step 0.16 radii and grow from 2 to 10 px high,
        // painted in bg0 to cut stripes out of the sun.
        for (int i = 0; i < 6; i++) {
            float by = sunY + sunR * (0.10f + i * 0.16f);
            float bh = 2f + i * 1.6f;
            Gfx.rect(cx - sunR, by, sunR * 2f, bh, 0f, MenuTheme.bg0);
        }
        // Boden
        Gfx.rect(0f, horizon, w, h - horizon, 0f, MenuTheme.alpha(MenuTheme.bg0, 235));
        // vertikale Fluchtlinien (Perspektive nach unten)
        int lineCol = MenuTheme.alpha(MenuTheme.acc, 120);
        // 29 lines fan from 0.012w spacing at the horizon to 0.16w at the bottom; the outer ones
        // (±2.24w) leave through the sides.
        for (int i = -14; i <= 14; i++) {
            float xBottom = cx + i * w * 0.16f;
            float xTop = cx + i * w * 0.012f;
            Gfx.line(xTop, horizon, xBottom, h, 1.4f, lineCol);
        }
        // ziehende horizontale Linien (nach unten marschierend, perspektivisch gestaucht)
        float t = (sec * 0.35f) % 1f;
        for (int i = 0; i < 12; i++) {
            // When t wraps to 0, line i lands where line i+1 was, so the march has no jump;
            // squaring f bunches lines near the horizon, e.g. f=0.5 sits a quarter of the way down
            // the ground.
            float f = (i + t) / 12f;
            float y = horizon + (h - horizon) * (f * f);
            int a = Math.round(40 + 110 * f);
            Gfx.rect(0f, y, w, 1.4f, 0f, MenuTheme.alpha(MenuTheme.acc, a));
        }
        // Horizont-Linie
        Gfx.rect(0f, horizon - 1f, w, 2f, 0f, MenuTheme.alpha(MenuTheme.soft, 160));
    }

    /** Sternenfeld: weiche Nebel-Flecken + driftende, funkelnde Sterne. */
    private static void stars(float w, float h, float sec) {
        // zwei ruhige Nebel-Flecken
        Gfx.radial(w * 0.25f, h * 0.3f, w * 0.35f, MenuTheme.alpha(MenuTheme.acc, 55));
        Gfx.radial(w * 0.78f, h * 0.7f, w * 0.32f, MenuTheme.alpha(MenuTheme.acc2, 50));
        for (float[] p : STARS) {
            // Drift is 0.004 to 0.0052 screen widths per second, so one crossing takes about 190
            // to 830 s.
            float x = wrap(p[0] + sec * 0.004f * (0.3f + p[2])) * w;
            float y = p[1] * h;
            // Funkeln: Sinus-Puls, pro Stern eigene Phase+Speed
            float tw = 0.5f + 0.5f * (float) Math.sin(sec * (1f + p[3] * 3f) + p[2] * 20f);
            float r = 0.6f + p[2] * 1.8f;
            // About one star in five uses the theme's soft colour.
            int base = p[3] > 0.8f ? MenuTheme.soft : 0xFFFFFF;
            Gfx.circle(x, y, r, MenuTheme.alpha(base, Math.round(60 + 170 * tw)));
        }
    }

    /** Schnee: trudelnde Flocken (Seitenversatz per Sinus) + Boden-Schimmer. */
    private static void snow(float w, float h, float sec) {
        for (float[] p : SNOW) {
            float speed = 18f + p[1] * 40f;
            float r = 1f + p[2] * 3f;
            // The cycle spans h+20 px starting 10 px above the top, so flakes appear and vanish
            // off-screen; dividing by h instead of the span makes them move slightly faster than
            // speed.
            float y = wrap(sec * speed / h + p[3]) * (h + 20f) - 10f;
            // Sway is ±18 px, and larger flakes sway faster because p[2] also sets the radius.
            float x = p[0] * w + (float) Math.sin(sec * (0.4f + p[2]) + p[3] * 10f) * 18f;
            Gfx.circle(x, y, r, MenuTheme.alpha(0xFFFFFF, Math.round(90 + 120 * p[2])));
        }
        // leichter Boden-Dunst unten
        Gfx.rect(0f, h * 0.75f, w, h * 0.25f, 0f,
                MenuTheme.alpha(MenuTheme.soft, 0), MenuTheme.alpha(MenuTheme.soft, 30), 1);
    }

    /** Glutflug: Partikel steigen nach oben, flackern und verblassen. */
    private static void embers(float w, float h, float sec) {
        // Glut-Quelle unten
        Gfx.radial(w * 0.5f, h * 1.05f, w * 0.6f, MenuTheme.alpha(MenuTheme.acc, 90));
        for (float[] p : EMBERS) {
            float speed = 30f + p[1] * 70f;
            float life = wrap(sec * speed / h + p[3]);       // 0 = unten, 1 = oben
            // y runs from h at life 0 to -20 at life 1, so embers exit above the top edge.
            float y = h - life * (h + 20f);
            float x = p[0] * w + (float) Math.sin(sec * 1.3f + p[2] * 9f) * 12f;
            // Flackern: schnelle Sinus-Puls
            float fl = 0.6f + 0.4f * (float) Math.sin(sec * 9f + p[2] * 30f);
            // Flicker keeps fl in [0.2,1] and alpha reaches 0 at the top, at most 220 at the
            // bottom; the halo uses a third of it.
            int a = Math.round(220f * (1f - life) * fl);     // oben verblasst
            float r = 1.2f + p[2] * 2.4f;
            int hot = MenuTheme.acc, hot2 = MenuTheme.soft;
            Gfx.radial(x, y, r * 4f, MenuTheme.alpha(hot, a / 3));
            Gfx.circle(x, y, r, MenuTheme.alpha(p[2] > 0.6f ? hot2 : hot, a));
        }
    }

    /** Blütenblätter: stürzen taumelnd zu Boden – je eine rotierende Raute. */
    private static void petals(float w, float h, float sec) {
        for (float[] p : PETALS) {
            float speed = 22f + p[1] * 30f;
            float s = 4f + p[2] * 5f;
            // Wind-Gag: verschiebt die Blätter vertikal und seitwärts.
            float y = wrap(sec * speed / h + p[3]) * (h + 30f) - 15f + GagEffects.wind(false);
            // The ±0.03 width sway and the 0.006 width-per-second drift are wrapped together, so
            // petals leaving one side re-enter at the other.
            float x = wrap(p[0] + (float) Math.sin(sec * 0.6f + p[4] * 9f) * 0.03f
                    + sec * 0.006f) * w + GagEffects.wind(true);
            double rot = sec * (0.8 + p[4]) + p[3] * 6f;
            float cc = (float) Math.cos(rot), sn = (float) Math.sin(rot);
            int col = MenuTheme.alpha(p[4] > 0.5f ? MenuTheme.soft : MenuTheme.acc, 170);
            // The four corners go around a rhombus with half-length s along the angle rot and
            // 0.45s across it.
            Gfx.quad(x + cc * s,        y + sn * s,        col,
                     x - sn * s * 0.45f, y + cc * s * 0.45f, col,
                     x - cc * s,        y - sn * s,        col,
                     x + sn * s * 0.45f, y - cc * s * 0.45f, col);
        }
    }

    /** Luftblasen: Ringe steigen auf, mit hellem Glanzpunkt. */
    private static void bubbles(float w, float h, float sec) {
        // subtile Unterwasser-Schimmerstreifen
        for (int i = 0; i < 4; i++) {
            // Four shafts at 15, 39, 63 and 87 percent of the width sway by ±30 px.
            float bx = w * (0.15f + i * 0.24f) + (float) Math.sin(sec * 0.2f + i) * 30f;
            float bw = w * 0.06f;
            // Each shaft widens from bw at the top to between 1.5bw and 3bw at the bottom, where
            // the colour value 0 is passed.
            Gfx.quad(bx, 0f, MenuTheme.alpha(MenuTheme.soft, 16),
                    bx + bw, 0f, MenuTheme.alpha(MenuTheme.soft, 16),
                    bx + bw * 3f, h, 0,
                    bx + bw * 1.5f, h, 0);
        }
        for (float[] p : BUBBLES) {
            float speed = 25f + p[1] * 50f;
            float r = 2f + p[2] * 7f;
            // Runs from h+r, just below the bottom, to -r at life 1, so each whole ring enters and
            // leaves off-screen.
            float y = h + r - wrap(sec * speed / h + p[3]) * (h + r * 2f);
            float x = p[0] * w + (float) Math.sin(sec * 1.5f + p[3] * 8f) * 6f;
            Gfx.border(x - r, y - r, r * 2f, r * 2f, r, 1.2f,
                    MenuTheme.alpha(MenuTheme.soft, 120));
            // The highlight sits up and left of centre by 0.35r.
            Gfx.circle(x - r * 0.35f, y - r * 0.35f, r * 0.25f, MenuTheme.alpha(0xFFFFFF, 140));
        }
    }

    /** Scan-Welt (industrial/terminal): Punktraster mit wandernder Lesezeile. */
    private static void scan(float w, float h, float sec) {
        Gfx.tiled(0f, 0f, w, h, 0f, StyleTextures.dots(), 40f, 0f, 0f,
                MenuTheme.alpha(MenuTheme.acc, 200));
        // wandernde, weiche Lesezeile
        float ly = (sec * 0.18f % 1f) * (h + 200f) - 100f;
        Gfx.rect(0f, ly, w, 100f, 0f, MenuTheme.alpha(MenuTheme.acc, 0),
                MenuTheme.alpha(MenuTheme.acc, 40), 1);
        // A 2 px line marks the lower edge of the 100 px band.
        Gfx.rect(0f, ly + 100f, w, 2f, 0f, MenuTheme.alpha(MenuTheme.acc, 140));
        // leiser Eck-Glow
        Gfx.radial(w * 0.85f, h * 0.15f, w * 0.3f, MenuTheme.alpha(MenuTheme.acc2, 60));
    }

    /** Sternenfunken: kurze 4-zackige Funken zünden und verpuffen zufällig verteilt. */
    private static void sparkles(float w, float h, float sec) {
        Gfx.radial(w * 0.5f, h * -0.1f, w * 0.55f, MenuTheme.alpha(MenuTheme.acc, 50));
        for (float[] p : SPARK) {
            // Zünd-Zyklus je Funke mit eigenem Takt + Versatz
            float period = 2.5f + p[1] * 3f;
            // Each spark has its own period of 2.5 to 5.5 s.
            float t = wrap(sec / period + p[3]);
            float env = (float) Math.sin(t * Math.PI);       // hoch-runter-Kurve
            float x = p[0] * w, y = p[2] * h;
            float len = (3f + p[1] * 7f) * env;
            // Skipping near-zero lengths avoids drawing invisible slivers at the start and end of
            // each cycle.
            if (len < 0.5f) continue;
            // The colour switches from acc to soft halfway through the cycle.
            int col = MenuTheme.alpha(t > 0.5f ? MenuTheme.soft : MenuTheme.acc, Math.round(230 * env));
            // 4-zackiger Funke als zwei gekreuzte Rauten
            Gfx.quad(x, y - len, col, x + len * 0.18f, y, col,
                     x, y + len, col, x - len * 0.18f, y, col);
            Gfx.quad(x - len, y, col, x, y - len * 0.18f, col,
                     x + len, y, col, x, y + len * 0.18f, col);
        }
    }

    /** Nebelbank: große weiche Dunst-Blobs ziehen langsam übers Bild. */
    private static void fog(float w, float h, float sec) {
        for (float[] p : FOG) {
            float speed = 0.5f + p[1];
            // x spans from -0.2w to 1.2w, so blobs wrap only when off-screen; one pass takes
            // roughly 67 to 200 s.
            float x = (wrap(p[0] + sec * 0.01f * speed) * (w * 1.4f)) - w * 0.2f;
            float y = h * (0.3f + p[2] * 0.7f);
            float r = w * (0.25f + p[3] * 0.2f);
            Gfx.radial(x, y, r, MenuTheme.alpha(MenuTheme.muted, 26));
        }
        // warmer Lichtsaum unten (Morgennebel)
        Gfx.radial(w * 0.5f, h * 1.1f, w * 0.5f, MenuTheme.alpha(MenuTheme.acc, 40));
        // Schleier oben/unten für ruhige Text-Lesbarkeit
        int dark = MenuTheme.alpha(0x000000, 150), none = 0;
        // The veils are drawn after the blobs so they darken them too; the top one goes from dark
        // to none downward, the bottom one from none to dark.
        Gfx.rect(0f, 0f, w, h * 0.25f, 0f, dark, none, 1);
        Gfx.rect(0f, h * 0.75f, w, h * 0.25f, 0f, none, dark, 1);
    }

    private static final int[] CONF = {0xFFFF6FBF, 0xFF7B5CFF, 0xFFFFD166, 0xFF4ADE80, 0xFF38BDF8};

    /** Konfetti: bunte, torkelnde Rechtecke (Flip per cos simuliert Drehung). */
    private static void confetti(float w, float h, float sec) {
        for (float[] p : CONFETTI) {
            float speed = 35f + p[1] * 60f;
            float y = wrap(sec * speed / h + p[3]) * (h + 30f) - 15f;
            float x = p[0] * w + (float) Math.sin(sec * 2f + p[4] * 9f) * 14f;
            double rot = sec * (2f + p[5] * 4f) + p[4] * 6f;
            float len = 4f + p[2] * 4f;
            float thick = 2f + p[2] * 2f;
            // flip scales the thickness: at 0 the piece collapses to a line, and negative values
            // mirror it.
            float flip = (float) Math.cos(sec * 4f + p[5] * 9f);   // -1..1 = Kippen um die Längsachse
            float cc = (float) Math.cos(rot), sn = (float) Math.sin(rot);
            // a is the half-length vector along rot and b the half-thickness vector across it.
            float ax = cc * len, ay = sn * len;
            float bx = -sn * thick * flip, by = cc * thick * flip;
            // p[5] picks palette entry 0..4, e.g. 0.63 * 5 gives 3.
            int col = MenuTheme.alpha(CONF[(int) (p[5] * CONF.length) % CONF.length], 200);
            // The corners are centre ± a ± b, taken in order around the rectangle.
            Gfx.quad(x - ax - bx, y - ay - by, col,
                     x + ax - bx, y + ay - by, col,
                     x + ax + bx, y + ay + by, col,
                     x - ax + bx, y - ay + by, col);
        }
    }

    /** Speedlines: starke Geschwindigkeitsstriche rasen schräg durchs Bild. */
    private static void speed(float w, float h, float sec) {
        // zwei Eck-Glows
        Gfx.radial(w * 0.1f, h * 0.9f, w * 0.4f, MenuTheme.alpha(MenuTheme.acc2, 50));
        Gfx.radial(w * 0.9f, h * 0.1f, w * 0.4f, MenuTheme.alpha(MenuTheme.acc, 55));
        float slope = -0.25f;                    // schräger Zug nach oben-rechts
        for (float[] p : SPEED) {
            float spd = 0.35f + p[1] * 0.6f;
            float len = w * (0.12f + p[2] * 0.25f);
            float t = wrap(sec * spd + p[3]);
            // x runs from -len to w+len, so each line starts fully left and exits fully right; at
            // 0.35 to 0.95 cycles per second a crossing takes about 1.05 to 2.9 s.
            float x = t * (w + len * 2f) - len;
            float y = p[0] * h;
            // Faster lines are more opaque, with alpha 70 to 160.
            int col = MenuTheme.alpha(p[2] > 0.5f ? MenuTheme.acc : MenuTheme.acc2, Math.round(70 + 90 * p[1]));
            Gfx.line(x, y, x + len, y + len * slope, 1.5f + p[2] * 2f, col);
        }
    }

    /** Glühwürmchen: weiche Lichtpunkte schweben gemächlich und pulsieren. */
    private static void fireflies(float w, float h, float sec) {
        Gfx.radial(w * 0.5f, h * 1.1f, w * 0.7f, MenuTheme.alpha(MenuTheme.acc2, 60));
        for (float[] p : FLIES) {
            // No wrap here: each firefly wanders ±60 px by ±40 px around a fixed home point and
            // can briefly leave the screen.
            float x = p[0] * w + (float) Math.sin(sec * (0.2f + p[1] * 0.4f) + p[3] * 10f) * 60f;
            float y = p[2] * h + (float) Math.cos(sec * (0.15f + p[4] * 0.3f) + p[3] * 7f) * 40f;
            // One pulse drives both the halo alpha (0 to 90) and the core alpha (120 to 255).
            float pulse = 0.5f + 0.5f * (float) Math.sin(sec * (1f + p[4] * 2f) + p[1] * 20f);
            float glow = 14f;
            Gfx.radial(x, y, glow, MenuTheme.alpha(MenuTheme.soft, Math.round(90 * pulse)));
            Gfx.circle(x, y, 1.6f, MenuTheme.alpha(0xFFFFF0B0, Math.round(120 + 135 * pulse)));
        }
    }

    /** Dampfschwaden: steigen träge auf und verflüchtigen sich. */
    private static void steam(float w, float h, float sec) {
        // Returning here also skips the glow, yet draw still reports the kind as drawn.
        if (GagEffects.coffeeEmpty()) return;   // leere Tasse: kein Dampf
        Gfx.radial(w * 0.5f, h * 1.05f, w * 0.6f, MenuTheme.alpha(MenuTheme.acc, 40));
        for (float[] p : STEAM) {
            // One rise takes 1/0.06 to 1/0.03, about 17 to 33 s.
            float life = wrap(sec * (0.03f + p[1] * 0.03f) + p[3]);   // 0 = unten, 1 = oben
            float y = h * (1f - life);
            // Sway grows with life from 0 at the bottom to ±40 px at the top.
            float x = p[0] * w + (float) Math.sin(sec * 0.5f + p[2] * 9f) * 40f * life;
            // The puff grows from 8 to 20 percent of the width while its alpha falls from 28 to 0.
            float rad = w * (0.08f + life * 0.12f);                   // dehnt sich aus
            Gfx.radial(x, y, rad, MenuTheme.alpha(MenuTheme.soft, Math.round(28 * (1f - life))));
        }
    }
}
