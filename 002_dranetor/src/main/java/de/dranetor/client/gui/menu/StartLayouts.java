/*
 * Resolves the start-page layout for the active design mood and gives every layout shared drawing
 * helpers. count() fills the per-group tallies ACT, TOT, active and total from the module list,
 * and frac, groupHit and similar readers use whatever the last count() left there, so count() has
 * to run first to show current numbers. Navigation indices 0 to 8 map to labels through nav() and
 * to host actions through go(). Text helpers position glyphs from a baseline, and the shape
 * primitives build everything from Gfx.quad and Gfx.line. words() spells out small numbers in
 * German or English.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Themenspezifische Startseiten: je Theme ein eigenes Layout, dazu gemeinsame Hilfen fuer Navigation, Gruppen,
 * Schrift, Zeichenprimitive und Zahlworte.
 */
final class StartLayouts
{
    // Themenzuordnung 1:1: ein Thema, eine Startseiten-Familie.
    private static final Map<String, StartLayout> BY_THEME = new HashMap<>();
    static {
        // Keys are compared with Design.Mood.base in of(); a base string with no entry here makes
        // of() and current() return null.
        BY_THEME.put("Matrix", new MatrixLayout());
        BY_THEME.put("Minimal", new MinimalLayout());
        BY_THEME.put("Kaffee", new KaffeeLayout());
        BY_THEME.put("Arena", new ArenaLayout());
        BY_THEME.put("Synthwave", new SynthwaveLayout());
        BY_THEME.put("Gold", new GoldLayout());
        BY_THEME.put("Lava", new LavaLayout());
        BY_THEME.put("Frost", new FrostLayout());
        BY_THEME.put("Neon", new NeonLayout());
        BY_THEME.put("Tiefsee", new TiefseeLayout());
        BY_THEME.put("Galaxie", new GalaxieLayout());
        BY_THEME.put("Düster", new DuesterLayout());
        BY_THEME.put("Verspielt", new VerspieltLayout());
        BY_THEME.put("Natur", new NaturLayout());
        BY_THEME.put("Sakura", new SakuraLayout());
        BY_THEME.put("Reliable", new ReliableLayout());
    }

    /**
     * ACT and TOT are indexed by group ordinal, so both arrays always have one slot per group.
     */
    static final MenuModel.Group[] GROUPS = MenuModel.Group.values();
    static final int[] ACT = new int[GROUPS.length];
    static final int[] TOT = new int[GROUPS.length];
    static int active, total;

    /**
     * Index order matches go(): 0 is the start page, 1 to 6 are groups, 7 is mods and 8 is design,
     * so NAV is 9.
     */
    private static final String[] NAV_DE = {"Start", "Kampf", "HUD", "Visuals", "Leistung", "Sozial", "System", "Mods", "Design"};
    private static final String[] NAV_EN = {"Start", "Combat", "HUD", "Visuals", "Perform.", "Social", "System", "Mods", "Design"};
    static final int NAV = NAV_DE.length;

    // Leere Arrays sowie vorberechnete Sechseckwinkel (Cosinus/Sinus, Ecke 0 oben).
    static final float[] NONE = {};
    static final float[][] NONE2 = {};
    /**
     * Seven entries instead of six so hex() and hexRing() can read k + 1 for k = 5 without a
     * modulo; entry 6 is the same corner as entry 0.
     */
    private static final float[] HC = new float[7], HS = new float[7];

    static {
    	// k = 0 gives -90 degrees, cos 0 and sin -1, which is the top corner when y grows
    	// downward; each further k steps 60 degrees clockwise.
    	for (int k = 0; k <= 6; k++) {
            double a = Math.toRadians(-90 + 60 * k);
            HC[k] = (float)Math.cos(a);
            HS[k] = (float)Math.sin(a);
        }
    }

    /**
     * Scratch vertex buffers that chamfer() reuses on every call instead of allocating, so their
     * contents only stay valid until the next call.
     */
    private static final float[] CPX = new float[6];
    private static final float[] CPY = new float[6];

    /**
     * Index 0 is empty so that a zero hundreds or units digit adds nothing when words()
     * concatenates.
     */
    private static final String[] ONES = {"", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn", "siebzehn", "achtzehn", "neunzehn"};
    private static final String[] TENS = {"", "", "zwanzig", "dreißig", "vierzig", "fünfzig", "sechzig", "siebzig", "achtzig", "neunzig"};
    private static final String[] EN1 = {"", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] EN10 = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};

