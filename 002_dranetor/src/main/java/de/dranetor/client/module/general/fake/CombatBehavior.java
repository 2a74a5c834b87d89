/*
 * Decides a fighter's movement and attack timing against one opponent, based on delayed
 * observations. Each observe call advances the tick counter and writes the opponent's position,
 * yaw and cue bits into 40-slot ring buffers. It then reads back the sample from delay ticks
 * earlier into known, visible, position and perceived. react uses that delayed view, plus the
 * fighter's own position, health and hurt time, to pick a Mode with forward and strafe values.
 * attack spaces hits at a randomized clicks-per-second. Every timer holds an absolute tick number
 * compared with that counter.
 */
package de.dranetor.client.module.general.fake;

import java.util.Arrays;
import java.util.Random;

final class CombatBehavior {

    /**
     * Bit flags combined in the cues passed to observe and tested with & in react; for example, 5
     * carries SWING and RANGED.
     */
    static final int SWING = 1;
    static final int BLOCK = 2;
    static final int RANGED = 4;

    enum Mode {
        APPROACH,
        SPACE,
        FLANK,
        EVADE,
        RECOVER
    }

    private static final int PERCEPTION_TICKS = 40;
    /**
     * Ring buffers sharing index. Each positions row holds x, y, z and yaw; seenAt holds the tick
     * of the latest sighting as of that sample, with 0 meaning never seen.
     */
    private final double[][] positions = new double[PERCEPTION_TICKS][4];
    private final int[] signals = new int[PERCEPTION_TICKS];
    private final int[] seenAt = new int[PERCEPTION_TICKS];
    private final Random random;
    private final PartnerBrain.Style style;
    private int counterUntil;
    private int waiting;
    private int tick;
    private int index;
    private int lastSeen;
    private int nextStrafe;
    private int side;
    private int evadeUntil;
    private int evadeCooldown;
    private int recoverUntil, recoverCooldown;
    private int lastHurt, hurtCount, hurtAt, defendCooldown;
    /**
     * -1 matches no tick, so the first attack is never blocked by the once-per-tick check.
     */
    private int lastAttackTick = -1;
    private int closingFrames, motionTick, baitUntil, baitCooldown;
    private double previousX, previousZ;
    private boolean previousThreat;
    /**
     * Kept as a double so fractional intervals add up: at 12 clicks per second the gaps are 1.667
     * ticks.
     */
    private double nextAttack;
    private double[] initialPosition;

    double[] position;
    boolean known;
    boolean visible;
    boolean defend;
    float forward;
    float strafe;
    Mode mode = Mode.SPACE;
    private int perceived;

    CombatBehavior(Random random) {
        this(random, PartnerBrain.Style.BALANCED);
    }

    CombatBehavior(Random random, PartnerBrain.Style style) {
        this.random = random;
        this.style = style;
    }

    /**
     * The position and signal buffers are left as they are, but zeroing seenAt means none of their
     * old samples can count as known.
     */
    void reset() {
        Arrays.fill(this.seenAt, 0);
        this.recoverCooldown = 0;
        this.recoverUntil = 0;
        this.evadeCooldown = 0;
        this.evadeUntil = 0;
        this.side = 0;
        this.nextStrafe = 0;
        this.lastSeen = 0;
        this.index = 0;
        this.tick = 0;
        this.defendCooldown = 0;
        this.hurtAt = 0;
        this.hurtCount = 0;
        this.lastHurt = 0;
        this.waiting = 0;
        this.counterUntil = 0;
        this.baitCooldown = 0;
        this.baitUntil = 0;
        this.motionTick = 0;
        this.closingFrames = 0;
        this.nextAttack = 0;
        this.defend = false;
        this.visible = false;
        this.known = false;
        this.previousThreat = false;
        this.lastAttackTick = -1;
        this.strafe = 0; this.forward = 0;
        this.mode = Mode.SPACE;
        initialPosition = null;
        position = null;
    }

    /**
     * Gives observe a fallback position to report while the opponent has not been seen, within the
     * first 200 ticks.
     */
    void investigate(double[] spawn) {
        this.initialPosition = spawn;
    }

