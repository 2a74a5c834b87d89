/*
 * Runs one combat bot each tick, acting on an estimate of the opponent rather than the opponent
 * itself. run reads the target and resets the per-opponent memory when the target changes. It
 * packs the opponent's visible swing, block and bow-draw state into a cue bitmask for
 * CombatBehavior, which keeps the estimated position and the current mode and chooses movement and
 * attack pacing. From that estimate PartnerBrain aims, equips a sword, may block, and moves inside
 * the arena rectangle. It then drives Tactics, the wool clutch and, if present, ReplayNavigation
 * steering, and clicks last. The countdown fields carry state from tick to tick.
 */
package de.dranetor.client.module.general.fake;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;

/**
 * Sparring brain for a combat bot. One instance per bot, run once per tick.
 *
 * <p>The opponent's visible swing, block and bow-draw state is read as cues and
 * fed into {@link CombatBehavior}, which decides movement and attack timing.</p>
 */
public final class PartnerBrain implements Runnable {

    /** Tunable skill settings. */
    public static final class Profile {
        /**
         * Attacks are allowed up to reach + 0.35 blocks horizontally, and sword swaps up to reach
         * + 2.0: with 3.0 that is 3.35 and 5.0.
         */
        public volatile double reach = 3.0;
        /**
         * cps and cpsVar go to behavior.attack on every tick, which decides whether this tick
         * clicks.
         */
        public volatile double cps = 9.0;
        public volatile double cpsVar = 2.0;
        /** aim noise, degrees, re-drawn every 6 ticks */
        public volatile double aimErr = 4.0;
        /** maximum aim speed, degrees per tick */
        public volatile double turn = 35.0;
        /**
         * Converted to ticks at 50 ms each, rounded, before being passed to observe: 200 gives 4
         * ticks.
         */
        public volatile double reactMs = 200.0;
        /** strafe habit, passed to the combat behaviour */
        public volatile int strafe = 60;
        /** W-tap % chance after a landed hit */
        public volatile int wtap = 40;
        /** block-hit % chance after landing a hit or when defending */
        public volatile int blockhit = 20;
        /** crit % chance, passed to the tactics */
        public volatile int crit = 25;
        /** % chance to keep sprinting forward for a few ticks after a landed hit */
        public volatile int combo = 50;
        /** jump-reset % chance, passed to the tactics */
        public volatile int jumpReset = 30;
        /** % chance to place wool below when falling off the arena floor */
        public volatile int clutch = 50;
        /** block-placing % chance, passed to the tactics */
        public volatile int tactic = 45;
        /** strafe speed, passed to the combat behaviour */
        public volatile int strafeSpeed = 17;
    }

    /**
     * The style is passed to CombatBehavior; inside this class only DEFENSIVE differs, by doubling
     * the defend chance.
     */
    public enum Style { BALANCED, RUSH, COUNTER, DEFENSIVE }

    private final FakePlayer bot;
    private final Profile pf;
    private final Supplier<EntityPlayer> target;
    /**
     * The bounds feed outside and the clutch look target; area[4] is the floor height that clutch
     * compares against.
     */
    private final double[] area; // x0,x1,z0,z1,groundY

    private final Random rnd;
    private final Style style;
    private final CombatBehavior behavior;
    /**
     * Set only on replay terrain when a target exists at construction; used once by investigate on
     * the first target change, then cleared.
     */
    private double[] initialGoal;
    private EntityPlayer lastTarget;
    /**
     * Together with swingProgress this holds the previous tick's swing state, so one swing counts
     * once: at its start, or when its progress falls, meaning a new swing.
     */
    private boolean sawSwing;
    private int swingProgress;

    /**
     * ticks drives aim-noise redraws; comboLeft, wtapLeft, blockLeft and clutchCooldown count
     * down; lastHits is compared with a.hits to spot new hits.
     */
    private int ticks, comboLeft, wtapLeft, blockLeft, lastHits, clutchCooldown;

    /**
     * -1 means no slot is waiting to be restored; while it is 0 or more, equipWeapon and click
     * both hold off.
     */
    private int restoreSlot = -1;
    private float noiseYaw, noisePitch;

