/*
 * Resolves window colors and draws shared surfaces and controls for client screens. Colors come
 * from Style when it is on; otherwise they come from one of ten palettes selected by the THEME
 * setting, with alpha derived from the opacity and glass settings. accent() checks the rank
 * accent, then Style, then a custom RGB and then the preset, and accent2() builds on accent().
 * backdrop, window, box and title hand off to ThemeKit when it is on. QuietButton and ModernButton
 * draw themselves through quietSurface, glassSurface and the text helpers.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.gui.menu.WindowText;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.RankAppearance;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

/** Shared colors, surfaces and controls for client windows. */
public final class Theme {
  /**
   * Ten names, the same count as the rows of PALETTES.
   */
  public static final String[] THEMES = {
    "Navy", "Dunkel", "AMOLED", "Mitternacht", "Grau",
    "Nord", "Wald", "Ozean", "Wein", "Kaffee"
  };

  /* Background, sidebar, card, hover, field, outline and disabled toggle color. */
  private static final int[][] PALETTES = {
    {0x0b1422, 0x08101b, 0x0f1a2b, 0x142338, 0x09111d, 0x1b2a41, 0x23344f},
    {0x131316, 0x0f0f12, 0x19191d, 0x1f1f24, 0x0e0e11, 0x27272d, 0x36363e},
    {0x050505, 0x000000, 0x0e0e0e, 0x161616, 0x000000, 0x1f1f1f, 0x2e2e2e},
    {0x0f1424, 0x0a0e1a, 0x161c30, 0x1c2440, 0x0a0e1a, 0x242d48, 0x2f395a},
    {0x1e1f24, 0x18191d, 0x27282f, 0x2e2f38, 0x151619, 0x35363f, 0x464752},
    {0x1b1f27, 0x161a21, 0x232833, 0x2a303c, 0x14171d, 0x323947, 0x404959},
    {0x0f1712, 0x0a110d, 0x152019, 0x1b2a21, 0x09100c, 0x23342a, 0x2e4337},
    {0x0b1519, 0x071014, 0x112027, 0x162a33, 0x061014, 0x1e3540, 0x284653},
    {0x180e13, 0x12090e, 0x21131a, 0x2b1922, 0x10080c, 0x36202b, 0x472a38},
    {0x17120e, 0x110d0a, 0x201913, 0x2a2119, 0x0f0b08, 0x352a20, 0x46382b}
  };

  public static final int TEXT = 0xfff4f6fb;
  public static final int TEXT_2 = 0xffb4bccb;
  public static final int TEXT_3 = 0xffa3acbc;
  public static final int LABEL = 0xffe2e6ee;
  public static final int ON = 0xff4ade80;
  /**
   * Idle text color for controls; hover blends it toward TEXT.
   */
  public static final int DIM = 0xffb3bfd1;

  private Theme() {}

  private static int[] palette() {
    int i = ClientModule.THEME.index();
    // Clamping means an out-of-range index falls back to the first or last palette instead of
    // throwing.
    return PALETTES[Math.max(0, Math.min(PALETTES.length - 1, i))];
  }

  /** Lower transparency or stronger glass renders more of the world behind menus. */
  private static int opacity() {
    // Multiplying by 2.55 maps a setting of 100 to 255. With glass at strength 50 the factor is 1
    // - 0.3 = 0.7, so 255 becomes 178.5 and rounds to 179.
    double o = ClientModule.OPACITY.value() * 2.55;
    if (ClientModule.GLASS.on()) o *= 1 - ClientModule.GLASS_STRENGTH.value() / 100.0 * .6;
    return (int) Math.round(o);
  }

