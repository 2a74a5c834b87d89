/*
 * Turns combat events from one player's round into per-fight statistics records and passes
 * finished records to a consumer. Calls must start with begin, since event methods ignore input
 * while no round is set. Each event goes to the CombatTracker first, then updates the Record of
 * the matching active fight. The tracker calls back into closed, which either emits the record at
 * once or parks it in a pending list. Pending records leave later through tick, kill or end.
 */
package de.dranetor.modern.coach;

import de.dranetor.modern.game.CombatTracker;
import de.dranetor.modern.game.RoundData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class CoachRecorder {
    public record Frame(boolean sprint, boolean air, boolean forward, boolean back, boolean strafe, boolean block, boolean jump,
                        double health, int armor, int opponentArmor, boolean shield) {}

    /**
     * Mutable counters for one fight, keyed in the recorder by the tracker's fight id; lastJump
     * starts far in the past so the first 50 ms jump check cannot match.
     */
    public static final class Record {
        public CombatTracker.FightData fight;
        public String owner = "", context = "", rules = "Serverabhängig", reason = "";
        public int version = 1, samples, retreatTicks, sprintResets, sprintLost, followUps, takenStreak, worstTakenStreak, counters,
                jumpChances, jumpResponses, earlyAttempts, strengthSamples, distanceSamples, unknown, switches;
        public double healthStart = -1, healthEnd = -1, attemptDistanceSum;
        public int armor = -1, opponentArmor = -1;
        public boolean shield, voidDeath, released, hadHit, lastSprint, jumped, waitingJump;
        public long lastTaken = -1, lastJump = -10_000, pendingUntil;
        /**
         * Clamped at zero, so a lastAction earlier than started yields 0 rather than a negative
         * length.
         */
        public long duration() { return Math.max(0, fight.lastAction - fight.started); }
    }

    private final CombatTracker tracker = new CombatTracker();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final List<Record> pending = new ArrayList<>();
    private final Consumer<Record> complete;
    private RoundData round;
    private String rules = "Serverabhängig";
    private long eventTime;
    private int minHits = 3;
    private String lastKill = "";
    private long lastKillTime = -10_000;

    public CoachRecorder(Consumer<Record> complete) { this.complete = complete; tracker.configure(4, this::closed); }
    public void begin(String owner, String context, String rules, long now) {
        discard(); round = new RoundData(); round.owner = owner; round.name = context; round.started = now; this.rules = rules; tracker.begin(round);
    }
    /**
     * minHits is clamped to 1..20, so 0 becomes 1 and 50 becomes 20; seconds is passed to the
     * tracker unchanged.
     */
    public void configure(int seconds, int minHits) { this.minHits = Math.max(1, Math.min(20, minHits)); tracker.configure(seconds, this::closed); }

    /**
     * Returns null when no active tracker fight has this opponent id; otherwise creates the record
     * lazily, taking health, armor and shield from the frame of its first event.
     */
    private Record record(String id, Frame frame) {
        CombatTracker.FightData fight = tracker.active().stream().filter(f -> f.opponent.equals(id)).findFirst().orElse(null);
        if (fight == null) return null;
        Record r = records.get(fight.id);
        if (r == null) {
            r = new Record(); r.fight = fight; r.owner = round.owner; r.context = round.name; r.rules = rules;
            r.healthStart = r.healthEnd = frame.health; r.armor = frame.armor; r.opponentArmor = frame.opponentArmor; r.shield = frame.shield;
            // a new opponent while others are active counts as a target switch for everyone involved
            if (!records.isEmpty()) { r.switches++; records.values().forEach(old -> old.switches++); }
            records.put(fight.id, r);
        }
        return r;
    }

    public void click(String id, String name, long now) { if (round != null) { eventTime = now; tracker.click(id, name, now); } }
    public void attack(String id, String name, double distance, float strength, String weapon, Frame frame, long now) {
        if (round == null) return; eventTime = now; tracker.attack(id, name, distance, strength, weapon, now);
        Record r = record(id, frame); if (r == null) return;
        // Only strengths in 0..1 are sampled, which rules out NaN; an attempt below 0.9, e.g. 0.6,
        // also counts as early.
        if (Float.isFinite(strength) && strength >= 0 && strength <= 1) { r.strengthSamples++; if (strength < 0.9f) r.earlyAttempts++; }
        // Distances outside 0..64, or not finite, are left out of both the count and the sum used
        // for the average.
        if (Double.isFinite(distance) && distance >= 0 && distance <= 64) { r.distanceSamples++; r.attemptDistanceSum += distance; }
    }
    public void damage(boolean given, String id, String name, double distance, Frame frame, long now) {
        if (round == null) return; eventTime = now; tracker.damage(given, id, name, distance, frame.sprint, frame.air, now);
        Record r = record(id, frame); if (r == null) return; r.healthEnd = frame.health;
        if (given) {
            // A follow-up needs an earlier hit and a combo above 1. It is a sprint reset if
            // forward was let go since the last hit (tick sets released) and the player sprints
            // now. It is sprint lost if the last hit sprinted but this one does not.
            if (r.hadHit && r.fight.combo > 1) { r.followUps++; if (r.released && frame.sprint) r.sprintResets++; if (!frame.sprint && r.lastSprint) r.sprintLost++; }
            r.hadHit = true; r.released = false; r.lastSprint = frame.sprint; r.takenStreak = 0;
            // A counter is a hit given within 500 ms of the last hit taken, e.g. taken at 1000 and
            // given at 1400.
            if (r.lastTaken >= 0 && now - r.lastTaken <= 500) r.counters++;
        } else {
            r.lastTaken = now; r.takenStreak++; r.worstTakenStreak = Math.max(r.worstTakenStreak, r.takenStreak);
            // Being hit on the ground opens a jump chance. A jump in the 50 ms before the hit
            // answers it at once; otherwise tick may still answer it within 150 ms after.
            if (!frame.air) { r.jumpChances++; r.waitingJump = true; if (now - r.lastJump <= 50) { r.jumpResponses++; r.waitingJump = false; } }
        }
    }
    public void unknown() { records.values().forEach(r -> r.unknown++); }
    public void tick(Frame frame, long now) {
        if (round == null) return; eventTime = now;
        for (Record r : records.values()) {
            r.samples++; if (frame.back) r.retreatTicks++; if (!frame.forward) r.released = true; r.healthEnd = frame.health; r.shield |= frame.shield;
            // jumped holds the previous tick's state, so only the first tick of a jump sets
            // lastJump.
            if (frame.jump && !r.jumped) { r.lastJump = now; if (r.waitingJump && now - r.lastTaken <= 150) { r.jumpResponses++; r.waitingJump = false; } }
            if (now - r.lastTaken > 150) r.waitingJump = false;
            r.jumped = frame.jump;
        }
        // flush runs after the tracker tick, so records closed during this tick are already
        // pending when the deadline is checked.
        tracker.tick(now, frame.strafe, frame.block); flush(now, false); round.fights.clear();
    }
    public void kill(String victim, String killer, String self, boolean voidDeath, long now) {
        if (round == null) return; eventTime = now;
        // Lower-cased victim/killer key: the same pair arriving again within 1500 ms is ignored,
        // e.g. at 2000 after 1000.
        String key = victim.toLowerCase(java.util.Locale.ROOT) + "/" + killer.toLowerCase(java.util.Locale.ROOT);
        // ignore the same kill message repeated shortly after
        if (key.equals(lastKill) && now - lastKillTime < 1_500) return;
        lastKill = key; lastKillTime = now;
        Set<String> activeNames = new HashSet<>();
        // Names are captured before tracker.kill runs.
        for (Record r : records.values()) activeNames.add(r.fight.name.toLowerCase(java.util.Locale.ROOT));
        if (victim.equalsIgnoreCase(self))
            records.values().forEach(r -> r.voidDeath = voidDeath);
        tracker.kill(victim, killer, self, now);
        // only the newest pending fight per opponent is resolved, and none for opponents still active
        Set<String> decided = new HashSet<>(activeNames);
        for (Record r : pending.reversed()) {
            if (!decided.add(r.fight.name.toLowerCase(java.util.Locale.ROOT))) continue;
            // Victim is this opponent: WIN if self killed it, else OTHER. Self died: LOSS if this
            // opponent was the killer, else OPEN.
            if (r.fight.name.equalsIgnoreCase(victim)) r.fight.outcome = killer.equalsIgnoreCase(self) ? "WIN" : "OTHER";
            else if (victim.equalsIgnoreCase(self)) { r.voidDeath = voidDeath; r.fight.outcome = r.fight.name.equalsIgnoreCase(killer) ? "LOSS" : "OPEN"; }
        }
        flush(now, true);
    }
    private void closed(CombatTracker.FightData fight) {
        Record r = records.remove(fight.id); if (r == null) return;
        // A fight closed at 10000 stays pending until a tick at or after 16000, unless a kill
        // decides it sooner.
        r.pendingUntil = eventTime + 6_000;
        r.reason = fight.outcome.equals("OPEN") ? "Keine sichere Entscheidung" : "Killmeldung";
        // Fights with fewer than minHits total hits are dropped unseen, e.g. 1 given plus 1 taken
        // against 3.
        if (fight.given + fight.taken < minHits) return;
        if (!fight.outcome.equals("OPEN")) complete.accept(r);
        else { if (pending.size() >= 8) emit(pending.removeFirst()); pending.add(r); }
    }
    private void emit(Record r) { complete.accept(r); }
    private void flush(long now, boolean result) {
        for (Record r : List.copyOf(pending)) if ((now >= r.pendingUntil || result && !r.fight.outcome.equals("OPEN")) ) { pending.remove(r); emit(r); }
    }
    public void end(String reason, long now) {
        if (round == null) return; eventTime = now; tracker.end(now);
        // Every pending record is emitted with the given reason, even if still OPEN; records of
        // active fights are dropped without emission.
        for (Record r : List.copyOf(pending)) { r.reason = reason; emit(r); }
        pending.clear(); records.clear(); round = null;
    }
    /**
     * Unlike end, nothing is emitted, and the kill dedup state is reset too.
     */
    public void discard() { records.clear(); pending.clear(); round = null; lastKill = ""; lastKillTime = -10_000; tracker.begin(null); }
    public List<Record> active() { return List.copyOf(records.values()); }
    public int pending() { return pending.size(); }
}
