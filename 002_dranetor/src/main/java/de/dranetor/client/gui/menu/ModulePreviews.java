/*
 * Picks and draws the live preview on a module's page. of() looks up a Preview by module id and
 * falls back to a generic one. Each Preview supplies an intro text and a draw routine that gets
 * the preview rectangle, the setting object under the mouse and a test start time. Previews read
 * settings through setting() and on(), draw labels with pill(), which stops at the shared
 * pillRight limit, and draw real HUD elements through hud(). Several previews animate from
 * System.currentTimeMillis, so they only move when draw is called again each frame.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.general.Keystrokes;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Vorschau-Implementierungen der Modulseite. Jede {@link Preview} zeichnet,
 * wie ein Modul im Spiel wirkt.
 */
final class ModulePreviews {
  private ModulePreviews() { }

  /** Rechter Rand, bis zu dem Beschriftungen gezeichnet werden dürfen. */
  static float pillRight = Float.MAX_VALUE;

  /**
   * Implementations compare hover by identity with setting objects to highlight the part that
   * belongs to the setting under the mouse. ZoomPreview treats a testAt above zero as the
   * millisecond start of a test run.
   */
  interface Preview {
    String intro(Module m);

    void draw(Module m, float x, float y, float w, float h, Object hover, long testAt, ModuleDetail host);
  }

  /**
   * Keyed by Module.id. Any id not present here is drawn by GENERIC.
   */
  private static final Map<String, Preview> BY_ID = new HashMap<>();

  static {
    BY_ID.put("zoom", new ZoomPreview());
    BY_ID.put("keystrokes", new KeysPreview());
    BY_ID.put("fpsboost", new FpsPreview());
  }

  private static final Preview GENERIC = new GenericPreview();

  static Preview of(Module m) {
    Preview p = BY_ID.get(m.id);
    return p != null ? p : GENERIC;
  }

  /* Helfer ----------------------------------------------------------- */

  private static String L(String s) {
    return Lang.t(s);
  }

  /**
   * Linear scan that returns the first setting whose id matches and whose runtime class fits type.
   * A matching id with another type is skipped, and null comes back when nothing fits, so callers
   * must check for null.
   */
  @SuppressWarnings("unchecked")
  static <T extends Setting<?>> T setting(Module m, String id, Class<T> type) {
    for (Setting<?> s : m.settings()) {
      if (s.id.equals(id) && type.isInstance(s)) {
        return (T) s;
      }
    }
    return null;
  }

  private static boolean on(Module m, String id) {
    // A missing or differently typed setting counts as off.
    BoolSetting s = setting(m, id, BoolSetting.class);
    return s != null && s.on();
  }

  /** Kleine abgerundete Beschriftung. Gibt ihre Breite zurück. */
  static float pill(String text, float x, float y, int color) {
    // Example: with pillRight 400 and x 300, 82 pixels remain for text after 18 pixels of padding
    // (9 on each side). Below 28 the label is skipped and 0 is returned, so callers that add the
    // width plus 6 still move on by only 6.
    float maxText = pillRight - x - 18f;
    if (maxText < 28f) {
      // kein Platz mehr – nichts übermalen
      return 0f;
    }
    // The size is first shrunk from 12 to fit the space. Text still too wide at that size is then
    // shortened with an ellipsis.
    float size = UiFont.fitSize(text, 12f, true, maxText);
    text = UiFont.ellipsize(text, size, true, maxText);
    float w = UiFont.width(text, size, true) + 18f;
    float h = 24f;
    Gfx.rect(x, y, w, h, 12f, MenuTheme.rgba(5, 10, 18, 0.72));
    UiFont.draw(text, x + 9f, y + (h - UiFont.lineHeight(size)) / 2f, size, true, color);
    return w;
  }