  public static int bg() {
    if (Style.on()) return Render.withAlpha(Style.panel(), opacity());
    return Render.withAlpha(palette()[0], opacity());
  }
  public static int sidebar() {
    if (Style.on()) return Style.bg0();
    // The sidebar and card variants add 10 and 25 alpha to the base opacity, capped at 255, so
    // they stay slightly more solid than the background.
    return Render.withAlpha(palette()[1], Math.min(255, opacity() + 10));
  }
  public static int card() {
    if (Style.on()) return Style.bg1();
    return Render.withAlpha(palette()[2], Math.min(255, opacity() + 25));
  }
  public static int cardHover() {
    if (Style.on()) return Render.mix(Style.bg1(), Style.bg2(), .6f);
    return Render.withAlpha(palette()[3], Math.min(255, opacity() + 25));
  }
  public static int field() {
    if (Style.on()) return Style.bg0();
    // Field, line and off colors ignore the opacity setting and are always fully opaque.
    return 0xff000000 | palette()[4];
  }
  public static int line() {
    if (Style.on()) return Style.line();
    return 0xff000000 | palette()[5];
  }
  public static int off() {
    if (Style.on()) return Style.off();
    return 0xff000000 | palette()[6];
  }
  public static int button() {
    if (Style.on()) return Style.bg2();
    // The card color lightened by mixing 6% toward white.
    return Render.mix(0xff000000 | palette()[2], 0xffffffff, .06f);
  }

  public static int accent() {
    int rank = RankAppearance.accent();
    // A non-zero rank accent overrides every other accent source.
    if (rank != 0) return rank;
    if (Style.on()) return Style.acc();
    if (ClientModule.CUSTOM_ACCENT.on()) {
      // Each channel is cast to int before shifting, and the alpha byte is forced to opaque.
      return 0xff000000 | (int)ClientModule.RED.value() << 16
          | (int)ClientModule.GREEN.value() << 8 | (int)ClientModule.BLUE.value();
    }
    return ClientModule.ACCENT.color();
  }

  /** Second accent color used by gradients. */
  public static int accent2() {
    if (Style.on()) return Style.acc2();
    int a = accent();
    if (!ClientModule.GRADIENT.on()) return a;
    // A preset accent uses its paired entry in ACCENTS_2 when the index is in range; otherwise the
    // color is derived from the first accent.
    if (!ClientModule.CUSTOM_ACCENT.on()) {
      int i = ClientModule.ACCENT.presetIndex();
      if (i >= 0 && i < ClientModule.ACCENTS_2.length) return ClientModule.ACCENTS_2[i];
    }
    float[] hsb = Color.RGBtoHSB(a >> 16 & 255, a >> 8 & 255, a & 255, null);
    // The hue shifts by 0.09 and wraps with % 1, saturation drops to 90%, and brightness rises by
    // 0.15, capped at 1.
    int rgb = Color.HSBtoRGB((hsb[0] + 0.09f) % 1f, hsb[1] * 0.9f, Math.min(1f, hsb[2] + 0.15f));
    return 0xff000000 | rgb & 0xffffff;
  }

  /** Scales a base radius by the roundness setting (8 keeps it unchanged). */
  public static float r(float base) {
    // With a roundness of 4, a base radius of 6 becomes 3.
    return base * (float)ClientModule.ROUNDNESS.value() / 8f;
  }