    /** accumulated aim error, degrees, for the debug log. */
    public double debugErrSum;
    /**
     * Only ticks with the real opponent within 6 blocks add a sample, so the mean error is
     * debugErrSum / debugErrN.
     */
    public int debugErrN;

    /** Tactical layer: jump reset, crits, block placing. */
    public final Tactics tactics;
    /** Terrain navigation; null unless replay terrain is used. */
    private final ReplayNavigation navigation;

    public PartnerBrain(FakePlayer bot, Profile pf, Supplier<EntityPlayer> target, double[] area) {
        this(bot, pf, target, area, false);
    }

    public PartnerBrain(FakePlayer bot, Profile pf, Supplier<EntityPlayer> target,
                        double[] area, boolean replayTerrain) {
        this(bot, pf, target, area, replayTerrain, Style.BALANCED, new Random());
    }

    public PartnerBrain(FakePlayer bot, Profile pf, Supplier<EntityPlayer> target,
                        double[] area, boolean replayTerrain, Style style, Random rnd) {
        this.bot = bot;
        this.pf = pf;
        this.style = style;
        this.rnd = rnd;
        this.behavior = new CombatBehavior(rnd, style);
        this.target = target;
        this.area = area;
        this.tactics = new Tactics(bot);
        // Without replay terrain navigation stays null, and run skips steering and treats every
        // tick as combat-safe.
        this.navigation = replayTerrain ? new ReplayNavigation(bot, area) : null;
        if (replayTerrain) {
            // no block breaking on replay terrain
            bot.actions.attackBlocks = false;
            EntityPlayer initial = target.get();
            if (initial != null) {
                initialGoal = new double[] {
                    initial.field_70165_t, initial.field_70163_u,
                    initial.field_70161_v, initial.field_70177_z
                };
            }
        }
    }

    /**
     * nextInt(100) yields 0 to 99, so 0 never succeeds, 100 always does, and 45 succeeds for 45 of
     * the 100 values.
     */
    private boolean chance(int percent) {
        return rnd.nextInt(100) < percent;
    }

