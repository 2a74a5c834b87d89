/*
 * Decides after each world render whether field_71439_g and RankInteractions.photoPeer() are both
 * on screen and unobstructed, and stores the answer in static fields. world() captures the GL
 * matrices and viewport, and project() maps three points per player into the window and checks
 * them against the depth buffer via distance(). visible() hands back the stored answer only for
 * the same world and UUID pair within 120 ms of the sample.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/**
 * Samples after the world render whether both the local player and the photo peer are visible in the current view.
 * Sampled facts are time-bounded, so a stale sample from an earlier view is not used.
 */
final class RankPhotoFrame {
  private static final FloatBuffer MODEL = BufferUtils.createFloatBuffer(16);
  private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);
  private static final FloatBuffer POINT = BufferUtils.createFloatBuffer(3);
  private static final FloatBuffer DEPTH = BufferUtils.createFloatBuffer(1);
  private static final IntBuffer VIEW = BufferUtils.createIntBuffer(16);
  private static UUID self, other;
  private static Object world;
  private static long sampled;
  private static boolean visible;

  static void init() {
    SafeEvents.register(new RankPhotoFrame());
  }

  @SubscribeEvent
  public void world(RenderWorldLastEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    EntityPlayer p = RankInteractions.photoPeer();
    // Reset first so every early return below leaves false rather than the previous frame's
    // result.
    visible = false;
    if (p == null || mc.field_71439_g == null || mc.field_71474_y.field_74320_O == 0) return;
    MODEL.clear();PROJECTION.clear();VIEW.clear();
    GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODEL);
    GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
    GL11.glGetInteger(GL11.GL_VIEWPORT, VIEW);
    RenderManager m = mc.func_175598_ae();
    visible = project(mc.field_71439_g, e.partialTicks, m.field_78730_l, m.field_78731_m, m.field_78728_n)
        && project(p, e.partialTicks, m.field_78730_l, m.field_78731_m, m.field_78728_n);
    self = mc.field_71439_g.func_110124_au(); other = p.func_110124_au(); world = mc.field_71441_e;
    // Timestamp read by visible(), which accepts the sample for under 120_000_000 ns, i.e. 120 ms.
    sampled = System.nanoTime();
  }

  private static boolean project(EntityPlayer p, float pt, double ox, double oy, double oz) {
    // Position interpolated between field_70142_S and field_70165_t by the partial tick, then
    // shifted by the offset passed in.
    double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt - ox;
    double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt - oy;
    double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt - oz;
    for (int i = 0; i < 3; i++) {
      POINT.clear();
      // Three sample heights above the base: 0.1, 55% of field_70131_O and field_70131_O minus
      // 0.08; all three must pass for true.
      double target = y + (i == 0 ? 0.1d : i == 1 ? p.field_70131_O * .55d : p.field_70131_O - .08d);
      if (!GLU.gluProject((float)x, (float)target, (float)z, MODEL, PROJECTION, VIEW, POINT)) return false;
      float sx = POINT.get(0), sy = POINT.get(1), sz = POINT.get(2);
      // Points within 12 px of a viewport edge or outside the depth range (0,1) fail; for viewport
      // 0,0,1920,1080, sx must lie in [12,1908].
      if (sx < VIEW.get(0) + 12 || sy < VIEW.get(1) + 12 || sx > VIEW.get(0) + VIEW.get(2) - 12
          || sy > VIEW.get(1) + VIEW.get(3) - 12 || sz <= 0 || sz >= 1) return false;
      DEPTH.clear();
      GL11.glReadPixels((int)sx, (int)sy, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, DEPTH);
      float seen = DEPTH.get(0);
      /* Convert both depths to eye distance through the projection matrix; a point lying clearly behind the
       * rendered surface is treated as hidden. */
      double projectedDistance = distance(sz), surfaceDistance = distance(seen);
      if (!Double.isFinite(projectedDistance) || !Double.isFinite(surfaceDistance)) return false;
      // Tolerance of 0.36: with the surface at 5.0, a point at 5.3 passes and one at 5.5 counts as
      // hidden.
      if (surfaceDistance + .36d < projectedDistance) return false;
    }
    return true;
  }

  private static double distance(float depth) {
    // Maps window depth to NDC (d*2-1) and inverts the perspective depth with elements 10 and 14;
    // e.g. P10 = -1, P14 = -0.1 and depth 0.95 give denominator -0.1 and distance 1.0. A near-zero
    // denominator yields infinity, which project() rejects.
    double denominator = depth * 2 - 1 + PROJECTION.get(10);
    return Math.abs(denominator) < 1.0E-12 ? Double.POSITIVE_INFINITY : Math.abs(PROJECTION.get(14) / denominator);
  }

  static boolean visible(Minecraft mc, EntityPlayer p) {
    return visible && p != null && mc.field_71441_e == world && mc.field_71439_g != null
        && mc.field_71439_g.func_110124_au().equals(self) && p.func_110124_au().equals(other)
        && System.nanoTime() - sampled < 120_000_000L;
  }
}
