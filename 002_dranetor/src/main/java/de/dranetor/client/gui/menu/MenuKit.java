package de.dranetor.client.gui.menu;

import de.dranetor.client.gui.Render;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

/** Gfx.px-configured drawing helpers for code that lives outside the menu screen. */
public final class MenuKit {
    private MenuKit() { }

    /** A border in real pixels, at the render's current alpha. */
    public static void border(float x, float y, float w, float h, float r, float th, int color) {
        float oldPx = Gfx.px, oldA = Gfx.alpha;
        // Uses the game's current GUI scale factor so sizes land in real pixels; restored in
        // finally.
        Gfx.px = new ScaledResolution(Minecraft.func_71410_x()).func_78325_e();
        Gfx.alpha = Render.alpha;
        try { Gfx.border(x, y, w, h, r, th, color); }
        finally { Gfx.px = oldPx; Gfx.alpha = oldA; }
    }

    /** The menu backdrop, for a screen that is not the menu. Skipped when the design's
     *  background animation is off; movement follows the animation setting. */
    public static void background(float w, float h) {
        // Draws nothing at all when the design's background animation is off.
        if (!Design.bgAnim()) return;
        Design.sync(true);
        float old = Gfx.px;
        Gfx.px = new ScaledResolution(Minecraft.func_71410_x()).func_78325_e();
        try { MenuBackground.draw(w, h, 1f, ClientModule.ANIMATIONS.on()); }
        finally { Gfx.px = old; }
    }
}
