/*
 * Draws timed reward effects for fifteen fixed reward ids, using each id's array index both to
 * pick its sprite and as the style number that decides the layout. draw saves the GL state these
 * effects can change, renders through drawContent, and restores that state in a finally block.
 * drawWorld calls the same renderer without the save and restore and without the figure widgets.
 * glyph, burst and confetti are the shared drawing helpers, and all of them draw through
 * EffectArt. The COLOR buffer and the four widgets are static, so every call reuses them.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyWidget;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class RewardVisuals {
  /**
   * IDS and MOTIFS are parallel arrays, so MOTIFS[i] is the sprite for IDS[i]. The index is also
   * the style that drawContent branches on and that duration checks, so reordering either array
   * changes both the animation and the duration.
   */
  private static final String[] IDS = {"streak3", "kills10game", "absender", "final1", "bed1",
                                       "bed3game", "feuerwerk", "konter", "win1", "comeback",
                                       "squad", "barfuss", "podest", "zuschauer", "neujahr"};
  private static final String[] MOTIFS = {"spark",   "bolt",    "boomerang", "spark",
                                          "cloud",   "feather", "spark",     "arrow",
                                          "trophy",  "phoenix", "spark",     "sole",
                                          "podium",  "hand",    "rocket"};
  /**
   * The static block fills this array from MOTIFS. Its length follows IDS, so MOTIFS needs at
   * least as many entries as IDS.
   */
  private static final int[] SPRITES = new int[IDS.length];
  private static final int SPARK = EffectArt.glyph("spark");
  private static final int MAGIC = EffectArt.glyph("magic");
  private static final int ROCKET = EffectArt.glyph("rocket");
  /**
   * The static block creates and configures these widgets once, and drawContent reuses them on
   * every call that draws widgets.
   */
  private static final AscyWidget[] ASCYS = new AscyWidget[4];
  private static final FloatBuffer COLOR = BufferUtils.createFloatBuffer(16);

  static {
    for (int i = 0; i < SPRITES.length; i ++) SPRITES[i] = EffectArt.glyph(MOTIFS[i]);
    for (int i = 0; i < ASCYS.length; i ++) {
      ASCYS[i] = new AscyWidget();
      ASCYS[i].live = false;
      ASCYS[i].pose.stage = 3;
      ASCYS[i].forceExpr = 7;
    }
  }

  private RewardVisuals() {}

  /**
   * This is a linear scan over IDS, and a null id returns false.
   */
  public static boolean supports(String id) {
    for (String s : IDS) if (s.equals(id)) return true;
    return false;
  }

  // Rewards from index 8 on play the longer animation.
  public static float duration(String id) {
    // For example, "win1" is at index 8 and gets 4 seconds, while "bed1" at index 4 gets 1.8
    // seconds. An unknown id also gets 1.8 seconds.
    for (int i = 8; i < IDS.length; i ++) if (IDS[i].equals(id)) return 4F;
    return 1.8F;
  }

  public static void draw(String id, float x, float y, float size, float age, boolean motion) {
    // Remember the GL state touched by the effects so it can be restored afterwards.
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
    boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
    boolean material = GL11.glIsEnabled(GL11.GL_COLOR_MATERIAL);
    boolean normal = GL11.glIsEnabled(GL11.GL_NORMALIZE);
    boolean light0 = GL11.glIsEnabled(GL11.GL_LIGHT0);
    boolean light1 = GL11.glIsEnabled(GL11.GL_LIGHT1);
    boolean light2 = GL11.glIsEnabled(GL11.GL_LIGHT2);
    int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    int sa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    int da = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    // Clearing resets the buffer position so the read fills entries 0 to 3 again on every call.
    COLOR.clear();
    GL11.glGetFloat(GL11.GL_CURRENT_COLOR, COLOR);
    float cr = COLOR.get(0), cg = COLOR.get(1), cb = COLOR.get(2), ca = COLOR.get(3);
    try {
      drawContent(id, x, y, size, age, motion, true);
    } finally {
      if (depth) GlStateManager.func_179126_j(); else GlStateManager.func_179097_i();
      GlStateManager.func_179132_a(write);
      if (lighting) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
      if (blend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
      if (cull) GlStateManager.func_179089_o(); else GlStateManager.func_179129_p();
      if (texture) GlStateManager.func_179098_w(); else GlStateManager.func_179090_x();
      if (material) GlStateManager.func_179142_g(); else GlStateManager.func_179119_h();
      if (light0) GlStateManager.func_179085_a(0); else GlStateManager.func_179122_b(0);
      if (light1) GlStateManager.func_179085_a(1); else GlStateManager.func_179122_b(1);
      if (light2) GlStateManager.func_179085_a(2); else GlStateManager.func_179122_b(2);
      if (normal) GL11.glEnable(GL11.GL_NORMALIZE); else GL11.glDisable(GL11.GL_NORMALIZE);
      GlStateManager.func_179120_a(src, dst, sa, da);
      GlStateManager.func_179131_c(cr, cg, cb, ca);
    }
  }

  /**
   * Nothing is saved or restored here and no widgets are drawn, so the caller must manage GL
   * state.
   */
  static void drawWorld(String id, float x, float y, float size, float age, boolean motion) {
    drawContent(id, x, y, size, age, motion, false);
  }

  private static void drawContent(String id, float x, float y, float size, float age, boolean motion, boolean widgets) {
    int style = -1;
    for (int i = 0; i < IDS.length; i ++) if (IDS[i].equals(id)) { style = i; break; }
    // Nothing is drawn for an unknown id, a non-finite size, a size of zero or less, or a
    // non-finite age.
    if (style < 0 || !Float.isFinite(size) || size <= 0F || !Float.isFinite(age)) return;
    // When motion is off, the effect is frozen at 0.65 seconds.
    float t = motion ? Math.max(0F, age) : 0.65F;
    // The alpha multiplies a fade-in on t/0.12 by a fade-out on the remaining time over 0.4. For
    // "win1" at t = 3.8, the fade-out argument is (4 - 3.8) / 0.4 = 0.5.
    float alpha = motion ? EmoteAnimation.smooth(t / 0.12F) * EmoteAnimation.smooth((duration(id) - t) / 0.4F) : 1F;
    // Returning here also skips the widgets below.
    if (alpha <= 0F) return;
    float enter = motion ? 0.72F + 0.28F * EmoteAnimation.smooth(t / 0.38F) : 1F;
    GL11.glPushMatrix();
    try {
      GL11.glTranslatef(x, y, 0F);
      // Every effect is laid out in a 100-unit space, so a size of 50 draws the effect at half
      // scale.
      GL11.glScalef(size / 100F * enter, size / 100F * enter, 1F);
      if (style == 2) {
        // The sprite spins one full turn over 1.35 seconds and then holds. A still preview tilts
        // it by -20 degrees instead.
        GL11.glRotatef(motion ? Math.min(1F, t / 1.35F) * 360F : -20F, 0F, 0F, 1F);
        glyph(style, 0F, -4F, 95F, alpha, 0xF8D69A);
      } else if (style == 4) {
        for (int i = 0; i < 5; i ++) {
          float p = motion ? EmoteAnimation.smooth(t / 1.4F) : 0.45F;
          // i - 2 runs from -2 to 2, which spreads the five clouds symmetrically around the
          // center, and odd entries sit 8 units lower.
          glyph(style, (i - 2) * (9F + p * 13F), -p * 12F + (i % 2) * 8F, 70F - p * 14F, alpha * 0.78F, 0xDBEBF5);
        }
      } else if (style == 5) {
        for (int i = 0; i < 7; i ++) {
          double angle = i * Math.PI * 2D / 7D;
          // The seven sprites sit on a ring whose radius grows from 15 to 47 over 1.5 seconds.
          float d = motion ? 15F + Math.min(1F, t / 1.5F) * 32F : 30F;
          GL11.glPushMatrix();
          GL11.glTranslatef((float) Math.cos(angle) * d, (float) Math.sin(angle) * d, 0F);
          GL11.glRotatef(i * 51 + t * 25F, 0F, 0F, 1F);
          glyph(style, 0F, 0F, 45F, alpha, 0xE4EBF0);
          GL11.glPopMatrix();
        }
      } else if (style == 6) {
        burst(t, motion, alpha, 16, effectColor(style, 0xF7D794), 0F);
        // The second burst starts 0.28 seconds later, is shifted 20 units to the right, and uses
        // 11 sparks.
        burst(Math.max(0F, t - 0.28F), motion, alpha * 0.75F, 11, effectColor(style, 0xAEDCF2), 20F);
      } else if (style == 7) {
        // The two arrows close in as d falls from 28 to 0. The second copy is rotated 180 degrees,
        // so it approaches from the opposite side.
        float d = motion ? 28F * (1F - EmoteAnimation.smooth(t / 0.75F)) : 6F;
        glyph(style, -d - 18F, 0F, 55F, alpha, 0xAEDCF2);
        GL11.glPushMatrix();
        GL11.glRotatef(180F, 0F, 0F, 1F);
        glyph(style, -d - 18F, 0F, 55F, alpha, 0xF4D7A0);
        GL11.glPopMatrix();
        if (t > 0.5F) EffectArt.draw(MAGIC, 0F, 0F, 38F, 38F, alpha, effectColor(style, 0xFFFFFF));
      } else if (style == 10) {
        confetti(t, motion, alpha);
      } else if (style == 11) {
        glyph(style, -10F, 18F, 55F, alpha, 0xE4EFF4);
        glyph(style, 13F, 22F, 55F, alpha, 0xF7D794);
        confetti(t, motion, alpha * 0.55F);
      } else if (style == 13) {
        for (int i = 0; i < 4; i ++) {
          GL11.glPushMatrix();
          GL11.glRotatef(i * 90, 0F, 0F, 1F);
          // Four copies are drawn at 90 degree steps, each swaying by up to 3 units while motion
          // is on.
          glyph(style, -12F - (motion ? (float) Math.sin(t * 5F) * 3F : 0F), -37F, 45F, alpha, 0xF1D0A2);
          GL11.glPopMatrix();
        }
      } else if (style == 14) {
        for (int i = -1; i <= 1; i ++) {
          // The rockets rise from 27 to -28 over 1.5 seconds, and the two side rockets sit 8 units
          // lower.
          float yy = motion ? 27F - Math.min(1F, t / 1.5F) * 55F : 0F;
          EffectArt.draw(ROCKET, i * 25, yy + Math.abs(i) * 8F, 48F, 65F, alpha, i == 0 ? 0xF5D59C : 0xBEDFF4);
        }
        // The burst starts after 0.7 seconds, or at once in a still preview.
        if (t > 0.7F || !motion) burst(Math.max(0F, t - 0.7F), motion, alpha * 0.8F, 12, 0xF5D59C, 0F);
      } else {
        // This branch handles styles 0, 1, 3, 8, 9 and 12. Only style 9 drifts upward, moving 16
        // units over 2 seconds.
        float yy = style == 9 && motion ? -Math.min(1F, t / 2F) * 16F : 0F;
        glyph(style, 0F, yy, style == 12 ? 115F : 100F, alpha, style == 1 ? 0xB2DEFA : style == 9 ? 0xF0BD8D : 0xF6D69B);
        if (style == 0 || style == 3) burst(t, motion, alpha * 0.7F, style == 0 ? 9 : 6, effectColor(style, 0xDAEBF4), 0F);
        if (style == 8 || style == 12) confetti(t, motion, alpha * 0.7F);
      }
    } finally {
      GL11.glPopMatrix();
    }
    // Multiplying by alpha makes the widgets fade by shrinking, since they do not get a
    // transparency value.
    float sc = size / 100F * alpha;
    if (widgets && style == 10) for (int i = 0; i < ASCYS.length; i ++) {
      // i - 1.5 gives -1.5, -0.5, 0.5 and 1.5, which centers the four widgets 32 scaled units
      // apart.
      ASCYS[i].draw(x + (i - 1.5F) * 32F * sc, y + (motion ? (float) Math.sin(t * 4F + i) * 3F * sc : 0F), 38F * sc, x, y, motion);
    }
    if (widgets && (style == 11 || style == 12)) ASCYS[0].draw(x, y - 25F * sc, 42F * sc, x, y, motion);
  }

  static int effectColor(int style, int original) {
    // Only styles below 8 use the custom "killfx" color, and a negative result falls back to the
    // given color.
    int own = style < 8 ? Wardrobe.customColor("killfx") : -1;
    return own < 0 ? original : own;
  }

  private static void glyph(int style, float x, float y, float size, float alpha, int color) {
    EffectArt.draw(SPRITES[style], x, y, size, size, alpha, effectColor(style, color));
  }

  private static void burst(float t, boolean motion, float alpha, int count, int color, float offset) {
    // phase runs from 0 to 1 over 1.5 seconds. Over that time the sparks move from radius 10 to
    // 53, shrink from 9 to 6, and fade to 40 percent of alpha.
    float phase = motion ? Math.min(1F, t / 1.5F) : 0.5F;
    for (int i = 0; i < count; i ++) {
      double angle = i * Math.PI * 2D / count;
      float d = 10F + phase * 43F;
      EffectArt.draw(SPARK, (float) Math.cos(angle) * d + offset, (float) Math.sin(angle) * d, 9F - 3F * phase,
                     9F - 3F * phase, alpha * (1F - phase * 0.6F), color);
    }
  }

  private static void confetti(float t, boolean motion, float alpha) {
    for (int i = 0; i < 18; i ++) {
      // Each piece starts 0.025 seconds after the one before it and falls from -42 to 42 over 3.4
      // seconds. The x value i * 37 % 111 - 55 stays between -55 and 55, so for example i = 3
      // gives -55.
      float p = motion ? Math.min(1F, Math.max(0F, (t - i * 0.025F) / 3.4F)) : ((i * 7) % 17) / 17F;
      EffectArt.draw(i % 3 == 0 ? MAGIC : SPARK, i * 37 % 111 - 55, -42F + p * 84F, 9F, 9F,
                     alpha * (1F - p * 0.7F), i % 2 == 0 ? 0xAEDCF2 : 0xF5D59C);
    }
  }
}
