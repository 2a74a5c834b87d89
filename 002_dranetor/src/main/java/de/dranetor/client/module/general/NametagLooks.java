/*
 * Renders rank nametags in the world, a plain scoreboard-style tag, and a flat menu preview, all
 * through the shared draw routine. draw saves the GL state, sets up a transform and blending, then
 * calls paint or a plain fallback, and restores everything in a finally block. paint sizes a box
 * from the text width and emits the frame as vertex-coloured quads. It draws glints or a rotating
 * gradient when motion is allowed, then draws the icon and the text. The rounded-corner tables are
 * filled once in a static block and read by every frame.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.Accessibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Draws rank nametags with an optional rounded border style, an optional icon and optional motion. */
public final class NametagLooks {
  private static final String[] STYLES = {"Aus", "Klassisch", "Verlauf", "Komet", "Kristall", "Orbit", "Aurora"};
  private static final String[] EN_STYLES = {
      "Off", "Classic", "Gradient", "Comet", "Crystal", "Orbit", "Aurora"};
  private static final String[] ICONS = {"Aus", "Herz", "Sonne", "Kristall", "Fl\u00fcgel", "Stern", "Ascend"};
  private static final String[] EN_ICONS = {
      "Off", "Heart", "Sun", "Crystal", "Wings", "Star", "Ascend"};
  private static final int[] PARTNERS = {0xFFFFB2D9, 0xFFFFAB39, 0xFF49E8BE, 0xFFFF687C,
      0xFF7E8AFF, 0xFFA480FF};
  private static final float VANILLA_SCALE = 0.02666667f;
  private static final float WORLD_SCALE = 0.020f;
  private static final float NAME_MIDDLE = 4.0f;

  private NametagLooks() {}

  public static String styleName(int value) {
    // Out-of-range values are clamped to the first or last entry instead of throwing.
    int i = Math.max(0, Math.min(6, value));
    return Lang.tr(STYLES[i], EN_STYLES[i]);
  }

  public static String iconName(int value) {
    int i = Math.max(0, Math.min(6, value));
    return Lang.tr(ICONS[i], EN_ICONS[i]);
  }

  static int partner(int level) {
    // Levels below 0 map to the first colour and levels above 5 to the last.
    return PARTNERS[Math.max(0, Math.min(5, level))];
  }

  /**
   * Linear blend per channel with the amount clamped to 0..1; the result is always opaque.
   * Example: mixing 0xFF0000 and 0x0000FF at 0.5 gives red 127 and blue 127, since the casts
   * truncate.
   */
  static int mix(int a, int b, float amount) {
    float f = Math.max(0.0f, Math.min(1.0f, amount));
    return 0xFF000000
        | (int) (((a >> 16) & 255) * (1.0f - f) + ((b >> 16) & 255) * f) << 16
        | (int) (((a >> 8) & 255) * (1.0f - f) + ((b >> 8) & 255) * f) << 8
        | (int) ((a & 255) * (1.0f - f) + (b & 255) * f);
  }

  static boolean moving(RankAppearance.Profile profile) {
    // Both the profile flag and the accessibility toggle must allow it, so reduce-motion freezes
    // every animated style.
    return profile.tagAnimated && !Accessibility.REDUCE_MOTION.on();
  }

  private static int alpha(int rgb, int opacity) {
    // Replaces the alpha byte, clamping the opacity to 0..255.
    return (rgb & 0x00FFFFFF) | (Math.max(0, Math.min(255, opacity)) << 24);
  }

  /**
   * Stretches the channels so the lowest becomes 32 and the highest 239, keeping their
   * proportions. Example: 0x408020 has low 32 and range 96, giving 101, 239 and 32. Near-grey
   * colours (range under 16) are returned unchanged, alpha included.
   */
  static int vivid(int rgb) {
    int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
    int low = Math.min(r, Math.min(g, b)), range = Math.max(r, Math.max(g, b)) - low;
    if (range < 16)
      return rgb;
    return 0xFF000000 | (32 + (r - low) * 207 / range) << 16
        | (32 + (g - low) * 207 / range) << 8
        | (32 + (b - low) * 207 / range);
  }

