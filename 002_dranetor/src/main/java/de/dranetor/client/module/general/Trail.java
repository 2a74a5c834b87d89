/*
 * Draws a trail of small textured particles behind the local player. onTick spawns particles into
 * a TrailPool while the player moves horizontally at a plausible speed, choosing position, type,
 * colour and placement offset. onRender draws every live pool slot as a camera-facing quad. The
 * shop cosmetic star-trail replaces the chosen type with star type 11, and switching between the
 * two or changing world clears the pool. TYPE, GLYPHS and COLORS share one index, 0 to 10.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Feine lokale Partikel-Spur hinter der eigenen Figur. */
public final class Trail extends Module {
    /**
     * Hidden setting that stores the enabled state through bindEnabled().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    public static final ModeSetting TYPE = new ModeSetting("type", "Partikel",
            new String[] {"Herzen", "Flammen", "Noten", "Magie", "Funken", "Regenbogen",
                    "Schnee", "Wolken", "Smaragde", "Wasser", "Portal"}, "Funken");
    static final SliderSetting AMOUNT = new SliderSetting("amount", "Menge", 1, 5, 1, 2);
    private static final String[] GLYPHS = {
        "heart", "flame", "note", "magic", "spark", "rainbow",
        "snow", "cloud", "emerald", "water", "portal"};
    // Farbe je Partikelart (Regenbogen wird stattdessen berechnet)
    private static final int[] COLORS = {
        0xffaac9, 0xffb46d, 0xc7b3f2, 0xc7b3f2, 0xf9d797,
        0xffffff, 0xd4f2ff, 0xddeaf2, 0x9de3bc, 0x9ed9f2,
        0xc4a0e8};
    /**
     * Sprite ids per type, filled in the static block from GLYPHS.
     */
    private static final int[] SPRITES = new int[GLYPHS.length];
    private static final int STAR_GLYPH = EffectArt.glyph("spark");
    private static final int STAR_GLOW = EffectArt.glyph("magic");
    /** Sternfarben, reihum vergeben. */
    private static final int[] STAR_COLORS = {0xffdc92, 0xadebff, 0xd7bcff};

    static {
        for (int i = 0; i < SPRITES.length; i++) SPRITES[i] = EffectArt.glyph(GLYPHS[i]);
    }

    /**
     * Particle slots written by onTick and read by onRender.
     */
    private final TrailPool pool = new TrailPool();
    /**
     * World the pool's particles belong to; a different world clears the pool.
     */
    private Object world;
    /**
     * Increments per spawned particle and seeds its scatter, height and colour, so spawns vary
     * without random numbers.
     */
    private int sequence;
    private boolean stars;

