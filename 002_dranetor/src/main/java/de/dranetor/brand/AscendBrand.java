/*
 * Draws a brand mark made of two open three-point strokes, defined in a 64-unit design space, and
 * exports it as SVG text and as PNG files. draw renders the shared coordinate table onto any
 * Graphics2D, scaled to a requested size. image wraps draw with an optional rounded gradient
 * badge, and svg emits the same coordinates as vector paths. main takes a root directory as its
 * first argument and writes every asset under fixed subpaths beneath it, creating folders as it
 * goes. It throws if no argument is given or if the bundled font file cannot be read.
 */
package de.dranetor.brand;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public final class AscendBrand {
    /**
     * Each row is one stroke. Indices 0 to 5 are three points (x0, y0, x1, y1, x2, y2) in a 64 by
     * 64 box, index 6 is the stroke width and index 7 is the opacity; draw and svg both read these
     * fixed indices.
     */
    private static final float[][] ROWS = {
        {15.0f, 44.0f, 32.0f, 29.0f, 49.0f, 44.0f, 6.5f, 1.0f},
        {20.0f, 29.5f, 32.0f, 19.0f, 44.0f, 29.5f, 5.5f, 1.0f}
    };
    public static final int COUNT = ROWS.length;
    
    private AscendBrand() {}
    
    /**
     * There is no bounds check: row must be below COUNT and column below 8, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static float value(int row, int column) {
        return ROWS[row][column];
    }
    
    public static void draw(Graphics2D g, float x, float y, float size, Color ink) {
        // Drawing happens on a copy so the translate, scale, stroke and color changes stay out of
        // the caller's context; the dispose at the end releases only this copy.
        Graphics2D q = (Graphics2D) g.create();
        q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        q.translate(x, y);
        // Maps the 64-unit design space to size pixels. With size 256 the factor is 4, so the
        // first row's width 6.5 becomes 26 pixels and its point (15, 44) lands at (60, 176)
        // relative to x, y.
        q.scale(size / 64.0, size / 64.0);
        for (float[] c : ROWS) {
            // The stroke uses ink's color; ink's alpha is scaled by the row's opacity
            // (255 * 1.0 = 255).
            q.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), Math.round(ink.getAlpha() * c[7])));
            // Round caps and joins give the stroke ends and the bend rounded shapes, matching the
            // round linecap and linejoin that svg writes.
            q.setStroke(new BasicStroke(c[6], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D p = new Path2D.Float();
            p.moveTo(c[0], c[1]);
            p.lineTo(c[2], c[3]);
            p.lineTo(c[4], c[5]);
            q.draw(p);
        }
        q.dispose();
    }
    
    /**
     * With badge set, a 64-unit gradient square with corner radius 16 goes behind the mark. The
     * stroke color is fixed to white in the group, and the floats are appended through their
     * string form, so 15.0f is written as "15.0".
     */
    public static String svg(String ink, boolean badge) {
        StringBuilder s = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 64 64\">");
        if (badge) {
            s.append("<defs><linearGradient id=\"g\" x2=\"1\" y2=\"1\">")
             .append("<stop stop-color=\"#5fd3f5\"/><stop offset=\"1\" stop-color=\"#2f6fe0\"/>")
             .append("</linearGradient></defs><rect width=\"64\" height=\"64\" rx=\"16\" fill=\"url(#g)\"/>");
        }
        s.append("<g id=\"mark\" fill=\"none\" stroke=\"#ffffff\" stroke-linecap=\"round\" stroke-linejoin=\"round\">");
        for (float[] c : ROWS) {
            // In SVG path data, coordinate pairs after the first pair of an M are implicit line-to
            // commands, so "M15.0 44.0 32.0 29.0 49.0 44.0" traces the same moveTo, lineTo, lineTo
            // as draw.
            s.append("<path d=\"M").append(c[0]).append(' ').append(c[1]).append(' ')
             .append(c[2]).append(' ').append(c[3]).append(' ').append(c[4]).append(' ').append(c[5])
             .append("\" stroke-width=\"").append(c[6]).append("\" opacity=\"").append(c[7]).append("\"/>");
        }
        return s.append("</g></svg>\n").toString();
    }
    
    /**
     * Returns a transparent ARGB square. With badge, a rounded rectangle is filled first; its arc
     * diameter is size/2, so the corner radius is size/4, the same quarter as rx 16 of 64 in svg.
     */
    private static BufferedImage image(int size, Color ink, boolean badge) {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (badge) {
            g.setPaint(new GradientPaint(0, 0, new Color(0x5fd3f5), size, size, new Color(0x2f6fe0)));
            g.fillRoundRect(0, 0, size, size, size / 2, size / 2);
        }
        draw(g, 0, 0, size, ink);
        g.dispose();
        return im;
    }
    
    private static void png(Path path, BufferedImage im) throws Exception {
        // Missing parent folders are created before ImageIO opens the file, so that writing into a
        // new directory does not fail.
        Files.createDirectories(path.getParent());
        ImageIO.write(im, "png", path.toFile());
    }
    
    public static void main(String[] args) throws Exception {
        // The root must contain the project folder used below and the kit folder used at the end;
        // paths are resolved relative to it.
        Path root = Paths.get(args[0]);
        Path project = root.resolve("BedwarsClient");
        Path site = project.resolve("website/assets/brand");
        
        // vector assets (website variants)
        Files.createDirectories(site);
        Files.write(site.resolve("ascend-mark.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
        Files.write(site.resolve("ascend-light.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
        Files.write(site.resolve("ascend-dark.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
        Files.write(site.resolve("ascend-icon.svg"), svg("#ffffff", true).getBytes(StandardCharsets.UTF_8));
        
        // raster assets for the website and the mod
        BufferedImage icon = image(256, Color.WHITE, true);
        // One 256-pixel badge image is written to the site, to the mod resources and to the
        // versions folder, so those icon files are identical.
        png(site.resolve("ascend-icon.png"), icon);
        png(site.resolve("ascend-light.png"), image(1024, Color.WHITE, false));
        png(site.resolve("ascend-dark.png"), image(1024, Color.WHITE, false));
        png(project.resolve("src/main/resources/assets/bwclient/brand/icon.png"), icon);
        // The mark goes on an opaque near-black square, so this icon has no transparent pixels;
        // antialiasing still applies because draw turns it on in its own copy.
        BufferedImage reliable = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D reliableGraphics = reliable.createGraphics();
        reliableGraphics.setColor(new Color(0x101010));
        reliableGraphics.fillRect(0, 0, 128, 128);
        draw(reliableGraphics, 0, 0, 128, Color.WHITE);
        reliableGraphics.dispose();
        png(project.resolve("src/main/resources/assets/bwclient/brand/reliable-icon.png"), reliable);
        png(project.resolve("src/main/resources/assets/bwclient/brand/mark.png"), image(1024, Color.WHITE, false));
        // The mcmeta sidecar sets blur and clamp for the mark texture when the game loads it as a
        // resource.
        Files.write(project.resolve("src/main/resources/assets/bwclient/brand/mark.png.mcmeta"),
                "{\"texture\":{\"blur\":true,\"clamp\":true}}\n".getBytes(StandardCharsets.UTF_8));
        png(project.resolve("versions/1.21.11/src/main/resources/assets/bwclient/brand/icon.png"), icon);
        png(project.resolve("versions/1.21.11/src/main/resources/assets/bwclient/brand/mark.png"), image(1024, Color.WHITE, false));
        
        // web app icons
        for (int size : new int[] {180, 192, 512}) {
            png(project.resolve("website/assets/app-" + size + ".png"), image(size, Color.WHITE, true));
            if (size != 180) {
                BufferedImage maskable = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = maskable.createGraphics();
                g.setPaint(new GradientPaint(0, 0, new Color(0x5fd3f5), size, size, new Color(0x2f6fe0)));
                g.fillRect(0, 0, size, size);
                // The maskable variant fills the whole square with no rounding and insets the mark
                // by 10 percent per side at 80 percent scale. For 512 the mark starts at 51.2
                // pixels and spans 409.6 pixels.
                draw(g, size * 0.1f, size * 0.1f, size * 0.8f, Color.WHITE);
                g.dispose();
                png(project.resolve("website/assets/app-" + size + "-maskable.png"), maskable);
            }
        }
        
        // the Creator Kit's own raster files
        Path kit = root.resolve("Creator_Kit/01_Logo");
        png(kit.resolve("ascend_pfeile_icon.png"), image(1024, Color.WHITE, false));
        // Variant 0 uses white ink on transparent, variant 1 dark ink on transparent, and variant
        // 2 white ink on a dark fill. Each is a 1600 by 480 banner with the mark scaled by 7.5 at
        // the left and the word starting at x 470 on baseline 305.
        for (int variant = 0; variant < 3; variant++) {
            BufferedImage im = new BufferedImage(1600, 480, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            if (variant == 2) {
                g.setColor(new Color(0x0b1220));
                g.fillRect(0, 0, 1600, 480);
            }
            Color ink = variant == 1 ? new Color(0x0b1220) : Color.WHITE;
            draw(g, 0, 0, 480, ink);
            // The font is read from disk again for each variant. createFont throws if the file is
            // missing or is not TrueType, and the text antialiasing hint set next affects only the
            // text, not the mark already drawn.
            Font font = Font.createFont(Font.TRUETYPE_FONT,
                    project.resolve("src/main/resources/assets/bwclient/fonts/inter.ttf").toFile()).deriveFont(Font.BOLD, 190f);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(ink);
            g.drawString("ASCEND", 470, 305);
            g.dispose();
            png(kit.resolve(variant == 0 ? "ascend_logo_fuer_dunklen_grund.png"
                    : variant == 1 ? "ascend_logo_fuer_hellen_grund.png" : "ascend_logo_auf_dunkel.png"), im);
        }
    }
}