  /** Haken-Symbol. */
  static void check(float x, float y, float s, int color) {
    // Two strokes scaled by s: from the left edge at 55 percent height down to (38, 90) percent,
    // then up to the right edge at 15 percent.
    Gfx.line(x, y + s * 0.55f, x + s * 0.38f, y + s * 0.90f, 2.2f, color);
    Gfx.line(x + s * 0.38f, y + s * 0.90f, x + s, y + s * 0.15f, 2.2f, color);
  }

  /** Dunkle Spielszene als Kulisse (Hintergrund, Boden, ein paar Blöcke). */
  private static void darkScene(float x, float y, float w, float h) {
    Gfx.rect(x, y, w, h, 0f, 0xFF1B2A3A, 0xFF0B121B, 1);
    // The ground starts at 72 percent of the height. The nine blocks stand on it 11 percent of the
    // width apart, starting at 8 percent, with sizes cycling through 18, 24 and 30.
    float gy = y + h * 0.72f;
    Gfx.rect(x, gy, w, h - (gy - y), 0f, 0xFF22311F, 0xFF121A10, 1);
    for (int i = 0; i < 9; i++) {
      float bx = x + w * (0.08f + i * 0.11f);
      float bs = 18 + (i % 3) * 6;
      Gfx.rect(bx, gy - bs, bs, bs, 2f, (i % 2 == 0) ? 0xFF3A4A5E : 0xFF2D3B4C);
    }
  }

  /**
   * Zeichnet ein HUD-Element zentriert um (cx, cy), skaliert auf den
   * verfügbaren Platz. Liefert die gezeichnete Breite und Höhe.
   */
  static float[] hud(HudElement he, float cx, float cy, float maxW, float maxH) {
    Minecraft mc = Minecraft.func_71410_x();
    float gpd = Gfx.px / new ScaledResolution(mc).func_78325_e();
    // Sizes include the element's own scale and are clamped to at least 1, so the divisions below
    // never divide by zero.
    float w = Math.max(1f, he.width(true) * he.scale());
    float h = Math.max(1f, he.height(true) * he.scale());
    // k is the smallest of 1/gpd and the two fit ratios, so the element shrinks into maxW by maxH
    // but grows no larger than 1/gpd. Example: a 100 by 40 element in a 200 by 20 box gives ratios
    // 2 and 0.5, so k is 0.5 when 1/gpd is larger, and the element is drawn 50 by 20.
    float k = Math.min(1f / gpd, Math.min(maxW / w, maxH / h));
    // dw and dh are the drawn size. They place the top left corner at cx - dw/2, cy - dh/2 and are
    // returned to the caller.
    float dw = w * k;
    float dh = h * k;
    GlStateManager.func_179094_E();
    GlStateManager.func_179109_b(cx - dw / 2f, cy - dh / 2f, 0f);
    GlStateManager.func_179152_a(k * he.scale(), k * he.scale(), 1f);
    // Render.alpha and Render.hud are globals changed only for this render call. The finally block
    // restores them and resets the GL state even when render throws.
    float oldA = Render.alpha;
    Render.alpha = Gfx.alpha;
    Render.hud = true;
    try {
      // RuntimeExceptions from the element are swallowed, so the computed size is still returned
      // and the preview keeps drawing.
      he.render(0f, 0f, true);
    } catch (RuntimeException e) {
    } finally {
      Render.hud = false;
      Render.alpha = oldA;
      GlStateManager.func_179121_F();
      GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
      GlStateManager.func_179147_l();
    }
    return new float[] { dw, dh };
  }

  /* Zoom: Kamera-Vorher/Nachher -------------------------------------- */

  private static final class ZoomPreview implements Preview {
    @Override
    public String intro(Module m) {
      return "Der weiße Rahmen zeigt, welcher Ausschnitt beim Zoomen das ganze Bild füllt. "
          + "Je stärker der Zoom, desto kleiner der Rahmen.";
    }

