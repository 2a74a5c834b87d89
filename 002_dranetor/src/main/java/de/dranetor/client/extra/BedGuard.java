/*
 * Watches the player's own bed during a Bedwars game and warns when blocks around it disappear.
 * Every 10th end-phase client tick, update first forgets everything when the world object changes.
 * While no bed is known, it searches for the nearest bed block every 40th tick for up to 60
 * seconds. Once a bed is found, it counts solid, non-liquid blocks in a cube above the bed and
 * compares that count with a baseline. The baseline rises whenever the count grows and follows the
 * count while the player is nearby, so the player's own building or mining never raises an alarm.
 * alarm sends chat and sound warnings, and BedGuardHud reads state, lost() and distance() through
 * the getters.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.BedGuardModule;
import de.dranetor.client.stats.util.Chat;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Beobachtet das EIGENE Bett.
 * Zählt die Verteidigungsblöcke, vergleicht mit dem Start, warnt bei Abbau.
 */
public final class BedGuard {

    /**
     * NONE means no bed is known yet or tracking was reset; OK means the bed is watched with no
     * alarm; ALERT means the loss reached MIN_LOST; GONE means the bed block is no longer there;
     * FAR means the player is outside HEAR_RANGE.
     */
    public enum State { NONE, OK, ALERT, GONE, FAR }

    private static final BedGuard INSTANCE = new BedGuard();
    public static BedGuard get() { return INSTANCE; }

    /**
     * Measured from the first in-game update without a bed; once it has expired, findBed is not
     * called again until reset clears searchStart.
     */
    private static final long SEARCH_MS = 60_000; // so lange nach dem Bett suchen
    /**
     * Distance in blocks below which the baseline follows the current count and any ALERT is
     * cleared.
     */
    private static final double SELF_NEAR = 6.0;  // innerhalb: man baut selbst

    private World lastWorld;
    private BlockPos bed;
    private long searchStart;
    /**
     * -1 means no baseline; the next successful count sets it, and leaving hearing range drops it
     * back to -1.
     */
    private int baseline = -1;
    private int count = -1;
    /**
     * Largest loss already announced, so a loss that stays the same or shrinks does not alarm
     * again.
     */
    private int alarmedLost;
    private long lastAlarm;
    /**
     * An ALERT lasts until at least 10 s after the last check that found a loss at or above the
     * threshold.
     */
    private long alertUntil;
    private State state = State.NONE;
    /**
     * update runs only when this is a multiple of 10, and the bed search additionally needs a
     * multiple of 40, so the search runs every 40th tick.
     */
    private int tick;

    private BedGuard() {}

    public BlockPos bed() { return bed; }
    public State state() { return state; }
    public int defense() { return count; }
    /**
     * For example, baseline 24 and count 19 give 5; it returns 0 while either value is still -1
     * and is never negative.
     */
    public int lost() { return baseline < 0 || count < 0 ? 0 : Math.max(0, baseline - count); }

    public double distance() {
        Minecraft mc = Minecraft.func_71410_x();
        if (bed == null || mc.field_71439_g == null) return -1;
        // Takes the square root of the squared distance to the bed position to get blocks; -1 when
        // there is no bed or no player.
        return Math.sqrt(mc.field_71439_g.func_174818_b(bed));
    }

    /**
     * lastAlarm and alertUntil are left untouched, so the 2.5 s alarm spacing carries over a
     * reset.
     */
    public void reset() {
        bed = null; searchStart = 0; baseline = -1; count = -1;
        alarmedLost = 0; state = State.NONE;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Throttles the block scans to every 10th tick.
        if (++tick % 10 != 0) return;
        // Errors are logged here so a failure does not escape the event handler.
        try {
            update(Minecraft.func_71410_x());
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler im Bett-Wächter", t);
        }
    }

