/*
 * Runs two self-contained calculations: a scripted practice drill and the risky-win analysis. The
 * drill keeps one mutable state that only advances when the caller passes the action the script
 * expects. `analyse` filters and time-sorts the health samples and kill events. It then pairs each
 * kill with the nearest sample in a short window and reports kills where health was low, at most
 * eight of them.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pure analysis for the match review. It matches HP samples against the kill
 * events of a confirmed own win and returns a bounded set of low-health moments.
 * The calculation does not depend on Minecraft or the filesystem.
 */
public final class RiskyWins {
    /** Scripted practice: every round expects a fixed sequence of actions. */
    public static final class Practice {
        /**
         * Round runs from 0 to 3 and step is the position inside the round; both change only
         * inside `choose`.
         */
        private int round;
        private int step;
        private int mistakes;

        public enum Action {
            COVER, RETREAT, HEAL, FINISH
        }

        /**
         * Starting values for round 0 only; every later round gets its values from the reset
         * inside `choose`.
         */
        private int wool = 8;
        private int hp = 4;
        private int carried = 4;
        private int banked;
        private boolean covered;

        public int round() { return round; }

        public int step() { return step; }

        public int mistakes() { return mistakes; }

        public int wool() { return wool; }

        public int hp() { return hp; }

        public int carried() { return carried; }

        public int banked() { return banked; }

        public boolean covered() { return covered; }

        public boolean complete() { return round == 3; }

        /** Expected action for the current round and step, null once complete. */
        public Action needed() {
            if (complete()) return null;
            // Round 0 is COVER then RETREAT, round 1 is RETREAT, COVER, HEAL, and round 2 is a
            // single FINISH.
            if (round == 0) return step == 0 ? Action.COVER : Action.RETREAT;
            if (round == 1) return step == 0 ? Action.RETREAT : step == 1 ? Action.COVER : Action.HEAL;
            return Action.FINISH;
        }

        public boolean choose(Action action) {
            // A null action or a finished drill returns false without counting a mistake.
            if (complete() || action == null) return false;
            // A wrong action only raises the mistake count; the step does not advance and nothing
            // else changes.
            if (action != needed()) {
                mistakes++;
                return false;
            }
            if (action == Action.COVER) {
                wool -= 2;
                covered = true;
            }
            if (action == Action.RETREAT) {
                // With the round-0 values, RETREAT moves the 4 carried into banked, giving banked
                // 4 and carried 0.
                banked += carried;
                carried = 0;
            }
            if (action == Action.HEAL) hp = 20;
            step++;
            // round finished: set up the starting state of the next round
            if (round == 0 && step == 2 || round == 1 && step == 3 || round == 2) {
                round++;
                step = 0;
                covered = false;
                // Round 1 starts with 6 hp and 6 wool; rounds 2 and 3 start with 16 hp and 2 wool.
                hp = round == 1 ? 6 : 16;
                wool = round == 1 ? 6 : 2;
                carried = 0;
            }
            return true;
        }
    }

    public static final class Health {
        public final long millis;
        public final float hp;

        public Health(long millis, float hp) {
            this.millis = millis;
            this.hp = hp;
        }
    }

    public static final class Kill {
        public final long millis;
        public final boolean finalKill;

        public Kill(long millis, boolean finalKill) {
            this.millis = millis;
            this.finalKill = finalKill;
        }
    }

    public static final class Moment {
        public final long millis;
        public final long healthMillis;
        public final float hp;
        public final boolean finalKill;

        private Moment(Kill kill, Health health) {
            millis = kill.millis;
            healthMillis = health.millis;
            hp = health.hp;
            finalKill = kill.finalKill;
        }
    }

    public enum Status {
        UNCONFIRMED_WIN, MISSING_HEALTH, NO_MATCHING_OBSERVATION, MOMENTS
    }

    public static final class Report {
        public final Status status;
        public final List<Moment> moments;
        public final int validHealthSamples;
        public final int validKillMarkers;

        private Report(Status status, List<Moment> moments, int samples, int kills) {
            this.status = status;
            // The report keeps its own unmodifiable copy, so later changes to the caller's list do
            // not reach it.
            this.moments = Collections.unmodifiableList(new ArrayList<>(moments));
            validHealthSamples = samples;
            validKillMarkers = kills;
        }
    }

    public static Report analyse(boolean confirmedOwnWin, long duration,
                                 List<Health> health, List<Kill> kills) {
        // This check comes before the bounds check, so null lists do not throw for an unconfirmed
        // win.
        if (!confirmedOwnWin) return new Report(Status.UNCONFIRMED_WIN, Collections.emptyList(), 0, 0);
        // 24 hours is 86,400,000 ms; the list size caps bound the sorting and search work.
        if (duration < 0L || duration > 24L * 60L * 60L * 1_000L || health == null || kills == null
                || health.size() > 100_000 || kills.size() > 4_096) {
            throw new IllegalArgumentException("review bounds");
        }
        List<Health> valid = new ArrayList<>();
        for (Health h : health) {
            // A sample counts only if its time is inside the match and its hp is finite, above 0
            // and at most 40.
            if (h != null && h.millis >= 0L && h.millis <= duration && Float.isFinite(h.hp)
                    && h.hp > 0F && h.hp <= 40F) valid.add(h);
        }
        valid.sort(Comparator.comparingLong(sample -> sample.millis));
        List<Kill> events = new ArrayList<>();
        for (Kill kill : kills) {
            if (kill != null && kill.millis >= 0L && kill.millis <= duration) events.add(kill);
        }
        events.sort(Comparator.comparingLong(event -> event.millis));
        // With no usable samples the report still carries the count of valid kills.
        if (valid.isEmpty()) return new Report(Status.MISSING_HEALTH, Collections.emptyList(), 0, events.size());
        List<Moment> result = new ArrayList<>();
        // Starting at -10,000 lets a kill at 0 ms pass the spacing test, because 0 - (-10,000) is
        // not below 10,000.
        long last = -10_000L;
        for (Kill kill : events) {
            // Kills within 10 s of the last recorded moment are skipped; `last` moves only when a
            // moment is added.
            if (kill.millis - last < 10_000L) continue;
            // Binary search leaves `lo` at the first sample whose time is at or after the kill.
            int lo = 0, hi = valid.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (valid.get(mid).millis < kill.millis) lo = mid + 1; else hi = mid;
            }
            Health closest = null;
            // Only the sample just before `lo` and the sample at `lo` can be nearest, so only
            // those two are checked.
            for (int i = Math.max(0, lo - 1); i <= lo && i < valid.size(); i++) {
                Health h = valid.get(i);
                // The window is 500 ms before to 250 ms after the kill. For a kill at 5,000,
                // samples at 4,600 and 5,200 both qualify and 5,200 wins with a distance of 200.
                if (h.millis < kill.millis - 500L || h.millis > kill.millis + 250L) continue;
                // The strict comparison keeps the earlier sample when two are equally near.
                if (closest == null || Math.abs(h.millis - kill.millis) < Math.abs(closest.millis - kill.millis)) {
                    closest = h;
                }
            }
            // Health of 6 or less makes the kill a risky moment.
            if (closest != null && closest.hp <= 6F) {
                result.add(new Moment(kill, closest));
                last = kill.millis;
            }
            // Stops after eight moments.
            if (result.size() == 8) break;
        }
        return new Report(result.isEmpty() ? Status.NO_MATCHING_OBSERVATION : Status.MOMENTS,
                result, valid.size(), events.size());
    }

    private RiskyWins() {}
}
