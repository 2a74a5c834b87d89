/*
 * Renders text with an antialiased font by rasterising a character set once per pixel scale into a
 * white-on-alpha texture atlas, then drawing one textured quad per character. get and captions
 * create shared instances lazily; the first atlas() call builds and uploads an atlas, and any
 * failure marks that slot as failed so that callers get null from then on. atlas() drops every
 * atlas and the base font when the chosen face changes, then reuses or builds the atlas for the
 * current scale. width and drawRun read the same section-sign colour and bold codes, hand
 * characters missing from the atlas to the Minecraft font renderer, and may reuse a per-atlas
 * layout cache.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.general.PerformanceModules;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Glatte Schrift. Rastert den gewaehlten Schriftschnitt zu einem weissen Glyph-Atlas,
 * der im Schirm-Pixelmassstab entsteht, und zeichnet Zeichen fuer Zeichen. Zeichen
 * ohne Glyph im Atlas zeichnet die Minecraft-Schrift.
 */
public final class SmoothFont {

    /**
     * Extra characters appended after the 32..126 and 160..255 ranges when a TrueType atlas is
     * built; any that the font cannot display are skipped in the drawing pass of build.
     */
    private static final String EXTRA =
            "\u2013\u2014\u2026\u2022\u00B7\u2039\u203A\u00AB\u00BB\u201E\u201C\u201D\u2018\u2019"
                    + "\u2714\u2718\u2713\u2717\u25B2\u25BC\u25C0\u25B6\u25CF\u25CB\u25A0\u25A1\u25C6\u25C7\u2605\u2606"
                    + "\u26A0\u2620\u2726\u2716\u23F8\u2192\u2190\u2191\u2193\u2196\u2197\u2198\u2199"
                    + "\u2694\u2764\u2665\u271A\u272B\u272A\u26A1\u221E\u2248\u2264\u2265\u00D7\u00F7"
                    + "\u20AC\u2122\u00A9\u00AE\u00B0\u00B1\u00B2\u00B3\u00BD\u00BC\u00BE\u265B\u25C9\u231B\u21B3\u275A";

    /**
     * Sixteen full colours followed by sixteen shadow colours at index plus 16, filled by the
     * static block below and read by color.
     */
    private static final int[] COLORS = new int[32];

    static {
        for (int i = 0; i < 16; i++) {
            // Bit 3 of the index adds 85 to every channel, and bits 2, 1 and 0 add 170 to red,
            // green and blue. Index 6 gets red raised by 85: bits 0110 give r 170, g 170, b 0,
            // then red becomes 255, so the entry is 0xFFAA00.
            int j = ((i >> 3) & 1) * 85;
            int r = ((i >> 2) & 1) * 170 + j, g = ((i >> 1) & 1) * 170 + j, b = (i & 1) * 170 + j;
            if (i == 6) r += 85;
            COLORS[i] = (r << 16) | (g << 8) | b; // voll
            // Shadow entries divide each channel by four, e.g. 0xFFAA00 becomes 0x3F2A00.
            COLORS[16 + i] = ((r / 4) << 16) | ((g / 4) << 8) | (b / 4); // Schatten
        }
    }

    /** Standard-Schrifthoehe (px), falls die Messung des Schnitts scheitert. */
    private static final float EM = 9.6f;

    /**
     * Shared design-face instance created by get; once failed is set, get stops retrying and keeps
     * returning null.
     */
    private static SmoothFont instance;
    private static boolean failed;
    /** Eigenstaendige Beschriftungs-Schriften (Inter bzw. Kalam), unabhaengig vom Design-Schnitt. */
    private static final SmoothFont[] captions = new SmoothFont[2];
    /**
     * Failure flags indexed like captions: slot 0 for the non-handwriting face, slot 1 for
     * handwriting.
     */
    private static final boolean[] captionsFailed = new boolean[2];
    /** Fester Schnitt (z.B. "Inter") oder {@code null} = gewaehlter Design-Schnitt. */
    private final String fixedFace;
    /** Grundschrift (Pt 12); je Atlas-Massstab im passenden Punktmass abgeleitet. */
    private Font base;

