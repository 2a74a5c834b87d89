/*
 * Sets the rules a before/after practice comparison must meet. Immutable Parameters describe the
 * course and the input setup, and validated Trials hold one run's counts. A Series takes trials
 * only through add, which returns a Rejected reason instead of throwing, so callers can show why a
 * run did not count. Trials must arrive with consecutive seeds starting at SEED, and a series is
 * complete after RUNS of them. comparable decides whether two series may be set against each
 * other, and Series totals and averages its trials for display.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exact comparison contract for the local before/after practice benchmark.
 */
public final class LearningBenchmark {
    /**
     * Number of trials that makes a Series complete; add answers FULL once this many are stored.
     */
    public static final int RUNS = 3;
    /**
     * Seed that the first trial of every series must carry; the trial at index n must carry SEED +
     * n.
     */
    public static final long SEED = 71_825_866_706_500L;
    public static final String COURSE = "precision-cross-hotbar-v2";

    public static final class Parameters {
        public final String course;
        public final String inputs;
        public final int assistance;

        /**
         * Course must be 1 to 48 characters of lowercase letters, digits or hyphens, inputs must
         * hold 1 to 2048 characters, and assistance must be exactly 0; anything else throws
         * IllegalArgumentException.
         */
        public Parameters(String course, String inputs, int assistance) {
            if (course == null || !course.matches("[a-z0-9-]{1,48}")
                    || inputs == null || inputs.isEmpty() || inputs.length() > 2048
                    || assistance != 0)
                throw new IllegalArgumentException("benchmark parameters");
            this.course = course;
            this.inputs = inputs;
            this.assistance = assistance;
        }

        /**
         * Compares every field, so a single changed character in the inputs string makes two
         * setups unequal and their series incomparable.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Parameters)) return false;
            Parameters p = (Parameters) other;
            return course.equals(p.course) && inputs.equals(p.inputs)
                    && assistance == p.assistance;
        }

        /**
         * Leaves out assistance, so two objects that are equal by equals still get the same hash.
         */
        @Override public int hashCode() { return 31 * course.hashCode() + inputs.hashCode(); }
    }

    public static final class Trial {
        public final long seed;
        public final int attempts, successes, errors, activeTicks, assistance;
        public final boolean completed;

        public Trial(long seed, int attempts, int successes, int errors, int activeTicks,
                     int assistance, boolean completed) {
            // The counts must add up exactly: for example 12 successes and 3 errors require
            // attempts of 15. activeTicks is capped at 72000 and assistance at 0 to 3; a violation
            // throws rather than producing a partial trial.
            if (attempts < 0 || attempts > 100_000 || successes < 0
                    || successes > attempts || errors < 0 || errors > attempts
                    || successes + errors != attempts || activeTicks < 0
                    || activeTicks > 72_000 || assistance < 0 || assistance > 3)
                throw new IllegalArgumentException("benchmark trial");
            this.seed = seed;
            this.attempts = attempts;
            this.successes = successes;
            this.errors = errors;
            this.activeTicks = activeTicks;
            this.assistance = assistance;
            this.completed = completed;
        }
    }

    /**
     * NONE means the trial was accepted; every other value names the first check in Series.add
     * that failed.
     */
    public enum Rejected { NONE, CANCELLED, SETTINGS, SEED, ASSISTANCE, NO_RESULT, FULL }

    public static final class Series {
        public final Parameters parameters;
        /**
         * Grows only through add, so every stored trial has passed all its checks; callers get a
         * read-only view through trials().
         */
        private final List<Trial> trials = new ArrayList<Trial>();

        public Series(Parameters parameters) {
            if (parameters == null) throw new IllegalArgumentException("parameters");
            this.parameters = parameters;
        }

        public int size() { return trials.size(); }
        /**
         * Seed the next accepted trial must carry: SEED for an empty series, then SEED + 1 and
         * SEED + 2.
         */
        public long nextSeed() { return SEED + trials.size(); }
        public boolean complete() { return size() == RUNS; }
        public List<Trial> trials() { return Collections.unmodifiableList(trials); }

        /**
         * The checks run in a fixed order and only the first failure is reported: a full series
         * gives FULL even for a cancelled trial. now is the setup at the time the run ended and
         * must equal the setup the series began with.
         */
        public Rejected add(Trial t, Parameters now) {
            if (complete()) return Rejected.FULL;
            if (t == null || !t.completed) return Rejected.CANCELLED;
            if (!parameters.equals(now)) return Rejected.SETTINGS;
            if (t.seed != nextSeed()) return Rejected.SEED;
            if (t.assistance != parameters.assistance) return Rejected.ASSISTANCE;
            // Only a run with exactly 12 successes and some active time counts as a result; every
            // other finished run gives NO_RESULT.
            if (t.successes != 12 || t.activeTicks == 0)
                return Rejected.NO_RESULT;
            trials.add(t);
            return Rejected.NONE;
        }

        public int errors() {
            int sum = 0;
            for (Trial t : trials) sum += t.errors;
            return sum;
        }

        public int successes() {
            int sum = 0;
            for (Trial t : trials) sum += t.successes;
            return sum;
        }

        public int ticks() {
            int sum = 0;
            for (Trial t : trials) sum += t.activeTicks;
            return sum;
        }

        /**
         * Percentage of successful actions; for example 36 successes and 4 errors give 100 * 36 /
         * 40 = 90.0, and an empty series gives 0.
         */
        public double accuracy() {
            int actions = successes() + errors();
            return actions == 0 ? 0D : 100D * successes() / actions;
        }

        /**
         * Average run time in seconds, dividing ticks by 20 per second; for example 1200 ticks
         * over 3 runs give 1200 / 60 = 20.0 s, and an empty series gives 0.
         */
        public double meanSeconds() {
            return size() == 0 ? 0D : ticks() / (20D * size());
        }
    }

    /**
     * Both series must exist, both must hold all RUNS trials, and both must use equal Parameters;
     * otherwise no difference is shown or kept.
     */
    public static boolean comparable(Series before, Series after) {
        return before != null && after != null && before.complete() && after.complete()
                && before.parameters.equals(after.parameters);
    }

    private LearningBenchmark() { }
}
