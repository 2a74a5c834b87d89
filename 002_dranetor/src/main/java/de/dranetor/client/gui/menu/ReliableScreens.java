/*
 * Draws a loading view and a full-screen studio view around a ReliableLogo on a 1280×720 canvas,
 * scaled to fit and centered. loading is called each frame with a screen and its buttons; it
 * restarts the shared LOADING logo and its timer when the screen changes, derives the content
 * limit from the buttons, calls scene, and then draws the buttons through ThemeKit. scene changes
 * static drawing settings of Gfx, UiFont and Ui and restores them afterwards, so callers keep
 * their own values. Studio shows the same scene in its larger layout and toggles animation and
 * help through the keyboard.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.ClientModule;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class ReliableScreens {

    private static final ResourceLocation COIN =
            new ResourceLocation("bwclient", "themes/reliable-jerpcoin.png");
    private static final ReliableLogo LOADING = new ReliableLogo();

    /**
     * loadingScreen is the screen the animation belongs to; previous is the last System.nanoTime
     * reading; loadTime is accumulated seconds.
     */
    private static GuiScreen loadingScreen;
    private static long previous;
    private static double loadTime;

    private ReliableScreens() {}

    public static void openStudio() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(new Studio(mc.field_71462_r));
    }

    public static boolean studio(GuiScreen screen) {
        return screen instanceof Studio;
    }

    /* Setzt den Zustand der Lade-Animation zurück. */
    public static void releaseLoading() {
        loadingScreen = null;
        previous = 0L;
        loadTime = 0D;
    }

    public static void loading(GuiScreen screen, List<GuiButton> buttons,
                               int mx, int my, String status) {
        boolean moving = Design.animations()
                && ClientModule.MENU_BG_ANIM.on();
        long now = System.nanoTime();
        if (loadingScreen != screen) {
            LOADING.restart(moving);
            loadingScreen = screen;
            previous = now;
            loadTime = 0D;
        }
        if (moving) {
            // Each frame adds at most 0.05 s, so a 2-second stall moves the animation only 0.05 s;
            // previous is still updated while frozen, so resuming does not jump.
            loadTime += Math.min(0.05D, (now - previous) / 1.0e9D);
        }
        previous = now;
        // Fit scale and letterbox offset. Example: 1000×720 gives s = min(0.78125, 1) = 0.78125
        // and oy = (720 - 562.5) / 2 = 78.75.
        float s = Math.min(screen.field_146294_l / 1280.0F,
                screen.field_146295_m / 720.0F);
        float oy = (screen.field_146295_m - 720.0F * s) / 2.0F;
        float limit = 540.0F;
        // limit is the bottom of the content in canvas units. It is at most 540 and stays 24 units
        // above the highest visible button. Example: with s = 1, no vertical offset and a button
        // at y = 400, limit is 376.
        for (GuiButton button : buttons) {
            if (button.field_146125_m) {
                limit = Math.min(limit, (button.field_146129_i - oy) / s - 24.0F);
            }
        }
        scene(LOADING, screen.field_146294_l, screen.field_146295_m, mx, my,
                moving, false, limit, loadTime, status, false);
        for (GuiButton button : buttons) {
            if (button.field_146125_m) {
                // Hover uses a half-open rectangle: the right and bottom edges are outside.
                boolean hover = mx >= button.field_146128_h
                        && mx < button.field_146128_h + button.field_146120_f
                        && my >= button.field_146129_i
                        && my < button.field_146129_i + button.field_146121_g;
                ThemeKit.button(button.field_146128_h, button.field_146129_i,
                        button.field_146120_f, button.field_146121_g,
                        button.field_146126_j, hover ? 1.0F : 0.0F,
                        button.field_146124_l);
            }
        }
    }

    /**
     * Rotates the coin about the Y axis around its center, tinted with the current Gfx.alpha; the
     * finally pops the matrix and resets the color to opaque white even if drawing throws.
     */
    static void coin(float x, float y, int size, float rotation) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(COIN);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, Gfx.alpha);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(x + size / 2.0F, y + size / 2.0F, 0.0F);
            GlStateManager.func_179114_b(rotation, 0.0F, 1.0F, 0.0F);
            Gui.func_146110_a(-size / 2, -size / 2, 0F, 0F, size, size,
                    size, size);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private static void scene(ReliableLogo logo, int w, int h, int mx, int my,
                              boolean moving, boolean studio, float limit,
                              double time, String status, boolean help) {
        float oldPx = Gfx.px;
        float oldAlpha = Gfx.alpha;
        float oldFontScale = UiFont.scale;
        float oldX = Ui.spX;
        float oldY = Ui.spY;
        float oldS = Ui.spS;
        String oldFace = UiFont.face();
        float scale = Math.min(w / 1280.0F, h / 720.0F);
        float ox = (w - 1280.0F * scale) / 2.0F;
        float oy = (h - 720.0F * scale) / 2.0F;

        GlStateManager.func_179094_E();
        try {
            Gfx.alpha = 1.0F;
            // The background fills the whole screen before the canvas transform, so the letterbox
            // bars are painted too.
            Gfx.rect(0.0F, 0.0F, w, h, 0.0F, 0xFF101010);
            GlStateManager.func_179109_b(ox, oy, 0.0F);
            GlStateManager.func_179152_a(scale, scale, 1.0F);
            // Canvas unit size in display pixels: field_71443_c / w * scale. Example: 1920 / 960 *
            // 0.75 = 1.5.
            Gfx.px = UiFont.scale = (float) Minecraft.func_71410_x().field_71443_c
                    / w * scale;
            Ui.spX = 0.0F;
            Ui.spY = 0.0F;
            Ui.spS = 1.0F;
            UiFont.face("sans");

            // Outside the studio, the logo is limit * 0.73 clamped to 100..330 and centered with
            // the 68 units below it above limit, at least at y = 8. Example: limit 540 gives size
            // 330 and y = (540 - 330 - 68) / 2 = 71.
            float size = studio ? 490.0F
                    : Math.max(100.0F, Math.min(330.0F, limit * 0.73F));
            float y = studio ? 65.0F
                    : Math.max(8.0F, (limit - size - 68.0F) / 2.0F);
            logo.draw(640.0F - size / 2.0F, y, size, size, moving,
                    (mx - ox) / scale, (my - oy) / scale);
            StartLayouts.textC("RELIABLE", 640.0F, studio ? 598.0F : limit - 42.0F,
                    studio ? 28.0F : 21.0F, false, 0xFFF2F2F2);
            if (studio) {
                coin(533.0F, 639.0F, 32, 0.0F);
                StartLayouts.text("don't forget the", 577.0F, 652.0F, 12.0F,
                        false, 0xFFAAAAAA);
                StartLayouts.text("jerpcoins.", 577.0F, 672.0F, 15.0F,
                        false, 0xFF8FCA9B);
                if (help) {
                    StartLayouts.textC(Lang.tr(
                                    "F2 Screenshot \u00b7 Leertaste Pause \u00b7 H Hilfe \u00b7 Esc zur\u00fcck",
                                    "F2 screenshot \u00b7 Space pause \u00b7 H help \u00b7 Esc back"),
                            640.0F, 708.0F, 14.0F, false, 0xFFAAAAAA);
                }
            } else {
                StartLayouts.textC(status, 640.0F, limit - 16.0F, 15.0F,
                        false, 0xFFB8B8B8);
                Gfx.rect(520.0F, limit, 240.0F, 2.0F, 0.0F, 0xFF363636);
                // progress runs 0 to 1 and back, starting at 0 when time is 0, and moves a 60-wide
                // highlight from 520 to 700 inside the 240-wide bar; without animation it stays at
                // 0.5, covering 610 to 670.
                float progress = moving
                        ? (float) ((Math.sin(time * 1.7D - Math.PI / 2D) + 1.0D) / 2.0D)
                        : 0.5F;
                Gfx.rect(520.0F + progress * 180.0F, limit, 60.0F, 2.0F, 0.0F,
                        0xFFF2F2F2);
            }
        } finally {
            UiFont.face(oldFace);
            UiFont.scale = oldFontScale;
            Ui.spX = oldX;
            Ui.spY = oldY;
            Ui.spS = oldS;
            Gfx.px = oldPx;
            Gfx.alpha = oldAlpha;
            GlStateManager.func_179121_F();
        }
    }

    public static final class Studio extends GuiScreen {
        private final GuiScreen parent;
        private final ReliableLogo logo = new ReliableLogo();
        /**
         * Space toggles this, but the logo moves only when Design.animations() is also true.
         */
        private boolean playing = ClientModule.MENU_BG_ANIM.on();
        private boolean help;

        private Studio(GuiScreen parent) {
            this.parent = parent;
            // The logo is restarted only here; later Space toggles do not restart it.
            logo.restart(Design.animations() && playing);
        }

        @Override
        public void func_73863_a(int mx, int my, float partialTicks) {
            // The studio branch uses fixed positions, so limit and time are passed as zero and
            // status stays empty.
            ReliableScreens.scene(logo, field_146294_l, field_146295_m, mx, my,
                    Design.animations() && playing, true, 0.0F, 0D, "", help);
        }

        @Override
        protected void func_73869_a(char character, int key) throws IOException {
            if (key == Keyboard.KEY_ESCAPE) {
                // Returns to the screen that was current when openStudio was called; keys not
                // handled here go to the superclass.
                field_146297_k.func_147108_a(parent);
            } else if (key == Keyboard.KEY_SPACE) {
                playing = !playing;
            } else if (key == Keyboard.KEY_H) {
                help = !help;
            } else {
                super.func_73869_a(character, key);
            }
        }
    }
}
