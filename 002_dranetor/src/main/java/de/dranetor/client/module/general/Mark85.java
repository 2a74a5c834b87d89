/*
 * Builds a combat overlay for the local player during a Bedwars game: text tags for other players,
 * a damage-direction arc with a guessed attacker, a warning for the arrow or fireball that will
 * pass closest soonest, TNT countdowns, a void-fall banner with a rescue-slot hint, hit combo and
 * reach text, a kill stamp, and ring gauges that replace the built-in bars. The client tick
 * handler refreshes shared static state: combo, hurt time and angle, the chosen projectile and the
 * falling flag. The world-render handler projects TNT and that projectile to screen points, and
 * the overlay handler reads all of it and draws. Banners stack through a Y cursor that onOverlay
 * resets each frame before anything is drawn.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.setting.BoolSetting;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/**
 * MARK 85 combat HUD: threat tags on players, incoming-projectile and TNT
 * warnings, a void-fall alarm, hit/kill feedback and ring gauges for
 * health, armor and food.
 */
public final class Mark85 {

    /**
     * Each toggle gates one feature. HUD covers the red screen edges, the reticle, the gauges, the
     * badge and the hiding of the built-in bars. INCOMING and FALL are read in onTick rather than
     * at draw time, so turning them off clears their state on the next tick.
     */
    static final BoolSetting HUD = new BoolSetting("m85Hud", "MARK 85: Kampf-HUD", true);
    static final BoolSetting THREAT = new BoolSetting("m85Threat", "MARK 85: Bedrohungs-Analyse", true);
    static final BoolSetting INCOMING = new BoolSetting("m85Incoming", "MARK 85: Geschoss-Warnung", true);
    static final BoolSetting TNT = new BoolSetting("m85Tnt", "MARK 85: TNT-Zünder", true);
    static final BoolSetting HITS = new BoolSetting("m85Hits", "MARK 85: Treffer-Analyse", true);
    static final BoolSetting FALL = new BoolSetting("m85Fall", "MARK 85: Absturz-Alarm", true);
    static final BoolSetting KILLFX = new BoolSetting("m85Kill", "MARK 85: Kill-Bestätigung", true);

    /**
     * Opaque ARGB colours (top byte 0xFF) shared by the drawing helpers below.
     */
    private static final int RED = 0xFFF87171, GOLD = 0xFFFBBF24, HOT = 0xFFEF4444;

    /**
     * combo counts consecutive hits on players. onAttack raises it, and onTick sets it to 0
     * whenever the local player takes damage.
     */
    private static int combo;
    /**
     * lastHitAt and hurtAt hold System.currentTimeMillis values; onAttack compares them to tell
     * whether the player was hurt since the last hit.
     */
    private static long lastHitAt;
    private static long hurtAt;
    private static float lastReach;
    /**
     * hurtAngle is in degrees, wrapped to [-180, 180) relative to field_70177_z. It is NaN when no
     * direction could be read, which hides the arc in hits().
     */
    private static float hurtAngle;
    /**
     * The bed banner shows only while bedAlertAt is under 4500 ms old and bedAlert is non-empty.
     */
    static volatile long bedAlertAt;
    static volatile String bedAlert = "";
    private static String hurtBy = "";
    /**
     * Baseline for damage detection. It starts at 20 and is overwritten on every active tick.
     */
    private static float lastHealth = 20f;

    /**
     * Kill stamp state, set by onKill and shown for 2200 ms after killAt.
     */
    private static long killAt;
    private static String killName = "";
    private static boolean killFinal;

    /**
     * Master gate for every feature. JarvisUltra.on() must be true, both the player and the world
     * fields must be non-null, and Bedwars.inGame must report a game.
     */
    static boolean on() {
        Minecraft mc = Minecraft.func_71410_x();
        return JarvisUltra.on() && mc.field_71439_g != null && mc.field_71441_e != null && Bedwars.inGame(mc);
    }

    /** Picks the German or the English text. */
    private static String tr(String german, String english) {
        return Jarvis.tr(german, english);
    }

    // ── Threat analysis (tags above heads) ───────────────────────────────────

    /** Tags to show over {@code p}. */
    public static List<String> tags(EntityPlayer p) {
        // Always returns a fresh list, which is empty when the module or THREAT is off or p is
        // null.
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        if (!on() || !THREAT.on() || p == null || mc.field_71439_g == null) return out;
        ItemStack held = p.func_70694_bm();
        Item it = held == null ? null : held.func_77973_b();
        boolean aiming = aimsAtMe(mc, p);
        // Aim tags take the first match: the bow item, then the fireball item, then plain aiming,
        // but the plain tag only within 12 blocks. Held-item tags form a separate chain, so a
        // player can carry one tag of each kind.
        if (aiming && it == Items.field_151031_f) out.add("§h§l" + tr("BOGEN AUF DICH", "BOW ON YOU"));
        else if (aiming && it == Items.field_151059_bz) out.add("§h§l" + tr("FEUERBALL AUF DICH", "FIREBALL ON YOU"));
        else if (aiming && mc.field_71439_g.func_70032_d(p) < 12) {
            out.add("§h" + tr("ZIELT AUF DICH", "AIMING AT YOU"));
        }
        // The bow and fireball held tags apply only when not aiming, so a player aiming a bow gets
        // "BOW ON YOU" and not also "BOW".
        if (it == Items.field_151079_bi) out.add("§d" + tr("PERLE IN DER HAND", "PEARL IN HAND"));
        else if (it == Items.field_151031_f && !aiming) out.add("§e" + tr("BOGEN", "BOW"));
        else if (it == Items.field_151059_bz && !aiming) out.add("§6" + tr("FEUERBALL", "FIREBALL"));
        else if (it != null && Item.func_150898_a(net.minecraft.init.Blocks.field_150335_W) == it) {
            out.add("§h" + tr("TNT IN DER HAND", "TNT IN HAND"));
        }
        else if (it == Items.field_151153_ao) out.add("§6" + tr("GOLDAPFEL", "GOLDEN APPLE"));
        else if (it == Items.field_151048_u) out.add("§b" + tr("DIA-SCHWERT", "DIAMOND SWORD"));
        // Weak tag for health in (0, 6], rounded. Players at 0 get none; 5.4 shows as 5.
        if (p.func_110143_aJ() > 0 && p.func_110143_aJ() <= 6) {
            out.add("§g§l" + tr("SCHWACH", "WEAK") + " §f" + Math.round(p.func_110143_aJ()) + "❤");
        }
        // Bridging needs all three at once: the func_70093_af flag, field_70125_A above 60 and an
        // ItemBlock in hand.
        if (p.func_70093_af() && p.field_70125_A > 60 && it instanceof ItemBlock) {
            out.add("§e" + tr("BRÜCKT", "BRIDGING"));
        }
        return out;
    }

