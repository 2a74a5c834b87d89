package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.Design;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GeoFont – Schrift aus einem Glyph-Atlas (16×16 Zellen à 32 px) mit zugehörigem
 * Zeichen-Mapping, beide als Ressource unter {@code assets/bwclient/fonts/}.
 * Der Atlas wird genau einmal geladen.
 */
public final class GeoFont {

    public static final String NAME = "GeoFont";

    /**
     * The atlas is 512×512 px with 256 cells. Advances are counted in UNITs of 4 px.
     */
    private static final int CELL = 32, PER_ROW = 16, UNIT = 4;

    /**
     * Loading is tried only once. After a failure, every call reports not loaded and nothing
     * retries.
     */
    private static boolean loaded, failed;
    private static float[] alpha;
    private static final Map<Character, Integer> INDEX = new HashMap<>();
    private static final int[] ADVANCE = new int[256];
    /** Alle verfügbaren Zeichen (aus dem Atlas-Mapping). */
    private static String chars = "";

    private GeoFont() {}

    /** Aktiv = als Design-Schrift gewählt UND ladbar. */
    public static boolean active() { return NAME.equals(Design.font()) && load(); }

    /**
     * Synchronized so that concurrent first calls cannot load twice.
     */
    private static synchronized boolean load() {
        if (loaded || failed) return loaded;
        try (InputStream img = GeoFont.class.getResourceAsStream("/assets/bwclient/fonts/geofont.png");
             InputStream map = GeoFont.class.getResourceAsStream("/assets/bwclient/fonts/geofont_chars.txt")) {
            BufferedImage sheet = ImageIO.read(img);
            // The mapping is read up to 64 KiB, and anything beyond that is ignored. After
            // decoding it must be exactly 256 chars, one per cell.
            byte[] raw = new byte[65536];
            int n = 0, r;
            while ((r = map.read(raw, n, raw.length - n)) > 0) n += r;
            String charmap = new String(raw, 0, n, StandardCharsets.UTF_8);
            int w = sheet.getWidth(), h = sheet.getHeight();
            // This throws into the catch below, which marks the font as failed.
            if (w != CELL * PER_ROW || h != CELL * PER_ROW || charmap.length() != 256)
                throw new IllegalStateException("unerwartetes Format " + w + "x" + h + ", " + charmap.length() + " Zeichen");
            int[] argb = sheet.getRGB(0, 0, w, h, null, 0, w);
            alpha = new float[argb.length];
            // Only coverage is kept, as alpha scaled to 0..1.
            for (int i = 0; i < argb.length; i++) alpha[i] = (argb[i] >>> 24) / 255f;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 256; i++) {
                char c = charmap.charAt(i);
                // Cell 0 may map to NUL. Any other NUL entry marks an unused cell.
                if (c == 0 && i != 0) continue;            // leerer/unbekannter Bucket
                // Vorschub in UNITs: Leerzeichen fest, sonst bis zur rechtesten Pixelspalte
                // gerundet plus eins; leere Zellen fallen weg.
                int right = rightmost(i);
                if (c == ' ') ADVANCE[i] = UNIT;
                else if (right >= 0) ADVANCE[i] = (int) (0.5 + (right + 1) / (double) UNIT) + 1;
                else continue;
                // A character listed twice ends up mapped to its later cell.
                INDEX.put(c, i);
                sb.append(c);
            }
            chars = sb.toString();
            // Set last, so a half-finished load never counts as loaded.
            loaded = true;   // erst nach vollständigem Laden gültig
        } catch (Throwable t) {
            // Missing resources and format errors both end here, and the caller falls back to
            // another font.
            failed = true;
            BwLog.LOG.warn("GeoFont nicht ladbar, nutze andere Schrift: " + t);
        }
        return loaded;
    }

    /** Rechteste Pixelspalte mit Deckung in Zelle {@code i} — −1 bei leerer Zelle. */
    private static int rightmost(int i) {
        // For cell 17, the origin is at x0 32, y0 32. The row stride is 16 cells × 32 px.
        int x0 = (i % PER_ROW) * CELL, y0 = (i / PER_ROW) * CELL;
        for (int x = CELL - 1; x >= 0; x--)
            for (int y = 0; y < CELL; y++)
                if (alpha[(y0 + y) * PER_ROW * CELL + x0 + x] > 0) return x;
        return -1;
    }

    // ---------------- Ersatzzeichen ----------------

    /** Ersatzdarstellung für Zeichen ohne eigenen Glyph. */
    private static final String[][] ALIAS = {
        {"…", "..."}, {"–", "-"}, {"—", "-"}, {"−", "-"}, {"›", ">"}, {"‹", "<"},
        {"„", ","}, {"“", "\""}, {"”", "\""}, {"‘", "'"}, {"’", "'"},
        {"•", "·"}, {"\u00A0", " "}
    };

    /** Zusätzlicher Abstand in UNITs nach jedem Teil eines Ersatzzeichens. */
    private static int gap(char c) { return c == '…' ? 1 : 0; }

    private static String alias(char c) {
        // The key is the first char of each entry, and the first match wins.
        for (String[] a : ALIAS) if (a[0].charAt(0) == c) return a[1];
        return null;
    }

    /** Alle darstellbaren Zeichen, einschließlich der Ersatzzeichen. */
    public static String chars() {
        if (!load()) return "";
        StringBuilder out = new StringBuilder(chars);
        // Aliases are listed only for characters the atlas does not already have.
        for (String[] a : ALIAS) if (!INDEX.containsKey(a[0].charAt(0))) out.append(a[0]);
        return out.toString();
    }

    /** Vorschub in UNITs, −1 wenn das Zeichen nicht darstellbar ist. */
    public static int advance(char c) {
        if (!load()) return -1;
        Integer i = INDEX.get(c);
        if (i != null) return ADVANCE[i];
        String a = alias(c);                       // fehlt im Atlas → Summe der Ersatz-Glyphen
        if (a == null) return -1;
        int sum = 0;
        for (char ac : a.toCharArray()) {
            Integer ai = INDEX.get(ac);
            // Alias parts missing from the atlas add nothing. Only "…" adds one UNIT after each
            // dot.
            sum += ai == null ? 0 : ADVANCE[ai] + gap(c);
        }
        return sum;
    }

    /**
     * Rendert ein Zeichen als weiße Maske mit der Höhe {@code cellPx};
     * {@code bold} verbreitert jeden Strich um eine UNIT.
     */
    public static BufferedImage glyph(char c, int cellPx, boolean bold) {
        List<int[]> parts = new ArrayList<>();     // {Zelle, x-Versatz in Pixeln}
        // The image is at least one cell wide. An unknown character gives a blank cell.
        int width = CELL;
        if (load()) {
            Integer idx = INDEX.get(c);
            String al = idx == null ? alias(c) : null;
            if (idx != null) {
                parts.add(new int[]{idx, 0});
            } else if (al != null) {
                int off = 0;
                for (char ac : al.toCharArray()) {
                    Integer ai = INDEX.get(ac);
                    if (ai != null) {
                        parts.add(new int[]{ai, off});
                        // Offsets are in pixels, so advances are multiplied by UNIT.
                        off += (ADVANCE[ai] + gap(c)) * UNIT;
                    }
                }
                width = Math.max(CELL, off);
            }
        }
        // Bold smears every covered pixel up to 4 px to the right, so the buffer is widened by the
        // same amount.
        int extra = bold ? UNIT : 0;
        int sw = width + extra;
        float[] src = new float[sw * CELL];
        for (int[] p : parts) {                    // Überlagerung: Array-Max statt Overdraw
            int idx = p[0], ox = p[1];
            int x0 = (idx % PER_ROW) * CELL, y0 = (idx / PER_ROW) * CELL;
            for (int y = 0; y < CELL; y++)
                for (int x = 0; x < CELL && ox + x + extra < sw; x++) {
                    float a = alpha[(y0 + y) * PER_ROW * CELL + x0 + x];
                    if (a <= 0) continue;
                    for (int dx = 0; dx <= extra; dx++) {
                        int i = y * sw + ox + x + dx;
                        src[i] = Math.max(src[i], a);
                    }
                }
        }
        // Flächengewichtet auf die Zielgröße herunterskalieren; ab halber Deckung wird das Pixel gesetzt.
        int th = Math.max(1, cellPx), tw = Math.max(1, Math.round(sw * th / (float) CELL));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        float fx = sw / (float) tw, fy = CELL / (float) th;
        for (int ty = 0; ty < th; ty++) {
            float sy0 = ty * fy, sy1 = sy0 + fy;
            for (int tx = 0; tx < tw; tx++) {
                float sx0 = tx * fx, sx1 = sx0 + fx, sum = 0;
                // Each target pixel averages its source box, with partial rows and columns
                // weighted by overlap.
                for (int y = (int) sy0; y < Math.min(CELL, (int) Math.ceil(sy1)); y++) {
                    float wy = Math.min(sy1, y + 1) - Math.max(sy0, y);
                    for (int x = (int) sx0; x < Math.min(sw, (int) Math.ceil(sx1)); x++)
                        sum += src[y * sw + x] * (Math.min(sx1, x + 1) - Math.max(sx0, x)) * wy;
                }
                // fx·fy is the box area, so this is the covered fraction. The output has only
                // opaque white or transparent pixels.
                if (sum / (fx * fy) >= .5f) out.setRGB(tx, ty, 0xFFFFFFFF);
            }
        }
        return out;
    }

}
