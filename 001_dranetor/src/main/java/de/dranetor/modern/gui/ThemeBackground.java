/*
 * Paints a decorative background for a named theme into a rectangle using MenuTheme colours. draw
 * first fills the rectangle with bg0, then a switch on the name adds that theme's rectangles,
 * outlines, dotted circles and dotted lines, built through the private frame, circle and line
 * helpers. Several themes move with a phase taken from System.nanoTime unless still is set. A name
 * that matches no case gets only the fill.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;

import net.minecraft.class_332;

final class ThemeBackground {
    static void draw(class_332 graphics, String name, int x, int y, int w, int h, boolean still) {
        graphics.method_25294(x, y, x + w, y + h, MenuTheme.bg0);
        // Phase in seconds, wrapping every 60 s, so the animated themes jump once per minute;
        // still freezes it at 0.
        var phase = still ? 0.0 : (System.nanoTime() % 60_000_000_000L) / 1_000_000_000.0;
        // Translucent variants of the two accent colours, at alpha 80 and 65.
        var accent = MenuTheme.alpha(MenuTheme.acc, 80);
        var soft = MenuTheme.alpha(MenuTheme.acc2, 65);
        switch (name) {
            case "Düster" -> {
                graphics.method_25294(x + 2, y + 2, x + 8, y + h - 2, MenuTheme.line);
                graphics.method_25294(x + 10, y + 2, x + 12, y + h - 2, MenuTheme.acc);
                graphics.method_25294(x + w - 7, y + 2, x + w - 3, y + h - 2, MenuTheme.line);
                for (var i = 0; i < 4; i++) graphics.method_25294(x + 15, y + 33 + i * 40, x + w - 15, y + 34 + i * 40, MenuTheme.bg1);
            }
            case "Verspielt" -> {
                for (var i = 0; i < 18; i++) {
                    // Spreads 18 dots by stepping the index by 79 modulo w - 18 and by 37 modulo h
                    // - 18, so w and h must be above 18; the sine moves each dot up to 5 px
                    // vertically.
                    var px = x + 8 + (i * 79) % (w - 18);
                    var py = y + 8 + (i * 37 + (int) (Math.sin(phase + i) * 5)) % (h - 18);
                    // Dot size is 3 to 5 px by i % 3, and the colour alternates with i.
                    graphics.method_25294(px, py, px + 3 + i % 3, py + 3 + i % 3, i % 2 == 0 ? accent : soft);
                }
                frame(graphics, x + 3, y + 3, w - 6, h - 6, MenuTheme.acc2);
            }
            case "Minimal" -> {
                graphics.method_25294(x + 12, y + 30, x + w - 12, y + 31, MenuTheme.line);
                graphics.method_25294(x + 12, y + h - 49, x + w - 12, y + h - 48, MenuTheme.line);
            }
            case "Neon" -> {
                frame(graphics, x + 1, y + 1, w - 2, h - 2, MenuTheme.acc);
                frame(graphics, x + 4, y + 4, w - 8, h - 8, soft);
                graphics.method_25294(x, y, x + 14, y + 4, MenuTheme.acc2);
                graphics.method_25294(x + w - 14, y + h - 4, x + w, y + h, MenuTheme.acc2);
                // Scanlines every 5 px between the header and footer margins.
                for (var py = y + 34; py < y + h - 32; py += 5) graphics.method_25294(x + 5, py, x + w - 5, py + 1, MenuTheme.alpha(MenuTheme.line, 80));
            }
            case "Natur" -> {
                for (var i = 0; i < 16; i++) {
                    // Sixteen evenly spaced stems with heights 5 to 23 from (i * 7) % 19, each
                    // topped by a 5-wide accent cap.
                    var px = x + 5 + i * (w - 10) / 16;
                    var high = 5 + (i * 7) % 19;
                    graphics.method_25294(px, y + h - high, px + 1, y + h, MenuTheme.line);
                    graphics.method_25294(px - 2, y + h - high, px + 3, y + h - high + 2, accent);
                }
                for (var i = 0; i < 8; i++) {
                    var px = x + 9 + (i * 97) % (w - 18);
                    // sin + 1 ranges over 0 to 2, so each dot drifts between y + 25 and y + 25 +
                    // (h - 60).
                    var py = y + 25 + (int) ((Math.sin(phase * 0.4 + i) + 1.0) * (h - 60) / 2.0);
                    graphics.method_25294(px, py, px + 2, py + 2, accent);
                }
            }
            case "Arena" -> {
                for (var i = 0; i < 7; i++) {
                    var sx = x + 8 + i * 9;
                    graphics.method_25294(sx, y + 4, sx + 5, y + 7, MenuTheme.acc2);
                }
                graphics.method_25294(x + w - 6, y + 4, x + w - 3, y + h - 4, MenuTheme.acc);
                graphics.method_25294(x + 12, y + 30, x + w - 12, y + 32, MenuTheme.acc);
            }
            case "Tiefsee" -> {
                // Concentric rings every 28 px, from radius 20 up to just below w / 2.
                for (var r = 20; r < w / 2; r += 28) circle(graphics, x + w / 2, y + h / 2, r, MenuTheme.alpha(MenuTheme.acc, 24));
                for (var i = 0; i < 10; i++) {
                    var px = x + 12 + (i * 83) % (w - 24);
                    // Bubbles move 7 px per second and wrap modulo h - 20.
                    var py = y + 10 + (int) ((i * 41 + phase * 7) % (h - 20));
                    circle(graphics, px, py, 2 + i % 4, soft);
                }
            }
            case "Sakura" -> {
                graphics.method_25294(x + 3, y + 3, x + 8, y + h - 3, MenuTheme.bg2);
                graphics.method_25294(x + w - 8, y + 3, x + w - 3, y + h - 3, MenuTheme.bg2);
                frame(graphics, x + 10, y + 5, w - 20, h - 10, MenuTheme.line);
                for (var i = 0; i < 12; i++) {
                    var px = x + 14 + (i * 73) % (w - 28);
                    var py = y + 8 + (int) ((i * 43 + phase * 5) % (h - 16));
                    graphics.method_25294(px, py, px + 3, py + 2, accent);
                }
            }
            case "Synthwave" -> {
                var horizon = y + h / 2;
                for (var py = horizon; py < y + h; py += 9) graphics.method_25294(x + 3, py, x + w - 3, py + 1, soft);
                // Twelve rays from the horizon centre to the bottom edge at x + i * w / 11; with w
                // = 220 they end at x, x + 20, …, x + 220.
                for (var i = 0; i < 12; i++) line(graphics, x + w / 2, horizon, x + i * w / 11, y + h - 1, soft);
                circle(graphics, x + w / 2, y + 40, 27, accent);
            }
            case "Gold" -> {
                frame(graphics, x + 2, y + 2, w - 4, h - 4, MenuTheme.acc);
                frame(graphics, x + 6, y + 6, w - 12, h - 12, MenuTheme.line);
                graphics.method_25294(x + w / 2 - 12, y + 2, x + w / 2 + 12, y + 5, MenuTheme.acc2);
                graphics.method_25294(x + w / 2 - 12, y + h - 5, x + w / 2 + 12, y + h - 2, MenuTheme.acc2);
            }
            case "Matrix" -> {
                frame(graphics, x + 2, y + 2, w - 4, h - 4, MenuTheme.line);
                graphics.method_25294(x + 10, y + 30, x + w - 10, y + 31, MenuTheme.acc);
                for (var i = 0; i < 14; i++) {
                    var px = x + 5 + i * (w - 10) / 14;
                    var py = y + 34 + (int) ((i * 37 + phase * 8) % (h - 48));
                    graphics.method_25294(px, py, px + 1, Math.min(y + h - 8, py + 12), accent);
                }
            }
            case "Lava" -> {
                for (var i = 0; i < 20; i++) {
                    // Bar heights swing between 3 and 15 px.
                    var high = 3 + (int) ((Math.sin(phase + i) + 1) * 6);
                    var px = x + i * w / 20;
                    graphics.method_25294(px, y + h - high, px + w / 20, y + h, i % 2 == 0 ? MenuTheme.acc : MenuTheme.acc2);
                }
                frame(graphics, x + 3, y + 3, w - 6, h - 6, MenuTheme.line);
            }
            case "Frost" -> {
                frame(graphics, x + 2, y + 2, w - 4, h - 4, MenuTheme.soft);
                for (var i = 0; i < 8; i++) {
                    var px = x + 12 + i * (w - 24) / 7;
                    // Flakes alternate between the top row and the bottom row.
                    var py = y + 8 + (i % 2) * (h - 16);
                    line(graphics, px - 4, py - 4, px + 4, py + 4, accent);
                    line(graphics, px - 4, py + 4, px + 4, py - 4, accent);
                    graphics.method_25294(px - 6, py, px + 7, py + 1, accent);
                }
            }
            case "Galaxie" -> {
                for (var i = 0; i < 28; i++) {
                    var px = x + 7 + (i * 83) % (w - 14);
                    var py = y + 7 + (i * 47) % (h - 14);
                    // Every third star is 2 px wide instead of 1.
                    graphics.method_25294(px, py, px + 1 + (i % 3 == 0 ? 1 : 0), py + 1, accent);
                }
                circle(graphics, x + w / 2, y + h / 2, Math.min(w, h) / 3, soft);
                circle(graphics, x + w / 2, y + h / 2, Math.min(w, h) / 3 + 9, soft);
            }
            case "Kaffee" -> {
                frame(graphics, x + 3, y + 3, w - 6, h - 6, MenuTheme.line);
                graphics.method_25294(x + 10, y + 31, x + w - 10, y + 32, MenuTheme.acc);
                graphics.method_25294(x + 10, y + h - 50, x + w - 10, y + h - 49, MenuTheme.line);
            }
            default -> { }
        }
    }

    /**
     * Four 1-pixel edges; the corners are covered twice.
     */
    private static void frame(class_332 graphics, int x, int y, int w, int h, int color) {
        graphics.method_25294(x, y, x + w, y + 1, color);
        graphics.method_25294(x, y + h - 1, x + w, y + h, color);
        graphics.method_25294(x, y, x + 1, y + h, color);
        graphics.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private static void circle(class_332 graphics, int x, int y, int r, int color) {
        // Sixty-four points spaced π/32 apart form a dotted ring; coordinates are truncated to
        // ints.
        for (var i = 0; i < 64; i++) {
            var angle = i * Math.PI / 32;
            var px = x + (int) (Math.cos(angle) * r);
            var py = y + (int) (Math.sin(angle) * r);
            graphics.method_25294(px, py, px + 1, py + 1, color);
        }
    }

    private static void line(class_332 graphics, int x, int y, int bx, int by, int color) {
        // Capped at 48 steps, so long lines turn into dots; a zero-length line draws nothing and
        // avoids dividing by zero.
        var steps = Math.min(48, Math.max(Math.abs(bx - x), Math.abs(by - y)));
        if (steps == 0) return;
        for (var i = 0; i <= steps; i++) {
            // Integer interpolation: from (0,0) to (10,4) there are 10 steps, and i = 5 gives
            // (5,2).
            var px = x + (bx - x) * i / steps;
            var py = y + (by - y) * i / steps;
            graphics.method_25294(px, py, px + 1, py + 1, color);
        }
    }
}