    void observe(boolean canSee, double x, double y, double z, float yaw, int cues, int delay) {
        this.tick++;
        final double[] writing = this.positions[this.index];
        if (canSee) {
            writing[0] = x;
            writing[1] = y;
            writing[2] = z;
            writing[3] = yaw;
            this.lastSeen = this.tick;
            this.initialPosition = null;
        } else {
            // When unseen, the previous row is copied forward, so the buffer keeps the last known
            // position and yaw.
            final double[] previous = this.positions[(this.index + this.positions.length - 1) % this.positions.length];
            System.arraycopy(previous, 0, writing, 0, writing.length);
        }
        this.seenAt[this.index] = this.lastSeen;
        this.signals[this.index] = canSee ? cues : 0;
        // delay is clamped to 0 to 39. Example: index 5 with delay 3 reads slot 2, written three
        // calls earlier. Delay 0 reads the sample just written.
        final int delaySamples = Math.max(0, Math.min(this.positions.length - 1, delay));
        final int readIndex = (this.index + this.positions.length - delaySamples) % this.positions.length;
        // known needs enough ticks to reach back delay samples, a sighting at some point, and a
        // sighting no more than 40 ticks older than now. visible also needs the read sample itself
        // to be a sighting.
        this.known = this.tick > delaySamples && this.seenAt[readIndex] > 0 && this.tick - this.seenAt[readIndex] <= CombatBehavior.PERCEPTION_TICKS;
        this.visible = this.known && this.seenAt[readIndex] == this.tick - delaySamples;
        this.position = this.known ? this.positions[readIndex] : null;
        this.perceived = this.visible ? this.signals[readIndex] : 0;
        if (!this.known && this.initialPosition != null && this.tick > delaySamples && this.tick <= 200) {
            this.known = true;
            this.visible = false;
            this.position = this.initialPosition;
            this.perceived = 0;
        }
        // Advanced only after the read, so the next call overwrites the oldest slot.
        this.index = (this.index + 1) % this.positions.length;
    }

