/*
 * Turns a crest described in JSON into a textured quad. draw looks up or builds a GL texture for
 * each JSON string. upload parses the JSON and rasterises it with render or renderFrame, and both
 * build their outlines with the path parser from the shape, symbol and colour tables filled in the
 * static block. Drawing happens in a 200 by 240 unit space scaled by S onto a 600 by 720 image, so
 * the texture keeps the 1.2 height-to-width ratio that draw uses for its quad. draw needs a
 * current GL context, while render and debugWrite use only Java2D.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/**
 * Zeichnet das Clan-Wappen offline (kein Netzwerk) als OpenGL-Textur. Die
 * SVG-Pfade werden von einem kleinen generischen Pfad-Parser uebersetzt und
 * mit Java2D gefuellt.
 */
public final class ClanCrest {

    /**
     * Shield outlines as path strings in the 200 by 240 unit crest space, keyed by the JSON value
     * "form"; render and renderFrame fall back to "klassisch" for unknown keys.
     */
    private static final Map<String, String> FORMS = new HashMap<>();
    /**
     * Symbol outlines on a 24-unit grid, keyed by "symbol"; render stretches them to 90 units and
     * only strokes them, never fills.
     */
    private static final Map<String, String> SYMBOLS = new HashMap<>();
    /**
     * Each entry holds two RGB values: index 0 is the base fill, index 1 the second colour used by
     * the "teilung" partitions; unknown "farbe" values fall back to "Ascend".
     */
    private static final Map<String, int[]> COLORS = new HashMap<>();
    /** Wappen-JSON -> GL-Textur (LRU, max. 16 Eintraege) */
    private static final Map<String, Integer> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Loaded once on first use by font() and then reused for every tag.
     */
    private static Font font;

    /**
     * 200 by 240 units times 3 gives the 600 by 720 pixel images that render and renderFrame
     * allocate.
     */
    private static final int S = 3; // Superscale -> scharfe Kanten beim Skalieren

