/*
 * Draws a seconds-until-explosion label over each primed TNT that is in range and in line of
 * sight, and learns the real fuse length per server type from TNT that disappears. The code treats
 * the client's fuse counter as starting at 80. In multiplayer, remaining() therefore turns that
 * counter into an age and subtracts it from the expected fuse, which fuseTicks reads from LEARNED
 * or the defaults. onTick keeps SEEN records for all primed TNT. When one vanishes under the
 * conditions checked there, learn writes the observed fuse into LEARNED, and later labels use it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

public final class TntTimer extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting RANGE = new SliderSetting("range", "Reichweite", 8, 48, 4, 24);
    /**
     * Fuse in ticks assumed on Hypixel when nothing is learned; 52 ticks is 2.6 s.
     */
    static final int HYPIXEL_FUSE = 52;
    /**
     * Learned fuses, stored as text of the form hyp=N;other=M.
     */
    static final TextSetting LEARNED =
            (TextSetting) new TextSetting("fuseLearned", "Gelernte Zündzeit", "").maxLength(60).hidden();

    /** Vanilla fuse length the client counts down from. */
    private static final int CLIENT_FUSE = 80;

    /** entityId -> {firstSeenAge, lastAge, distance} */
    private static final Map<Integer, double[]> SEEN = new HashMap<>();

    public TntTimer() {
        super("tnttimer", "TNT-Countdown",
              "Sekunden bis zur Explosion über gezündetem TNT", Category.OPTIK);
    }

    @Override public String icon() { return "bolt"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(RANGE.suffix(" Blöcke").desc("Nur sichtbares TNT in dieser Entfernung"));
        add(LEARNED);
        // Shows both fuses in effect in seconds with a decimal comma, so 52 ticks appears as 2,60
        // s.
        add(new InfoSetting("fuseInfo", "Zündzeit",
                () -> Collections.singletonList("§7Hypixel: §f" + String.format(Locale.GERMANY,
                        "%.2f s", fuseTicks(true) / 20.0) + " §8· §7andere Server: §f"
                        + String.format(Locale.GERMANY, "%.2f s", fuseTicks(false) / 20.0)
                        + " §8(lernt an echten Explosionen)")));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent event) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71441_e == null || mc.field_71439_g == null
                || mc.field_71474_y.field_74319_N) return;
        RenderManager rm = mc.func_175598_ae();
        // Compared against squared distances, so no square root is needed.
        double max = RANGE.value() * RANGE.value();

        for (Entity e : mc.field_71441_e.field_72996_f) {
            if (!(e instanceof EntityTNTPrimed) || e.func_70068_e(mc.field_71439_g) > max
                    || !mc.field_71439_g.func_70685_l(e)) continue;
            EntityTNTPrimed tnt = (EntityTNTPrimed) e;
            // Partial ticks are subtracted so the label counts down smoothly between ticks, and
            // the clamp makes overdue TNT show 0.0s. For example, 32 ticks left shows 1.6s.
            float sec = Math.max(0, remaining(mc, tnt) - event.partialTicks) / 20f;
            // Red below 1 s, gold below 2 s, green otherwise.
            String col = sec < 1 ? "§c" : sec < 2 ? "§6" : "§a";
            // Interpolated between the previous and current tick positions and made relative to
            // the render origin. The y value is raised 1.4 blocks so the label sits above the
            // block.
            double x = tnt.field_70142_S + (tnt.field_70165_t - tnt.field_70142_S) * event.partialTicks - rm.field_78730_l;
            double y = tnt.field_70137_T + (tnt.field_70163_u - tnt.field_70137_T) * event.partialTicks - rm.field_78731_m + 1.4;
            double z = tnt.field_70136_U + (tnt.field_70161_v - tnt.field_70136_U) * event.partialTicks - rm.field_78728_n;
            label(mc, col + String.format(Locale.ROOT, "%.1f", sec) + "s", x, y, z);
        }
    }

    private static boolean hypixel(Minecraft mc) {
        // Hypixel is detected by the server address containing "hypixel" in any letter case. When
        // there is no server data, the server counts as another server.
        return mc.func_147104_D() != null && mc.func_147104_D().field_78845_b != null
                && mc.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
    }

    /** Fuse in ticks for one of the two servers, learned values override the defaults. */
    static int fuseTicks(boolean hypixel) {
        String key = hypixel ? "hyp=" : "other=";
        // The first part with the matching prefix and a valid number wins. An empty setting, or
        // one with only malformed entries, falls through to the default.
        for (String part : LEARNED.get().split(";"))
            if (part.startsWith(key))
                try { return Integer.parseInt(part.substring(key.length())); }
                catch (NumberFormatException ex) { /* broken entry — use default */ }
        return hypixel ? HYPIXEL_FUSE : CLIENT_FUSE;
    }

    /** Exact fuse remaining — directly from the server entity in singleplayer, else age-derived estimate. */
    private static float remaining(Minecraft mc, EntityTNTPrimed tnt) {
        // In singleplayer, the integrated server's copy of the same entity id holds the true fuse,
        // so no estimate is needed. If that copy isn't found, the estimate below is used.
        if (mc.func_71356_B() && mc.func_71401_C() != null) {
            WorldServer ws = mc.func_71401_C()
                    .func_71218_a(mc.field_71439_g.field_71093_bK);
            Entity s = ws == null ? null : ws.func_73045_a(tnt.func_145782_y());
            if (s instanceof EntityTNTPrimed) return ((EntityTNTPrimed) s).field_70516_a;
        }
        // Example on Hypixel: a client counter of 60 gives an age of 20, and 52 − 20 leaves 32
        // ticks, or 1.6 s. The result can be negative, and the caller clamps it.
        int age = CLIENT_FUSE - tnt.field_70516_a;        // client fuse ticks from age
        return fuseTicks(hypixel(mc)) - age;              // remaining of the expected fuse
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            // Records are dropped when there is no world, so ids from a previous world cannot be
            // matched to new TNT.
            SEEN.clear();
            return;
        }
        if (mc.func_147113_T()) return;

        // Ids present this tick; any record missing from this set is treated as removed.
        Set<Integer> alive = new HashSet<>();
        for (Entity en : mc.field_71441_e.field_72996_f) {
            if (!(en instanceof EntityTNTPrimed)) continue;
            EntityTNTPrimed t = (EntityTNTPrimed) en;
            alive.add(t.func_145782_y());
            double[] s = SEEN.get(t.func_145782_y());
            if (s == null)
                SEEN.put(t.func_145782_y(), s = new double[]{CLIENT_FUSE - t.field_70516_a, 0, 0});
            s[1] = CLIENT_FUSE - t.field_70516_a;
            s[2] = t.func_70032_d(mc.field_71439_g);
        }

        // TNT that vanished nearby after being seen from its spawn counts as exploded;
        // its last age gives the fuse length
        Iterator<Map.Entry<Integer, double[]>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, double[]> en = it.next();
            if (alive.contains(en.getKey())) continue;
            double[] s = en.getValue();
            it.remove();
            // Learns only when the TNT was first seen at age 2 or less, was within 40 blocks when
            // last seen, reached an age of 10 to 120 ticks, and the game is not singleplayer. One
            // tick is added because the final tick before removal is not observed, so a last age
            // of 51 learns 52.
            if (s[0] <= 2 && s[2] < 40 && s[1] >= 10 && s[1] <= 120 && !mc.func_71356_B())
                learn(hypixel(mc), (int) s[1] + 1);
        }
    }

    /** Stores the observed fuse per server; Hypixel and other servers are kept apart. */
    private static void learn(boolean hypixel, int ticks) {
        // Skips the write when the value equals the fuse already in effect.
        if (ticks == fuseTicks(hypixel)) return;
        // Both entries are rewritten so the other server type keeps its current value. For
        // example, learning 60 for other servers with nothing stored gives hyp=52;other=60.
        String other = "other=" + fuseTicks(false);
        String hyp = "hyp=" + fuseTicks(true);
        if (hypixel) hyp = "hyp=" + ticks; else other = "other=" + ticks;
        LEARNED.set(hyp + ";" + other);
    }

    private static void label(Minecraft mc, String text, double x, double y, double z) {
        FontRenderer fr = mc.field_71466_p;
        RenderManager rm = mc.func_175598_ae();
        // About 0.03 block per font pixel.
        float scale = 0.030000001f;
        // This matrix push is paired with the pop at the end, and the lighting and blend changes
        // below are reversed after drawing.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b((float) x, (float) y, (float) z);
        GL11.glNormal3f(0, 1, 0);
        // The yaw and pitch rotations from the render manager turn the text toward the camera; the
        // pitch is negated when field_74320_O is 2.
        GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0, 0);
        // Negative x and y scaling turns the text upright in world space, since font coordinates
        // grow downward.
        GlStateManager.func_179152_a(-scale, -scale, scale);
        GlStateManager.func_179140_f();          // no lighting on the label
        GlStateManager.func_179147_l();
        // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which give ordinary alpha
        // blending.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Shifted left by half its width so the text is centred over the TNT.
        Render.textGame(text, -Render.widthGame(text) / 2f, 0, Render.opaque(0xFFFFFFFF), true);
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179121_F();
    }
}
