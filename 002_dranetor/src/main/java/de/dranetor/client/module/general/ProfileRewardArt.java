/*
 * Paints profile reward pictures with Java2D and can export them as PNG atlases. The picture's
 * size and painter come from the type that ProfileRewardCatalog reports for an id. image sizes an
 * ARGB canvas through width and height, then turns the frame index into a phase angle. It then
 * hands off to banner, border, crosshair or loading, each of which switches on the id and builds
 * its scene from the shape helpers line, poly, star, island and ascy. Animated rewards, meaning
 * those whose catalog frame count is above 1, move parts by sin(phase), while static rewards
 * always get phase 0. main renders every frame of each listed id into one sheet per id.
 */
package de.dranetor.client.module.general;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * All members are static and the constructor is private, so the class is only used through image,
 * width, height and main.
 */
public final class ProfileRewardArt {
    /**
     * Shared palette: INK and SKY are the ends of the background gradient, and GOLD and CYAN are
     * the accent colours the painters reuse.
     */
    private static final Color INK = new Color(13, 23, 42);
    private static final Color SKY = new Color(44, 66, 102);
    private static final Color GOLD = new Color(244, 197, 91);
    private static final Color WHITE = new Color(229, 241, 250);
    private static final Color CYAN = new Color(97, 214, 236);

    private ProfileRewardArt() {
    }

