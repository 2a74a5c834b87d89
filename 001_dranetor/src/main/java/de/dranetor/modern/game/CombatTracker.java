/*
 * Collects combat statistics for one round. begin() attaches a RoundData. Click, attack and damage
 * events then raise the round totals and feed a FightData for each opponent id, held in an
 * insertion-ordered map. A fight closes on a kill, when tick() sees no action within the timeout,
 * when a ninth opponent pushes out the oldest, or at end(). Each closed fight is added to the
 * round (up to 100) and passed to the listener set by configure().
 */
package de.dranetor.modern.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public final class CombatTracker {

    /**
     * Null outside a round; the event methods check it before touching totals.
     */
    private RoundData round;

    /**
     * Mutable per-opponent record. Its outcome starts as "OPEN" and becomes WIN, LOSS, OTHER or
     * stays OPEN when the fight closes.
     */
    public static final class FightData {
        public String id = UUID.randomUUID().toString();
        public String opponent = "";
        public String name = "";
        public String outcome = "OPEN";
        public String weapon = "";
        public long started, ended, lastAction;
        public int clicks, misses, attempts, given, taken, combo, bestCombo, sprintHits, airHits;
        public int ticks, strafeTicks, blockTicks;
        public double distanceSum, strengthSum;
        public final List<String> events = new ArrayList<>();

        /**
         * Keeps at most 128 events, each stamped with milliseconds since the fight began, clamped
         * at 0. For example, an event at started+1500 is stored as "1500ms · text".
         */
        public void event(long now, String text) {
            if (events.size() < 128) {
                events.add(Math.max(0L, now - started) + "ms · " + text);
            }
        }
    }

    private long timeoutMillis = 6_000L;
    private Consumer<FightData> closed = f -> {};

    /**
     * Clamps the timeout to 1–30 seconds: 0 gives 1000 ms and 45 gives 30000 ms. The listener
     * replaces the default no-op.
     */
    public void configure(int seconds, Consumer<FightData> listener) {
        timeoutMillis = Math.max(1, Math.min(30, seconds)) * 1_000L;
        closed = listener;
    }

    /**
     * Insertion order makes the first value the oldest open fight, which fight() evicts first.
     */
    private final LinkedHashMap<String, FightData> active = new LinkedHashMap<>();

    /**
     * Discards open fights without closing them or notifying the listener, so call end() first to
     * keep them.
     */
    public void begin(RoundData round) {
        active.clear();
        this.round = round;
    }

    /**
     * Returns the open fight for an opponent id, creating it if it is absent. It returns null when
     * there is no round, or when the round already holds 100 fights, which also marks the round
     * truncated.
     */
    private FightData fight(String id, String name, long now) {
        if (round == null) {
            return null;
        }
        if (round.fights.size() >= 100) {
            round.recordingTruncated = true;
            return null;
        }
        FightData result = active.get(id);
        if (result == null) {
            // Too many parallel fights: close the oldest one first.
            if (active.size() >= 8) {
                close(active.values().iterator().next(), "OPEN", now);
            }
            result = new FightData();
            result.opponent = id;
            result.name = name;
            result.lastAction = now;
            result.started = now;
            active.put(id, result);
        }
        return result;
    }

    public void click(String target, String name, long now) {
        if (round == null) {
            return;
        }
        round.clicks++;
        if (target == null) {
            round.misses++;
        }
        // A miss has no target, so it is credited to a fight only when exactly one fight is open.
        // With more than one, it counts only in the round totals.
        FightData fight = target == null
                ? (active.size() == 1 ? active.values().iterator().next() : null)
                : fight(target, name, now);
        if (fight != null) {
            fight.clicks++;
            if (target == null) {
                fight.misses++;
            }
        }
    }

    public void attack(String id, String name, double distance, float strength, String weapon, long now) {
        if (round == null) {
            return;
        }
        round.attempts++;
        FightData fight = fight(id, name, now);
        if (fight == null) {
            return;
        }
        fight.attempts++;
        // Strength is clamped to 0..1 before it is summed. The distance parameter is not used
        // here.
        fight.strengthSum += Math.max(0.0F, Math.min(1.0F, strength));
        fight.weapon = weapon;
        fight.lastAction = now;
        fight.event(now, "Angriffsversuch · " + weapon);
    }

    public void damage(boolean given, String id, String name, double distance, boolean sprinting, boolean airborne, long now) {
        if (round == null) {
            return;
        }
        if (given) {
            round.hitsGiven++;
        } else {
            round.hitsTaken++;
        }
        FightData fight = fight(id, name, now);
        if (fight == null) {
            return;
        }
        fight.lastAction = now;
        if (given) {
            fight.given++;
            fight.combo++;
            fight.bestCombo = Math.max(fight.bestCombo, fight.combo);
            // Only finite distances between 0 and 64 are added to distanceSum; the hit itself is
            // counted either way.
            if (Double.isFinite(distance) && distance >= 0.0 && distance <= 64.0) {
                fight.distanceSum += distance;
            }
            if (sprinting) {
                fight.sprintHits++;
            }
            if (airborne) {
                fight.airHits++;
            }
            fight.event(now, "Eigener Treffer · Serverquelle bestätigt");
        } else {
            fight.taken++;
            // Taking a hit resets the combo of every open fight, not just the one with this
            // opponent.
            active.values().forEach(f -> f.combo = 0);
            fight.event(now, "Treffer erhalten · Serverquelle bestätigt");
        }
    }

    public void unknownDamage(long now) {
        if (round != null) {
            round.unknownDamage++;
            round.event(now, "Schaden ohne bekannte Spielerquelle");
        }
    }

    public void tick(long now, boolean strafing, boolean blocking) {
        // Iterates over a copy because close() removes entries from the map during the loop.
        for (FightData fight : List.copyOf(active.values())) {
            fight.ticks++;
            if (strafing) {
                fight.strafeTicks++;
            }
            if (blocking) {
                fight.blockTicks++;
            }
            // Only creation, attack and damage update lastAction. With the 6 s default, a fight
            // last active at 10000 ms closes at the first tick at or after 16000 ms.
            if (now - fight.lastAction >= timeoutMillis) {
                close(fight, "OPEN", now);
            }
        }
    }

    /**
     * If an opponent is the victim, their fight ends WIN when self was the killer and OTHER
     * otherwise. If self died, the killer's fight ends LOSS and every other open fight ends OPEN.
     */
    public void kill(String victim, String killer, String self, long now) {
        if (round == null) {
            return;
        }
        for (FightData fight : List.copyOf(active.values())) {
            if (fight.name.equalsIgnoreCase(victim)) {
                close(fight, killer.equalsIgnoreCase(self) ? "WIN" : "OTHER", now);
            } else if (victim.equalsIgnoreCase(self)) {
                close(fight, fight.name.equalsIgnoreCase(killer) ? "LOSS" : "OPEN", now);
            }
        }
    }

    private void close(FightData fight, String outcome, long now) {
        fight.outcome = outcome;
        // Clamping keeps ended from ever falling before started.
        fight.ended = Math.max(fight.started, now);
        active.remove(fight.opponent);
        // The cap is checked again because a fight opened before the round reached 100 can close
        // after it did. Such a fight is dropped but still reaches the listener.
        if (round.fights.size() < 100) {
            round.fights.add(fight);
        }
        closed.accept(fight);
    }

    /**
     * Closes the remaining fights as OPEN, firing the listener for each, before detaching the
     * round, since close() reads round.
     */
    public void end(long now) {
        for (FightData fight : List.copyOf(active.values())) {
            close(fight, "OPEN", now);
        }
        round = null;
    }

    public List<FightData> active() {
        // Returns an immutable snapshot, so callers cannot change the tracker's map through it.
        return List.copyOf(active.values());
    }
}
