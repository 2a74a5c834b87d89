package de.dranetor.client.core;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;

import org.lwjgl.opengl.GL11;

/** Bringt den Texturzustand vor dem Schriftzeichnen in einen bekannten Ausgangszustand. */
public final class FontTextureState {
    private FontTextureState() {
    }
    /**
     * Sets both the state cache and GL directly, so the two agree even if other code changed GL
     * behind the cache.
     */
    public static void prepare() {
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); // Standard-Textureinheit aktivieren
        OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
        GlStateManager.func_179144_i(0); // Textur im GlStateManager-Cache loesen
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0); // und direkt in GL
        GlStateManager.func_179098_w(); // 2D-Texturen einschalten, im Cache und direkt
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }
}
