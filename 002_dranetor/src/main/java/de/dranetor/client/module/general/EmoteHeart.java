/*
 * Draws a translucent, extruded heart in front of the player during the heart emote, clip 15. A
 * static table holds the heart outline. draw takes opacity, lift and size from EmoteAnimation and
 * sets up GL state around the drawing. shape emits the two faces, the side wall and a highlight
 * line.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

final class EmoteHeart {
   private static final int POINTS = 48;
   /**
    * Outline points come from the parametric heart curve, scaled so X spans -0.5 to 0.5; the
    * bottom tip at t = pi is Y = -17/34 = -0.5, and index 0 is the top centre dip at Y = 5/34.
    */
   private static final float[] X = new float[48];
   private static final float[] Y = new float[48];

   static {
      for (int i = 0; i < 48; i++) {
         double t = i * Math.PI * 2.0D / 48.0D;
         double sinus = Math.sin(t);
         X[i] = (float) (0.5D * sinus * sinus * sinus);
         Y[i] = (float) ((13.0D * Math.cos(t)
            - 5.0D * Math.cos(2.0D * t)
            - 2.0D * Math.cos(3.0D * t)
            - Math.cos(4.0D * t))
            / 34.0D);
      }
   }

   private EmoteHeart() {
   }

   static void draw(RenderPlayerEvent.Post event, float time, boolean reduced) {
      float alpha = EmoteAnimation.heartVisibility(time, reduced);
      // Returning before any state is saved means invisible frames change nothing.
      if (alpha <= 0f) return;
      // The phase mirrors the pose sampler: the heart is presented during the center hold, then lowered before exit.
      float t = reduced ? 1.8f : time;
      float present = EmoteAnimation.heartPresent(t);
      // The size pulses between 0.52 and 0.556, since 1 - cos ranges from 0 to 2.
      float size = 0.52f + (reduced ? 0.0f : 0.018f * (1.0f - (float) Math.cos(t * 3.2f)));
      // The finally block restores these attributes even if drawing throws, so later rendering
      // gets back its texture, lighting, blend and depth state.
      GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LINE_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_COLOR_BUFFER_BIT );
      GlStateManager.func_179094_E();
      try {
         CosmeticModules.toBody(event);
         GlStateManager.func_179109_b(0.0f, 1.22f + 0.035f * present, 0.70f + 0.13f * present);
         GlStateManager.func_179152_a(size, size, size);
         GL11.glDisable(GL11.GL_TEXTURE_2D);
         GL11.glDisable(GL11.GL_LIGHTING);
         GL11.glDisable(GL11.GL_CULL_FACE);
         GL11.glEnable(GL11.GL_BLEND);
         GL11.glEnable(GL11.GL_DEPTH_TEST);
         GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
         // Depth is tested but not written, so the translucent heart leaves no depth values that
         // would block geometry drawn after it.
         GL11.glDepthMask(false);
         shape(alpha);
      } finally {
         GlStateManager.func_179121_F();
         GL11.glPopAttrib();
      }
   }

   static void shape(float alpha) {
      // The back face (side -1) is darker and the front (+1) brighter; each fan starts at a point
      // near the centre, and the loop runs to POINTS inclusive so the fan closes on vertex 0.
      for (int side = -1; side <= 1; side += 2) {
         GL11.glColor4f(side > 0 ? 0.98f : 0.64f, side > 0 ? 0.22f : 0.09f, side > 0 ? 0.38f : 0.22f, alpha);
         GL11.glBegin(GL11.GL_TRIANGLE_FAN);
         GL11.glVertex3f(0.0f, -0.05f, side * 0.055f);
         for (int i = 0; i <= POINTS; i++) {
            int p = i % POINTS;
            GL11.glVertex3f(X[p], Y[p], side * 0.055f);
         }
         GL11.glEnd();
      }
      GL11.glColor4f(0.76f, 0.12f, 0.28f, alpha);
      GL11.glBegin(GL11.GL_QUADS);
      // Each quad joins one outline edge across the two faces, and the last edge wraps back to
      // point 0.
      for (int i = 0; i < POINTS; i++) {
         int next = (i + 1) % POINTS;
         GL11.glVertex3f(X[i], Y[i], -0.055f);
         GL11.glVertex3f(X[next], Y[next], -0.055f);
         GL11.glVertex3f(X[next], Y[next], 0.055f);
         GL11.glVertex3f(X[i], Y[i], 0.055f);
      }
      GL11.glEnd();
      GL11.glColor4f(1.0f, 0.78f, 0.83f, alpha * 0.80f);
      GL11.glLineWidth(1.5f);
      GL11.glBegin(GL11.GL_LINE_STRIP);
      // The highlight sits at z 0.057, just in front of the front face at 0.055.
      GL11.glVertex3f(-0.32f, 0.23f, 0.057f);
      GL11.glVertex3f(-0.29f, 0.31f, 0.057f);
      GL11.glVertex3f(-0.22f, 0.34f, 0.057f);
      GL11.glEnd();
   }
}
