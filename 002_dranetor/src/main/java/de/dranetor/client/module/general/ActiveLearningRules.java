/*
 * Holds the scoring rules for two wool-placing exercises as plain state machines with no game
 * access. Precision counts in-order placements and, when fading is on, lowers assistance as
 * progress grows and rolls back to the current four-target stage after a mistake. Dual interleaves
 * the twelve-block bridge with four cues, each needing both a look and an item selection. Bridge
 * placement is blocked until the pending cue is done. side gives a seed-derived left or right for
 * each target.
 */
package de.dranetor.client.module.general;

/** Pure rules for the active learning exercises. */
public final class ActiveLearningRules {
    public static final int TARGETS = 12;
    private ActiveLearningRules() { }

    /** Stable seeded side for one target; no frame randomness. */
    public static int side(long seed, int target) {
        if (target < 0 || target >= TARGETS) throw new IllegalArgumentException("target");
        // The constant is odd, so the low bit is (seed low bit) XOR (target low bit). Sides
        // therefore alternate between consecutive targets: seed 0 gives -1 for target 0 and 1 for
        // target 1.
        return ((seed ^ target * 2654435769L) & 1L) == 0L ? -1 : 1;
    }

    /** Precision task with fading assistance and relearning after mistakes. */
    public static final class Precision {
        private final boolean fading;
        private int correct;
        private int errors;
        private int recovery;

        public Precision(boolean fading) { this.fading = fading; }
        public int correct() { return correct; }
        public int errors() { return errors; }
        public int attempts() { return correct + errors; }
        /** 0=none, 1=weak, 2=full. */
        public int assistance() {
            if (!fading) return 0;
            // Assistance is full below 4 correct, weak for 4 to 7, and none from 8 on. Pending
            // recovery adds one level: 5 correct with recovery gives 2.
            int phase = correct >= 8 ? 0 : correct >= 4 ? 1 : 2;
            return Math.min(2, phase + (recovery > 0 ? 1 : 0));
        }
        public boolean finished() { return correct == TARGETS; }

        /** A fall counts as the same mistake as a wrong block. */
        public void fall() { if (!finished()) mistake(); }

        private void mistake() {
            errors = Math.min(10_000, errors + 1);
            // Rounds progress down to its four-target stage start (7 becomes 4), and the next two
            // correct placements get the extra help.
            if (fading) { correct = correct / 4 * 4; recovery = 2; }
        }

        public boolean place(int target, boolean wool) {
            if (finished()) return false;
            // Only the next target in order, placed with wool, counts. Anything else is a mistake.
            if (target == correct && wool) {
                correct++;
                if (recovery > 0) recovery--;
                return true;
            }
            mistake();
            return false;
        }
    }

    /** Bridge task interleaved with four look-and-select cues, one every three blocks. */
    public static final class Dual {
        private int bridge;
        private int bridgeErrors;
        private int cues;
        private int looks;
        private int slots;
        private int attentionErrors;
        private boolean seen;
        private boolean selected;

        public int bridge() { return bridge; }
        public int bridgeErrors() { return bridgeErrors; }
        public int cues() { return cues; }
        public int looks() { return looks; }
        public int slots() { return slots; }
        public int attentionErrors() { return attentionErrors; }
        /** A fall counts as a bridge error without resetting progress. */
        public void fall() { bridgeErrors = Math.min(10_000, bridgeErrors + 1); }
        /**
         * Cue n opens once the bridge reaches 3n blocks, and placement blocks at 3(n+1). With 0
         * cues, the cue is live from the start and the bridge stops at 3.
         */
        public boolean cueActive() { return cues < 4 && bridge >= cues * 3; }
        public boolean bridgeBlocked() { return cues < 4 && bridge >= (cues + 1) * 3; }

        public boolean place(int target, boolean wool) {
            if (bridgeBlocked()) return false;
            if (bridge < TARGETS && target == bridge && wool) { bridge++; return true; }
            bridgeErrors = Math.min(10_000, bridgeErrors + 1);
            return false;
        }

        public void look() {
            if (cueActive() && !seen) { seen = true; looks++; advance(); }
        }

        public void select() {
            if (cueActive() && !selected) { selected = true; slots++; advance(); }
        }

        public void wrong() { if (cueActive()) attentionErrors = Math.min(10_000, attentionErrors + 1); }

        private void advance() {
            // A cue completes only after both look and select, in either order. The flags then
            // reset for the next cue.
            if (seen && selected) { cues++; seen = false; selected = false; }
        }

        public boolean finished(boolean realGoldLanding) {
            // The gold landing is supplied by the caller. Completing blocks and cues alone does
            // not finish the task.
            return bridge == TARGETS && cues == 4 && realGoldLanding;
        }
    }
}
