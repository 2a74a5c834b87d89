/*
 * Each draw call runs two chained blur passes from the main framebuffer into two static half-size
 * framebuffers, then textures a quad spanning (0,0) to (w,h) with the second one. The buffers
 * persist across calls and are passed back to BlurPipeline.fb each time. close deletes them.
 * Nothing is drawn when BlurPipeline.ok() is false before or after the passes.
 */
package de.dranetor.client.gui.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;

/**
 * Blurs the main framebuffer at half resolution (see {@link BlurPipeline})
 * and draws the result as a quad over the given area.
 */
public final class TitleBlur {

    /**
     * ping holds the first pass output and result the second. Both live until close.
     */
    private static Framebuffer ping, result;

    private TitleBlur() {}

    /** @param radius blur strength in GUI pixels; zero or less draws nothing */
    public static void draw(float w, float h, float radius) {
        if (radius <= 0 || !BlurPipeline.ok()) return;
        Minecraft mc = Minecraft.func_71410_x();
        try {
            BlurPipeline.begin();
            // Half the display size, at least 1 so a tiny window still gets a valid buffer.
            int sw = Math.max(1, mc.field_71443_c / 2), sh = Math.max(1, mc.field_71440_d / 2);
            ping = BlurPipeline.fb(ping, sw, sh);
            result = BlurPipeline.fb(result, sw, sh);
            Framebuffer main = mc.func_147110_a();
            // blur is applied at half resolution; scale the pixel radius to that
            float r = radius * mc.field_71440_d / Math.max(1, h) / 2f;
            BlurPipeline.pass(main, ping, true, r, 1);
            // Reads ping, so it must follow the first pass.
            BlurPipeline.pass(ping, result, false, r, 1);
        } catch (RuntimeException | LinkageError fx) {
            // The failure is reported and execution continues to the ok() check below.
            BlurPipeline.fail("Hauptmenü", fx);
        } finally {
            BlurPipeline.end();
        }
        // result is still null if fb threw on the first call.
        if (result == null || !BlurPipeline.ok()) return;

        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(result.field_147617_g);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        // Mode 7 is GL_QUADS, with position plus texture coordinate vertices.
        wr.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        float umax = BlurPipeline.su(result), vmax = BlurPipeline.sv(result);
        // The bottom edge (y=h) samples v=0, because framebuffer rows start at the bottom.
        wr.func_181662_b(0, h, 0).func_181673_a(0, 0).func_181675_d();
        wr.func_181662_b(w, h, 0).func_181673_a(umax, 0).func_181675_d();
        wr.func_181662_b(w, 0, 0).func_181673_a(umax, vmax).func_181675_d();
        wr.func_181662_b(0, 0, 0).func_181673_a(0, vmax).func_181675_d();
        tess.func_78381_a();
    }

    public static void close() {
        if (ping != null) ping.func_147608_a();
        if (result != null) result.func_147608_a();
        // The next draw then passes null to BlurPipeline.fb.
        ping = result = null;
    }
}