  public static void surface(float x, float y, float w, float h, float r, float hover) {
    // The outer rounded rect acts as a 1 px border, since the inner one is inset by 1 px on every
    // side. hover (0 to 1) lightens the border by up to 12% and moves the fill from card toward
    // cardHover.
    Render.rounded(x, y, w, h, r, Render.mix(line(), Render.mix(line(), 0xffffffff, .12f), hover));
    Render.rounded(x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), Render.mix(card(), cardHover(), hover));
  }

  /** Glass-style rounded surface with a two-tone edge; high contrast draws a solid outline instead. */
  public static void glassSurface(float x, float y, float w, float h, float radius, float hover, boolean bright) {
    boolean contrast = Accessibility.HIGH_CONTRAST.on();
    float edgeWidth = contrast ? 1f : .55f;
    // Capping the radius at half the height keeps short controls from getting a radius larger than
    // they can hold.
    radius = Math.min(radius, h / 2f);
    // A bright surface is near-white with 4.5% accent. Otherwise the tint moves from 22% to 46% of
    // the way from bg to cardHover as hover rises.
    int tint = bright ? Render.mix(TEXT, accent(), .045f)
        : Render.mix(bg(), cardHover(), .22f + .24f * hover);
    // High contrast draws an opaque fill inside a solid 1 px outline at alpha 150, skipping the
    // two-tone edge.
    if (contrast) {
      Render.rounded(x, y, w, h, radius, Render.withAlpha(TEXT, 150));
      Render.rounded(x + edgeWidth, y + edgeWidth, w - edgeWidth * 2, h - edgeWidth * 2,
          Math.max(0, radius - edgeWidth), tint | 0xff000000);
      return;
    }
    // The left edge alpha is kept above the right edge alpha, which gives the two-tone rim; both
    // rise with hover.
    int edgeLeft = Render.withAlpha(TEXT, Math.round(bright ? 228 + 20 * hover : 48 + 24 * hover));
    int edgeRight = Render.withAlpha(TEXT, Math.round(bright ? 142 + 40 * hover : 20 + 16 * hover));
    Render.rounded(x, y, w, h, radius, edgeLeft, edgeRight);
    int left = Render.withAlpha(Render.mix(tint, TEXT, bright ? .045f : .025f),
        Math.round(bright ? 235 + 15 * hover : 202 + 22 * hover));
    int right = Render.withAlpha(tint, Math.round(bright ? 218 + 22 * hover : 188 + 22 * hover));
    Render.rounded(x + edgeWidth, y + edgeWidth, w - edgeWidth * 2, h - edgeWidth * 2,
        Math.max(0, radius - edgeWidth), left, right);
  }

  public static int controlSurface(float x, float y, float w, float h, float hover, boolean active) {
    glassSurface(x, y, w, h, r(5), hover, active);
    // Returns the label color: an active (bright) surface gets the opaque background color for
    // contrast, and others blend DIM toward TEXT with hover.
    return active ? bg() | 0xff000000 : Render.mix(DIM, TEXT, hover);
  }

  public static void controlIcon(String name, float x, float y, float size, int color) {
    // Vector icons take precedence, and Icons is the fallback for names VectorIcons lacks.
    if (VectorIcons.has(name)) VectorIcons.draw(name, x, y, size, color);
    else Icons.draw(name, x, y, size, color);
  }

  public static int quietSurface(float x, float y, float w, float h, float hover, boolean active) {
    boolean contrast = Accessibility.HIGH_CONTRAST.on();
    int tint = active ? Render.mix(bg(), accent(), .16f) : TEXT;
    Render.rounded(x, y, w, h, r(4),
        Render.withAlpha(tint, active ? 245 : Math.round(contrast ? 24 + 18 * hover : 6 + 12 * hover)));
    if (active || contrast) Render.outline(x, y, w, h, r(4), Render.withAlpha(contrast ? TEXT : accent(), contrast ? 150 : 75));
    // The returned color is what the caller uses for its label.
    return active || contrast ? TEXT : Render.mix(DIM, TEXT, hover);
  }

  /** Flat text control that only draws a surface on hover, when primary, or in high contrast. */
  public static final class QuietButton extends GuiButton {
    public boolean selected;
    public boolean primary;
    public boolean segmented;
    public boolean iconOnly;
    /** Independent swatch color drawn beneath the selected segment. */
    public int selectionColor;
    public String icon;
    public String hint;
    /**
     * hover eases between 0 and 1. hoverTime counts the seconds the pointer has rested on an
     * enabled button and resets to 0 as soon as it leaves.
     */
    private float hover, hoverTime;
    /**
     * Time of the previous draw, used to compute the frame delta.
     */
    private long updated = System.nanoTime();

    public QuietButton(int id, int x, int y, int w, int h, String label) {
      super(id, x, y, w, h, label);
    }

    public boolean tooltipReady() {
      // Tooltips appear only for icon-only buttons that are shown, enabled and hovered for at
      // least 0.4 s.
      return field_146125_m && field_146124_l && field_146123_n && iconOnly && hoverTime >= .4f;
    }

    @Override public void func_146112_a(Minecraft mc, int mx, int my) {
      if (!field_146125_m) return;
      // The hit test is half-open, so the right and bottom edge pixels do not count.
      field_146123_n = mx >= field_146128_h && mx < field_146128_h + field_146120_f
          && my >= field_146129_i && my < field_146129_i + field_146121_g;
      long now = System.nanoTime();
      // The delta is capped at 0.1 s so a long gap between draws does not jump the easing or
      // tooltip timer.
      float dt = Math.min(.1f, (now - updated) / 1_000_000_000f);
      updated = now;
      float target = field_146124_l && field_146123_n ? 1 : 0;
      hoverTime = target > 0 ? hoverTime + dt : 0;
      // Each frame closes dt*16 of the remaining gap, capped at all of it; at about 60 fps that is
      // roughly 27% per frame. With animations off it snaps to the target.
      hover = Design.animations() ? hover + (target - hover) * Math.min(1, dt * 16) : target;
      int color;
      if (segmented) {
        if (hover > .001f) Render.rounded(field_146128_h, field_146129_i, field_146120_f, field_146121_g, Theme.r(4), Render.withAlpha(0xfff4f6fb, Math.round(10 * hover)));
        if (selected) {
          // A 1 px underline just below the button, inset 10 px on each side; a selectionColor of
          // 0 means use Style.accText().
          Render.rounded(field_146128_h + 10, field_146129_i + field_146121_g + 1, field_146120_f - 20, 1, .5f,
              selectionColor == 0 ? Style.accText() : selectionColor);
          if (Accessibility.HIGH_CONTRAST.on()) Render.outline(field_146128_h, field_146129_i,
              field_146120_f, field_146121_g, Theme.r(4), Render.withAlpha(0xfff4f6fb, 150));
        }
        color = selected ? 0xfff4f6fb : Render.mix(0xffb3bfd1, 0xfff4f6fb, hover);
      } else {
        color = Render.mix(0xffb3bfd1, 0xfff4f6fb, hover);
        if (hover > .001f || primary || Accessibility.HIGH_CONTRAST.on())
          color = quietSurface(field_146128_h, field_146129_i + 3, field_146120_f,
              field_146121_g - 6, hover, field_146124_l && primary);
      }
      // Disabled buttons always use a dimmed color, overriding hover and selection.
      if (!field_146124_l) color = Render.withAlpha(0xffb3bfd1, 120);
      float iconSize = 10;
      // Leaves 18 px of padding, plus 16 px when an icon is present; icon-only buttons draw no
      // label.
      String label = iconOnly ? "" : Render.trim(field_146126_j, field_146120_f - 18 - (icon == null ? 0 : 16));
      float tw = Render.width(label);
      float content = tw + (icon == null ? 0 : iconSize + (iconOnly ? 0 : 5));
      // Icon, 5 px gap and label are centered as one block; a 30 px label with an icon on an 80 px
      // button gives 30+10+5 = 45 and starts 17.5 px in.
      float tx = field_146128_h + (field_146120_f - content) / 2;
      if (icon != null) {
        controlIcon(icon, tx, field_146129_i + (field_146121_g - iconSize) / 2, iconSize, color);
        tx += iconSize + 5;
      }
      // Vertical centering uses the window-text line height when a window text size is set, and 8
      // px otherwise.
      float line = Render.windowTextSize > 0f ? WindowText.lineHeight(Render.windowTextSize) : 8f;
      if (!iconOnly) Render.text(label, tx, field_146129_i + (field_146121_g - line) / 2, color, false);
    }
  }

  /** Glass button with a client-font label or a centered icon. */
  public static final class ModernButton extends GuiButton {
    public boolean selected;
    public String icon;
    /**
     * A filled button always draws in the active (bright) style while enabled.
     */
    private final boolean filled;

    public ModernButton(int id, int x, int y, int w, int h, String label, boolean filled) {
      super(id, x, y, w, h, label);
      this.filled = filled;
    }

    @Override public void func_146112_a(Minecraft mc, int mx, int my) {
      if (!field_146125_m) return;
      field_146123_n = mx >= field_146128_h && mx < field_146128_h + field_146120_f
          && my >= field_146129_i && my < field_146129_i + field_146121_g;
      int color = Theme.controlSurface(field_146128_h, field_146129_i, field_146120_f,
          field_146121_g, field_146123_n && field_146124_l ? 1 : 0,
          field_146124_l && (filled || selected));
      if (!field_146124_l) color = Render.withAlpha(0xffb3bfd1, 110);
      if (icon != null) {
        // The icon is centered at 16 px, colored only by hover, and replaces the label entirely.
        Icons.draw(icon, field_146128_h + (field_146120_f - 16) / 2f,
            field_146129_i + (field_146121_g - 16) / 2f, 16, field_146123_n ? 0xfff4f6fb : 0xffb3bfd1);
        return;
      }
      float size = 12;
      // Buttons 32 px wide or narrower show the full label without fitting.
      String label = field_146120_f <= 32 ? field_146126_j
          : Theme.clientFit(field_146126_j, size, filled || selected, field_146120_f - 12);
      float tw = Theme.clientWidth(label, size, filled || selected);
      Theme.clientText(label, field_146128_h + (field_146120_f - tw) / 2,
          field_146129_i + (field_146121_g - Theme.clientLineHeight(size)) / 2,
          size, filled || selected, color);
    }
  }

  public static void backdrop(float w, float h, int dim) {
    Render.rect(0, 0, w, h, dim);
    // The dim color always covers the whole screen first, and ThemeKit only adds on top of it.
    if (ThemeKit.on()) ThemeKit.backdrop(w, h);
  }

  public static void window(float x, float y, float w, float h, float r, int alpha) {
    if (ThemeKit.on()) {
      // With ThemeKit on, the radius and alpha arguments are not used.
      ThemeKit.frame(x, y, w, h, 0);
      return;
    }
    Render.shadow(x, y, w, h, r, 16, 120);
    Render.rounded(x, y, w, h, r, Render.withAlpha(bg(), alpha));
  }

  public static void box(float x, float y, float w, float h, float r, int fill) {
    if (ThemeKit.on()) {
      int c = card(), ch = cardHover();
      // Only the card and cardHover colors are routed to ThemeKit.card. The hover flag is 1 only
      // when the fill is cardHover and that differs from card, so identical colors count as not
      // hovered.
      if (fill == c || fill == ch) {
        ThemeKit.card(x, y, w, h, r, fill == ch && ch != c ? 1 : 0);
        return;
      }
    }
    Render.rounded(x, y, w, h, r, fill);
  }

  public static void modernText(String text, float x, float y, float pt, boolean bold, int argb) {
    // Text is scaled by 1/Render.pixel() so it keeps its size across pixel scales.
    WindowText.draw(text, x, y, pt, bold, argb, 1f / Render.pixel(), Render.alpha);
  }

  public static float modernWidth(String text, float pt, boolean bold) {
    return WindowText.width(text, pt, bold, 1f / Render.pixel());
  }

  public static String modernFit(String text, float pt, boolean bold, float max) {
    return WindowText.fit(text, pt, bold, max, 1f / Render.pixel());
  }

  public static float modernLineHeight(float pt) { return WindowText.lineHeight(pt); }

  public static void clientText(String text, float x, float y, float pt, boolean bold, int argb) {
    // Same as modernText but with an extra true flag passed to WindowText; the width, fit and
    // line-height helpers below mirror this pairing.
    WindowText.draw(text, x, y, pt, bold, argb, 1f / Render.pixel(), Render.alpha, true);
  }

  public static float clientWidth(String text, float pt, boolean bold) {
    return WindowText.width(text, pt, bold, 1f / Render.pixel(), true);
  }

  public static String clientFit(String text, float pt, boolean bold, float max) {
    return WindowText.fit(text, pt, bold, max, 1f / Render.pixel(), true);
  }

  public static float clientLineHeight(float pt) { return modernLineHeight(pt); }

  public static void title(String text, float x, float y, float scale) {
    if (ThemeKit.on()) ThemeKit.title(text, x, y, scale);
    else Render.textScaled("§l" + text, x, y, scale, 0xffffffff);
  }

  public static void checkbox(float x, float y, boolean on, boolean hover, boolean enabled, String label) {
    // A 10x10 box that fills with the accent when on, and is a faint white that brightens on hover
    // when off.
    Render.rounded(x, y, 10, 10, 3, on ? accent() : hover && enabled ? 0x55ffffff : 0x33ffffff);
    if (on) Render.text("✔", x + 1, y + 1, Style.onAcc(), false);
    Render.text(label, x + 16, y + 1, !enabled ? Render.withAlpha(0xffb3bfd1, 110) : on ? 0xffffffff : 0xffb3bfd1, false);
  }

  public static boolean checkboxHit(int mx, int my, float x, float y, float w) {
    // The hit area extends 2 px left of and above the box, to x+w on the right and y+11 at the
    // bottom.
    return mx >= x - 2 && mx <= x + w && my >= y - 2 && my <= y + 11;
  }

  /**
   * The outline color at alpha 200.
   */
  public static int hairline() { return Render.withAlpha(line(), 200); }

  /** Whole-UI scale factor from the size setting (100 = 1.0). */
  public static float size() {
    // A setting of 125 gives 1.25.
    return ((float) ClientModule.SIZE.value() / 100f);
  }
}