    /**
     * Outputs are cleared on every call, so an unknown opponent leaves the fighter idle with mode
     * SPACE.
     */
    void react(double x, double z, double reach, float healthRatio, int hurtTime, int strafeChance, int tempo) {
        this.defend = false;
        this.strafe = 0; this.forward = 0;
        this.mode = Mode.SPACE;
        if (!this.known) {
            this.waiting = 0;
            return;
        }
        if (strafeChance <= 0) {
            this.side = 0;
            this.evadeUntil = 0;
        }
        final double dx = this.position[0] - x;
        final double dz = this.position[2] - z;
        final double distance = Math.hypot(dx, dz);
        // Projects the opponent's movement since the last react onto the line between them; a
        // positive value means it is coming closer. Example: fighter at x 0, opponent moving from
        // 3.2 to 3 gives -(-0.2×3)/3 = 0.2.
        final double closingSpeed = distance > 0.01 ? -((this.position[0] - this.previousX) * dx + (this.position[2] - this.previousZ) * dz) / distance : 0.0;
        // Counts only consecutive visible calls, since motionTick must equal the previous tick.
        this.closingFrames = this.visible && this.motionTick == this.tick - 1 && closingSpeed > 0.13 && closingSpeed < 0.8
                ? this.closingFrames + 1 : 0;
        this.previousX = this.position[0];
        this.previousZ = this.position[2];
        this.motionTick = this.visible ? this.tick : 0;
        if (!this.visible) this.baitUntil = 0;
        // After three closing frames within that range, every style except RUSH backs off for 6
        // ticks, with a 30-tick cooldown.
        if (this.style != PartnerBrain.Style.RUSH && this.closingFrames >= 3 && distance > 1.8 && distance <= reach + 0.7 && this.tick >= this.baitCooldown) {
            this.baitUntil = this.tick + 6; this.baitCooldown = this.tick + 30; this.closingFrames = 0;
        }
        final double yaw = Math.toRadians(this.position[3]);
        // Checks whether the opponent's yaw points at the fighter. Example: yaw 0 with the fighter
        // 3 blocks toward +z gives (0 - 1×(-3))/3 = 1, above 0.65.
        final boolean facingNature = distance > 0.01 && (Math.sin(yaw) * dx - Math.cos(yaw) * dz) / distance > 0.65;
        final boolean rangedCue = (this.perceived & CombatBehavior.RANGED) != 0;
        final boolean threatPerceived = facingNature && (rangedCue && distance < 12.0 || (this.perceived & CombatBehavior.SWING) != 0 && distance < reach + 0.8);
        // A threat counts as new on its first tick, or again for a ranged threat once the evade
        // cooldown has passed.
        final boolean newThreat = threatPerceived && (!this.previousThreat || rangedCue && this.tick >= this.evadeCooldown);
        this.previousThreat = threatPerceived;
        if (newThreat && this.tick >= this.evadeCooldown) {
            // Cooldown is 14 to 18 ticks. A won strafeChance roll picks a random side for 6 to 9
            // ticks of EVADE; defend is raised at most once per 18 ticks.
            this.evadeCooldown = this.tick + 14 + this.random.nextInt(5);
            if (chance(strafeChance)) {
                this.side = this.random.nextBoolean() ? 1 : -1;
                this.evadeUntil = this.tick + 6 + this.random.nextInt(4);
            }
            if (this.tick >= this.defendCooldown) {
                this.defend = true;
                this.defendCooldown = this.tick + 18;
            }
        }

        // A rise in hurtTime since the last call counts as a fresh hit.
        final boolean incomingHit = hurtTime > this.lastHurt;
        this.lastHurt = hurtTime;
        if (this.style == PartnerBrain.Style.COUNTER) {
            final boolean close = this.visible && distance <= reach + 0.35;
            this.waiting = close ? this.waiting + 1 : 0;
            if (close && (newThreat || incomingHit)) this.counterUntil = this.tick + 10;
        }
        if (incomingHit) {
            // Hits more than 40 ticks apart restart the count. Two hits in that window, or health
            // below 0.35, start 8 ticks of RECOVER, with a 24-tick cooldown.
            if (this.tick - this.hurtAt > PERCEPTION_TICKS) this.hurtCount = 0;
            this.hurtAt = this.tick;
            this.hurtCount++;
            if ((this.hurtCount >= 2 || healthRatio < 0.35F) && this.tick >= this.recoverCooldown) {
                this.recoverUntil = this.tick + 8;
                this.recoverCooldown = this.tick + 24;
            }
        }

        if (this.tick >= this.nextStrafe && this.tick >= this.evadeUntil) {
            // tempo is clamped to 2 to 80, and the next re-roll falls between period and
            // 2×period-1 ticks ahead. For example, tempo 10 gives 10 to 19. No re-roll happens
            // during EVADE.
            final int period = Math.max(2, Math.min(80, tempo));
            this.nextStrafe = this.tick + period + this.random.nextInt(period);
            this.side = this.visible && distance < 6.0 && chance(strafeChance) ? (this.random.nextBoolean() ? 1 : -1) : 0;
        }
        // Branch priority: RECOVER, EVADE, FLANK, bait, RUSH, DEFENSIVE, COUNTER, then default.
        // The DEFENSIVE and COUNTER branches keep mode SPACE from the top of the method.
        if (this.tick < this.recoverUntil) {
            this.mode = Mode.RECOVER;
            this.forward = -0.65F; this.strafe = this.side * 0.55F;
            return;
        }
        if (this.tick < this.evadeUntil) {
            this.mode = Mode.EVADE;
            this.forward = distance < 2.2 ? -0.35F : 0.1F;
            this.strafe = this.side * 0.85F;
            return;
        }
        if (facingNature && (this.perceived & CombatBehavior.BLOCK) != 0 && distance < reach + 0.7 && this.side != 0) {
            this.mode = Mode.FLANK;
            this.forward = distance > reach - 0.5 ? 0.35F : 0.05F;
            this.strafe = this.side * 0.8F;
            return;
        }
        if (this.tick < this.baitUntil) { this.mode = Mode.SPACE; this.forward = -0.45F; this.strafe = this.side * 0.5F; return; }
        if (this.style == PartnerBrain.Style.RUSH && distance > 1.65) {
            this.mode = Mode.APPROACH; this.forward = 1.0F; this.strafe = this.side * 0.25F; return;
        }
        if (this.style == PartnerBrain.Style.DEFENSIVE && this.visible && distance <= reach + 0.2) {
            this.forward = distance < reach - 0.55 ? -0.65F : 0.0F; this.strafe = this.side * 0.7F; return;
        }
        if (this.style == PartnerBrain.Style.COUNTER && this.visible && distance <= reach && this.tick >= this.counterUntil) {
            this.forward = distance < 1.8 ? -0.4F : 0.0F; this.strafe = this.side * 0.35F; return;
        }
        // Example with reach 3: beyond 2.6 approach at full speed; below 1.6 back away; in between
        // drift forward at 0.2.
        if (distance > reach - 0.4) {
            this.mode = Mode.APPROACH;
            this.forward = 1.0F;
            this.strafe = distance < 6.0 ? this.side * 0.55F : 0.0F;
        } else {
            this.mode = Mode.SPACE;
            this.forward = distance < 1.6 ? -0.55F : 0.2F;
            this.strafe = this.side * 0.55F;
        }
    }

    boolean attack(double cps, double variation, boolean eligible) {
        // At most one attack per tick, and none before nextAttack.
        if (!eligible || this.tick < this.nextAttack || this.lastAttackTick == this.tick) return false;
        // COUNTER attacks only inside its counter window, or after 16 consecutive close ticks of
        // waiting.
        if (this.style == PartnerBrain.Style.COUNTER && this.tick >= this.counterUntil && this.waiting < 16) return false;
        this.waiting = 0;
        final double noise = Math.max(-2.0, Math.min(2.0, this.random.nextGaussian())) * Math.max(0.0, variation);
        final double rate = Math.max(1.0, Math.min(20.0, cps + noise));
        // Starting from tick-1 when idle stops a burst of catch-up attacks. Example: at tick 100
        // with nextAttack 50 and rate 10, the next attack is at 99+2 = 101.
        this.nextAttack = Math.max(this.tick - 1, this.nextAttack) + 20.0 / rate;
        this.lastAttackTick = this.tick;
        return true;
    }

    private boolean chance(int percent) {
        // nextInt(100) gives 0 to 99, so 0 never passes and 100 always does.
        return this.random.nextInt(100) < percent;
    }
}