    public Trail() {
        super("trail", "Partikel-Spur", "Feine lokale Partikel hinter deiner Figur",
                Category.KOSMETIK);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TYPE);
        add(AMOUNT.desc("Partikel pro Tick"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = mc.field_71439_g;
        boolean premium = ShopCosmetics.equipped("star-trail");
        // Switching between the star and the normal trail discards existing particles.
        if (stars != premium) { pool.clear(); stars = premium; }
        // Any blocking condition clears the pool and records the current world, so particles never
        // carry over into another world.
        if (world != mc.field_71441_e || !(stars || CosmeticView.flag(ON, ON.on())) || p == null
                || p.func_82150_aj() || p.func_175149_v()
                || Accessibility.REDUCE_MOTION.on()) { pool.clear(); world = mc.field_71441_e; return; }
        // Im Pausenmenü bleiben die Partikel stehen
        if (mc.func_147113_T()) return;
        // Aging happens before the movement check, so particles keep fading while the player
        // stands still.
        pool.tick();
        double dx = p.field_70165_t - p.field_70169_q;
        double dz = p.field_70161_v - p.field_70166_s;
        double d = dx * dx + dz * dz;
        // Squared horizontal movement this tick: particles spawn only between 0.03 and 4 units per
        // tick.
        if (d < 0.0009 || d > 16) return;
        int n = TrailPool.emission(mc.field_71474_y.field_74362_aa,
                (int) CosmeticView.number(AMOUNT, AMOUNT.value()), p.field_70173_aa);
        // 11 is the star type, one past the last TYPE index; sprite() handles it separately.
        int type = stars ? 11 : CosmeticView.index(TYPE);
        CosmeticPlacement.Values placement = CosmeticPlacement.value(stars
                ? CosmeticPlacement.shopKey("star-trail") : CosmeticPlacement.baseKey("trail"));
        for (int j = 0; j < n; j++) {
            int k = sequence++;
            // k*37 % 101 lies in 0..100, giving an offset of -0.175..0.175; for k = 3, 111 % 101 =
            // 10 and (0.10 - 0.5) * 0.35 = -0.14.
            double side = ((k * 37 % 101) / 100.0 - 0.5) * 0.35;  // seitlicher Streuweg
            double len = Math.sqrt(d);
            // The spawn point is 60 % of this tick's step behind the player, shifted sideways
            // along the unit perpendicular (-dz, dx)/len; len is non-zero because d >= 0.0009.
            double x = p.field_70165_t - dx * 0.6 - dz / len * side;
            double z = p.field_70161_v - dz * 0.6 + dx / len * side;
            // Stars cycle three fixed colours; the rainbow type steps the hue by 0.037 per
            // particle at saturation 0.4; every other type uses COLORS.
            int color = stars ? starColor(k)
                    : type == 5 ? Color.HSBtoRGB((k * 0.037f) % 1, 0.4f, 1) : COLORS[type];
            int own = Wardrobe.customColor("trail");
            // A wardrobe colour of 0 or more overrides every type except stars.
            if (!stars && own >= 0) color = own;
            // Height is 0.12 plus (k*17 % 29)/100, so 0.12 to 0.40; k = 3 gives 51 % 29 = 22, so
            // 0.34 above the player's y.
            pool.add(x + CosmeticPlacement.worldX(placement, p.field_70761_aq),
                    p.field_70163_u + 0.12 + (k * 17 % 29) / 100.0 + placement.y,
                    z + CosmeticPlacement.worldZ(placement, p.field_70761_aq), type, color, k,
                    placement.size);
        }
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Same enable test as onTick, so nothing is drawn once the source that spawned the
        // particles is off.
        if (!(stars ? ShopCosmetics.equipped("star-trail") : CosmeticView.flag(ON, ON.on()))
                || pool.count() == 0 || world != mc.field_71441_e
                || mc.field_71439_g == null || Accessibility.REDUCE_MOTION.on()) return;
        RenderManager rm = mc.func_175598_ae();
        double yaw = Math.toRadians(rm.field_78735_i);
        double pitch = Math.toRadians(rm.field_78732_j);
        // The camera right vector (cos yaw, 0, sin yaw) and the up vector built from yaw and pitch
        // make each quad face the viewer.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double ux = -Math.sin(yaw) * Math.sin(pitch), uy = Math.cos(pitch),
                uz = Math.cos(yaw) * Math.sin(pitch);
        // State pushed here is restored in finally, even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        GL11.glPushMatrix();
        try {
            // Moves the origin so the world coordinates stored in the pool are drawn relative to
            // the render manager's position.
            GL11.glTranslated(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Partikel schreiben keine Tiefe
            GL11.glDepthMask(false);
            EffectArt.bind();
            Tessellator t = Tessellator.func_178181_a();
            WorldRenderer w = t.func_178180_c();
            // Mode 7 is GL_QUADS; all particles go into one batch that is drawn once after the
            // loop.
            w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
            // Scans all 256 slots; a life of 0 or less marks a free slot.
            for (int i = 0; i < 256; i++) {
                if (pool.life[i] <= 0) continue;
                // Age in seconds, interpolated with partialTicks at 20 ticks per second.
                float age = (pool.age[i] + e.partialTicks) / 20f;
                // Alpha is the product of a fade-in over the first 0.14 s and a fade-out over the
                // last 7 ticks of life.
                float a = EmoteAnimation.smooth(age / 0.14f)
                        * EmoteAnimation.smooth((pool.life[i] - e.partialTicks) / 7f);
                // Clouds (type 7) start larger. Every type grows 12 % per second and rises 0.12
                // units per second, scaled by its placement size.
                double size = (pool.type[i] == 7 ? 0.22 : 0.16) * (1 + age * 0.12) * pool.size[i];
                sprite(w, pool.type[i], pool.x[i], pool.y[i] + age * 0.12, pool.z[i],
                        rx * size, rz * size, ux * size, uy * size, uz * size, pool.color[i],
                        a * 0.78f);
            }
            t.func_78381_a();
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    static int starColor(int sequence) {
        // floorMod keeps the index in 0..2 even once the sequence counter overflows to negative.
        return STAR_COLORS[Math.floorMod(sequence, STAR_COLORS.length)];
    }

    static void sprite(WorldRenderer world, int type, double x, double y, double z,
            double rx, double rz, double ux, double uy, double uz, int color, float alpha) {
        // A star is drawn as a faint glow quad at 1.8 times size and 28 % alpha, then the star
        // glyph at 1.25 times size on top.
        if (type == 11) {
            EffectArt.quad(world, STAR_GLOW, x, y, z, rx * 1.8, 0, rz * 1.8,
                    ux * 1.8, uy * 1.8, uz * 1.8, color, alpha * 0.28f);
            EffectArt.quad(world, STAR_GLYPH, x, y, z, rx * 1.25, 0, rz * 1.25,
                    ux * 1.25, uy * 1.25, uz * 1.25, color, alpha);
        } else EffectArt.quad(world, SPRITES[type], x, y, z, rx, 0, rz, ux, uy, uz, color, alpha);
    }
}
