package de.dranetor.client.gui.menu;

import de.dranetor.brand.AscendBrand;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.gui.PixelPuzzleScreen;
import de.dranetor.client.module.general.Geheim;

import net.minecraft.client.Minecraft;

/** The menu's secrets: Ascy's idle antenna, the star, the bubble, the pixel and the visitor. */
final class EasterMenu {

    private EasterMenu() {}

    /**
     * Starting far off screen makes the first frame count as movement, so idle begins at zero.
     */
    private static float lastMx = -999, lastMy = -999;
    private static long lastInputAt = System.currentTimeMillis();

    /** Keys never move the mouse — keyboard input resets the idle timer here. */
    static void noteInput() { lastInputAt = System.currentTimeMillis(); }

    private static long idleMs(float mx, float my) {
        long now = System.currentTimeMillis();
        // Moves of 0.4 px or less count as stillness so sub-pixel jitter never resets idle.
        if (Math.abs(mx - lastMx) > 0.4f || Math.abs(my - lastMy) > 0.4f) lastInputAt = now;
        lastMx = mx;
        lastMy = my;
        return now - lastInputAt;
    }

    /**
     * Idle 20s: the antenna blinks in Morse, at most once every ten minutes
     * and only while the "morsering" item is not owned.
     */
    private static long antennaBlinkStart = -1, antennaLastAt = -1;

    /** Starts an antenna blink right away. */
    static void pulseAntenna() {
        // Setting antennaLastAt too makes a manual pulse start the ten-minute cooldown.
        antennaBlinkStart = System.currentTimeMillis();
        antennaLastAt = antennaBlinkStart;
    }

    private static void tickAntenna(long idle) {
        long now = System.currentTimeMillis();
        // The antennaBlinkStart < 0 test stops a running blink from restarting. 600_000 ms is the
        // ten-minute gap.
        if (antennaBlinkStart < 0 && idle >= 20_000
                && !AscyState.owns("morsering")
                && (antennaLastAt < 0 || now - antennaLastAt > 600_000)) {
            antennaBlinkStart = now;
            antennaLastAt = now;
        }
        if (antennaBlinkStart >= 0) {
            float lum = Geheim.morseLum(now - antennaBlinkStart);
            // A negative luminance ends the sequence. morseGlow returns to -1 and the next idle
            // blink may start.
            if (lum < 0) { antennaBlinkStart = -1; AscyWidget.MENU.pose.morseGlow = -1f; }
            else AscyWidget.MENU.pose.morseGlow = lum;
        }
    }

    /**
     * The star: after 10s idle, the brand's points drift from their scattered
     * spots into place. Click the standing star and seal #2 cracks.
     */
    private static final float[][] SCATTER = {
            {0.12f, 0.18f}, {0.30f, 0.09f}, {0.52f, 0.14f},
            {0.74f, 0.08f}, {0.88f, 0.22f}, {0.20f, 0.52f}};
    private static final float[][] TARGET;
    static {
        // Three points per brand row, read as x/y pairs from values 0 to 5. SCATTER is indexed
        // with the same i, so it needs at least COUNT × 3 entries.
        TARGET = new float[AscendBrand.COUNT * 3][2];
        for (int r = 0; r < AscendBrand.COUNT; r++)
            for (int v = 0; v < 3; v++) {
                TARGET[r * 3 + v][0] = AscendBrand.value(r, v * 2);
                TARGET[r * 3 + v][1] = AscendBrand.value(r, v * 2 + 1);
            }
    }

    /** When the star finished gathering, and when the shooting star was fired. */
    private static long standSince = -1, shootAt = -1;
    private static float visX, visY, visSz;
    private static boolean visitorDrawnThisFrame, bubbleDrawn;
    private static float bubbleX, bubbleY;

    /**
     * Quadratic ease-in-out, e.g. 0.25 → 0.125, 0.5 → 0.5, 0.75 → 0.875.
     */
    private static float ease(float t) {
        return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
    }

    /** True on the redesigned menu with the starry backdrop. */
    private static boolean sternbildAktiv(boolean redesign, String bg) {
        return redesign && "stars".equals(bg);
    }

