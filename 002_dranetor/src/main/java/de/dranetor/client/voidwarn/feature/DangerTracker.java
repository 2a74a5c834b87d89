package de.dranetor.client.voidwarn.feature;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.voidwarn.VoidWarnungMod;
import de.dranetor.client.voidwarn.config.ModConfig;
import de.dranetor.client.voidwarn.util.GameContext;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.PlayerCapabilities;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Tracks, per horizontal direction, whether a hit from that side would knock the
 * player into the void. Directions with a visible enemy nearby are upgraded from a
 * plain edge marker to a yellow or red warning.
 *
 * <p>A cheap pre-filter skips all simulation when no empty column lies within
 * {@code SCAN} blocks of the player.
 *
 * <p>Results are computed every second client tick on the main thread.
 */
public final class DangerTracker {

    /** Warning level for one direction: edge marker, catchable (yellow) or lethal (red). */
    public enum Level { NONE, EDGE, YELLOW, RED }

    /**
     * Sixteen directions, 22.5° apart.
     */
    public static final int DIRS = 16;

    /** Unit vector for each direction index (shared with the renderer). */
    public static final double[] DIR_X = new double[DIRS];
    public static final double[] DIR_Z = new double[DIRS];

    static {
        for (int i = 0; i < DIRS; i++) {
            // Steps of π/8: index 0 is +X, 4 is +Z, 8 is −X and 12 is −Z.
            double a = i * (Math.PI / (DIRS / 2));
            DIR_X[i] = Math.cos(a);
            DIR_Z[i] = Math.sin(a);
        }
    }

    // Normal melee hit impulse.
    private static final double NORMAL_H = 0.40, NORMAL_V = 0.40;
    // Sprint-hit impulse. Tested as the per-direction EDGE marker.
    private static final double SPRINT_H = 0.90, SPRINT_V = 0.50;
    // Air control passed to the simulation when deciding yellow vs. red.
    private static final double AIR_CONTROL = 0.02;

    // Blocks scanned outward per direction for an empty column.
    private static final int SCAN = 7;
    // Recompute every 2 ticks (10/s).
    private static final long SOUND_COOLDOWN_MS = 3000;
    private static final int INTERVAL = 2;

    // /voidwarn test preview length.
    private static final long TEST_MS = 3000;

    private static final DangerTracker INSTANCE = new DangerTracker();

    private final KnockbackSimulator sim = new KnockbackSimulator();

    /**
     * Holds the published result, replaced in full at the end of compute(). The renderer holds
     * this same array.
     */
    private final Level[] dirLevel = new Level[DIRS];

    /** Strongest level over all directions. */
    private Level level = Level.NONE;
    /** The current trajectory already ends in the void. */
    private boolean falling;

    /** Scratch buffer for the current pass. */
    private final Level[] work = new Level[DIRS];

    private int tickCounter;
    private long lastSoundMs;
    /** Deadline of the {@code /voidwarn test} preview (0 = none). */
    private long testUntilMs;
    private boolean errorLogged;

    private DangerTracker() {
        Arrays.fill(dirLevel, Level.NONE);
        Arrays.fill(work, Level.NONE);
    }

    public static DangerTracker get() {
        return INSTANCE;
    }

    /** Strongest level over all directions (overlay text / HUD). */
    public Level getLevel() { return level; }

    /** Per-direction levels (crosshair indicator). Read-only by convention. */
    public Level[] getDirLevels() { return dirLevel; }

    /** Whether the current trajectory leads into the void. */
    public boolean isFalling() { return falling; }

    /** {@code /voidwarn test} preview is running. */
    public boolean isTestActive() { return System.currentTimeMillis() < testUntilMs; }

    /** {@code /voidwarn test}: red indicator for 3 s with a sample ping. */
    public void startTest() {
        // Until this deadline the preview replaces update(); compute() does not run meanwhile.
        testUntilMs = System.currentTimeMillis() + TEST_MS;
        if (ModConfig.sound) playWarnSound();
        // Pre-arm the throttle so the preview cannot stack with another pass.
        lastSoundMs = System.currentTimeMillis();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Runs on every second END phase. After int overflow the counter goes negative, but the
        // remainder is then 0 or −1, so the rhythm holds.
        if (++tickCounter % INTERVAL != 0) return;
        try {
            update();
        } catch (Throwable t) {
            // Never let a simulation error crash the client loop; report once, then stay quiet.
            if (!errorLogged) {
                // The flag is never reset, so only the first error is ever logged.
                errorLogged = true;
                VoidWarnungMod.LOG.error("Fehler in der Void-Berechnung", t);
            }
            clear();
        }
    }

