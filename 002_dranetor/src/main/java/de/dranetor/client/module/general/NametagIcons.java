/*
 * Draws six nametag symbols into an 8×8 GUI area, each as a two-colour vertical gradient quad over
 * a dark offset shadow. Icons 1 to 5 are vector outlines in a 32×32 space; draw has iconTexture
 * rasterize one at 1024 pixels, build a mip chain with brandMipmaps, register it and cache it per
 * icon. Icon 6 goes to ascend, which on first use loads a PNG through the same mip pipeline into
 * the static ascendTexture. image and smallImage build CPU-side alpha atlases from the same
 * shapes, independent of the textures.
 */
package de.dranetor.client.module.general;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * Die sechs Vektor-Symbole für Namensschilder. Sie werden auf einer 32×32-Fläche beschrieben und
 * in eine 8×8-Fläche gezeichnet; Symbol 6 ist das Ascend-Logo aus einer PNG-Ressource.
 */
final class NametagIcons {
    /**
     * Per-icon texture cache at index icon - 1, filled lazily by iconTexture; icon 6 never touches
     * it because draw routes it to ascend.
     */
    private static final net.minecraft.util.ResourceLocation[] iconTextures = new net.minecraft.util.ResourceLocation[5];
    /**
     * Set once by ascend on first use, after which the PNG is not read again; it stays null if
     * loading threw.
     */
    private static net.minecraft.util.ResourceLocation ascendTexture;

    /**
     * image scales the 32-unit shapes by 2 to fill one cell, and iconTexture renders at CELL * 16
     * = 1024 pixels.
     */
    private static final int CELL = 64;        // Pixel je Symbol im 384×64-Atlas

    private NametagIcons() {
    }

