/*
 * Draws and measures menu text with texture atlases: for each quantized pixel size and weight, a
 * character set is rasterized through Java2D into a white-with-alpha image and uploaded once as a
 * GL texture. After that, each string is emitted as one textured quad per character in a single
 * batch, and the texture changes only when a '§' code switches weight. Sizes follow both the
 * render scale and the accessibility text-scale setting; positions are worked out in atlas pixels
 * and divided back into design pixels. Two static caches hold the atlases: one for the design
 * font, rebuilt when that font or geo mode changes, and one for the alternative families chosen
 * with face(). The measuring helpers use the same atlases as drawing, so measured widths match
 * drawn ones, and if atlas creation fails both fall back to the game's own font renderer.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.GeoFont;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.SmoothFont;
import de.dranetor.client.module.Accessibility;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Texturierte UI-Schrift.
 *
 * <p>Kern: ein Glyph-Atlas je Größe, aus der Theme-Schrift gerendert und
 * einmalig als GL-Textur hochgeladen. Jeder String wird danach als viele
 * Quads in EINEM Batch gezeichnet. Per {@link Accessibility#UI_TEXT_SCALE}
 * skalieren alle Schriften dieser Oberfläche.</p>
 */
final class UiFont {
    private UiFont() {}

    /**
     * Extra symbols added after ASCII and Latin-1 in atlases up to 110 px; geo atlases render only
     * those GeoFont has no advance for.
     */
    private static final String EXTRA = "–—…•·‹›«»„“”‘’✔✘✓✗▲▼◀▶●○■□◆◇★☆⚠✦✖→←↑↓×÷€°±²³½≈≤≥⚔−≠♥⚑⚙⛨";

    /** minecraft-Farbcodes (so funktioniert width/draw mit '§'-Strings). */
    private static final int[] COLORS = new int[16];

    static {
        // Bit 3 adds 85 to every channel, bits 2..0 add 170 to red, green and blue; index 6 gets
        // 85 more red, e.g. 6 gives 0xFFAA00, 12 gives 0xFF5555, 15 gives 0xFFFFFF. No alpha bits
        // are set.
        for (int i = 0; i < 16; i++) {
            int j = ((i >> 3) & 1) * 85;
            int r = ((i >> 2) & 1) * 170 + j;
            int g = ((i >> 1) & 1) * 170 + j;
            int b = (i & 1) * 170 + j;
            if (i == 6) r += 85;
            COLORS[i] = (r << 16) | (g << 8) | b;
        }
    }

    // ---------------------------------------------------------------- Atlas

    private static final class Atlas {
        /**
         * One atlas per pixel size and weight; glyphs maps each rendered char to its cell, and
         * chars missing here are drawn as a blank half-size advance.
         */
        final Map<Character, Glyph> glyphs = new HashMap<>();
        /**
         * GL texture id, -1 until uploaded; frame() and atlas() delete it only when it is not
         * negative.
         */
        int tex = -1;
        /**
         * Ascent and descent are the larger of main font and fallback, so both share one baseline;
         * pad is the empty margin on every side of a cell.
         */
        int ascent;
        int descent;
        int pad;
        int digit;      // tabellarische Ziffernbreite (Stat-Werte rechtsbündig)
        int px;      // Pixelgröße, für die der Atlas gebaut wurde
        int lastUse; // Frame-Takt fürs Aufräumen
    }

    /**
     * Cell of one char: u/v are texture coordinates in 0..1, w and h the cell size in atlas px
     * including padding, adv the pen advance without padding.
     */
    private static final class Glyph {
        float u0;
        float v0;
        float u1;
        float v1;
        int w;
        int h; // px im Atlas
        int adv;            // Vorschub in Atlas-px
    }

    /**
     * Design-font atlases keyed by px * 2 plus 1 for bold, e.g. 15 px bold is key 31.
     */
    private static final Map<Integer, Atlas> ATLASES = new HashMap<>();

    /**
     * Cached design fonts; atlas() sets both to null when the design font or geo mode changes so
     * base() reloads them.
     */
    private static Font regular;
    private static Font bold;
    /**
     * Set once design-font atlas creation throws; from then on no atlas is built and callers use
     * the game font renderer.
     */
    private static boolean failed;
    /**
     * Geo mode and design font name the ATLASES map was built for; a mismatch in atlas() discards
     * every entry.
     */
    private static boolean geoAtlases;
    private static String faceAtlases = "";

    /** Render-Skala; bestimmt die Pixelgröße der Atlanten. */
    static float scale = 1.0F;
    /**
     * Tick advanced by frame(); atlases store it in lastUse when fetched, and eviction compares
     * against it.
     */
    private static int frame;

    // -------------------------------------------------------------- Layout

