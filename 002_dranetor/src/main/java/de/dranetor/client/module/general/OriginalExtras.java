/*
 * Small static helpers shared by the general modules: tr chooses German or English text, chat
 * prints a local chat message if a player exists, and label draws a camera-facing text label at a
 * world position. The class cannot be instantiated.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.util.ChatComponentText;

import org.lwjgl.opengl.GL11;

public final class OriginalExtras {
  private OriginalExtras() {
  }

  // Wählt den Text passend zur eingestellten Sprache.
  static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  // Zeigt eine lokale Chatnachricht, sofern ein Spieler existiert.
  static void chat(String message) {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc.field_71439_g != null) {
      mc.field_71439_g.func_145747_a(new ChatComponentText(message));
    }
  }

  // Zeichnet einen zur Kamera gedrehten Text an einer Weltposition, optional durch Wände sichtbar.
  static void label(Minecraft mc, String text, double x, double y, double z, float size, boolean throughWalls) {
    FontRenderer fr = mc.field_71466_p;
    RenderManager rm = mc.func_175598_ae();
    // At size 1 the scale is 1/60 of a world unit per font pixel.
    float scale = 0.016666668f * size;
    GlStateManager.func_179094_E();
    GlStateManager.func_179137_b(x, y, z);
    GL11.glNormal3f(0.0f, 1.0f, 0.0f);
    GlStateManager.func_179114_b(-rm.field_78735_i, 0.0f, 1.0f, 0.0f);
    // The pitch is negated when the perspective setting equals 2, so the label still faces the
    // camera when the camera is flipped.
    GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1.0f : 1.0f), 1.0f, 0.0f, 0.0f);
    // The negative X and Y scale flip font coordinates, so the text reads upright and left to
    // right when seen from the camera.
    GlStateManager.func_179152_a(-scale, -scale, scale);
    GlStateManager.func_179140_f();
    if (throughWalls) {
      GlStateManager.func_179097_i();
    }
    GlStateManager.func_179147_l();
    GlStateManager.func_179120_a(770, 771, 1, 0);
    // Starting at minus half the text width centres the label on the position.
    float x0 = -Render.widthGame(text) / 2f;
    Render.textWorld(text, x0, 0f, Render.opaque(0xFFFFFFFF), true);
    // The restores undo the lighting, depth and blend changes made above, and reset the colour to
    // white so later draws are not tinted.
    GlStateManager.func_179126_j();
    GlStateManager.func_179145_e();
    GlStateManager.func_179084_k();
    GlStateManager.func_179131_c(1, 1, 1, 1);
    GlStateManager.func_179121_F();
  }
}
