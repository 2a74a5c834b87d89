/*
 * Draws the chunk grid in the theme accent colour during the last world render pass. Vertical
 * lines stand at the corners of the 3 by 3 chunks around the player's chunk, and horizontal rings
 * repeat every 16 blocks over a 48-block height band.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

public final class ChunkBorders extends Module {
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

  public ChunkBorders() {
    super("chunkborders", "Chunk-Grenzen", "Das 16×16-Raster der Welt einblenden", Category.OPTIK);
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    SafeEvents.register(this);
  }

  /**
   * Rounds down to a multiple of 16, so -5 gives -16 and 37 gives 32.
   */
  static int origin(double position) {
    return (int) Math.floor(position / 16) * 16;
  }

  @SubscribeEvent
  public void render(RenderWorldLastEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    Entity c = mc.func_175606_aa();
    if (!ON.on() || mc.field_71439_g == null || c == null || PovCapture.cleanVisuals()) return;
    // The camera entity's position is interpolated by partialTicks and subtracted from every
    // vertex, making all coordinates camera-relative.
    double x = c.field_70142_S + (c.field_70165_t - c.field_70142_S) * e.partialTicks;
    double y = c.field_70137_T + (c.field_70163_u - c.field_70137_T) * e.partialTicks;
    double z = c.field_70136_U + (c.field_70161_v - c.field_70136_U) * e.partialTicks;
    int ox = origin(mc.field_71439_g.field_70165_t), oz = origin(mc.field_71439_g.field_70161_v);
    // The cast happens before the division, so y 70 gives 64 - 16 = 48 and high 96, while y 10
    // gives -16, clamped to 0, and high 48.
    int low = Math.max(0, (int) mc.field_71439_g.field_70163_u / 16 * 16 - 16);
    int high = Math.min(256, low + 48);
    int rgb = Theme.accent();

    // Popping in finally restores all GL state even if drawing throws; depth test stays on so
    // terrain hides the lines, but they write no depth.
    GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
    try {
      GL11.glDisable(GL11.GL_TEXTURE_2D);
      GL11.glDisable(GL11.GL_LIGHTING);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthMask(false);
      GL11.glLineWidth(1);
      GL11.glColor3f((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f);
      GL11.glBegin(GL11.GL_LINES);
      // 4 × 4 vertical lines from ox-16 to ox+32 and oz-16 to oz+32 cover the edges of the nine
      // chunks.
      for (int i = -1; i <= 2; i++)
        for (int j = -1; j <= 2; j++) {
          double a = ox + i * 16 - x, b = oz + j * 16 - z;
          GL11.glVertex3d(a, low - y, b);
          GL11.glVertex3d(a, high - y, b);
        }
      // Each 16-block level draws four lines along z and four along x over the same area; y 70
      // gives levels 48, 64, 80 and 96.
      for (int h = low; h <= high; h += 16)
        for (int n = -1; n <= 2; n++) {
          double a = ox + n * 16 - x, b = oz + n * 16 - z;
          GL11.glVertex3d(a, h - y, oz - 16 - z);
          GL11.glVertex3d(a, h - y, oz + 32 - z);
          GL11.glVertex3d(ox - 16 - x, h - y, b);
          GL11.glVertex3d(ox + 32 - x, h - y, b);
        }
      GL11.glEnd();
    } finally {
      GL11.glPopAttrib();
    }
  }
}