    /** Called after the starry backdrop is drawn: the star. */
    private static void drawSternbild(float w, float h, long idle, boolean animate) {
        long now = System.currentTimeMillis();
        // 10s idle gathers the star; with animations it eases in over 3s.
        float g = idle < 10_000 ? 0f : animate ? Math.min(1f, (idle - 10_000) / 3000f) : (idle >= 10_000 ? 1f : 0f);
        float e = ease(g);
        // standSince is set once, on the first fully gathered frame. Any movement that drops g
        // below 1 clears it, and with it clickability.
        if (g >= 1f) { if (standSince < 0) standSince = now; }
        else standSince = -1;
        boolean standing = standSince >= 0;
        for (int i = 0; i < TARGET.length; i++) {
            float box = Math.min(w, h) * 0.62f;
            // Brand values lie on a 64-unit grid centred at 32, scaled into a box 62% of the
            // shorter side, e.g. 0 maps to w/2 - box/2.
            float tx = w / 2f + (TARGET[i][0] - 32f) / 64f * box;
            float ty = h * 0.40f + (TARGET[i][1] - 32f) / 64f * box;
            float sx = SCATTER[i][0] * w, sy = SCATTER[i][1] * h;
            float x = sx + (tx - sx) * e, y = sy + (ty - sy) * e;
            float r = 1.3f + e * 0.9f;
            int glow = standing
                    ? (int) (90 + 60 * Math.sin((now - standSince) / 260.0))
                    : 0;
            // soft glow underneath keeps 1px points legible
            Gfx.circle(x, y, r + (glow > 0 ? 1.4f : 0f), MenuTheme.alpha(0xFFFFFFFF, 60 + glow));
            Gfx.circle(x, y, r * 0.5f, 0xFFFFFFFF);
        }
        // A shooting star across the sky after the star was clicked.
        if (shootAt >= 0) {
            long age = now - shootAt;
            if (age < 650) {
                float t = age / 650f;
                float cx = w * (0.08f + 0.84f * t), cy = h * (0.30f + 0.18f * t);
                // Alpha falls linearly from 255 to 0 over the 650 ms flight.
                int a = Math.max(0, 255 - (int) (255 * t));
                Gfx.line(cx - 46, cy - 20, cx, cy, 2f, MenuTheme.alpha(0xFFFFFFFF, a));
            } else shootAt = -1;
        }
    }

    /** Click inside the standing star: fires the shooting star, finds page #7
     * and breaks seal #2. True = the star was hit. */
    private static boolean clickSternbild(float mx, float my, float w, float h) {
        if (standSince < 0) return false;
        // Hit circle is centred on the star's centre with radius 16% of the width, not tied to the
        // drawn box.
        float cx = w * 0.5f, cy = h * 0.40f, r = w * 0.16f;
        if ((mx - cx) * (mx - cx) + (my - cy) * (my - cy) > r * r) return false;
        shootAt = System.currentTimeMillis();
        // Clearing standSince means a second click misses until the star has gathered again.
        standSince = -1;
        lastInputAt = System.currentTimeMillis(); // the shot is no idleness
        Geheim.findPage(7);
        Geheim.breakSeal(2);
        return true;
    }

    /** The hidden pixel: shown on the empty backdrop until seal #4 is broken. */
    private static boolean minimalAktiv(boolean redesign, String bg) {
        return redesign && "none".equals(bg) && !Geheim.sealBroken(4);
    }

    private static void drawPixel(float w, float h) {
        // Lower right, away from the middle.
        float px = w * 0.732f, py = h * 0.618f;
        Gfx.rect(px, py, 3f, 3f, 0f, MenuTheme.alpha(0xFFF2C14E, 230));
    }

    private static boolean clickPixel(float mx, float my, float w, float h, boolean redesign, String bg) {
        if (!minimalAktiv(redesign, bg)) return false;
        float px = w * 0.732f, py = h * 0.618f;
        // A 9 × 9 box with 3 px slack around the 3 × 3 pixel.
        if (mx < px - 3 || mx > px + 6 || my < py - 3 || my > py + 6) return false;
        MenuOpener.openNextTick(new PixelPuzzleScreen(Minecraft.func_71410_x().field_71462_r));
        return true;
    }