    /**
     * Resolves a colour index 0..15 to RGB without alpha. Only indices 7, 8 and 15 are replaced by
     * menu theme colours, and only while themed() holds; their shadow quarters each channel of the
     * theme colour, the same rule as the table.
     */
    private static int color(int idx, boolean shadow) {
        int c = COLORS[idx];
        if ((idx != 7 && idx != 8 && idx != 15) || !themed()) return shadow ? COLORS[idx + 16] : c;
        // Grau, Dunkelgrau und Weiss folgen im Menue den Design-Farben
        int t = idx == 7 ? MenuTheme.muted
                : idx == 8 ? MenuTheme.mix(MenuTheme.off, MenuTheme.muted, 0.35f) : MenuTheme.TEXT;
        // Alpha is stripped so that callers can put their own alpha into the top byte.
        c = t & 0xFFFFFF;
        if (shadow) return (((c >> 16) & 0xFF) / 4 << 16) | (((c >> 8) & 0xFF) / 4 << 8) | ((c & 0xFF) / 4);
        return c;
    }

    /**
     * Theming needs an open screen that is not chat, with Render.hud off and Style.on() true; when
     * no screen is open it is false.
     */
    private static boolean themed() {
        GuiScreen s = Minecraft.func_71410_x().field_71462_r;
        return s != null && !Render.hud && !(s instanceof GuiChat) && Style.on();
    }

    /**
     * One atlas cell: UV corners, the quad size in atlas pixels (padding included for TrueType
     * glyphs), and the pen advance without padding.
     */
    private static final class Glyph {
        float u0, v0, u1, v1;   // Atlas-UVs
        int w, h;               // Quadgroesse (Atlas-Pixel)
        int advance;            // Vorschub (Atlas-Pixel)
    }

    /**
     * All glyphs rendered at one integer scale, with the GL texture name (-1 until uploaded), the
     * ascent and padding used to place quads, and a layout cache that reads glyphs from this
     * atlas's map.
     */
    private static final class Atlas {
        final int scale;
        final Map<Character, Glyph> glyphs = new HashMap<Character, Glyph>();
        final GlyphLayoutCache<Glyph> layouts;
        int texId = -1;
        int ascent, pad;
        Atlas(int scale) {
            this.scale = scale;
            // The cache gets glyph lookup and advance from this atlas, plus max(1, scale / 2), the
            // same bold step that width and drawRun add.
            layouts = new GlyphLayoutCache<Glyph>(new GlyphLayoutCache.Metrics<Glyph>() {
                public Glyph glyph(char c) { return glyphs.get(Character.valueOf(c)); }
                public int advance(Glyph g) { return g.advance; }
            }, Math.max(1, scale / 2));
        }
    }

    /**
     * Face name the current atlases and base font belong to; atlas() compares it with face() to
     * detect a change.
     */
    private String baseFace = "";
    /**
     * Point size at scale 1, measured in pickFont so that a capital H is 7 px tall; EM applies
     * until it is measured and whenever measuring fails.
     */
    private float em = EM;

    /**
     * Atlases keyed by scale 1..8; each owns a GL texture, which is deleted only when the face
     * changes.
     */
    private final Map<Integer, Atlas> atlases = new HashMap<Integer, Atlas>();

    /** Leert die Layout-Caches aller geladenen Schriften. */
    public static void clearLayoutCaches() {
        // Clears only instances that already exist; it never creates one.
        if (instance != null) instance.clearLayouts();
        for (SmoothFont c : captions) if (c != null) c.clearLayouts();
    }

    private void clearLayouts() {
        for (Atlas a : atlases.values()) a.layouts.clear();
    }

    private static GlyphLayoutCache.Layout<Glyph> layout(Atlas a, String text) {
        // Null when the performance setting disables the cache, which sends width and drawRun down
        // their per-character parsing path.
        return PerformanceModules.textLayoutCache() ? a.layouts.get(text) : null;
    }

    private SmoothFont() { this(null); }
    private SmoothFont(String fixedFace) { this.fixedFace = fixedFace; }

