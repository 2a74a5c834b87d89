/*
 * Draws the vanilla hotbar and a two-layer crosshair over a replay frame, only in the recorded
 * first-person view. It subclasses GuiIngame to reuse its hotbar routine, and it enables blending
 * for the drawing and disables it afterwards.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

/** Vanilla-Hotbar und Kreuz gehören in den aufgezeichneten Blickwinkel. */
final class ReplayPovHud extends GuiIngame {
    ReplayPovHud(Minecraft mc) { super(mc); }

    void draw(ScaledResolution resolution, float partialTicks, boolean firstPerson) {
        if (!firstPerson) return;
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Vanilla-Hotbar
        func_180479_a(resolution, partialTicks);
        // A dark 9-by-2 and 2-by-9 cross is drawn first, then a light 8-by-1 and 1-by-8 cross on
        // top, both centred on the scaled screen.
        float x = (float) resolution.func_78327_c() / 2f, y = (float) resolution.func_78324_d() / 2f;
        Render.rect(x - 4.5f, y - 1, 9, 2, 0xC0000000);
        Render.rect(x - 1, y - 4.5f, 2, 9, 0xC0000000);
        Render.rect(x - 4, y - .5f, 8, 1, 0xFFF7F7F7);
        Render.rect(x - .5f, y - 4, 1, 8, 0xFFF7F7F7);
        GlStateManager.func_179084_k();
    }
}