    private StartLayouts()
    {
    }

    // --- Zuordnung & Zustand -------------------------------------------------

    static StartLayout current()
    {
        // Returns null whenever the redesign is switched off, so callers need a fallback for that
        // case.
        return Design.redesign() ? of(Design.mood()) : null;
    }

    static StartLayout of(Design.Mood m)
    {
        return BY_THEME.get(m.base);
    }

    /**
     * Clears all tallies and recounts from scratch, so calling it repeatedly does not add up.
     */
    static void count()
    {
        Arrays.fill(ACT, 0);
        Arrays.fill(TOT, 0);
        total = 0;
        active = 0;
        for (Module m : ModuleManager.all()) {
            // Only modules that can be toggled and are listed in the menu count toward both the
            // totals and the active numbers.
            if (!m.isToggleable() || !MenuModel.listed(m)) {
                continue;
            }
            int g = MenuModel.group(m).ordinal();
            TOT[g]++;
            total++;
            if (m.isEnabled()) {
                ACT[g]++;
                active++;
            }
        }
    }

    static String nav(int i)
    {
        // i must be in 0 to NAV - 1, otherwise the array access throws.
        return Lang.english() ? NAV_EN[i] : NAV_DE[i];
    }

    /** Gemeinsames Ziel, fuer die Leiste in jeder Familie: 0 Start, 1-6 Gruppen, 7 Module, 8 Design. */
    static void go(StartLayout.Host h, int i)
    {
        // Indices from 1 up to the group count open GROUPS[i - 1]; 7 and 8 are only tested after
        // that range, and any other value does nothing.
        if (i == 0) {
            h.home();
        } else if (i >= 1 && i <= GROUPS.length) {
            h.openGroup(GROUPS[i - 1]);
        } else if (i == 7) {
            h.openMods();
        } else if (i == 8) {
            h.openDesign();
        }
    }

    static void navHit(StartLayout.Host h, int i, float x, float y, float w, float hh)
    {
        // Index 0 gets its own tooltip text instead of the short bar label returned by nav(0).
        Ui.Hit hit = Ui.hit(x, y, w, hh, () -> go(h, i));
        hit.tooltip = i == 0 ? Lang.tr("Startseite", "Start page") : nav(i);
    }

    // --- Gruppen -------------------------------------------------------------

    static String title(int i)
    {
        String t = GROUPS[i].title;
        // Auf Deutsch wird das "&" im Gruppentitel ausgeschrieben.
        return Lang.english() ? Lang.t(t) : t.replace(" & ", " und ");
    }

    static String rail(int i)
    {
        return Lang.t(GROUPS[i].rail);
    }

    static float frac(int i)
    {
        // Math.max keeps an empty group from dividing by zero: 3 of 4 active gives 0.75, and 0 of
        // 0 gives 0.
        return (float)ACT[i] / Math.max(1, TOT[i]);
    }

    static void groupHit(StartLayout.Host h, int i, float x, float y, float w, float hh)
    {
        MenuModel.Group g = GROUPS[i];
        // The tooltip shows the counts from the last count(), for example "Open: ... (2/5)".
        Ui.hit(x, y, w, hh, () -> h.openGroup(g)).tooltip = Lang.tr("Öffnen: ", "Open: ") + title(i) + " (" + ACT[i] + "/" + TOT[i] + ")";
    }

    static boolean quickHit(StartLayout.Host h, Module q, float x, float y, float w, float hh)
    {
        // Left click toggles the module and right click opens its settings panel; the tooltip is
        // also pushed to the host right away while the pointer is over it, and that hover state is
        // the return value.
        Ui.Hit hit = Ui.hit(x, y, w, hh, () -> h.toggle(q));
        hit.right = () -> h.openPanel(q);
        hit.tooltip = Lang.tr("Klick: umschalten · Rechtsklick: Einstellungen", "Click: toggle · right-click: settings");
        boolean over = Ui.over(x, y, w, hh);
        if (over) {
            h.tooltip(hit.tooltip);
        }
        return over;
    }