    static {
        // Schildformen
        FORMS.put("klassisch", "M20 14 H180 V100 C180 160 140 196 100 214 C60 196 20 160 20 100 Z");
        // The end point lies 0.1 left of the start, so the arc parser sees a non-zero chord and,
        // with both flags set, draws an almost full circle of radius 92.
        FORMS.put("rund", "M100 14 A92 92 0 1 1 99.9 14 Z");
        FORMS.put("hexagon", "M100 10 L184 58 L184 154 L100 202 L16 154 L16 58 Z");
        FORMS.put("drachen", "M100 10 L178 50 L160 150 L100 216 L40 150 L22 50 Z");
        FORMS.put("banner", "M30 10 H170 V200 L100 168 L30 200 Z");
        FORMS.put("turm",
                "M20 30 H50 V14 H80 V30 H120 V14 H150 V30 H180 V120 C180 170 140 200 100 214 C60 200 20 170 20 120 Z");

        // Symbole im 24er-Raster
        SYMBOLS.put("sword", "M19 3l2 2-11 11-2-2z M7 13l4 4 M5 15l4 4 M4 20l3-3");
        SYMBOLS.put("bed", "M3 18V8 M3 13h18v5 M21 18v-3 M6 13v-2a2 2 0 0 1 2-2h2a2 2 0 0 1 2 2v2");
        SYMBOLS.put("flame", "M12 3c1 4 6 6 6 11a6 6 0 0 1-12 0c0-3 2-4 2-6 1 2 2 2 3 2-1-3 0-5 1-7z");
        SYMBOLS.put("crown", "M4 17l2-10 4 5 2-7 2 7 4-5 2 10z M4 20h16");
        SYMBOLS.put("bolt", "M13 3L5 13h6l-1 8 8-10h-6z");
        SYMBOLS.put("gem", "M6 4h12l3 5-9 11L3 9z M3 9h18 M9 4l3 16 3-16");
        SYMBOLS.put("tower", "M8 21V7h8v14 M6 7h12 M6 7V4h2v2h2V4h4v2h2V4h2v3 M11 21v-4h2v4");
        SYMBOLS.put("bow", "M6 3c8 3 12 7 15 15 M6 3l15 15 M3 21l9-9 M3 21h4 M3 21v-4");
        SYMBOLS.put("golem", "M8 3h8v6H8z M5 9h14v8H5z M8 17v4 M16 17v4 M10 6h.01 M14 6h.01");
        SYMBOLS.put("planet", "M12 6.5a5.5 5.5 0 1 0 0.01 0 M3 15c-1 2 1 3 5 2s9-4 11-7 1-4-2-3");
        SYMBOLS.put("stars",
                "M8 3l1.5 4.5L14 9l-4.5 1.5L8 15l-1.5-4.5L2 9l4.5-1.5z M17 13l1 3 3 1-3 1-1 3-1-3-3-1 3-1z");
        SYMBOLS.put("moon", "M19 14A8 8 0 1 1 10 5a6 6 0 0 0 9 9z");
        SYMBOLS.put("fireball", "M14 10a4 4 0 1 1-0.01 0 M10 13L3 20 M9 10L4 12 M13 15l-2 5");
        SYMBOLS.put("tnt", "M5 8h14v12H5z M5 12h14 M5 16h14 M12 8V5 M12 5l2-2");
        SYMBOLS.put("shield", "M12 3l8 3v6c0 5-4 8-8 9-4-1-8-4-8-9V6z");
        SYMBOLS.put("double", "M14 3l2 2-8 8-2-2z M18 7l2 2-8 8-2-2z M3 19l3-3 M7 21l3-3");

        // Farbpaare: Grundfarbe, Zweitfarbe
        COLORS.put("Ascend", new int[]{0x2F6FDE, 0x7FD8FF});
        // Only the first colour of each pair is used outside the partitions, as the base fill and
        // the inner line of the "doppelt" frame.
        COLORS.put("Lila", new int[]{0x6E2F8F, 0xB866E0});
        COLORS.put("Feuer", new int[]{0xB91C1C, 0xF97316});
        COLORS.put("Wald", new int[]{0x166534, 0x4ADE80});
        COLORS.put("Gold", new int[]{0x92400E, 0xF2C14E});
        COLORS.put("Nacht", new int[]{0x111827, 0x4B5563});
        COLORS.put("Eis", new int[]{0x0E7490, 0xBDE8FF});
        COLORS.put("Rose", new int[]{0x9D174D, 0xF472B6});
        COLORS.put("Smaragd", new int[]{0x065F46, 0x34D399});
        COLORS.put("Asche", new int[]{0x3F3F46, 0xA1A1AA});
    }

    private ClanCrest() {
    }

    /** Zeichnet das Wappen mit linker oberer Ecke an (x,y) und Breite w. */
    public static void draw(String json, float x, float y, float w) {
        // Null or empty input draws nothing and never touches the cache.
        if (json == null || json.isEmpty())
            return;
        // The raw JSON string is the key, so two strings that differ only in spacing or key order
        // get separate textures.
        Integer tex = CACHE.get(json);
        if (tex == null) {
            // A failed upload returns -1, and that value is cached too, so broken JSON is parsed
            // once and not again on every frame.
            tex = upload(json);
            CACHE.put(json, tex);
            // The map is in access order, so the first entry is the least recently drawn one; the
            // check runs only after an insert, which keeps the size at 16.
            if (CACHE.size() > 16) {
                // aeltesten Eintrag raus + GPU-Textur frei
                Iterator<Map.Entry<String, Integer>> it = CACHE.entrySet().iterator();
                Map.Entry<String, Integer> old = it.next();
                // Entries holding -1 have no GL texture, so only real ids are deleted.
                if (old.getValue() >= 0)
                    GL11.glDeleteTextures(old.getValue().intValue());
                it.remove();
            }
        }
        // A cached failure marker skips all drawing.
        if (tex < 0)
            return;

        // Matches the 600:720 image ratio, e.g. w = 50 gives a 60-unit tall quad.
        float h = w * 1.2f;
        net.minecraft.client.renderer.GlStateManager.func_179147_l();
        net.minecraft.client.renderer.GlStateManager.func_179098_w();
        net.minecraft.client.renderer.GlStateManager.func_179120_a(770, 771, 1, 771);
        // Sets an opaque white tint so the texture shows its own colours; the frame pass below
        // changes this and resets it afterwards.
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
        net.minecraft.client.renderer.GlStateManager.func_179144_i(tex.intValue());

        net.minecraft.client.renderer.Tessellator t = net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181707_g);
        // Corners go bottom-left, bottom-right, top-right, top-left, each paired with the texture
        // corner of the same side, so the image appears upright.
        wr.func_181662_b(x, y + h, 0).func_181673_a(0, 1).func_181675_d();
        wr.func_181662_b(x + w, y + h, 0).func_181673_a(1, 1).func_181675_d();
        wr.func_181662_b(x + w, y, 0).func_181673_a(1, 0).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181675_d();
        t.func_78381_a();

