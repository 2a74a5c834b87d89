/*
 * Draws the Ascy character, a planet-like ball with face, hands, antenna, headwear, rings and
 * moons, from the display lists and mesh helpers in AscyModel, driven entirely by one AscyPose per
 * call. The only entry point is render: it saves the cull and shade-model state, sets blending and
 * depth, optionally draws additive glow sprites and trail particles behind the body, configures
 * three lights and then draws the body parts inside a pushed matrix, followed by a tilted ring
 * frame holding the rings, seam, arrows and moons, before restoring GL state. Expression-dependent
 * placement comes from the parallel tables HANDS, EYES and MOUTHS, indexed by the current and
 * previous expression and blended by pose.blend. State shared between calls is limited to the
 * reused FloatBuffer BUF, the lazily created glow texture and the trail sprite handles resolved at
 * class load.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.module.general.CosmeticView;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.Ranked;

/**
 * Zeichnet Ascy mit den Display-Listen aus AscyModel.
 */
public final class AscyRender {

   /**
    * Single 16-float scratch buffer reused by buf(); every buffer buf returns is overwritten by
    * the next buf call, so each one must be handed to GL before another is built.
    */
   private static final java.nio.FloatBuffer BUF = net.minecraft.client.renderer.GLAllocation.func_74529_h(16);
   /**
    * Created on the first glowSprite call and kept for all later calls.
    */
   private static net.minecraft.client.renderer.texture.DynamicTexture glow;

   /**
    * Fixed palette as RGB float triples; hex values go through AscyModel.rgb once at class load.
    */
   private static final float[] SEAM    = AscyModel.rgb(0xBDF4FF);
   private static final float[] HAND    = AscyModel.rgb(0x6FD0FF);
   private static final float[] ANT     = AscyModel.rgb(0x5B7FD0);
   private static final float[] BALL    = AscyModel.rgb(0xFFE58A);
   private static final float[] MOON    = AscyModel.rgb(0xB9C4D6);
   private static final float[] WHITE   = {1.0f, 1.0f, 1.0f};
   private static final float[] GOLD    = AscyModel.rgb(0xF2C14E);
   private static final float[] LILA = AscyModel.rgb(0xB866E0);
   private static final float[] MOON_GLOW = {0.80f, 0.86f, 1.0f};
   private static final float[] MORSE_RING = AscyModel.rgb(0x5EE6FF);
   private static final float[] KOSMOS = AscyModel.rgb(0xC9A6FF);
   private static final float[] KOSMOS_RING = {1.0f, 0.94f, 1.0f};
   private static final float[] OLD_RING = AscyModel.rgb(0xE4E8EE);
   private static final float[] BLACK_MOON = {0.08f, 0.08f, 0.1f}; // Freitag der 13.
   // Handpositionen je Ausdruck: links x, y, z, rechts x, y, z
   private static final float[][] HANDS = {
         {0.66f, -0.2f, 0.32f, -0.66f, -0.2f, 0.32f},
         {0.85f, 0.58f, 0.15f, -0.85f, 0.58f, 0.15f},
         {0.17f, -0.27f, 0.7f, -0.17f, -0.27f, 0.7f},
         {0.62f, -0.34f, 0.3f, -0.62f, -0.34f, 0.3f},
         {0.8f, 0.3f, 0.3f, -0.8f, 0.3f, 0.3f},
         {0.58f, -0.38f, 0.3f, -0.58f, -0.38f, 0.3f},
         {0.9f, 0.42f, 0.2f, -0.66f, -0.2f, 0.32f},
         {0.85f, 0.58f, 0.15f, -0.85f, 0.58f, 0.15f},
         {0.7f, -0.1f, 0.3f, -0.7f, -0.26f, 0.3f},
         {0.85f, 0.62f, 0.55f, -0.66f, -0.2f, 0.32f},
         {0.5f, -0.05f, 0.55f, -0.5f, -0.05f, 0.55f},
         {0.75f, 0.55f, 0.25f, -0.75f, 0.55f, 0.25f},
         {0.25f, -0.15f, 0.65f, -0.25f, -0.15f, 0.65f},
         {0.9f, 0.5f, 0.25f, -0.9f, 0.5f, 0.25f},
         {0.62f, -0.3f, 0.3f, -0.62f, -0.3f, 0.3f},
         {0.66f, -0.2f, 0.32f, -0.66f, -0.2f, 0.32f},
         {0.35f, -0.55f, 0.45f, -0.66f, -0.2f, 0.32f},
         {0.55f, 0.65f, 0.15f, -0.55f, 0.65f, 0.15f},
         {0.55f, 0.15f, 0.6f, -0.66f, -0.2f, 0.32f},
         {0.66f, -0.2f, 0.32f, -0.66f, -0.2f, 0.32f},
         {0.3f, 0.35f, 0.75f, -0.66f, -0.2f, 0.32f},
         {0.66f, -0.2f, 0.32f, -0.66f, -0.2f, 0.32f},
         {0.55f, -0.05f, 0.6f, -0.66f, -0.2f, 0.32f}
   };
   // Augenskalierung je Ausdruck: Breite, Höhe
   private static final float[][] EYES = {
         {1.0f, 1.0f}, {1.05f, 0.32f}, {1.0f, 0.85f}, {1.05f, 0.12f}, {1.2f, 1.25f},
         {0.95f, 0.85f}, {1.0f, 1.0f}, {1.05f, 0.32f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.1f, 1.1f},
         {0.95f, 0.85f}, {1.0f, 1.0f}, {1.15f, 0.5f}, {1.0f, 0.85f}, {1.0f, 1.0f}, {1.1f, 1.1f}, {1.0f, 1.0f},
         {1.0f, 1.0f}, {1.05f, 1.05f}, {1.0f, 0.1f}, {1.1f, 0.9f}
   };
   // Mundform je Ausdruck (Index in AscyModel.MOUTH)
   private static final int[] MOUTHS = {0, 1, 6, 4, 2, 3, 1, 1, 5, 1, 0, 1, 4, 1, 3, 2, 1, 1, 0, 0, 1, 2, 4};

