package de.dranetor.client.stats.cheat;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.BlockPos;

/** Live state for one other player: history, timing counters, VLs. */
final class PlayerData {
    final UUID uuid;
    final String name;
    EntityOtherPlayerMP entity;
    final Vl vl;
    final int firstTick;

    /** Violation levels and suspicion - decay over time. */
    static final class Vl {
        private static final double DECAY_PER_TICK = 0.005; // one point per 200 ticks
        final double[] v = new double[Check.values().length];
        final double[] hints = new double[Check.values().length];
        double suspicion;
        /** Verdachtspunkte je Prüfung. */
        final double[] suspByCheck = new double[Check.values().length];
        private int lastTick;

        Vl(int tick) {
            lastTick = tick;
        }

        void decay(int tick) {
            // A tick that goes backwards gives no decay but still moves lastTick. For example, 400
            // elapsed ticks remove 2.0 from every level.
            double d = Math.max(0, tick - lastTick) * DECAY_PER_TICK;
            lastTick = tick;
            if (d <= 0) return;
            for (int i = 0; i < v.length; i++) {
                v[i] = Math.max(0, v[i] - d);
                hints[i] = Math.max(0, hints[i] - d);
            }
            suspicion = Math.max(0, suspicion - d);
            for (int i = 0; i < suspByCheck.length; i++) suspByCheck[i] = Math.max(0, suspByCheck[i] - d);
        }

        /** Vergibt Verdachtspunkte und merkt sich, woher sie kamen. */
        void addSuspicion(int checkIdx, double points) {
            suspicion += points;
            suspByCheck[checkIdx] += points;
        }

        /** Welche Prüfung hat am meisten Verdacht beigesteuert (oder {@code -1} wenn keine). */
        int dominantSuspicion() {
            // The comparison is strictly greater, so ties keep the lower index and an all-zero
            // array returns -1.
            int best = -1;
            double max = 0;
            for (int i = 0; i < suspByCheck.length; i++)
                if (suspByCheck[i] > max) { max = suspByCheck[i]; best = i; }
            return best;
        }

        void resetSuspicion() {
            suspicion = 0;
            for (int i = 0; i < suspByCheck.length; i++) suspByCheck[i] = 0;
        }
    }

    /**
     * Kleiner Ringspeicher für Drehwinkel je Spieler, jeweils mit Tick-Stempel.
     */
    static final class RotLog {
        private static final int N = 32;
        private final int[] ticks = new int[N];
        private final float[] vals = new float[N];
        private int idx = -1, count = 0;

        void add(int tick, float v) {
            // idx starts at -1, so the first sample lands in slot 0.
            idx = (idx + 1) % N;
            ticks[idx] = tick;
            vals[idx] = v;
            count = Math.min(N, count + 1);
        }

        boolean isEmpty() {
            return count == 0;
        }

        int latestTick() {
            return count == 0 ? -1_000 : ticks[idx];
        }

        /**
         * Sammelt, neueste zuerst, die Samples im Fenster [from, to] sowie das letzte Sample davor.
         */
        int collect(int from, int to, float[] out) {
            int n = 0;
            boolean before = false;
            for (int k = 0; k < count && n < out.length; k++) {
                // Java's remainder keeps the sign, so a negative result is wrapped by adding N.
                int i = (idx - k) % N;
                if (i < 0) i += N;
                int t = ticks[i];
                // The walk goes newest first. Samples after to are skipped, and the walk stops
                // after the first sample older than from. This assumes ticks were added in
                // non-decreasing order.
                if (t > to) continue;
                if (t >= from) out[n++] = vals[i];
                else if (!before) {
                    out[n++] = vals[i];
                    before = true;
                } else break;
            }
            return n;
        }
    }

