/*
 * Renders a small companion model that floats beside the local player and trails them smoothly. At
 * the end of each client tick, onTick moves a shared static position toward a point beside the
 * player and keeps the previous tick's position and yaw. onRender blends those previous and
 * current values by the frame's partial tick, so the pet moves smoothly between ticks. Drawing
 * goes from draw to drawModel, which builds each pet from shaded boxes through boxT, eyes and tq.
 * The tick must place the pet before anything renders, because onRender returns while placed is
 * false.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Pets extends Module {
    /**
     * Hidden toggle whose getter and setter are bound as the module's enabled state in init.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * Option indices match the cases in drawModel: 0 (default), then 1 to 7 in this order. Index 4
     * is also the only kind that emits flame particles in onTick.
     */
    public static final ModeSetting PET = new ModeSetting("pet", "Begleiter",
            new String[] {"Würfel-Bot", "Biene", "Geist", "Slime", "Feuerseele", "Enderauge",
                    "Mini-Drache", "Pinguin"},
            "Würfel-Bot");

    /**
     * Written only by onTick and read by onRender: p* is the current smoothed position, l* the
     * value from the tick before, used for interpolation.
     */
    private static double px, py, pz, lx, ly, lz;
    private static float yaw, lyaw;
    private static boolean placed;
    /**
     * Tracked so that a different player object forces a snap in onTick instead of a glide from
     * the old position.
     */
    private static net.minecraft.entity.player.EntityPlayer followedPlayer;

    public Pets() {
        super("pets", "Begleiter", "Begleiter über deiner Schulter (mit Ascend-Spielern teilbar)", Category.KOSMETIK);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(PET);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = mc.field_71439_g;
        // The pet is cleared when the cosmetic flag is off and no Ascy companion applies, or when
        // there is no player. Clearing placed makes the next active tick snap to the target
        // instead of sliding in.
        if ((!CosmeticView.flag(ON, ON.on()) && (!AscyIngame.active() || ShopCosmetics.hasCompanion())) || p == null) {
            placed = false;
            followedPlayer = null;
            return;
        }
        // The target sits 0.75 back along the angle and 0.45 to the side. With a = 0 this gives tx
        // = x - 0.75 and tz = z - 0.45; with a = 90 degrees it gives tx = x + 0.45 and tz = z -
        // 0.75. It is 1.75 above the player.
        double a = Math.toRadians(p.field_70761_aq);
        double tx = p.field_70165_t - Math.cos(a) * 0.75 + Math.sin(a) * 0.45;
        double tz = p.field_70161_v - Math.sin(a) * 0.75 - Math.cos(a) * 0.45;
        double ty = p.field_70163_u + 1.75;
        // Saves this tick's starting values before moving, so onRender can interpolate from them
        // to the new ones.
        lx = px;
        ly = py;
        lz = pz;
        lyaw = yaw;
        // The pet glides only if it is already placed, follows the same player and is no more than
        // 12 away in summed axis distance (for example 5 + 4 + 4 = 13 snaps). Each glide tick
        // closes 18% of the gap, so a gap of 1.0 becomes 0.82.
        if (placed && followedPlayer == p && !(Math.abs(px - tx) + Math.abs(py - ty) + Math.abs(pz - tz) > 12)) {
            px += (tx - px) * 0.18;
            py += (ty - py) * 0.18;
            pz += (tz - pz) * 0.18;
        } else {
            px = tx;
            py = ty;
            pz = tz;
            placed = true;
            followedPlayer = p;
            // On a snap the previous values are set equal to the new ones, so the first rendered
            // frame does not smear from a stale position.
            lx = px;
            ly = py;
            lz = pz;
            yaw = lyaw = p.field_70759_as;
        }
        // Turns 20% of the way toward the player's angle each tick, using the difference as
        // returned by the MathHelper call.
        yaw += net.minecraft.util.MathHelper.func_76142_g(p.field_70759_as - yaw) * 0.2f;
        // Flames appear only for the fire pet, only with reduced motion off, only every third
        // value of the player counter and not when that view setting is 0.
        if (CosmeticView.index(PET) == 4 && !Accessibility.REDUCE_MOTION.on()
                && p.field_70173_aa % 3 == 0
                && mc.field_71474_y.field_74320_O != 0) {
            mc.field_71441_e.func_175688_a(EnumParticleTypes.FLAME, px, py - 0.1, pz, 0, 0.01, 0);
        }
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // True when an Ascy companion is drawn in place of the selected pet; it both allows
        // rendering with the cosmetic flag off and picks the draw branch below.
        boolean ascy = AscyIngame.active() && !ShopCosmetics.hasCompanion();
        if ((!CosmeticView.flag(ON, ON.on()) && !ascy) || !placed || mc.field_71439_g == null || mc.field_71439_g.func_82150_aj()
                || mc.field_71474_y.field_74320_O == 0) {
            return;
        }
        net.minecraft.client.renderer.entity.RenderManager rm = mc.func_175598_ae();
        float pt = e.partialTicks;
        // Interpolates between the last two tick positions and makes the result relative to the
        // render manager offsets. With lx = 10, px = 11 and pt = 0.5, this gives 10.5 minus the
        // offset.
        double x = lx + (px - lx) * pt - rm.field_78730_l;
        double y = ly + (py - ly) * pt - rm.field_78731_m;
        double z = lz + (pz - lz) * pt - rm.field_78728_n;
        // Dividing the tick count plus the partial tick by 20 turns it into a smooth time value
        // for bobbing and animation.
        float t = (mc.field_71439_g.field_70173_aa + pt) / 20.0f;
        GlStateManager.func_179094_E();
        // A vertical bob of up to 0.06 is added unless reduced motion is on.
        GlStateManager.func_179137_b(x, y + (Accessibility.REDUCE_MOTION.on() ? 0 : Math.sin(t * 2.2) * 0.06), z);
        // The yaw is interpolated like the position and negated, so the model turns with the
        // player.
        GlStateManager.func_179114_b(-(lyaw + (yaw - lyaw) * pt), 0, 1, 0);
        if (ascy) {
            AscyIngame.draw(t);
        } else {
            // Placement adjustments for the "pets" key are applied only to the player's own pet,
            // not to the Ascy model.
            CosmeticPlacement.Values placement = CosmeticPlacement.value(CosmeticPlacement.baseKey("pets"));
            CosmeticPlacement.transform(placement, 0.0D, 0.0D, 0.0D);
            draw(CosmeticView.index(PET), t);
        }
        GlStateManager.func_179121_F();
    }

    /** Draws a pet model at 1.6x scale; animation is frozen when reduced motion is on. */
    public static void draw(int kind, float t) {
        GlStateManager.func_179094_E();
        // The finally block restores the state even if drawing throws, so the stack pushed above
        // stays balanced.
        try {
            GlStateManager.func_179152_a(1.6f, 1.6f, 1.6f);
            drawModel(kind, Accessibility.REDUCE_MOTION.on() ? 0 : t);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private static void drawModel(int kind, float t) {
        // A custom companion registered for the selected option name takes over; if it draws, none
        // of the built-in geometry below is emitted.
        if (kind >= 0 && kind < PET.options.length
                && CustomCosmetics.drawCompanion(PET.options[kind], t)) {
            return;
        }
        GlStateManager.func_179098_w();
        Minecraft.func_71410_x().func_110434_K().func_110577_a(CosmeticTextures.pixel());
        if (kind == 3) {
            // The slime hops with hop = |sin(t * 3.2)|. At hop = 0 it is squashed to a scale of
            // 1.12, 0.88, 1.12 on the ground; at hop = 1 it is raised by 0.12 and stretched to 1,
            // 1.08, 1.
            float hop = Math.abs((float) Math.sin(t * 3.2));
            GlStateManager.func_179109_b(0, hop * 0.12f, 0);
            GlStateManager.func_179152_a(1 + (1 - hop) * 0.12f, 0.88f + hop * 0.2f, 1 + (1 - hop) * 0.12f);
        } else {
            // Every other kind wobbles instead, by up to 8 degrees about Z and 6 degrees about X,
            // at unrelated rates so the motion does not repeat quickly.
            GlStateManager.func_179114_b((float) Math.sin(t * 1.7) * 8, 0, 0, 1);
            GlStateManager.func_179114_b((float) Math.sin(t * 1.3 + 1) * 6, 1, 0, 0);
        }
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179147_l();
        GlStateManager.func_179126_j();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer w = tes.func_178180_c();
        w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        // A fast shared flutter with an amplitude of 0.08, used only by the bee's wings.
        float flap = (float) Math.sin(t * 25f) * 0.08f;
        switch (kind) {
            case 1: { // bee: buzzing wings
                boxT(w, -0.13, -0.10, -0.16, 0.13, 0.10, 0.16, 0xFFFFC928); // body
                boxT(w, -0.135, -0.105, -0.05, 0.135, 0.105, 0.0, 0xFF2B2118); // stripe
                boxT(w, -0.135, -0.105, -0.15, 0.135, 0.105, -0.1, 0xFF2B2118); // stripe
                eyes(w, 0.16, 0.02, 0xFF1A1A1A);
                boxT(w, -0.20, 0.10, -0.04, -0.02, 0.11 + flap, 0.08, 0xAAE3F2FD); // wing
                boxT(w, 0.02, 0.10, -0.04, 0.20, 0.11 + flap, 0.08, 0xAAE3F2FD); // wing
                boxT(w, -0.01, -0.02, -0.22, 0.01, 0.0, -0.16, 0xFF2B2118); // stinger
                break;
            }
            case 2: { // ghost: floaty wisps
                boxT(w, -0.13, -0.08, -0.12, 0.13, 0.16, 0.12, 0xC8F5F5F5);
                // Four lobes, each 0.065 wide, span -0.13 to 0.13. Each bobs by up to 0.02 with a
                // phase offset of i, which gives the wave.
                for (int i = 0; i < 4; i++) { // wavy skirt lobes
                    double xo = -0.13 + i * 0.065;
                    double dy = Math.sin(t * 4f + i) * 0.02;
                    boxT(w, xo, -0.16 + dy, -0.12, xo + 0.065, -0.08, 0.12, 0xB4F5F5F5);
                }
                eyes(w, 0.121, 0.06, 0xFF212121);
                boxT(w, -0.03, -0.02, 0.121, 0.03, 0.02, 0.122, 0xFF212121); // o mouth
                break;
            }
            case 3: { // slime: bouncy green cube
                boxT(w, -0.08, -0.08, -0.08, 0.08, 0.08, 0.08, 0xFF3E8E2F);
                boxT(w, -0.15, -0.15, -0.15, 0.15, 0.15, 0.15, 0x9970C94F); // glossy shell
                eyes(w, 0.151, 0.04, 0xFF1B3A12);
                break;
            }
            case 4: { // fire spirit: orbiting embers
                boxT(w, -0.06, -0.06, -0.06, 0.06, 0.06, 0.06, 0xFFFFF59D);
                boxT(w, -0.10, -0.10, -0.10, 0.10, 0.10, 0.10, 0x99FF9800);
                for (int i = 0; i < 4; i++) {
                    // Four embers are spaced 90 degrees apart on a radius of 0.2, each bobbing on
                    // its own phase.
                    double a = t * 3f + i * Math.PI / 2;
                    double cx = Math.cos(a) * 0.2, cz = Math.sin(a) * 0.2, cy = Math.sin(t * 5f + i) * 0.05;
                    boxT(w, cx - 0.035, cy - 0.035, cz - 0.035, cx + 0.035, cy + 0.035, cz + 0.035, 0xDDFF5722);
                }
                break;
            }
            case 5: { // eye of ender: with little orbiting motes
                boxT(w, -0.12, -0.12, -0.12, 0.12, 0.12, 0.12, 0xFF1B5E20);
                boxT(w, -0.10, -0.10, 0.121, 0.10, 0.10, 0.122, 0xFF66BB6A); // iris
                boxT(w, -0.04, -0.04, 0.123, 0.04, 0.04, 0.124, 0xFF0D0D0D); // pupil (drawn last)
                for (int i = 0; i < 3; i++) {
                    // Three motes sit 120 degrees apart on a radius of 0.22 and circle the
                    // opposite way to the embers because t is negated.
                    double a = -t * 2f + i * Math.PI * 2 / 3;
                    double cx = Math.cos(a) * 0.22, cz = Math.sin(a) * 0.22;
                    boxT(w, cx - 0.02, -0.02, cz - 0.02, cx + 0.02, 0.02, cz + 0.02, 0xFFAB47BC);
                }
                break;
            }
            case 6: { // mini dragon: winged flyer
                boxT(w, -0.09, -0.08, -0.14, 0.09, 0.08, 0.10, 0xFF7E57C2); // body
                boxT(w, -0.07, -0.02, 0.10, 0.07, 0.11, 0.23, 0xFF9575CD); // head
                boxT(w, -0.05, -0.02, 0.23, 0.05, 0.05, 0.29, 0xFF9575CD); // snout
                eyes(w, 0.231, 0.05, 0xFFFFEB3B);
                boxT(w, -0.06, 0.11, 0.13, -0.035, 0.17, 0.16, 0xFFEDE7F6); // horn
                boxT(w, 0.035, 0.11, 0.13, 0.06, 0.17, 0.16, 0xFFEDE7F6); // horn
                boxT(w, -0.06, -0.085, -0.10, 0.06, -0.075, 0.06, 0xFFD1C4E9); // belly
                double wf = Math.sin(t * 9f) * 0.07;
                boxT(w, -0.30, 0.06 + wf, -0.08, -0.09, 0.075 + wf, 0.06, 0xCC5E35B1); // wing
                boxT(w, 0.09, 0.06 + wf, -0.08, 0.30, 0.075 + wf, 0.06, 0xCC5E35B1); // wing
                // The tail segments shrink (half-width 0.045, 0.033, 0.021) and step back 0.07
                // each, from z = -0.14. Their sideways sway grows with i, up to 0.09 on the last
                // segment.
                for (int i = 0; i < 3; i++) { // wavy tail
                    double sz = 0.045 - i * 0.012;
                    double z = -0.14 - i * 0.07;
                    double x = Math.sin(t * 3f - i) * 0.03 * (i + 1);
                    boxT(w, x - sz, -0.04 - i * 0.02, z - 0.07, x + sz, -0.04 - i * 0.02 + sz * 1.6, z, 0xFF7E57C2);
                }
                break;
            }
            case 7: { // arctic penguin: waddling flippers
                boxT(w, -0.11, -0.14, -0.10, 0.11, 0.14, 0.10, 0xFF263238); // body
                boxT(w, -0.08, -0.13, 0.101, 0.08, 0.08, 0.102, 0xFFF5F5F5); // belly
                boxT(w, -0.09, 0.14, -0.08, 0.09, 0.27, 0.09, 0xFF263238); // head
                boxT(w, -0.06, 0.15, 0.091, 0.06, 0.24, 0.092, 0xFFF5F5F5); // face
                eyes(w, 0.093, 0.19, 0xFF111111);
                boxT(w, -0.025, 0.16, 0.09, 0.025, 0.19, 0.15, 0xFFFF9800); // beak
                // The two flippers use opposite signs of the same offset, so one rises while the
                // other falls.
                double fl = Math.sin(t * 5f) * 0.04;
                boxT(w, -0.14, -0.06 + fl, -0.04, -0.11, 0.10 + fl, 0.04, 0xFF37474F); // flipper
                boxT(w, 0.11, -0.06 - fl, -0.04, 0.14, 0.10 - fl, 0.04, 0xFF37474F); // flipper
                boxT(w, -0.08, -0.16, 0.0, -0.02, -0.14, 0.09, 0xFFFF9800); // foot
                boxT(w, 0.02, -0.16, 0.0, 0.08, -0.14, 0.09, 0xFFFF9800); // foot
                break;
            }
            default: { // cube bot with antenna
                boxT(w, -0.13, -0.13, -0.13, 0.13, 0.13, 0.13, 0xFF90A4AE);
                boxT(w, -0.10, -0.06, 0.131, 0.10, 0.08, 0.132, 0xFF263238); // face screen
                // When the integer part of t * 2 is a multiple of 7, the eyes take the screen
                // colour and vanish, which gives a short blink.
                eyes(w, 0.133, 0.01, ((int) (t * 2) % 7) == 0 ? 0xFF263238 : 0xFF4DD0E1); // blink
                boxT(w, -0.01, 0.13, -0.01, 0.01, 0.24, 0.01, 0xFF607D8B); // stem
                boxT(w, -0.03, 0.24, -0.03, 0.03, 0.29, 0.03, 0xFFFF5252); // antenna tip
                break;
            }
        }
        // The quads collected by the switch are drawn here in one batch. The later calls undo the
        // state changes made above and reset the colour to opaque white for whatever draws next.
        tes.func_78381_a();
        GlStateManager.func_179089_o();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Two 0.04 by 0.045 eye boxes, mirrored about x = 0, only 0.001 deep, placed at the given
     * depth and height.
     */
    private static void eyes(WorldRenderer w, double z, double y, int c) {
        boxT(w, -0.075, y, z, -0.035, y + 0.045, z + 0.001, c);
        boxT(w, 0.035, y, z, 0.075, y + 0.045, z + 0.001, c);
    }

    /**
     * Emits the six faces of an axis-aligned box. The top keeps the full colour, the two Z faces
     * use 0.92, the X faces 0.82 and the bottom 0.6, so the box reads as lit from above without
     * real lighting.
     */
    static void boxT(WorldRenderer w, double x0, double y0, double z0, double x1, double y1, double z1, int c) {
        int top = c, side = shade(c, 0.82f), front = shade(c, 0.92f), bottom = shade(c, 0.6f);
        tq(w, new double[] {x0, y1, z0}, new double[] {x1, y1, z0}, new double[] {x1, y1, z1}, new double[] {x0, y1, z1}, top);
        tq(w, new double[] {x0, y0, z0}, new double[] {x0, y0, z1}, new double[] {x1, y0, z1}, new double[] {x1, y0, z0}, bottom);
        tq(w, new double[] {x0, y0, z1}, new double[] {x0, y1, z1}, new double[] {x1, y1, z1}, new double[] {x1, y0, z1}, front);
        tq(w, new double[] {x0, y0, z0}, new double[] {x1, y0, z0}, new double[] {x1, y1, z0}, new double[] {x0, y1, z0}, front);
        tq(w, new double[] {x0, y0, z0}, new double[] {x0, y1, z0}, new double[] {x0, y1, z1}, new double[] {x0, y0, z1}, side);
        tq(w, new double[] {x1, y0, z0}, new double[] {x1, y0, z1}, new double[] {x1, y1, z1}, new double[] {x1, y1, z0}, side);
    }

    /**
     * Same faces and shading as boxT, but each quad goes through CosmeticModules.quad instead of
     * tq.
     */
    static void box(WorldRenderer w, double x0, double y0, double z0, double x1, double y1, double z1, int c) {
        int top = c, side = shade(c, 0.82f), front = shade(c, 0.92f), bottom = shade(c, 0.6f);
        CosmeticModules.quad(w, new double[] {x0, y1, z0}, new double[] {x1, y1, z0}, new double[] {x1, y1, z1}, new double[] {x0, y1, z1}, top);
        CosmeticModules.quad(w, new double[] {x0, y0, z0}, new double[] {x0, y0, z1}, new double[] {x1, y0, z1}, new double[] {x1, y0, z0}, bottom);
        CosmeticModules.quad(w, new double[] {x0, y0, z1}, new double[] {x0, y1, z1}, new double[] {x1, y1, z1}, new double[] {x1, y0, z1}, front);
        CosmeticModules.quad(w, new double[] {x0, y0, z0}, new double[] {x1, y0, z0}, new double[] {x1, y1, z0}, new double[] {x0, y1, z0}, front);
        CosmeticModules.quad(w, new double[] {x0, y0, z0}, new double[] {x0, y1, z0}, new double[] {x0, y1, z1}, new double[] {x0, y0, z1}, side);
        CosmeticModules.quad(w, new double[] {x1, y0, z0}, new double[] {x1, y0, z1}, new double[] {x1, y1, z1}, new double[] {x1, y1, z0}, side);
    }

    private static void tq(WorldRenderer w, double[] a, double[] b, double[] c, double[] d, int argb) {
        // Splits ARGB into 0 to 1 floats. The alpha uses an unsigned shift, so 0xAA becomes about
        // 0.67.
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, bl = (argb & 0xFF) / 255f, al = ((argb >>> 24) & 0xFF) / 255f;
        double[][] v = {a, b, c, d};
        // Each quad maps the full 0 to 1 texture range onto its corners, over the single pixel
        // texture bound in drawModel.
        double[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            w.func_181662_b(v[i][0], v[i][1], v[i][2]).func_181673_a(uv[i][0], uv[i][1]).func_181666_a(r, g, bl, al).func_181675_d();
        }
    }

    static int shade(int c, float f) {
        // Scales each RGB channel, truncating, and leaves alpha unchanged. For example, 0xFF90A4AE
        // at 0.6 becomes 0xFF566268 (144, 164 and 174 go to 86, 98 and 104).
        int r = (int) (((c >> 16) & 0xFF) * f), g = (int) (((c >> 8) & 0xFF) * f), b = (int) ((c & 0xFF) * f);
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