    @Override
    public void run() {
        ticks++;
        ActionPack a = bot.actions;
        EntityPlayer t = target.get();
        // Clearing lastTarget makes a target that comes back count as new, so its memory is reset
        // again.
        if (t == null || t.field_70128_L || bot.func_110143_aJ() <= 0F) {
            a.stopAll();
            bot.func_71034_by();
            behavior.reset();
            lastTarget = null;
            return;
        }

        // new round or new opponent: combat memory begins unknown and hands empty
        if (t != lastTarget) {
            behavior.reset();
            lastTarget = t;
            sawSwing = false;
            if (initialGoal != null) {
                behavior.investigate(initialGoal);
                initialGoal = null;
            }
            blockLeft = 0;
            wtapLeft = 0;
            comboLeft = 0;
            // Syncing lastHits here stops hits landed on the previous opponent from starting a
            // combo, W-tap or block-hit.
            lastHits = a.hits;
            bot.func_71034_by();
            a.stop(ActionPack.Type.ATTACK);
        }
        // Runs before the unknown-position return, so countdowns and block release still advance
        // on ticks that return early.
        afterHit(a);

        boolean visible = bot.func_70685_l(t);
        // Example: sawSwing is true and progress drops from 0.5 to 0.1, so a new swing is reported
        // even though swinging never stopped.
        boolean swing = visible && t.field_82175_bq
            && (!sawSwing || t.field_110158_av < swingProgress);
        sawSwing = visible && t.field_82175_bq;
        swingProgress = t.field_110158_av;
        ItemStack attackerHeld = t.func_70694_bm();
        // Bits: 1 for a new swing, 2 for blocking, 4 for drawing a bow; a swing while drawing a
        // bow gives 5.
        int cues = (swing ? 1 : 0)
            | (t.func_70632_aY() ? 2 : 0)
            | (t.func_71039_bw() && attackerHeld != null
            && attackerHeld.func_77973_b() instanceof ItemBow ? 4 : 0);
        behavior.observe(visible, t.field_70165_t, t.field_70163_u, t.field_70161_v,
            t.field_70177_z, cues,
            (int) Math.round(pf.reactMs / 50.0));
        // Aim and click are skipped, but clutch still runs, so a falling bot can still place wool.
        if (!behavior.known) {
            // opponent position unknown: stand still sneaking, no attacks or jumps
            a.strafe = 0F;
            a.forward = 0F;
            a.sprint = false;
            a.sneak = true;
            a.stop(ActionPack.Type.ATTACK);
            a.stop(ActionPack.Type.JUMP);
            clutch(a);
            return;
        }
        // s is the behaviour's estimate and may differ from t's true position; dist is horizontal
        // only.
        double[] s = behavior.position;

        double dx = s[0] - bot.field_70165_t;
        double dz = s[2] - bot.field_70161_v;
        double dist = Math.sqrt(dx * dx + dz * dz);

        aim(s);
        // A swap needs both the live visibility check and the behaviour's own flag; on a swap tick
        // click gets visible = false, so no attack happens in that tick.
        boolean weaponChanged = visible && behavior.visible && equipWeapon(a, dist);

        // Health is passed as a fraction: 10 of 20 gives 0.5.
        behavior.react(bot.field_70165_t, bot.field_70161_v, pf.reach,
            bot.func_110143_aJ() / bot.func_110138_aP(), bot.field_70737_aN,
            pf.strafe, pf.strafeSpeed);

        // the defensive style blocks twice as often
        int defendChance = style == Style.DEFENSIVE
            ? Math.min(100, pf.blockhit * 2) : pf.blockhit;
        // The block lasts 3 ticks and is released by afterHit when blockLeft reaches 0. DEFENSIVE
        // turns blockhit 20 into 40 and caps 60 at 100.
        if (visible && behavior.defend && blockLeft == 0 && chance(defendChance)) {
            ItemStack held = bot.func_70694_bm();
            if (held != null && held.func_77973_b() instanceof ItemSword) {
                bot.func_71008_a(held, held.func_77988_m());
                blockLeft = 3;
            }
        }
        // Error is measured against the true opponent, not the estimate; 36 is 6 squared.
        double atX = t.field_70165_t - bot.field_70165_t;
        double atZ = t.field_70161_v - bot.field_70161_v;
        if (atX * atX + atZ * atZ < 36.0) {
            double want = Math.toDegrees(Math.atan2(atZ, atX)) - 90.0;
            debugErrSum += Math.abs(MathHelper.func_76138_g(want - bot.field_70177_z));
            debugErrN++;
        }

        move(a);
        // Copied on every tick, so edits to the volatile Profile take effect on the next tick.
        tactics.jumpReset = pf.jumpReset;
        tactics.crit = pf.crit;
        tactics.blocks = pf.tactic;
        boolean defensive = behavior.mode == CombatBehavior.Mode.EVADE
            || behavior.mode == CombatBehavior.Mode.RECOVER;
        boolean combat = navigation == null || navigation.combatSafe(t);
        // Block placing is allowed only while the opponent is seen, combat is safe, the mode is
        // not EVADE or RECOVER, and no block is held.
        tactics.tick(t, pf.reach, a::placeBlock,
            visible && behavior.visible && combat && !defensive && blockLeft == 0);
        clutch(a);
        if (navigation != null) {
            // && binds tighter than ||, so steering is allowed when combat is safe or when the bot
            // is defensive and navigation.maneuverSafe() holds.
            navigation.steer(a, t, combat || defensive && navigation.maneuverSafe(),
                tactics.pillaring(), s);
        }
        click(a, t, s, dist, visible && behavior.visible && !weaponChanged);
    }

