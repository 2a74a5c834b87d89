/*
 * Draws a sword-shaped cosmetic on the back of the locally rendered player after the player model
 * is rendered. Its colours come from a wardrobe colour or from the selected style. The render hook
 * acts only when the hidden enabled flag passes CosmeticView and the event concerns the own
 * player. It then applies the placement layer and hands over to drawPlaced. drawPlaced either lets
 * CustomCosmetics draw a chosen custom model or builds the sword from coloured boxes, adding a
 * pulsing glow for the fifth style.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class BackItem extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false)
            .hidden();
    static final ModeSetting STYLE = new ModeSetting("style", "Waffe",
            new String[]{"Diamantschwert", "Goldschwert", "Holzschwert", "Netherit-Klinge", "Leuchtklinge"},
            "Diamantschwert");

    public BackItem() {
        super("backsword", "Rücken-Waffe", "Ein Schwert schräg auf deinem Rücken (mit Ascend-Spielern teilbar).", Category.KOSMETIK);
    }

    @Override
    public String icon() { return "star"; }

    @Override
    public void init() {
        // The module's enabled state is bound to the hidden ON setting's getter and setter, which
        // the render checks below read.
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        // The state saved here is restored in the finally block, so placement and body transforms
        // do not leak into later rendering even if drawing throws.
        GlStateManager.func_179094_E();
        try {
            // Platzierungs-Layer anwenden, dann die Waffe relativ zur Platzierung zeichnen.
            CosmeticPlacement.apply(e, CosmeticPlacement.baseKey("backsword"), "backsword");
            drawPlaced(e);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private void drawPlaced(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        // When drawSelection reports true for the key built from the style's display text, the
        // built-in sword is skipped.
        if (CustomCosmetics.drawSelection(e,
                "Atelier-Ruecken-" + CustomCosmetics.slug(CosmeticView.text(STYLE, STYLE.get())),
                1.0f)) return;

        // c[0] colours blade, tip and light stripe, c[1] the crossguard, and c[2] pommel and grip.
        int[] c = colors();
        CosmeticModules.beginShapes();
        CosmeticModules.toBody(e);
        // Moves the origin up and slightly behind the body, then tilts 40 degrees around the z
        // axis so the sword lies diagonally across the back.
        GlStateManager.func_179109_b(0.0f, 1.18f, -0.235f);
        GlStateManager.func_179114_b(40.0f, 0.0f, 0.0f, 1.0f);

        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer w = tes.func_178180_c();
        // All sword boxes go into this one buffer and are drawn together by the single draw call
        // after them.
        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // Half-thickness along z; the crossguard adds 0.01 per side, making it 0.064 thick against
        // the blade's 0.044.
        double t = 0.022;
        // Klinge, Griff, Parierstange
        CosmeticModules.box(w, -0.035, -0.47, -t, 0.035, -0.42, t, c[2]);   // Knauf
        CosmeticModules.box(w, -0.024, -0.42, -t, 0.024, -0.22, t, c[2]);   // Griff
        CosmeticModules.box(w, -0.13, -0.22, -t - 0.01, 0.13, -0.17, t + 0.01, c[1]); // Parierstange
        CosmeticModules.box(w, -0.05, -0.17, -t, 0.05, 0.60, t, c[0]);      // Klinge
        CosmeticModules.box(w, -0.025, 0.60, -t, 0.025, 0.70, t, c[0]);     // Spitze
        // A thin strip on the front face, from t to t+0.006 in z, brightened by 1.15 with alpha
        // forced to opaque.
        CosmeticModules.box(w, -0.012, -0.15, t, 0.012, 0.58, t + 0.006,
                CosmeticModules.shade(c[0], 1.15f) | 0xFF000000); // Lichtstreifen
        tes.func_78381_a();

        // Leuchtklinge: weicher Pulsschein
        if (CosmeticView.index(STYLE) == 4) {
            Minecraft.func_71410_x();
            // The pulse runs 0..1 with a period of about 38 ticks, so the alpha 40+50·pulse runs
            // 40..90; at pulse 0.5 it is 65.
            float pulse = 0.5f + 0.5f * (float) Math.sin((e.entityPlayer.field_70173_aa + e.partialRenderTick) / 6.0f);
            int glow = (c[0] & 0xFFFFFF) | (Math.round(40 + 50 * pulse) << 24);
            // Switches to additive blending for a glow box wider and longer than the blade, then
            // restores normal alpha blending.
            GlStateManager.func_179112_b(770, 1);
            w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            CosmeticModules.box(w, -0.085, -0.19, -0.05, 0.085, 0.73, 0.05, glow);
            tes.func_78381_a();
            GlStateManager.func_179112_b(770, 771);
        }
        CosmeticModules.endShapes();
    }

    private static int[] colors() {
        // eigene Farbe: Klinge in der Farbe, Parierstange und Griff abgedunkelt
        int own = Wardrobe.customColor("backsword");
        // A non-negative wardrobe colour overrides the style: the blade uses it opaque, the guard
        // is shaded to 0.7 and the pommel and grip to 0.4.
        if (own >= 0) return new int[]{0xFF000000 | own,
                0xFF000000 | CosmeticModules.shade(own, 0.7f),
                0xFF000000 | CosmeticModules.shade(own, 0.4f)};
        switch (CosmeticView.index(STYLE)) {
            case 1: return new int[]{0xFFFDF55F, 0xFFD4A017, 0xFF6B4A2B}; // Gold
            case 2: return new int[]{0xFFA9824C, 0xFF6B4A2B, 0xFF4A321C}; // Holz
            case 3: return new int[]{0xFF4A4146, 0xFF2B2528, 0xFF1C1719}; // Netherit
            // The glowing blade takes the theme accent's RGB with full alpha.
            case 4: return new int[]{0xFF000000 | (CosmeticView.accent() & 0xFFFFFF), 0xFF20232B, 0xFF14161C}; // Leuchtklinge
            default:return new int[]{0xFF5DECF5, 0xFF2E9FA8, 0xFF6B4A2B}; // Diamant
        }
    }
}