    /**
     * Textskala als Faktor (Einstellung UI-Textgröße). Skaliert Schriften
     * und damit auch die gemessenen Breiten.
     */
    private static float textScale() {
        // Setting is a percentage, e.g. 125 gives 1.25; any failure reading it yields 1.
        try {
            return (float) (Accessibility.UI_TEXT_SCALE.get().doubleValue() / 100.0D);
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    /**
     * Schrift-Lebenszyklus: sind es viele Atlanten, werden die lange
     * unbenutzten aufgegeben und ihre Textur-IDs zurückgegeben.
     */
    static void frame() {
        // Each map is scanned only while it holds more than 40 atlases; then every atlas not
        // fetched within the last 300 ticks loses its texture and entry. Unless this is called,
        // the tick stays put and nothing is evicted.
        frame++;
        if (FACE_ATLASES.size() > 40) {
            Iterator<Atlas> it = FACE_ATLASES.values().iterator();
            while (it.hasNext()) {
                Atlas a = it.next();
                if (frame - a.lastUse > 300) {
                    if (a.tex >= 0) {
                        GL11.glDeleteTextures(a.tex);
                    }
                    it.remove();
                }
            }
        }
        if (ATLASES.size() > 40) {
            Iterator<Atlas> it = ATLASES.values().iterator();
            while (it.hasNext()) {
                Atlas a = it.next();
                if (frame - a.lastUse > 300) {
                    if (a.tex >= 0) {
                        GL11.glDeleteTextures(a.tex);
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Loads the design font once: names starting with "Segoe" use the system font, others the
     * bundled TTF (defaulting to "inter" when no file is mapped), with Segoe UI on load failure.
     * Bold is derived from the same font.
     */
    private static Font base(boolean b) {
        if (regular == null) {
            String f = Design.font();
            String file = SmoothFont.fileFor(f);
            if (file == null) {
                file = "inter";
            }
            if (f.startsWith("Segoe")) { // Windows-System-Schrift
                regular = new Font("Segoe UI", Font.PLAIN, 12);
            } else {
                try (InputStream in = UiFont.class
                        .getResourceAsStream("/assets/bwclient/fonts/" + file + ".ttf")) {
                    regular = Font.createFont(Font.TRUETYPE_FONT, in);
                } catch (Exception e) {
                    // Theme-Schrift nicht ladbar → System-Schrift
                    BwLog.LOG.warn("Schrift " + f + " nicht ladbar, nutze Segoe UI/Arial: " + e);
                    regular = new Font("Segoe UI", Font.PLAIN, 12);
                }
            }
            bold = regular.deriveFont(Font.BOLD);
        }
        return b ? bold : regular;
    }

    // ---------------------------------------------------- Fremd-Schriften

    /** Aktive Familie (serif/mono/sans…); {@code null} = Design-Schrift. */
    private static String face;

    /** Atlanten und Schriften je Familie, Theme-Datei und Größe. */
    private static final Map<String, Atlas> FACE_ATLASES = new HashMap<>();
    /**
     * Keyed by family, "B" for bold and ":" plus the theme file if any, e.g. "serifIB:inter".
     */
    private static final Map<String, Font> FACE_FONTS = new HashMap<>();

    /** Schrift-Stil des aktuellen Menüs; Rückfall für {@code face(null)}. */
    static String menuFace;

    static final String SERIF = "serif";
    static final String SERIF_I = "serifI";
    static final String MONO = "mono";
    static final String SANS = "sans";
    static final String SANS_I = "sansI";

    /** Aktive Familie; {@code null} = Schrift-Stil des Menüs. */
    static void face(String f) {
        // Passing null restores the menu's face, which may itself be null and then selects the
        // design-font atlases.
        face = f != null ? f : menuFace;
    }

    static String face() {
        return face;
    }

    /** Schriftdatei des Redesign-Looks, sonst {@code null}. */
    private static String themeFile() {
        // Only the redesign look supplies a theme file; when it is present, every family is built
        // from that file.
        return Design.redesign() ? SmoothFont.fileFor(Design.look().font) : null;
    }

    /**
     * Resolves a family to a Font and caches it. With a theme file, that file is loaded and
     * styled. Otherwise serif and mono map to installed system families, and any other family
     * (such as sans) uses bundled inter, with SansSerif if that fails.
     */
    private static Font faceFont(String fam, boolean bold) {
        String tf = themeFile();
        String key = fam + (bold ? "B" : "") + (tf == null ? "" : ":" + tf);
        Font f = FACE_FONTS.get(key);
        if (f != null) {
            return f;
        }
        // Families ending in "I" (serifI, sansI) are italic.
        boolean italic = fam.endsWith("I");
        if (tf != null) {
            try (InputStream in = UiFont.class
                    .getResourceAsStream("/assets/bwclient/fonts/" + tf + ".ttf")) {
                f = Font.createFont(Font.TRUETYPE_FONT, in);
                if (bold) {
                    f = f.deriveFont(Font.BOLD);
                }
                if (italic) {
                    // A shear transform slants the loaded font, since a TTF loaded this way has no
                    // separate italic face.
                    f = f.deriveFont(AffineTransform.getShearInstance(-0.20D, 0.0D));
                }
                FACE_FONTS.put(key, f);
                return f;
            } catch (Exception e) {
                BwLog.LOG.warn("Theme-Schrift " + tf + " nicht ladbar: " + e);
            }
        }
        // Reached also when the theme file fails to load, so a broken theme file still yields a
        // usable font.
        String sys = fam.startsWith("serif") ? pickFamily("Georgia", "Cambria", "Serif")
                : fam.startsWith("mono") ? pickFamily("Consolas", "Lucida Console", "Monospaced") : null;
        if (sys != null) {
            f = new Font(sys, (bold ? Font.BOLD : Font.PLAIN)
                    | (italic ? Font.ITALIC : Font.PLAIN), 12);
        } else {
            try (InputStream in = UiFont.class
                    .getResourceAsStream("/assets/bwclient/fonts/inter.ttf")) {
                f = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                f = new Font("SansSerif", Font.PLAIN, 12);
            }
            if (bold) {
                f = f.deriveFont(Font.BOLD);
            }
            if (italic) {
                f = f.deriveFont(AffineTransform.getShearInstance(-0.20D, 0.0D));
            }
        }
        FACE_FONTS.put(key, f);
        return f;
    }

    /** Erste verfügbare Familie aus {@code want} und {@code second}, sonst {@code fallback}. */
    private static String pickFamily(String want, String second, String fallback) {
        // Matches names case-insensitively and returns the installed spelling; want is preferred
        // over second.
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        for (String w : new String[] {want, second}) {
            for (String n : names) {
                if (n.equalsIgnoreCase(w)) {
                    return n;
                }
            }
        }
        return fallback;
    }

    private static Atlas faceAtlas(float size, boolean bold) {
        // Scale is rounded to eighths with a floor of 0.25, and px is clamped to 6..200; e.g.
        // scale 1.3 gives 1.25, so size 12 becomes 15 px.
        float q = Math.max(0.25F, Math.round(scale * 8.0F) / 8.0F);
        int px = Math.max(6, Math.min(200, Math.round(size * q)));
        String tf = themeFile();
        // Key carries family, theme file, px and weight, e.g. "serif::15r" without a theme file.
        String key = face + ':' + (tf == null ? "" : tf) + ':' + px + (bold ? 'b' : 'r');
        Atlas a = FACE_ATLASES.get(key);
        // After a design-font failure no family atlas is built either, and null is returned.
        if (a == null && !failed) {
            try {
                // facePad makes build() use the larger family padding; the finally block resets it
                // even if building throws.
                facePad = true;
                try {
                    a = build(px, faceFont(face, bold));
                } finally {
                    facePad = false;
                }
            } catch (Throwable t) {
                BwLog.LOG.error("Schrift " + face + " konnte nicht erzeugt werden", t);
                // On failure the family is dropped and the design-font atlas is used instead, so
                // later calls do not retry until face() is called again.
                face = null;
                return atlas(size, bold);
            }
            FACE_ATLASES.put(key, a);
        }
        if (a != null) {
            // Stamped on every fetch so frame() keeps atlases that are in use.
            a.lastUse = frame;
        }
        return a;
    }

    private static Atlas atlas(float size, boolean bold) {
        // Any active family takes the family cache; the design-font path below is used only when
        // face is null.
        if (face != null) {
            return faceAtlas(size, bold);
        }
        boolean geo = GeoFont.active();
        String f = Design.font();
        // A geo toggle or design font change invalidates all design atlases: textures are deleted,
        // the map is cleared and the cached Font objects are reset so base() reloads.
        if (geo != geoAtlases || !f.equals(faceAtlases)) {
            faceAtlases = f;
            // Metriken des Vorgänger-Fonts fallen mit den Atlanten
            UiFont.bold = null;
            regular = null;
            for (Atlas old : ATLASES.values()) {
                if (old.tex >= 0) {
                    GL11.glDeleteTextures(old.tex);
                }
            }
            ATLASES.clear();
            geoAtlases = geo;
        }
        // Same quantization as faceAtlas, so both caches hit the same sizes.
        float q = Math.max(0.25F, Math.round(scale * 8.0F) / 8.0F);
        int px = Math.max(6, Math.min(200, Math.round(size * q)));
        int key = px * 2 + (bold ? 1 : 0);
        Atlas a = ATLASES.get(key);
        if (a == null && !failed) {
            try {
                a = build(px, bold);
            } catch (Throwable t) {
                // Failure is permanent for this session; the caller falls back to the game font
                // renderer.
                failed = true;
                BwLog.LOG.error("Menü-Schrift konnte nicht erzeugt werden", t);
                return null;
            }
            ATLASES.put(key, a);
        }
        if (a != null) {
            a.lastUse = frame;
        }
        return a;
    }

    private static Atlas build(int px, boolean bold) {
        // Geo mode builds blocky atlases from GeoFont; otherwise the design font is rasterized.
        if (geoAtlases) {
            return buildGeo(px, bold);
        }
        return build(px, base(bold));
    }

    /** Größerer Glyphen-Rand, solange ein Familien-Atlas gebaut wird. */
    private static boolean facePad;

    /**
     * Rasterizes printable ASCII, plus Latin-1 and EXTRA for px up to 110, into one image: a first
     * pass counts rows to size the image, a second draws and records each glyph's cell, then the
     * colors are whitened and the image is uploaded.
     */
    private static Atlas build(int px, Font base) {
        Atlas a = new Atlas();
        a.px = px;
        Font f = base.deriveFont((float) px);
        // Zeichen, die die Schrift nicht hat, kommen aus "Dialog"
        Font fb = new Font("Dialog", f.getStyle(), px);

        StringBuilder chars = new StringBuilder();
        for (char c = 0x20; c < 0x7F; c++) {
            chars.append(c);
        }
        // Limiting large atlases to ASCII keeps their texture size down; other chars then measure
        // and draw as blanks.
        if (px <= 110) {
            // größere Atlanten enthalten nur ASCII
            for (char c = 0xA0; c <= 0xFF; c++) {
                chars.append(c);
            }
            chars.append(EXTRA);
        }

        // A 1x1 image only provides a Graphics2D with the same hints, so metrics match the drawing
        // pass.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        setup(pg, f);
        FontMetrics fm = pg.getFontMetrics();
        FontMetrics fbm = pg.getFontMetrics(fb);
        // gemeinsames Maß aus Schrift und Fallback: gleiche Grundlinie
        a.ascent = Math.max(fm.getAscent(), fbm.getAscent());
        a.descent = Math.max(fm.getDescent(), fbm.getDescent());
        // Atlas-Rand gegen Filterbluten; Familien-Atlanten bekommen mehr
        a.pad = facePad ? Math.max(3, px / 3) : Math.max(2, px / 8);
        // Widest of the ten digits, used as the fixed digit cell when tabular output is requested.
        a.digit = fm.charWidth('0');
        for (char c = '1'; c <= '9'; c++) {
            a.digit = Math.max(a.digit, fm.charWidth(c));
        }
        // Every cell has the same height, so all glyphs share one baseline row offset.
        int cellH = a.ascent + a.descent + a.pad * 2;

        // Width grows with size (512, 1024, 2048) so large glyphs still fit several per row.
        int atlasW = px <= 24 ? 512 : px <= 48 ? 1024 : 2048;
        int cx = 0;
        int rows = 1;
        // Counting pass: chars the fallback lacks are measured too; a cell that would reach the
        // right edge starts a new row, and cells are separated by 1 px.
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            FontMetrics m = f.canDisplay(c) ? fm : fbm;
            int w = m.charWidth(c) + a.pad * 2;
            if (cx + w >= atlasW) {
                cx = 0;
                rows++;
            }
            cx += w + 1;
        }
        pg.dispose();
        // Rows are separated by 1 px, plus 1 px at the bottom.
        int atlasH = rows * (cellH + 1) + 1;

        BufferedImage img = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setup(g, f);
        g.setColor(Color.WHITE);
        int ay = 0;
        cx = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            boolean main = f.canDisplay(c);
            // Chars neither font can display get no glyph entry.
            if (!main && !fb.canDisplay(c)) {
                continue;
            }
            FontMetrics m = main ? fm : fbm;
            int adv = m.charWidth(c);
            int w = adv + a.pad * 2;
            g.setFont(main ? f : fb);
            // Must use the same wrap rule as the counting pass so rows match the computed height.
            if (cx + w >= atlasW) {
                cx = 0;
                ay += cellH + 1;
            }
            // Drawn at the baseline inside the padded cell, so the glyph's left padding is part of
            // its quad.
            g.drawString(String.valueOf(c), cx + a.pad, ay + a.pad + a.ascent);
            Glyph gl = new Glyph();
            gl.w = w;
            gl.h = cellH;
            gl.adv = adv;
            // Texture coordinates cover the whole padded cell, normalized by the atlas size.
            gl.u0 = cx / (float) atlasW;
            gl.v0 = ay / (float) atlasH;
            gl.u1 = (cx + w) / (float) atlasW;
            gl.v1 = (ay + cellH) / (float) atlasH;
            a.glyphs.put(c, gl);
            cx += w + 1;
        }
        g.dispose();

        // Weiß mit Alpha = Coverage: so reicht ein Multiplikations-Blend für
        // jede Farbe
        int[] px_ = img.getRGB(0, 0, atlasW, atlasH, null, 0, atlasW);
        for (int i = 0; i < px_.length; i++) {
            px_[i] = (px_[i] & 0xFF000000) | 0x00FFFFFF;
        }
        img.setRGB(0, 0, atlasW, atlasH, px_, 0, atlasW);

        // Uploaded with the flag set to true here; the geo atlas passes false so its pixels stay
        // unsmoothed.
        a.tex = GL11.glGenTextures();
        TextureUtil.func_110989_a(a.tex, img, true, false);
        return a;
    }

    /** Geo: GeoFont-Glyphen im 8-Einheiten-Raster; fehlende Zeichen aus der Basisschrift. */
    private static Atlas buildGeo(int px, boolean bold) {
        Atlas a = new Atlas();
        a.px = px;
        // Geo glyphs sit on an 8-unit grid; e.g. px 21 gives unit 2, cell 16, ascent 14, descent
        // 2, and px 12 is raised from 1 to 2 units.
        int unit = Math.max(Math.round(px / 10.5F), px >= 12 ? 2 : 1);
        int cell = 8 * unit;
        a.ascent = 7 * unit;
        a.descent = cell - a.ascent;
        a.pad = 0;
        int extra = bold ? unit : 0; // Fett: eine Einheit mehr Vorschub

        String glyphs = GeoFont.chars();
        // Latin-1 chars and EXTRA symbols without a GeoFont advance are rendered from the base
        // font instead.
        StringBuilder eu = new StringBuilder();
        for (char c = 0xA0; c <= 0xFF; c++) {
            if (GeoFont.advance(c) < 0) {
                eu.append(c);
            }
        }
        for (char c : EXTRA.toCharArray()) {
            if (GeoFont.advance(c) < 0) {
                eu.append(c); // Zeichen, die GeoFont nicht hat
            }
        }
        // The base font is sized slightly above the cell so its letters look similar in height to
        // the geo glyphs.
        Font inter = base(bold).deriveFont(cell * 1.05F);

        // Chosen from the cell size rather than px, with thresholds 24 and 56.
        int atlasW = cell <= 24 ? 512 : cell <= 56 ? 1024 : 2048;
        int cx = 0;
        int ay = 0;
        int rowH = cell + 1;
        // Positions are collected first because the image height is known only after the last row;
        // each entry holds char, image, x and y.
        List<Object[]> placed = new ArrayList<>();
        for (int i = 0; i < glyphs.length() + eu.length(); i++) {
            boolean kandara = i < glyphs.length();
            char c = kandara ? glyphs.charAt(i) : eu.charAt(i - glyphs.length());
            BufferedImage g = kandara ? GeoFont.glyph(c, cell, bold) : interGlyph(inter, c, cell, a.ascent);
            if (g == null) {
                continue;
            }
            if (cx + g.getWidth() >= atlasW) {
                cx = 0;
                ay += rowH;
            }
            placed.add(new Object[] {c, g, cx, ay});
            cx += g.getWidth() + 1;
        }
        // Height ends at the last row used; every glyph image is one cell tall, so it fits.
        int atlasH = ay + rowH;
        BufferedImage img = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        for (Object[] p : placed) {
            char c = (Character) p[0];
            BufferedImage g = (BufferedImage) p[1];
            int px0 = (Integer) p[2];
            int py0 = (Integer) p[3];
            img.setRGB(px0, py0, g.getWidth(), g.getHeight(),
                    g.getRGB(0, 0, g.getWidth(), g.getHeight(), null, 0, g.getWidth()), 0, g.getWidth());
            Glyph gl = new Glyph();
            gl.w = g.getWidth();
            gl.h = cell;
            // GeoFont chars advance by their grid width times unit, plus one unit when bold;
            // base-font chars advance by their image width plus one unit of spacing.
            gl.adv = GeoFont.advance(c) >= 0 ? GeoFont.advance(c) * unit + extra : g.getWidth() + unit;
            gl.u0 = px0 / (float) atlasW;
            gl.v0 = py0 / (float) atlasH;
            gl.u1 = (px0 + g.getWidth()) / (float) atlasW;
            gl.v1 = (py0 + cell) / (float) atlasH;
            a.glyphs.put(c, gl);
            // digit starts at 0 and becomes the widest digit advance; it stays 0 if no digit was
            // placed.
            if (c >= '0' && c <= '9') {
                a.digit = Math.max(a.digit, gl.adv);
            }
        }
        a.tex = GL11.glGenTextures();
        // ohne Weichzeichnen: die Geo-Glyphen sind blockige Rohpixel
        TextureUtil.func_110989_a(a.tex, img, false, false);
        return a;
    }

    /** Einzelne Glyphe der Basisschrift für den Geo-Atlas: Breite = Vorschub,
     *  Höhe = Geo-Zelle, Grundlinie auf {@code ascent}. */
    private static BufferedImage interGlyph(Font inter, char c, int cell, int ascent) {
        // Returning null skips the char, so it gets no glyph entry.
        if (!inter.canDisplay(c)) {
            return null;
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        setup(pg, inter);
        // At least 1 px wide so the image can be created for zero-width chars.
        int w = Math.max(1, pg.getFontMetrics().charWidth(c));
        pg.dispose();
        BufferedImage img = new BufferedImage(w, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setup(g, inter);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 0, ascent); // Grundlinie der Geo-Zeile
        g.dispose();
        return img;
    }

    /**
     * Fractional metrics are off so charWidth returns whole pixels that match the advance used in
     * the atlas.
     */
    private static void setup(Graphics2D g, Font f) {
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Ganzzahl-Metriken für den Atlas
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Zeilenhöhe einschließlich Textskala. */
    static float lineHeight(float size) {
        // E.g. size 10 at 100 % text scale is 12.5 design px.
        return size * textScale() * 1.25F;
    }

    static float width(String s, float size, boolean bold) {
        return width(s, size, bold, false);
    }

    /** Breite in Design-px; '§'-Codes zählen nicht mit, {@code tabular}
     *  misst Ziffern mit einheitlicher Breite. */
    static float width(String s, float size, boolean bold, boolean tabular) {
        // Empty or null text measures 0 without touching any atlas.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        size *= textScale(); // Layout wächst mit der Schrift mit
        Atlas reg = atlas(size, bold);
        // The fallback width is scaled by size/9, so at size 9 the game font's width is used
        // unchanged.
        if (reg == null) {
            // Atlas gescheitert → Spiel-FontRenderer, umgerechnet in Design-px
            return Minecraft.func_71410_x().field_71466_p.func_78256_a(SignalText.nativeText(s))
                    * size / 9.0F;
        }
        Atlas cur = reg;
        int w = 0;
        // Ratio of atlas px to design px, taken from the real atlas size so px clamping is
        // included; e.g. size 10 at scale 1.5 gives px 15 and scl 1.5, and 30 atlas px of advance
        // become 20 design px.
        float scl = reg.px / size;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '§' and its code char add no width; 'l' switches to the bold atlas, colors and 'r'
            // return to the base weight. A trailing '§' with nothing after it is measured like any
            // other char.
            if (c == '§' && i + 1 < s.length()) {
                i++;
                char k = Character.toLowerCase(s.charAt(i));
                if (k == 'l') {
                    cur = atlas(size, true);
                } else if (k == 'r' || SignalText.isCode(k) || "0123456789abcdef".indexOf(k) >= 0) {
                    cur = reg; // Farbcode beendet Fett
                }
                continue;
            }
            Glyph g = cur.glyphs.get(c);
            // Tabular digits use the widest-digit cell of the current atlas.
            if (tabular && c >= '0' && c <= '9') {
                w += cur.digit;
            } else {
                // unbekannte Zeichen: halbe Schriftgröße
                w += g != null ? g.adv : Math.round(size * scl * 0.5F);
            }
        }
        // Advances are summed in whole atlas px and converted back once at the end.
        return w / scl;
    }

    /** Verkleinert in 0.5er-Schritten (bis 60 %), bis {@code s} in
     *  {@code maxW} passt. */
    static float fitSize(String s, float size, boolean bold, float maxW) {
        // Stops at the first size that fits or once 60 % is reached; e.g. size 10 can go down to
        // 6.0, size 11 to 6.5, so the result may sit up to one step below 60 %.
        float sz = size;
        while (sz > size * 0.6F && width(s, sz, bold) > maxW) {
            sz -= 0.5F;
        }
        return sz;
    }

    /** {@code s} in vollem {@code size}, bei Bedarf per Ellipse gekürzt. */
    static String ellipsize(String s, float size, boolean bold, float maxW) {
        // Text that already fits is returned unchanged.
        if (width(s, size, bold) <= maxW) {
            return s;
        }
        String t = s;
        // Removes one char at a time until text plus ellipsis fits; it stops at one char, so very
        // narrow widths can still overflow.
        while (t.length() > 1 && width(t + "…", size, bold) > maxW) {
            t = t.substring(0, t.length() - 1);
        }
        // Trailing spaces are trimmed before the ellipsis is appended.
        return t.trim() + "…";
    }

    /** Schrumpfen UND einpassen. Vertikal mittig im (alten) Kasten ausgerichtet,
     *  damit eine kleinere Schrift nicht an der Oberkante klebt. */
    static void drawFit(String s, float x, float y, float size, boolean bold, int color, float maxW) {
        float sz = fitSize(s, size, bold, maxW);
        // Centers the smaller line in the original line box; e.g. size 10 shrunk to 8 at 100 %
        // gives (12.5 - 10) / 2 = 1.25.
        float dy = (lineHeight(size) - lineHeight(sz)) / 2.0F;
        draw(ellipsize(s, sz, bold, maxW), x, y + dy, sz, bold, color);
    }

    static void draw(String s, float x, float y, float size, boolean bold, int color) {
        draw(s, x, y, size, bold, color, false);
    }

    static void draw(String s, float x, float y, float size, boolean bold, int color,
            boolean tabular) {
        // Same top and bottom color means no gradient.
        draw(s, x, y, size, bold, color, color, tabular);
    }

    /** Zeile mit vertikalem Farbverlauf oben→unten (bottomColor; == color:
     *  flach). Die Farbe wird pro Vertex gesetzt. */
    static void draw(String s, float x, float y, float size, boolean bold, int color,
            int bottomColor, boolean tabular) {
        // Empty text draws nothing and changes no GL state.
        if (s == null || s.isEmpty()) {
            return;
        }
        // globale Menü-Transparenz einrechnen
        int alpha = Gfx.alpha >= 1.0F ? color : MenuTheme.fade(color, Gfx.alpha);
        int alphaBottom = Gfx.alpha >= 1.0F ? bottomColor : MenuTheme.fade(bottomColor, Gfx.alpha);
        boolean graded = alphaBottom != alpha;
        // Checks only the top color's alpha, so a gradient whose top is nearly invisible is
        // skipped as a whole.
        if (alpha >>> 24 < 0x03) {
            return; // praktisch unsichtbar
        }
        size *= textScale(); // Layout wächst mit der Schrift mit
        Atlas reg = atlas(size, bold);
        if (reg == null) {
            // Atlas gescheitert → Spiel-FontRenderer
            SignalText.draw(Minecraft.func_71410_x().field_71466_p,
                    s, x, y, alpha, false);
            return;
        }

        // Layout below runs in atlas px and divides back by scl when emitting vertices.
        float scl = reg.px / size;
        // Grundlinie: Schrift liegt mittig im Zeilenfach
        float lh = size * 1.25F * scl;
        int baseline = Math.round(y * scl + (lh - (reg.ascent + reg.descent)) / 2.0F + reg.ascent);
        // Pen and baseline are whole atlas px, keeping glyphs on the atlas pixel grid.
        int pen = Math.round(x * scl);

        // Color codes replace only the RGB part; the top alpha stays ca for the whole string.
        int ca = alpha >>> 24;
        Atlas at = reg;
        int base = alpha & 0x00FFFFFF;
        int cur = base;
        int bb = alphaBottom & 0x00FFFFFF;
        int bba = alphaBottom >>> 24;
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        // Separate blend factors for color and alpha, with alpha blended onto the target as one
        // minus source alpha.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179118_c(); // Alpha-Test aus
        GlStateManager.func_179144_i(at.tex);

        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181709_i);

        // One quad per glyph into the current batch; a '§' code may end the batch and restart it
        // on another atlas.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) {
                // Farbcodes mitten im String: Farbe/Atlas wechseln
                i++;
                char k = Character.toLowerCase(s.charAt(i));
                // Hex codes 0..f index COLORS; other codes are resolved through SignalText, 'l'
                // switches to bold and 'r' restores the base color and weight.
                int idx = "0123456789abcdef".indexOf(k);
                Atlas nextAt = at;
                if (idx >= 0) {
                    // With a gradient, color codes affect only the top vertices; the bottom
                    // vertices keep the bottom color.
                    cur = COLORS[idx];
                    nextAt = reg;
                } else if (SignalText.isCode(k)) {
                    cur = SignalText.color(k) & 0x00FFFFFF;
                    nextAt = reg;
                } else if (k == 'l') {
                    // fett: Atlas wechseln
                    nextAt = atlas(size, true);
                } else if (k == 'r') {
                    cur = base;
                    nextAt = reg;
                }
                // Quads queued so far are drawn before binding the next texture, since one batch
                // uses one texture; if the bold atlas is unavailable, drawing stays on the current
                // atlas.
                if (nextAt != at && nextAt != null) {
                    t.func_78381_a();
                    at = nextAt;
                    GlStateManager.func_179144_i(at.tex);
                    wr.func_181668_a(7, DefaultVertexFormats.field_181709_i);
                }
                continue;
            }
            Glyph g = at.glyphs.get(c);
            boolean digit = tabular && c >= '0' && c <= '9';
            // Unknown chars leave a gap of half the font size, matching width().
            if (g == null) {
                pen += Math.round(size * scl * 0.5F);
                continue;
            }
            // Tabular digits are centered in the widest-digit cell.
            float off = digit ? (at.digit - g.adv) / 2.0F : 0.0F;
            // The cell starts pad px before the pen and pad px above the ascent line, because
            // padding is part of the quad.
            float gx = (pen + off - at.pad) / scl;
            float gy = (baseline - at.ascent - at.pad) / scl;
            float gw = g.w / scl;
            float gh = g.h / scl;
            int r = cur >> 16 & 0xFF;
            int gc = cur >> 8 & 0xFF;
            int b = cur & 0xFF;
            // Verlauf: untere Vertices in der unteren Farbe
            int lc = graded ? bb : cur;
            int la = graded ? bba : ca;
            // Vertices go bottom-left, bottom-right, top-right, top-left; the bottom pair takes
            // the bottom color and alpha.
            wr.func_181662_b(gx, gy + gh, 0.0D).func_181673_a(g.u0, g.v1)
                    .func_181669_b(lc >> 16 & 0xFF, lc >> 8 & 0xFF, lc & 0xFF, la)
                    .func_181675_d();
            wr.func_181662_b(gx + gw, gy + gh, 0.0D).func_181673_a(g.u1, g.v1)
                    .func_181669_b(lc >> 16 & 0xFF, lc >> 8 & 0xFF, lc & 0xFF, la)
                    .func_181675_d();
            wr.func_181662_b(gx + gw, gy, 0.0D).func_181673_a(g.u1, g.v0)
                    .func_181669_b(r, gc, b, ca)
                    .func_181675_d();
            wr.func_181662_b(gx, gy, 0.0D).func_181673_a(g.u0, g.v0)
                    .func_181669_b(r, gc, b, ca)
                    .func_181675_d();
            // Advances by the tabular digit cell or the glyph advance, never including padding.
            pen += digit ? at.digit : g.adv;
        }
        // Draws the last batch and leaves the GL color at opaque white for later draws.
        t.func_78381_a();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Text horizontal zentriert um {@code cx}. */
    static void center(String s, float cx, float y, float size, boolean bold, int color) {
        // Width is measured with the same size and weight as the draw, so centering uses the drawn
        // width.
        draw(s, cx - width(s, size, bold) / 2.0F, y, size, bold, color);
    }

    /**
     * Gesperrte Schrift: ein fetter Buchstabe nach dem anderen,
     * {@code tracking} × {@code size} Abstand dazwischen. Gibt die
     * Schreibbreite zurück.
     */
    static float tracked(String s, float x, float y, float size, int color, float tracking) {
        // Draws each char separately in bold and moves the pen by its width plus gap; e.g. "AB"
        // with 6 px chars, size 10, tracking 0.2 gives gap 2 and returns 16 - 2 = 14.
        float pen = x;
        float gap = size * tracking;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            draw(ch, pen, y, size, true, color);
            pen += width(ch, size, true) + gap;
        }
        // The gap after the last char is not counted; empty text returns 0.
        return pen - x - (s.isEmpty() ? 0 : gap);
    }

    /** Breite eines gesperrten Strings, OHNE zu zeichnen (für Zentrieren). */
    static float trackedWidth(String s, float size, float tracking) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += width(String.valueOf(s.charAt(i)), size, true);
        }
        // Same result as tracked() without drawing: chars plus one gap fewer than chars, e.g. 12 +
        // 1 * 2 = 14.
        return w + Math.max(0, s.length() - 1) * size * tracking;
    }

    // begrenzter LRU-Cache für wrap()
    private static final Map<String, List<String>> WRAPS =
            new LinkedHashMap<String, List<String>>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<String>> e) {
                    // Access order makes this an LRU; beyond 600 entries the least recently used
                    // entry is dropped. Callers get the cached list itself.
                    return size() > 600;
                }
            };

    /** Wort-Umbruch (mit \n-Absätzen) auf {@code maxW} Design-px. */
    static List<String> wrap(String s, float size, boolean bold, float maxW) {
        // Skala, Familie und Textskala gehören mit in den Key
        String key = s + '\0' + size + (bold ? 'b' : 'r') + Math.round(maxW * 4) + '\0'
                + Math.round(scale * 8.0F) + face + '\0'
                + Math.round(textScale() * 100.0F);
        // The key quantizes maxW to quarter px and scale to eighths, so tiny layout jitter still
        // hits the cache.
        List<String> out = WRAPS.get(key);
        if (out != null) {
            return out;
        }
        out = new ArrayList<>();
        // Each line break starts a new paragraph; String.split drops trailing empty paragraphs,
        // and empty text yields one empty line.
        for (String para : s.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                // Words are appended greedily; consecutive spaces yield empty words that join with
                // a single space.
                String cand = line.length() == 0 ? word : line + " " + word;
                if (width(cand, size, bold) <= maxW) {
                    line.setLength(0);
                    line.append(cand);
                    continue;
                }
                // The current line is flushed before a word that does not fit starts a new line.
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // Wort breiter als die Zeile: hart umbrechen, bevorzugt hinter
                // dem letzten "-", das noch in die Zeile passt
                String w = word;
                // Breaks a word wider than the whole line into pieces until the rest fits or only
                // one char remains.
                while (width(w, size, bold) > maxW && w.length() > 1) {
                    int cut = -1;
                    // Keeps the last hyphen, not at the end, whose prefix fits, so the piece is as
                    // long as possible.
                    for (int i = w.indexOf('-'); i >= 0 && i < w.length() - 1;
                            i = w.indexOf('-', i + 1)) {
                        if (width(w.substring(0, i + 1), size, bold) <= maxW) {
                            cut = i + 1;
                        }
                    }
                    // Without such a hyphen, the longest prefix that fits with an added "-" is
                    // taken, but at least one char; e.g. if "abc-" fits, "abcdefg" becomes "abc-"
                    // and "defg".
                    boolean hard = cut < 0;
                    if (hard) { // kein passender Bindestrich: Trennstrich anhängen
                        cut = w.length() - 1;
                        while (cut > 1
                                && width(w.substring(0, cut) + "-", size, bold) > maxW) {
                            cut--;
                        }
                    }
                    // A piece cut at an existing hyphen keeps that hyphen and gets no extra one.
                    out.add(hard ? w.substring(0, cut) + "-" : w.substring(0, cut));
                    w = w.substring(cut);
                }
                // The remainder starts the new line, so following words may still join it.
                line.append(w);
            }
            // Each paragraph ends with its current line, even if that line is empty.
            out.add(line.toString());
        }
        // The result is cached under the full key, including face and text scale, so a change in
        // either produces a new entry.
        WRAPS.put(key, out);
        return out;
    }
}