    /**
     * Takes double coordinates, so callers can pass computed trigonometric points, and strokes
     * with whatever colour and stroke are current.
     */
    private static void line(Graphics2D graphics, double x1, double y1, double x2, double y2) {
        graphics.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /**
     * Reads xy as flattened x,y pairs, so (0,0, 10,0, 5,8) fills a triangle; an odd count makes
     * xy[i + 1] run past the array end.
     */
    private static void poly(Graphics2D graphics, int... xy) {
        var polygon = new Polygon();
        for (int i = 0; i < xy.length; i += 2) polygon.addPoint(xy[i], xy[i + 1]);
        graphics.fill(polygon);
    }

    /**
     * Four-pointed star: the tips sit r away on the axes and the inner corners are fixed 2 px
     * diagonal offsets, so r=10 at (64,16) gives tips at (64,6), (74,16), (64,26) and (54,16).
     */
    private static void star(Graphics2D graphics, int x, int y, int r) {
        poly(graphics, x, y - r, x + 2, y - 2, x + r, y, x + 2, y + 2, x, y + r, x - 2, y + 2,
                x - r, y, x - 2, y - 2);
    }

    /**
     * Floating island scaled by s with integer division, so s=34 gives s/2=17, s/4=8, s/3=11 and
     * s/5=6; it leaves the colour set to WHITE, so callers set their own colour afterwards.
     */
    private static void island(Graphics2D graphics, int x, int y, int s) {
        graphics.setColor(new Color(91, 70, 59));
        poly(graphics, x - s, y, x + s, y, x + s / 2, y + s / 2, x, y + s);
        graphics.setColor(new Color(108, 164, 129));
        graphics.fillOval(x - s, y - s / 4, s * 2, s / 2);
        graphics.setColor(WHITE);
        graphics.fillRect(x - s / 3, y - s / 3, s / 2, s / 5);
    }

    /**
     * Draws a tilted figure centred on (x,y): it translates and rotates so every shape below is
     * laid out around the origin, with tilt in radians.
     */
    private static void ascy(Graphics2D graphics, int x, int y, int s, double tilt) {
        AffineTransform old = graphics.getTransform();
        graphics.translate(x, y);
        graphics.rotate(tilt);
        graphics.setColor(new Color(126, 92, 242));
        // The corner arc is at least 5 so small figures still look rounded; s=100 gives 25.
        graphics.fillRoundRect(-s / 2, -s / 2, s, s, Math.max(5, s / 4), Math.max(5, s / 4));
        graphics.setColor(WHITE);
        poly(graphics, -s / 3, -s / 6, -s / 6, -s / 3, 0, -s / 6, -s / 6, -s / 5);
        poly(graphics, 0, -s / 6, s / 6, -s / 3, s / 3, -s / 6, s / 6, -s / 5);
        // Stroke width grows with size: s=60 gives 2, s=145 gives about 4.8, and anything under 30
        // is clamped to 1.
        graphics.setStroke(new BasicStroke(Math.max(1f, s / 30f)));
        graphics.drawArc(-s / 5, 0, s * 2 / 5, s / 4, 180, 180);
        graphics.setColor(GOLD);
        graphics.drawOval(-s * 3 / 4, -s / 3, s * 3 / 2, s * 2 / 3);
        // Only the transform is restored; the caller is left with the GOLD colour and the scaled
        // stroke set by this method.
        graphics.setTransform(old);
    }

    /**
     * Frames (rahmen) are 128 square and crosshairs 64 square; every other type, unknown ones
     * included, is 640 wide, which matches the hard-coded width in sky.
     */
    public static int width(String id) {
        String type = ProfileRewardCatalog.type(id);
        return "rahmen".equals(type) ? 128 : "fadenkreuz".equals(type) ? 64 : 640;
    }

    /**
     * Banners are 160 tall and every remaining non-frame, non-crosshair type is 360, so width and
     * height together give 640x160 banners and 640x360 loading images.
     */
    public static int height(String id) {
        String type = ProfileRewardCatalog.type(id);
        return "rahmen".equals(type) ? 128 : "fadenkreuz".equals(type) ? 64
                : "banner".equals(type) ? 160 : 360;
    }

    public static BufferedImage image(String id, int frame) {
        int w = width(id), h = height(id);
        var img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        var g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Each frame advances a quarter of π, so eight frames span one full sine period; frame 2
        // gives π/2, where the sine offset peaks.
        double phase = ProfileRewardCatalog.frames(id) > 1
                ? Math.PI * frame / 4.0 : 0;
        String type = ProfileRewardCatalog.type(id);
        // A type outside these four leaves the new ARGB image fully transparent.
        if ("banner".equals(type)) banner(g, id, phase);
        else if ("rahmen".equals(type)) border(g, id, phase);
        else if ("fadenkreuz".equals(type)) crosshair(g, id, phase);
        else if ("ladebild".equals(type)) loading(g, id, phase);
        // Releases the graphics context before the finished image is returned.
        g.dispose();
        return img;
    }

    private static void sky(Graphics2D graphics, int h) {
        // The gradient runs diagonally from INK at the top left to SKY at (640,h), filling the
        // full 640-wide canvas.
        graphics.setPaint(new GradientPaint(0, 0, INK, 640, h, SKY));
        graphics.fillRect(0, 0, 640, h);
    }

    private static void banner(Graphics2D graphics, String id, double phase) {
        sky(graphics, 160);
        // The cast truncates toward zero, so sin(π/4)*4 ≈ 2.83 gives a 2 px bob, within -4..4.
        int drift = (int) (Math.sin(phase) * 4);
        graphics.setColor(new Color(242, 176, 124));
        // The sun is skipped for ziel_erreicht, whose case paints its own larger disc.
        if (!"ziel_erreicht".equals(id)) graphics.fillOval(460, 22 + drift, 82, 82);
        if (ProfileRewardCatalog.frames(id) > 1) {
            graphics.setColor(new Color(229, 241, 250, 50));
            // Animated banners get a faint streak that slides up to 30 px either way along the
            // top.
            graphics.fillRoundRect(50 + (int) (Math.sin(phase) * 30), 28, 88, 4, 4, 4);
        }
        switch (id) {
            case "first_game" -> {
                // Nine alternating blocks climb 36 right and 8 up per step; i=8 lands at (323,46).
                for (int i = 0; i < 9; i++) {
                    graphics.setColor(i % 2 == 0 ? new Color(174, 192, 213) : WHITE);
                    graphics.fillRoundRect(35 + i * 36, 110 - i * 8, 32, 32, 4, 4);
                }
            }
            case "bedsafe" -> {
                graphics.setColor(new Color(119, 139, 168));
                graphics.fillRect(100, 82, 380, 78);
                // Six battlements sit 72 apart on top of the wall, and the dark arch runs past the
                // 160 px bottom edge, where it is clipped.
                for (int i = 0; i < 6; i++) graphics.fillRect(100 + i * 72, 59, 28, 32);
                graphics.setColor(INK);
                graphics.fillRoundRect(258, 108, 56, 80, 28, 28);
            }
            case "teiler" -> {
                var teams = new Color[]{new Color(236, 98, 108), CYAN, new Color(131, 206, 147), GOLD};
                for (int i = 0; i < 4; i++) {
                    graphics.setColor(teams[i]);
                    // All four triangles share the apex (320,100) and start at x=0, 160, 320 and
                    // 480, so later colours overlap earlier ones.
                    poly(graphics, i * 160, 160, i * 160, 25, 320, 100);
                }
            }
            case "rundgang" -> {
                for (int i = 0; i < 5; i++) {
                    int x = 65 + i * 115, y = 85 + (i % 2) * 30;
                    island(graphics, x, y, 34);
                    graphics.setColor(GOLD);
                    // Five dots lead from each island to the next, descending after even islands
                    // and rising after odd ones to match the alternating heights of 85 and 115;
                    // the last island gets none.
                    if (i < 4) for (int j = 0; j < 5; j++)
                        graphics.fillOval(x + 40 + j * 12, y - 10 - (i % 2 == 0 ? -j * 5 : j * 5), 4, 4);
                }
            }
            case "schatz" -> {
                graphics.setColor(new Color(100, 64, 43));
                graphics.fillRoundRect(160, 65, 245, 88, 14, 14);
                graphics.setColor(GOLD);
                // Multiplication binds before %, so coin i=7 lands at x = 170 + 259%225 = 204 and
                // y = 58 + 91%56 = 93.
                for (int i = 0; i < 25; i++) graphics.fillOval(170 + i * 37 % 225, 58 + i * 13 % 56, 18, 7);
                graphics.fillRect(270, 100, 20, 25);
                // The green channel swings between 115 and 165 with the phase, making the flame
                // flicker.
                graphics.setColor(new Color(250, 140 + (int) (Math.sin(phase) * 25), 60));
                poly(graphics, 74, 38, 84, 81, 64, 81);
            }
            case "solo" -> {
                island(graphics, 295, 82, 67);
                graphics.setColor(GOLD);
                for (int i = 0; i < 9; i++) graphics.fillRect(315 + i * 23, 110 + i * 2, 18, 6);
            }
            case "dreier" -> {
                island(graphics, 240, 60 + drift, 37);
                island(graphics, 135, 115, 37);
                island(graphics, 350, 115, 37);
                graphics.setColor(CYAN);
                line(graphics, 240, 60, 135, 115); line(graphics, 135, 115, 350, 115); line(graphics, 350, 115, 240, 60);
            }
            case "vierer" -> {
                // i%2 picks the column and i/2 the row, giving a 2x2 grid; the rectangle below
                // shares the same drift, so its corners stay on the island centres.
                for (int i = 0; i < 4; i++) island(graphics, 175 + (i % 2) * 180, 55 + (i / 2) * 65 + drift, 32);
                graphics.setColor(CYAN);
                graphics.drawRect(175, 55 + drift, 180, 65);
            }
            case "inselbauer" -> {
                island(graphics, 280, 82, 85);
                graphics.setColor(GOLD);
                graphics.drawRect(170, 22, 220, 125);
                // The lines at x = 170, 225, 280 and 335, with the frame's right edge at 390,
                // split the rectangle into four equal columns.
                for (int i = 0; i < 4; i++) line(graphics, 170 + i * 55, 22, 170 + i * 55, 147);
            }
            case "ziel_erreicht" -> {
                graphics.setColor(new Color(247, 170, 134));
                graphics.fillOval(275, 32 + drift, 96, 96);
                // An island with s=125 reaches well below the canvas and is clipped to the bottom
                // band.
                island(graphics, 300, 116, 125);
            }
            case "turnier" -> {
                graphics.setColor(GOLD);
                for (int i = 0; i < 4; i++) {
                    int y = 22 + i * 32;
                    line(graphics, 100, y, 195, y);
                    // Entries sit at y = 22, 54, 86 and 118, and each pair's 16 px stubs meet at
                    // 38 and 102, which are joined at x=290 and merged at y=70 toward the star.
                    line(graphics, 195, y, 195, y + (i % 2 == 0 ? 16 : -16));
                }
                line(graphics, 195, 38, 290, 38); line(graphics, 195, 102, 290, 102); line(graphics, 290, 38, 290, 102);
                line(graphics, 290, 70, 395, 70); star(graphics, 416, 70 + drift, 22);
            }
            case "cape" -> {
                graphics.setColor(new Color(172, 139, 248));
                // Only the lower right point of the shape moves with drift, so the bottom edge
                // sways.
                poly(graphics, 180, 25, 280, 25, 310 + drift, 128, 240, 150, 160, 128);
                graphics.setColor(GOLD);
                poly(graphics, 195, 105, 230, 48, 270, 105, 251, 105, 230, 73, 211, 105);
            }
            case "friend" -> {
                island(graphics, 285, 120, 135);
                // The two figures lean toward each other by ±0.12 rad; the gold line between them
                // is drawn with the stroke ascy leaves behind.
                ascy(graphics, 230, 73, 60, -0.12); ascy(graphics, 335, 73, 60, 0.12);
                graphics.setColor(GOLD);
                line(graphics, 260, 90, 305, 90);
            }
            default -> {}
        }
    }

    private static void border(Graphics2D graphics, String id, double phase) {
        // The bob is ±3 px here; it only feeds the gold sparkle row at the end.
        int drift = (int) (Math.sin(phase) * 3);
        // The catalog's gold flag picks the accent colour, which every case below uses unless it
        // sets its own.
        graphics.setColor(ProfileRewardCatalog.gold(id) ? GOLD : CYAN);
        graphics.setStroke(new BasicStroke(3f));
        switch (id) {
            case "profil" -> { graphics.drawRoundRect(5, 5, 118, 118, 12, 12); graphics.fillRoundRect(45, 0, 38, 10, 4, 4); }
            case "upgrades" -> {
                graphics.drawRect(7, 7, 114, 114);
                // The nested loops visit all four corners (10,10), (10,118), (118,10) and
                // (118,118).
                for (int x : new int[]{10, 118}) for (int y : new int[]{10, 118}) {
                    graphics.fillOval(x - 8, y - 8, 16, 16);
                    graphics.setColor(INK); line(graphics, x - 3, y, x + 3, y); line(graphics, x, y - 3, x, y + 3);
                    graphics.setColor(GOLD);
                }
            }
            case "clan_held" -> {
                graphics.drawRoundRect(8, 8, 112, 112, 20, 20);
                poly(graphics, 48, 1, 80, 1, 77, 19, 64, 28, 51, 19);
                graphics.setColor(WHITE); poly(graphics, 57, 14, 64, 4, 71, 14, 67, 14, 64, 10, 61, 14);
            }
            case "frueh_dia" -> {
                for (int x : new int[]{10, 118}) for (int y : new int[]{10, 118}) {
                    graphics.setColor(CYAN); poly(graphics, x, y - 10, x + 8, y, x, y + 12, x - 8, y);
                    graphics.setColor(WHITE); line(graphics, x, y - 10, x, y + 12);
                }
                graphics.setColor(CYAN); graphics.drawRect(10, 10, 108, 108);
            }
            case "doppel_mode" -> {
                graphics.setColor(new Color(236, 141, 146));
                // Two-tone frame: the top and left edges are pink, the right and bottom edges
                // cyan.
                line(graphics, 5, 123, 5, 5); line(graphics, 5, 5, 123, 5);
                graphics.setColor(CYAN);
                line(graphics, 123, 5, 123, 123); line(graphics, 123, 123, 5, 123);
            }
            case "drill_gold" -> {
                graphics.drawRoundRect(6, 10, 116, 110, 12, 12); graphics.fillOval(48, 0, 32, 32);
                // The INK star is cut out of the gold medallion above the frame.
                graphics.setColor(INK); star(graphics, 64, 16, 10);
                graphics.setColor(GOLD);
                poly(graphics, 52, 27, 47, 43, 60, 36); poly(graphics, 76, 27, 81, 43, 68, 36);
            }
            case "kd_up" -> {
                graphics.drawRect(6, 6, 116, 116);
                poly(graphics, 1, 116, 1, 107, 13, 95, 22, 100, 34, 82, 39, 86, 23, 110, 14, 106);
                poly(graphics, 30, 82, 43, 79, 40, 92);
            }
            case "platziert" -> { graphics.drawRoundRect(5, 5, 118, 118, 15, 15); poly(graphics, 48, 119, 64, 108, 80, 119, 64, 127); }
            case "replay" -> {
                graphics.fillRect(0, 0, 12, 128); graphics.fillRect(116, 0, 12, 128);
                // Film perforations every 16 px, from y=5 up to y=117, on both side strips.
                for (int y = 5; y < 128; y += 16) { graphics.setColor(INK); graphics.fillRect(3, y, 6, 9); graphics.fillRect(119, y, 6, 9); }
                graphics.setColor(CYAN); line(graphics, 12, 1, 116, 1); line(graphics, 12, 127, 116, 127);
            }
            case "fotograf_auge" -> {
                graphics.setColor(WHITE); graphics.fillRect(0, 0, 128, 7); graphics.fillRect(0, 0, 7, 128); graphics.fillRect(121, 0, 7, 128); graphics.fillRect(0, 110, 128, 18);
                graphics.setColor(INK); line(graphics, 42, 119, 86, 119);
            }
            case "hud" -> {
                // Ticks every 8 px along the top and left edges, extended to length 10 at
                // multiples of 32.
                for (int i = 0; i < 128; i += 8) { line(graphics, i, 2, i, i % 32 == 0 ? 10 : 6); line(graphics, 2, i, i % 32 == 0 ? 10 : 6, i); }
                graphics.drawRect(12, 12, 106, 106); graphics.drawOval(108, 108, 15, 15);
            }
            case "angeber" -> { graphics.drawRoundRect(6, 6, 116, 116, 15, 15); star(graphics, 16, 14, 10); star(graphics, 115, 106, 12); star(graphics, 102, 15, 5); }
            default -> {}
        }
        if (ProfileRewardCatalog.frames(id) > 1) {
            graphics.setColor(WHITE);
            // The sparkle moves left to right across the top: frame 4 (phase π) gives x = 20 + 44
            // = 64, and frame 7 gives 97.
            int x = 20 + (int) (phase / (Math.PI * 2) * 88); star(graphics, x, 5, 3);
        }
        if (ProfileRewardCatalog.gold(id)) {
            graphics.setColor(GOLD);
            // Java's % keeps the sign of its left operand, so a negative drift can give a negative
            // remainder: i=0 with drift -3 gives y=121, while i=2 with drift 0 gives 112 - 14 =
            // 98.
            for (int i = 0; i < 5; i++) star(graphics, 8 + i * 27, 112 - ((i * 17 + drift * 3) % 20), 2);
        }
    }

    private static void crosshair(Graphics2D graphics, String id, double phase) {
        graphics.setColor(WHITE);
        // Resets the round 2 px stroke, since feinschliff below switches to a thinner one.
        graphics.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (id) {
            case "start" -> { line(graphics, 21, 37, 32, 25); line(graphics, 32, 25, 43, 37); }
            case "tnt" -> {
                graphics.drawArc(24, 24, 16, 16, 0, 290); graphics.setColor(GOLD); line(graphics, 33, 24, 39, 18);
                // The int cast truncates the sine, so the spark only moves one pixel at the peaks
                // of the cycle.
                star(graphics, 40, 17 + (int) Math.sin(phase), 3);
            }
            case "blitzfinal" -> { line(graphics, 14, 32, 26, 32); line(graphics, 38, 32, 50, 32); line(graphics, 32, 14, 32, 26); line(graphics, 32, 38, 32, 50); graphics.fillOval(31, 31, 2, 2); }
            case "fernschuss" -> {
                graphics.drawOval(16, 16, 32, 32);
                for (int i = 0; i < 4; i++) {
                    // Four ticks at right angles run from radius 13 to 20 around the centre
                    // (32,32).
                    double a = i * Math.PI / 2;
                    line(graphics, 32 + Math.cos(a) * 13, 32 + Math.sin(a) * 13, 32 + Math.cos(a) * 20, 32 + Math.sin(a) * 20);
                }
                graphics.fillRect(31, 31, 2, 2);
            }
            case "holzweg" -> {
                graphics.setColor(new Color(210, 170, 114)); poly(graphics, 25, 36, 37, 24, 42, 23, 41, 28, 29, 40);
                graphics.setColor(WHITE); line(graphics, 23, 34, 32, 43); line(graphics, 27, 39, 21, 45);
            }
            case "duell" -> {
                poly(graphics, 16, 25, 25, 32, 16, 39, 20, 32); poly(graphics, 48, 25, 39, 32, 48, 39, 44, 32);
            }
            case "coach1" -> { graphics.fillOval(30, 27, 4, 4); line(graphics, 23, 37, 41, 37); }
            case "zielwasser" -> { graphics.setColor(CYAN); graphics.drawOval(18, 18, 28, 28); poly(graphics, 32, 25, 37, 34, 35, 39, 29, 39, 27, 34); }
            case "feinschliff" -> {
                graphics.setStroke(new BasicStroke(1f)); line(graphics, 17, 32, 27, 32); line(graphics, 37, 32, 47, 32); line(graphics, 32, 17, 32, 27); line(graphics, 32, 37, 32, 47);
            }
            // The text's look depends on the platform's SansSerif font.
            case "gg" -> { graphics.setFont(new Font("SansSerif", Font.BOLD, 16)); graphics.drawString("gg", 23, 35); }
            default -> {}
        }
        if (ProfileRewardCatalog.frames(id) > 1) {
            // The dot's alpha pulses between 40 and 120 with the phase.
            graphics.setColor(new Color(255, 255, 255, 80 + (int) (40 * Math.sin(phase))));
            graphics.fillOval(31, 43, 2, 2);
        }
    }

    private static void loading(Graphics2D graphics, String id, double phase) {
        sky(graphics, 360);
        // Loading images bob by up to ±6 px.
        int drift = (int) (Math.sin(phase) * 6);
        graphics.setColor(new Color(255, 255, 255, 40));
        // Modular multiplication scatters 32 faint stars over the top 300 px; i=3 lands at
        // (519,111).
        for (int i = 0; i < 32; i++) graphics.fillOval(i * 173 % 640, i * 37 % 300, 2, 2);
        switch (id) {
            case "void" -> { island(graphics, 160, 72, 80); ascy(graphics, 340, 215, 110, 0.6); graphics.setColor(CYAN); for (int i = 0; i < 4; i++) line(graphics, 410 + i * 14, 80, 400 + i * 14, 140); }
            case "maps20" -> {
                for (int i = 0; i < 5; i++) island(graphics, 65 + i * 120, 230 + (i % 2) * 35, 38);
                ascy(graphics, 320, 180 + drift, 100, -0.1); graphics.setColor(new Color(195, 142, 92)); graphics.fillRoundRect(366, 170 + drift, 32, 58, 10, 10);
            }
            case "kartenkundig" -> {
                graphics.setColor(new Color(219, 199, 150)); graphics.fillRoundRect(130, 180, 380, 125, 15, 15);
                graphics.setColor(SKY); for (int i = 0; i < 4; i++) graphics.drawOval(165 + i * 75, 208 + (i % 2) * 27, 42, 25);
                ascy(graphics, 260, 135 + drift, 100, 0.08); graphics.setColor(GOLD); graphics.drawOval(386, 190 + drift, 62, 62); line(graphics, 436, 242 + drift, 464, 273 + drift);
            }
            case "saison" -> {
                graphics.setColor(new Color(133, 142, 168)); graphics.fillRect(160, 240, 100, 90); graphics.fillRect(260, 202, 120, 128); graphics.fillRect(380, 263, 100, 67);
                ascy(graphics, 320, 139 + drift, 110, 0.0); graphics.setColor(GOLD);
                // Thirty gold pieces spread across the width, with y kept in a 130 px band shifted
                // by drift; a negative drift can push pieces above y=30.
                for (int i = 0; i < 30; i++) graphics.fillRect(i * 73 % 620, 30 + ((i * 23 + drift * 3) % 130), 5, 8);
            }
            // A translucent beam narrows down onto a gold oval stage, and the figure is drawn
            // standing on it.
            case "highlights" -> { graphics.setColor(new Color(247, 218, 142, 45)); poly(graphics, 180, 0, 460, 0, 380, 310, 260, 310); graphics.setColor(GOLD); graphics.fillOval(210, 272, 220, 36); ascy(graphics, 320, 197, 125, 0.08); }
            case "redesign" -> { graphics.setColor(new Color(138, 103, 233)); graphics.fillRoundRect(160, 90, 330, 210, 20, 20); graphics.setColor(CYAN); graphics.fillRect(160, 90, 150, 210); ascy(graphics, 320, 240, 100, -0.1); graphics.setColor(GOLD); line(graphics, 365, 216, 405, 155); graphics.fillRoundRect(389, 124, 78, 28, 8, 8); }
            // A large island with s=190 dominates the lower half and is clipped at the bottom
            // edge.
            case "wochenende" -> { island(graphics, 320, 290, 190); graphics.setColor(new Color(222, 200, 150)); line(graphics, 222, 209, 427, 272); line(graphics, 257, 220, 234, 283); line(graphics, 385, 256, 409, 291); ascy(graphics, 323, 206 + drift, 103, 0.4); graphics.setColor(GOLD); line(graphics, 477, 283, 477, 87); poly(graphics, 477, 73, 387, 150, 566, 150); }
            case "selbst" -> { ascy(graphics, 260, 196 + drift, 145, -0.1); graphics.setColor(new Color(230, 91, 101)); graphics.fillRoundRect(375, 182, 85, 85, 8, 8); graphics.setColor(WHITE); graphics.fillRect(375, 213, 85, 25); graphics.setColor(INK); graphics.setFont(new Font("SansSerif", Font.BOLD, 20)); graphics.drawString("TNT", 396, 234); graphics.setColor(GOLD); line(graphics, 417, 182, 430, 159); star(graphics, 432, 154 + drift, 7); }
            default -> {}
        }
    }

    // Schreibt alle Frames einer Belohnung als PNG-Atlas mit höchstens zwei Spalten.
    public static void main(String[] args) throws Exception {
        // args[0] names the output directory; the return value of mkdirs is not checked, so a
        // failure only shows up when the writes fail.
        var dir = new File(args[0]);
        dir.mkdirs();
        // The four catalog arrays are only a list of ids; which painter runs still depends on
        // ProfileRewardCatalog.type for each id.
        for (var ids : new String[][]{ProfileRewardCatalog.BANNERS, ProfileRewardCatalog.FRAMES,
                ProfileRewardCatalog.CROSSHAIRS, ProfileRewardCatalog.LOADING}) for (var id : ids) {
            int w = width(id), h = height(id), n = ProfileRewardCatalog.frames(id);
            // One frame gives a single column, and eight frames give 2 columns by 4 rows; n must
            // be at least 1, because cols=0 would divide by zero in the row count.
            int cols = Math.min(2, n);
            var atlas = new BufferedImage(w * cols, h * ((n + cols - 1) / cols), BufferedImage.TYPE_INT_ARGB);
            var g = atlas.createGraphics();
            // Frame f goes to column f%cols and row f/cols, so f=5 sits in column 1, row 2.
            for (int f = 0; f < n; f++) g.drawImage(image(id, f), (f % cols) * w, (f / cols) * h, null);
            g.dispose();
            // Each atlas is named after its id, so an id listed twice would be overwritten by its
            // last render.
            ImageIO.write(atlas, "png", new File(dir, id + ".png"));
        }
    }
}