    /**
     * The first pair starts the path, each further pair adds a straight edge, and closePath joins
     * the last point to the first, so p needs an even length of at least 2.
     */
    private static Path2D path(float... p) {
        Path2D path = new Path2D.Float();
        path.moveTo(p[0], p[1]);
        for(int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        path.closePath();
        return path;
    }

    /**
     * Returns the outline of icons 1 to 5 in a 32×32 space centred on (16,16); any other value,
     * including 6, falls through to AscendMark.create().
     */
    private static Shape shape(int icon) {
        if(icon == 1) {
            Path2D heart = new Path2D.Float();
            heart.moveTo(16f, 28f);
            heart.curveTo(12f, 24f, 3f, 18f, 3f, 11f);
            heart.curveTo(3f, 3f, 12f, 2f, 16f, 9f);
            heart.curveTo(20f, 2f, 29f, 3f, 29f, 11f);
            heart.curveTo(29f, 18f, 20f, 24f, 16f, 28f);
            heart.closePath();
            return heart;
        }
        if(icon == 2) {
            // A 12-unit disc at the centre plus eight rounded rays; each ray is built at the top
            // and rotated about (16,16) by i × 45°, so i = 2 points right.
            Area sun = new Area(new Ellipse2D.Float(10f, 10f, 12f, 12f));
            for(int i = 0; i < 8; i++) {
                Area ray = new Area(new RoundRectangle2D.Float(14.5f, 2.5f, 3f, 4.5f, 3f, 3f));
                sun.add(new Area(AffineTransform.getRotateInstance(i * Math.PI / 4d, 16d, 16d).createTransformedShape(ray)));
            }
            return sun;
        }
        if(icon == 3) {
            Area diamond = new Area(path(10f, 3f, 22f, 3f, 29f, 12f, 16f, 30f, 3f, 12f));
            Path2D facets = new Path2D.Float();
            facets.moveTo(3f, 12f); facets.lineTo(29f, 12f);
            facets.moveTo(10f, 3f); facets.lineTo(12f, 12f); facets.lineTo(16f, 30f);
            facets.moveTo(22f, 3f); facets.lineTo(20f, 12f); facets.lineTo(16f, 30f);
            // The facet lines are stroked 1.25 units wide and cut out of the diamond, so they
            // appear as transparent gaps in the filled shape.
            diamond.subtract(new Area(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(facets)));
            return diamond;
        }
        if(icon == 4) {
            Path2D wing = new Path2D.Float();
            wing.moveTo(15f, 27f);
            wing.lineTo(11f, 25f);
            wing.quadTo(8f, 24f, 6f, 21f);
            wing.lineTo(10f, 21f);
            wing.quadTo(6f, 18f, 4f, 14f);
            wing.lineTo(9f, 16f);
            wing.quadTo(5f, 12f, 3f, 6f);
            wing.quadTo(9f, 10f, 13f, 15f);
            wing.quadTo(16f, 20f, 15f, 27f);
            wing.closePath();
            Area wings = new Area(wing);
            // The matrix maps x to 32 - x, so the left wing reappears mirrored on the right, e.g.
            // its tip at x = 3 lands at x = 29.
            wings.add(new Area(new AffineTransform(-1f, 0f, 0f, 1f, 32f, 0f).createTransformedShape(wing)));
            return wings;
        }
        if(icon == 5) {
            Path2D star = new Path2D.Float();
            // Ten points alternate between radius 13.5 (even i) and 6.5 (odd i), 36° apart
            // starting at -90°, so i = 0 is the top tip at (16, 2.5).
            for(int i = 0; i < 10; i++) {
                double a = -Math.PI / 2d + i * Math.PI / 5d;
                float r = i % 2 == 0 ? 13.5f : 6.5f;
                float nx = 16f + (float)Math.cos(a) * r, ny = 16f + (float)Math.sin(a) * r;
                if(i == 0) star.moveTo(nx, ny); else star.lineTo(nx, ny);
            }
            star.closePath();
            return star;
        }
        return AscendMark.create();
    }

    /** Großer 384×64-Atlas mit Alpha-Kanal (6 × 64). */
    static BufferedImage image() {
        BufferedImage atlas = new BufferedImage(CELL * 6, CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Each pass resets the transform to its cell offset before scaling by 2, so the scale
            // never accumulates and a 32-unit shape exactly fills one 64-pixel cell; cell 6 at x =
            // 320 gets shape's fallback.
            for(int i = 1; i <= 6; i++) {
                g.setTransform(AffineTransform.getTranslateInstance((i - 1) * CELL, 0));
                g.scale(2.0d, 2.0d);
                Shape s = shape(i);
                // With white fill only the alpha channel carries the shape.
                g.setColor(Color.WHITE);
                g.fill(s);
                g.setClip(null);
            }
        } finally {
            g.dispose();
        }
        return atlas;
    }

    private static void vertex(net.minecraft.client.renderer.WorldRenderer w, float x, float y,
                               float u, float v, int rgb) {
        // Writes position with z = 0, texture coordinate and colour in that order, then ends the
        // vertex; red, green and blue come from rgb while alpha is fixed at 255, so any alpha in
        // rgb is ignored.
        w.func_181662_b(x, y, 0).func_181673_a(u, v)
                .func_181669_b((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, 255).func_181675_d();
    }

    /**
     * Erzeugt alle Mipmap-Stufen aus einem quadratischen Bild mit Zweierpotenz-Seitenlänge.
     * Stufe 0 mittelt je 4×4 Quellpixel im Alpha-Kanal, jede weitere Stufe halbiert die vorige.
     * Die Farbe bleibt überall weiß.
     */
    private static int[][] brandMipmaps(BufferedImage o) {
        // Level count example: width 1024 gives size 256 and numberOfTrailingZeros(256) + 1 = 9
        // levels, 256 down to 1; width 4 gives one 1×1 level.
        int width = o.getWidth();
        int size = width / 4;
        // A square power-of-two image of at least 4 pixels makes every later halving divide
        // evenly.
        if(width != o.getHeight() || width < 4 || (width & (width - 1)) != 0)
            throw new IllegalArgumentException("Invalid Ascend mark dimensions");
        int[] source = o.getRGB(0, 0, width, width, null, 0, width);
        int[][] levels = new int[Integer.numberOfTrailingZeros(size) + 1][];
        levels[0] = new int[size * size];
        for(int y = 0; y < size; y++) for(int x = 0; x < size; x++) {
            int sum = 0;
            for(int sy = 0; sy < 4; sy++) for(int sx = 0; sx < 4; sx++)
                sum += (source[(y * 4 + sy) * width + x * 4 + sx] >>> 24);
            // Adding 8 before dividing by 16 rounds to nearest: eight opaque and eight clear
            // pixels give (2040 + 8) / 16 = 128, sixteen opaque ones stay 255.
            levels[0][y * size + x] = (((sum + 8) / 16) << 24) | 0xffffff;
        }
        for(int level = 1; level < levels.length; level++) {
            int from = size, to = size >> 1; size = to;
            int[] previous = levels[level - 1], next = levels[level] = new int[to * to];
            for(int y = 0; y < to; y++) for(int x = 0; x < to; x++) {
                // i is the top-left pixel of the 2×2 block in the previous level, and i + from is
                // the pixel below it.
                int i = y * 2 * from + x * 2;
                int sum = (previous[i] >>> 24) + (previous[i + 1] >>> 24)
                        + (previous[i + from] >>> 24) + (previous[i + from + 1] >>> 24);
                // Adding 2 before dividing by 4 rounds the same way.
                next[y * to + x] = (((sum + 2) / 4) << 24) | 0xffffff;
            }
        }
        return levels;
    }

    /** Breite des Renderraums, horizontaler Texturrand und Höhe des Logos. */
    private static final float BRAND_VIEW = 8f, BRAND_MARGIN = 0.1796875f, BRAND_SIZE = 6.1463413f;

    private static void brand(net.minecraft.client.renderer.WorldRenderer w, float x, float y, int top, int bottom) {
        // Only y is inset: the quad spans the full 8 units across but BRAND_SIZE in height,
        // centred by (8 - 6.1463413) / 2 ≈ 0.927; v samples only the 0.25 to 0.7421875 band of the
        // texture.
        float size = BRAND_SIZE, inset = (BRAND_VIEW - size) / 2f,
                left = BRAND_MARGIN, right = 1f - left, ascent = 0.25f, descent = 0.7421875f;
        y += inset;
        // Vertices run bottom-left, bottom-right, top-right, top-left; the top pair gets top and
        // the bottom pair bottom, giving the vertical gradient.
        vertex(w, x, y + size, left, descent, bottom);
        vertex(w, x + BRAND_VIEW, y + size, right, descent, bottom);
        vertex(w, x + BRAND_VIEW, y, right, ascent, top);
        vertex(w, x, y, left, ascent, top);
    }

    private static void ascend(float x, float y, int c1, int c2, boolean animated, double secHost) {
        // A missing resource or unreadable image becomes an IOException rethrown as
        // IllegalStateException, while wrong dimensions surface as IllegalArgumentException from
        // brandMipmaps.
        if(ascendTexture == null) try(InputStream in = NametagIcons.class.getResourceAsStream("/assets/bwclient/brand/mark.png")) {
            if(in == null) throw new java.io.IOException("Ascend brand mark is missing");
            BufferedImage image = ImageIO.read(in);
            if(image == null) throw new java.io.IOException("Invalid Ascend brand mark");
            int[][] mipmaps = brandMipmaps(image);
            // A quarter of the PNG width, matching level 0 of the mip chain.
            int logoSize = image.getWidth() / 4;
            net.minecraft.client.renderer.texture.DynamicTexture texture =
                    new net.minecraft.client.renderer.texture.DynamicTexture(logoSize, logoSize);
            // Level 0 goes into the texture's pixel array before registering, so the registered
            // texture already holds the downsampled logo; the TextureUtil calls then get the whole
            // chain with mipmaps.length - 1 as level count.
            System.arraycopy(mipmaps[0], 0, texture.func_110565_c(), 0, mipmaps[0].length);
            ascendTexture = Minecraft.func_71410_x().func_110434_K()
                    .func_110578_a("ascend_nametag_brand", texture);
            net.minecraft.client.renderer.texture.TextureUtil.func_180600_a(
                    texture.func_110552_b(), mipmaps.length - 1, logoSize, logoSize);
            net.minecraft.client.renderer.texture.TextureUtil.func_147955_a(
                    mipmaps, logoSize, logoSize, 0, 0, true, true);
            texture.func_174936_b(true, true);
        }
        catch(java.io.IOException exception) {
            throw new IllegalStateException("Cannot load the Ascend nametag logo", exception);
        }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(ascendTexture);
        net.minecraft.client.renderer.GlStateManager.func_179098_w();
        net.minecraft.client.renderer.GlStateManager.func_179147_l();
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer w = tess.func_178180_c();
        // Mode 7 is GL quads; brand and symbol each add four vertices in the order vertex writes
        // them.
        w.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181709_i);

        // The shadow comes first, shifted 0.35 right and 0.45 down in one flat dark colour, so the
        // coloured quad drawn next covers it.
        brand(w, x + 0.35f, y + 0.45f, -15195341, -15195341);
        // The top colour goes through vivid and then mix 0.25 toward 0xff063a4a, the bottom one
        // only through vivid; both are then mixed 0.094 toward white.
        c1 = NametagLooks.mix(NametagLooks.vivid(c1), 0xff063a4a, 0.25f);
        c2 = NametagLooks.vivid(c2);
        brand(w, x, y, NametagLooks.mix(c1, 0xffffffff, 0.094f),
                NametagLooks.mix(c2, 0xffffffff, 0.094f));
        // One call draws the vertices of both quads.
        tess.func_78381_a();
    }

    /**
     * Kompakter 48 × 8 Atlas der gleichen sechs Symbole, aus dem großen Atlas je 8×8 Pixel gemittelt.
     */
    static BufferedImage smallImage() {
        BufferedImage big = image(), small = new BufferedImage(48, 8, BufferedImage.TYPE_INT_ARGB);
        // Each small pixel averages an 8×8 block of a 64-pixel cell; (sum + 32) / 64 rounds, so
        // full coverage gives 255 and 32 opaque pixels give (8160 + 32) / 64 = 128.
        for(int c = 0; c < 6; c++) for(int y = 0; y < 8; y++) for(int x = 0; x < 8; x++) {
            int sum = 0;
            for(int sy = 0; sy < 8; sy++) for(int sx = 0; sx < 8; sx++)
                sum += big.getRGB(c * 64 + x * 8 + sx, y * 8 + sy) >>> 24;
            small.setRGB(c * 8 + x, y, (((sum + 32) / 64) << 24) | 0xffffff);
        }
        return small;
    }

    /**
     * Accepts icons 1 to 5 only, as the cache has five slots.
     */
    private static net.minecraft.util.ResourceLocation iconTexture(int icon) {
        net.minecraft.util.ResourceLocation cached = iconTextures[icon - 1];
        if(cached != null) return cached;
        // At 1024×1024, brandMipmaps' 4×4 averaging gives a 256×256 level 0 with nine levels, and
        // scale 32 maps the 32-unit shape onto the whole image.
        BufferedImage image = new BufferedImage(CELL * 16, CELL * 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.scale(CELL / 2.0d, CELL / 2.0d);
            g.setColor(Color.WHITE);
            g.fill(shape(icon));
        } finally {
            g.dispose();
        }
        int[][] mipmaps = brandMipmaps(image);
        int symbolSize = image.getWidth() / 4;
        net.minecraft.client.renderer.texture.DynamicTexture texture =
                new net.minecraft.client.renderer.texture.DynamicTexture(symbolSize, symbolSize);
        System.arraycopy(mipmaps[0], 0, texture.func_110565_c(), 0, mipmaps[0].length);
        // Each icon registers under its own name, the prefix plus its number.
        cached = Minecraft.func_71410_x().func_110434_K()
                .func_110578_a("ascend_nametag_symbol_" + icon, texture);
        net.minecraft.client.renderer.texture.TextureUtil.func_180600_a(
                texture.func_110552_b(), mipmaps.length - 1, symbolSize, symbolSize);
        net.minecraft.client.renderer.texture.TextureUtil.func_147955_a(
                mipmaps, symbolSize, symbolSize, 0, 0, true, true);
        texture.func_174936_b(true, true);
        // The cache slot is filled only after upload, so an exception earlier leaves it null and
        // the next call builds the texture again.
        return iconTextures[icon - 1] = cached;
    }

    private static final float SYMBOL_VIEW = 8f;
    private static final float SYMBOL_MARGIN = 0.0625f;
    private static final float SYMBOL_SIZE = 7.5f;

    /**
     * Unlike brand, both axes are inset by (8 - 7.5) / 2 = 0.25, and v reuses the u bounds, so the
     * bottom edge samples v = 0.9375 and the top v = 0.0625.
     */
    private static void symbol(net.minecraft.client.renderer.WorldRenderer w, float x, float y, int top, int bottom) {
        float size = SYMBOL_SIZE, inset = (SYMBOL_VIEW - size) / 2f,
                left = SYMBOL_MARGIN, right = 1f - SYMBOL_MARGIN;
        x += inset;
        y += inset;
        vertex(w, x, y + size, left, right, bottom);
        vertex(w, x + size, y + size, right, right, bottom);
        vertex(w, x + size, y, right, left, top);
        vertex(w, x, y, left, left, top);
    }

    /**
     * Zeichnet ein Symbol in seine 8×8-GUI-Fläche: zuerst einen versetzten dunklen Schatten, darüber
     * den Verlauf von der ersten (oben) zur zweiten Farbe (unten).
     */
    static void draw(int icon, float x, float y, int c1, int c2,
                     boolean animated, double secHost, float partialHost) {
        // Icon 6 is handled wholly by ascend; every other value goes through iconTexture and then
        // the same shadow-then-gradient steps with symbol in place of brand.
        if(icon == 6) { ascend(x, y, c1, c2, animated, secHost); return; }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(iconTexture(icon));
        net.minecraft.client.renderer.GlStateManager.func_179098_w();
        net.minecraft.client.renderer.GlStateManager.func_179147_l();
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer w = tess.func_178180_c();
        w.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181709_i);

        symbol(w, x + 0.35f, y + 0.45f, -15195341, -15195341);
        c1 = NametagLooks.mix(NametagLooks.vivid(c1), 0xff063a4a, 0.25f);
        c2 = NametagLooks.vivid(c2);
        symbol(w, x, y, NametagLooks.mix(c1, 0xffffffff, 0.094f),
                NametagLooks.mix(c2, 0xffffffff, 0.094f));
        tess.func_78381_a();
    }
}
