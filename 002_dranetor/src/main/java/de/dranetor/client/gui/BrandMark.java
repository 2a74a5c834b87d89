/*
 * Draws a fixed 256×256 brand texture scaled to `size` at (x, y), tinted only in transparency by
 * the ink alpha and an opacity factor.
 */
package de.dranetor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

public final class BrandMark {
   private static final ResourceLocation MARK = new ResourceLocation("bwclient", "brand/mark.png");

   private BrandMark() {
   }

   public static void draw(float x, float y, float size, int ink) {
      // Uses the shared Render.alpha as the default opacity.
      draw(x, y, size, ink, Render.alpha);
   }

   public static void draw(float x, float y, float size, int ink, float opacity) {
      GlStateManager.func_179094_E();
      GlStateManager.func_179109_b(x, y, 0.0F);
      // Scaling by size / 256 maps the 256-unit quad to `size` pixels; e.g. size 32 gives a factor
      // of 0.125.
      GlStateManager.func_179152_a(size / 256.0F, size / 256.0F, 1.0F);
      GlStateManager.func_179098_w();
      GlStateManager.func_179147_l();
      GlStateManager.func_179118_c();
      GlStateManager.func_179120_a(770, 771, 1, 0);
      // only the alpha of the ink is used; the texture keeps its own colours
      GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, (float)(ink >>> 24) / 255.0F * opacity);
      Minecraft.func_71410_x().func_110434_K().func_110577_a(MARK);
      Gui.func_146110_a(0, 0, 0.0F, 0.0F, 256, 256, 256.0F, 256.0F);
      // Colour goes back to opaque white so later drawing is not faded by this call.
      GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
      GlStateManager.func_179141_d();
      GlStateManager.func_179084_k();
      GlStateManager.func_179121_F();
   }
}