    @Override
    public void draw(Module m, float x, float y, float w, float h, Object hover, long testAt, ModuleDetail d) {
      // Szene: oben Himmel, unten Boden
      float gy = y + h * 0.58f;
      Gfx.rect(x, y, w, gy - y, 0f, 0xFF6FA8DC, 0xFFB9D7F0, 1);
      Gfx.rect(x, gy, w, y + h - gy, 0f, 0xFF4E7A35, 0xFF2E4A20, 1);
      for (int i = 0; i < 7; i++) {
        float bx = x + w * (0.06f + i * 0.14f);
        float bs = 22 + (i % 3) * 8;
        Gfx.rect(bx, gy - bs, bs, bs, 2f, (i % 2 == 0) ? 0xFF8A8F98 : 0xFFB08A5A);
      }
      // Ziel in der Bildmitte
      float cx = x + w / 2f;
      float cy = gy - 10f;
      Gfx.rect(cx - 26f, cy - 9f, 52f, 14f, 3f, 0xFFC0392B);
      Gfx.rect(cx - 26f, cy - 9f, 16f, 14f, 3f, 0xFFF2F2F2);
      Gfx.rect(cx - 28f, cy + 5f, 56f, 5f, 1f, 0xFF6B4A2B);

      // sichtbarer Anteil = 1 / Faktor; beim Test erst voll, dann (ggf. weich) auf den Ausschnitt
      SliderSetting fs = setting(m, "factor", SliderSetting.class);
      double f = fs == null ? 4.0 : fs.value();
      boolean smooth = on(m, "smooth");
      // The visible fraction is 1/f, floored at 0.06 so that very large factors still leave a
      // frame. Without the slider, f defaults to 4, which shows a quarter.
      float target = (float) Math.max(0.06, 1.0 / f);
      float frac = target;
      // During a test the full view shows for 500 ms. With smooth on, the next 220 ms ease from 1
      // down to target. After that, or straight away when smooth is off, target applies. Example:
      // f 4 at dt 610 gives frac = 1 + (0.25 - 1) * ease(0.5).
      if (testAt > 0) {
        long dt = System.currentTimeMillis() - testAt;
        if (dt < 500) {
          frac = 1f;
        } else if (smooth && dt < 720) {
          float t = Ui.ease((dt - 500) / 220f);
          frac = 1f + (target - 1f) * t;
        }
      }
      // Zoom-Ausschnitt
      float fw = w * frac;
      float fh = h * frac;
      float fx = x + w / 2f - fw / 2f;
      float fy = y + h / 2f - fh / 2f;
      int dim = MenuTheme.rgba(5, 10, 18, 0.55);
      Gfx.rect(x, y, w, fy - y, 0f, dim);
      Gfx.rect(x, fy + fh, w, y + h - fy - fh, 0f, dim);
      Gfx.rect(x, fy, fx - x, fh, 0f, dim);
      Gfx.rect(fx + fw, fy, x + w - fx - fw, fh, 0f, dim);
      // Rahmen des Ausschnitts, hervorgehoben beim Überfahren des Faktor-Reglers
      boolean hf = hover == fs && fs != null;
      Gfx.border(fx, fy, fw, fh, 6f, 2f, hf ? MenuTheme.acc : 0xFFFFFFFF);
      // Fadenkreuz
      float mx = x + w / 2f;
      float my = y + h / 2f;
      Gfx.rect(mx - 7f, my - 1f, 14f, 2f, 0f, 0xFFFFFFFF);
      Gfx.rect(mx - 1f, my - 7f, 2f, 14f, 0f, 0xFFFFFFFF);

      // Beschriftung – nebeneinander, rechts begrenzt
      String fstr = (f == Math.rint(f) ? String.valueOf((int) f) : String.format(Locale.GERMANY, "%.1f", f))
          + "× · " + L("Sichtfeld") + " " + Math.round(100.0 / f) + " %";
      float px = x + 12f;
      float py = y + 12f;
      // pill returns its width, so px moves past the label plus a 6 pixel gap for the next one.
      px += pill(fstr, px, py, 0xFFFFFFFF) + 6f;
      if (on(m, "lowerSens")) {
        // The mouse slowdown is shown as the square root of the factor, at least 1. For example, f
        // 4 shows 2,0×.
        double s = Math.sqrt(Math.max(1.0, f));
        px += pill(L("Maus") + " "
            + String.format(Locale.GERMANY, "%.1f", s) + "× " + L("langsamer"), px, py, 0xFFFFFFFF) + 6f;
      }
      if (on(m, "cinematic")) {
        pill(L("Kamera geglättet"), px, py, 0xFFFFFFFF);
      }

      // "Zoom testen"
      String b = L("Zoom testen");
      float bw = UiFont.width(b, 13f, true) + 24f;
      float bh = 32f;
      float bx = x + w - bw - 12f;
      float by = y + h - bh - 12f;
      // The button moves up 34 pixels while the module is disabled.
      if (!m.isEnabled()) {
        by -= 34f;
      }
      boolean hov = Ui.over(bx, by, bw, bh);
      Gfx.rect(bx, by, bw, bh, 10f, hov ? MenuTheme.acc : MenuTheme.rgba(5, 10, 18, 0.80));
      UiFont.center(b, bx + bw / 2f, by + (bh - UiFont.lineHeight(13f)) / 2f, 13f, true, 0xFFFFFFFF);
      // Registers the button area with d.startTest as its click action.
      Ui.hit(bx, by, bw, bh, d::startTest);

    }
  }

