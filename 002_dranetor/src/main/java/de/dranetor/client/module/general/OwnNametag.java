/*
 * Draws the local player's own nametag above their model when the view is not first person, either
 * through NametagLooks in rank style or as a plain label with a dark background. The plain path
 * draws the text twice: first faintly with depth testing off, then at full brightness with depth
 * testing on. The result is a faint tag behind walls and a bright one where the tag is
 * unobstructed. ON is the hidden enabled flag bound to the module state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

// Zeigt das eigene Namensschild in der Third-Person-Ansicht (F5), wahlweise im Rang-Stil.
public final class OwnNametag extends Module {
  // Unsichtbarer Master-Schalter, an den Aktiv-Zustand des Moduls gebunden.
  static final BoolSetting ON = (BoolSetting)
      new BoolSetting("enabledState", "Aktiv", false).hidden();

  public OwnNametag() {
    super("ownnametag", "Eigener Name in F5",
        "Dein Namensschild in der 3. Person (F5)", Category.OPTIK);
  }

  @Override
  public String icon() {
    return "eye";
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onRender(RenderPlayerEvent.Post event) {
    // Nothing is drawn while PovCapture asks for clean visuals.
    if (PovCapture.cleanVisuals()) {
      return;
    }
    Minecraft mc = Minecraft.func_71410_x();
    // Only the local player is handled, and perspective setting 0 exits early. The remaining three
    // checks are further settings and player-state flags that also suppress the tag.
    if (!ON.on() || event.entityPlayer != mc.field_71439_g
        || mc.field_71474_y.field_74320_O == 0 || mc.field_71474_y.field_74319_N
        || mc.field_71439_g.func_82150_aj() || mc.field_71439_g.func_70093_af()) {
      return;
    }
    String text = mc.field_71439_g.func_145748_c_().func_150254_d();
    RankAppearance.Profile rank = RankAppearance.own();
    // The rank style is used only if the profile is current and enables nametags. That path
    // returns without drawing the plain label, even when team visibility hides the tag.
    if (rank != null && rank.current() && rank.nametag) {
      if (!RankAppearance.teamVisible(mc.field_71439_g.func_96124_cp(), mc.field_71439_g.func_96124_cp())) {
        return;
      }
      NametagLooks.world(mc, rank, text,
          event.x, event.y + mc.field_71439_g.field_70131_O + 0.5, event.z);
      return;
    }
    FontRenderer fr = mc.field_71466_p;
    RenderManager rm = mc.func_175598_ae();
    // The tag is drawn at 0.0267 world units per font pixel, and 0.5 above the player's height
    // offset.
    float scale = 0.02666667f;
    GlStateManager.func_179094_E();
    // Smoothed coordinates from LevelHead are used instead of the event's x, y and z.
    double[] pos = LevelHead.smooth(mc.field_71439_g);
    GlStateManager.func_179137_b(pos[0], pos[1] + mc.field_71439_g.field_70131_O + 0.5, pos[2]);
    GL11.glNormal3f(0.0f, 1.0f, 0.0f);
    GlStateManager.func_179114_b(-rm.field_78735_i, 0.0f, 1.0f, 0.0f);
    // As in OriginalExtras.label, the pitch is negated for perspective setting 2 so the tag keeps
    // facing the camera.
    GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1.0f : 1.0f), 1.0f, 0.0f, 0.0f);
    GlStateManager.func_179152_a(-scale, -scale, scale);
    GlStateManager.func_179140_f();
    GlStateManager.func_179132_a(false);
    // Hintergrund und blasser Text zuerst ohne Tiefentest, damit der Name durch Wände sichtbar bleibt.
    GlStateManager.func_179097_i();
    GlStateManager.func_179147_l();
    GlStateManager.func_179120_a(770, 771, 1, 0);
    // The background spans from -half-1 to half+1 horizontally and from -1 to 8 vertically, which
    // leaves one unit of padding around the text.
    int half = Render.widthGame(text) / 2;
    // Texturing is turned off for the untextured black quad at alpha 0.25 and turned back on
    // before the text is drawn.
    GlStateManager.func_179090_x();
    Tessellator t = Tessellator.func_178181_a();
    WorldRenderer w = t.func_178180_c();
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    w.func_181662_b(-half - 1, -1, 0.0).func_181666_a(0.0f, 0.0f, 0.0f, 0.25f).func_181675_d();
    w.func_181662_b(-half - 1, 8, 0.0).func_181666_a(0.0f, 0.0f, 0.0f, 0.25f).func_181675_d();
    w.func_181662_b(half + 1, 8, 0.0).func_181666_a(0.0f, 0.0f, 0.0f, 0.25f).func_181675_d();
    w.func_181662_b(half + 1, -1, 0.0).func_181666_a(0.0f, 0.0f, 0.0f, 0.25f).func_181675_d();
    t.func_78381_a();
    GlStateManager.func_179098_w();
    // This pass uses alpha 0x20, so the text stays faint where walls would otherwise hide it.
    Render.textWorld(text, -half, 0.0f, Render.opaque(0x20FFFFFF), false);
    // Depth testing and writing come back on before the bright pass, so the full-white text shows
    // only where the tag is unobstructed.
    GlStateManager.func_179126_j();
    GlStateManager.func_179132_a(true);
    Render.textWorld(text, -half, 0.0f, Render.opaque(0xFFFFFFFF), false);
    // Lighting, blending and colour are restored before the pop, so the next renderer starts from
    // the usual state.
    GlStateManager.func_179145_e();
    GlStateManager.func_179084_k();
    GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    GlStateManager.func_179121_F();
  }
}