        // bewegter Rahmen-Multiplikator: seine Farben wandern, der Rahmen strahlt
        if (json.contains("\"animiert\":true")) {
            // The frame texture is cached under the JSON plus a suffix, so an animated crest takes
            // two of the 16 slots, and the same eviction as above applies.
            Integer frame = CACHE.get(json + "#rahmen");
            if (frame == null) {
                frame = upload(json, true);
                CACHE.put(json + "#rahmen", frame);
                if (CACHE.size() > 16) {
                    // aeltesten Eintrag raus + GPU-Textur frei
                    Iterator<Map.Entry<String, Integer>> it = CACHE.entrySet().iterator();
                    Map.Entry<String, Integer> old = it.next();
                    if (old.getValue() >= 0)
                        GL11.glDeleteTextures(old.getValue().intValue());
                    it.remove();
                }
            }
            // Drawn after the crest with the same four corners, so the white outline from
            // renderFrame lies on top and takes its colour only from the tint.
            if (frame >= 0) {
                // Barrierefreiheit: ohne Bewegung steht der Ton fest und blinkt nicht
                boolean calm = de.dranetor.client.module.Accessibility.REDUCE_MOTION.get().booleanValue();
                // The phase runs from 0 to 1 once every 4000 ms, e.g. 1000 ms gives 0.25; with
                // reduced motion it stays at 0.
                float ph = calm ? 0f : (System.currentTimeMillis() % 4000L) / 4000f;
                java.awt.Color rc = java.awt.Color.getHSBColor(ph, 0.55f, 1f);
                // The alpha swings between 0.1 and 0.8, e.g. phase 0.25 gives 0.45 + 0.35 = 0.8;
                // with reduced motion it stays at 0.6.
                float pulse = calm ? 0.6f : 0.45f + 0.35f * (float) Math.sin(ph * Math.PI * 2);
                net.minecraft.client.renderer.GlStateManager.func_179131_c(rc.getRed() / 255f, rc.getGreen() / 255f,
                        rc.getBlue() / 255f, pulse);
                net.minecraft.client.renderer.GlStateManager.func_179144_i(frame.intValue());
                wr.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181707_g);
                wr.func_181662_b(x, y + h, 0).func_181673_a(0, 1).func_181675_d();
                wr.func_181662_b(x + w, y + h, 0).func_181673_a(1, 1).func_181675_d();
                wr.func_181662_b(x + w, y, 0).func_181673_a(1, 0).func_181675_d();
                wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181675_d();
                t.func_78381_a();
                // Restores the white tint so later drawing is not coloured by the frame hue.
                net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
            }
        }
    }

    private static int upload(String json) {
        return upload(json, false);
    }

    /**
     * Any exception from parsing, rendering or the texture upload is logged and turned into -1,
     * the value draw treats as "nothing to draw".
     */
    private static int upload(String json, boolean frameOnly) {
        try {
            JsonObject c = new JsonParser().parse(json).getAsJsonObject();
            BufferedImage img = frameOnly ? renderFrame(c) : render(c);
            // The new id is handed to TextureUtil together with the image; the id is what gets
            // cached and later deleted on eviction.
            int gl = GL11.glGenTextures();
            net.minecraft.client.renderer.texture.TextureUtil.func_110989_a(gl, img, true, false);
            return gl;
        } catch (Exception e) {
            de.dranetor.client.core.BwLog.LOG.warn("Clan-Wappen nicht zeichenbar: " + e);
        }
        return -1;
    }

    /**
     * Missing keys and JSON null both give "", which every table lookup treats as unknown and
     * every switch as no match; a non-primitive value makes getAsString throw, and upload catches
     * that.
     */
    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Wappen -> BufferedImage */
    public static BufferedImage render(JsonObject c) {
        // Unknown or missing forms use "klassisch" rather than failing, so each crest gets an
        // outline.
        String form = FORMS.containsKey(s(c, "form")) ? FORMS.get(s(c, "form")) : FORMS.get("klassisch");
        int[] col = COLORS.containsKey(s(c, "farbe")) ? COLORS.get(s(c, "farbe")) : COLORS.get("Ascend");
        Color c1 = new Color(col[0]), c2 = new Color(col[1]);

        // All coordinates below are in crest units; the scale by S turns them into pixels.
        BufferedImage im = new BufferedImage(600, 720, BufferedImage.TYPE_INT_ARGB);
        // (wird unten auf S skaliert)
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.scale(S, S);

        Shape shape = path(form);
        // weicher Schlagschatten
        g.setColor(new Color(0, 0, 0, 70));
        // The shadow is the unclipped shape moved 3 units down, drawn before the clip so it shows
        // only below the edge.
        g.fill(AffineTransform.getTranslateInstance(0, 3).createTransformedShape(shape));
        // Everything up to the clip reset stays inside the shield, so the rectangles below can
        // overshoot the outline.
        g.setClip(shape);

        // Grundflaeche
        g.setColor(c1);
        // 220 by 240 covers every form, so the whole shield starts in the base colour.
        g.fillRect(0, 0, 220, 240);
        g.setColor(c2);
        // gespalten colours the right half from x = 100, geteilt the lower part from y = 110,
        // schraeg the triangle above the diagonal from (0,0) to (220,230), and geviert the
        // top-right and bottom-left quarters; any other value leaves the shield plain.
        switch (s(c, "teilung")) {
            case "gespalten" -> g.fillRect(100, 0, 120, 230);
            case "geteilt" -> g.fillRect(0, 110, 220, 130);
            case "schraeg" -> g.fill(path("M0 0 L220 230 L220 0 Z"));
            case "sparren" -> g.fill(path("M0 170 L100 70 L200 170 L200 230 L170 230 L100 130 L30 230 L0 230 Z"));
            case "geviert" -> {
                g.fillRect(100, 0, 120, 110);
                g.fillRect(0, 110, 100, 130);
            }
        }
        // Seiden-Glanz von oben, Abdunklung nach unten
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 56), 0, 120, new Color(255, 255, 255, 0)));
        // A white gloss whose alpha falls from 56 to 0 over the top 120 units, then a black shade
        // rising from 0 to 64 over the lower half.
        g.fillRect(0, 0, 220, 120);
        g.setPaint(new GradientPaint(0, 120, new Color(0, 0, 0, 0), 0, 240, new Color(0, 0, 0, 64)));
        g.fillRect(0, 120, 220, 120);
        // The clip is removed so the frame strokes below can reach half their width outside the
        // outline.
        g.setClip(null);

        // Rahmen
        switch (s(c, "rahmen")) {
            case "duenn" -> {
                g.setColor(new Color(255, 255, 255, 217));
                g.setStroke(new BasicStroke(5));
                g.draw(shape);
            }
            case "gold" -> {
                g.setPaint(new GradientPaint(0, 0, new Color(0xFFF0B3), 0, 240, new Color(0xB8860B)));
                g.setStroke(new BasicStroke(9));
                g.draw(shape);
            }
            case "doppelt" -> {
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(6));
                g.draw(shape);
                // Translate, scale, translate back shrinks the outline by 0.9 around (100,112),
                // e.g. x = 20 becomes 28 and x = 180 becomes 172, giving a second line inside the
                // outer one.
                java.awt.geom.AffineTransform in = new AffineTransform();
                in.translate(100, 112);
                in.scale(0.9, 0.9);
                in.translate(-100, -112);
                g.setColor(c1);
                g.setStroke(new BasicStroke(2));
                g.draw(in.createTransformedShape(shape));
            }
        }

        // Jahreszeiten-Ring ueber dem Rahmen
        Color season = seasonColor(c);
        // Drawn after the frame with a 7-unit stroke, so a set season colour covers the frame's
        // outer line.
        if (season != null) {
            g.setColor(season);
            g.setStroke(new BasicStroke(7));
            g.draw(shape);
        }

        // Symbol (SVG-Pfad, weiss mit dunklem Schatten)
        String sym = SYMBOLS.containsKey(s(c, "symbol")) ? SYMBOLS.get(s(c, "symbol")) : SYMBOLS.get("shield");
        java.awt.geom.AffineTransform keep = g.getTransform();
        // Moves the 24-unit grid to (55,62) and scales it to 90 units, so the symbol spans x 55 to
        // 145, centred on x = 100, and y 62 to 152.
        g.translate(55, 62);
        g.scale(3.75, 3.75); // 24px -> 90px
        g.setColor(new Color(0, 0, 0, 90));
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The shadow is the same path 0.6 grid units (about 2.25 crest units) lower; a stroke of
        // 1.7 grid units is about 6.4 crest units wide.
        g.draw(AffineTransform.getTranslateInstance(0, 0.6).createTransformedShape(path(sym)));
        g.setColor(Color.WHITE);
        g.draw(path(sym));
        g.setTransform(keep);

        // Bandfaehnchen mit Clan-Kuerzel
        String tag = s(c, "tag").replaceAll("[^A-Z0-9]", "");
        // The tag has already lost every character other than A-Z and 0-9, and lowercase letters
        // are removed rather than converted, e.g. "ab-C1" becomes "C1"; an empty result draws no
        // ribbon.
        if (!tag.isEmpty()) {
            Shape ribShape = path("M14 196 L40 186 L160 186 L186 196 L176 214 L186 232 L160 222 L40 222 L14 232 L24 214 Z");
            g.setColor(new Color(0x0B121B));
            g.fill(ribShape);
            g.setColor(new Color(255, 255, 255, 178));
            g.setStroke(new BasicStroke(2));
            g.draw(ribShape);
            g.setFont(font().deriveFont(Font.BOLD, 22f));
            // Letters are drawn one by one with 3 extra units after each, so the width is summed
            // the same way before drawing.
            float tw = 0;
            for (char ch : tag.toCharArray()) {
                tw += g.getFontMetrics().charWidth(ch) + 3;
            }
            // The trailing 3 is removed so the text centres on x = 100, e.g. two letters 14 wide
            // give tw = 34 and a start at 100 - 31/2 = 84.5.
            float px = 100 - (tw - 3) / 2;
            g.setColor(Color.WHITE);
            for (char ch : tag.toCharArray()) {
                g.drawString(String.valueOf(ch), px, 212);
                px += g.getFontMetrics().charWidth(ch) + 3;
            }
        }

        // Pokal: Medaillon oben rechts
        String cup = s(c, "pokal");
        if (!cup.isEmpty()) {
            // gold and silber get their own colours; any other non-empty value uses the third
            // colour.
            Color mc = new Color(
                    cup.equals("gold") ? 0xF2C14E : cup.equals("silber") ? 0xB8C4D2 : 0xC98A5B);
            g.setColor(new Color(0x0B121B));
            g.fillOval(140, 18, 44, 44);
            g.setColor(mc);
            g.setStroke(new BasicStroke(3));
            g.drawOval(140, 18, 44, 44);
            java.awt.geom.AffineTransform keepCup = g.getTransform();
            // Places the cup path, which spans about 4 to 20 on its grid, inside the 44-unit
            // medallion centred at (162,40); it is stroked in the medallion colour set above.
            g.translate(147, 25);
            g.scale(1.25, 1.25); // 20px -> 25px
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path(CUP));
            g.setTransform(keepCup);
        }

        g.dispose();
        return im;
    }

    /**
     * Cup icon on the same kind of small grid as the symbols, drawn only by render for a non-empty
     * "pokal".
     */
    private static final String CUP = "M7 4h10v5a5 5 0 0 1-10 0z M7 6H4v1a3 3 0 0 0 3 3 M17 6h3v1a3 3 0 0 1-3 3 M12 14v3 M8 20h8 M9 17h6";

    /** Jahreszeiten-Ringfarbe als Java-Color, null wenn keine gesetzt ist */
    private static Color seasonColor(JsonObject c) {
        // An absent value gives "", which fails the pattern, so no ring is drawn.
        String hex = s(c, "saisonRahmen");
        // The value must be exactly a hash sign and six hex digits; shorter forms or added alpha
        // digits return null.
        if (!hex.matches("#[0-9A-Fa-f]{6}")) {
            return null;
        }
        // Color(int) ignores any alpha bits, so the ring is always opaque, e.g. "#FF8800" becomes
        // RGB 0xFF8800.
        return new Color(Integer.parseInt(hex.substring(1), 16));
    }

    /**
     * Bewegter Rahmen alleinstehend: nur weiss auf Transparent. Bunte Faerbung
     * kommt per GL-Color darueber, so gleitet das Licht ohne neue Texturen.
     */
    private static BufferedImage renderFrame(JsonObject c) {
        // The outline must use the same form fallback as render, or the moving frame would not
        // line up with the crest beneath it.
        String form = FORMS.containsKey(s(c, "form")) ? FORMS.get(s(c, "form")) : FORMS.get("klassisch");
        BufferedImage im = new BufferedImage(600, 720, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(S, S);
        g.setColor(Color.WHITE);
        // Same 7-unit width as the season ring, drawn white on a transparent image so that the
        // tint in draw alone decides its colour and strength.
        g.setStroke(new BasicStroke(7));
        g.draw(path(form));
        g.dispose();
        return im;
    }

    /**
     * The font is loaded at most once; later calls return the stored one.
     */
    private static Font font() {
        if (font == null) {
            // A missing resource makes createFont fail, which the catch handles like any other
            // error while loading.
            try (java.io.InputStream in = ClanCrest.class.getResourceAsStream("/assets/bwclient/fonts/inter.ttf")) {
                font = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                // Bold size 22 matches what render derives, so tags still draw without the bundled
                // font.
                font = new Font("SansSerif", Font.BOLD, 22);
            }
        }
        return font;
    }

    // ---- generischer SVG-Pfad-Parser (M L H V C S A Z, relativ + absolut) ----

    static Path2D.Float path(String d) {
        // Returns float paths in whatever unit the string uses; callers scale them with their
        // Graphics2D transform.
        Path2D.Float p = new Path2D.Float();
        // Tokens are either a command letter or a number with an optional sign, fraction and
        // exponent, so "2-11" splits into 2 and -11 and ".01" is accepted; arc flags therefore
        // need spaces between them.
        Matcher m = Pattern.compile("[MmLlHhVvCcSsAaZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:e-?\\d+)?").matcher(d);
        List<String> tok = new ArrayList<>();
        while (m.find())
            tok.add(m.group());

        // cx/cy is the current point that relative values are added to, and sx/sy is the start of
        // the subpath, where Z returns.
        float cx = 0, cy = 0, sx = 0, sy = 0, lcx = 0, lcy = 0; // lcx/lcy = letzter Kontrollpunkt
        char cmd = 'M', prev = ' ';
        int i = 0;
        // A number where a letter could stand repeats the last command, e.g. "l2 2-11 11" draws
        // two lines.
        while (i < tok.size()) {
            String t = tok.get(i);
            if (Character.isLetter(t.charAt(0))) {
                cmd = t.charAt(0);
                i++;
                // Z takes no numbers and moves the current point back to the subpath start, e.g.
                // "M19 3l2 2-11 11-2-2z" ends back at (19,3).
                if (cmd == 'Z' || cmd == 'z') {
                    p.closePath();
                    cx = sx;
                    cy = sy;
                    prev = cmd;
                    continue;
                }
            }
            // Lower-case commands add the current point to every coordinate they read; arc radii,
            // rotation and flags are never offset.
            boolean rel = Character.isLowerCase(cmd);
            char C = Character.toUpperCase(cmd);
            switch (C) {
                case 'M' -> {
                    float x = f(tok, i++) + (rel ? cx : 0), y = f(tok, i++) + (rel ? cy : 0);
                    p.moveTo(x, y);
                    cx = x;
                    cy = y;
                    sx = x;
                    sy = y;
                    // Extra coordinate pairs after a move are lines, and prev then records L or l
                    // rather than M.
                    cmd = rel ? 'l' : 'L'; // weitere Paare = lineTo
                }
                case 'L' -> {
                    float x = f(tok, i++) + (rel ? cx : 0), y = f(tok, i++) + (rel ? cy : 0);
                    p.lineTo(x, y);
                    cx = x;
                    cy = y;
                }
                case 'H' -> {
                    float x = f(tok, i++) + (rel ? cx : 0);
                    p.lineTo(x, cy);
                    cx = x;
                }
                case 'V' -> {
                    float y = f(tok, i++) + (rel ? cy : 0);
                    p.lineTo(cx, y);
                    cy = y;
                }
                case 'C' -> {
                    float x1 = f(tok, i++) + (rel ? cx : 0), y1 = f(tok, i++) + (rel ? cy : 0);
                    float x2 = f(tok, i++) + (rel ? cx : 0), y2 = f(tok, i++) + (rel ? cy : 0);
                    float x = f(tok, i++) + (rel ? cx : 0), y = f(tok, i++) + (rel ? cy : 0);
                    p.curveTo(x1, y1, x2, y2, x, y);
                    lcx = x2;
                    lcy = y2;
                    cx = x;
                    cy = y;
                }
                case 'S' -> {
                    // Only a directly preceding C or S gives a control point to mirror; otherwise
                    // the first control point is the current point.
                    boolean after = "CcSs".indexOf(prev) >= 0;
                    // Mirrors the last control point through the current point, e.g. current
                    // (10,10) and last control (8,6) give (12,14).
                    float x1 = after ? 2 * cx - lcx : cx, y1 = after ? 2 * cy - lcy : cy;
                    float x2 = f(tok, i++) + (rel ? cx : 0), y2 = f(tok, i++) + (rel ? cy : 0);
                    float x = f(tok, i++) + (rel ? cx : 0), y = f(tok, i++) + (rel ? cy : 0);
                    p.curveTo(x1, y1, x2, y2, x, y);
                    lcx = x2;
                    lcy = y2;
                    cx = x;
                    cy = y;
                }
                case 'A' -> {
                    float rx = f(tok, i++), ry = f(tok, i++), rot = f(tok, i++),
                            laf = f(tok, i++), swf = f(tok, i++),
                            x = f(tok, i++) + (rel ? cx : 0), y = f(tok, i++) + (rel ? cy : 0);
                    arc(p, cx, cy, rx, ry, rot, laf != 0, swf != 0, x, y);
                    cx = x;
                    cy = y;
                }
                default -> i++;
            }
            // prev feeds the S check above; lcx/lcy are only updated by C and S, so they are read
            // only when they are valid.
            prev = cmd;
        }
        return p;
    }

    /**
     * Reading past the end yields 0 instead of throwing, and the index still moves on, so the main
     * loop ends after a cut-off command.
     */
    private static float f(List<String> tok, int i) {
        return i < tok.size() ? Float.parseFloat(tok.get(i)) : 0;
    }

    /** SVG-Endpunkt-Bogen -> Cubic-Beziers (echte Kurvensegmente) */
    private static void arc(Path2D.Float p, float x0, float y0, float rx, float ry, float rotDeg,
                            boolean large, boolean sweep, float x, float y) {
        // A zero radius draws a straight line to the end point.
        if (rx == 0 || ry == 0) {
            p.lineTo(x, y);
            return;
        }
        // The half chord is rotated into the ellipse's frame, so the centre can be solved as for
        // an unrotated ellipse.
        double phi = Math.toRadians(rotDeg), cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x0 - x) / 2, dy = (y0 - y) / 2;
        double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        double l = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
        // If the radii cannot span the chord, both are scaled up by the same factor until they
        // just reach it.
        if (l > 1) {
            rx = (float) (rx * Math.sqrt(l));
            ry = (float) (ry * Math.sqrt(l));
        }
        double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
        double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
        // The flags choose which of the two possible centres is used. For the "rund" form the
        // chord is 0.1 long, x1 = 0.05 and y1 = 0, so co is about -1840, which gives cyp = 92 and
        // a centre near (99.95,106).
        double co = Math.sqrt(Math.max(0, num / den)) * ((large == sweep) ? -1 : 1);
        double cxp = co * rx * y1 / ry, cyp = -co * ry * x1 / rx;
        double cx = cos * cxp - sin * cyp + (x0 + x) / 2;
        double cy = sin * cxp + cos * cyp + (y0 + y) / 2;

        double t1 = Math.atan2((y1 - cyp) / ry, (x1 - cxp) / rx);
        double t2 = Math.atan2((-y1 - cyp) / ry, (-x1 - cxp) / rx);
        // The angle span is pushed to the sign the sweep flag asks for, so a positive sweep always
        // runs with increasing angle.
        double dt = t2 - t1;
        if (sweep && dt < 0)
            dt += Math.PI * 2;
        else if (!sweep && dt > 0)
            dt -= Math.PI * 2;
        // Splits the span into pieces of at most 90 degrees, e.g. the nearly full circle of "rund"
        // gives 4 segments.
        int n = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2));
        double step = dt / n;
        // The handle length for a cubic that follows a unit circle over one step; it is applied
        // along the tangents at both ends.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double a = t1;
        for (int s = 0; s < n; s++) {
            double b = a + step;
            double ex1 = Math.cos(a) - k * Math.sin(a), ey1 = Math.sin(a) + k * Math.cos(a);
            double ex2 = Math.cos(b) + k * Math.sin(b), ey2 = Math.sin(b) - k * Math.cos(b);
            // Unit-circle points are scaled by rx and ry, rotated by the ellipse angle and moved
            // to the centre; the segment ends exactly on the arc at angle b.
            p.curveTo(
                    (float) (cx + rx * (cos * ex1) - ry * (sin * ey1)),
                    (float) (cy + rx * (sin * ex1) + ry * (cos * ey1)),
                    (float) (cx + rx * (cos * ex2) - ry * (sin * ey2)),
                    (float) (cy + rx * (sin * ex2) + ry * (cos * ey2)),
                    (float) (cx + rx * (cos * Math.cos(b)) - ry * (sin * Math.sin(b))),
                    (float) (cy + rx * (sin * Math.cos(b)) + ry * (cos * Math.sin(b))));
            a = b;
        }
    }

    /** Test-Hook: schreibt das gerenderte Wappen als PNG. */
    public static void debugWrite(String json, java.io.File f) throws Exception {
        // Renders straight from the JSON without the cache or GL; unlike upload, any parse or
        // write error reaches the caller.
        ImageIO.write(render(new JsonParser().parse(json).getAsJsonObject()), "png", f);
    }

}