  /* Keystrokes: HUD-Element mit automatisch gedrückten Tasten -------- */

  private static final class KeysPreview implements Preview {
    /**
     * One entry is shown per 420 ms. A repeated entry such as W, W keeps that key lit across two
     * steps.
     */
    private static final String[] SEQ = {
        "W", "W", "A", "LMB", "W", "D", "LMB", "S", "RMB", "SPACE", "LMB", "W"
    };

    @Override
    public String intro(Module m) {
      return "So sieht die Anzeige im Spiel aus. Die Tasten werden hier automatisch gedrückt, "
          + "damit du siehst, wie sie aufleuchten.";
    }

    @Override
    public void draw(Module m, float x, float y, float w, float h, Object hover, long testAt, ModuleDetail d) {
      darkScene(x, y, w, h);
      if (m.hudElements().isEmpty()) {
        return;
      }
      Minecraft mc = Minecraft.func_71410_x();
      // Example: at 4200 ms the index is 10 % 12 = 10, which is LMB.
      String now = SEQ[(int) ((System.currentTimeMillis() / 420) % SEQ.length)];
      // The predicate given to Keystrokes.demo answers, for each key binding, whether it matches
      // the current entry. demo(null) in the finally block resets it even if hud throws.
      Keystrokes.demo(kb -> {
        if (kb == mc.field_71474_y.field_74351_w) {
          return now.equals("W");
        }
        if (kb == mc.field_71474_y.field_74370_x) {
          return now.equals("A");
        }
        if (kb == mc.field_71474_y.field_74368_y) {
          return now.equals("S");
        }
        if (kb == mc.field_71474_y.field_74366_z) {
          return now.equals("D");
        }
        if (kb == mc.field_71474_y.field_74312_F) {
          return now.equals("LMB");
        }
        if (kb == mc.field_71474_y.field_74313_G) {
          return now.equals("RMB");
        }
        // Any other binding is reported as not pressed.
        return kb == mc.field_71474_y.field_74314_A && now.equals("SPACE");
      });
      try {
        // nur das erste HUD-Element zeichnen
        hud(m.hudElements().get(0), x + w / 2f, y + h / 2f - 6f, w - 40f, h - 40f);
      } finally {
        Keystrokes.demo(null);
      }

    }
  }

  /* FPS Boost: Sichtweiten-Kreise ------------------------------------ */