    private void update(Minecraft mc) {
        if (mc.field_71441_e == null || mc.field_71439_g == null) return;
        // A new world object means a new game, so the old bed and counts must not carry over.
        if (mc.field_71441_e != lastWorld) { lastWorld = mc.field_71441_e; reset(); }

        // Runs after the world check, so the reset also happens while the module is off or outside
        // a game.
        if (!BedGuardModule.ENABLED.on() || !Bedwars.inGame(mc)) return;

        long now = System.currentTimeMillis();
        if (bed == null) {
            // 0 marks a search that has not started yet.
            if (searchStart == 0) searchStart = now;
            if (now - searchStart < SEARCH_MS && tick % 40 == 0) {
                bed = findBed(mc);
                if (bed != null) state = State.OK;
            }
            return;
        }
        // While the bed's block is not loaded, the state and counts keep their last values.
        if (!mc.field_71441_e.func_175667_e(bed)) return;          // Bett nicht geladen → nichts tun
        // The block is no longer the type findBed searched for, so the bed counts as destroyed.
        if (mc.field_71441_e.func_180495_p(bed).func_177230_c() != Blocks.field_150324_C) {
            state = State.GONE;                                // Bett bereits zerstört
            return;
        }

        // außer Hörweite wird nicht gezählt
        if (distance() > BedGuardModule.HEAR_RANGE.value()) {
            state = State.FAR;
            // Dropping the baseline makes the first count after returning into a fresh baseline,
            // instead of comparing it with blocks changed while away.
            baseline = -1;
            alarmedLost = 0;
            return;
        }
        if (state == State.FAR) state = State.OK;

        int n = countDefense(mc);
        // -1 means part of the cube was not loaded; the old count is kept until the whole area is
        // available.
        if (n < 0) return;
        count = n;
        // For example, baseline 20 and a new count of 23 make 23 the new baseline and clear the
        // announced loss.
        if (baseline < 0 || n > baseline) { baseline = n; alarmedLost = 0; } // Aufbau erkannt → neue Basis

        int lost = baseline - n;
        // nah dran: Basis mitziehen, kein Alarm
        if (distance() < SELF_NEAR) {
            baseline = n; alarmedLost = 0;
            if (state == State.ALERT) state = State.OK;
            return;
        }
        // With MIN_LOST 3, baseline 24 and count 20, the loss is 4, which alarms if fewer than 4
        // were announced and over 2.5 s have passed. A later loss of 5 alarms again, but a steady
        // 4 does not.
        if (lost >= (int) BedGuardModule.MIN_LOST.value()) {
            if (lost > alarmedLost && now - lastAlarm > 2500) {
                alarm(mc, lost);
                alarmedLost = lost;
                lastAlarm = now;
            }
            state = State.ALERT;
            alertUntil = now + 10_000;
        } else if (state == State.ALERT && now > alertUntil) {
            state = State.OK;
        }
    }

    /**
     * Scans a 41×41×13 box centred on the player's block and returns the matching block with the
     * smallest distance, or null. Because the comparison is strict, the first of several equally
     * near blocks wins.
     */
    private static BlockPos findBed(Minecraft mc) {
        BlockPos p = new BlockPos(mc.field_71439_g);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -20; dx <= 20; dx++)
            for (int dz = -20; dz <= 20; dz++)
                for (int dy = -6; dy <= 6; dy++) {
                    BlockPos q = p.func_177982_a(dx, dy, dz);
                    if (mc.field_71441_e.func_180495_p(q).func_177230_c() != Blocks.field_150324_C) continue;
                    double d = q.func_177951_i(p);
                    if (d < bestD) { bestD = d; best = q; }
                }
        return best;
    }

    /** Verteidigungsblöcke = feste Blöcke im Quader über dem Bett, ohne Luft/Flüssigkeit/Bett selbst. */
    private int countDefense(Minecraft mc) {
        // Covers (2r+1)²·(r+1) positions from the bed's level up to r blocks; for example, r = 2
        // gives 5·5·3 = 75. Air, liquid and the bed block itself do not count.
        int r = (int) BedGuardModule.RADIUS.value();
        int n = 0;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = 0; dy <= r; dy++) {
                    BlockPos q = bed.func_177982_a(dx, dy, dz);
                    // Returns on the first unloaded position, so a partial count never replaces
                    // count or the baseline.
                    if (!mc.field_71441_e.func_175667_e(q)) return -1; // Bereich geht übers Geladene → lieber abwarten
                    Block b = mc.field_71441_e.func_180495_p(q).func_177230_c();
                    Material m = b.func_149688_o();
                    if (b == Blocks.field_150324_C) continue;
                    if (m == Material.field_151579_a || m.func_76224_d()) continue;
                    n++;
                }
        return n;
    }

    /**
     * The chat line states the loss and the rounded distance; the sound plays at the player's own
     * position with pitch 0.6.
     */
    private void alarm(Minecraft mc, int lost) {
        if (BedGuardModule.CHAT.on()) {
            Chat.send("§4§l⚠ BETT §r§cDeine Bettverteidigung wird abgebaut! §7(-" + lost + " Blöcke, "
                    + Math.round(distance()) + " m entfernt)");
        }
        if (BedGuardModule.SOUND.on() && mc.field_71439_g != null) {
            PositionedSoundRecord s =
                    new PositionedSoundRecord(
                            new ResourceLocation("note.pling"), 1f, 0.6f,
                            (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u,
                            (float) mc.field_71439_g.field_70161_v);
            mc.func_147118_V().func_147682_a(s);
        }
    }
}
