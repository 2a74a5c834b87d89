/*
 * Draws an expanding, fading ring on the ground where the player lands after a jump. jump sets a
 * flag from the jump event. tick then waits for the player's field_70122_E to go false and later
 * true again, and at that point appends the player's position with age 0. tick also ages every
 * ring by one per unpaused tick and drops it at 24. render draws each ring as a camera-relative
 * line loop whose radius and alpha follow its age plus partialTicks. onDisable clears all the
 * state the three handlers share.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Ein sanft sich ausbreitender Ring am Boden, wenn man nach einem Sprung wieder landet. */
public final class LandingRings extends Module {

   static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
   static final SliderSetting SIZE = new SliderSetting("radius", "Ring-Größe", 50, 200, 10, 100);

   /**
    * Each entry holds {x, y, z, age in ticks}, oldest first, with at most six entries.
    */
   private final List<double[]> rings = new ArrayList<>(); // x, y, z, age
   private Object world;
   private boolean jumped;
   private boolean airborne;

   public LandingRings() {
      super("landingrings", "Landungsringe", "Ein sanft verblassender Ring bei deiner Landung nach einem Sprung",
            Category.OPTIK);
   }

   @Override
   public void init() {
      bindEnabled(ON::get, ON::set);
      add(SIZE.suffix("%"));
      SafeEvents.register(this);
   }

   @Override
   protected void onDisable() { rings.clear(); airborne = false; jumped = false; world = null; }

   @SubscribeEvent
   public void jump(LivingEvent.LivingJumpEvent e) {
      if (ON.on() && e.entityLiving == Minecraft.func_71410_x().field_71439_g) jumped = true;
   }

   @SubscribeEvent
   public void tick(TickEvent.ClientTickEvent e) {
      if (e.phase != TickEvent.Phase.END) return;
      Minecraft mc = Minecraft.func_71410_x();
      // Ringe kleben an Weltkoordinaten — nach Dimensions-/Serverwechsel alte Ringe verwerfen.
      if (!ON.on() || mc.field_71439_g == null || mc.field_71441_e != world || Accessibility.REDUCE_MOTION.on()) {
         // Also runs on a plain world change while the module is on. The rings are cleared and
         // world is stored, so the next tick passes this check.
         onDisable();
         world = mc.field_71441_e;
         if (!ON.on() || mc.field_71439_g == null || Accessibility.REDUCE_MOTION.on()) return;
      }
      if (mc.func_147113_T()) return; // World-Tick pausiert → Ringe auch

      // Ringe altern pro Welttick und verschwinden nach 24 Ticks.
      Iterator<double[]> it = rings.iterator();
      while (it.hasNext()) if ((it.next()[3] += 1) >= 24) it.remove();

      // A ring needs both flags: if the jump event arrives while field_70122_E is still true,
      // nothing is placed until the player has actually left it.
      if (jumped && !mc.field_71439_g.field_70122_E) airborne = true;
      if (jumped && airborne && mc.field_71439_g.field_70122_E) {
         // Evicting index 0 caps the list at six by dropping the oldest ring.
         if (rings.size() == 6) rings.remove(0);
         rings.add(new double[]{mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u + 0.015,
               mc.field_71439_g.field_70161_v, 0});
         airborne = false;
         jumped = false;
      }
   }

   @SubscribeEvent
   public void render(RenderWorldLastEvent e) {
      if (!ON.on() || rings.isEmpty() || PovCapture.cleanVisuals() || Accessibility.REDUCE_MOTION.on()) return;
      Entity cam = Minecraft.func_71410_x().func_175606_aa();
      if (cam == null) return;
      // The camera position is interpolated for this frame, and subtracting it from each ring's
      // coordinates places the rings relative to the moving camera.
      double cx = cam.field_70142_S + (cam.field_70165_t - cam.field_70142_S) * e.partialTicks;
      double cy = cam.field_70137_T + (cam.field_70163_u - cam.field_70137_T) * e.partialTicks;
      double cz = cam.field_70136_U + (cam.field_70161_v - cam.field_70136_U) * e.partialTicks;

      // Ringfarbe = Akzentfarbe des Themes; Transparenz über GL-Blending.
      int color = Theme.accent();
      GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
      try {
         GL11.glDisable(GL11.GL_TEXTURE_2D);
         GL11.glDisable(GL11.GL_LIGHTING);
         GL11.glEnable(GL11.GL_DEPTH_TEST);
         // The depth test stays on, so terrain hides rings behind it; depth writes are off, so the
         // translucent rings hide nothing themselves.
         GL11.glDepthMask(false);
         GL11.glEnable(GL11.GL_BLEND);
         GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
         GL11.glLineWidth(2f);
         for (double[] r : rings) {
            // t runs from 0 to 1 over the 24-tick life, smoothed between ticks by partialTicks.
            double t = Math.min(1, (r[3] + e.partialTicks) / 24);
            // Eased growth: the radius is 0.15 at t 0, about 0.15 + 0.707·1.1 ≈ 0.93 at t 0.5, and
            // 1.25 at t 1, all scaled by SIZE/100, so 200 % doubles it.
            double rad = (0.15 + Math.sin(t * Math.PI / 2) * 1.1) * SIZE.value() / 100;
            // Splits the theme accent into its red, green and blue bytes; alpha falls linearly
            // from 0.75 to 0.
            GL11.glColor4d((color >> 16 & 255) / 255.0, (color >> 8 & 255) / 255.0, (color & 255) / 255.0,
                  0.75 * (1 - t));
            GL11.glBegin(GL11.GL_LINE_LOOP);
            // 64 steps of π/32 cover the circle once, and GL_LINE_LOOP closes it.
            for (int i = 0; i < 64; i++) {
               double a = i * Math.PI / 32;
               GL11.glVertex3d(r[0] - cx + Math.cos(a) * rad, r[1] - cy, r[2] - cz + Math.sin(a) * rad);
            }
            GL11.glEnd();
         }
      } finally {
         // Restores every attribute changed above, even if drawing throws.
         GL11.glPopAttrib();
      }
   }
}