    static void searchHit(StartLayout.Host h, float x, float y, float w, float hh)
    {
        Ui.Hit hit = Ui.hit(x, y, w, hh, h::focusSearch);
        hit.field = true;
        hit.tooltip = Lang.tr("Suchen – einfach lostippen", "Search – just start typing");
    }

    /** Obere Grenze fuer die Quick-Grids bei allen Familien gemeinsam. */
    static int six(List<Module> q)
    {
        return Math.min(6, q.size());
    }

    static String name(Module m)
    {
        return Lang.t(m.name);
    }

    // --- Schrift -------------------------------------------------- 

    static void text(String s, float x, float baseline, float size, boolean b, int c)
    {
        // UiFont.draw is given a top edge of baseline minus 0.97 times size, so callers pass a
        // baseline; textC and textR use the same offset after shifting x by the full or half
        // string width.
        UiFont.draw(s, x, baseline - size * 0.97F, size, b, c);
    }

    static void textC(String s, float cx, float baseline, float size, boolean b, int c)
    {
        UiFont.draw(s, cx - UiFont.width(s, size, b) / 2F, baseline - size * 0.97F, size, b, c);
    }

    static void textR(String s, float right, float baseline, float size, boolean b, int c)
    {
        UiFont.draw(s, right - UiFont.width(s, size, b), baseline - size * 0.97F, size, b, c);
    }