    final Track pos = new Track();
    final RotLog yawLog = new RotLog();      // Kopfdrehung je Gegner
    /** Body yaw per opponent. */
    final RotLog bodyYawLog = new RotLog();
    final RotLog pitchLog = new RotLog();    // pitch per opponent
    boolean teleported;                // position jumped too far for one update
    int lastTeleportTick;
    boolean moved;                     // position changed this update
    int moveGap;                       // ticks since the previous move
    private int lastMoveTick;
    int choppyUntil = -1;              // -1 = clean; else the tick until which this stretch was unusually choppy
    static final int CHOPPY_TICKS = 40;
    int blockingTicks;                 // consecutive ticks this enemy blocks with a sword
    int usingTicks;
    int blockSwings;
    int lastBlockSwingTick = -1000;
    final ArrayDeque<Integer> swingPending = new ArrayDeque<>();

    int lastSwingTick = -1000, lastHurtTick = -1000, lastVelocityTick = -1000, lastExplosionTick = -1000, lastUseOffTick = -1000, lastUseOnTick = -1000, lastBreakTick = -1000;
    int lastBedCheckTick = -1000;

    private final boolean[] backHist = new boolean[20];
    private int backIdx;

    /**
     * The twenty slots start false, so backTicks counts the true entries among the last 20 pushes.
     */
    void pushBack(boolean back) {
        backHist[backIdx] = back;
        backIdx = (backIdx + 1) % backHist.length;
    }

    int backTicks() {
        int n = 0;
        for (boolean b : backHist) if (b) n++;
        return n;
    }

    /** Recent incoming swings. */
    final SwingHistory swings = new SwingHistory();
    /** Swing-to-swing timing. */
    final SwingCadence swingCadence = new SwingCadence();

    /** CPS check bookkeeping. */
    int lastCpsCheck = -1000;
    int cpsStreak;

    /** Records a swing and returns the number of swings in the last 20 ticks. */
    int addSwing(int tick) {
        swings.add(tick);
        // tick-19 through tick inclusive is a 20-tick span.
        return swings.countBetween(tick - 19, tick);
    }

    /** Last seen yaw and its tick. */
    float lastYaw = Float.NaN;
    int lastYawTick = -1000;

    /** Spin check state. */
    int spinCount;
    int lastRotFlagTick = -1000;
    int lastBodyYawTick = -1000;

    /** Last attacked entity id + tick. */
    int lastHitVictim = -1, lastHitTick = -1000;

    /** Aura mismatch and reach window state. */
    int auraMismatches, lastAuraEvidence = -1000;
    final ReachWindow reachWindow = new ReachWindow();

    /** BlockHit: block state of the victim at recent hits (rolling history). */
    final boolean[] blockHit = new boolean[15];
    int blockHitIdx, blockHitCount;

    /** Knockback ratio samples (rolling history). */
    final double[] kbRatio = new double[8];
    int kbRatioIdx, kbRatioCount;
    int lastKbSample = -1000;

    /** Last teleport: distance, direction relative to the earlier movement, freeze length and earlier speed. */
    double tpDist;
    double tpDirCos;
    int tpFreeze;
    double tpPrevSpeed;

    int noSlowTicks;
    int omniTicks;
    int airTicks;
    int airMaxGap;
    double airStartY;
    double airPath;
    int pendingScaffoldTick = -1;
    int scaffoldPlaceTick = -1;
    int speedCooldownUntil = -1;
    int towerCooldownUntil = -1;
    int bridgeCooldownUntil = -1;
    int lastIceTick = -1000;

    /** Knockback tracking: tick, obstruction, velocity, start position and peak. */
    int kbTick = -1;
    boolean kbObstructed;
    double kbX, kbY, kbZ;
    double kbStartX, kbStartY, kbStartZ;
    double kbPeakY;
    double kbPeak;

    /** Ring of the last eight placement ticks. */
    private final int[] placeTicks = new int[8];
    private int placeIdx = 0;
    int timerCooldownUntil = -1;
    int jesusTicks;
    double fallPeakY = Double.NaN;
    int landTick = -1;
    double landFall;

