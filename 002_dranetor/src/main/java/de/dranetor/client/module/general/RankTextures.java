/*
 * Paints rank capes as 256x128 ARGB images and registers each one as a dynamic texture. cape()
 * builds a cache key from the item id and an animation frame, and only calls image() when that key
 * is not cached yet. image() fills a dark background and paints two identical panels side by side
 * through panel(). panel() uses star() for star shapes and mix() for every tint. All drawing
 * happens in a 128x64 coordinate space that is scaled by 2, and the cache map is shared static
 * state with no code that removes entries.
 */
package de.dranetor.client.module.general;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/**
 * Zeichnet Rang-Capes (256x128 Pixel, gezeichnet in 128x64-Koordinaten) mit
 * Muster, Auszeichnung und Sternen und hält sie als dynamische Texturen vor.
 */
final class RankTextures {

    private RankTextures() {}

    /**
     * Maps "id_frame" keys to registered textures; one item can fill at most 8 entries, and only
     * put() is ever called on it.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /** Die Auszeichnung, je Feld skaliert und verschoben. */
    private static final Shape MARK = AscendMark.create();

    /**
     * Returns the texture for the item's current frame, creating and registering it the first time
     * a key is requested; later calls for the same key reuse the stored location.
     */
    static ResourceLocation cape(CosmeticRanks.Item item, long tick, boolean animate) {
        // alle 160 ms der nächste von 8 Frames
        int frame = animate ? (int) Math.floorMod(tick / 160L, 8L) : 0;
        String key = item.id + "_" + frame;
        ResourceLocation loc = CACHE.get(key);
        if (loc == null) {
            DynamicTexture tex = new DynamicTexture(image(item, frame));
            loc = Minecraft.func_71410_x().func_110434_K().func_110578_a(key, tex);
            // Weichgezeichnet, ohne Mipmaps.
            tex.func_174936_b(true, false);
            CACHE.put(key, loc);
        }
        return loc;
    }

