/*
 * Leaves fading footprints behind the local player. onTick appends a print to the shared PRINTS
 * list each time the player has moved far enough while three player-state checks pass, alternating
 * feet, and it drops prints older than LIFE or beyond MAX. onRender draws every stored print as
 * textured quads whose alpha fades with age. The equipped "moon-steps" shop item overrides the
 * normal toggle and style with its own colours and glow layers, and switching between the two
 * clears the trail.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Footprints extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting STYLE = new ModeSetting("style", "Art", new String[]{"Abdrücke", "Glühend", "Regenbogen", "Schnee"}, "Glühend");
    /**
     * Each entry is {x, y, z, yaw in degrees, creation time in ms, 1 for the left foot or 0,
     * size}. Entries are appended in time order, so expired ones always sit at the front.
     */
    private static final List<double[]> PRINTS = new ArrayList<>();
    /**
     * LIFE is in milliseconds; MAX caps the trail at 90 prints.
     */
    private static final int LIFE = 8000, MAX = 90;
    private double lastX, lastZ;
    private boolean left;
    private boolean moon;
    private World world;

    public Footprints() {
        super("footprints", "Fußspuren", "Spuren hinter dir auf dem Boden, die langsam verblassen (nur bei dir).", Category.KOSMETIK);
    }

    @Override public String icon() { return "star"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STYLE);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP p = mc.field_71439_g;
        if (e.phase != TickEvent.Phase.END) return;
        boolean premium = ShopCosmetics.equipped("moon-steps");
        if (moon != premium) {
            moon = premium;
            // Clearing world makes the next tick treat the world as new, which wipes the trail and
            // resets lastX and lastZ.
            world = null;
        }
        boolean enabled = moon || CosmeticView.flag(ON, ON.on());
        boolean visible = p != null && (!moon || (!p.func_82150_aj() && !p.func_175149_v()));
        // The trail is wiped as soon as the module is disabled, the player is hidden or the world
        // changes. The next return then skips ticks while mc.func_147113_T() holds, leaving the
        // trail as it is.
        if (!enabled || !visible || world != mc.field_71441_e) PRINTS.clear();
        if (!enabled || !visible || mc.func_147113_T()) return;
        if (world != mc.field_71441_e) { world = mc.field_71441_e; PRINTS.clear(); lastX = p.field_70165_t; lastZ = p.field_70161_v; }
        long now = System.currentTimeMillis();
        while (!PRINTS.isEmpty() && now - PRINTS.get(0)[4] > LIFE) PRINTS.remove(0);
        double dx = p.field_70165_t - lastX, dz = p.field_70161_v - lastZ;
        // Nach einem Teleport Stellung neu merken statt Spur quer über die Karte ziehen.
        if (dx * dx + dz * dz > 36.0) { lastX = p.field_70165_t; lastZ = p.field_70161_v; return; }
        // The 0.55-block threshold is measured from the last recorded print, because lastX and
        // lastZ move only when a print is made. Slow walking therefore builds up distance until it
        // crosses the threshold.
        if (p.field_70122_E && !p.func_70090_H() && !p.func_70093_af() && dx * dx + dz * dz >= 0.55 * 0.55) {
            left = !left;
            double yaw = Math.toRadians(p.field_70177_z);
            // Feet are offset ±0.14 along (cos yaw, sin yaw), switching sides on every step.
            double side = left ? 0.14 : -0.14;
            CosmeticPlacement.Values placement = CosmeticPlacement.value(moon
                    ? CosmeticPlacement.shopKey("moon-steps") : CosmeticPlacement.baseKey("footprints"));
            PRINTS.add(new double[]{p.field_70165_t + CosmeticPlacement.worldX(placement, p.field_70761_aq) + Math.cos(yaw) * side,
                    p.func_174813_aQ().field_72338_b + 0.012D + placement.y,
                    p.field_70161_v + CosmeticPlacement.worldZ(placement, p.field_70761_aq) + Math.sin(yaw) * side,
                    p.field_70177_z, now, left ? 1.0 : 0.0, placement.size});
            if (PRINTS.size() > MAX) PRINTS.remove(0);
            lastX = p.field_70165_t;
            lastZ = p.field_70161_v;
        }
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!(moon ? ShopCosmetics.equipped("moon-steps") : CosmeticView.flag(ON, ON.on())) || PRINTS.isEmpty() || mc.field_71439_g == null) return;
        RenderManager rm = mc.func_175598_ae();
        long now = System.currentTimeMillis();
        int style = CosmeticView.index(STYLE);

        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
        GlStateManager.func_179098_w();
        EffectArt.bind();
        GlStateManager.func_179140_f(); GlStateManager.func_179129_p();
        GlStateManager.func_179147_l(); GlStateManager.func_179132_a(false);
        // Moon prints and styles 1 and 2 share one blend function; the remaining styles use
        // another.
        if (moon || style == 1 || style == 2) GlStateManager.func_179112_b(770, 1); else GlStateManager.func_179120_a(770, 771, 1, 0);
        Tessellator tes = Tessellator.func_178181_a(); WorldRenderer w = tes.func_178180_c();
        w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        for (int i = 0; i < PRINTS.size(); i++) {
            double[] pr = PRINTS.get(i);
            float age = (now - (long) pr[4]) / (float) LIFE;
            // Prints stay fully opaque for the first 60 % of LIFE and then fade linearly: at age
            // 0.8, a = 0.2 / 0.4 = 0.5.
            float a = Math.min(1f, (1f - age) / 0.4f);
            int c = moon ? moonColor(pr[5] > 0) : color(style, i, now);
            float alpha = (moon ? 0.75f : style == 0 ? 0.45f : style == 3 ? 0.8f : 0.7f) * a;
            step(w, pr[0], pr[1], pr[2], Math.toRadians(pr[3]), c, alpha, moon, pr[6]);
        }
        tes.func_78381_a();
        GlStateManager.func_179112_b(770, 771);
        GlStateManager.func_179132_a(true); GlStateManager.func_179084_k();
        GlStateManager.func_179089_o(); GlStateManager.func_179098_w();
        GlStateManager.func_179145_e(); GlStateManager.func_179121_F();
    }

    private static final int SOLE = EffectArt.glyph("sole");
    private static final int MOON_GLOW = EffectArt.glyph("magic");
    private static final int MOON_SPARK = EffectArt.glyph("spark");

    /**
     * Left and right moon prints get different tints, chosen from the stored foot flag.
     */
    static int moonColor(boolean left) { return left ? 0xA7F1F4 : 0xCBB5FF; }

    static void step(WorldRenderer world, double x, double y, double z, double yaw, int color, float alpha, boolean moon) {
        step(world, x, y, z, yaw, color, alpha, moon, 1.0);
    }

    /**
     * (sx, sz) is the yaw direction and (fx, fz) is its perpendicular, both scaled, so the sole
     * quad spans 0.15 and 0.22 of scale along them. Moon prints add a glow quad and a small spark
     * shifted 0.21 sideways. Each layer is raised by a tiny extra y so the stacked quads stay
     * apart.
     */
    static void step(WorldRenderer world, double x, double y, double z, double yaw, int color,
            float alpha, boolean moon, double scale) {
        double sx = Math.cos(yaw) * scale, sz = Math.sin(yaw) * scale;
        double fx = -sz, fz = sx;
        if (moon) {
            EffectArt.quad(world, MOON_GLOW, x, y, z, sx * .26, 0, sz * .26, fx * .32, 0, fz * .32,
                    color, alpha * .27f);
            EffectArt.quad(world, MOON_SPARK, x + fx * .21, y + .002, z + fz * .21,
                    sx * .071, 0, sz * .071, fx * .071, 0, fz * .071, 0xEAF9FF, alpha * .82f);
        }
        EffectArt.quad(world, SOLE, x, y + .001, z, sx * .15, 0, sz * .15,
                fx * .22, 0, fz * .22, color, alpha);
    }

    /**
     * A non-negative custom wardrobe colour overrides every style. Style 2 spreads hue by 0.04 per
     * print index and cycles it every 4 seconds unless reduced motion is on: index 5 at 1000 ms
     * into the cycle gives 0.2 + 0.25 = 0.45. Results are masked to 24-bit RGB.
     */
    private static int color(int style, int i, long now) {
        int own = Wardrobe.customColor("footprints");
        if (own >= 0) return own;
        switch (style) {
            case 0: return 0x2A2118;
            case 1: return CosmeticView.accent() & 0xFFFFFF;
            case 2: return Color.HSBtoRGB((i * 0.04f + (Accessibility.REDUCE_MOTION.on() ? 0f : (now % 4000L) / 4000f)) % 1f, 0.8f, 1f) & 0xFFFFFF;
            default: return 0xF4F8FF;
        }
    }
}