    /** Placement tick per slot, covering the last 40 ticks. */
    final int[] placedAt = new int[40];
    final PlacementCadence placementCadence = new PlacementCadence();
    int lastFastPlaceCheck = -1000;

    /** Block currently being broken and its first/last tick. */
    BlockPos breakPos;
    int breakStart = -1000;
    int breakLast = -1000;

    final TriggerPattern trigger = new TriggerPattern();

    static final int AIM_LAGS = 8;
    final AimWindow aimWindow = new AimWindow();
    boolean aimSmoothed;

    PlayerData(EntityOtherPlayerMP p, Vl vl, int tick) {
        this.uuid = p.func_146103_bH().getId();
        this.name = p.func_146103_bH().getName();
        this.entity = p;
        this.vl = vl;
        this.firstTick = tick;
        this.lastTeleportTick = tick;
        this.lastMoveTick = tick;
        // Filled with -1000 so that empty slots never count as recent placements.
        for (int i = 0; i < placeTicks.length; i++) placeTicks[i] = -1000;
        Arrays.fill(placedAt, -1000);
    }

    // === per-tick update ===

    /** Refreshes the state from the entity's server position and item use. */
    void update(EntityOtherPlayerMP p, int tick) {
        this.entity = p;
        // The raw values are divided by 32, so 96 becomes 3.0.
        double nx = p.field_70118_ct / 32.0, ny = p.field_70117_cu / 32.0, nz = p.field_70116_cv / 32.0;
        this.teleported = false;
        this.moved = false;
        this.moveGap = 0;
        if (pos.count() > 0) {
            double dx = nx - pos.x(0), dy = ny - pos.y(0), dz = nz - pos.z(0);
            // A squared horizontal distance above 16 means more than 4 blocks. For example, dx 3
            // and dz 3 give 18.
            this.teleported = dx * dx + dz * dz > 16 || Math.abs(dy) > 4; // more than 4 blocks in one update
            if (this.teleported) {
                this.tpDist = Math.sqrt(dx * dx + dz * dz);
                // lastMoveTick is not advanced on a teleport, so this is the number of ticks since
                // the last ordinary move.
                this.tpFreeze = tick - lastMoveTick;
                // Movement before the freeze, compared with the jump itself.
                this.tpPrevSpeed = pos.count() > 6
                        ? pos.avgSpeed(tpFreeze, Math.min(pos.count() - 1, tpFreeze + 6)) : 0;
                // Both indices are clamped to the history. The direction is only computed with
                // more than six samples, otherwise it stays 0.
                int prevA = Math.min(pos.count() - 1, tpFreeze);
                int prevB = Math.min(pos.count() - 1, tpFreeze + 6);
                double px = pos.count() > 6 ? pos.x(prevA) - pos.x(prevB) : 0;
                double pz = pos.count() > 6 ? pos.z(prevA) - pos.z(prevB) : 0;
                double pl = Math.sqrt(px * px + pz * pz);
                this.tpDirCos = (pl < 1e-3 || this.tpDist < 1e-3) ? 0
                        : (px * dx + pz * dz) / (pl * this.tpDist); // 1 = same direction as before the freeze
                // History and windows are cleared so samples from before the jump never mix with
                // later ones. pos.add below then starts the new history at the destination.
                this.pos.reset();
                aimWindow.reset();
                reachWindow.reset();
                auraMismatches = 0;
                kbRatioCount = 0;
                placementCadence.reset();
                lastTeleportTick = tick;
                airTicks = 0;
                airStartY = ny;
                airPath = 0;
            } else if (dx != 0 || dy != 0 || dz != 0) {
                this.moved = true;
                this.moveGap = tick - lastMoveTick;
                lastMoveTick = tick;
                // A sizeable move after a gap of several ticks marks choppy movement.
                if (moveGap >= 4 && moveGap <= 20 && Math.sqrt(dx * dx + dz * dz) / moveGap > 0.1)
                    this.choppyUntil = tick + CHOPPY_TICKS;
            }
        }
        pos.add(nx, ny, nz);
        ItemStack held = p.func_70694_bm();
        boolean using = p.func_70113_ah() && held != null;
        boolean blocking = using && held.func_77973_b() instanceof ItemSword;
        this.blockingTicks = blocking ? blockingTicks + 1 : 0;
        // Block swings only accumulate within one continuous block.
        if (blockingTicks == 0) blockSwings = 0;
        this.usingTicks = using ? usingTicks + 1 : 0;
        // Runs last, after the position and item use are updated.
        vl.decay(tick);
    }