    private void update() {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP me = mc.field_71439_g;
        World world = mc.field_71441_e;
        if (me == null || world == null) {
            // Without a player or world, old warnings are cleared so nothing stale stays on
            // screen.
            clear();
            return;
        }

        // /voidwarn test: fake red warning behind you, flanked by edge marks.
        if (isTestActive()) {
            Arrays.fill(dirLevel, Level.NONE);
            // At yaw 0, (sin, −cos) = (0, −1), which dirIndex maps to 12 (−Z).
            double yaw = Math.toRadians(me.field_70177_z);
            int back = dirIndex(Math.sin(yaw), -Math.cos(yaw));
            dirLevel[back] = Level.RED;
            dirLevel[wrap(back - 1)] = Level.EDGE;
            dirLevel[wrap(back + 1)] = Level.EDGE;
            // The preview bypasses isActive, so it shows even when the warning is disabled or
            // outside Bedwars.
            level = Level.RED;
            falling = false;
            return;
        }

        // Any inactive state clears the result, so nothing from the last pass stays visible.
        if (!isActive(mc, me)) {
            clear();
            return;
        }
        compute(mc, me, world);
    }

    /** Main on/off, bedwars restriction, and "not actually able to fall" checks. */
    private static boolean isActive(Minecraft mc, EntityPlayerSP me) {
        if (!ModConfig.enabled) return false;
        if (ModConfig.onlyInBedwars && !GameContext.isBedwars(mc)) return false;
        PlayerCapabilities caps = me.field_71075_bZ;
        return !caps.field_75098_d
                && !me.func_175149_v()
                && !caps.field_75100_b   // flying
                && !me.field_70128_L
                && me.func_110143_aJ() > 0.0F
                && me.field_70154_o == null;
    }

    private void compute(Minecraft mc, EntityPlayerSP me, World world) {
        sim.beginPass();
        // work starts as all NONE, so directions skipped below report NONE.
        Arrays.fill(work, Level.NONE);
        boolean newFalling = false;

        // Pre-filter: skip all simulation unless an empty column lies nearby.
        if (voidNearby(world, me)) {
            // The warning level scales the hit impulse: 0 widens it, 2 narrows it.
            double scale = ModConfig.level == 0 ? 1.15 : ModConfig.level == 2 ? 0.9 : 1.0;

            // Already knocked or falling: check whether the current trajectory ends in the void.
            if (!me.field_70122_E && (me.field_70737_aN > 0 || me.field_70143_R > 3.0F)) {
                // Simulated only when the condition above holds; otherwise falling stays false for
                // this pass.
                if (sim.simulateCurrent(world, me, AIR_CONTROL) == KnockbackSimulator.Result.VOID) {
                    newFalling = true;
                }
            }

            // Visible enemies within range mark the directions they could hit us from.
            boolean[] threat = new boolean[DIRS];
            double range = ModConfig.enemyRange;
            List<EntityPlayer> players = world.field_73010_i;
            int n = players.size();
            for (int k = 0; k < n; k++) {
                EntityPlayer p = players.get(k);
                if (!(p instanceof EntityOtherPlayerMP)) continue; // own entity etc.
                if (me.func_70032_d(p) > range) continue;           // too far away
                if (!isRelevantEnemy(me, p)) continue;
                // Allow ±1 direction around the exact bearing.
                double dx = me.field_70165_t - p.field_70165_t, dz = me.field_70161_v - p.field_70161_v;
                if (dx * dx + dz * dz < 0.0001) continue; // no usable direction
                // dx and dz point from the enemy to me, the way its hit would push. So d indexes
                // the same push direction that simulateHit uses.
                int d = dirIndex(dx, dz);
                threat[d] = true;
                // For example, d = 0 also marks 1 and 15.
                threat[wrap(d + 1)] = true;
                threat[wrap(d - 1)] = true;
            }

            for (int d = 0; d < DIRS; d++) {
                // Edge marker: a scaled sprint hit from this direction ends in the void.
                boolean edge = sim.simulateHit(world, me, DIR_X[d], DIR_Z[d],
                        SPRINT_H * scale, SPRINT_V, 0.0) == KnockbackSimulator.Result.VOID;
                // Directions that are not even an edge skip the threat simulation.
                if (!edge) continue;
                work[d] = Level.EDGE;
                if (threat[d]) {
                    // A normal hit even with air control ends in the void: lethal.
                    boolean lethal = sim.simulateHit(world, me, DIR_X[d], DIR_Z[d],
                            NORMAL_H * scale, NORMAL_V, AIR_CONTROL) == KnockbackSimulator.Result.VOID;
                    // Level 0 makes every threatened edge red. Level 1 makes it yellow unless the
                    // hit is lethal. Level 2 turns only lethal edges red.
                    if (lethal || ModConfig.level == 0) work[d] = Level.RED;
                    else if (ModConfig.level == 1) work[d] = Level.YELLOW;
                    // level 2: a non-lethal threat stays EDGE.
                }
            }
        }

        // Falling alone already counts as red.
        Level newLevel = newFalling ? Level.RED : Level.NONE;
        for (int d = 0; d < DIRS; d++) {
            // Plain edges only count when they are shown without enemies.
            if (work[d] == Level.EDGE && !ModConfig.warnWithoutEnemies) work[d] = Level.NONE;
            // Relies on the enum order NONE < EDGE < YELLOW < RED; reordering Level changes the
            // result.
            if (work[d].ordinal() > newLevel.ordinal()) newLevel = work[d];
        }

        // Ping when red starts or falling begins, throttled by the cooldown.
        if ((newLevel == Level.RED && level != Level.RED) || (newFalling && !falling)) {
            if (ModConfig.sound) {
                long now = System.currentTimeMillis();
                // The cooldown is shared with startTest, so at most one ping plays per 3000 ms.
                if (now - lastSoundMs >= SOUND_COOLDOWN_MS) {
                    lastSoundMs = now;
                    playWarnSound();
                }
            }
        }

        level = newLevel;
        falling = newFalling;
        // Copy into the same array instance the getter hands out.
        System.arraycopy(work, 0, dirLevel, 0, DIRS);
    }