    /** Die glatte Schrift oder {@code null}, wenn sie nicht verfuegbar ist. */
    public static SmoothFont get() {
        // Creation is tried only once: on success the instance is kept, and on any Throwable
        // failed is set and every later call returns null.
        if (instance == null && !failed) {
            try {
                SmoothFont created = new SmoothFont();
                // Building the first atlas generates and uploads a GL texture, so this call needs
                // a current GL context.
                created.atlas(); // Baufehler jetzt statt mitten im Zeichnen
                instance = created;
            } catch (Throwable t) {
                failed = true;
                BwLog.LOG.warn("Glatte Schrift nicht verf\u00fcgbar, nutze Minecraft-Schrift: " + t);
            }
        }
        return instance;
    }

    /** Beschriftungs-Schrift (Inter). */
    public static SmoothFont captions() { return captions(false); }

    public static SmoothFont captions(boolean handwriting) {
        // Slot 0 holds Inter and slot 1 holds Kalam; each slot is created, and can fail, on its
        // own.
        int keyIndex = handwriting ? 1 : 0;
        if (captions[keyIndex] == null && !captionsFailed[keyIndex]) {
            try {
                SmoothFont created = new SmoothFont(handwriting ? "Kalam" : "Inter");
                created.atlas();
                captions[keyIndex] = created;
            } catch (Throwable t) {
                captionsFailed[keyIndex] = true;
                BwLog.LOG.warn("Songtext-Schrift nicht verf\u00fcgbar, nutze Minecraft-Schrift: " + t);
            }
        }
        return captions[keyIndex];
    }

    /**
     * Fixed-face instances ignore the design choice; the shared instance follows Design.font(), so
     * a design change takes effect at the next atlas() call.
     */
    private String face() { return fixedFace != null ? fixedFace : Design.font(); }

    /** bwclient-Schriftdateiname (ohne .ttf) fuer einen Design-Schriftnamen (z.B.
     * "DM Serif"); {@code null} fuer unbekannte/"Segoe UI" -> systemnaher Fallback. */
    public static String fileFor(String face) {
        if (face == null) return null;
        // Matches by prefix in FILES order, so the first entry that starts the face wins, e.g. "DM
        // Serif Display" maps to dmserif.
        for (String[] it : FILES) if (face.startsWith(it[0])) return it[1];
        return null;
    }

    /** Grundschrift passend zum gerade gewaehlten Design-Schnitt. */
    private Font pickFont() {
        // Kept until atlas() clears base on a face change.
        if (base != null) return base;
        String face = face(), file = fileFor(face);
        if (file != null) {
            try {
                // Reads the bundled TTF from the classpath; a missing resource leaves base null,
                // and a load error is logged, and in both cases the installed fonts below are
                // tried.
                InputStream in = SmoothFont.class.getResourceAsStream(
                        "/assets/bwclient/fonts/" + file + ".ttf");
                try {
                    if (in != null) base = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(12f);
                } finally { if (in != null) in.close(); }
            } catch (Exception e) { BwLog.LOG.warn("Schrift " + face + " nicht ladbar: " + e); }
        }
        if (base == null) {
            String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            // Tries installed families in this order by case-insensitive name, then the logical
            // SansSerif font, so base is never null afterwards.
            for (String want : new String[]{"Segoe UI", "Arial", "Helvetica"}) {
                for (String fam : families)
                    if (fam.equalsIgnoreCase(want)) { base = new Font(want, Font.PLAIN, 12); break; }
                if (base != null) break;
            }
            if (base == null) base = new Font("SansSerif", Font.PLAIN, 12);
        }
        try {
            FontRenderContext frc = new FontRenderContext(null, true, true);
            // Measures the visual height of H at 100 pt and picks the size at which H is 7 px,
            // e.g. a 70 px H gives em = 10; a height of 1 or less, or an exception, keeps the
            // default.
            Rectangle2D b = base.deriveFont(100f).createGlyphVector(frc, "H").getVisualBounds();
            em = b.getHeight() > 1 ? (float) (700.0 / b.getHeight()) : EM; // Hoehe 'H' = 7 px
        } catch (Exception e) { em = EM; }
        return base;
    }