    /**
     * Renders one frame without caching, so every call creates a new image.
     */
    static BufferedImage image(CosmeticRanks.Item item, int frame) {
        CosmeticRanks.Rank rank = CosmeticRanks.get(item.rank);
        // Drops the alpha byte so mix() and the Color constructors work on RGB only.
        int c = rank.color & 0xFFFFFF;
        // Normalises negative frames, for example -1 becomes 7, so the sweep position in panel()
        // stays within its eight steps.
        frame = Math.floorMod(frame, 8);
        BufferedImage img = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.scale(2, 2); // Inhalte in 128x64-Koordinaten

            // Dunkler Hintergrund hinter den Feldern.
            g.setColor(new Color(0x0A111C));
            g.fillRect(0, 0, 128, 64);

            // Both panels are 20 units wide and start at x 2 and x 24, leaving a 2-unit gap of
            // background between them.
            for (int ox : new int[]{2, 24}) panel(g, ox, item, rank, c, frame);
        } finally {
            g.dispose();
        }
        return img;
    }

    /**
     * Ein Cape-Feld: getönter Stoffgrund, Muster je Variante, Rahmen, Fransen,
     * Auszeichnung mit Lichtstreifen und Sterne.
     */
    private static void panel(Graphics2D g, int px, CosmeticRanks.Item item,
            CosmeticRanks.Rank rank, int c, int frame) {
        final int DARK = 0x0C1420;
        Shape oldClip = g.getClip();
        // Every stroke and fill below is confined to the 20x32 panel area, and the finally block
        // restores the previous clip so the second panel is not cut off by the first.
        g.clip(new Rectangle2D.Float(px, 2, 20, 32));
        try {
            // Stoffgrund: schmale Spalten mit leicht welligem Verlauf, darüber
            // feine Fadenlinien.
            for (int col = 0; col < 40; col++) {
                // Forty columns 0.5 units wide cover u from 0 to 19.5, which is exactly the panel
                // width.
                float u = col / 2f;
                // At u = 0 warp is 0.035 + 0.018 = 0.053, so the column shades from 18.3 % to 32.3
                // % rank colour over the dark base.
                float warp = (float) (Math.cos(u * 0.72) * 0.035
                        + Math.cos(u * 1.9) * 0.018);
                Color up = new Color(mix(DARK, c, 0.13f + warp));
                Color down = new Color(mix(DARK, c, 0.27f + warp));
                g.setPaint(new GradientPaint(0, 2, up, 0, 34, down));
                g.fill(new Rectangle2D.Float(px + u, 2, 0.5f, 32));
            }
            g.setStroke(new BasicStroke(0.16f));
            g.setColor(new Color(255, 255, 255, 9));
            // Sixty faint horizontal threads, one every 0.5 units from y 3 to 32.5.
            for (float y = 3; y < 33; y += 0.5f) {
                g.draw(new Line2D.Float(px, y, px + 20, y));
            }

            // floorMod keeps negative variants in range 0..5; for example variant -1 selects the
            // last pattern.
            int pattern = Math.floorMod(item.variant, 6);
            Color filigree = new Color(mix(c, 0x152031, 0.5f));
            g.setColor(filigree);
            g.setStroke(new BasicStroke(0.45f));
            if (pattern == 0) { // Rahmen mit zwei Streifen.
                g.draw(new RoundRectangle2D.Float(px + 2.4f, 5, 15.2f, 25, 2, 2));
                g.setColor(new Color(mix(c, 0x091420, 0.7f)));
                g.fill(new Rectangle2D.Float(px + 4, 6, 1, 23));
                g.fill(new Rectangle2D.Float(px + 15, 6, 1, 23));
            } else if (pattern == 1) { // Verlaufsbahnen an beiden Seiten.
                g.setPaint(new GradientPaint(px, 0, new Color(c),
                        px + 4, 0, new Color(mix(c, 0x122030, 0.8f))));
                g.fill(new Rectangle2D.Float(px + 1.5f, 3, 3, 30));
                g.setPaint(new GradientPaint(px + 16, 0, new Color(mix(c, 0x122030, 0.8f)),
                        px + 19, 0, new Color(c)));
                g.fill(new Rectangle2D.Float(px + 15.5f, 3, 3, 30));
            } else if (pattern == 2) { // Winkelbänder.
                for (int band = 0; band < 4; band++) {
                    float y = 6 + band * 6;
                    Path2D line = new Path2D.Float();
                    line.moveTo(px + 1, y + 5);
                    line.lineTo(px + 10, y);
                    line.lineTo(px + 19, y + 5);
                    g.draw(line);
                }
            } else if (pattern == 3) { // Geschwungene Linien.
                for (int i = 0; i < 4; i++) {
                    Path2D nebula = new Path2D.Float();
                    nebula.moveTo(px + 1 + i * 2, 32);
                    nebula.curveTo(px + 18, 23, px + 2, 15, px + 18 - i * 2, 3);
                    g.draw(nebula);
                }
            } else if (pattern == 4) { // Oval mit verstreuten Sternen.
                g.draw(new Ellipse2D.Float(px + 2, 7, 16, 20));
                for (int i = 0; i < 12; i++) {
                    // The multipliers 7 and 11 scatter the dots over the panel; i = 3 lands at
                    // px+7, y 13.
                    float x = px + 2 + ((i * 7) % 16);
                    float y = 5 + ((i * 11) % 25);
                    star(g, x, y, 0.55f, 0.18f, 4);
                }
            } else {          // Geschachtelte Ovale mit Diagonale.
                for (int i = 0; i < 3; i++) {
                    g.draw(new Ellipse2D.Float(px + 1 + i * 1.8f, 6 + i * 2,
                            18 - i * 3.6f, 23 - i * 4));
                }
                g.draw(new Line2D.Float(px + 3, 29, px + 17, 6));
            }

            g.setColor(new Color(mix(c, 0xFFFFFF, 0.25f)));
            g.setStroke(new BasicStroke(0.45f));
            g.draw(new Rectangle2D.Float(px + 0.7f, 2.7f, 18.6f, 30.6f));

            // Fransen an beiden Seiten.
            g.setColor(new Color(255, 255, 255, 42));
            g.setStroke(new BasicStroke(0.2f));
            for (int side = 0; side < 2; side++) {
                for (int fringe = 0; fringe < 13; fringe++) {
                    // The thirteen fringe marks run from y 4 to 4 + 12 * 2.15 = 29.8.
                    float y = 4 + fringe * 2.15f;
                    g.draw(new Line2D.Float(px + (side == 0 ? 1.6f : 18.4f), y,
                            px + (side == 0 ? 1.6f : 18.4f), y + 0.7f));
                }
            }

            // Wappen: Schatten, farbiger Schein, Verlauf und helle Kontur.
            float ms = 0.4375f;
            // The scale is applied before the translation, so the offset px+3, 11 is in panel
            // units and is not shrunk.
            Shape mark = AffineTransform.getTranslateInstance(px + 3, 11)
                    .createTransformedShape(AffineTransform.getScaleInstance(ms, ms)
                    .createTransformedShape(MARK));
            g.setColor(new Color(0, 0, 0, 155));
            // Shifting the whole context down draws the shadow 0.45 below the mark; it must be
            // undone right away, or every later layer would be offset as well.
            g.translate(0, 0.45f);
            g.fill(mark);
            g.translate(0, -0.45f);
            g.setColor(new Color((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 65));
            g.setStroke(new BasicStroke(0.85f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g.draw(mark);
            g.setPaint(new GradientPaint(0, 12, new Color(mix(c, 0xFFFFFF, 0.85f)),
                    0, 23, new Color(mix(c, 0xFFFFFF, 0.24f))));
            g.fill(mark);
            g.setStroke(new BasicStroke(0.16f));
            g.setColor(new Color(255, 255, 255, 155));
            g.draw(mark);
            // Ein Lichtstreifen wandert je Frame über das Wappen.
            Shape oldMarkClip = g.getClip();
            // clip() intersects with the panel clip, so the light streak only shows inside the
            // mark.
            g.clip(mark);
            // The streak's centre moves 3.2 units per frame, from px-3 at frame 0 to px+19.4 at
            // frame 7, crossing the mark once per cycle.
            float sweep = px - 3 + frame * 3.2f;
            g.setPaint(new GradientPaint(sweep - 3, 0, new Color(255, 255, 255, 0),
                    sweep, 0, new Color(255, 255, 255, 150)));
            g.fill(new Rectangle2D.Float(sweep - 3, 9, 3, 16));
            g.setPaint(new GradientPaint(sweep, 0, new Color(255, 255, 255, 150),
                    sweep + 3, 0, new Color(255, 255, 255, 0)));
            g.fill(new Rectangle2D.Float(sweep, 9, 3, 16));
            // Restores the panel-only clip so that the stars and the spark are not limited to the
            // mark.
            g.setClip(oldMarkClip);

            // Rangsterne, zentriert unter dem Wappen.
            g.setColor(new Color(mix(c, 0xFFFFFF, 0.5f)));
            // Draws level+1 stars 2.3 units apart, centred on px+10; level 2 gives x = px+7.7,
            // px+10 and px+12.3, and a negative level draws none.
            for (int i = 0; i <= rank.level; i++) {
                star(g, (px + 10) - rank.level * 1.15f + i * 2.3f, 28, 0.65f, 0.28f, 4);
            }

            // Monatssterne oben, dazu eine Linie unten.
            if (item.monthly >= 0) {
                g.setColor(new Color(mix(c, 0xFFFFFF, 0.35f)));
                g.setStroke(new BasicStroke(0.35f));
                g.draw(new Line2D.Float(px + 4, 30.5f, px + 16, 30.5f));
                for (int i = 0; i <= item.monthly; i++) {
                    star(g, (px + 10) - item.monthly * 1.6f + i * 3.2f, 7, 0.85f, 0.35f, 4);
                }
            }

            // Funke, der je Frame an der Oberkante weiterwandert.
            g.setColor(new Color(mix(c, 0xFFFFFF, 0.75f)));
            // Frame 3 with variant 1 gives (6 + 1) % 16 = 7, which puts the spark at px+9.
            float tx = px + 2 + ((frame * 2 + item.variant) % 16);
            g.fill(new Rectangle2D.Float(tx, 2.6f, 1.5f, 0.45f));
        } finally {
            g.setClip(oldClip);
        }
    }

    /**
     * Builds a closed polygon with points*2 corners that alternate between the outer and inner
     * radius, starting straight up; with 4 points the corners are 45° apart.
     */
    private static void star(Graphics2D g, float cx, float cy, float outer,
            float inner, int points) {
        Path2D p = new Path2D.Float();
        for (int i = 0; i < points * 2; i++) {
            double a = -Math.PI / 2 + i * Math.PI / points;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.closePath();
        g.fill(p);
    }

    /**
     * Blends each RGB channel linearly after clamping t to 0..1 and truncates the result, so any
     * alpha is lost; mix(0x000000, 0xFFFFFF, 0.5f) gives 0x7F7F7F.
     */
    static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gr = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gr << 8) | bl;
    }
}
