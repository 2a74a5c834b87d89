/*
 * Draws hidden details over menu screens and turns clicks on them into journal unlocks. draw must
 * run each frame before click. It measures idle time since the last mouse move or input call and
 * passes it to client.ascy().menuIdle. It also sets the stars and visitor flags and the visitor
 * position that click tests. Which detail appears depends on theme mode index 1 and the palette
 * name.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;

import java.io.IOException;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Versteckte Entdeckungen in den Menübildschirmen. */
final class AscyMenuSecrets {
    /**
     * Nine start points as fractions of width and height; the entry with the same index in TARGET
     * is where each star ends.
     */
    private static final float[][] SCATTER = {{.12F, .18F}, {.30F, .09F}, {.52F, .14F}, {.74F, .08F}, {.88F, .22F}, {.20F, .52F}, {.40F, .60F}, {.65F, .55F}, {.82F, .48F}};
    private static final float[][] TARGET = {{.41F, .40F}, {.455F, .355F}, {.50F, .325F}, {.545F, .355F}, {.59F, .40F}, {.45F, .465F}, {.475F, .43F}, {.525F, .43F}, {.55F, .465F}};
    private final AscendClient client;
    /**
     * Millisecond time of the last activity, the base for the idle time.
     */
    private long input = now();
    /**
     * Starts off-screen, so the first draw sees a move and resets the idle timer.
     */
    private int mouseX = -999, mouseY = -999;
    private boolean stars, visitor;
    private int visitorX, visitorY;

    AscyMenuSecrets(AscendClient client) { this.client = client; }
    private static long now() { return System.nanoTime() / 1_000_000L; }
    /**
     * Resetting also hides the stars, so they need a full idle period again before they can be
     * clicked.
     */
    void input() { input = now(); stars = false; }
    void draw(class_332 g, class_437 screen, int w, int h, int mx, int my) {
        if (mx != mouseX || my != mouseY) { input(); mouseX = mx; mouseY = my; }
        long elapsed = now() - input;
        client.ascy().menuIdle(elapsed, screen instanceof AscyScreen);
        boolean redesign = client.preferences().themeMode.index() == 1;
        String theme = client.preferences().palette.get();
        // Stars become clickable after 13 s idle, or after 10 s with reduced motion.
        stars = redesign && theme.equals("Galaxie") && elapsed >= (client.preferences().reducedMotion.on() ? 10_000 : 13_000);
        if (redesign && theme.equals("Galaxie")) {
            // Progress is 0 before 10 s, then rises linearly over 3 s (11.5 s gives 0.5), or jumps
            // straight to 1 with reduced motion.
            float p = elapsed < 10_000 ? 0 : client.preferences().reducedMotion.on() ? 1 : Math.min(1, (elapsed - 10_000) / 3_000F);
            // Quadratic ease in and out: p = 0.25 gives 0.125, and p = 0.75 gives 1 − 0.25 / 2 =
            // 0.875.
            float e = p < 0.5f ? 2 * p * p : 1 - (float) Math.pow(-2 * p + 2, 2) / 2;
            for (int i = 0; i < 9; i++) {
                int x = (int) ((SCATTER[i][0] + (TARGET[i][0] - SCATTER[i][0]) * e) * w), y = (int) ((SCATTER[i][1] + (TARGET[i][1] - SCATTER[i][1]) * e) * h);
                g.method_25294(x - 1, y - 1, x + 2, y + 2, MenuTheme.TEXT);
            }
        }
        // The dot is shown only while journal.seal(4) is false; click uses the same test.
        if (redesign && theme.equals("Minimal") && !client.ascy().journal.seal(4)) {
            int x = (int) (w * .732f), y = (int) (h * .618f); g.method_25294(x, y, x + 3, y + 3, 0xFFF2C14E);
        }
        if (redesign && theme.equals("Tiefsee")) {
            int x = (int) (w * .065f), y = (int) (h * .78f);
            // A radius-12 disc filled row by row; its click radius in click is 16.
            for (int row = -12; row <= 12; row++) {
                int dx = (int) Math.sqrt(144 - row * row);
                g.method_25294(x - dx, y + row, x + dx + 1, y + row + 1, 0x557DD3FC);
            }
        }
        // The visitor appears only on AscyScreen, when journal.visitor allows it at the current
        // time.
        visitor = screen instanceof AscyScreen && client.ascy().journal.visitor(now());
        if (visitor) {
            visitorX = Math.max(32, w / 9); visitorY = h / 2;
            for (int row = -7; row <= 7; row++) {
                int dx = (int) Math.sqrt(49 - row * row);
                g.method_25294(visitorX - dx, visitorY + row, visitorX + dx + 1, visitorY + row + 1, 0xFFB23A3A);
            }
        }
    }
    boolean click(class_437 screen, double x, double y, int w, int h) {
        try {
            // The visitor is checked before the theme mode, with a hit radius of 11 against a
            // drawn radius of 7.
            if (visitor && Math.hypot(x - visitorX, y - visitorY) < 11) { client.ascy().journal.visitorClicked(now()); return true; }
            if (client.preferences().themeMode.index() != 1) return false;
            String theme = client.preferences().palette.get();
            // The hit circle is centred at half the width and 40% of the height, with radius 0.16
            // of the width; calling input afterwards resets idle and hides the stars.
            if (theme.equals("Galaxie") && stars && Math.hypot(x - w * .5, y - h * .40) < w * .16) {
                client.ascy().journal.page(7); client.ascy().journal.breakSeal(2); input(); return true;
            }
            if (theme.equals("Tiefsee") && Math.hypot(x - w * .065, y - h * .78) < 16) { client.ascy().journal.page(3); return true; }
            // A 6 px box around the dot, under the same seal condition as the drawing.
            if (theme.equals("Minimal") && !client.ascy().journal.seal(4)
                    && Math.abs(x - w * .732) < 6 && Math.abs(y - h * .618) < 6) {
                class_310.method_1551().method_1507(new PixelPuzzleScreen(screen, client.ascy().journal, System.nanoTime())); return true;
            }
        } catch (IOException failure) { AscendClient.LOG.warn("Ascy-Entdeckung nicht gespeichert"); }
        return false;
    }
}