  private static final class FpsPreview implements Preview {
    /**
     * Setting id and label for each ring. The same index picks the colour from COLORS, so both
     * arrays must keep the same order and length.
     */
    private static final String[][] RINGS = {
        { "items", "Items" }, { "mobs", "Kreaturen" }, { "stands", "Rüstungsständer" }, { "tags", "Texte" }
    };
    private static final int[] COLORS = { 0xFFFFC93C, 0xFF9BE15D, 0xFF3FB4FF, 0xFFFF6B9A };

    @Override
    public String intro(Module m) {
      return "Von oben gesehen: Du stehst in der Mitte. Nur was innerhalb der Kreise liegt, "
          + "wird gezeichnet – alles außerhalb spart Leistung. Spieler werden nie ausgeblendet.";
    }

    @Override
    public void draw(Module m, float x, float y, float w, float h, Object hover, long testAt, ModuleDetail d) {
      Gfx.rect(x, y, w, h, 0f, 0xFF101A26, 0xFF0A1018, 1);
      // The centre sits left of middle to leave room for the legend at 74 percent width. rmax
      // keeps the rings inside the width and within the height minus 16 pixels at top and bottom.
      float cx = x + w * 0.38f;
      float cy = y + h / 2f;
      float rmax = Math.min(w * 0.36f, h / 2f - 16f);
      // Four faint guide rings at quarter steps of rmax.
      for (int i = 1; i <= 4; i++) {
        float r = rmax * i / 4f;
        ring(cx, cy, r, MenuTheme.rgba(255, 255, 255, 0.05));
      }
      for (int i = 0; i < RINGS.length; i++) {
        SliderSetting s = setting(m, RINGS[i][0], SliderSetting.class);
        if (s == null) {
          continue;
        }
        // Anteil der Sichtweite: ab 128 Blöcken am äußeren Rand
        float r = (float) (rmax * Math.min(1.0, s.value() / 128.0));
        // The hovered slider's ring is drawn opaque and doubled one pixel inside; the others use
        // alpha 150.
        boolean hv = hover == s;
        int c = COLORS[i];
        ring(cx, cy, r, hv ? c : MenuTheme.alpha(c, 150));
        if (hv) {
          ring(cx, cy, r - 1f, c);
        }
      }
      Gfx.circle(cx, cy, 5f, 0xFFFFFFFF);
      UiFont.center(L("Du"), cx, cy + 8f, 11f, true, 0xFFFFFFFF);

      // Legende rechts
      float lx = x + w * 0.74f - 20f;
      float ly = y + 16f;
      // Legend rows are 40 pixels apart and only exist for sliders that are present, so a missing
      // slider leaves no gap.
      for (int i = 0; i < RINGS.length; i++) {
        SliderSetting s = setting(m, RINGS[i][0], SliderSetting.class);
        if (s == null) {
          continue;
        }
        boolean hv = hover == s;
        Gfx.circle(lx + 5f, ly + 8f, 5f, COLORS[i]);
        UiFont.drawFit(L(RINGS[i][1]), lx + 16f, ly, 13f, hv, hv ? 0xFFFFFFFF : MenuTheme.DESC, x + w - lx - 24f);
        UiFont.drawFit(Math.round(s.value()) + " " + L("Blöcke"), lx + 16f, ly
            + UiFont.lineHeight(13f), 12f, false, MenuTheme.muted, x + w - lx - 24f);
        ly += 40f;
      }

      // unten links: Partikel, Wände, dynamische Sichtweite
      float px = x + 12f;
      float py = y + h - 36f;
      if (!m.isEnabled()) {
        py -= 34f;
      }
      SliderSetting part = setting(m, "particles", SliderSetting.class);
      if (part != null) {
        // Values of 4000 or more are shown as unlimited.
        px += pill(L("Partikel") + " " + (part.value() >= 4000
            ? L("unbegrenzt") : String.valueOf(Math.round(part.value()))), px, py,
            hover == part ? MenuTheme.soft : 0xFFFFFFFF) + 6f;
      }
      px += pill(L("Hinter Wänden") + ": "
          + (on(m, "walls") ? L("ausgeblendet") : L("sichtbar")), px, py,
          hover == setting(m, "walls", BoolSetting.class) ? MenuTheme.soft : 0xFFFFFFFF) + 6f;
      if (on(m, "dynView")) {
        pill(L("Sichtweite passt sich an"), px, py,
            hover == setting(m, "dynView", BoolSetting.class) ? MenuTheme.soft : 0xFFFFFFFF);
      }

      TextSetting bench = setting(m, "bench", TextSetting.class);
      // The text is split into records at '|' and into fields at ';'. Only the first field of the
      // first record is shown as the average FPS. The catch covers input such as a lone '|', where
      // the split yields an empty array and index 0 throws.
      if (bench != null && bench.get() != null && !bench.get().isEmpty()) {
        try {
          String[] v = bench.get().split("\\|")[0].split(";");
          UiFont.drawFit(L("Letzter Test") + ": Ø " + v[0] + " FPS", x + 12f, y + 12f, 13f, true, 0xFF3DDC84,
              w * 0.74f - 44f);
        } catch (RuntimeException ig) {
          // Daten kaputt – einfach nicht anzeigen
        }
      }

    }

