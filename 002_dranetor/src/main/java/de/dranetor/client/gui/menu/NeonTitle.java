package de.dranetor.client.gui.menu;

import java.util.Locale;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.opengl.GL11;

/**
 * Titel-Schriftzug in vier Stilen. Neon-Stil: Mask-FBO → H/V-Blur über BlurPipeline →
 * zwei eingefärbte Glow-Schichten unter dem Text, gecacht je Titel, Größe und Pixeldichte.
 * Fallback ohne FBO: Ring aus 8 versetzten, blassen Kopien + Text.
 */
final class NeonTitle {

  /**
   * Margin around the text in every buffer so the glow has room to spread. The wider blur uses 42
   * units, well inside it.
   */
  private static final float PAD = 110;
  private static Framebuffer mask, ping, inner, outer;
  /**
   * Stores title|size|density of the last render; null forces a re-render.
   */
  private static String key;
  private static float wU, hU;

  private NeonTitle() {
  }

  static void draw(String title, float x, float y, float size, int acc, int glow) {
    // Styles 1–3 return early; any other value falls through to the neon path.
    switch (Design.look().title) {
      case 1: // flach
        UiFont.draw(title, x, y, size, true, MenuTheme.TEXT);
        return;
      case 2: { // getrackt in Großbuchstaben + Verlaufsbalken darunter
        String u = title.toUpperCase(Locale.ROOT);
        float s = size * 0.8f, tw = UiFont.trackedWidth(u, s, 0.06f);
        UiFont.tracked(u, x, y + size * 0.12f, s, MenuTheme.TEXT, 0.06f);
        Gfx.rect(x, y + size * 0.12f + UiFont.lineHeight(s) + 2, Math.min(tw, 64), 3, 0, MenuTheme.acc, MenuTheme.acc2, 2);
        return;
      }
      case 3: // zweifarbig
        UiFont.draw(title, x, y, size, true, MenuTheme.soft, MenuTheme.ACC_TEXT, false);
        return;
      default: break; // Neon: Glow-Schichten unter dem Text
    }
    if (BlurPipeline.ok()) {
      // Density is rounded to hundredths (px 1.5 gives 150), so a scale change triggers a
      // re-render.
      String k = title + '|' + size + '|' + Math.round(Gfx.px * 100);
      if (!k.equals(key)) {
        render(title, size);
        key = BlurPipeline.ok() ? k : null; // fehlgeschlagen → nicht cachen
      }
      // outer is null until render has assigned it.
      if (outer != null && BlurPipeline.ok()) {
        // Draws the wide glow first, then the tight glow over it; the text goes on top last.
        Gfx.texQuad(x - PAD, y - PAD, wU, hU, outer.field_147617_g, BlurPipeline.su(outer), BlurPipeline.sv(outer), glow);
        Gfx.texQuad(x - PAD, y - PAD, wU, hU, inner.field_147617_g, BlurPipeline.su(inner), BlurPipeline.sv(inner), acc);
      }
    } else {
      // Fallback ohne FBO: Ring aus 8 Offsets
      int c = MenuTheme.fade(acc, 0.12f);
      for (int i = 0; i < 8; i++) {
        double a = Math.PI * 2 * i / 8;
        UiFont.draw(title, x + (float) Math.cos(a) * 2, y + (float) Math.sin(a) * 2, size, true, c);
      }
    }
    UiFont.draw(title, x, y, size, true, MenuTheme.TEXT);
  }

  /**
   * mask (weiß) → H-Blur → V-Blur:
   * inner = enger Blur (18 Units), outer = weiter Blur (42 Units).
   * Blur-Radien skalieren mit der FBO-Pixeldichte.
   */
  private static void render(String title, float size) {
    float p = Gfx.px / 2.0f; // FBO in halber Pixeldichte
    wU = UiFont.width(title, size, true) + PAD * 2;
    hU = UiFont.lineHeight(size) + PAD * 2;
    // Rounded up so the buffer covers the whole area. For example, wU = 401 at p = 0.75 gives 301
    // px.
    int w = (int) Math.ceil(wU * p), h = (int) Math.ceil(hU * p);
    final float oldScale = UiFont.scale, oldAlpha = Gfx.alpha;
    try {
      BlurPipeline.begin();
      mask = BlurPipeline.fb(mask, w, h);
      ping = BlurPipeline.fb(ping, w, h);
      inner = BlurPipeline.fb(inner, w, h);
      outer = BlurPipeline.fb(outer, w, h);
      // Maske: Rendertarget + Projektion setzen, weißen Text zeichnen, Matrizen zurücksetzen
      mask.func_147614_f();
      mask.func_147610_a(true);
      GlStateManager.func_179128_n(GL11.GL_PROJECTION);GlStateManager.func_179096_D();
      GlStateManager.func_179130_a(0, w, h, 0, -1000, 1000);
      GlStateManager.func_179128_n(GL11.GL_MODELVIEW);GlStateManager.func_179096_D();
      GlStateManager.func_179152_a(p, p, 1); // Units → FBO-Pixel
      GlStateManager.func_179147_l();
      // Forced opaque so the mask is not faded by the current menu alpha.
      UiFont.scale = p; Gfx.alpha = 1; // Text in FBO-Skala, voll deckend
      UiFont.draw(title, PAD, PAD, size, true, 0xFFFFFFFF);
      UiFont.scale = oldScale; Gfx.alpha = oldAlpha;
      GlStateManager.func_179128_n(GL11.GL_PROJECTION);GlStateManager.func_179096_D();
      GlStateManager.func_179128_n(GL11.GL_MODELVIEW);GlStateManager.func_179096_D();
      GlStateManager.func_179084_k();
      // Blur: horizontal über ping, dann vertikal ins Ziel
      BlurPipeline.pass(mask, ping, true, 18 * p, 1f);
      BlurPipeline.pass(ping, inner, false, 18 * p, 1f);
      BlurPipeline.pass(mask, ping, true, 42 * p, 1f);
      BlurPipeline.pass(ping, outer, false, 42 * p, 1f);
      BlurPipeline.end();
    } catch (Throwable t) { // GL-Fehler → Zustand zurücksetzen und melden, kein Absturz
      UiFont.scale = oldScale; Gfx.alpha = oldAlpha;
      BlurPipeline.fail("Neon-Titel", t);
      // end() may throw again here; that is swallowed so nothing escapes draw.
      try { BlurPipeline.end(); } catch (Throwable ignored) { }
    }
  }
}
