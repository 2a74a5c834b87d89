/*
 * Cosmetic module that draws a glowing ring above the head in the player render event. onRender
 * places the drawing through CosmeticPlacement between a pair of GlStateManager calls, with the
 * closing call in finally so it runs even if drawing throws. draw builds a 40-point ring and draws
 * a solid tube unless CustomCosmetics.drawHalo reports it drew the ring. It then adds a wider
 * translucent glow tube and three orbiting sparkles. The colour comes from a wardrobe colour when
 * one is set, otherwise from the COLOR setting.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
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

/** Heiligenschein: leuchtender Ring über dem Kopf. */
public final class Halo extends Module {

    /**
     * Hidden setting that holds the on/off state; init binds it as the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();

    static final ModeSetting COLOR = new ModeSetting("color", "Farbe",
            new String[]{"Gold", "Weiß", "Akzent", "Regenbogen", "Eis", "Lila"}, "Gold");

    public Halo() {
        super("halo", "Heiligenschein",
                "Leuchtender Ring über deinem Kopf (mit Ascend-Spielern teilbar).", Category.KOSMETIK);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);

        add(COLOR);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(RenderPlayerEvent.Post e) {
        // Returns early unless the cosmetic is on and CosmeticModules.self accepts this render
        // event.
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        GlStateManager.func_179094_E();
        try {
            CosmeticPlacement.apply(e, CosmeticPlacement.baseKey("halo"), "halo");
            drawPlaced(e);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private void drawPlaced(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        Minecraft.func_71410_x();
        // Dividing by 20 turns ticks into seconds; the partial tick keeps the motion smooth
        // between ticks.
        float t = (e.entityPlayer.field_70173_aa + e.partialRenderTick) / 20f;
        CosmeticModules.beginShapes();
        GlStateManager.func_179126_j();
        CosmeticModules.toHead(e);
        // Offset 0.26 along y and -0.04 along z, with a bob of ±0.02 that repeats about every 3.14
        // s.
        GlStateManager.func_179109_b(0, 0.26f + (float) Math.sin(t * 2) * 0.02f, -0.04f);
        GlStateManager.func_179114_b(-14f, 1, 0, 0);   // leicht nach vorn geneigt
        draw(t);
        CosmeticModules.endShapes();
    }

    static void draw(float t) {
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer w = tes.func_178180_c();
        // 40 points on a circle of radius 0.25 in the xz plane at y 0.
        int n = 40;
        double radius = 0.25;
        double[][] pts = new double[n][];
        double[] r = new double[n], glow = new double[n];
        int[] c = new int[n], cg = new int[n];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            pts[i] = new double[]{Math.cos(a) * radius, 0, Math.sin(a) * radius};
            r[i] = 0.026;
            // The glow radius pulses between 0.041 and 0.049; the phase steps 0.6 per point, so a
            // wave runs round the ring.
            glow[i] = 0.045 + 0.004 * Math.sin(t * 3 + i * 0.6);
            c[i] = 0xFF000000 | color(t, (float) i / n);
            cg[i] = CosmeticModules.alpha(color(t, (float) i / n), 20);
        }
        // When drawHalo returns true the solid ring is skipped, but the glow and sparkles are
        // still drawn.
        boolean collection = CustomCosmetics.drawHalo(t);
        if (!collection) {
            w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            CosmeticModules.tube(w, pts, r, c, 10, true);
            tes.func_78381_a();
        }
        CosmeticModules.glowOn();
        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        CosmeticModules.tube(w, pts, glow, cg, 10, true);
        // Three sparkles 120° apart circle at 1.3 rad/s; each is two diamonds in perpendicular
        // planes, with a half-size between 0.018 and 0.042.
        for (int k = 0; k < 3; k++) {
            double a = t * 1.3 + k * Math.PI * 2 / 3;
            double sz = 0.03 + 0.012 * Math.sin(t * 6 + k);
            double x = Math.cos(a) * radius, z = Math.sin(a) * radius;
            int sc = CosmeticModules.alpha(0xFFFFFF, 200);
            CosmeticModules.quad(w, new double[]{x - sz, 0, z}, new double[]{x, sz, z},
                    new double[]{x + sz, 0, z}, new double[]{x, -sz, z}, sc);
            CosmeticModules.quad(w, new double[]{x, 0, z - sz}, new double[]{x, sz, z},
                    new double[]{x, 0, z + sz}, new double[]{x, -sz, z}, sc);
        }
        tes.func_78381_a();
        CosmeticModules.glowOff();
    }

    private static int color(float t, float pos) {
        int own = Wardrobe.customColor("halo");
        // A wardrobe colour of 0 or more overrides the setting, with alpha 0xF0.
        if (own >= 0) return 0xF0000000 | own;
        switch (CosmeticView.index(COLOR)) {
            case 1:
                return 0xF0FFFFFF;
            case 2:
                return CosmeticView.accent() & 0xFFFFFF | 0xF0000000;
            case 3:
                // Hue moves with position round the ring and with time, cycling once every 5
                // seconds.
                return Color.HSBtoRGB((t * 0.2f + pos) % 1f, 0.8f, 1f) & 0xFFFFFF | 0xF0000000;
            case 4:
                return 0xF0A5E8FF;
            case 5:
                return 0xF0C08CFF;
            default:
                return 0xF0FFD54F;
        }
    }
}