    /** Zeichnet Text mit {@code tr * size} Abstand je Glyph. Zurueckgegeben wird die Breite. */
    static float tracked(String s, float x, float baseline, float size, boolean b, int c, float tr)
    {
        float pen = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            UiFont.draw(ch, pen, baseline - size * 0.97F, size, b, c);
            // The pen advances by the glyph width plus size * tr, so tr is spacing relative to
            // font size.
            pen += UiFont.width(ch, size, b) + size * tr;
        }
        // The last step added spacing after the final glyph, which is taken off again so the
        // result equals trackedW() for a non-empty string.
        return pen - x - size * tr;
    }

    static float trackedW(String s, float size, boolean b, float tr)
    {
        float w = 0F;
        for (int i = 0; i < s.length(); i++) {
            w += UiFont.width(String.valueOf(s.charAt(i)), size, b);
        }
        // Gaps come only between glyphs: for "AB" at size 10 with tr 0.1, this adds 1 on top of
        // the two glyph widths, and an empty string gives 0.
        return w + Math.max(0, s.length() - 1) * size * tr;
    }

    // --- Primitive ----------------------------------------------------------------------------

    /** Ellipse, gedreht um {@code rot}, als Dreiecksfaecher aus 48 Segmenten. */
    static void ellipseFill(float cx, float cy, float rx, float ry, float rot, int c)
    {
        final int S = 48;
        float cr = (float)Math.cos(rot), sr = (float)Math.sin(rot);
        // The fan starts at parametric angle 0 rotated by rot, and the loop ends at 2 pi on the
        // same point, so the outline closes.
        float px = cx + rx * cr, py = cy + rx * sr;
        for (int i = 1; i <= S; i++) {
            double a = 2.0 * Math.PI * i / S;
            float ex = rx * (float)Math.cos(a), ey = ry * (float)Math.sin(a);
            float nx = cx + ex * cr - ey * sr, ny = cy + ex * sr + ey * cr;
            // Repeating the last vertex collapses the quad into the triangle center, previous
            // point, next point.
            Gfx.quad(cx, cy, c, px, py, c, nx, ny, c, nx, ny, c);
            px = nx;
            py = ny;
        }
    }

    /** Vierzackiger Funke mit Radius r aus zwei gekreuzten Rauten. */
    static void sparkle(float cx, float cy, float r, int c)
    {
        float k = r * 0.28F;
        diamond(cx, cy, k, r, c);
        diamond(cx, cy, r, k, c);
    }

    /** Parallelogramm, oben um k verschoben. */
    static void skew(float x, float y, float w, float h, float k, int c1, int c2)
    {
        // With k > 0 the top edge starts k to the right and the bottom edge ends k short on the
        // right; c1 colours the left vertices and c2 the right ones, which gives a horizontal
        // gradient.
        Gfx.quad(x + k, y, c1, x + w, y, c2, x + w - k, y + h, c2, x, y + h, c1);
    }

    static void skewBorder(float x, float y, float w, float h, float k, float th, int c)
    {
        Gfx.line(x + k, y, x + w, y, th, c);
        Gfx.line(x + w, y, x + w - k, y + h, th, c);
        Gfx.line(x + w - k, y + h, x, y + h, th, c);
        Gfx.line(x, y + h, x + k, y, th, c);
    }

    /** Sechseck, zentriert, aus sechs Dreiecken. */
    static void hex(float cx, float cy, float r, int c)
    {
        for (int k = 0; k < 6; k++) {
            float x1 = cx + HC[k] * r, y1 = cy + HS[k] * r;
            float x2 = cx + HC[k + 1] * r, y2 = cy + HS[k + 1] * r;
            Gfx.quad(cx, cy, c, x1, y1, c, x2, y2, c, x2, y2, c);
        }
    }

    /** Sechseckring: Fuellquads zwischen Aussen- und Innenmass. */
    static void hexRing(float cx, float cy, float r, float th, int c)
    {
        // Each side is one quad between the outer corners at r and the inner corners at r - th, so
        // th greater than r turns the ring inside out.
        float ri = r - th;
        for (int k = 0; k < 6; k++) {
            Gfx.quad(cx + HC[k] * r, cy + HS[k] * r, c, cx + HC[k + 1] * r, cy + HS[k + 1] * r, c,
                     cx + HC[k + 1] * ri, cy + HS[k + 1] * ri, c, cx + HC[k] * ri, cy + HS[k] * ri, c);
        }
    }

    static void diamond(float cx, float cy, float rx, float ry, int c)
    {
        Gfx.quad(cx, cy - ry, c, cx + rx, cy, c, cx, cy + ry, c, cx - rx, cy, c);
    }

    static void diamondBorder(float cx, float cy, float rx, float ry, float th, int c)
    {
        Gfx.line(cx, cy - ry, cx + rx, cy, th, c);
        Gfx.line(cx + rx, cy, cx, cy + ry, th, c);
        Gfx.line(cx, cy + ry, cx - rx, cy, th, c);
        Gfx.line(cx - rx, cy, cx, cy - ry, th, c);
    }

    static void ring(float cx, float cy, float r, float th, int c)
    {
        // A square of side 2r whose corner radius equals r draws a full circle outline.
        Gfx.border(cx - r, cy - r, r * 2F, r * 2F, r, th, c);
    }

    /** Kreisbogenabschnitt als Quad-Streifen mit Abtastweite nach dem Bogenmass. */
    static void arc(float cx, float cy, float r, float th, float a0, float a1, int c)
    {
        // About one segment per 0.08 radians, at least 2: a quarter arc of about 1.571 radians
        // gives ceil(19.6) = 20 quads; a1 below a0 runs the other way.
        int n = Math.max(2, (int)Math.ceil(Math.abs(a1 - a0) / 0.08F));
        float ri = r - th, step = (a1 - a0) / n;
        float pc = (float)Math.cos(a0), ps = (float)Math.sin(a0);
        for (int i = 1; i <= n; i++) {
            float a = a0 + step * i;
            float nc = (float)Math.cos(a), ns = (float)Math.sin(a);
            Gfx.quad(cx + pc * r, cy + ps * r, c, cx + nc * r, cy + ns * r, c,
                     cx + nc * ri, cy + ns * ri, c, cx + pc * ri, cy + ps * ri, c);
            pc = nc;
            ps = ns;
        }
    }

    /** Ellipsenring aus 72 Kanten. */
    static void ellipse(float cx, float cy, float rx, float ry, float rot, float th, int c)
    {
        final int S = 72;
        float cr = (float)Math.cos(rot), sr = (float)Math.sin(rot);
        float px = cx + rx * cr, py = cy + rx * sr;
        for (int i = 1; i <= S; i++) {
            double a = 2.0 * Math.PI * i / S;
            float ex = rx * (float)Math.cos(a), ey = ry * (float)Math.sin(a);
            float nx = cx + ex * cr - ey * sr, ny = cy + ex * sr + ey * cr;
            Gfx.line(px, py, nx, ny, th, c);
            px = nx;
            py = ny;
        }
    }

    /** Fuellung (kreuzfrei, gegen den Mittelpunkt) und Kontur mit nur sechs Kanten. */
    static void chamfer(float x, float y, float w, float h, float k, int fill, int line, float th)
    {
        // Corners are cut at top left and bottom right only: vertices go clockwise from (x + k, y)
        // to (x, y + k), and the fill fans out from the center.
        float mx = x + w / 2, my = y + h / 2;
        float[] px = CPX, py = CPY;
        px[0] = x + k;
        px[1] = px[2] = x + w;
        px[3] = x + w - k;
        px[5] = x;
        px[4] = x;
        py[1] = y;
        py[0] = y;
        py[2] = y + h - k;
        py[3] = py[4] = y + h;
        py[5] = y + k;
        // The top byte is alpha, so fully transparent fill or line colours skip that pass
        // entirely.
        if (fill >>> 24 > 0) {
            for (int i = 0; i < 6; i++) {
                int j = (i + 1) % 6;
                Gfx.quad(mx, my, fill, px[i], py[i], fill, px[j], py[j], fill, px[j], py[j], fill);
            }
        }
        if (line >>> 24 > 0) {
            for (int i = 0; i < 6; i++) {
                int j = (i + 1) % 6;
                Gfx.line(px[i], py[i], px[j], py[j], th, line);
            }
        }
    }

    /** Blatt von (x,y) in Richtung {@code angle}, Laenge len, groesste Breite wid. */
    static void leaf(float x, float y, float len, float wid, float angle, int c)
    {
        float dx = (float)Math.cos(angle), dy = (float)Math.sin(angle);
        // (nx, ny) is the direction perpendicular to the leaf at half its width, and the widest
        // point sits 45 percent along its length, so the leaf narrows more toward the tip.
        float nx = -dy * wid / 2, ny = dx * wid / 2;
        float mx = x + dx * len * 0.45F, my = y + dy * len * 0.45F;
        Gfx.quad(x, y, c, mx + nx, my + ny, c, x + dx * len, y + dy * len, c, mx - nx, my - ny, c);
    }

    // --- Zahlworte ---------------------------------------------------------------------------

    /** Zahlworte 1 bis 999, zusammengesetzt aus den Wortlisten; 0 als Wort, alles andere als Ziffern. */
    static String words(int n, boolean en)
    {
        // Negative numbers and anything above 999 come back as digits; 0 is the only out-of-range
        // value that becomes a word.
        if (n <= 0 || n > 999) {
            return n == 0 ? (en ? "zero" : "null") : String.valueOf(n);
        }
        StringBuilder sb = new StringBuilder();
        int h = n / 100, r = n % 100;
        if (h > 0) {
            // German leaves out "ein" for one hundred, so 100 gives "hundert" and 200 gives
            // "zweihundert"; English always writes the digit, as in "one hundred".
            sb.append(en ? EN1[h] + " hundred" : (h == 1 ? "" : ONES[h]) + "hundert");
            if (en && r > 0) {
                sb.append(" and ");
            }
        }
        if (r > 0) {
            if (en) {
                // English 42 gives "forty-two" and 115 gives "one hundred and fifteen"; whole tens
                // like 40 drop the hyphen.
                sb.append(r < 20 ? EN1[r] : EN10[r / 10] + (r % 10 > 0 ? "-" + EN1[r % 10] : ""));
            } else if (r < 20) {
                // Standalone one is "eins", so 101 gives "hunderteins"; inside compounds the ONES
                // entry "ein" is used.
                sb.append(r == 1 ? "eins" : ONES[r]);
            } else {
                // German puts units before tens: 21 gives "einundzwanzig" and 30 gives "dreißig".
                sb.append(r % 10 > 0 ? ONES[r % 10] + "und" : "").append(TENS[r / 10]);
            }
        }
        return sb.toString();
    }

    /** Kontrastsichere Schriftfarbe: mischt schrittweise {@code ink} hinzu, bis der Kontrast 4,5 erreicht (hoechstens 12 Schritte). */
    static int darkOn(int c, int ink, int bg)
    {
        // Alpha is forced to opaque before comparing; if 12 mixes of 15 percent toward ink do not
        // reach the ratio, the last mix is returned anyway.
        c |= 0xFF000000;
        for (int i = 0; i < 12 && MenuTheme.contrast(c, bg) < 4.5; i++) {
            c = MenuTheme.mix(c, ink, 0.15F);
        }
        return c;
    }
}