    private static void ring(float cx, float cy, float r, int c) {
      // The circle is approximated by 72 straight segments of 5 degrees each.
      int n = 72;
      for (int i = 0; i < n; i++) {
        double a0 = Math.PI * 2 * i / n;
        double a1 = Math.PI * 2 * (i + 1) / n;
        Gfx.line(cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r,
            cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, 1.5f, c);
      }
    }
  }

  /* Fallback: das echte HUD-Element bzw. Status ---------------------- */

  private static final class GenericPreview implements Preview {
    @Override
    public String intro(Module m) {
      if (!m.hudElements().isEmpty()) {
        return "So erscheint die Anzeige im Spiel. Jede Änderung siehst du hier sofort.";
      }
      return "Fahre mit der Maus über eine Einstellung – hier steht dann, was sie im Spiel bewirkt.";
    }

    @Override
    public void draw(Module m, float x, float y, float w, float h, Object hover, long testAt, ModuleDetail d) {
      if (!m.hudElements().isEmpty()) {
        darkScene(x, y, w, h);
        // höchstens drei Elemente, untereinander
        int n = Math.min(3, m.hudElements().size());
        float slot = (h - 30f) / n;
        for (int i = 0; i < n; i++) {
          hud(m.hudElements().get(i), x + w / 2f, y + 15f + slot * i + slot / 2f, w - 40f, slot - 10f);
        }
        return;
      }
      // Without HUD elements a status tile is shown: an accent gradient when enabled, a plain fill
      // when disabled, with the group icon on top.
      Gfx.rect(x, y, w, h, 0f, MenuTheme.bg0);
      Gfx.radial(x + w / 2f, y + h / 2f - 10f, Math.min(w, h) * 0.60f, MenuTheme.alpha(MenuTheme.acc, 60));
      float s = 64f;
      if (m.isEnabled()) {
        Gfx.rect(x + w / 2f - s / 2f - 14f, y + h / 2f - s / 2f - 24f, s + 28f, s + 28f, 22f,
            MenuTheme.acc, MenuTheme.acc2, 1);
      } else {
        Gfx.rect(x + w / 2f - s / 2f - 14f, y + h / 2f - s / 2f - 24f, s + 28f, s + 28f, 22f, MenuTheme.bg2);
      }
      Ui.icon(MenuModel.group(m).icon, x + w / 2f - s / 2f, y + h / 2f - s / 2f - 10f, s,
          m.isEnabled() ? MenuTheme.ON_ACC : 0xFFFFFFFF);
      String t = L("Wirkt direkt im Spiel – ohne eigene Anzeige.");
      UiFont.center(t, x + w / 2f, y + h / 2f + s / 2f + 20f, 13f, false, MenuTheme.muted);

    }
  }
}
