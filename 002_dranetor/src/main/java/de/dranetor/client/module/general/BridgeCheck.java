/*
 * Builds the bridge check, a series of bridge scenes against one bot, and keeps its scores in a
 * JSON file whose name comes from ReplayPracticeHistory.key on the session. start or
 * practiseHistory create a Run and pass a scene from scene() to ReplayPractice. Run.finish scores
 * a finished scene, queues a history record and, after the last rated stage, saves the score;
 * advance then builds the next stage. All file reads and writes go through the single IO worker,
 * so they run one at a time in submission order, and callers get CompletableFutures. Exercises and
 * transfer scenes reuse scene() with other layouts or with saved checkpoints.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.module.general.fake.FakePlayers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.BlockPos;

/**
 * Repeatable bridge tests against a bot opponent, with locally saved scores.
 */
public final class BridgeCheck {

    static final String WORLD = "ascend-bridge-check";
    static final int SILVER = 1;
    public static final int TRANSFER_STREAK = 3;
    /**
     * Number of scored stages in the bridge check; it is also the index of the last layout in
     * BENDS, which the transfer check uses.
     */
    private static final int CHECK_SIZE = 3;
    // Per layout: pairs of bend x and target z. The last value is the end z of the bridge.
    private static final int[][] BENDS = {{}, {-1, 3}, {}, {-3, 2, 2, -3}};
    /**
     * Single daemon worker for all score and history file work, so a save never overlaps a read
     * and the thread does not keep the JVM alive on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Ascend-BridgeCheck");
        thread.setDaemon(true);
        return thread;
    });

    private BridgeCheck() {
    }

    static String tr(String german, String english) {
        return Lang.english() ? english : german;
    }

    public static final class Scores {
        /** Saved Bridge Check score, or -1 if none is saved. */
        public final int check;
        /** Saved Transfer Check score, or -1 if none is saved. */
        public final int transfer;

