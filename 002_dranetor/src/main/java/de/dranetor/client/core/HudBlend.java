package de.dranetor.client.core;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;

/**
 * Keeps alpha composited into an intermediate HUD cache buffer while capturing.
 * {@code installed} records that the blend hooks have been reached.
 */
public final class HudBlend {
    public static boolean capturing, installed;

    private HudBlend() {
    }

    /** @return the destination alpha function to apply to a blend request */
    public static int destinationAlpha(int original) {
        installed = true;
        // During capture, a destination alpha factor of ZERO would discard the buffer's existing
        // alpha. It is replaced so alpha composites instead.
        return capturing && original == GL11.GL_ZERO ? GL11.GL_ONE_MINUS_SRC_ALPHA : original;
    }

    /** Applies a separate alpha blend while capture is active; returns whether it did. */
    public static boolean handleBlend(int source, int destination) {
        installed = true;
        if (!capturing) return false;
        // Colour keeps the requested factors. Alpha always uses ONE and ONE_MINUS_SRC_ALPHA.
        GlStateManager.func_179120_a(source, destination, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        return true;
    }
}