    /** Noisy, speed-limited aim at the estimated torso. */
    private void aim(double[] s) {
        // Noise changes only on ticks divisible by 6; pitch noise has half the spread of yaw
        // noise.
        if (ticks % 6 == 0) {
            noiseYaw = (float) (rnd.nextGaussian() * pf.aimErr);
            noisePitch = (float) (rnd.nextGaussian() * pf.aimErr * 0.5);
        }
        double dx = s[0] - bot.field_70165_t;
        // Aims 1.2 blocks above the estimate's feet, measured from the bot's eye height.
        double dy = (s[1] + 1.2) - (bot.field_70163_u + bot.func_70047_e());
        double dz = s[2] - bot.field_70161_v;
        // Yaw is atan2 minus 90: a target straight along +z (dx 0, dz 1) gives yaw 0.
        float wantYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0) + noiseYaw;
        float wantPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))
            + noisePitch;

        // Each axis moves at most pf.turn degrees per tick toward the wanted angle: with turn 35,
        // a target 80 degrees off is reached over three ticks.
        float dYaw = MathHelper.func_76142_g(wantYaw - bot.field_70177_z);
        float max = (float) pf.turn;
        float yaw = bot.field_70177_z + MathHelper.func_76131_a(dYaw, -max, max);
        float pitch = bot.field_70125_A
            + MathHelper.func_76131_a(wantPitch - bot.field_70125_A, -max, max);
        bot.actions.look(yaw, pitch);
    }

    /**
     * Order of overrides: the behaviour's inputs, then pillaring, which halts everything, then
     * retreat over W-tap over combo, then block slowdown, and the arena check last, so it sees the
     * final inputs.
     */
    private void move(ActionPack a) {
        a.sneak = false;
        a.forward = behavior.forward;
        a.strafe = behavior.strafe;
        a.sprint = behavior.mode == CombatBehavior.Mode.APPROACH;
        if (tactics.pillaring()) {
            a.forward = 0F;
            a.strafe = 0F;
            a.sprint = false;
            return;
        }

        // retreat, W-tap after a landed hit, or keep pressing during a combo
        if (tactics.retreating()) {
            a.forward = -1F;
            a.sprint = false;
        } else if (wtapLeft > 0) {
            wtapLeft--;
            a.forward = 0F;
            a.sprint = false;
        } else if (comboLeft > 0
            && (behavior.mode == CombatBehavior.Mode.APPROACH
            || behavior.mode == CombatBehavior.Mode.SPACE)) {
            a.forward = 1F;
            a.sprint = true;
        }
        if (blockLeft > 0) {
            // While blocking, forward drops to 40% and strafe to half.
            a.forward *= 0.4F;
            a.strafe *= 0.5F;
            a.sprint = false;
        }

        // keep the bot inside the arena
        float yawRad = bot.field_70177_z * (float) Math.PI / 180F;
        double fx = -Math.sin(yawRad), fz = Math.cos(yawRad);
        double mx = fx * a.forward + fz * a.strafe;
        double mz = fz * a.forward - fx * a.strafe;
        if (outside(bot.field_70165_t + mx * 1.4, bot.field_70161_v + mz * 1.4)) {
            // Forward and strafe are tested alone only when their combined step would leave the
            // arena.
            if (outside(bot.field_70165_t + fx * a.forward * 1.4,
                bot.field_70161_v + fz * a.forward * 1.4)) {
                a.forward = 0F;
                a.sprint = false;
            }
            // the strafe is checked separately and flipped at the edge
            if (outside(bot.field_70165_t + fz * a.strafe * 1.4,
                bot.field_70161_v - fx * a.strafe * 1.4)) {
                a.strafe = -a.strafe;
            }
        }
    }

    /**
     * Example: with x bounds 0 and 10, any x below 0.4 or above 9.6 counts as outside.
     */
    private boolean outside(double x, double z) {
        return x < area[0] + 0.4 || x > area[1] - 0.4
            || z < area[2] + 0.4 || z > area[3] - 0.4;
    }

    /** Swaps to a hotbar sword when the target is near; never swaps mid-use. */
    private boolean equipWeapon(ActionPack a, double dist) {
        // Returns true only when it actually switches slots; hotbar slots 0 to 8 are scanned and
        // the first sword with a positive count is chosen.
        if (dist > pf.reach + 2.0 || blockLeft > 0 || restoreSlot >= 0
            || a.placing() || bot.func_71039_bw()) {
            return false;
        }
        ItemStack held = bot.func_70694_bm();
        if (held != null && held.func_77973_b() instanceof ItemSword) return false;
        for (int i = 0; i < 9; i++) {
            ItemStack item = bot.field_71071_by.func_70301_a(i);
            if (item != null && item.field_77994_a > 0
                && item.func_77973_b() instanceof ItemSword) {
                bot.field_71071_by.field_70461_c = i;
                bot.field_71071_by.func_70296_d();
                return true;
            }
        }
        return false;
    }

    /** Attacks only when aimed at the opponent in range with nothing else in the way. */
    private void click(ActionPack a, EntityPlayer target, double[] s, double dist,
                       boolean visible) {
        // The angles are recomputed toward the estimate, and both axes must be within 20 degrees.
        double dx = s[0] - bot.field_70165_t;
        double dz = s[2] - bot.field_70161_v;
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double pitch = -Math.toDegrees(Math.atan2(
            s[1] + 1.2 - bot.field_70163_u - bot.func_70047_e(), Math.hypot(dx, dz)));
        boolean aimed = Math.abs(MathHelper.func_76138_g(yaw - bot.field_70177_z)) < 20.0
            && Math.abs(pitch - bot.field_70125_A) < 20.0;
        boolean eligible = visible && aimed && dist <= pf.reach + 0.35
            && blockLeft == 0 && restoreSlot < 0 && !a.placing()
            && !bot.func_71039_bw();
        if (eligible) {
            // The first entity along the line of sight must be the target; nothing in the way also
            // passes.
            Entity first = a.entityInSight(a.reach);
            eligible = first == null || first == target;
        }
        // behavior.attack paces clicks from cps and cpsVar and may decline even when the bot is
        // eligible.
        if (behavior.attack(pf.cps, pf.cpsVar, eligible)) {
            a.once(ActionPack.Type.ATTACK);
        } else {
            a.stop(ActionPack.Type.ATTACK);
        }
    }

    /**
     * Countdowns tick here first; hits are detected only as a change in a.hits. A hit may start a
     * 6-tick combo, a 2–3 tick W-tap and a 3–5 tick block-hit.
     */
    private void afterHit(ActionPack a) {
        if (comboLeft > 0) comboLeft--;
        if (blockLeft > 0 && --blockLeft == 0) {
            bot.func_71034_by();
        }
        if (a.hits == lastHits) return;
        lastHits = a.hits;
        comboLeft = chance(pf.combo) ? 6 : 0;
        if (chance(pf.wtap)) wtapLeft = 2 + rnd.nextInt(2);
        ItemStack held = bot.func_70694_bm();
        if (held != null && held.func_77973_b() instanceof ItemSword && chance(pf.blockhit)) {
            bot.func_71008_a(held, held.func_77988_m());
            blockLeft = 3 + rnd.nextInt(3);
        }
    }

    /**
     * Places wool from hotbar slot 1 below the bot when it falls off the arena
     * floor; the previous slot is restored on the next call.
     */
    private void clutch(ActionPack a) {
        // Restores before the cooldown check, so slot 1 is held for a single call only.
        if (restoreSlot >= 0) {
            bot.field_71071_by.field_70461_c = restoreSlot;
            restoreSlot = -1;
        }
        if (clutchCooldown > 0) {
            clutchCooldown--;
            return;
        }
        // Skips when field_70122_E is set, when field_70181_x is positive, or when the bot is more
        // than 3 blocks above or below area[4].
        if (bot.field_70122_E || bot.field_70181_x > 0
            || bot.field_70163_u < area[4] - 3.0 || bot.field_70163_u > area[4] + 3.0) {
            return;
        }
        // Acts only when the block one below the floor level under the bot passes the
        // func_175623_d check.
        if (!bot.field_70170_p.func_175623_d(
            new BlockPos(bot.field_70165_t, area[4] - 1.0, bot.field_70161_v))) {
            return;
        }
        // The cooldown starts before the roll, so a failed roll also waits 10 calls.
        clutchCooldown = 10;
        if (!chance(pf.clutch)) return;

        // Only hotbar slot 1 is checked for wool.
        ItemStack wool = bot.field_71071_by.func_70301_a(1);
        if (wool == null || wool.func_77973_b() != Item.func_150898_a(Blocks.field_150325_L)) {
            return;
        }
        restoreSlot = bot.field_71071_by.field_70461_c;
        bot.field_71071_by.field_70461_c = 1;
        // The look point is kept 0.5 inside the arena: with x0 = 0 and the bot at x = -0.7, cx
        // becomes 0.5.
        double cx = MathHelper.func_151237_a(bot.field_70165_t, area[0] + 0.5, area[1] - 0.5);
        double cz = MathHelper.func_151237_a(bot.field_70161_v, area[2] + 0.5, area[3] - 0.5);
        bot.actions.lookAt(cx, area[4] - 0.5, cz);
        a.once(ActionPack.Type.USE);
    }
}
