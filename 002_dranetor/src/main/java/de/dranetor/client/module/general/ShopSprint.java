/*
 * Runs a timed shop drill. A Task fixes how many of each of six shop items must be bought, and
 * each run starts with exactly the iron and gold that list costs. buy accepts items only in index
 * order; start resets the run and stamps the clock, and completion stamps the end. seconds adds
 * one second per mistake, and saveResult records a finished run once.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.Arrays;
import java.util.function.LongSupplier;

/** Timed shop drills that buy a fixed list of items; each mistake adds a second. */
public final class ShopSprint {
    private final LongSupplier clock;
    public enum Task {
        /**
         * Targets are counts indexed by RushShop.Choice ordinal, six entries to match the bought
         * array.
         */
        RUSH("Rush", "Rush", new int[] {2, 1, 0, 0, 0, 0}),
        TOOLS("Werkzeuge", "Tools", new int[] {1, 0, 1, 1, 0, 0}),
        ATTACK("Bett-Angriff", "Bed attack", new int[] {2, 1, 0, 0, 1, 1});
        private final String german, en; private final int[] target;
        Task(String german, String en, int[] target) { this.german = german; this.en = en; this.target = target; }
        public String title() { return Lang.english() ? en : german; }
        /**
         * The key comes from position, so reordering the constants changes which stored best a
         * task reads.
         */
        public String key() { return "shopsprintpriority" + (ordinal() + 1); }
        public int needed(int item) { return target[item]; }
        /**
         * Sums target count times price over the items paid in the requested currency.
         */
        public int budget(boolean gold) {
            int sum = 0;
            for (int i = 0; i < target.length; i++) {
                RushShop.Choice choice = RushShop.Choice.values()[i];
                if (choice.gold() == gold) sum += target[i] * choice.price();
            }
            return sum;
        }
    }
    private final int[] bought = new int[6];
    private Task task = Task.RUSH;
    private long start, end; private int mistakes, iron, gold; private boolean running, complete, recorded;

    public ShopSprint() { this(System::nanoTime); }

    /**
     * The package-visible constructor lets a test clock replace System.nanoTime.
     */
    ShopSprint(LongSupplier clock) { this.clock = clock; choose(Task.RUSH); }
    public Task task() { return task; }
    public boolean running() { return running; }
    public boolean complete() { return complete; }
    public int mistakes() { return mistakes; }
    public int bought(int item) { return bought[item]; }
    public int remaining(boolean gold) { return gold ? this.gold : iron; }

    public int nextItem() {
        // Enforces order: all of item 0 before any of item 1, and so on; −1 once every target is
        // met.
        for (int i = 0; i < bought.length; i++) if (bought[i] < task.needed(i)) return i;
        return -1;
    }

    public void choose(Task next) {
        cancel(); task = next; complete = false; recorded = false;
        Arrays.fill(bought, 0); mistakes = 0; iron = task.budget(false); gold = task.budget(true);
    }

    /**
     * choose clears counts, mistakes and budgets first, so a restart always begins a fresh run.
     */
    public void start() { choose(task); start = clock.getAsLong(); running = true; }

    public boolean buy(int item) {
        // When not running, or for an out-of-range index, the call is rejected with no mistake;
        // wrong order, going over the target or too little currency costs one mistake.
        if (!running || item < 0 || item >= bought.length) return false;
        RushShop.Choice choice = RushShop.Choice.values()[item];
        if (item != nextItem() || bought[item] >= task.needed(item)
                || remaining(choice.gold()) < choice.price()) { mistakes++; return false; }
        if (choice.gold()) gold -= choice.price(); else iron -= choice.price();
        bought[item]++;
        // Any item not yet at its target keeps the run going; otherwise the end time is stamped
        // and the run completes.
        for (int i = 0; i < bought.length; i++) if (bought[i] != task.needed(i)) return true;
        end = clock.getAsLong(); running = false; complete = true;
        return true;
    }

    public double seconds() {
        if (!running && !complete) return 0D;
        // Nanoseconds become seconds, floored at 0.001, plus one second per mistake; e.g. 4.2 s
        // with 2 mistakes gives 6.2. Before any run it is 0.
        return Math.max(0.001D, ((complete ? end : clock.getAsLong()) - start) / 1_000_000_000D) + mistakes;
    }

    /**
     * Only stops the run; complete and the time stamps are left as they are.
     */
    public void cancel() { running = false; }
    /**
     * Returns −1 when there is no stored best for the task's key.
     */
    public double best() { Double value = TrainingDrills.allBests().get(task.key()); return value == null ? -1 : value; }

    public void saveResult() {
        // recorded keeps a completed run from being saved twice; choose clears it for the next
        // run.
        if (complete && !recorded) { TrainingDrills.recordMenuResult(task.key(), seconds()); recorded = true; }
    }
}