    /** Whether any empty column is within {@code SCAN} blocks in any direction. */
    private boolean voidNearby(World world, EntityPlayerSP me) {
        int px = MathHelper.func_76128_c(me.field_70165_t);
        int pz = MathHelper.func_76128_c(me.field_70161_v);
        for (int d = 0; d < DIRS; d++) {
            for (int r = 1; r <= SCAN; r++) {
                // Up to 16 × 7 = 112 column checks, returning on the first empty one. For example,
                // direction 1 at r = 7 offsets by round(6.47) = 6 and round(2.68) = 3 blocks.
                if (sim.emptyColumn(world, px + (int) Math.round(DIR_X[d] * r),
                        pz + (int) Math.round(DIR_Z[d] * r))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Counts as a potential attacker: alive, awake, not spectating, not teammate/NPC, visible. */
    private static boolean isRelevantEnemy(EntityPlayerSP me, EntityPlayer p) {
        if (p.field_70128_L || p.func_110143_aJ() <= 0.0F || p.func_175149_v() || p.func_70608_bn()) return false;
        Minecraft mc = Minecraft.func_71410_x();
        if (Bedwars.isTeammate(mc, p) || GameContext.isNpc(p)) return false;
        return Visibility.canSee(mc, p, 32.0);
    }

    /** Binned direction (0–15) for horizontal offset (dx,dz); 0 = +X (east). */
    public static int dirIndex(double dx, double dz) {
        double angle = Math.atan2(dz, dx); // [-π, π]
        // Bins of 22.5° with rounding, so each bin is centered on its direction; −π and π both
        // give 8.
        return wrap((int) Math.round(angle / (Math.PI / (DIRS / 2))));
    }

    static int wrap(int d) {
        // The double modulo wraps negative values too: wrap(−1) = 15 and wrap(16) = 0.
        return ((d % DIRS) + DIRS) % DIRS;
    }

    private void clear() {
        level = Level.NONE;
        falling = false;
        Arrays.fill(dirLevel, Level.NONE);
    }

    /** Note-block pling at high pitch. */
    private static void playWarnSound() {
        Minecraft.func_71410_x().func_147118_V().func_147682_a(
                PositionedSoundRecord.func_147674_a(new ResourceLocation("note.pling"), 2.0F));
    }
}