    /** Atlas-Massstab aus der aktuellen Pixelgroesse (1..8). */
    private static int currentScale() {
        // The inverse of the pixel size, rounded and clamped, e.g. a pixel of 0.5 gives scale 2
        // and 0.1 gives 10, clamped to 8.
        float p = Render.pixel();
        return Math.max(1, Math.min(8, Math.round(1f / p)));
    }

    private Atlas atlas() {
        // On a face change every atlas texture is deleted and the map is cleared, so glyph metrics
        // from two faces never mix.
        if (!face().equals(baseFace)) { // Design-Schnitt gewechselt -> Atlanten neu
            for (Atlas old : atlases.values())
                if (old.texId >= 0) GL11.glDeleteTextures(old.texId);
            atlases.clear();
            base = null; // neuen Grundschnitt laden
            baseFace = face();
        }
        // One atlas per scale is built when first needed and reused after that.
        int s = currentScale();
        Atlas a = atlases.get(s);
        if (a == null) { a = build(s); atlases.put(s, a); }
        return a;
    }

    private Atlas build(int s) {
        // Only the shared design instance switches to GeoFont; fixed caption faces always
        // rasterise their TrueType font.
        if (fixedFace == null && GeoFont.active()) return buildGeo(s); // Block-/Linien-Schrift
        Atlas a = new Atlas(s);
        // The point size is em times scale, so one atlas pixel equals 1/scale of a screen unit.
        Font font = pickFont().deriveFont(em * s);
        StringBuilder sb = new StringBuilder();
        for (char c = 32; c < 127; c++) sb.append(c);
        for (char c = 160; c <= 255; c++) sb.append(c);
        sb.append(EXTRA);

        // A 1x1 image supplies a Graphics2D for metrics only; this first pass counts rows to size
        // the atlas before anything is drawn.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = probe.createGraphics();
        setup(g2, font);
        FontMetrics fm = g2.getFontMetrics();
        a.ascent = fm.getAscent();
        // Each glyph gets padding of at least 2 atlas pixels on each side; a column gap and a
        // half-height row gap further separate the cells.
        a.pad = Math.max(2, s);
        int rowH = fm.getHeight() + a.pad * 2;
        int rowGap = Math.max(1, fm.getHeight() / 2), colGap = 1 + a.pad;
        // Width grows in steps of 1024 with scale: scales 1 and 2 give 1024, 3 and 4 give 2048,
        // and 7 and 8 give 4096.
        int atlasW = 1024 * Math.max(1, (s + 1) / 2);
        int x = 0, atlasH = 1, h = 0;
        // Counts rows with the same wrap rule as the drawing pass; atlasH starts at 1 for the
        // first row.
        for (int i = 0; i < sb.length(); i++) {
            int w = fm.charWidth(sb.charAt(i)) + a.pad * 2;
            if (x + w >= atlasW) { x = 0; atlasH++; }
            x += w + colGap;
        }
        g2.dispose();

        // Rows times row height plus gap, plus one pixel, e.g. 3 rows with rowH 20 and gap 7 give
        // 82.
        atlasH = atlasH * (rowH + rowGap) + 1;
        BufferedImage img = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setup(g, font);
        g.setColor(Color.WHITE);
        x = 0; h = 0;
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // Characters the font cannot display get no Glyph, so width and drawRun hand them to
            // the Minecraft font.
            if (!font.canDisplay(c)) continue;
            int adv = fm.charWidth(c), w = adv + a.pad * 2;
            if (x + w >= atlasW) { x = 0; h += rowH + rowGap; }
            // The baseline sits pad plus ascent below the cell top; drawRun's top calculation
            // relies on this.
            g.drawString(String.valueOf(c), x + a.pad, h + a.pad + a.ascent);
            Glyph gl = new Glyph();
            // The quad spans the padded width and the full row height, while advance is the
            // unpadded width that moves the pen.
            gl.w = w; gl.h = rowH; gl.advance = adv;
            gl.u0 = (float) x / atlasW; gl.v0 = (float) h / atlasH;
            gl.u1 = (float) (x + w) / atlasW; gl.v1 = (float) (h + rowH) / atlasH;
            a.glyphs.put(c, gl);
            x += w + colGap;
        }
        g.dispose();

