/*
 * Draws buttons and text fields as rounded, themed shapes instead of the vanilla textures. Each
 * button eases a hover value toward a target every frame, which tints its border and fill. The
 * static paint and surface methods hold all the drawing, so other code can paint a button-like
 * shape without a GuiButton. Both hand all the work to ThemeKit whenever it is on. Field draws its
 * own rounded frame and then lets vanilla draw only the text inside.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.ThemeKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;

/** Rounded button and text field. */
public class RoundButton extends GuiButton {
  /**
   * selected adds a partial highlight and a bold label; primary only makes the label bold.
   */
  public boolean selected, primary;
  /** Label scale (1 = native). */
  public float textScale = 1f;
  /**
   * Animated highlight level from 0 to 1.
   */
  private float hover;
  /**
   * Time of the last frame, used to make the hover easing independent of frame rate.
   */
  private long last = System.nanoTime();

  public RoundButton(int id, int x, int y, int width, int height, String text) {
    super(id, x, y, width, height, text);
  }

  @Override
  public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
    // Hidden buttons neither draw nor update hover.
    if (!field_146125_m) return;
    field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
      && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
    long now = System.nanoTime();
    // At 60 fps dt is about 0.0167, so hover moves about 23% of the remaining distance per frame;
    // from dt ≥ 1/14 s it jumps straight to the target.
    float dt = Math.min(0.1f, (now - last) / 1e9f);
    last = now;
    // Full highlight when hovered and enabled, 0.35 when selected and enabled, otherwise 0, so
    // disabled buttons always fade out.
    float target = field_146123_n && field_146124_l ? 1f : selected && field_146124_l ? 0.35f : 0f;
    hover += (target - hover) * Math.min(1f, dt * 14f);
    paint(field_146128_h, field_146129_i, field_146120_f, field_146121_g,
      selected || primary ? "\u00A7l" + field_146126_j : field_146126_j, hover, field_146124_l, textScale);
  }

  public static void paint(float x, float y, float w, float h, String label, float hover, boolean enabled) {
    paint(x, y, w, h, label, hover, enabled, 1f);
  }

  /** @param textScale label scale (1 = native size). */
  public static void paint(float x, float y, float w, float h, String label, float hover, boolean enabled, float textScale) {
    if (ThemeKit.on()) { ThemeKit.button(x, y, w, h, label, hover, enabled, textScale); return; }
    int col = surface(x, y, w, h, hover, enabled);
    // The trim width is divided by the scale so the scaled label fits in w − 6, e.g. w = 106 at
    // scale 0.5 allows 200 unscaled pixels.
    String clipped = Render.trim(label, (int) ((w - 6) / textScale));
    float tx = x + (w - Render.width(clipped) * textScale) / 2f;
    // 8 is the font's line height, scaled to centre the label vertically.
    float ty = y + (h - 8 * textScale) / 2f + 0.5f;
    // Without smooth text or a window text size, the label is snapped to whole pixels.
    if (!Render.smooth() && Render.windowTextSize <= 0f) { tx = Math.round(tx); ty = Math.round(ty); }
    if (textScale == 1f) Render.text(clipped, tx, ty, col, false);
    else Render.textScaled(clipped, tx, ty, textScale, col, false);
  }

  public static int surface(float x, float y, float w, float h, float hover, boolean enabled) {
    if (ThemeKit.on()) return ThemeKit.buttonSurface(x, y, w, h, hover, enabled);
    // Radius is capped at half the height, so short buttons become pill-shaped.
    float radius = Math.min(h / 2f, Theme.r(6));
    int accent = Theme.accent();
    // The border blends toward the accent, reaching 60% at full hover.
    int border = Render.mix(Render.mix(Theme.line(), 0xFFFFFFFF, 0.10f), accent, 0.60f * hover);
    // Enabled fill moves from the button colour toward a 35% accent blend as hover rises; disabled
    // fill is the button colour at alpha 120.
    int fill = enabled ? Render.mix(Theme.button(), Render.mix(Theme.button(), accent, 0.35f), hover)
      : Render.withAlpha(Theme.button(), 120);
    Render.rounded(x, y, w, h, radius, border);
    // Inset by 1 px, so the border remains as a 1 px ring.
    Render.rounded(x + 1, y + 1, w - 2, h - 2, Math.max(0, radius - 1), fill);
    // A faint top sheen covering 45% of the height, up to alpha 18, appears only while hover is
    // above 0.01.
    if (hover > 0.01f) Render.gradientV(x + radius, y + 1, w - 2 * radius, h * 0.45f, Render.withAlpha(0xFFFFFFFF, (int) (18 * hover)), 0);
    // Returns the label colour that paint uses: grey when disabled, brightening with hover
    // otherwise.
    return !enabled ? 0xFF6B7280 : Render.mix(0xFFE5E7EB, 0xFFFFFFFF, hover);
  }

  public static class Field extends GuiTextField {
    public Field(int id, FontRenderer fr, int x, int y, int width, int height) {
      super(id, fr, x, y, width, height);
    }

    @Override
    public void func_146194_f() {
      if (!func_146176_q()) return;
      float radius = Math.min(field_146219_i / 2f, Theme.r(5));
      boolean focused = func_146206_l();
      // The frame turns to the accent colour while the field has focus.
      Render.rounded(field_146209_f, field_146210_g, field_146218_h, field_146219_i, radius,
        focused ? Theme.accent() : Render.mix(Theme.line(), 0xFFFFFFFF, 0.10f));
      Render.rounded(field_146209_f + 1, field_146210_g + 1, field_146218_h - 2, field_146219_i - 2,
        Math.max(0, radius - 1), Theme.field());

      /* Draw the vanilla field without its own background, inset into the rounded frame;
         the original bounds are restored afterwards. */
      int x = field_146209_f, y = field_146210_g, width = field_146218_h;
      func_146185_a(false);
      field_146209_f = x + 5;
      field_146210_g = y + (field_146219_i - 8) / 2;
      field_146218_h = width - 10;
      // The finally block restores the bounds even if drawing throws; otherwise the next frame
      // would inset the already shifted bounds again.
      try { super.func_146194_f(); }
      finally {
        field_146209_f = x; field_146210_g = y; field_146218_h = width; func_146185_a(true);
      }
    }
  }
}