    /**
     * Tests whether p's look vector points at the local player. to is the unit vector from p's
     * position raised by func_70047_e to a point 1.0 above the local player's base. The dot
     * product of two unit vectors is the cosine of the angle between them.
     */
    private static boolean aimsAtMe(Minecraft mc, EntityPlayer p) {
        double dist = mc.field_71439_g.func_70032_d(p);
        // Distances outside [1, 50] never count, so overlapping and far players are ignored.
        if (dist > 50 || dist < 1) return false;
        Vec3 look = p.func_70676_i(1f);
        Vec3 to = new Vec3(mc.field_71439_g.field_70165_t - p.field_70165_t,
                mc.field_71439_g.field_70163_u + 1.0 - p.field_70163_u - p.func_70047_e(),
                mc.field_71439_g.field_70161_v - p.field_70161_v).func_72432_b();
        // Looser cone close up.
        double need = Math.cos(Math.toRadians(Math.max(2.5, 12 - dist * 0.25)));
        return look.func_72430_b(to) > need;
    }

    // ── Synthetic state for the debug preview ────────────────────────────────

    /** Lights up every MARK 85 element for a preview. */
    public static void debugSetup() {
        // Forces both switches on, then pushes the timestamps 60 s ahead so every time-window
        // check in onOverlay holds for about a minute.
        JarvisUltra.UNLOCKED.set(true);
        Jarvis.ON.set(true);
        long now = System.currentTimeMillis() + 60_000; // hold all states on
        combo = 3;
        lastReach = 2.87f;
        lastHitAt = now;
        hurtAt = now;
        hurtAngle = -70f;
        hurtBy = "DiamondDan";
        killAt = now;
        // While debugUntil is ahead, onOverlay draws the kill stamp at a fixed age of 900 ms.
        debugUntil = now;
        killName = "LegitLuca";
        killFinal = true;
        // This lands bedAlertAt 2 s in the future, so the bed banner stays up for about 6.5 s,
        // until now − bedAlertAt reaches 4500.
        bedAlertAt = now - 58_000;
        bedAlert = "NoobMaster69 · 6 Blöcke vom Bett";
    }

    /** Records a kill for the kill stamp. */
    static void onKill(String victim, boolean finalKill) {
        // Only stores the data; onOverlay shows the stamp for 2200 ms from killAt.
        killAt = System.currentTimeMillis();
        killName = victim;
        killFinal = finalKill;
    }

    // ── Attack + tick: combo / hurt / incoming / fall ────────────────────────