        // Farbkanaele auf Weiss, Deckung bleibt im Alpha: die Vertexfarbe tintet voll.
        int[] px = img.getRGB(0, 0, atlasW, atlasH, null, 0, atlasW);
        for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFF000000) | 0x00FFFFFF;
        img.setRGB(0, 0, atlasW, atlasH, px, 0, atlasW);

        a.texId = GL11.glGenTextures();
        // Uploaded with blur true, whereas the GeoFont atlas passes false.
        uploadAtlas(a.texId, img, true);
        return a;
    }

    /** Atlas fuer die Block-/Linien-Schrift ({@link GeoFont}). */
    private static Atlas buildGeo(int s) {
        Atlas a = new Atlas(s);
        // Each GeoFont glyph is an 8 by 8 grid scaled by s, and cells are one pixel apart, e.g. at
        // scale 2 a cell is 17 px wide and a row holds 1024 / 17 = 60 cells.
        int cw = 8 * s, ch = 8 * s; // 8-Raster
        a.ascent = 7 * s; // Hoehe ueber der Grundlinie
        a.pad = 0;
        String cs = GeoFont.chars();
        int atlasW = 1024, cellW = cw + 1, cellH = ch + 1;
        int perRow = atlasW / cellW;
        // Ceiling division for the row count, with at least one row even for an empty character
        // set.
        int rows = Math.max(1, (cs.length() + perRow - 1) / perRow);
        int atlasH = rows * cellH;
        BufferedImage img = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < cs.length(); i++) {
            char c = cs.charAt(i);
            BufferedImage g = GeoFont.glyph(c, cw, false);
            int x = (i % perRow) * cellW, y = (i / perRow) * cellH;
            // gw also sets the quad width and the right UV, so a clamped glyph draws narrower.
            int gw = Math.min(g.getWidth(), atlasW - x); // nie ueber den Atlasrand schreiben
            img.setRGB(x, y, gw, g.getHeight(), g.getRGB(0, 0, gw, g.getHeight(), null, 0, gw), 0, gw);
            Glyph gl = new Glyph();
            gl.w = gw; gl.h = cw;
            // The advance comes from GeoFont in grid units times scale, not from the glyph image
            // width.
            gl.advance = GeoFont.advance(c) * s;
            gl.u0 = (float) x / atlasW; gl.v0 = (float) y / atlasH;
            gl.u1 = (float) (x + gw) / atlasW; gl.v1 = (float) (y + ch) / atlasH;
            a.glyphs.put(c, gl);
        }
        a.texId = GL11.glGenTextures();
        uploadAtlas(a.texId, img, false);
        return a;
    }

    /**
     * Both helpers pass the same value to GlStateManager and to a direct GL call; uploadAtlas and
     * draw use them to save and restore state.
     */
    private static void textureUnit(int tex) {
        GlStateManager.func_179138_g(tex);
        OpenGlHelper.func_77473_a(tex);
    }

    private static void bindTexture(int tex) {
        GlStateManager.func_179144_i(tex);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
    }

    /** Laedt den Atlas hoch und stellt Textureinheit und Bindung danach wieder her. */
    private static void uploadAtlas(int texture, BufferedImage image, boolean blur) {
        // Saves the active unit, switches to OpenGlHelper.field_77478_a and saves that unit's
        // binding; the finally block restores them in reverse order even if the upload throws.
        int savedUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        textureUnit(OpenGlHelper.field_77478_a);
        int savedTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            TextureUtil.func_110989_a(texture, image, blur, false);
        } finally {
            bindTexture(savedTexture);
            textureUnit(savedUnit);
        }
    }

    /**
     * Both passes of build, and captionPoints, use these hints, so metrics measured on the probe
     * match what is drawn; fractional metrics stay off.
     */
    private static void setup(Graphics2D g, Font font) {
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Width in screen units: atlas advances divided by scale, plus the Minecraft widths of
     * characters that have no glyph.
     */
    public float width(String s) {
        if (s == null) return 0;
        Atlas a = atlas();
        GlyphLayoutCache.Layout<Glyph> cached = layout(a, s);
        // The cached path adds the Minecraft widths of the layout's fallback characters to its
        // stored atlas width.
        if (cached != null) {
            float fonts = 0; FontRenderer fr = Minecraft.func_71410_x().field_71466_p;
            for (int index = 0; index < cached.fallbackCount; index++) fonts += fr.func_78263_a(cached.fallback[index]);
            return (float) cached.width / a.scale + fonts;
        }
        int w = 0; float mcW = 0; boolean bold = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A section sign and the following code are skipped: l turns bold on, and r, a hex
            // digit or a SignalText code turns it off. A trailing section sign with nothing after
            // it is measured as a character.
            if (c == '\u00a7' && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || SignalText.isCode(code) || "0123456789abcdef".indexOf(code) >= 0) bold = false;
                continue;
            }
            Glyph g = a.glyphs.get(Character.valueOf(c));
            // Bold adds max(1, scale / 2) atlas pixels per glyph, the same step drawRun uses; e.g.
            // bold "ab" at scale 4 with advances 20 and 22 gives (20 + 2 + 22 + 2) / 4 = 11.5.
            if (g != null) w += g.advance + (bold ? Math.max(1, a.scale / 2) : 0);
            else mcW += Minecraft.func_71410_x().field_71466_p.func_78263_a(c);
        }
        return (float) w / a.scale + mcW;
    }

    /** {@code color} inklusive Deckkraft. */
    public void draw(String s, float x, float y, int color, boolean shadow) {
        // Null or empty text returns before any GL state is touched.
        if (s == null || s.isEmpty()) return;
        // Textureinheit, Bindung und Texturierung sichern; im finally wiederhergestellt.
        int savedUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        textureUnit(OpenGlHelper.field_77478_a);
        int savedTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean textured = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        try {
            GlStateManager.func_179098_w();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            Atlas a = atlas();
            if (shadow) {
                // The shadow offset is one screen unit for GeoFont; otherwise it is half a unit
                // rounded to whole atlas pixels, e.g. scale 3 gives round(1.5) = 2 pixels, which
                // is 2/3 of a unit.
                float drop = fixedFace == null && GeoFont.active()
                        ? 1f : (float) Math.max(1, Math.round(a.scale * 0.5f)) / a.scale;
                // The shadow run keeps 75% of the alpha, e.g. 255 becomes 191, with the same RGB;
                // drawRun darkens that RGB.
                int sa = Math.round((color >>> 24 & 0xFF) * 0.75f);
                drawRun(a, s, x + drop, y + drop, (sa << 24) | (color & 0xFFFFFF), true);
            }
            drawRun(a, s, x, y, color, false);
        } finally {
            // Restores the binding, then the texture enable state, and last the active unit, the
            // reverse of the save order.
            bindTexture(savedTexture);
            if (textured) {
                GlStateManager.func_179098_w();
                GL11.glEnable(GL11.GL_TEXTURE_2D);
            } else {
                GlStateManager.func_179090_x();
                GL11.glDisable(GL11.GL_TEXTURE_2D);
            }
            textureUnit(savedUnit);
        }
    }

    /** Rastert einen einzeiligen Text und liefert bis zu {@code limit} gleichmaessig
     *  verteilte Punkte (x, y) auf den Glyphen, relativ zur Textposition. */
    public float[] captionPoints(String text, int limit) {
        Atlas a = atlas();
        // Five screen units of padding on each side; glyphs are drawn with their baseline at pad
        // plus 7 units, matching the 7 px height of H.
        int s = a.scale, pad = 5 * s;
        int width = Math.max(1, (int) Math.ceil(width(text) * s) + pad * 2);
        int height = 24 * s;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            Font font = pickFont().deriveFont(em * s);
            setup(g, font);
            g.setColor(Color.WHITE);
            int x = pad;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                Glyph glyph = a.glyphs.get(Character.valueOf(c));
                if (glyph != null) {
                    g.drawString(String.valueOf(c), x, pad + 7 * s);
                    x += glyph.advance;
                    continue;
                }
                FontRenderer fr = Minecraft.func_71410_x().field_71466_p;
                // Characters without a glyph are not drawn but still move x by their Minecraft
                // width times scale.
                x += fr.func_78263_a(c) * s;
            }
        } finally {
            g.dispose();
        }

        // Samples are 0.8 units apart, rounded, and at least 2 pixels apart; a sample counts when
        // its alpha exceeds 90.
        int step = Math.max(2, Math.round(s * .8f));
        int population = 0;
        for (int y = 0; y < height; y += step)
            for (int px = 0; px < width; px += step) if ((img.getRGB(px, y) >>> 24) > 90) population++;
        // stride spreads the points evenly: e.g. 250 opaque samples with limit 100 give stride 3,
        // so every third sample is kept, 84 points in all.
        int stride = Math.max(1, (int) Math.ceil(population / (double) Math.max(1, limit)));
        int seen = 0, used = 0;
        float[] out = new float[Math.min(population, limit) * 2];
        for (int y = 0; y < height; y += step)
            for (int px = 0; px < width; px += step) {
                if ((img.getRGB(px, y) >>> 24) <= 90 || seen++ % stride != 0 || used >= out.length) continue;
                out[used++] = (px - pad) / (float) s;
                out[used++] = (y - pad) / (float) s;
            }
        // Trimmed to the floats actually written; coordinates are in screen units relative to the
        // text position.
        return Arrays.copyOf(out, used);
    }

    /**
     * Zeichnet einen einzeiligen Lauf mit Farb- und Fettcodes.
     */
    private void drawRun(Atlas a, String s, float x, float y, int color, boolean shadow) {
        // An alpha of 1% or less counts as fully opaque, so colours passed without an alpha byte
        // still show.
        float al = ((color >>> 24) & 0xFF) / 255f;
        if (al <= .01f) al = 1f;
        int sc = a.scale;
        // Schatten = dunkle Variante der Grundfarbe; § r setzt auf sie zurueck.
        int base = shadow ? (color & 0xFCFCFC) >> 2 : (color & 0xFFFFFF), cur = base;
        boolean bold = false;
        int pen = Math.round(x * sc); // Vorschub in Atlas-Pixeln

        // Cached layouts place glyphs at x0 plus stored offsets, instead of using pen.
        int x0 = pen;
        GlyphLayoutCache.Layout<Glyph> cached = layout(a, s);

        // With a cached layout, cur is recomputed only when a character's colour code differs from
        // the previous one.
        char currentColorCode = '\uffff';

        // Oberkante der Quads: Grundlinie bei y + 7, auf Atlas-Pixel gerundet.
        float top = (float) (Math.round((y + 7f) * sc) - a.ascent - a.pad) / sc;

        // Texturing and blending are set up and the atlas is bound once; all quads go into one
        // Tessellator batch with position, UV and colour per vertex.
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179118_c();
        bindTexture(a.texId);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181709_i);

        float mcExtra = 0;
        // Section codes are parsed only on the uncached path; cached characters already carry
        // their own bold flag and colour code.
        int codeCount = cached != null ? cached.count : s.length();
        for (int i = 0; i < codeCount; i++) {
            char c = cached != null ? cached.characters[i] : s.charAt(i);
            if (cached == null && c == '\u00a7' && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(++i));
                int ci = "0123456789abcdef".indexOf(code);
                // A hex digit selects the palette colour (theme-aware and shadowed when needed)
                // and clears bold.
                if (ci >= 0) { cur = color(ci, shadow); bold = false; }
                else if (SignalText.isCode(code)) {
                    cur = SignalText.color(code) & 0xffffff;
                    if (shadow) cur = (cur & 0xFCFCFC) >> 2;
                    bold = false;
                }
                else if (code == 'l') bold = true;
                else if (code == 'r') { cur = base; bold = false; }
                continue;
            }
            Glyph g = cached == null ? a.glyphs.get(Character.valueOf(c)) : cached.glyph(i);
            if (cached != null) {
                bold = cached.bold[i];
                char code = cached.colors[i];
                if (code != currentColorCode) {
                    int ci = "0123456789abcdef".indexOf(code);
                    // Code '\0' means the run's base colour; hex digits go through color, other
                    // codes through SignalText, darkened for the shadow run.
                    cur = code == '\0' ? base : ci >= 0 ? color(ci, shadow) : SignalText.color(code) & 0xffffff;
                    if (code != '\0' && ci < 0 && shadow) cur = (cur & 0xFCFCFC) >> 2;
                    currentColorCode = code;
                }
            }
            // mcExtra shifts later glyphs by the widths of fallback characters already drawn,
            // because pen counts only atlas advances.
            float gx = (float) (cached != null ? x0 + cached.offsets[i] : pen) / sc + mcExtra;
            if (g == null) {
                // Kein Glyph im Atlas -> Minecraft-Schrift. Den offenen Tessellator-Zug
                // abschliessen, das Zeichen zeichnen, danach den Zug neu oeffnen.
                t.func_78381_a();
                FontRenderer fr = Minecraft.func_71410_x().field_71466_p;
                // Drawn with the run's alpha and current colour and without its own shadow; the
                // shadow run draws its own darkened copy.
                fr.func_175065_a(String.valueOf(c), gx, y, (Math.round(al * 255f) << 24) | cur, false);
                mcExtra += fr.func_78263_a(c);
                // Texturing, blending and the atlas binding are set again before the batch
                // reopens, because the Minecraft renderer ran in between.
                GlStateManager.func_179098_w();
                GlStateManager.func_179147_l();
                GlStateManager.func_179118_c();
                bindTexture(a.texId);
                wr.func_181668_a(7, DefaultVertexFormats.field_181709_i);
            } else {
                int cr = (cur >> 16) & 0xFF, cg = (cur >> 8) & 0xFF, cb = cur & 0xFF;
                int ca = Math.round(al * 255f);
                // Quad um den Glyph-Rand (pad) nach links versetzt.
                float px = gx - (float) a.pad / sc, w = (float) g.w / sc, h = (float) g.h / sc;
                int boldPx = Math.max(1, sc / 2);
                // Bold draws the quad twice, the second time shifted right by max(1, scale / 2)
                // atlas pixels, e.g. 2 pixels at scale 4, which is half a unit.
                for (int pass = 0; pass < (bold ? 2 : 1); pass++) {
                    float offset = pass * (float) boldPx / sc;
                    wr.func_181662_b(px + offset, top + h, 0).func_181673_a(g.u0, g.v1)
                            .func_181669_b(cr, cg, cb, ca).func_181675_d();
                    wr.func_181662_b(px + offset + w, top + h, 0).func_181673_a(g.u1, g.v1)
                            .func_181669_b(cr, cg, cb, ca).func_181675_d();
                    wr.func_181662_b(px + offset + w, top, 0).func_181673_a(g.u1, g.v0)
                            .func_181669_b(cr, cg, cb, ca).func_181675_d();
                    wr.func_181662_b(px + offset, top, 0).func_181673_a(g.u0, g.v0)
                            .func_181669_b(cr, cg, cb, ca).func_181675_d();
                }
                // Bold also widens the advance by the same step, matching width().
                pen += g.advance + (bold ? boldPx : 0);
            }
        }
        // Draws the remaining quads, then leaves the draw colour set to opaque white.
        t.func_78381_a();

        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    // Design-Schriftname (Praefix) -> Schriftdatei unter /assets/bwclient/fonts/
    private static final String[][] FILES = {
            {"Inter", "inter"}, {"Kalam", "kalam"}, {"Poppins", "poppins"},
            {"Montserrat", "montserrat"}, {"Crimson Pro", "crimsonpro"}, {"Fredoka", "fredoka"},
            {"Exo 2", "exo2"}, {"Nunito", "nunito"}, {"Barlow", "barlow"},
            {"Varela Round", "varela"}, {"M PLUS Rounded", "mplusrounded"},
            {"Chakra Petch", "chakrapetch"}, {"DM Serif", "dmserif"},
            {"Share Tech Mono", "sharetechmono"}, {"Oswald", "oswald"},
            {"Josefin Sans", "josefin"}, {"Space Grotesk", "spacegrotesk"},
            {"Lora", "lora"}};

}