  /**
   * The colour is packed ARGB, so alpha is taken from the top byte with an unsigned shift.
   */
  private static void vertex(WorldRenderer w, float x, float y, int c) {
    w.func_181662_b(x, y, 0.0).func_181669_b((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24)
        .func_181675_d();
  }

  private static void gradient(
      WorldRenderer w, float x0, float y0, float x1, float y1, int a, int b) {
    // Empty or inverted rectangles emit nothing, which lets callers pass clamped edges that
    // collapse to zero width.
    if (x1 <= x0 || y1 <= y0)
      return;
    // Four vertices per rectangle, with colour a on the left edge and b on the right.
    vertex(w, x0, y1, a);
    vertex(w, x1, y1, b);
    vertex(w, x1, y0, b);
    vertex(w, x0, y0, a);
  }

  private static void rect(WorldRenderer w, float x0, float y0, float x1, float y1, int c) {
    gradient(w, x0, y0, x1, y1, c, c);
  }

  private static int nameWidth(String text) {
    return Minecraft.func_71410_x().field_71466_p.func_78256_a(SignalText.nativeText(text));
  }

  private static void name(Minecraft mc, String text, float x, float y, int colour) {
    // Depth writes are turned off while the text is drawn and restored afterwards, even if drawing
    // throws.
    boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    GlStateManager.func_179132_a(false);
    try {
      mc.field_71466_p.func_175065_a(SignalText.nativeText(text), x, y, colour, true);
    } finally {
      GlStateManager.func_179132_a(write);
    }
  }

  private static void glint(
      WorldRenderer w, float left, float right, float y, float centre, int tint) {
    // Nine one-unit columns fade from alpha 200 at the centre to 40 at four units out. Copies
    // shifted by one span left and right let a glint near an edge wrap to the other side; each
    // column is clipped to left..right.
    float span = right - left;
    for (int wrap = -1; wrap <= 1; wrap++)
      for (int i = -4; i <= 4; i++) {
        float x = centre + i + wrap * span;
        rect(w, Math.max(left, x), y, Math.min(right, x + 1), y + 1,
            alpha(tint, 200 - Math.abs(i) * 40));
      }
  }

  /**
   * Twenty unit-circle points, five per corner in steps of pi/8. Index 0-4 is top-left, 5-9
   * top-right, 10-14 bottom-right and 15-19 bottom-left, which is clockwise with y pointing down.
   */
  private static final float[] ROUND_X = new float[20];
  private static final float[] ROUND_Y = new float[20];

  static {
    for (int corner = 0; corner < 4; corner++)
      for (int step = 0; step <= 4; step++) {
        int index = corner * 5 + step;
        double angle = Math.PI + corner * Math.PI / 2 + step * Math.PI / 8;
        ROUND_X[index] = (float) Math.cos(angle);
        ROUND_Y[index] = (float) Math.sin(angle);
      }
  }

  private static float cornerX(int index, float left, float right) {
    // Corner centres sit 3 units inside the box; indices 5-14 belong to the right-hand corners.
    return index >= 5 && index < 15 ? right - 3 : left + 3;
  }

  private static float cornerY(int index, float top, float bottom) {
    return index < 10 ? top + 3 : bottom - 3;
  }

  private static int orbit(int a, int b, float distance, float perimeter, float phase) {
    // The blend amount is 0 where distance/perimeter equals the phase, so the colour there is a,
    // and 1 half a loop away, where it is b.
    return mix(a, b, (float) (0.5 - 0.5 * Math.cos((distance / perimeter - phase) * Math.PI * 2)));
  }

  private static void frame(
      WorldRenderer w, float left, float top, float right, float bottom, int a, int b) {
    // Time 0 gives phase 0, so the gradient is fixed in place.
    rotatingFrame(w, left, top, right, bottom, a, b, 0.0);
  }

  private static void rotatingFrame(WorldRenderer w, float left, float top, float right,
      float bottom, int a, int b, double time) {
    // The first pass sums the outer outline length so colours can be placed by fraction of the
    // loop.
    float perimeter = 0.0f;
    for (int i = 0; i < 20; i++) {
      int j = (i + 1) % 20;
      float x0 = cornerX(i, left, right) + 3 * ROUND_X[i],
          y0 = cornerY(i, top, bottom) + 3 * ROUND_Y[i];
      float x1 = cornerX(j, left, right) + 3 * ROUND_X[j],
          y1 = cornerY(j, top, bottom) + 3 * ROUND_Y[j];
      perimeter += (float) Math.hypot(x1 - x0, y1 - y0);
    }
    // The phase completes one loop every 3.2 seconds.
    float at = 0.0f, phase = (float) ((time / 3.2) % 1.0);
    for (int i = 0; i < 20; i++) {
      int j = (i + 1) % 20;
      float cx0 = cornerX(i, left, right), cy0 = cornerY(i, top, bottom);
      float cx1 = cornerX(j, left, right), cy1 = cornerY(j, top, bottom);
      float ox0 = cx0 + 3 * ROUND_X[i], oy0 = cy0 + 3 * ROUND_Y[i];
      float ox1 = cx1 + 3 * ROUND_X[j], oy1 = cy1 + 3 * ROUND_Y[j];
      // Inner points use radius 1 against the outer radius 3, giving a rim two units thick.
      float ix0 = cx0 + ROUND_X[i], iy0 = cy0 + ROUND_Y[i];
      float ix1 = cx1 + ROUND_X[j], iy1 = cy1 + ROUND_Y[j];
      float length = (float) Math.hypot(ox1 - ox0, oy1 - oy0);
      // Each edge is split into pieces of at most 8 units so the cosine gradient looks smooth; an
      // edge of length 20 gives ceil(2.5) = 3 pieces.
      int pieces = Math.max(1, (int) Math.ceil(length / 8.0f));
      for (int piece = 0; piece < pieces; piece++) {
        float u = piece / (float) pieces, v = (piece + 1) / (float) pieces;
        int c0 = orbit(a, b, at + length * u, perimeter, phase);
        int c1 = orbit(a, b, at + length * v, perimeter, phase);
        vertex(w, ox0 + (ox1 - ox0) * u, oy0 + (oy1 - oy0) * u, c0);
        vertex(w, ix0 + (ix1 - ix0) * u, iy0 + (iy1 - iy0) * u, c0);
        vertex(w, ix0 + (ix1 - ix0) * v, iy0 + (iy1 - iy0) * v, c1);
        vertex(w, ox0 + (ox1 - ox0) * v, oy0 + (oy1 - oy0) * v, c1);
      }
      // at carries the running distance so colours continue across edges without a jump.
      at += length;
    }
  }

  private static void paint(RankAppearance.Profile p, String text) {
    boolean motion = moving(p);
    double time = motion ? System.nanoTime() / 1.0e9 : 0.0;
    float pulse = motion ? (float) (0.5 + 0.5 * Math.sin(time * 1.4)) : 0.5f;
    int icon = p.tagIcon;
    int advance = icon == 0 ? 0 : 14;
    // Rounds the half width up and reserves 14 units ahead of the text when an icon is shown.
    int half = (nameWidth(text) + advance + 1) / 2;
    // The box extends 5 units past the content horizontally and from -3 to 11 vertically around
    // the text line.
    float left = -half - 5, right = half + 5, top = -3, bottom = 11;
    int a = p.rank.color, b = p.tagAccent, style = p.tagBorder;
    Tessellator tess = Tessellator.func_178181_a();
    WorldRenderer w = tess.func_178180_c();
    // Texturing is off for the coloured quads and turned back on after the tessellator flush,
    // before the icon and text.
    GlStateManager.func_179090_x();
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    int rimA = vivid(a);
    // Classic (style 1) uses the rank colour on both ends, so its rim is a single colour.
    int rimB = style == 1 ? rimA : vivid(b);
    if (style > 0)
      if (motion && style == 6) { // Aurora: one continuous curved gradient orbit.
        rotatingFrame(w, left, top, right, bottom, rimA, rimB, time);
      } else { // Static frame; moving styles from Komet on add glints along top and bottom, mirrored from Orbit on.
        frame(w, left, top, right, bottom, rimA, rimB);
        // Without motion, Aurora also falls back to the static frame.
        if (motion && style >= 3) {
          // The top glint sweeps from left+4 to right-4 once every 3.8 seconds; from style 5 the
          // bottom glint runs mirrored.
          float centre = left + 4.0f + (float) ((time / 3.8) % 1.0) * (right - left - 8.0f);
          glint(w, left + 8.0f, right - 8.0f, top, centre, mix(rimA, 0xFFFFFFFF, 0.65f));
          glint(w, left + 4.0f, right - 4.0f, bottom - 1.0f, style >= 5 ? left + right - centre : centre,
              mix(rimB, 0xFFFFFFFF, 0.65f));
        }
      }
    tess.func_78381_a();
    GlStateManager.func_179098_w();
    GlStateManager.func_179147_l();
    if (icon > 0) {
      NametagIcons.draw(icon, -half, 0.0f, a, b, motion, time, pulse);
    }
    // Palette 0 uses a fixed light text colour; any other value takes the profile colour.
    name(Minecraft.func_71410_x(), text, -half + advance, 0, p.namePalette == 0 ? 0xFFF3F5F8 : p.color);
  }

  private static void draw(Minecraft mc, RankAppearance.Profile p, String text, double x, double y,
      double z, float scale, boolean world) {
    // Every piece of GL state touched below is captured first so the finally block can put it back
    // exactly.
    boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING),
        depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
        blend = GL11.glIsEnabled(GL11.GL_BLEND),
        texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
    boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    int shade = GL11.glGetInteger(GL11.GL_SHADE_MODEL),
        depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
        dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
        dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    GlStateManager.func_179094_E();
    try {
      GlStateManager.func_179137_b(x, y, z);
      if (world) {
        GlStateManager.func_179114_b(-mc.func_175598_ae().field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(
            mc.func_175598_ae().field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0,
            0);
        // The negative x and y scale flips the coordinates so text reads upright in the world.
        GlStateManager.func_179152_a(-scale, -scale, scale);
        if (p != null)
          GlStateManager.func_179109_b(0, (VANILLA_SCALE / scale - 1.0f) * NAME_MIDDLE, 0);
        GlStateManager.func_179126_j();
        GlStateManager.func_179143_c(GL11.GL_LEQUAL);
      } else {
        GlStateManager.func_179152_a(scale, scale, scale);
        GlStateManager.func_179097_i();
      }
      GlStateManager.func_179103_j(GL11.GL_SMOOTH);
      GlStateManager.func_179140_f();
      GlStateManager.func_179132_a(false);
      GlStateManager.func_179147_l();
      GlStateManager.func_179120_a(770, 771, 1, 0);
      // A null profile takes the plain path: a translucent background box and white text.
      if (p != null)
        paint(p, text);
      else {
        int half = nameWidth(text) / 2;
        Gui.func_73734_a(-half - 1, -1, half + 1, 8, 0x40101925);
        GlStateManager.func_179147_l();
        name(mc, text, -half, 0, 0xFFFFFFFF);
      }
    } finally {
      GlStateManager.func_179143_c(depthFunction);
      GlStateManager.func_179103_j(shade);
      GlStateManager.func_179120_a(src, dst, srcA, dstA);
      GlStateManager.func_179132_a(write);
      if (light)
        GlStateManager.func_179145_e();
      else
        GlStateManager.func_179140_f();
      if (depth)
        GlStateManager.func_179126_j();
      else
        GlStateManager.func_179097_i();
      if (blend)
        GlStateManager.func_179147_l();
      else
        GlStateManager.func_179084_k();
      if (texture)
        GlStateManager.func_179098_w();
      else
        GlStateManager.func_179090_x();
      GlStateManager.func_179131_c(1, 1, 1, 1);
      GlStateManager.func_179121_F();
    }
  }

  public static void world(
      Minecraft mc, RankAppearance.Profile p, String text, double x, double y, double z) {
    draw(mc, p, text, x, y, z, WORLD_SCALE, true);
  }

  static void score(Minecraft mc, String text, double x, double y, double z) {
    draw(mc, null, text, x, y, z, 0.026666667f, true);
  }

  public static void preview(
      RankAppearance.Profile p, String text, float x, float y, float width, float height) {
    // Fits the box to the area without enlarging past 1. Example: width 80 with a text width of 60
    // gives 64 / 88, about 0.73. Math.max(1, ...) keeps the divisor positive.
    float scale =
        Math.min(1.0f, Math.min((width - 16.0f) / Math.max(1, nameWidth(text) + 28), (height - 12.0f) / 16.0f));
    draw(Minecraft.func_71410_x(), p, text, x + width / 2.0f, y + height / 2.0f - 3 * scale, 0.0, scale,
        false);
  }
}