        Scores(int check, int transfer) {
            this.check = check;
            this.transfer = transfer;
        }
    }

    /**
     * Result of save(): previous is the score stored before this run for the same kind of check
     * (-1 if none or unreadable), and saved tells whether the new score was written.
     */
    public static final class Comparison {
        public final int previous;
        public final boolean saved;

        Comparison(int previous, boolean saved) {
            this.previous = previous;
            this.saved = saved;
        }
    }

    /** The reason one exercised bridge layout was abandoned or completed. */
    public enum Reason {
        GOAL("Ziel sicher erreicht", "Goal reached safely",
                "Übe die Brücke noch einmal für einen sicheren Ablauf.",
                "Repeat the bridge to practise a steady crossing."),
        HIT_VOID("Sturz ins Leere nach einem Bot-Treffer", "Void fall after a bot hit",
                "Übe hier, den Rückstoß auf der Brückenmitte abzufangen.",
                "Practise absorbing knockback along the middle of the bridge."),
        VOID("Sturz ins Leere", "Fell into the void",
                "Richte dich an der Brückenkante aus und übe den Schritt erneut.",
                "Line up with the bridge edge and practise the step again."),
        FALL("Durch Fallschaden verloren", "Lost to fall damage",
                "Übe einen kürzeren Abstieg mit sicherer Landung.",
                "Practise a shorter drop with a safe landing."),
        DEFEAT("Besiegt", "Defeated", "Übe an dieser Stelle Abstand und den ersten eigenen Treffer.",
                "Practise spacing and landing the first hit here."),
        TIME("Zeit abgelaufen", "Time expired", "Suche von hier einen sicheren, direkten Weg zum Goldblock.",
                "Find a safe, direct route to the gold block from here."),
        STOP("Versuch abgebrochen", "Attempt stopped", "Setze an der letzten sicheren Stelle wieder an.",
                "Start again from the last safe spot."),
        EDGE("Szenenrand erreicht", "Scene boundary reached",
                "Bleib beim nächsten Versuch im Brückenbereich.",
                "Stay inside the bridge area on your next attempt.");

        private final String german;
        private final String en;
        private final String tipDe;
        private final String tipEn;

        Reason(String german, String en, String tipDe, String tipEn) {
            this.german = german;
            this.en = en;
            this.tipDe = tipDe;
            this.tipEn = tipEn;
        }

        /**
         * Every reason except STOP and EDGE counts as a finished attempt in PracticeSeries.add.
         */
        public boolean completed() {
            return this != STOP && this != EDGE;
        }

        public String label() {
            return tr(german, en);
        }

        public String tip() {
            return tr(tipDe, tipEn);
        }

        /**
         * A void fall is split by whether a grounded bot hit came just before the drop; any End
         * not listed, such as DEATH, becomes DEFEAT.
         */
        static Reason of(ReplayPracticeReview.End end, boolean hitBeforeDrop) {
            switch (end) {
                case WIN: return GOAL;
                case VOID: return hitBeforeDrop ? HIT_VOID : VOID;
                case FALL: return FALL;
                case SURVIVED: return TIME;
                case MANUAL: return STOP;
                case EDGE: return EDGE;
                default: return DEFEAT;
            }
        }
    }

    /** Running result of a repeated bridge exercise. */
    public static final class PracticeSeries {
        static final PracticeSeries EMPTY = new PracticeSeries(0, 0, 0);
        public final int attempts;
        public final int goals;
        /** Attempts after the original mistake that ended the same way again. */
        public final int repeated;
        /**
         * Consecutive GOAL outcomes at the end of the series; any other completed outcome resets
         * it to 0.
         */
        public final int streak;

        PracticeSeries(int attempts, int goals, int repeated) {
            this(attempts, goals, repeated, 0);
        }

        private PracticeSeries(int attempts, int goals, int repeated, int streak) {
            this.attempts = attempts;
            this.goals = goals;
            this.repeated = repeated;
            this.streak = streak;
        }

        /**
         * STOP and EDGE return this same instance unchanged. Example: original VOID, then outcomes
         * VOID, GOAL, GOAL give attempts 3, goals 2, repeated 1, streak 2; a following FALL gives
         * attempts 4, repeated 1, streak 0.
         */
        PracticeSeries add(Reason original, Reason outcome) {
            if (!outcome.completed()) return this;
            int goal = outcome == Reason.GOAL ? 1 : 0;
            int repeat = goal == 0 && outcome == original ? 1 : 0;
            return new PracticeSeries(attempts + 1, goals + goal, repeated + repeat,
                    goal == 1 ? streak + 1 : 0);
        }
    }

    /** Immediate after-action result returned when a scene actually ends. */
    public static final class Feedback {
        public final Reason reason;
        public final Reason originalReason;
        public final PracticeSeries series;
        /**
         * Null when the exercise did not start from a saved spot; completes with null when writing
         * the progress fails.
         */
        public final CompletableFuture<PracticeSeries> savedProgress;
        public final boolean fromStart;
        /**
         * Scene for repeating the spot where the attempt ended; null when the finished scene was
         * itself an exercise.
         */
        final ReplayPractice.Scene exercise;

        Feedback(Reason reason, Reason originalReason, PracticeSeries series,
                CompletableFuture<PracticeSeries> savedProgress, ReplayPractice.Scene exercise,
                boolean fromStart) {
            this.reason = reason;
            this.originalReason = originalReason;
            this.series = series;
            this.savedProgress = savedProgress;
            this.exercise = exercise;
            this.fromStart = fromStart;
        }
    }

    /** State kept across the scenes of one check. */
    public static final class Run {
        public final GuiScreen parent;
        public final boolean transfer;
        private final File file;
        /**
         * Zero-based; only advance() raises it, and only after a scored stage, so an abandoned
         * stage is played again.
         */
        private int index;
        private volatile int score;
        private volatile ReplayPracticeReview.End outcome;
        /**
         * Set by finish once the last stage ends with a rated outcome; advance() stops moving on
         * from then.
         */
        private volatile CompletableFuture<Comparison> comparison;

        Run(GuiScreen parent, boolean transfer, File file) {
            this.parent = parent;
            this.transfer = transfer;
            this.file = file;
        }

        public int total() {
            return transfer ? 1 : CHECK_SIZE;
        }

        /** The bridge currently being attempted, starting at one. */
        public int stage() {
            return index + 1;
        }

        public int score() {
            return score;
        }

        public boolean complete() {
            return comparison != null;
        }

        public CompletableFuture<Comparison> comparison() {
            return comparison;
        }

        public ReplayPracticeReview.End outcome() {
            return outcome;
        }

        /** Abandoned and out-of-bounds walkthroughs are not scored bridge attempts. */
        public boolean scoredStage() {
            // A null outcome means the current stage has not finished.
            return outcome != null && outcome != ReplayPracticeReview.End.MANUAL
                    && outcome != ReplayPracticeReview.End.EDGE;
        }

        /**
         * Runs once per stage: later calls return at once until advance() clears outcome. A WIN
         * adds its point before the last-stage check, so the saved score includes it. Rated scenes
         * queue a history entry built from the scene's feedback and checkpoint; a failure there is
         * only logged.
         */
        void finish(ReplayPracticeReview.End end, ReplayPractice.Scene scene) {
            if (outcome != null) return;
            if (end == ReplayPracticeReview.End.WIN) score++;
            boolean rated = end != ReplayPracticeReview.End.MANUAL
                    && end != ReplayPracticeReview.End.EDGE;
            if (rated) {
                BridgeCheck.Feedback feedback = scene.bridgeFeedback;
                int fixture = scene.bridgeFixture;
                IO.execute(() -> {
                    try {
                        BridgeCheckHistory.record(historyFile(file), fixture, feedback.reason,
                                BridgeCheckCheckpoint.capture(scene, feedback));
                    } catch (IOException | RuntimeException e) {
                        BwLog.LOG.warn("Brücken-Verlauf nicht gespeichert: " + e.getMessage());
                    }
                });
            }
            // Only completed rated scenes count; manually abandoned layouts undergo no rating.
            if (stage() == total() && rated) {
                // Copied so the save uses the score as of this call. Example: wins on stages 1 and
                // 3 give score 2, saved when stage 3 ends; if stage 3 ends with MANUAL, nothing is
                // saved and the stage is replayed.
                int completedScore = score;
                comparison = CompletableFuture.supplyAsync(
                        () -> BridgeCheck.save(file, transfer, completedScore), IO);
            }
            outcome = end;
        }

        /**
         * Only exercises started from a saved history spot are recorded; other scenes get null and
         * nothing is queued. Fixture and original reason are read before queuing, and a failed
         * write is logged and yields null.
         */
        CompletableFuture<PracticeSeries> practiceProgress(ReplayPractice.Scene exercise,
                Reason outcome) {
            NBTTagCompound spot = exercise.bridgeSavedSpot;
            if (spot == null) return null;
            int fixture = exercise.bridgeFixture;
            Reason original = exercise.bridgeOriginalReason;
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return BridgeCheckHistory.recordPractice(historyFile(file), fixture, original, spot, outcome);
                } catch (IOException | RuntimeException e) {
                    BwLog.LOG.warn("Brücken-Übungsfortschritt nicht gespeichert: " + e.getMessage());
                    return null;
                }
            }, IO);
        }

        public String title() {
            return transfer ? tr("Transfer-Check", "Transfer check")
                    : tr("Brücken-Check", "Bridge check") + " " + stage() + "/" + total();
        }

        /** The bend layout this stage uses; the transfer check always uses the last layout. */
        public int fixture() {
            // Example: index 0, 1 and 2 select layouts 0, 1 and 2; the transfer check uses layout
            // 3.
            return transfer ? CHECK_SIZE : index;
        }
    }

    private static File file() {
        Minecraft mc = Minecraft.func_71410_x();
        String key = ReplayPracticeHistory.key(mc.func_110432_I().func_148255_b(),
                "bridge-check-v1", 0L);
        // Path is config/ascend/bridge-check/<key>.json under mc.field_71412_D, with the key built
        // from the session value and the fixed tag "bridge-check-v1".
        return new File(mc.field_71412_D, "config/ascend/bridge-check/" + key + ".json");
    }

    /** History is stored next to the score file, in a separate file. */
    private static File historyFile(File scoreFile) {
        return new File(scoreFile.getParentFile(), scoreFile.getName() + ".history");
    }

    /** Loads the history view on the persistence worker. */
    public static CompletableFuture<BridgeCheckHistory.View> history() {
        File file = historyFile(file());
        return CompletableFuture.supplyAsync(() -> BridgeCheckHistory.view(file), IO);
    }

    /** Starts an exercise from a saved history checkpoint. Returns {@code false} if it cannot be started. */
    public static boolean practiseHistory(GuiScreen parent, Run active, int fixture,
                                          BridgeCheckHistory.Recommendation recommendation) {
        // Layouts 0 to CHECK_SIZE are accepted. A RuntimeException while applying the checkpoint
        // rejects the start. With an active run the result of
        // ReplayPractice.startBridgeHistoryExercise is returned; otherwise the exercise is marked
        // standalone and true is returned before it starts after ReplayOpen.leaveServer.
        if (recommendation == null || !recommendation.canPractise() || fixture < 0 || fixture >= CHECK_SIZE + 1) return false;
        // Without an active run, picking the last layout makes a transfer run.
        Run run = active == null ? new Run(parent, fixture == CHECK_SIZE, file()) : active;
        ReplayPractice.Scene exercise = scene(run, fixture);
        try {
            BridgeCheckCheckpoint.apply(exercise, recommendation.checkpoint);
        } catch (RuntimeException e) {
            return false;
        }
        exercise.bridgeOriginalReason = recommendation.reason;
        exercise.bridgeSavedSpot = recommendation.checkpoint;
        if (active != null) return ReplayPractice.startBridgeHistoryExercise(exercise);
        exercise.bridgeStandalone = true;
        ReplayOpen.leaveServer(parent, () -> ReplayPractice.start(exercise));
        return true;
    }

    /** Background read; missing or invalid files mean no score yet. */
    public static CompletableFuture<Scores> scores() {
        File file = file();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return read(file);
            } catch (IOException | RuntimeException e) {
                return new Scores(-1, -1);
            }
        }, IO);
    }

    /**
     * Throws IOException for a file over 1024 bytes, a version other than 1 or scores out of
     * range; a missing key or a non-integral number fails with a RuntimeException, which scores()
     * and save() also catch. Example: {"version":1,"check":2,"transfer":-1} gives check 2 and no
     * transfer score.
     */
    static Scores read(File file) throws IOException {
        if (!file.exists()) return new Scores(-1, -1);
        if (file.length() > 1024) throw new IOException("Invalid bridge check history");
        JsonObject json = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
        if (json.get("version").getAsBigDecimal().intValueExact() != 1) {
            throw new IOException("Unknown bridge check history");
        }
        int check = json.get("check").getAsBigDecimal().intValueExact();
        int transfer = json.get("transfer").getAsBigDecimal().intValueExact();
        if (check < 0 || check > CHECK_SIZE || transfer < -1 || transfer > 1) {
            throw new IOException("Invalid bridge check scores");
        }
        return new Scores(check, transfer);
    }

    /**
     * Rewrites the file with only this run's score replaced, keeping the other one. An unreadable
     * file is left untouched and returns saved false. Example: stored check 2, transfer -1, a
     * transfer run scoring 1 writes check 2, transfer 1 and returns previous -1, saved true.
     */
    static Comparison save(File file, boolean transfer, int score) {
        int previous = -1;
        try {
            Scores old = read(file);
            previous = transfer ? old.transfer : old.check;
            // A transfer score is not written while no bridge check score exists.
            if (transfer && old.check < 0) return new Comparison(previous, false);
            JsonObject json = new JsonObject();
            json.addProperty("version", 1);
            json.addProperty("check", transfer ? old.check : score);
            json.addProperty("transfer", transfer ? score : old.transfer);
            JsonFiles.writeAtomic(file, json.toString());
            return new Comparison(previous, true);
        } catch (IOException | RuntimeException e) {
            return new Comparison(previous, false);
        }
    }

    /**
     * The Run and its first scene are only built inside the callback ReplayOpen.leaveServer runs;
     * leaveServer gets mc.field_71462_r, while parent is kept in the Run for the scene's replay
     * callback.
     */
    public static void start(GuiScreen parent, boolean transfer) {
        Minecraft mc = Minecraft.func_71410_x();
        ReplayOpen.leaveServer(mc.field_71462_r,
                () -> ReplayPractice.start(scene(new Run(parent, transfer, file()))));
    }

    /** Moves on to the next scene once the current one has finished. */
    public static void advance(Run run) {
        // Waits until ReplayPractice reports the bridge finished, and never acts for exercises or
        // a completed run. A scored stage moves to the next layout, MANUAL and EDGE rebuild the
        // same one, and clearing outcome lets finish() run for the new scene.
        if (!ReplayPractice.bridgeFinished(run) || ReplayPractice.bridgeExercise(run) || run.complete()) return;
        if (run.scoredStage()) run.index++;
        run.outcome = null;
        ReplayPractice.nextBridge(scene(run));
    }

    static ReplayPractice.Scene scene(Run run) {
        return scene(run, run.fixture());
    }

    /** Picks a layout other than the source one that trains the given mistake. */
    static int transferLayout(int source, Reason focus) {
        // Fall mistakes go to layout 2 (3 if the source was 2), void falls to layout 1 (3 if the
        // source was 1), everything else to layout 0 (1 if the source was 0). Example: a VOID on
        // layout 1 gives layout 3.
        switch (focus) {
            case FALL:
                return source == 2 ? 3 : 2;
            case HIT_VOID:
            case VOID:
                return source == 1 ? 3 : 1;
            case GOAL:
            case DEFEAT:
            case TIME:
            case STOP:
            case EDGE:
            default:
                return source == 0 ? 1 : 0;
        }
    }

    /** Builds a transfer scene on another layout for the source scene's mistake. */
    static ReplayPractice.Scene transferScene(ReplayPractice.Scene source) {
        Reason focus = source.bridgeOriginalReason;
        // FALL mistakes get a downhill scene, whose drop of 2 replaces layout 2's climb if that
        // layout is picked; the transfer keeps the source's Run and returns to the source.
        ReplayPractice.Scene transfer = scene(source.check, transferLayout(source.bridgeFixture, focus),
                focus == Reason.FALL);
        transfer.bridgeReturn = source;
        transfer.bridgeOriginalReason = focus;
        return transfer;
    }

    private static ReplayPractice.Scene scene(Run run, int layout) {
        return scene(run, layout, false);
    }

    private static ReplayPractice.Scene scene(Run run, int layout, boolean downhill) {
        Minecraft mc = Minecraft.func_71410_x();
        // Lays out a 4x3 start platform at x -9..-6 with top row y 99, the bridge from x -5 to 5,
        // a 4x3 end platform at x 6..9 around endZ shifted by rise, the goal at x 8 and the bot on
        // the last bridge block, its yaw opposite the player's.
        ReplayPractice.Scene scene = new ReplayPractice.Scene();
        scene.check = run;
        scene.bridgeFixture = layout;
        scene.oy = 100;
        scene.description = run.title();
        scene.replay = () -> mc.func_147108_a(run.parent);
        ReplayPractice.Actor player = new ReplayPractice.Actor();
        player.profile = mc.func_110432_I().func_148256_e();
        // Centre of the start platform, standing on its y 99 row.
        player.x = -7.5;
        player.y = 100;
        player.z = 0.5;
        player.yaw = -90;
        player.ground = true;
        player.items[0] = new ItemStack(Items.field_151052_q);
        player.items[1] = new ItemStack(Blocks.field_150325_L, 16);
        scene.self = player;
        int[] bends = BENDS[layout];
        int endZ = bends.length == 0 ? 0 : bends[bends.length - 1];
        // Layout 2 climbs 2 blocks, a downhill scene drops 2, all others stay flat; downhill takes
        // precedence over layout 2.
        int rise = downhill ? -2 : layout == 2 ? 2 : 0;
        int floor = 99;
        for (int x = -9; x <= -6; x++) for (int z = -1; z <= 1; z++) stone(scene, x, floor, z);
        for (int x = 6; x <= 9; x++) {
            for (int z = endZ - 1; z <= endZ + 1; z++) stone(scene, x, floor + rise, z);
        }
        // Bridge from start to goal; the height steps by one block at x = -1 and x = 3 when the layout rises or falls.
        int z = 0;
        int y = floor;
        int bend = 0;
        for (int x = -5; x <= 5; x++) {
            // Example for layout 2: x -5..-2 sit at y 99, x -1..2 at 100 and x 3..5 at 101,
            // meeting the end platform at floor + rise.
            if (x == -1 || x == 3) y += Integer.signum(rise);
            stone(scene, x, y, z);
            // At a bend x the bridge is extended sideways one block at a time at the current
            // height. Example layout 3: at x -3 blocks go to z 1 and 2, x -2..1 run at z 2, at x 2
            // blocks go from z 1 down to -3, and x 3..5 end at z -3.
            if (bend < bends.length && x == bends[bend]) {
                int targetZ = bends[bend + 1];
                while (z != targetZ) {
                    z += Integer.signum(targetZ - z);
                    stone(scene, x, y, z);
                }
                bend += 2;
            }
        }
        scene.goal = new BlockPos(8, floor + rise, endZ);
        put(scene, scene.goal.func_177958_n(), scene.goal.func_177956_o(), scene.goal.func_177952_p(),
                Blocks.field_150340_R);
        ReplayPractice.Actor opponent = new ReplayPractice.Actor();
        opponent.profile = FakePlayers.profile("SilberBot");
        opponent.x = 5.5;
        // 100 + rise puts the bot on top of the last bridge block, which ends at height 99 + rise.
        opponent.y = 100 + rise;
        opponent.z = endZ + 0.5;
        opponent.yaw = 90;
        opponent.ground = true;
        opponent.items[0] = new ItemStack(Items.field_151052_q);
        scene.foes.add(opponent);
        return scene;
    }

    /** A victory counts only once the player stands on the gold goal block. */
    static boolean reached(EntityPlayer player, BlockPos goal, TechniqueProof landing,
                            int sampleTick) {
        // Passed to landing.settle: field_70122_E, the block 0.05 below the player's coordinates
        // being the goal, and the goal still holding the gold block. The offset picks the block
        // under the feet: y 100.0 probes 99.95, which is block 99.
        return landing.settle(sampleTick, player.field_70122_E && new BlockPos(player.field_70165_t,
                player.field_70163_u - 0.05, player.field_70161_v).equals(goal)
                && player.field_70170_p.func_180495_p(goal).func_177230_c() == Blocks.field_150340_R);
    }

    private static void stone(ReplayPractice.Scene scene, int x, int y, int z) {
        put(scene, x, y, z, Blocks.field_150348_b);
    }

    /**
     * Stores the number Block.func_176210_f gives for the block's default state in a flat array
     * covering x and z -24..24 and y from 84 up, x varying fastest. Example: (-5, 99, 0) maps to
     * (15 * 49 + 24) * 49 + 19 = 37210.
     */
    private static void put(ReplayPractice.Scene scene, int x, int y, int z, Block block) {
        int r = 24;
        int side = r * 2 + 1;
        int index = (((y - 100 + 16) * side + z + r) * side + x + r);
        scene.blocks[index] = Block.func_176210_f(block.func_176223_P());
    }
}