   /**
    * <p>Ringfarben aus den beiden Akzentfarben des Themes.</p>
    */
   private static float[][] themeRingColors() {
      // Masking with 0xFFFFFF drops any alpha byte before conversion, so for example 0x80FF0000 is
      // treated as 0xFF0000.
      return new float[][] {
            AscyModel.rgb(CosmeticView.accent() & 0xFFFFFF),
            AscyModel.rgb(CosmeticView.accent2() & 0xFFFFFF)
      };
   }
   /**
    * <p>Ringfarben des Wegs; vor Stufe 5 wird die Mischfarbe beider Farben verwendet.</p>
    */
   private static float[][] wegColors(final int path, final int stage) {
      // AscyPath.ringColors supplies two packed RGB ints for the path; the first becomes the inner
      // argument and the second the outer argument of the ring drawing.
      final int[] c = AscyPath.ringColors(path);
      float[] a = AscyModel.rgb(c[0]);
      float[] b = AscyModel.rgb(c[1]);
      // From stage 5 the two path colors are used as they are.
      if (stage >= 5) {
         return new float[][] {a, b};
      }
      // Below stage 5 both ring colors become the channel-wise mean, e.g. red (1,0,0) and blue
      // (0,0,1) give (0.5,0,0.5) for both.
      float[] mitte = {(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, (a[2] + b[2]) / 2f};
      return new float[][] {mitte, mitte};
   }

   /**
    * <p>Farbe der besten Ranked-Stufe oder null ohne Rang.</p>
    */
   private static float[] rankTint() {
      // Returns null both when there is no Ranked state and when bestTier is negative, which
      // callers treat as "leave the ring color unchanged".
      final Ranked.State s = Ranked.get();
      final int t = s == null ? -1 : s.bestTier();
      // The tier value is used directly as an index into Ranked.COLOR, so it must stay below that
      // array's length.
      return t < 0 ? null : AscyModel.rgb(Ranked.COLOR[t] & 0xFFFFFF);
   }

   /**
    * Orange used for the three pumpkin segments when moonSkin is 1.
    */
   private static final float[] PUMPKIN = AscyModel.rgb(0xF97316);
   // Streifen des Strandmonds
   private static final float[][] BEACH = {
         AscyModel.rgb(0xEF4444), AscyModel.rgb(0xFACC15), AscyModel.rgb(0x3B82F6), AscyModel.rgb(0xF8FAFC)
   };
   /**
    * Four arrow angles around the ring, given in radians and stored in degrees for glRotatef;
    * consecutive values are about 1.57 rad apart, so the arrows sit roughly a quarter turn from
    * each other.
    */
   private static final float[] ARROW_DEG = {
         (float) Math.toDegrees(0.5), (float) Math.toDegrees(2.07),
         (float) Math.toDegrees(3.64), (float) Math.toDegrees(5.21)
   };

   /**
    * Static utility; no instances.
    */
   private AscyRender() { }

   /**
    * Clear, put four values, then flip so position is 0 and limit 4, the layout glLight and
    * glMaterial read.
    */
   private static java.nio.FloatBuffer buf(final float a, final float b, final float c, final float d) {
      BUF.clear(); BUF.put(a).put(b).put(c).put(d); BUF.flip();
      return BUF;
   }

   /**
    * Linear blend: t = 0 gives a, t = 1 gives b; e.g. a = 0.66, b = 0.85, t = 0.5 gives 0.755.
    */
   private static float lerp(final float a, final float b, final float t) {
      return a + (b - a) * t;
   }

   /**
    * Additiver, weicher Leuchtpunkt; die Textur wird beim ersten Aufruf erzeugt.
    */
   private static void glowSprite(final float cx, final float cy, final float cz,
         final float size, final float r, final float g, final float b, final float alpha) {
      // Builds a 64x64 white texture whose alpha falls off from the center: d is the distance from
      // the pixel grid's midpoint divided by 31.5, and alpha is 255·(1−d)^2.2, reaching 0 for d ≥
      // 1, so corners are fully transparent and a center pixel (d ≈ 0.022) gets about 242.
      if (glow == null) {
         final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
         for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
               final double d = Math.hypot(x - 31.5, y - 31.5) / 31.5;
               final int a = (int) (255 * Math.max(0, Math.pow(Math.max(0, 1 - d), 2.2)));
               img.setRGB(x, y, (a << 24) | 0xFFFFFF);
            }
         }
         glow = new net.minecraft.client.renderer.texture.DynamicTexture(img);
      }
      net.minecraft.client.renderer.GlStateManager.func_179098_w();
      // Binds the glow texture's GL id for the quad below.
      net.minecraft.client.renderer.GlStateManager.func_179144_i(glow.func_110552_b());
      // The blend GL_SRC_ALPHA with GL_ONE makes glows add light. The texture is white, so
      // glColor4f alone sets the hue.
      net.minecraft.client.renderer.GlStateManager.func_179112_b(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE);
      org.lwjgl.opengl.GL11.glColor4f(r, g, b, alpha);
      // One quad in the XY plane centered on (cx, cy, cz) with half-width size; the top edge uses
      // v = 0 and the bottom v = 1.
      org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_QUADS);
      org.lwjgl.opengl.GL11.glTexCoord2f(0, 0); org.lwjgl.opengl.GL11.glVertex3f(cx - size, cy + size, cz);
      org.lwjgl.opengl.GL11.glTexCoord2f(0, 1); org.lwjgl.opengl.GL11.glVertex3f(cx - size, cy - size, cz);
      org.lwjgl.opengl.GL11.glTexCoord2f(1, 1); org.lwjgl.opengl.GL11.glVertex3f(cx + size, cy - size, cz);
      org.lwjgl.opengl.GL11.glTexCoord2f(1, 0); org.lwjgl.opengl.GL11.glVertex3f(cx + size, cy + size, cz);
      org.lwjgl.opengl.GL11.glEnd();
      // Puts back the regular alpha blend, which the body drawing after this call expects.
      net.minecraft.client.renderer.GlStateManager.func_179112_b(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA);
      // Reverses the state switch made before binding, so geometry drawn later does not pick up
      // the glow texture.
      net.minecraft.client.renderer.GlStateManager.func_179090_x();
   }


   /**
    * TRAIL_IDS, TRAIL_GLYPHS, TRAIL_SPRITES and TRAIL_COLORS are parallel arrays: index i of each
    * belongs to the same trail, so entries must be added or reordered in all four together.
    */
   private static final String[] TRAIL_IDS = {
         "fastwin", "rush", "bruecke", "smaragdsprint", "maps50", "parcours", "winter", "freunde10", "sterne"
   };
   private static final String[] TRAIL_GLYPHS =
         {"wind", "arrow", "block", "emerald", "compass", "rainbow", "snow", "heart", "spark"};
   /**
    * Sized from TRAIL_IDS and filled by the static block below.
    */
   private static final int[] TRAIL_SPRITES = new int[TRAIL_IDS.length];
   private static final int[] TRAIL_COLORS = {
         0xD4EBF7, 0xF4C38B, 0xD8BA96, 0xA2E0BD, 0xEEC6C4,
         0xBBDAF5, 0xDBF1FC, 0xF1BBCE, 0xF8E0A1
   };

   static {
      // Resolves each glyph name to a sprite handle once at class load, so trailParticles only
      // indexes into the array.
      for (int i = 0; i < TRAIL_IDS.length; i++) {
         TRAIL_SPRITES[i] = de.dranetor.client.module.general.EffectArt.glyph(TRAIL_GLYPHS[i]);
      }
   }

   /**
    * Maps the id to its variant by a linear search; an id not in TRAIL_IDS returns without drawing
    * anything.
    */
   private static void trailParticles(final String id, final float t, final float alpha,
         final boolean world) {
      int variant = -1;
      for (int i = 0; i < TRAIL_IDS.length; i++) {
         if (TRAIL_IDS[i].equals(id)) {
            variant = i;
            break;
         }
      }
      if (variant < 0) {
         return;
      }
      // Nur die Zeit bestimmt die Punkte. Hier läuft keine Zufallsrechnung mit.
      for (int i = 0; i < 5; i++) {
         // Each of the five particles runs through phase 0..1 and repeats, offset by 0.2 from its
         // neighbor so they are evenly spread; variant 1 cycles at 0.75 per time unit, the rest at
         // 0.38. Example for variant 0 at t = 2: particle 0 has phase 0.76, particle 1 has 0.96
         // and particle 2 has 0.16.
         final float phase = (t * (variant == 1 ? 0.75f : 0.38f) + i * 0.2f) % 1f;
         // Particles start 0.85 to the side and drift to −2.3 by the end of their cycle.
         final float sideways = -0.85f - phase * 1.45f;
         // Schnee fällt, alle anderen Spuren schwingen im Bogen.
         final float upward = variant == 6 ? 0.3f - phase * 0.6f
               : (float) Math.sin(phase * Math.PI) * 0.16f;
         // Variants 0 and 1 are drawn larger; every particle shrinks to 60% of its start size as
         // phase reaches 1.
         final float size = (variant == 0 || variant == 1 ? 0.38f : 0.3f) * (1f - phase * 0.4f);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(sideways, upward, -1.3f);
         // Mirrors Y before the sprite is drawn at the particle's origin.
         org.lwjgl.opengl.GL11.glScalef(1f, -1f, 1f);
         // Opacity fades linearly with phase, from 0.8·alpha down to 0.
         de.dranetor.client.module.general.EffectArt.draw(TRAIL_SPRITES[variant], 0f, 0f, size, size,
               alpha * (1f - phase) * 0.8f, TRAIL_COLORS[variant]);
         // Outside the fx path a second copy turned 90° about Y is drawn, so the flat sprite still
         // shows when viewed edge-on; it uses a lower 0.65 factor.
         if (world) {
            org.lwjgl.opengl.GL11.glRotatef(90f, 0f, 1f, 0f);
            de.dranetor.client.module.general.EffectArt.draw(TRAIL_SPRITES[variant], 0f, 0f, size,
                  size, alpha * (1f - phase) * 0.65f, TRAIL_COLORS[variant]);
         }
         org.lwjgl.opengl.GL11.glPopMatrix();
      }
   }

   /** Zusätzliche Teile einzelner Ausdrücke. */
   private static void emoteExtra(final int expression, final AscyPose pose, final float t,
         final float mix, final float alpha) {
      // Expression 10: five flattened, spinning spheres fall from y = 0.3, alternating white and
      // red; fall cycles over 0..1.4 and opacity drops to 0 at 1.4, so at t = 0 particle 0 starts
      // at full opacity.
      if (expression == 10) {
         for (int i = 0; i < 5; i++) {
            final float fall = (t * 1.3f + i * 0.37f) % 1.4f;
            color(i % 2 == 0 ? WHITE : AscyModel.rgb(0xEF4444),
                  alpha * mix * Math.max(0f, 1f - fall / 1.4f));
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glTranslatef(-0.3f + i * 0.18f, 0.3f - fall, 0.5f);
            org.lwjgl.opengl.GL11.glRotatef(t * 200f + i * 60, 0, 0, 1);
            org.lwjgl.opengl.GL11.glScalef(0.08f, 0.11f, 0.005f);
            AscyModel.sphereMesh(1f, 10, 6);
            org.lwjgl.opengl.GL11.glPopMatrix();
         }
      } else if (expression == 15) {
         // Expression 15: a small dark blob orbiting at radius 1.03, using the same two tilts as
         // the ring frame in render so it travels along the ring plane.
         color(0x3F2A1A, alpha * mix);
         final double a = t * 1.4;
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glRotatef(9f + 12.8f, 1, 0, 0);
         org.lwjgl.opengl.GL11.glRotatef(11.5f, 0, 0, 1);
         org.lwjgl.opengl.GL11.glTranslatef((float) Math.cos(a) * 1.03f, 0.02f, (float) Math.sin(a) * 1.03f);
         org.lwjgl.opengl.GL11.glScalef(0.045f, 0.03f, 0.06f);
         AscyModel.sphereMesh(1f, 10, 6);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (expression == 20) {
         // Expression 20: a dark flat oval on the face, plus a disc at z 0.80, slightly in front
         // of the oval at 0.78, so the disc lies over it.
         color(0x1F2937, alpha * mix);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0.30f, 0.33f, 0.78f);
         org.lwjgl.opengl.GL11.glScalef(0.09f, 0.17f, 0.02f);
         AscyModel.sphereMesh(1f, 14, 8);
         org.lwjgl.opengl.GL11.glPopMatrix();
         color(0x38BDF8, alpha * mix);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0.30f, 0.33f, 0.80f);
         AscyModel.disc(0.06f, 0.11f, 0.004f, AscyModel.rgb(0x38BDF8), alpha * mix);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (expression == 22) {
         // Expression 22: a thin tube starting at the side-0 hand position of that expression in
         // HANDS (0.55, −0.05, 0.6), with a small ball at the same point.
         color(0xCBD5E1, alpha * mix);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0.55f, -0.05f, 0.6f);
         AscyModel.tube(new float[][]{{0f, 0f, 0f}, {0.55f, 0.1f, 0.1f}}, 0.025f, 0.008f, 6);
         org.lwjgl.opengl.GL11.glPopMatrix();
         color(0xB45309, alpha * mix);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0.55f, -0.05f, 0.6f);
         AscyModel.ball(0f, 0f, 0f, 0.035f);
         org.lwjgl.opengl.GL11.glPopMatrix();
      }
   }

   /** Setzt die Matrix auf die Kugeloberfläche bei (x, y), nach außen gerichtet. */
   static void onSurface(final float x, final float y, final float lift) {
      // Kugelradius ist 0.6
      final float z = (float) Math.sqrt(Math.max(0f, 0.36f - x * x - y * y));
      // z is the sphere's depth at (x, y) for radius 0.6, clamped to 0 outside the disc; the yaw
      // and pitch turn +Z toward that point. Example (0.21, 0.10): z ≈ 0.553, yaw ≈ 20.8°, pitch ≈
      // 9.6°.
      final float ry = (float) Math.toDegrees(Math.atan2(x, z));
      // The ratio is clamped to [−1, 1] so asin stays defined when y lies beyond the radius.
      final float rx = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, y / 0.6f))));
      org.lwjgl.opengl.GL11.glRotatef(ry, 0, 1, 0);
      org.lwjgl.opengl.GL11.glRotatef(-rx, 1, 0, 0);
      // After the two rotations, moving along Z lands on the surface; lift pushes the part further
      // out.
      org.lwjgl.opengl.GL11.glTranslatef(0f, 0f, 0.6f + lift);
   }

   /**
    * Sets the current GL color from an RGB triple plus alpha.
    */
   private static void color(final float[] rgb, final float alpha) {
      org.lwjgl.opengl.GL11.glColor4f(rgb[0], rgb[1], rgb[2], alpha);
   }

   /**
    * Convenience overload that converts a packed hex color through AscyModel.rgb first.
    */
   private static void color(final int hex, final float alpha) {
      color(AscyModel.rgb(hex), alpha);
   }

   /**
    * Zeichnet Ascy in der übergebenen Pose; fx schaltet die Leuchtsprites ein.
    */
   public static void render(final AscyPose pose, final boolean fx) {
      // Called at the start of every render, before any AscyModel display list or mesh is used.
      AscyModel.build();

      // Cull-face and shade-model state are read here so the cleanup at the end of render can put
      // them back.
      final boolean cull = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_CULL_FACE);
      final int shadeModel = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_SHADE_MODEL);
      // With motion off t is 0, so every t-driven animation freezes at its starting pose;
      // expression 19 runs at 30% speed.
      final float t = pose.motion
            ? (pose.expression == 19 ? pose.time * 0.3f : pose.time) : 0f;
      final float alpha = pose.alpha;
      // blend is clamped to [0, 1] because it drives every interpolation from the previous to the
      // current expression.
      final float mix = Math.max(0f, Math.min(1f, pose.blend));
      // Both values index HANDS, EYES and MOUTHS directly, which have 23 rows, so each must lie in
      // 0..22.
      final int expr = pose.expression, prevExpr = pose.previous;

      // A shared pose carries its own path; otherwise the path is looked up for the pose's stage.
      final int pathNow = pose.shared ? pose.sharedPath : AscyPath.current(pose.stage);
      net.minecraft.client.renderer.GlStateManager.func_179090_x();
      net.minecraft.client.renderer.GlStateManager.func_179129_p();
      net.minecraft.client.renderer.GlStateManager.func_179147_l();
      // Regular alpha blending so the alpha factor from the pose fades the whole character.
      net.minecraft.client.renderer.GlStateManager.func_179112_b(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA);
      net.minecraft.client.renderer.GlStateManager.func_179103_j(org.lwjgl.opengl.GL11.GL_SMOOTH);
      net.minecraft.client.renderer.GlStateManager.func_179126_j();
      net.minecraft.client.renderer.GlStateManager.func_179132_a(true);

      // Glow sprites sit behind the body (z around −1.6) and are drawn first with depth writes
      // off, so they never hide the body drawn later.
      if (fx) {
         // Leuchtsprites schreiben keine Tiefe
         net.minecraft.client.renderer.GlStateManager.func_179132_a(false);
         // Two fixed background glows, a blue one centered and a LILA one offset to the lower
         // right, both scaled by alpha.
         glowSprite(0f, 0f, -1.6f, 1.25f, 0.40f, 0.78f, 1.0f, 0.38f * alpha);
         glowSprite(0.35f, -0.15f, -1.65f, 1.1f, LILA[0], LILA[1], LILA[2], 0.22f * alpha);
         // Same condition as the crown below: stage 5 or more, expression 7, or a month crown on a
         // non-shared pose.
         if (pose.stage >= 5 || expr == 7
               || (!pose.shared && pose.monthCrown)) {
            glowSprite(0f, 0.1f, -1.62f, 1.45f, GOLD[0], GOLD[1], GOLD[2], 0.25f * alpha);
         }
         // Trail 1 adds six sparkles on an ellipse 1.45 wide and 0.45 high, about 60° apart,
         // alternating gold and blue; they use pose.time rather than t, so they keep moving even
         // with motion off.
         if (pose.trail == 1) {
            for (int i = 0; i < 6; i++) {
               final float a = pose.time * 0.6f + i * 1.047f;
               final float twinkle = 0.75f + 0.25f * (float) Math.sin(pose.time * 3f + i);
               final boolean gold = (i % 2 == 0);
               glowSprite((float) Math.cos(a) * 1.45f, (float) Math.sin(a) * 0.45f - 0.15f, -1.45f,
                     0.14f * twinkle,
                     gold ? GOLD[0] : 0.5f, gold ? GOLD[1] : 0.85f, gold ? GOLD[2] : 1.0f,
                     0.75f * alpha * twinkle);
            }
         }
         if (pose.stage >= 5) {
            // Path 1 at stage 5 or more: seven embers rise through a 0..1 cycle, growing in
            // radius, shrinking and fading; at rise 0 size is 0.12 and green 0.45, at rise 1 both
            // size and opacity are 0.
            if (pathNow == 1) {
               for (int i = 0; i < 7; i++) {
                  final float ang = i * 0.9f;
                  final float rise = (t * 0.8f + i * 0.35f) % 1f;
                  glowSprite((float) Math.cos(ang) * (0.9f + rise * 0.3f), -0.5f + rise * 1.3f,
                        -1.4f, 0.12f * (1f - rise),
                        1.0f, 0.45f - rise * 0.2f, 0.1f, (1f - rise) * 0.7f * alpha);
               }
            } else if (pathNow == 3) {
               // Path 3 at stage 5 or more: six fixed star points twinkling with separate sine
               // phases.
               final float[][] re = {{-0.9f, 0.4f}, {-0.5f, 0.7f}, {0.1f, 0.6f},
                     {0.6f, 0.75f}, {0.9f, 0.3f}, {0.3f, 0.1f}};
               for (int i = 0; i < re.length; i++) {
                  final float tw = 0.7f + 0.3f * (float) Math.sin(t * 2f + i * 1.3);
                  glowSprite(re[i][0], re[i][1], -1.45f, 0.08f * tw,
                        KOSMOS[0], KOSMOS[1], KOSMOS[2] + 0.1f, tw * 0.8f * alpha);
               }
            }
         }
         // Depth writes are back on for the solid body.
         net.minecraft.client.renderer.GlStateManager.func_179132_a(true);
      }
      // Trail particles are drawn whether or not fx is set; without fx they get the extra
      // side-facing copy.
      if (!pose.rSpur.isEmpty()) {
         trailParticles(pose.rSpur, t, alpha, !fx);
      }

      net.minecraft.client.renderer.GlStateManager.func_179145_e();
      net.minecraft.client.renderer.GlStateManager.func_179142_g();
      net.minecraft.client.renderer.GlStateManager.func_179104_a(
            org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK, org.lwjgl.opengl.GL11.GL_AMBIENT_AND_DIFFUSE);
      // GL_NORMALIZE keeps lighting correct on the many glScalef'd display lists, whose normals
      // would otherwise be scaled too.
      org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_NORMALIZE);
      final float warm = 1f - 0.45f * pose.red; // pose.red färbt das Licht rötlicher
      // Scene ambient is also reduced in green and blue by warm, e.g. red = 1 gives warm 0.55.
      org.lwjgl.opengl.GL11.glLightModel(org.lwjgl.opengl.GL11.GL_LIGHT_MODEL_AMBIENT,
            buf(0.30f, 0.30f * warm, 0.36f * warm, 1f));
      net.minecraft.client.renderer.GlStateManager.func_179085_a(0);
      // Light 0 is a directional key light (w = 0) from upper left front, the only one with a
      // specular part.
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT0, org.lwjgl.opengl.GL11.GL_POSITION, buf(-0.5f, 0.7f, 0.8f, 0f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT0, org.lwjgl.opengl.GL11.GL_DIFFUSE, buf(0.86f, 0.80f * warm, 0.72f * warm, 1f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT0, org.lwjgl.opengl.GL11.GL_SPECULAR, buf(0.9f, 0.9f, 0.85f, 1f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT0, org.lwjgl.opengl.GL11.GL_AMBIENT, buf(0f, 0f, 0f, 1f));
      net.minecraft.client.renderer.GlStateManager.func_179085_a(1);
      // Light 1 is a weak bluish directional fill from the right.
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT1, org.lwjgl.opengl.GL11.GL_POSITION, buf(0.9f, 0.15f, 0.35f, 0f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT1, org.lwjgl.opengl.GL11.GL_DIFFUSE, buf(0.10f, 0.16f * warm, 0.25f * warm, 1f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT1, org.lwjgl.opengl.GL11.GL_SPECULAR, buf(0f, 0f, 0f, 1f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT1, org.lwjgl.opengl.GL11.GL_AMBIENT, buf(0f, 0f, 0f, 1f));
      net.minecraft.client.renderer.GlStateManager.func_179085_a(2);
      // Light 2 comes from behind (negative z) in a LILA tint, lighting the back edges.
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT2, org.lwjgl.opengl.GL11.GL_POSITION, buf(0.75f, 0.25f, -0.9f, 0f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT2, org.lwjgl.opengl.GL11.GL_DIFFUSE, buf(LILA[0] * 0.9f, LILA[1] * 0.9f, LILA[2] * 0.9f, 1f));
      org.lwjgl.opengl.GL11.glLight(org.lwjgl.opengl.GL11.GL_LIGHT2, org.lwjgl.opengl.GL11.GL_SPECULAR, buf(0f, 0f, 0f, 1f));
      // Default material specular and shininess 48; shiny skins raise shininess to 110 just for
      // the planet and reset it right after.
      org.lwjgl.opengl.GL11.glMaterial(org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK, org.lwjgl.opengl.GL11.GL_SPECULAR, buf(0.55f, 0.55f, 0.55f, 1f));
      org.lwjgl.opengl.GL11.glMaterialf(org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK, org.lwjgl.opengl.GL11.GL_SHININESS, 48f);

      // Outer body matrix, popped near the end of render after the ring frame.
      org.lwjgl.opengl.GL11.glPushMatrix();
      // Idle bob of ±0.02 on a 1.6 rad per time unit sine.
      final float seat = pose.motion ? (float) Math.sin(t * 1.6) * 0.02f : 0f;
      org.lwjgl.opengl.GL11.glTranslatef(0f, seat, 0f);
      org.lwjgl.opengl.GL11.glRotatef(pose.pitch, 1f, 0f, 0f);
      org.lwjgl.opengl.GL11.glRotatef(pose.yaw, 0f, 1f, 0f);
      // Stages 0 and 1 draw at 82% size; this scale covers everything inside the matrix, rings and
      // moons included.
      final float minis = pose.stage <= 1 ? 0.82f : 1.0f;
      org.lwjgl.opengl.GL11.glScalef(minis, minis, minis);

      // Cosmos state comes from the shared pose or from Geheim.allSealsBroken, and forces the
      // KOSMOS skin color.
      final boolean kosmos0 = pose.shared ? pose.sharedCosmos : Geheim.allSealsBroken();
      final float[] skin = kosmos0 ? KOSMOS : AscyCosmetics.skinTint(pose.rSkin);
      final boolean shiny = AscyCosmetics.skinShiny(pose.rSkin);
      if (shiny) org.lwjgl.opengl.GL11.glMaterialf(org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK, org.lwjgl.opengl.GL11.GL_SHININESS, 110f);
      // A tinted skin goes through AscyModel.planet; with no tint the plain planet list is drawn
      // in white.
      if (skin != null) AscyModel.planet(skin, alpha);
      else { color(WHITE, alpha); org.lwjgl.opengl.GL11.glCallList(AscyModel.planet); }
      if (shiny) org.lwjgl.opengl.GL11.glMaterialf(org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK, org.lwjgl.opengl.GL11.GL_SHININESS, 48f);
      // Skin detail from CustomCosmetics is left out in the cosmos state.
      if (!kosmos0) de.dranetor.client.module.general.CustomCosmetics.drawAscySkinDetail(pose.rSkin, alpha);

      // Look direction is clamped to ±1, which moves the eyes at most 0.03 sideways and 0.025 up
      // or down.
      final float lx = Math.max(-1f, Math.min(1f, pose.lookX)) * 0.03f;
      final float ly = Math.max(-1f, Math.min(1f, pose.lookY)) * 0.025f;
      // Augen blenden vom vorigen zum neuen Ausdruck über.
      final float eyeX  = lerp(EYES[prevExpr][0], EYES[expr][0], mix);
      final float eyeY  = lerp(EYES[prevExpr][1], EYES[expr][1], mix);
      // s = −1 and s = 1 draw the two eyes and cheeks mirrored about x = 0.
      for (int s = -1; s <= 1; s += 2) {
         org.lwjgl.opengl.GL11.glPushMatrix();
         // Expression 5 lowers the eyes by up to 0.02 as the blend completes.
         onSurface(s * 0.21f + lx,
               0.10f + ly - (expr == 5 ? 0.02f * mix : 0f), 0f);
         // Expression 8 spins the two eyes in opposite directions, one full turn per time unit.
         if (expr == 8 && pose.motion) org.lwjgl.opengl.GL11.glRotatef(t * 360f * s, 0, 0, 1);
         org.lwjgl.opengl.GL11.glScalef(eyeX, eyeY, 1f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.eye);
         org.lwjgl.opengl.GL11.glPopMatrix();
         org.lwjgl.opengl.GL11.glPushMatrix();
         onSurface(s * 0.38f, -0.05f, 0f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.cheek);
         org.lwjgl.opengl.GL11.glPopMatrix();
      }
      // Mund; beim Essen kaut er
      org.lwjgl.opengl.GL11.glPushMatrix();
      onSurface(0f, -0.1f, 0f);
      // Eating (expression 2) scales the mouth height between 0.8 and 1.0 at a fast sine.
      final float chew = expr == 2 && pose.motion
            ? 0.8f + 0.2f * (float) Math.abs(Math.sin(t * 9f)) : 1f;
      org.lwjgl.opengl.GL11.glScalef(1f, chew, 1f);
      // Mouth shapes are not blended: the previous shape shows while mix is below 0.5 and the new
      // one from 0.5 on.
      org.lwjgl.opengl.GL11.glCallList(AscyModel.MOUTH[MOUTHS[mix < 0.5f ? prevExpr : expr]]);
      org.lwjgl.opengl.GL11.glPopMatrix();
      color(ANT, alpha);
      org.lwjgl.opengl.GL11.glCallList(AscyModel.antenna);
      {
         // Antennenglühen: wird ab 50 Hunger heller, ab 75 flackert es; morseGlow überschreibt.
         final float hfrac = Math.max(0f, Math.min(1f, (pose.hunger - 50f) / 50f));
         // Above hunger 75 the product of two sines, cut off below 0, adds up to 0.12 of flicker.
         final float flick = pose.hunger > 75f && pose.motion
               ? 0.12f * (float) Math.max(0, Math.sin(t * 7f) * Math.sin(t * 2.9)) : 0f;
         // A morseGlow of 0 or more sets brightness directly; a negative value uses the hunger
         // rule, e.g. hunger 100 without flicker gives 1.0.
         final float lum = pose.morseGlow >= 0f ? pose.morseGlow : (0.85f + 0.15f * hfrac + flick);
         // Lighting is switched off around the tip so lum scales its color directly; it is
         // switched back on after the tip and flashes.
         net.minecraft.client.renderer.GlStateManager.func_179140_f();
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0.15f, 0.92f, -0.03f);
         org.lwjgl.opengl.GL11.glScalef(0.07f, 0.07f, 0.07f);
         // Eine kosmetische Antennenspitze ersetzt die Kugel.
         if (!pose.rAntenne.isEmpty() && AscyCosmetics.drawAntennaTip(pose.rAntenne, alpha, lum)) {
            // bereits vom Kosmetikum gezeichnet
         } else {
            org.lwjgl.opengl.GL11.glColor4f(BALL[0] * lum, BALL[1] * lum, BALL[2] * lum, alpha);
            org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
         }
         // Bei Wetterkategorie 6 blitzt es alle 5 Sekunden kurz an der Antenne. Seed pro Fensterzeit
         // statt pro Frame: die Blitze springen nicht beim Drehen.
         if (AscyWeather.active() && AscyWeather.category() == 6 && pose.motion) {
            // cyc is the position in milliseconds within a 5000 ms window; the flash shows for the
            // first 180 ms. Example t = 10.1: cyc = 100, so it flashes.
            final long cyc = (long) (t * 1000) % 5000L;
            if (cyc < 180) {
               // The seed is the window number, 2 for t = 10.1, so the three bolts stay put for
               // the whole flash instead of changing every frame.
               final java.util.Random wr = new java.util.Random((long) (t * 1000 / 5000));
               org.lwjgl.opengl.GL11.glColor4f(1f, 1f, 0.8f, alpha);
               for (int ww = 0; ww < 3; ww++) {
                  // Each bolt gets a random angle around the tip and a distance of 0.3 to 0.6 in
                  // the tip's scaled units.
                  final float ang = wr.nextFloat() * 360f;
                  org.lwjgl.opengl.GL11.glPushMatrix();
                  org.lwjgl.opengl.GL11.glRotatef(ang, 0, 0, 1);
                  org.lwjgl.opengl.GL11.glTranslatef(0.3f + wr.nextFloat() * 0.3f, 0f, 0f);
                  org.lwjgl.opengl.GL11.glScalef(0.6f, 0.6f, 0.6f);
                  org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
                  org.lwjgl.opengl.GL11.glPopMatrix();
               }
            }
         }
         org.lwjgl.opengl.GL11.glPopMatrix();
         net.minecraft.client.renderer.GlStateManager.func_179145_e();
      }

      if (pose.emptyCup) AscyCosmetics.drawEmptyCup(alpha);

      AscyProgressVisual.details(pose, t, alpha);
      // Fortschritts-Hut vor Kosmetik-Hut, Kopfschmuck und Wetterzubehör
      if (pose.progressHat > 0) {
         // The chain below stops at the first match. Because the old-Ascy sunglasses check comes
         // before head 4, head 4 on an old Ascy shows sunglasses; weather accessories appear only
         // when no head item matched.
         AscyProgressVisual.hat(pose.progressHat, alpha);
      } else if (!pose.rHut.isEmpty()) {
         org.lwjgl.opengl.GL11.glPushMatrix();
         AscyCosmetics.drawHut(pose.rHut, alpha);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (pose.head == 1) {
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(-0.12f, 0.5f, -0.02f);
         org.lwjgl.opengl.GL11.glRotatef(14f, 0, 0, 1);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.witchHat);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (pose.head == 2) {
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0f, 0.3f, -0.02f);
         org.lwjgl.opengl.GL11.glScalef(0.84f, 0.84f, 0.84f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.beanie);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (pose.head == 3 || (pose.shared ? pose.sharedOld : Geheim.isOldAscy())) {
         org.lwjgl.opengl.GL11.glCallList(AscyModel.sunglasses);
      } else if (pose.head == 4) {
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0f, 0.3f, -0.02f);
         org.lwjgl.opengl.GL11.glScalef(0.84f, 0.84f, 0.84f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.winterHat);
         org.lwjgl.opengl.GL11.glPopMatrix();
      } else if (AscyWeather.active()) {
         switch (AscyWeather.category()) {
            // Weather categories 4 and 6 show an umbrella, 5 a winter hat, others sunglasses only
            // when warmSunny is true.
            case 4: case 6: AscyCosmetics.umbrella(alpha); break;
            case 5:
               org.lwjgl.opengl.GL11.glPushMatrix();
               org.lwjgl.opengl.GL11.glTranslatef(0f, 0.3f, -0.02f);
               org.lwjgl.opengl.GL11.glScalef(0.84f, 0.84f, 0.84f);
               org.lwjgl.opengl.GL11.glCallList(AscyModel.winterHat);
               org.lwjgl.opengl.GL11.glPopMatrix();
               break;
            default:  if (AscyWeather.warmSunny()) org.lwjgl.opengl.GL11.glCallList(AscyModel.sunglasses); break;
         }
      }

      // Krone
      if (pose.stage >= 5 || expr == 7
            || (!pose.shared && pose.monthCrown)) {
         color(GOLD, alpha);
         // Five crown spikes spaced 72° apart, starting at 20°.
         for (int k = 0; k < 5; k++) {
            // Monatskrone: jede zweite Zacke in Morsefarbe
            color(!pose.shared && pose.monthCrown && k % 2 == 1 ? MORSE_RING : GOLD, alpha);
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glRotatef(k * 72 + 20, 0, 1, 0);
            org.lwjgl.opengl.GL11.glTranslatef(0.16f, 0.6f, 0f);
            org.lwjgl.opengl.GL11.glRotatef(-15f, 0, 0, 1);
            org.lwjgl.opengl.GL11.glScalef(0.035f, 0.09f, 0.035f);
            org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
            org.lwjgl.opengl.GL11.glPopMatrix();
         }
      }

      color(HAND, alpha);
      // side 0 reads columns 0–2 of the expression row and side 1 columns 3–5, each blended from
      // the previous expression by mix.
      for (int side = 0; side < 2; side++) {
         float hx = lerp(HANDS[prevExpr][side * 3],   HANDS[expr][side * 3],   mix);
         float hy = lerp(HANDS[prevExpr][side * 3 + 1], HANDS[expr][side * 3 + 1], mix);
         final float hz = lerp(HANDS[prevExpr][side * 3 + 2], HANDS[expr][side * 3 + 2], mix);
         if (pose.motion) {
            hy += (float) Math.sin(t * 2.1 + side * 1.7) * 0.025f; // Atmen
            if (expr == 6 && side == 0) {
               // Expression-specific hand wiggles are scaled by mix, so they fade in with the
               // expression change.
               hx += (float) Math.sin(t * 9f) * 0.06f * mix;
               hy += (float) Math.cos(t * 9f) * 0.03f * mix;
            } else if (expr == 13) {
               hx += (float) Math.sin(t * 10f + side * 3.2f) * 0.08f * mix;
               hy += (float) Math.cos(t * 10f + side * 3.2f) * 0.05f * mix;
            } else if (expr == 14) {
               hx += (float) Math.sin(t * 24f + side * 5) * 0.012f * mix;
            } else if (expr == 21) {
               hx += (float) Math.sin(t * 16f + side * 2) * 0.008f * mix;
            }
         }
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(hx, hy, hz);
         // Mirroring X lets the single hand list serve as the other hand.
         if (side == 1) org.lwjgl.opengl.GL11.glScalef(-1f, 1f, 1f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.hand);
         org.lwjgl.opengl.GL11.glPopMatrix();
      }

      // While eating, a ball in pose.food's color sits in front of the mouth; a food value of 0
      // draws nothing.
      if (expr == 2 && pose.food != 0) {
         final float[] cm = AscyModel.rgb(pose.food);
         color(cm, alpha * mix);
         org.lwjgl.opengl.GL11.glPushMatrix();
         org.lwjgl.opengl.GL11.glTranslatef(0f, -0.22f, 0.8f);
         org.lwjgl.opengl.GL11.glScalef(0.09f, 0.09f, 0.09f);
         org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
         org.lwjgl.opengl.GL11.glPopMatrix();
      }
      // Extra parts are drawn only for the current expression and fade in with mix.
      emoteExtra(expr, pose, t, mix, alpha);

      // Ring frame tilted 21.8° about X and 11.5° about Z; rings, seam, arrows and moons all share
      // it until the pop further down.
      org.lwjgl.opengl.GL11.glPushMatrix();
      org.lwjgl.opengl.GL11.glRotatef(9f + 12.8f, 1, 0, 0);
      org.lwjgl.opengl.GL11.glRotatef(11.5f, 0, 0, 1);
      // Beim Erscheinen wächst der Ring mit leichtem Überschwingen auf.
      if (pose.grow < 1f) {
         // Negative grow is treated as 0. The cubic gives the scale s: g = 0 gives inflate 0 and s
         // = 0.5; g = 0.7 gives inflate ≈ 1.049 and s ≈ 1.024; the 1.08 cap limits s to 1.04.
         final float g = Math.max(0f, pose.grow);
         final float inflate = 1f + 2.2f * (float) Math.pow(g - 1f, 3)
               + 1.2f * (float) Math.pow(g - 1f, 2);
         final float s = 0.5f + 0.5f * Math.min(1.08f, inflate);
         org.lwjgl.opengl.GL11.glScalef(s, s, s);
      }
      final boolean gold = pose.stage >= 5 || expr == 7;
      final boolean kosmos = pose.shared ? pose.sharedCosmos : Geheim.allSealsBroken();
      // Priority: progress ring, then star ring (stars + 4), then none for gold or cosmos, then
      // the collection ring ("theme" uses theme accents), then path colors; null means a built-in
      // ring list is drawn.
      final float[][] ringColors = pose.progressRing > 0
            ? AscyProgressVisual.ring(pose.progressRing)
            : (pose.ascyStars > 0
                  ? AscyProgressVisual.ring(pose.ascyStars + 4)
                  : (gold || kosmos ? null
                  : (!pose.rRing.isEmpty() ? ("theme".equals(pose.rRing)
                  ? themeRingColors() : AscyCosmetics.ringColors(pose.rRing, t))
                  : (pathNow != 0 ? wegColors(pathNow, pose.stage) : null))));
      // Nur Sammlungsringe dürfen eine eigene Ringgrafik zeichnen.
      final boolean brandRing = pose.progressRing <= 0 && pose.ascyStars <= 0
            && !gold && !kosmos && ringColors != null && !pose.rRing.isEmpty();
      // Rank tint applies only to a plain ring: not gold, not ring skin 1 and no custom colors.
      final boolean tintRing = !gold && pose.ringSkin != 1 && ringColors == null;
      // Tint priority: cosmos, ring skin 2, old Ascy, then rank; null keeps the current color.
      final float[] tint = kosmos ? KOSMOS_RING : (pose.ringSkin == 2 ? MORSE_RING
            : ((pose.shared ? pose.sharedOld : Geheim.isOldAscy()) ? OLD_RING
            : (tintRing ? rankTint() : null)));
      // Rings appear from stage 2.
      if (pose.stage >= 2) {
         if (ringColors != null) {
            // AscyProgressVisual.drawRing is tried first; if it draws nothing, brand rings try
            // CustomCosmetics, and the generic two-color ring is the fallback.
            if (!AscyProgressVisual.drawRing(pose.progressRing, alpha)
                  && (!brandRing || !de.dranetor.client.module.general.CustomCosmetics.drawAscyRing(pose.rRing, ringColors[0], ringColors[1], alpha))) {
               AscyModel.ringCustom(ringColors[0], ringColors[1]);
            }
         } else {
            if (tint != null) color(tint, alpha);
            org.lwjgl.opengl.GL11.glCallList(gold ? AscyModel.ringGold
                  : (pose.ringSkin == 1 ? AscyModel.ringHalloween : AscyModel.ring));
         }
         if (pose.stage >= 4) {
            // Stage 4 adds a second ring 22% wider, tilted 8° further.
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glRotatef(8f, 1, 0, 0);
            org.lwjgl.opengl.GL11.glScalef(1.22f, 1f, 1.22f);
            if (ringColors != null) {
               if (!AscyProgressVisual.drawRing(pose.progressRing, alpha)
                     && (!brandRing || !de.dranetor.client.module.general.CustomCosmetics.drawAscyRing(pose.rRing, ringColors[0], ringColors[1], alpha))) {
                  AscyModel.ringCustom(ringColors[0], ringColors[1]);
               }
            } else {
               if (tint != null) color(tint, alpha);
               org.lwjgl.opengl.GL11.glCallList(gold ? AscyModel.ringGold : AscyModel.ring);
            }
            org.lwjgl.opengl.GL11.glPopMatrix();
         }
         // Prestige: pulsierender Regenbogenreif um die Ringe
         if (pose.prestigeAura) {
            net.minecraft.client.renderer.GlStateManager.func_179140_f();
            // The aura's hue repeats every 1/0.07 ≈ 14.3 time units; its opacity pulses between
            // 0.2 and 0.7 of alpha and is drawn unlit.
            final float hue = (t * 0.07f) % 1.0f;
            final float pulse = 0.45f + 0.25f * (float) Math.sin(t * 2.4);
            color(AscyCosmetics.hsv(hue, 1.0f), alpha * pulse);
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glScalef(1.5f, 1f, 1.5f);
            AscyModel.torus(1f, 0.045f, 32, 6);
            org.lwjgl.opengl.GL11.glPopMatrix();
            net.minecraft.client.renderer.GlStateManager.func_179145_e();
         }
      }

      net.minecraft.client.renderer.GlStateManager.func_179140_f();
      color(SEAM, alpha);
      org.lwjgl.opengl.GL11.glCallList(AscyModel.seam);
      if (pose.stage >= 2) {
         // A mood of 80 or more lights all four arrows, otherwise the first three.
         final int ltS = pose.mood >= 80 ? 4 : 3;
         final float dir = AscyCosmetics.ringReversed(pose.rRing) ? -1f : 1f;
         // Arrows turn 20° per time unit, reversed for reversed cosmetic rings, plus the pose's
         // fixed ringSpin offset.
         final float spin = (pose.motion ? (t * 20f * dir) : 0f) + pose.ringSpin;
         for (int i = 0; i < 4; i++) {
            org.lwjgl.opengl.GL11.glPushMatrix();
            // Each arrow is placed at radius 1.025 on the ring at its own angle minus the spin.
            org.lwjgl.opengl.GL11.glRotatef(-ARROW_DEG[i] - spin, 0, 1, 0);
            org.lwjgl.opengl.GL11.glTranslatef(1.025f, 0.013f, 0f);
            org.lwjgl.opengl.GL11.glRotatef(90f, 0, 1, 0);
            final boolean lit = i < Math.max(1, ltS);
            // A non-negative petGlow selects one arrow via its integer part mod 4, e.g. 5.7
            // selects arrow 1; negative values disable it.
            final boolean petHit = pose.petGlow >= 0f && ((int) pose.petGlow % 4) == i;
            // On path 1 from stage 4, arrows glow orange until the wall-clock time killGlowUntil
            // in milliseconds passes.
            final boolean killHit = pathNow == 1 && pose.stage >= 4
                  && pose.killGlowUntil > System.currentTimeMillis();
            // Color priority: pet highlight, kill glow, gold, lit, then unlit dim blue.
            if (petHit) org.lwjgl.opengl.GL11.glColor4f(1f, 1f, 1f, alpha);
            else if (killHit) color(0xFF6B3A, alpha);
            else if (gold) color(GOLD, alpha);
            else if (lit) color(SEAM, alpha);
            else org.lwjgl.opengl.GL11.glColor4f(0.32f, 0.45f, 0.62f, alpha);
            org.lwjgl.opengl.GL11.glCallList(AscyModel.arrow);
            org.lwjgl.opengl.GL11.glPopMatrix();
         }
      }
      net.minecraft.client.renderer.GlStateManager.func_179145_e();

      // Moons appear from stage 3; a second one is added from stage 4 or on path 3.
      if (pose.stage >= 3) {
         final boolean twoMoons = pose.stage >= 4 || pathNow == 3;
         for (int m = 0; m < (twoMoons ? 2 : 1); m++) {
            // A moving moon orbits once every 12 time units; a still one rests at 2.4 rad. The
            // second moon sits opposite, farther out and smaller.
            final double ang = pose.motion ? (t * Math.PI * 2 / 12) : 2.4;
            final double a = ang + m * Math.PI; // zweiter Mond gegenüberliegend
            final float rad = m == 0 ? 1.35f : 1.55f;
            final float sz = m == 0 ? 0.11f : 0.08f;
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glTranslatef((float) Math.cos(a) * rad, 0f, (float) Math.sin(a) * rad);
            org.lwjgl.opengl.GL11.glScalef(sz, sz, sz);
            // The cosmetic moon shape is tried always for three ids and for others only without
            // moon skin, moon glow or the Friday-13 state; if it draws nothing, the branches below
            // are checked.
            if (m == 0 && !pose.rMond.isEmpty() && (pose.rMond.equals("bed100") || pose.rMond.equals("generator")
                  || pose.rMond.equals("gourmet")
                  || (pose.moonSkin == 0 && pose.moonGlow <= 0
                  && (pose.shared ? !pose.sharedFriday : !Geheim.isFriday13())))
                  && AscyCosmetics.drawMoonShape(pose.rMond, alpha)) {
               org.lwjgl.opengl.GL11.glPopMatrix();
               continue;
            } else if (m == 0 && pose.rMond.isEmpty() && pathNow == 2 && pose.stage >= 4) {
               color(0x8A8F98, alpha);
               org.lwjgl.opengl.GL11.glScalef(0.82f, 0.82f, 0.82f);
               AscyCosmetics.blockMoon(alpha);
               org.lwjgl.opengl.GL11.glPopMatrix();
               continue;
            } else if (m == 0 && pose.moonSkin == 1) {
               color(PUMPKIN, alpha);
               for (int seg = -1; seg <= 1; seg++) {
                  org.lwjgl.opengl.GL11.glPushMatrix();
                  org.lwjgl.opengl.GL11.glTranslatef(seg * 0.35f, 0f, 0f);
                  org.lwjgl.opengl.GL11.glScalef(seg == 0 ? 0.9f : 0.75f, 0.85f, 0.9f);
                  org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
                  org.lwjgl.opengl.GL11.glPopMatrix();
               }
               org.lwjgl.opengl.GL11.glCallList(AscyModel.pumpkinStem);
               org.lwjgl.opengl.GL11.glPopMatrix();
               continue;
            }
            // The dark Friday-13 look affects only the first moon.
            final boolean dark = m == 0 && (pose.shared ? pose.sharedFriday : Geheim.isFriday13());
            final float[] mc = m == 0 ? AscyCosmetics.moonColor(pose.rMond, t) : null;
            // First moon color priority: glow, dark, cosmetic color, white for moon skin 2, then
            // the default grey; the second moon is always grey.
            color(m == 0 && pose.moonGlow > 0 ? MOON_GLOW
                  : (dark ? BLACK_MOON
                  : mc != null ? mc : (m == 0 && pose.moonSkin == 2 ? WHITE : MOON)), alpha);
            // Moons with a glow rim get an unlit torus, then the color is set back to the cosmetic
            // or default grey before the body.
            if (m == 0 && AscyCosmetics.moonGlowRim(pose.rMond)) {
               net.minecraft.client.renderer.GlStateManager.func_179140_f();
               color(MOON_GLOW, alpha * 0.85f);
               AscyModel.torus(1.0f, 0.035f, 32, 5);
               net.minecraft.client.renderer.GlStateManager.func_179145_e();
               color(mc != null ? mc : MOON, alpha);
            }
            // Moon skin 3 draws four flattened stripe spheres a quarter turn apart; their slightly
            // different scales keep the overlapping surfaces from coinciding exactly.
            if (m == 0 && pose.moonSkin == 3) {
               for (int seg = 0; seg < 4; seg++) {
                  org.lwjgl.opengl.GL11.glPushMatrix();
                  org.lwjgl.opengl.GL11.glRotatef(seg * 90, 0, 1, 0);
                  color(BEACH[seg], alpha);
                  org.lwjgl.opengl.GL11.glScalef(1.01f - seg * 0.002f, 1f, 0.45f);
                  org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
                  org.lwjgl.opengl.GL11.glPopMatrix();
               }
               org.lwjgl.opengl.GL11.glPopMatrix();
               continue;
            }
            org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
            // Krater: zwei dunklere Flecken
            org.lwjgl.opengl.GL11.glColor4f(MOON[0] * 0.75f, MOON[1] * 0.75f, MOON[2] * 0.75f, alpha);
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glTranslatef(0.45f, 0.35f, 0.78f);
            org.lwjgl.opengl.GL11.glScalef(0.28f, 0.28f, 0.12f);
            org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
            org.lwjgl.opengl.GL11.glPopMatrix();
            org.lwjgl.opengl.GL11.glPushMatrix();
            org.lwjgl.opengl.GL11.glTranslatef(-0.4f, -0.3f, 0.82f);
            org.lwjgl.opengl.GL11.glScalef(0.2f, 0.2f, 0.1f);
            org.lwjgl.opengl.GL11.glCallList(AscyModel.sphere);
            org.lwjgl.opengl.GL11.glPopMatrix();
            org.lwjgl.opengl.GL11.glPopMatrix();
         }
      }
      // Closes the ring frame and then the outer body matrix.
      org.lwjgl.opengl.GL11.glPopMatrix();
      org.lwjgl.opengl.GL11.glPopMatrix();

      // Cleanup turns off the three lights and the lighting-related state enabled above, clears
      // the material specular and restores the saved shade model.
      net.minecraft.client.renderer.GlStateManager.func_179122_b(0);
      net.minecraft.client.renderer.GlStateManager.func_179122_b(1);
      net.minecraft.client.renderer.GlStateManager.func_179122_b(2);
      net.minecraft.client.renderer.GlStateManager.func_179140_f();
      net.minecraft.client.renderer.GlStateManager.func_179119_h();
      org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_NORMALIZE);
      org.lwjgl.opengl.GL11.glMaterial(org.lwjgl.opengl.GL11.GL_FRONT_AND_BACK,
            org.lwjgl.opengl.GL11.GL_SPECULAR, buf(0f, 0f, 0f, 1f));
      net.minecraft.client.renderer.GlStateManager.func_179103_j(shadeModel);
      net.minecraft.client.renderer.GlStateManager.func_179098_w();
      // Cull face is turned back on only if it was on when render started.
      if (cull) net.minecraft.client.renderer.GlStateManager.func_179089_o();
      // Leaves the GL color at opaque white for whatever draws next.
      net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
   }
}
