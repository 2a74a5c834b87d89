/*
 * Draws a cosmetic aura around a player after the player is rendered, and picks one of three
 * drawing paths from the selected style index. onRender decides which players get an aura, wraps
 * the work in a matrix push and pop, and applies the stored placement. drawPlaced then sets up the
 * depth state, computes an animation time t and hands off to one of three paths: the
 * ring-and-glyph code for styles 0–4, the textured particle code for 5–16, or AuraForms for 17 and
 * up. Colours come from color(), which prefers the wardrobe's custom aura colour and otherwise
 * follows the COLOR setting. draw, particles, meteors, energy and lightning each begin and finish
 * their own Tessellator batch, so they run one after another and never nested.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

public final class Aura extends Module {
  /**
   * Hidden setting that bindEnabled uses as the module's on/off state.
   */
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  /**
   * The order of these names matters: drawPlaced picks a drawing path by index range, so
   * reordering or inserting a name changes which code draws it.
   */
  public static final ModeSetting STYLE = new ModeSetting("style", "Aura", new String[]{
      "Ring","Doppelring","Sternenkreis","Flammenkreis","Runen",
      "Energie","Blitze","Flammen","Sternenstaub","Frost",
      "Herzen","Ender","Blüten","Seelen","Regenbogen",
      "Runenwirbel","Meteore","Saturn","Doppelhelix",
      "Schutzschild","Schmetterlinge","Wellen","Gewitter",
      "Kristallsturm","Schwarzes Loch"}, "Ring");
  public static final ModeSetting COLOR = new ModeSetting("color", "Farbe", new String[]{
      "Akzent","Gold","Eis","Lila","Rot","Regenbogen","Stilfarbe"}, "Stilfarbe");

  public Aura() {
    super("aura", "Auren", "Leuchtringe und Partikeleffekte um deinen Spieler", Category.KOSMETIK);
  }

  @Override
  public String icon() {
    return "star";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(STYLE);
    add(COLOR);
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onRender(RenderPlayerEvent.Post e) {
    if (CosmeticView.flag(ON, ON.on()) && CosmeticModules.self(e)) {
      // Past the owner check, an aura is drawn only for the local player, for a wardrobe preview
      // avatar, or for any player while the shared-effects switch is on.
      if (e.entityPlayer != Minecraft.func_71410_x().field_71439_g
        && !EquippedCosmeticPreview.isAvatar(e.entityPlayer)
        && !SharedCosmetics.EFFECTS.on())
        return;
      // The push, with the pop in finally, keeps the GL matrix stack balanced even if placement or
      // drawing throws; otherwise the leftover transform would shift everything rendered
      // afterwards.
      GlStateManager.func_179094_E();
      try {
        CosmeticPlacement.apply(e, CosmeticPlacement.baseKey("aura"), "aura");
        drawPlaced(e);
      } finally {
        GlStateManager.func_179121_F();
      }
    }
  }

  private void drawPlaced(RenderPlayerEvent.Post e) {
    if (CosmeticView.flag(ON, ON.on()) && CosmeticModules.self(e)) {
      // t is the player's age in seconds, smoothed between ticks: 100 ticks plus a partial tick of
      // 0.5 gives 100.5 / 20 = 5.025. Reduce-motion pins t to 0, which freezes every time-driven
      // rotation and pulse.
      float t = Accessibility.REDUCE_MOTION.on() ? 0.0F : (e.entityPlayer.field_70173_aa + e.partialRenderTick) / 20.0F;
      CosmeticModules.beginShapes();
      GlStateManager.func_179126_j();
      // Depth testing stays on, so the player's body can hide the parts of the aura behind it.
      // Depth writes are off, so overlapping translucent pieces don't cut each other out. The mask
      // is set back to true before endShapes.
      GlStateManager.func_179132_a(false);
      CosmeticModules.toBody(e);
      GlStateManager.func_179109_b(0.0F, 0.03F, 0.0F);
      // Styles 0–4 are rings, and 2–4 also get a glyph curtain; 17 and up are AuraForms shapes;
      // 5–16 fall to particle sprites.
      int style = CosmeticView.index(STYLE);
      if (style < 5) {
        draw(style, t);
        curtain(style, t);
      } else if (style >= 17) {
        AuraForms.draw(style, t, Wardrobe.customColor("aura"), CosmeticView.index(COLOR));
      } else {
        particles(style, t);
      }
      GlStateManager.func_179132_a(true);
      CosmeticModules.endShapes();
    }
  }

  private static int color(float t, int i) {
    return color(t, i, Wardrobe.customColor("aura"));
  }

  /**
   * A non-negative own value is a custom RGB and wins over the setting. Indices 1–4 return fixed
   * opaque colours, while 0 and 6 both fall to the accent colour. Index 6 gets a per-style tint
   * only where a caller checks for it first, as particles and meteors do.
   */
  private static int color(float t, int i, int own) {
    if (own >= 0)
      return 0xFF000000 | own;
    switch (CosmeticView.index(COLOR)) {
      case 1:
        return 0xFFFFC107;
      case 2:
        return 0xFF81D4FA;
      case 3:
        return 0xFFB388FF;
      case 4:
        return 0xFFFF5252;
      case 5:
        // The hue shifts by 0.25 per second and by 1/24 per index: at t = 2 and i = 6 it is (0.5 +
        // 0.25) % 1 = 0.75. The 0xFF000000 mask forces full alpha.
        return 0xFF000000 | Color.HSBtoRGB(((t * 0.25F) + (i / 24.0F)) % 1.0F, 0.8F, 1.0F);
      default:
        return CosmeticView.accent();
    }
  }

  /**
   * Glyph ids are looked up once, when the class loads, and are reused by particles and curtain.
   */
  private static final int STAR = EffectArt.glyph("spark");
  private static final int FLAME = EffectArt.glyph("flame");
  private static final int RUNE = EffectArt.glyph("magic");
  private static final int SNOW = EffectArt.glyph("snow");
  private static final int HEART = EffectArt.glyph("heart");
  private static final int PORTAL = EffectArt.glyph("portal");
  private static final int PETAL = EffectArt.glyph("feather");
  private static final int RAINBOW = EffectArt.glyph("rainbow");

  private static void particles(int style, float t) {
    Tessellator tes = Tessellator.func_178181_a();
    WorldRenderer w = tes.func_178180_c();
    GlStateManager.func_179098_w();
    EffectArt.bind();
    // Starts a batch of quads (GL mode 7) in a textured vertex format, to go with the sprite
    // texture bound just before.
    w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
    // Styles 8, 10 and 14 use 24 sprites and all other styles 36. The count is also passed to
    // every AuraPattern call.
    int count = (style == 8 || style == 10 || style == 14) ? 24 : 36;
    int own = Wardrobe.customColor("aura");
    for (int i = 0; i < count; i++) {
      float phase = AuraPattern.phase(i, count, t, style);
      double angle = AuraPattern.angle(i, count, t, style);
      double radius = AuraPattern.radius(phase, style);
      double x = Math.cos(angle) * radius;
      double z = Math.sin(angle) * radius;
      double y = AuraPattern.height(phase, style);
      // Sprite size is 0.115 for style 7, 0.06 for 16, 0.09 for 9–15, 0.075 for 5, and 0.06 for 6
      // and 8. halfHeight stretches styles 7, 13 and 6 vertically and otherwise equals size.
      double size = style == 7 ? 0.115 : style == 16 ? 0.06 : style >= 9 ? 0.09 : style == 5 ? 0.075 : 0.06;
      double halfHeight = style == 7 ? 0.23 : style == 13 ? 0.17 : style == 6 ? 0.15 : size;
      int glyph = style == 9 ? SNOW : style == 10 ? HEART : style == 11 ? PORTAL
        : style == 12 ? PETAL : (style == 13 || style == 7) ? FLAME
        : style == 14 ? RAINBOW : (style == 5 || style == 15) ? RUNE : STAR;
      float alpha = AuraPattern.alpha(phase);
      // With no custom colour and COLOR on the style-colour entry, styles 9 and up get
      // AuraPattern's per-style tint. Styles 5–8 in that case fall through color() to the accent.
      int c = own < 0 && CosmeticView.index(COLOR) == 6 && style >= 9 ? AuraPattern.tint(style, t, i) : color(t, i, own);
      // Two copies of the sprite cross at one point, one spread along x and one along z, so the
      // sprite still shows when seen edge-on.
      EffectArt.quad(w, glyph, x, y, z, size, 0, 0, 0, halfHeight, 0, c, alpha);
      EffectArt.quad(w, glyph, x, y, z, 0, 0, size, 0, halfHeight, 0, c, alpha);
    }
    // The sprite batch is flushed and texturing is turned off before the overlays, which draw
    // untextured coloured quads. Only styles 5, 6 and 16 have such an overlay.
    tes.func_78381_a();
    GlStateManager.func_179090_x();
    if (style == 5) energy(w, tes, t, own);
    if (style == 6) lightning(w, tes, t, own);
    if (style == 16) meteors(w, tes, t, own);
  }

  private static void meteors(WorldRenderer w, Tessellator tes, float t, int own) {
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    for (int i = 0; i < 36; i++) {
      float phase = AuraPattern.phase(i, 36, t, 16);
      double angle = AuraPattern.angle(i, 36, t, 16);
      double r = AuraPattern.radius(phase, 16);
      double x = Math.cos(angle) * r;
      double z = Math.sin(angle) * r;
      double y = AuraPattern.height(phase, 16);
      int rgb = own < 0 && CosmeticView.index(COLOR) == 6 ? AuraPattern.tint(16, t, i) : color(t, i, own);
      // Each streak is 0.3 tall and narrows from 0.018 to 0.008 wide. Its alpha fades from 190
      // times the pattern alpha at the head to fully transparent at the top. The second quad
      // repeats the streak along z.
      int head = Render2.alpha(rgb, (int) (190.0F * AuraPattern.alpha(phase)));
      int tail = Render2.alpha(rgb, 0);
      CosmeticModules.vertex(w, x - 0.009, y, z, head);
      CosmeticModules.vertex(w, x + 0.009, y, z, head);
      CosmeticModules.vertex(w, x + 0.004, y + 0.3, z, tail);
      CosmeticModules.vertex(w, x - 0.004, y + 0.3, z, tail);
      CosmeticModules.vertex(w, x, y, z - 0.009, head);
      CosmeticModules.vertex(w, x, y, z + 0.009, head);
      CosmeticModules.vertex(w, x, y + 0.3, z + 0.004, tail);
      CosmeticModules.vertex(w, x, y + 0.3, z - 0.004, tail);
    }
    tes.func_78381_a();
  }

  private static void energy(WorldRenderer w, Tessellator tes, float t, int own) {
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    for (int beam = 0; beam < 6; beam++) {
      // Six beams sit 60° apart, and the whole set turns at 0.35 radians per second.
      double angle = beam * Math.PI / 3.0 + t * 0.35;
      int c = color(t, beam * 4, own);
      int edge = Render2.alpha(c, 0);
      for (int j = 0; j < 8; j++) {
        // Eight segments of 0.25 run from y = 0.05 to 2.05, and the radius wobbles between 0.45
        // and 0.65 along the height.
        double y0 = 0.05 + j * 0.25, y1 = y0 + 0.25;
        double r0 = 0.55 + 0.10 * Math.sin(y0 * 2.0 + t + beam);
        double r1 = 0.55 + 0.10 * Math.sin(y1 * 2.0 + t + beam);
        double x0 = Math.cos(angle) * r0, z0 = Math.sin(angle) * r0;
        double x1 = Math.cos(angle) * r1, z1 = Math.sin(angle) * r1;
        // The width tapers linearly toward y = 2.1: about 0.0976 at the bottom and about 0.0024 at
        // the top.
        double width0 = 0.10 * (1.0 - y0 / 2.1);
        double width1 = 0.10 * (1.0 - y1 / 2.1);
        double dx0 = Math.sin(angle) * width0, dz0 = -Math.cos(angle) * width0;
        double dx1 = Math.sin(angle) * width1, dz1 = -Math.cos(angle) * width1;
        // The core alpha follows a sine over the 2.1 height. It peaks at 130 near y = 1.05 and is
        // about 9 at both ends.
        int c0 = Render2.alpha(c, (int) (130.0 * Math.sin(y0 / 2.1 * Math.PI)));
        int c1 = Render2.alpha(c, (int) (130.0 * Math.sin(y1 / 2.1 * Math.PI)));
        // Each segment is two quads that share the bright centre line and fade out to the
        // transparent edge colour on either side.
        CosmeticModules.vertex(w, x0 - dx0, y0, z0 - dz0, edge); CosmeticModules.vertex(w, x0, y0, z0, c0); CosmeticModules.vertex(w, x1, y1, z1, c1); CosmeticModules.vertex(w, x1 - dx1, y1, z1 - dz1, edge);
        CosmeticModules.vertex(w, x0, y0, z0, c0); CosmeticModules.vertex(w, x0 + dx0, y0, z0 + dz0, edge); CosmeticModules.vertex(w, x1 + dx1, y1, z1 + dz1, edge); CosmeticModules.vertex(w, x1, y1, z1, c1);
      }
    }
    tes.func_78381_a();
  }

  private static void lightning(WorldRenderer w, Tessellator tes, float t, int own) {
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    for (int bolt = 0; bolt < 5; bolt++) {
      double a = bolt * Math.PI * 2.0 / 5.0 + t * 0.35;
      for (int j = 0; j < 8; j++) {
        // The radius alternates between 0.52 and 0.66, and each segment starts where the last one
        // ended. The eight 0.24-tall steps therefore form one zigzag from y = 0.12 to 2.04.
        double r0 = 0.59 + (j % 2 == 0 ? -0.07 : 0.07), r1 = 0.59 + (j % 2 == 0 ? 0.07 : -0.07);
        double x0 = Math.cos(a) * r0, z0 = Math.sin(a) * r0, x1 = Math.cos(a) * r1, z1 = Math.sin(a) * r1;
        // dx, dz is the tangent at angle a, which gives each strip a width of 0.024.
        double dx = Math.sin(a) * 0.012, dz = -Math.cos(a) * 0.012;
        int c = Render2.alpha(color(t, bolt * 4, own), 175);
        CosmeticModules.vertex(w, x0 - dx, 0.12 + j * 0.24, z0 - dz, c); CosmeticModules.vertex(w, x0 + dx, 0.12 + j * 0.24, z0 + dz, c);
        CosmeticModules.vertex(w, x1 + dx, 0.12 + (j + 1) * 0.24, z1 + dz, c); CosmeticModules.vertex(w, x1 - dx, 0.12 + (j + 1) * 0.24, z1 - dz, c);
      }
    }
    tes.func_78381_a();
  }

  static void draw(int style, float t) {
    Tessellator tes = Tessellator.func_178181_a();
    WorldRenderer w = tes.func_178180_c();
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    // Every ring style draws the outer ring (radius 0.640 to 0.657, alpha 145), but only style 0
    // rotates it. Style 1 adds a counter-rotating inner ring, and style 4 adds a static ring at
    // 0.49.
    ring(w, 0.640, 0.657, (style == 0) ? t * 0.12F : 0.0F, t, 145);
    if (style == 1) {
      ring(w, 0.440, 0.452, -t * 0.15F, t, 105);
    }
    if (style == 4) {
      ring(w, 0.490, 0.500, 0.0F, t, 85);
    }
    tes.func_78381_a();
  }

  static void curtain(int style, float t) {
    if (style == 0 || style == 1)
      return;
    // Styles 2–4 add eight glyphs, one every 45° at radius 0.65, turning at 0.12 rad/s. Style 3
    // uses larger flames in a fixed colour; the others colour each glyph by index i * 3.
    int glyph = style == 3 ? FLAME : style == 4 ? RUNE : STAR;
    for (int i = 0; i < 8; i++) {
      double angle = i * Math.PI / 4.0 + t * 0.12;
      float x = (float) Math.cos(angle) * 0.65F;
      float z = (float) Math.sin(angle) * 0.65F;
      GL11.glPushMatrix();
      GL11.glTranslatef(x, 0.075F, z);
      // Each glyph is turned about y to follow its place around the circle, then flipped 180°
      // about z before it is drawn.
      GL11.glRotatef((float) -(angle * 180.0F / Math.PI), 0.0F, 1.0F, 0.0F);
      GL11.glRotatef(180.0F, 0.0F, 0.0F, 1.0F);
      EffectArt.draw(glyph, 0.0F, 0.0F, (style == 3) ? 0.25F : 0.17F, (style == 3) ? 0.29F : 0.17F, 0.65F,
        (style == 3) ? 0xFFB877 : color(t, i * 3));
      GL11.glPopMatrix();
    }
  }

  /**
   * 96 segments of π/48 close the full circle. i / 4 yields 24 colour indices, which matches the
   * /24 step in the rainbow hue, so one rainbow spans the ring exactly once.
   */
  private static void ring(WorldRenderer w, double inner, double outer, float rotation, float t, int alpha) {
    for (int i = 0; i < 96; i++) {
      double a = rotation + i * Math.PI / 48.0;
      double b = rotation + (i + 1) * Math.PI / 48.0;
      int c = Render2.alpha(color(t, i / 4), alpha);
      CosmeticModules.vertex(w, Math.cos(a) * inner, 0.0, Math.sin(a) * inner, c);
      CosmeticModules.vertex(w, Math.cos(a) * outer, 0.0, Math.sin(a) * outer, c);
      CosmeticModules.vertex(w, Math.cos(b) * outer, 0.0, Math.sin(b) * outer, c);
      CosmeticModules.vertex(w, Math.cos(b) * inner, 0.0, Math.sin(b) * inner, c);
    }
  }

  static final class Render2 {
    static int alpha(int c, int a) {
      // Keeps the RGB and replaces the top byte with the alpha clamped to 0–255: an alpha of 300
      // becomes 255 and -5 becomes 0.
      return Math.max(0, Math.min(255, a)) << 24 | c & 16777215;
    }
  }
}
