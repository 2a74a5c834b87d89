/*
 * Draws a ring of glowing items that circle a player after that player's model is rendered, if the
 * hidden enabled flag is set and CosmeticModules.self accepts the event. onRender saves the GL
 * matrix, applies the stored placement for the "orbit" key, and calls drawPlaced. drawPlaced
 * spaces COUNT items evenly around a circle and draws a solid core plus a larger additive glow
 * shell for each item. color chooses each item's tint, either from a wardrobe custom colour or
 * from the STYLE mode. ON, STYLE and COUNT are static, so every instance shares them.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Color;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

// Leuchtende Kristalle, die um den Spieler kreisen (Winkel-/Höhen-Versatz je
// Kristall), mit Kristall-/Feuer-/Eis-/Regenbogen-Stil.
public final class Orbit extends Module {
  // Unsichtbarer Master-Schalter, an den Aktiv-Zustand des Moduls gebunden.
  static final BoolSetting ON = (BoolSetting)
      new BoolSetting("enabledState", "Aktiv", false).hidden();
  /**
   * The index of each entry in this array is the case number that color switches on, so reordering
   * the array changes which palette each entry selects.
   */
  static final ModeSetting STYLE = new ModeSetting("style", "Art",
      new String[] {"Kristalle", "Feuer", "Eis", "Regenbogen"}, "Kristalle");
  /**
   * Range 1 to 6 in steps of 1, default 3; drawPlaced truncates the value to an int item count.
   */
  static final SliderSetting COUNT = new SliderSetting("count", "Anzahl", 1.0, 6.0, 1.0, 3.0);

  public Orbit() {
    super("orbit", "Orbit", "Leuchtende Kristalle kreisen um dich (mit Ascend-Spielern teilbar).", Category.KOSMETIK);
  }

  @Override
  public String icon() {
    return "star";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(STYLE);
    add(COUNT);
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onRender(RenderPlayerEvent.Post event) {
    // Both the enabled flag and the player check go through CosmeticView and CosmeticModules, so
    // they may return values other than ON.on() and the raw event.
    if (CosmeticView.flag(ON, ON.on()) && CosmeticModules.self(event)) {
      // The push here is paired with the pop in finally, so the placement transform never leaks
      // into later rendering, even if drawing throws.
      GlStateManager.func_179094_E();
      try {
        CosmeticPlacement.apply(event, CosmeticPlacement.baseKey("orbit"), "orbit");
        drawPlaced(event);
      } finally {
        GlStateManager.func_179121_F();
      }
    }
  }

  private void drawPlaced(RenderPlayerEvent.Post event) {
    // The same check runs again here, so drawPlaced is safe to call from paths other than
    // onRender.
    if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(event)) {
      return;
    }
    // Time in seconds: ticks run at 20 per second, and partialRenderTick smooths motion between
    // ticks. For example, 40 ticks plus 0.5 gives t = 2.025.
    float t = (event.entityPlayer.field_70173_aa + event.partialRenderTick) / 20f;
    int n = (int) CosmeticView.number(COUNT, COUNT.value());
    CosmeticModules.beginShapes();
    CosmeticModules.toBody(event);
    Tessellator tes = Tessellator.func_178181_a();
    WorldRenderer w = tes.func_178180_c();
    for (int i = 0; i < n; i++) {
      // Items are spaced 2π/n apart and the whole ring turns at 1.7 rad per second. With n = 3,
      // item 1 sits 120° ahead of item 0.
      double a = t * 1.7 + i * Math.PI * 2 / n;
      // Each item bobs between 0.82 and 1.18. Adding i to the phase keeps the items from moving in
      // lockstep.
      float y = 1.0f + (float) Math.sin(t * 2.3 + i) * 0.18f;
      int c = color(t, i, n);

      GlStateManager.func_179094_E();
      // The item is placed on a circle of radius 0.78 and then spun around its own vertical axis.
      GlStateManager.func_179109_b((float) Math.cos(a) * 0.78f, y, (float) Math.sin(a) * 0.78f);
      GlStateManager.func_179114_b(t * 90f + i * 40, 0, 1, 0);
      // Kern: eigenes Orbit-Asset, sonst ein gedrehter Würfel in der Kristallfarbe.
      boolean asset = CustomCosmetics.drawOrbit(c & 0xFFFFFF);
      // The fallback is a cube of half-size 0.06, tilted 45° so that it looks like a diamond. Its
      // alpha is forced to 0xF0, which keeps it nearly opaque.
      if (!asset) {
        GlStateManager.func_179114_b(45, 1, 0, 1);
        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        CosmeticModules.box(w, -0.06, -0.06, -0.06, 0.06, 0.06, 0.06, c | 0xF0000000);
        tes.func_78381_a();
      }
      // Glow-Hülle additiv.
      GlStateManager.func_179112_b(770, 1);
      GlStateManager.func_179132_a(false);
      if (asset) {
        CustomCosmetics.drawOrbit(c & 0xFFFFFF, true);
      } else {
        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // The shell is almost twice the size of the core but has a low alpha of 0x38, which gives
        // a faint halo.
        CosmeticModules.box(w, -0.11, -0.11, -0.11, 0.11, 0.11, 0.11, c | 0x38000000);
        tes.func_78381_a();
      }
      // Depth writes and normal alpha blending (770, 771) are restored before the matrix is
      // popped, so the next item and later rendering start from the usual state.
      GlStateManager.func_179132_a(true);
      GlStateManager.func_179112_b(770, 771);
      GlStateManager.func_179121_F();
    }
    CosmeticModules.endShapes();
  }

  /**
   * A custom colour pulses in brightness by a factor between 0.85 and 1.10. Otherwise the style
   * picks a colour and the alpha is stripped, so callers OR in their own alpha. Fire sweeps hue
   * between 0.04 and 0.11. In rainbow mode each item is offset by i/n of the hue wheel: with t =
   * 2, i = 1 and n = 3, the hue is (0.3 + 0.333) % 1 = 0.633.
   */
  private static int color(float t, int i, int n) {
    int own = Wardrobe.customColor("orbit");
    // A negative value from customColor means no custom colour is set.
    if (own >= 0) {
      // Eigene Farbe mit langsamem Helligkeits-Puls.
      return CosmeticModules.shade(0xFF000000 | own,
          0.85f + 0.25f * (float) (0.5 + 0.5 * Math.sin(t * 3 + i)));
    }
    switch (CosmeticView.index(STYLE)) {
      case 1: // Feuer
        return Color.HSBtoRGB(0.04f + 0.07f * (float) (0.5 + 0.5 * Math.sin(t * 7 + i)), 0.9f, 1.0f) & 0xFFFFFF;
      case 2: // Eis
        return Color.HSBtoRGB(0.53f, 0.35f + 0.2f * (float) Math.sin(t * 2 + i), 1.0f) & 0xFFFFFF;
      case 3: // Regenbogen
        return Color.HSBtoRGB(((t * 0.15f + i / (float) n) % 1f), 0.75f, 1.0f) & 0xFFFFFF;
      default: // Kristalle
        return CosmeticView.accent() & 0xFFFFFF;
    }
  }
}