    /** Start of a frame — everyone off-stage until drawVisitor says otherwise. */
    static void frameStart() { visitorDrawnThisFrame = false; bubbleDrawn = false; }

    static void drawVisitor(float ax, float ay, float sz, boolean animations) {
        if (!Geheim.visitorVisible()) return;
        visitorDrawnThisFrame = true;
        // Sits beside the given anchor point.
        visX = ax - sz * 0.33f;
        visY = ay + sz * 0.22f;
        visSz = sz * 0.22f;
        double t = System.currentTimeMillis() / 1000.0;
        float bob = animations ? (float) Math.sin(t * 2.2) * sz * 0.015f : 0f;
        Gfx.circle(visX, visY + bob, visSz, 0xFFB23A3A);                    // belly
        Gfx.circle(visX - visSz * 0.3f, visY + bob - visSz * 0.2f, visSz * 0.22f, 0x40FFFFFF); // sheen
    }

    /** Click on the visitor dismisses it. False when it wasn't drawn this
     * frame or the click missed. */
    private static boolean clickVisitor(float mx, float my) {
        if (!visitorDrawnThisFrame) return false;
        // Radius is about 1.48 × visSz (√2.2), wider than the drawn belly. The bob offset is
        // ignored.
        if ((mx - visX) * (mx - visX) + (my - visY) * (my - visY) > visSz * visSz * 2.2f) return false;
        Geheim.dismissVisitor();
        return true;
    }

    /**
     * Draws the menu's secrets over the finished frame.
     */
    static void draw(float w, float h, float mx, float my,
                     boolean redesign, String bg, boolean animations) {
        // Idle time only advances through this call, so it has to run every frame.
        long idle = idleMs(mx, my);
        tickAntenna(idle);
        Geheim.maybeFriday13Line(AscyWidget.MENU.brain);
        // Midnight gag
        if (Geheim.maybeMidnight()) {
            GagEffects.midnight();
            AscyWidget.MENU.brain.say(Geheim.gag("mitternacht"), 4000L);
        }
        // Birthday gag
        if (Geheim.maybeBirthday()) { GagEffects.birthday(); }
        if (sternbildAktiv(redesign, bg)) drawSternbild(w, h, idle, animations);
        else standSince = -1;
        if (redesign && "bubbles".equals(bg) && !Geheim.pageFound(3)) {
            // A bubble drifts at the right edge; clicking it finds page #3.
            bubbleX = w - 14f;
            // Sway is ±5 px with a period of about 7.5 s (2π × 1.2 s).
            bubbleY = h * 0.44f + (animations ? (float) Math.sin(System.nanoTime() / 1.2e9) * 5f : 0f);
            // only drawn when nothing else covers that spot
            bubbleDrawn = de.dranetor.client.gui.menu.Ui.top(bubbleX, bubbleY) == null;
            if (bubbleDrawn) {
                Gfx.circle(bubbleX, bubbleY, 6.0f, 0x8874D7EF);
                Gfx.circle(bubbleX, bubbleY, 4.6f, 0xAA114356);
                Gfx.circle(bubbleX - 2.0f, bubbleY - 2.0f, 1.3f, 0xAAD6F7FF);
            }
        }
        if (minimalAktiv(redesign, bg)) drawPixel(w, h);
    }

    /** Hit test for all secrets — true consumes the click. */
    static boolean click(float mx, float my, float w, float h) {
        boolean redesign = Design.redesign();
        String bg = Design.look().bg;
        float dx = mx - bubbleX, dy = my - bubbleY;
        if (bubbleDrawn && redesign && "bubbles".equals(bg)
                && dx * dx + dy * dy <= 64.0f
                && de.dranetor.client.gui.menu.Ui.top(mx, my) == null) {
            bubbleDrawn = false;
            Geheim.findPage(3);
            return true;
        }
        // Short-circuit order means at most one secret takes a click: visitor first, then star,
        // then pixel.
        return clickVisitor(mx, my) || clickSternbild(mx, my, w, h) || clickPixel(mx, my, w, h, redesign, bg);
    }

}