    int history() {
        return pos.count();
    }

    double x(int ago) {
        return pos.x(ago);
    }

    double y(int ago) {
        return pos.y(ago);
    }

    double z(int ago) {
        return pos.z(ago);
    }

    /** Average speed in xZ over the last n ticks. */
    double avgSpeed(int n) {
        return pos.avgSpeed(0, n);
    }

    /** Yaw the player is actually moving towards, from position history (NaN if standing still). */
    double moveYaw(int n) {
        // Needs more than n samples. A move under 0.01 blocks (squared 1e-4) counts as standing
        // still.
        if (pos.count() <= n) return Double.NaN;
        double dx = x(0) - x(n), dz = z(0) - z(n);
        if (dx * dx + dz * dz < 1e-4) return Double.NaN;
        return AcMath.yawTo(dx, dz);
    }

    /** Was hurt, got velocity or was near an explosion within the window. */
    boolean recentlyPushed(int tick, int window) {
        // The comparison is strict, so with a window of 10 an event exactly 10 ticks ago no longer
        // counts.
        return tick - Math.max(Math.max(lastHurtTick, lastVelocityTick), lastExplosionTick) < window;
    }

    private final boolean[] unswung = new boolean[10];
    private int unswungIdx, unswungCount;

    /** One entry per swing result (rolling history). */
    void addSwingResult(boolean withoutSwing) {
        unswung[unswungIdx] = withoutSwing;
        unswungIdx = (unswungIdx + 1) % unswung.length;
        unswungCount = Math.min(unswung.length, unswungCount + 1);
    }

    /** [Einträge ohne Schwung, alle Einträge] im Fenster. */
    int[] unswungStats() {
        int n = 0;
        // Only the first unswungCount slots are read, which is all ten once full. After
        // resetSwingStats the old values stay hidden until they are overwritten.
        for (int i = 0; i < unswungCount; i++) if (unswung[i]) n++;
        return new int[]{n, unswungCount};
    }

    void resetSwingStats() {
        unswungCount = 0;
        unswungIdx = 0;
    }

    void addBlockHit(boolean blocked) {
        blockHit[blockHitIdx] = blocked;
        blockHitIdx = (blockHitIdx + 1) % blockHit.length;
        blockHitCount = Math.min(blockHit.length, blockHitCount + 1);
    }

    int blockHits() {
        int n = 0;
        for (int i = 0; i < blockHitCount; i++) if (blockHit[i]) n++;
        return n;
    }

    void addPlacement(int tick) {
        placeTicks[placeIdx] = tick;
        placeIdx = (placeIdx + 1) % placeTicks.length;
    }

    void addPlaceAny(int tick) {
        // floorMod keeps negative ticks in range, so tick 85 uses slot 5. Two placements in one
        // tick share a slot and count once.
        placedAt[Math.floorMod(tick, placedAt.length)] = tick;
    }

    int placeTicks40(int tick) {
        int n = 0;
        // Values left from earlier laps fall outside (tick-40, tick] and are ignored.
        for (int t : placedAt) if (t > tick - placedAt.length && t <= tick) n++;
        return n;
    }

    /** Placements in the ring at or after {@code tick}. */
    int placementsSince(int tick) {
        int n = 0;
        for (int t : placeTicks) if (t >= tick) n++;
        return n;
    }
}