    @SubscribeEvent
    public void onAttack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
        // Counts only hits by the local player on another player while on().
        Minecraft mc = Minecraft.func_71410_x();
        if (e.entityPlayer != mc.field_71439_g || !(e.target instanceof EntityPlayer) || !on()) return;
        long now = System.currentTimeMillis();
        // The combo grows when the previous hit is under 1500 ms old and no damage was taken since
        // (hurtAt < lastHitAt); otherwise it restarts at 1. For example, hits at 0, 900 and 1800
        // ms give 1, 2, 3, and a further hit at 3400 ms gives 1.
        combo = (now - lastHitAt < 1500 && hurtAt < lastHitAt) ? combo + 1 : 1;
        lastHitAt = now;
        MovingObjectPosition mo = mc.field_71476_x;
        Vec3 eye = mc.field_71439_g.func_174824_e(1f);
        // Reach is measured from the eye position to the exact hit point when the crosshair target
        // is this entity. Otherwise it falls back to func_70032_d.
        lastReach = (mo != null && mo.field_72308_g == e.target && mo.field_72307_f != null)
                ? (float) eye.func_72438_d(mo.field_72307_f)
                : mc.field_71439_g.func_70032_d(e.target);
    }

    /**
     * Runs once per client tick, in the END phase, and refreshes the state that the render
     * handlers read.
     */
    @SubscribeEvent
    public void onTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END
                || mc.field_71439_g == null || mc.field_71441_e == null) return;
        // Clearing incoming and falling here stops their warnings from drawing after the module
        // turns off.
        if (!on()) {
            incoming = null;
            falling = false;
            return;
        }
        long now = System.currentTimeMillis();

        // Hurt direction + rough attacker (nearest player in the hit direction).
        float hp = mc.field_71439_g.func_110143_aJ();
        // A health drop of more than 0.4 since the previous tick, with field_70737_aN positive,
        // counts as a hit.
        if (hp < lastHealth - 0.4f && mc.field_71439_g.field_70737_aN > 0) {
            hurtAt = now;
            // After a hit, hurtAt is later than lastHitAt, so the next attack restarts the combo
            // at 1.
            combo = 0;
            double mx = mc.field_71439_g.field_70159_w, mz = mc.field_71439_g.field_70179_y;
            // The direction is read from horizontal motion: the source is taken as opposite the
            // motion vector. Squared speed must exceed 0.003, about 0.055 per tick; weaker motion
            // gives NaN and no attacker name.
            if (mx * mx + mz * mz > 0.003) {
                // atan2(-mz, -mx) is the angle of the reversed motion. Subtracting 90 puts it in
                // the same form attackerNear builds for player bearings, so the two can be
                // compared.
                double from = Math.toDegrees(Math.atan2(-mz, -mx)) - 90;
                hurtAngle = (float) wrap(from - mc.field_71439_g.field_70177_z);
                hurtBy = attackerNear(mc, from);
            } else {
                hurtAngle = Float.NaN;
                hurtBy = "";
            }
        }
        // Updated on every active tick, so each comparison is against the previous tick and
        // healing simply raises the baseline.
        lastHealth = hp;

        // Incoming projectiles (arrows + fireballs).
        if (INCOMING.on()) scanProjectiles(mc);
        else incoming = null;

        // Recomputed every tick, so the fall banner disappears on the first tick the fall
        // conditions stop holding.
        falling = FALL.on() && fallingIntoVoid(mc);
    }

    /**
     * Maps degrees into [-180, 180). Java's % keeps the sign of the dividend: -400 gives -40, and
     * 540 gives 180, then -180.
     */
    private static double wrap(double angle) {
        angle %= 360;
        if (angle >= 180) angle -= 360;
        if (angle < -180) angle += 360;
        return angle;
    }

    /**
     * Picks the closest other player within 6 blocks whose bearing from the local player lies
     * within 70° of fromYaw. Players for which func_82150_aj is true are skipped. The result is an
     * empty string when no player qualifies.
     */
    private static String attackerNear(Minecraft mc, double fromYaw) {
        String best = "";
        double bestD = 6.0;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.func_82150_aj()) continue;
            double d = mc.field_71439_g.func_70032_d(p);
            double yaw = Math.toDegrees(Math.atan2(p.field_70161_v - mc.field_71439_g.field_70161_v,
                    p.field_70165_t - mc.field_71439_g.field_70165_t)) - 90;
            if (d < bestD && Math.abs(wrap(yaw - fromYaw)) < 70) {
                bestD = d;
                best = p.func_70005_c_();
            }
        }
        return best;
    }

    /**
     * incoming and incomingSec are written in onTick and read by onWorld and onOverlay. tntMarks,
     * incomingMark and tntNearSec are rebuilt on each world render and drawn by the same frame's
     * overlay; tntNearSec −1 means no TNT within 5 blocks.
     */
    private static Entity incoming;
    private static float incomingSec;
    private static final List<float[]> tntMarks = new ArrayList<>(); // x,y,sec
    private static float[] incomingMark;
    private static float tntNearSec = -1;
    private static boolean falling;

    /**
     * Chooses, among the arrows and fireballs, the one that passes closest to the player earliest.
     * The result is left in incoming, or null if none passes close enough.
     */
    private static void scanProjectiles(Minecraft mc) {
        Vec3 eye = mc.field_71439_g.func_174824_e(1f);
        Vec3 look = mc.field_71439_g.func_70676_i(1f);
        Entity best = null;
        float bestT = 99;
        for (Entity en : mc.field_71441_e.field_72996_f) {
            boolean fireball = en instanceof EntityFireball;
            boolean arrow = en instanceof EntityArrow;
            if (!fireball && !arrow) continue;
            Entity shooter = fireball ? ((EntityFireball) en).field_70235_a
                    : ((EntityArrow) en).field_70250_c;
            // Projectiles whose recorded shooter is the local player are skipped.
            if (shooter == mc.field_71439_g) continue;
            // Velocity is the current position minus the previous-position fields, in blocks per
            // tick.
            double vx = en.field_70165_t - en.field_70169_q, vy = en.field_70163_u - en.field_70167_r,
                    vz = en.field_70161_v - en.field_70166_s;
            double v2 = vx * vx + vy * vy + vz * vz;
            // The threshold 0.04 on the squared speed means 0.2 blocks per tick.
            if (v2 < 0.04) continue; // barely moving
            // r is the offset from the projectile to a point using the eye's X and Z and a height
            // 1.0 above the player's base.
            double rx = en.field_70165_t - eye.field_72450_a, ry = en.field_70163_u - (mc.field_71439_g.field_70163_u + 1.0),
                    rz = en.field_70161_v - eye.field_72449_c;
            double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // A projectile is kept only if it is within 45 blocks, in front of the view and passes
            // func_70685_l. In front means the cosine between r and the look vector is at least
            // 0.45, roughly 63°.
            if (dist > 45 || (rx * look.field_72450_a + ry * look.field_72448_b + rz * look.field_72449_c) / dist < 0.45
                    || !mc.field_71439_g.func_70685_l(en)) continue;
            // Time of closest approach + miss distance.
            double t = -(rx * vx + ry * vy + rz * vz) / v2;
            if (t <= 0 || t > 50) continue;
            double cx = rx + vx * t, cy = ry + vy * t, cz = rz + vz * t;
            double miss = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // A projectile counts when it misses by under 3.0 blocks (fireball) or 1.6 (arrow);
            // the earliest arrival, in seconds, wins. For example, r = (10, 0, 0) and v = (−1, 0,
            // 0.1) give t = 9.9 ticks and a miss of about 0.99, so an arrow shows 0.495 s.
            if (miss < (fireball ? 3.0 : 1.6) && t / 20f < bestT) {
                bestT = (float) (t / 20f);
                best = en;
            }
        }
        // When nothing qualifies, incoming becomes null and incomingSec keeps its starting value
        // of 99.
        incoming = best;
        incomingSec = bestT;
    }

    /**
     * Returns false early when field_70122_E is set, vertical motion is above −0.45, field_70143_R
     * is under 2.5, or field_75100_b is true. Otherwise it scans every block in the player's
     * column from its Y down to 0. Any material other than Material.field_151579_a means something
     * will catch the fall.
     */
    private static boolean fallingIntoVoid(Minecraft mc) {
        if (mc.field_71439_g.field_70122_E || mc.field_71439_g.field_70181_x > -0.45
                || mc.field_71439_g.field_70143_R < 2.5 || mc.field_71439_g.field_71075_bZ.field_75100_b) return false;
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t), z = (int) Math.floor(mc.field_71439_g.field_70161_v);
        for (int y = (int) mc.field_71439_g.field_70163_u; y >= 0; y--) {
            if (mc.field_71441_e.func_180495_p(new net.minecraft.util.BlockPos(x, y, z))
                    .func_177230_c().func_149688_o() != Material.field_151579_a) return false;
        }
        return true; // void column below
    }

    // ── World: TNT countdown markers + projectile marker ─────────────────────

    @SubscribeEvent
    public void onWorld(net.minecraftforge.client.event.RenderWorldLastEvent e) {
        // Once past the PovCapture check, the per-frame marker state is reset before the on()
        // check, so a disabled module leaves nothing for the overlay to draw.
        if (PovCapture.cleanVisuals()) return;
        tntMarks.clear();
        incomingMark = null;
        tntNearSec = -1;
        Minecraft mc = Minecraft.func_71410_x();
        if (!on() || (!TNT.on() && incoming == null)) return;
        // The GL matrices and viewport are read here, during world rendering, so project() works
        // with the camera transform of this frame.
        model.clear();
        proj.clear();
        view.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, proj);
        GL11.glGetInteger(GL11.GL_VIEWPORT, view);
        RenderManager rm = mc.func_175598_ae();
        // The scale factor turns window pixels into the scaled units the overlay draws in.
        int sf = new ScaledResolution(mc).func_78325_e();
        float pt = e.partialTicks;
        if (TNT.on()) {
            for (Entity en : mc.field_71441_e.field_72996_f) {
                if (!(en instanceof EntityTNTPrimed)) continue;
                EntityTNTPrimed tnt = (EntityTNTPrimed) en;
                double d = mc.field_71439_g.func_70032_d(tnt);
                // TNT is considered within 20 blocks. Beyond 5 blocks it must also pass
                // func_70685_l.
                if (d > 20 || (d > 5 && !mc.field_71439_g.func_70685_l(tnt))) continue;
                // The fuse value less the partial tick, divided by 20, gives seconds. For example,
                // 37 with pt 0.5 gives 1.825 s.
                float sec = Math.max(0, tnt.field_70516_a - pt) / 20f;
                // Keeps the shortest fuse among TNT within 5 blocks; this drives the TNT banner.
                if (d < 5 && (tntNearSec < 0 || sec < tntNearSec)) tntNearSec = sec;
                // The tag is anchored 1.4 blocks above the TNT position, and entities that fail
                // projection get no tag.
                float[] s = project(mc, rm, tnt, pt, 1.4, sf);
                if (s != null) tntMarks.add(new float[]{s[0], s[1], sec});
            }
        }
        // Skipped when field_70128_L is set, so a removed projectile gets no marker.
        if (incoming != null && !incoming.field_70128_L) {
            incomingMark = project(mc, rm, incoming, pt, 0.2, sf);
        }
    }

    /**
     * Blends the entity position between field_70142_S/T/U and the current position by pt,
     * subtracts the RenderManager offsets and adds up. It then projects the point with the
     * matrices captured in onWorld. It returns null if gluProject fails or the depth lies outside
     * [0, 1]. GL window Y grows upward, so it is subtracted from mc.field_71440_d, and both
     * coordinates are divided by sf.
     */
    private float[] project(Minecraft mc, RenderManager rm, Entity en, float pt, double up, int sf) {
        double x = en.field_70142_S + (en.field_70165_t - en.field_70142_S) * pt - rm.field_78730_l;
        double y = en.field_70137_T + (en.field_70163_u - en.field_70137_T) * pt - rm.field_78731_m + up;
        double z = en.field_70136_U + (en.field_70161_v - en.field_70136_U) * pt - rm.field_78728_n;
        win.clear();
        if (!GLU.gluProject((float) x, (float) y, (float) z, model, proj, view, win)
                || win.get(2) < 0 || win.get(2) > 1) return null;
        return new float[]{win.get(0) / sf, (mc.field_71440_d - win.get(1)) / sf};
    }

    /**
     * Reused buffers; each is cleared before a fill, so reads start at position 0. They are
     * instance fields, so onWorld and project share them through the registered instance.
     */
    private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer proj = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer win = BufferUtils.createFloatBuffer(3);
    private final IntBuffer view = BufferUtils.createIntBuffer(16);

    // ── HUD ───────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onPre(RenderGameOverlayEvent.Pre e) {
        // Cancels the built-in bars only when HUD and on() both hold and field_74319_N is off;
        // otherwise the originals draw.
        if (!HUD.on() || !on() || Minecraft.func_71410_x().field_71474_y.field_74319_N) return;
        // Hide the vanilla health/armor/food/xp bars; the ring gauges replace them.
        switch (e.type) {
            case HEALTH: case ARMOR: case FOOD: case EXPERIENCE: case HEALTHMOUNT:
                e.setCanceled(true);
                break;
            default:
                break;
        }
    }

    private static long debugUntil;
    private static float nextBannerY;

    /**
     * LOW priority runs after the normal-priority handlers of this event, so these elements draw
     * over theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the ALL element type is handled, so the overlay draws once per frame. Nothing is
        // drawn while a JarvisScreen is open.
        if (e.type != RenderGameOverlayEvent.ElementType.ALL || !on()
                || mc.field_71474_y.field_74319_N || mc.field_71462_r instanceof de.dranetor.client.gui.JarvisScreen) return;
        float w = e.resolution.func_78326_a(), h = e.resolution.func_78328_b();
        long now = System.currentTimeMillis();
        // Draw in HUD mode, restoring the previous mode afterwards.
        boolean old = de.dranetor.client.gui.Render.hud;
        de.dranetor.client.gui.Render.hud = true;
        // The banner stack starts 16% down the screen on every frame.
        nextBannerY = h * 0.16f;
        try {
            if (HUD.on()) {
                lowHealth(mc, w, h, now);
                reticle(mc, w, h, now);
                gauges(mc, w, h, now);
                badge(w, h, now);
            }
            if (HITS.on()) hits(w, h, now);
            if (TNT.on()) tnt(w, h, now);
            if (incoming != null) incomingWarning(w, h, now);
            if (falling) fallWarning(mc, w, h, now);
            if (now - bedAlertAt < 4500 && !bedAlert.isEmpty()) {
                banner("bed", "§l" + tr("BETT IN GEFAHR", "BED UNDER ATTACK"), bedAlert);
            }
            // Runs after every banner() call of this frame, so the keep-alive times just written
            // are used.
            drawBanners(w, now);
            // The debug preview freezes the stamp at age 900 ms; otherwise the stamp ends 2200 ms
            // after the kill, when its fade-out reaches zero.
            if (KILLFX.on() && (now < debugUntil || now - killAt < 2200)) {
                killStamp(w, h, now < debugUntil ? 900 : now - killAt);
            }
        } finally {
            de.dranetor.client.gui.Render.hud = old;
            // Resets the GL colour so later drawing is not tinted by the last colour used here.
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Slot 0 holds health, 1 absorption, 2 armor and 3 food. NaN marks an empty slot, so the first
     * value snaps in without easing.
     */
    private static final float[] SMOOTH = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private static long smoothAt;

    /** Exponential ease toward the real value — HUD numbers slide, not snap.
     *  Time-based (dt since the last call), so the animation is framerate
     *  independent. */
    private static float smooth(int i, float v) {
        long now = System.nanoTime();
        // dt is computed once per frame (index 0 is always drawn first).
        if (i == 0) {
            // dt is capped at 0.1 s, so after a pause K is at most about 0.75. At 60 fps dt is
            // about 0.0167 and K about 0.21. The first call gives dt 0 and K 0.
            float dt = smoothAt == 0 ? 0 : Math.min(0.1f, (now - smoothAt) / 1_000_000_000f);
            smoothAt = now;
            SMOOTH_K = 1f - (float) Math.exp(-14f * dt);
        }
        // Each frame moves the shown value the fraction K toward v. For example, from 10 toward 20
        // with K 0.21 gives 12.1.
        SMOOTH[i] = Float.isNaN(SMOOTH[i]) ? v : SMOOTH[i] + (v - SMOOTH[i]) * SMOOTH_K;
        return SMOOTH[i];
    }

    /**
     * Starting at 1 means a slot updated before any index-0 call jumps straight to its value.
     */
    private static float SMOOTH_K = 1f;

    /** The pulsing red screen edges at 4 hearts or less. */
    private static void lowHealth(Minecraft mc, float w, float h, long now) {
        float hp = mc.field_71439_g.func_110143_aJ();
        if (hp > 8 || hp <= 0) return;
        // |sin|³ gives short peaks. With divisor 220 the beat repeats about every 691 ms (π·220);
        // with 380 about every 1194 ms.
        float beat = (float) Math.pow(Math.abs(Math.sin(now / (hp <= 4 ? 220.0 : 380.0))), 3);
        // Alpha ranges about 49 to 110 at critical health and 27 to 60 otherwise.
        int a = (int) ((hp <= 4 ? 110 : 60) * (0.45f + 0.55f * beat));
        float s = Math.min(w, h) * 0.18f;
        // Four bands, each 18% of the shorter screen side, fade from red at each edge to
        // transparent inward.
        de.dranetor.client.gui.Render.gradientV(0, 0, w, s, de.dranetor.client.gui.Render.withAlpha(HOT, a), 0);
        de.dranetor.client.gui.Render.gradientV(0, h - s, w, s, 0, de.dranetor.client.gui.Render.withAlpha(HOT, a));
        de.dranetor.client.gui.Render.gradientH(0, 0, s, h, de.dranetor.client.gui.Render.withAlpha(HOT, a), 0);
        de.dranetor.client.gui.Render.gradientH(w - s, 0, s, h, 0, de.dranetor.client.gui.Render.withAlpha(HOT, a));
        if (hp <= 4) {
            String t = "§l" + tr("KRITISCH", "CRITICAL");
            // The text alpha pulses from 140 up to 255 in step with the edges.
            de.dranetor.client.gui.Render.textScaled(t, w / 2 - de.dranetor.client.gui.Render.width(t) * 0.9f / 2,
                    h / 2 + 34, 0.9f, de.dranetor.client.gui.Render.withAlpha(HOT, (int) (140 + 115 * beat)), true);
        }
    }

    /** Crosshair: spinning MARK 85 reticle, enemy-lock variant showing the
     *  distance to the player you point at. */
    private static void reticle(Minecraft mc, float w, float h, long now) {
        // t is in seconds, wrapped every 100 s so the float stays precise.
        float cx = w / 2, cy = h / 2;
        float t = (now % 100_000) / 1000f;
        MovingObjectPosition mo = mc.field_71476_x;
        boolean enemy = false;
        float dist = 0;
        if (mo != null && mo.field_72308_g instanceof EntityPlayer && mo.field_72307_f != null) {
            // The target counts as an enemy when the own team is unknown ('?') or the team letters
            // differ.
            char mine = JarvisTactics.myTeam(), theirs = JarvisTactics.teamOf(mo.field_72308_g.func_70005_c_());
            enemy = mine == '?' || theirs != mine;
            dist = (float) mc.field_71439_g.func_174824_e(1f).func_72438_d(mo.field_72307_f);
        }
        int col = enemy ? HOT : de.dranetor.client.gui.Render.withAlpha(GOLD, 170);
        // Four rotating segment arcs instead of a cross.
        float r = enemy ? 9 : 11;
        for (int i = 0; i < 4; i++) {
            // Four 0.9-rad arcs a quarter turn apart. They spin at 3 rad/s on an enemy and 1.2
            // rad/s otherwise.
            float a0 = t * (enemy ? 3f : 1.2f) + i * (float) (Math.PI / 2);
            de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r, r + 1.2f, a0, a0 + 0.9f, col);
        }
        if (enemy) {
            // The distance from the eye to the exact hit point, with one decimal.
            String s = String.format(java.util.Locale.ROOT, "%.1fm", dist);
            de.dranetor.client.gui.Render.textScaled(s, cx + 14, cy - 3, 0.7f, HOT, true);
        }
    }

    /** The 2D face of the MARK 85 sight: two half-rings drawn as
     *  segmented arcs + the numbers that actually matter. */
    private static void gauges(Minecraft mc, float w, float h, long now) {
        EntityPlayer me = mc.field_71439_g;
        float cx = w / 2, cy = h / 2, r0 = 26, r1 = 29;
        // Health and absorption are smoothed, while the maximum health is used raw.
        float hp = smooth(0, me.func_110143_aJ()), max = me.func_110138_aP(), abs = smooth(1, me.func_110139_bj());
        // Health sits on the left arc from 125° to 235°, and armor and food on the right arc from
        // −55° to 55°.
        float lo = (float) Math.toRadians(125), hi = (float) Math.toRadians(235);
        float span = hi - lo;
        // Health ring: one segment per heart, gaps between them,
        // colour by state, absorption as a gold outer ring.
        de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r0, r1, lo, hi, 0x50000000);
        int hc = hp <= 6 ? HOT : hp <= 12 ? GOLD : 0xFF4ADE80;
        // One segment per two points of maximum health, rounded up: 20 gives 10 segments and 21
        // gives 11.
        int seg = (int) Math.ceil(max / 2f);
        for (int i = 0; i < seg; i++) {
            // Segments run from hi downward. The +0.025 rad shortens each one to leave a gap.
            float a0 = hi - span * i / seg, a1 = hi - span * (i + 1) / seg + 0.025f;
            // Fill is the part of this segment's 2 points that is present. For example, with hp
            // 7.3 segment 3 gets (7.3 − 6)/2 = 0.65, and segments 4 and up get 0.
            float fill = Math.max(0, Math.min(1, (hp - i * 2) / 2f));
            if (fill > 0) de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r0, r1,
                    a0 - (a0 - a1) * fill, a0, de.dranetor.client.gui.Render.withAlpha(hc, 230));
        }
        // Absorption is shown as a fraction of maximum health, capped at a full arc.
        if (abs > 0) de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r1 + 1, r1 + 2.5f,
                hi - span * Math.min(1, abs / max), hi, GOLD);
        // Armor + hunger ring on the opposite side.
        float rlo = (float) Math.toRadians(-55), rhi = (float) Math.toRadians(55);
        float rs = rhi - rlo;
        de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r0, r1, rlo, rhi, 0x50000000);
        // Armor and food are divided by 20 as their full scale.
        float armor = smooth(2, me.func_70658_aO()) / 20f;
        float food = smooth(3, me.func_71024_bL().func_75116_a()) / 20f;
        de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r0, r1, rhi - rs * armor, rhi, 0xE07DD3FC);
        de.dranetor.client.gui.JarvisScreen.arc(cx, cy, r0 - 3, r0 - 1.5f, rhi - rs * food, rhi,
                food < 0.35f ? 0xFFEF4444 : 0xC0F59E0B);
        // Numbers: readout bar under the rings + XP progress hairline.
        String l = "§c" + Math.round(hp) + (abs > 0 ? "§6+" + Math.round(abs) : "") + "❤";
        // The right-hand numbers use raw values, while the health text uses the smoothed, rounded
        // values.
        String rgt = "§b" + me.func_70658_aO() + "⛨ §6" + me.func_71024_bL().func_75116_a()
                + "✦" + (me.field_71068_ca > 0 ? " §g" + me.field_71068_ca + "XP" : "");
        float y = h - 34;
        de.dranetor.client.gui.Render.rounded(cx - 91, y - 2, 182, 11, 3, 0xA0100608);
        // The XP hairline is 182 wide times field_71106_cc, with at least 2% so it always shows.
        de.dranetor.client.gui.Render.rect(cx - 91, y + 8.5f, 182 * Math.max(0.02f, me.field_71106_cc),
                0.8f, 0xFF4ADE80);
        de.dranetor.client.gui.Render.text(l, cx - 87, y, 0xFFFFFFFF, true);
        de.dranetor.client.gui.Render.text(rgt, cx + 87 - de.dranetor.client.gui.Render.width(rgt), y, 0xFFFFFFFF, true);
        String mid = "§c§lMARK 85";
        de.dranetor.client.gui.Render.textScaled(mid, cx - de.dranetor.client.gui.Render.width(mid) * 0.7f / 2, y + 1, 0.7f,
                0xFFFFFFFF, true);
    }

    /** MARK 85 badge + blinking dot. */
    private static void badge(float w, float h, long now) {
        // The dot toggles every 500 ms.
        boolean blink = (now / 500) % 2 == 0;
        String s = "§c§lMARK 85 §r§7// §6" + tr("HAUSPARTY-PROTOKOLL", "HOUSE PARTY PROTOCOL");
        float x = w / 2 - de.dranetor.client.gui.Render.width(s) * 0.7f / 2;
        float by = h - 46;
        de.dranetor.client.gui.Render.textScaled(s, x, by, 0.7f, 0xFFFFFFFF, true);
        de.dranetor.client.gui.Render.circle(x - 5, by + 3.5f, 1.8f, blink ? HOT : de.dranetor.client.gui.Render.withAlpha(HOT, 60));
    }

    /** Combo + reach floating near centre, plus the hurt-direction arc. */
    private static void hits(float w, float h, long now) {
        float cx = w / 2, cy = h / 2;
        if (now - lastHitAt < 1800 && combo > 0) {
            // The text is fully visible for 1200 ms after the hit, then fades over 600 ms; at 1500
            // ms the alpha is 0.5.
            float a = 1f - Math.max(0, (now - lastHitAt - 1200) / 600f);
            String s = (combo >= 3 ? "§6§l" : "§f§l") + combo + " HIT" + (combo > 1 ? "S" : "")
                    + " §r§7" + String.format(Locale.ROOT, "%.2fm", lastReach);
            // Render.alpha is a global multiplier, so it is scaled for this text and put back
            // right after.
            float old = de.dranetor.client.gui.Render.alpha;
            de.dranetor.client.gui.Render.alpha = old * a;
            de.dranetor.client.gui.Render.textScaled(s, cx - de.dranetor.client.gui.Render.width(s) * 0.85f / 2, cy + 16, 0.85f, 0xFFFFFFFF, true);
            de.dranetor.client.gui.Render.alpha = old;
        }
        // The hurt arc fades linearly over 1100 ms. Subtracting 90° turns hurtAngle 0 into a point
        // straight above the centre; the preview's −70 lands up and to the left.
        if (now - hurtAt < 1100 && !Float.isNaN(hurtAngle)) {
            float a = Math.min(1, 1f - (now - hurtAt) / 1100f);
            double ang = Math.toRadians(hurtAngle - 90);
            de.dranetor.client.gui.JarvisScreen.arc(cx, cy, 36, 40, (float) ang - 0.35f, (float) ang + 0.35f,
                    de.dranetor.client.gui.Render.withAlpha(HOT, (int) (230 * a)));
            if (!hurtBy.isEmpty()) {
                // The attacker name sits 48 units out along the same direction as the arc.
                float tx = cx + (float) Math.cos(ang) * 48, ty = cy + (float) Math.sin(ang) * 48;
                de.dranetor.client.gui.Render.textScaled(hurtBy, tx - de.dranetor.client.gui.Render.width(hurtBy) * 0.7f / 2, ty - 3,
                        0.7f, de.dranetor.client.gui.Render.withAlpha(HOT, (int) (255 * a)), true);
            }
        }
    }

    /** TNT countdown tags + alert banner when one is close. */
    private static void tnt(float w, float h, long now) {
        for (float[] m : tntMarks) {
            float sec = m[2];
            // The tag is red under 1 s, gold under 2 s and white otherwise.
            int c = sec < 1 ? HOT : sec < 2 ? GOLD : 0xFFFFFFFF;
            String s = "§lTNT §r" + String.format(Locale.ROOT, "%.1f", sec);
            float tw = de.dranetor.client.gui.Render.width(s) * 0.8f;
            de.dranetor.client.gui.Render.rounded(m[0] - tw / 2 - 3, m[1] - 2, tw + 6, 10, 3, 0xB0100608);
            de.dranetor.client.gui.Render.textScaled(s, m[0] - tw / 2, m[1], 0.8f, c, true);
        }
        // The banner appears only when some TNT was within 5 blocks during this frame's world
        // pass.
        if (tntNearSec >= 0) {
            banner("tnt", "§lTNT " + String.format(Locale.ROOT, "%.1fs", tntNearSec),
                    tr("Weg vom TNT!", "Get away from the TNT!"));
        }
    }

    /** Warning banner + screen marker for an incoming projectile. */
    private static void incomingWarning(float w, float h, long now) {
        boolean fireball = incoming instanceof EntityFireball;
        String title = "§l⚠ " + (fireball ? tr("FEUERBALL", "FIREBALL") : tr("PFEIL", "ARROW"))
                + " " + String.format(Locale.ROOT, "%.1fs", incomingSec);
        banner("incoming", title,
                fireball ? tr("Ausweichen oder zurückschlagen", "Dodge or hit it back")
                        : tr("Ausweichen", "Dodge"));
        if (incomingMark != null) {
            float x = incomingMark[0], y = incomingMark[1];
            float pulse = (float) Math.abs(Math.sin(now / 120.0));
            // A pulsing ring, radius 6 to 9, drawn as a full 2π arc around the projected point.
            de.dranetor.client.gui.JarvisScreen.arc(x, y, 6 + pulse * 3, 7.5f + pulse * 3, 0, 6.2831855f, HOT);
            // Threat bearing line from your crosshair to the object.
            de.dranetor.client.gui.Render.line(w / 2, h / 2, x, y, 1, de.dranetor.client.gui.Render.withAlpha(HOT, 120));
        }
    }

    /** Fall warning names what the player can still grab. */
    private static void fallWarning(Minecraft mc, float w, float h, long now) {
        // A pearl takes priority over blocks; slots are shown 1-based.
        int pearl = slotOf(mc, Items.field_151079_bi);
        int blocks = blockSlot(mc);
        String hint = pearl >= 0 ? tr("Perle: Slot ", "Pearl: slot ") + (pearl + 1)
                : blocks >= 0 ? tr("Blöcke: Slot ", "Blocks: slot ") + (blocks + 1)
                : tr("Kein Rettungsmittel", "No rescue item");
        banner("fall", "§l" + tr("ABSTURZ", "FALLING INTO VOID"), hint);
    }

    /**
     * Returns the index of the first of the first nine entries of field_70462_a holding item, or
     * −1.
     */
    private static int slotOf(Minecraft mc, Item item) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = mc.field_71439_g.field_71071_by.field_70462_a[i];
            if (s != null && s.func_77973_b() == item) return i;
        }
        return -1;
    }

    /**
     * Like slotOf, but it accepts any ItemBlock except TNT, since TNT cannot serve as a rescue
     * block.
     */
    private static int blockSlot(Minecraft mc) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = mc.field_71439_g.field_71071_by.field_70462_a[i];
            if (s != null && s.func_77973_b() instanceof ItemBlock
                    && s.func_77973_b() != Item.func_150898_a(net.minecraft.init.Blocks.field_150335_W)) return i;
        }
        return -1;
    }

    /** FINAL KILL / ELIMINATED stamp with the victim's name. */
    private static void killStamp(float w, float h, long age) {
        // Over the first 180 ms the scale eases from 2.2 to 1.6. After 1600 ms the alpha falls to
        // 0 over 600 ms, reaching 0 at 2200 ms. At the preview age of 900 the scale is 1.6 at full
        // alpha.
        float in = Math.min(1, age / 180f);
        float out = age > 1600 ? 1f - (age - 1600) / 600f : 1f;
        float sc = 2.2f - 0.6f * in;
        String t = "§l" + (killFinal ? "FINAL KILL" : tr("ELIMINIERT", "ELIMINATED"));
        float old = de.dranetor.client.gui.Render.alpha;
        de.dranetor.client.gui.Render.alpha = old * Math.max(0, out);
        try {
            float y = h * 0.64f;
            de.dranetor.client.gui.Render.textScaled(t, w / 2 - de.dranetor.client.gui.Render.width(t) * sc / 2, y,
                    sc, killFinal ? GOLD : RED, true);
            // The streak suffix appears from a streak of 2.
            String sub = "§f" + killName + (JarvisUltra.streak >= 2 ? " §7· §6" + JarvisUltra.streak + "x " + tr("Serie", "streak") : "");
            de.dranetor.client.gui.Render.textScaled(sub, w / 2 - de.dranetor.client.gui.Render.width(sub) * 0.9f / 2,
                    y + 9 * sc + 3, 0.9f, 0xFFFFFFFF, true);
        } finally {
            de.dranetor.client.gui.Render.alpha = old;
        }
    }

    // ── Warning banners that slide in from the top — one slot per key,
    // eased in, held, faded out, stacked when several are live. ────────────

    private static final Map<String, Object[]> BANNERS = new LinkedHashMap<>(); // key → {title, sub, last, since}

    static {
        // Pre-filled so that banner() finds an entry; it must only be called with these four keys,
        // because it reads the entry without a null check.
        for (String k : new String[]{"incoming", "fall", "tnt", "bed"}) {
            BANNERS.put(k, new Object[]{"", "", 0L, 0L});
        }
    }

    /** Keep a warning banner alive this frame. */
    private static void banner(String key, String title, String sub) {
        Object[] b = BANNERS.get(key);
        long now = System.currentTimeMillis();
        // If more than 300 ms passed since the last keep-alive, the banner counts as new and
        // slides in again.
        if (now - (Long) b[2] > 300) b[3] = now; // new instance → slide in
        b[0] = title;
        b[1] = sub;
        b[2] = now;
    }

    private static void drawBanners(float w, long now) {
        for (Object[] b : BANNERS.values()) {
            long since = (Long) b[3], last = (Long) b[2];
            // Alpha is the lower of two values: the fade-in over 180 ms, and the fade-out that
            // starts 50 ms after the last keep-alive and lasts 250 ms. For example, 150 ms after
            // the last call it is 0.6. since 0 means the banner never started.
            float a = Math.min(Math.min(1, (now - since) / 180f), 1f - Math.max(0, now - last - 50) / 250f);
            if (a <= 0.01f || since == 0) continue;
            float slide = 1f - Math.min(1, (now - since) / 180f);
            // The banner starts 6 units higher and slides down to its slot over 180 ms.
            drawBanner(w, (String) b[0], (String) b[1], HOT, a, -6f * slide + 0f);
        }
    }

    private static void drawBanner(float w, String title, String sub, int col, float a, float dy) {
        float y = nextBannerY + dy;
        // The cursor advances by 31 times alpha, so banners below close the gap smoothly as one
        // fades out.
        nextBannerY += 31 * a; // stacks if several are live
        // The border lines pulse between 0.6 and 1.0 of full alpha.
        float pulse = 0.6f + 0.4f * (float) Math.abs(Math.sin(System.currentTimeMillis() / 160.0));
        // The width fits the wider of the title at scale 1.2 and the subtitle at 0.85, plus 24
        // units of padding.
        float tw = Math.max(de.dranetor.client.gui.Render.width(title) * 1.2f,
                de.dranetor.client.gui.Render.width(sub) * 0.85f) + 24;
        float old = de.dranetor.client.gui.Render.alpha;
        de.dranetor.client.gui.Render.alpha = old * a;
        try {
            de.dranetor.client.gui.Render.rounded(w / 2 - tw / 2, y - 4, tw, 26, 4, 0xC0140608);
            de.dranetor.client.gui.Render.rect(w / 2 - tw / 2, y - 4, tw, 1.2f,
                    de.dranetor.client.gui.Render.withAlpha(col, (int) (255 * pulse)));
            de.dranetor.client.gui.Render.rect(w / 2 - tw / 2, y + 20.8f, tw, 1.2f,
                    de.dranetor.client.gui.Render.withAlpha(col, (int) (255 * pulse)));
            de.dranetor.client.gui.Render.textScaled(title, w / 2 - de.dranetor.client.gui.Render.width(title) * 1.2f / 2,
                    y, 1.2f, col, true);
            de.dranetor.client.gui.Render.textScaled(sub, w / 2 - de.dranetor.client.gui.Render.width(sub) * 0.85f / 2,
                    y + 12, 0.85f, 0xFFFFFFFF, true);
        } finally {
            de.dranetor.client.gui.Render.alpha = old;
        }
    }
}
