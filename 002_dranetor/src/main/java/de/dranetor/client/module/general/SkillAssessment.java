/*
 * Runs a timed sequence of training steps in a training world and turns the measured values into
 * five scores from 0 to 100. start opens the world and, once it is ready, begins the first step.
 * The client tick handler counts ticks and cancels when the world, player or station is lost or
 * the stop key is pressed. It calls advance when the step's time runs out or, outside a warm-up,
 * when a station has flagged completion. advance copies the station's counters into the shared
 * Result, stops the station and begins the next step; after the last step it scores and saves the
 * run, or passes it to the warm-up program. All run state sits in static fields that clear()
 * resets.
 */
package de.dranetor.client.module.general;

import com.google.gson.Gson;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SkillProfileScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.WarmupScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Five-station skill assessment run as six ordered field checks. */
public final class SkillAssessment {
    /**
     * The ordinal order matches the indexes of Result.scores written by score(), and label picks
     * the German or English name through Lang.tr.
     */
    public enum Station {
        BRIDGE("Bridge", "Bridge", "straight"),
        CLUTCH("Clutch", "Clutch", "clutch"),
        AIM("Zielen", "Aim", "ziele"),
        FIGHT("Kampf", "Combat", "kiduell"),
        BED("Bett", "Bed defence", "blockin");
        final String german, en;
        public final String practice;
        Station(String de, String en, String practice) { this.german = de; this.en = en; this.practice = practice; }
        public String label() { return Lang.tr(german, en); }
    }

    /**
     * Steps in run order: advance begins the next ordinal, so the order here is the order of play.
     * Both bridge steps feed the BRIDGE station. seconds is the limit outside a warm-up; a warm-up
     * reads SHORT_WARMUP or LONG_WARMUP by ordinal instead.
     */
    private enum Step {
        STRAIGHT(Station.BRIDGE, 95), DIAGONAL(Station.BRIDGE, 75), CLUTCH(Station.CLUTCH, 85),
        AIM(Station.AIM, 30), FIGHT(Station.FIGHT, 105), BED(Station.BED, 110);
        final Station station;
        final int seconds;
        Step(Station s, int seconds) { this.station = s; this.seconds = seconds; }
    }

    /** Measured values and scores of one assessment run. */
    public static final class Result {
        public long date;
        public int[] scores = new int[Station.values().length];

        double bridgeSeconds, clutchSeconds, bedSeconds;
        int falls, bridges, saves, aimed, attempts, hits, taken, correct, blocks;

        /**
         * Rounded mean of the five scores, e.g. 80, 70, 90, 60 and 55 give 355 / 5 = 71.
         */
        public int total() { return (int) Math.round(java.util.Arrays.stream(scores).average().orElse(0)); }

        /**
         * Builds the raw values behind a station's score as one line. The clutch line leaves out
         * the average time when there were no saves.
         */
        public String detail(Station station) {
            return switch (station) {
                case BRIDGE -> seconds(bridgeSeconds) + " · " + falls + Lang.tr(" Stürze", " falls")
                        + " · " + bridges + "/2";
                case CLUTCH -> saves + "/10" + (saves == 0 ? ""
                        : " · Ø " + seconds(clutchSeconds));
                case AIM -> aimed + "/" + attempts + Lang.tr(" Treffer", " hits");
                case FIGHT -> hits + Lang.tr(" Treffer · ", " hits · ")
                        + taken + Lang.tr(" kassiert", " taken");
                case BED -> correct + "/" + blocks + Lang.tr(" Blöcke · ", " blocks · ")
                        + seconds(bedSeconds);
                default -> throw new AssertionError(station);
            };
        }
    }

    private static final Gson GSON = new Gson();
    /** Set by history() when the saved file exists but could not be read. */
    private static boolean historyFailed;

    /**
     * null means no run is active, and every query method reads it. building copies it to a local
     * so that all three comparisons see the same value.
     */
    private static volatile Step step;
    private static Result result;
    private static Object world;
    private static GuiScreen parent;
    private static int ticks;
    private static int totalTicks;
    private static int warmupMinutes;
    /**
     * Seconds of the first finish in a warm-up bridge step. 0 means no finish was recorded, so
     * advance falls back to the elapsed time.
     */
    private static double firstBridgeFinish;
    /**
     * Warm-up limits in seconds, indexed by step ordinal. Five entries cover STRAIGHT to FIGHT,
     * because a warm-up ends after FIGHT.
     */
    private static final int[] SHORT_WARMUP = {35, 25, 55, 40, 25};
    private static final int[] LONG_WARMUP = {60, 45, 80, 65, 50};
    private static boolean complete;

    private SkillAssessment() {}

    static void register() { SafeEvents.register(new SkillAssessment()); }
    static boolean active() { return step != null; }
    static String testStep() { return step.name(); }
    static int testTotalTicks() { return totalTicks; }
    static boolean building() { Step current = step; return current == Step.STRAIGHT || current == Step.DIAGONAL || current == Step.BED; }
    static boolean clutch() { return step == Step.CLUTCH; }
    static boolean aim() { return step == Step.AIM; }
    static boolean fight() { return step == Step.FIGHT; }

    /** Ticks elapsed in the current step. */
    static int elapsedTicks() { return ticks; }

    public static void start(GuiScreen back) { start(back, 0); }

    public static void startWarmup(GuiScreen back, int minutes) {
        // Only 3 or 5 minute warm-ups start; any other value is ignored without a message.
        if (minutes == 3 || minutes == 5) start(back, minutes);
    }

    /**
     * A 3 minute warm-up uses 5; a 5 minute warm-up and a full assessment, where warmupMinutes is
     * 0, use 10.
     */
    static int clutchPushes() { return warmupMinutes == 3 ? 5 : 10; }
    static boolean warmingUp() { return warmupMinutes != 0; }

    private static void start(GuiScreen back, int minutes) {
        // Refuses while a run is active, or while the training world is active and still entering
        // or busy.
        if (active() || TrainingWorld.active() && (TrainingWorld.entering() || TrainingWorld.busy())) {
            ToastHud.notice(Lang.tr("Beende zuerst die laufende Übung.", "Finish the current drill first."), -340971);
            return;
        }
        // The callback rechecks world, player and busy state before starting. It stores the
        // current world so that tick can detect leaving it.
        TrainingWorld.open(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (!TrainingWorld.active() || !mc.func_71356_B() || mc.field_71439_g == null || TrainingWorld.busy())
                return;
            TrainingWorld.clearHubBoost();
            parent = back; world = mc.field_71441_e;
            // totalTicks resets here and not in begin, because it counts across all steps for the
            // warm-up clock.
            result = new Result(); totalTicks = 0; warmupMinutes = minutes;
            begin(Step.STRAIGHT);
        });
    }

    /**
     * Example: outside a warm-up AIM allows 30 s, which is 600 ticks minus the ticks elapsed. In a
     * 5 minute warm-up AIM uses LONG_WARMUP[3] = 65 s, which is 1300 ticks.
     */
    private static int remainingTicks() {
        if (!warmingUp()) return step.seconds * 20 - ticks;
        int[] limits = warmupMinutes == 3 ? SHORT_WARMUP : LONG_WARMUP;
        return limits[step.ordinal()] * 20 - ticks;
    }

    /**
     * Resets the per-step state, then starts the matching drill. The drill must be running by the
     * next tick, or running() fails and the run is cancelled.
     */
    private static void begin(Step next) {
        ticks = 0; complete = false; firstBridgeFinish = 0; step = next;
        Minecraft mc = Minecraft.func_71410_x();
        String title = warmingUp() ? Lang.tr("Aufwärmen", "Warm-up")
                : Lang.tr("Skill-Test", "Skill assessment");
        mc.field_71456_v.func_175178_a(title, null, 5, 30, 5);
        mc.field_71456_v.func_175178_a(null, next.station.label() + " · " + remainingTicks() / 20 + " s", -1, -1, -1);
        switch (next) {
            case STRAIGHT -> TrainingDrills.start(TrainingDrills.Drill.STRAIGHT);
            case DIAGONAL -> TrainingDrills.start(TrainingDrills.Drill.DIAGONAL);
            case CLUTCH -> TrainingCamp.begin(TrainingCamp.Mode.CLUTCH);
            case AIM -> AimDrill.toggle();
            case FIGHT -> AiDuel.start();
            case BED -> TrainingDrills.start(TrainingDrills.Drill.BLOCKIN);
            default -> throw new AssertionError(next);
        }
    }

    /**
     * Falls count only in the two bridge steps, not in BED.
     */
    static void bridgeFall() { if (step == Step.STRAIGHT || step == Step.DIAGONAL) result.falls++; }
    /**
     * Returns true for any building step, including BED, and sets complete. Outside a warm-up the
     * next tick then advances.
     */
    static boolean buildingFinished() {
        if (!building()) return false;
        // During a warm-up only the first finish time counts.
        if (warmingUp() && !complete) firstBridgeFinish = ticks / 20.0;
        return complete = true;
    }
    /**
     * In a warm-up the clutch step keeps running after a finish, so each finish is merged at once;
     * otherwise advance merges the final values.
     */
    static void clutchFinished() {
        if (warmingUp()) keepClutchResult();
        complete = true;
    }
    static void fightFinished() { complete = true; }

    /**
     * Order matters. Leaving the world clears without stopping the station. A lost station or the
     * stop key cancels. A paused game or drill freezes the clock. Only after these checks do the
     * ticks count.
     */
    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != world || mc.field_71439_g == null || !mc.func_71356_B()) {
            BwLog.LOG.info("Training sequence left its world in {} (same world: {}, player: {}, local: {})",
                    step, mc.field_71441_e == world, mc.field_71439_g != null, mc.func_71356_B());
            clear(); return;
        }
        int key = TrainingDrills.STOP_KEY.key();
        if (!running()) {
            BwLog.LOG.warn("Training sequence lost its station: {}", step); cancel(); return;
        }
        // The key counts only when it is bound (a positive code) and mc.field_71462_r is null.
        if (mc.field_71462_r == null && key > 0 && Keyboard.isKeyDown(key)) {
            BwLog.LOG.debug("Training sequence stopped by key in {}", step); cancel(); return;
        }
        if (mc.func_147113_T() || TrainingDrills.isPaused()) return;
        ticks++; totalTicks++;
        // A warm-up ignores complete and always runs until its time limit.
        if (remainingTicks() <= 0 || complete && !warmingUp()) { advance(); return; }
        if (ticks % 20 == 0) {
            // A warm-up shows the time left in the whole warm-up: 5 minutes and 1230 ticks give
            // 300 - 61 = 239, shown as 3:59. Otherwise it shows the step's ticks rounded up to
            // seconds: 581 ticks give (581 + 19) / 20 = 30, shown as 0:30.
            int left = warmingUp() ? warmupMinutes * 60 - totalTicks / 20 :
                    (remainingTicks() + 19) / 20;
            mc.field_71456_v.func_110326_a(step.station.label() + " · " + left / 60 + ":"
                    + String.format(java.util.Locale.ROOT, "%02d", left % 60), false);
        }
    }

    /**
     * After the building and clutch checks, a non-null step is AIM or FIGHT, so FIGHT falls
     * through to AiDuel.
     */
    private static boolean running() {
        if (building()) return TrainingDrills.running();
        if (clutch()) return TrainingCamp.mode() == TrainingCamp.Mode.CLUTCH;
        return aim() ? AimDrill.running() : AiDuel.running();
    }

    private static void advance() {
        Step finished = step;
        double time = Math.min(finished.seconds, ticks / 20.0);
        switch (finished) {
            case STRAIGHT, DIAGONAL -> {
                // Bridge seconds add up over both bridge steps. An unfinished step counts its full
                // capped time.
                result.bridgeSeconds += firstBridgeFinish > 0 ? firstBridgeFinish : time;
                // bridges counts finished bridge steps, from 0 to 2.
                if (complete) result.bridges++;
            }
            case CLUTCH -> keepClutchResult();
            case AIM -> { result.aimed = AimDrill.assessmentHits();
                // attempts is raised to at least aimed, so the hit rate never exceeds 1.
                result.attempts = Math.max(result.aimed, AimDrill.assessmentAttempts()); }
            case FIGHT -> { result.hits = AiDuel.assessmentHits(); result.taken = AiDuel.assessmentTaken(); }
            case BED -> { result.bedSeconds = time; result.correct = TrainingDrills.assessmentCorrect();
                result.blocks = TrainingDrills.assessmentBlocks(); }
            default -> throw new AssertionError(finished);
        }
        // Must run before begin or clear, because it picks the station from the step that is still
        // set.
        stopStation();
        // A warm-up ends after FIGHT and skips BED; a full run ends after BED.
        if (finished != Step.BED && !(warmingUp() && finished == Step.FIGHT)) { begin(Step.values()[finished.ordinal() + 1]); return; }
        // Copies are taken before clear() nulls the shared fields.
        Result finishedResult = result; GuiScreen back = parent; int minutes = warmupMinutes; clear();
        if (minutes != 0) {
            Minecraft.func_71410_x().func_147108_a(new WarmupScreen(back,
                    WarmupProgram.finish(minutes, finishedResult)));
            return;
        }
        finishedResult.date = System.currentTimeMillis(); score(finishedResult);
        if (save(finishedResult)) Minecraft.func_71410_x().func_147108_a(new SkillProfileScreen(back));
        else Minecraft.func_71410_x().func_147108_a(new SkillProfileScreen(back, finishedResult));
    }

    /**
     * Keeps the better attempt: more saves win, and with equal saves the lower reaction time wins.
     */
    private static void keepClutchResult() {
        int saves = TrainingCamp.assessmentSaves();
        double reaction = TrainingCamp.assessmentReaction();
        if (saves > result.saves || saves == result.saves && reaction < result.clutchSeconds) {
            result.saves = saves; result.clutchSeconds = reaction;
        }
    }

    /** Stops the current station and discards the running assessment. */
    public static void cancel() { if (active()) { stopStation(); clear(); } }

    /**
     * Stops a station only if it is still running, chosen by the current step kind.
     */
    private static void stopStation() {
        if (building() && TrainingDrills.running()) TrainingDrills.stop();
        else if (clutch() && TrainingCamp.mode() == TrainingCamp.Mode.CLUTCH) TrainingCamp.stop();
        else if (aim() && AimDrill.running()) AimDrill.stop(false);
        else if (fight() && AiDuel.running()) AiDuel.stop();
    }

    private static void clear() { step = null; result = null; parent = null; world = null; warmupMinutes = 0; }

    static void score(Result r) {
        // Example: 2 bridges, 50 s and 1 fall give 100 - 30 / 3 - 5 = 85.
        r.scores[0] = points(50 * r.bridges - Math.max(0, r.bridgeSeconds - 20) / 3 - 5 * r.falls);
        // Example: 10 saves at 2 s give 10 × (8 + 2 × 0.5) = 90; reactions of 4 s or more earn 8
        // per save.
        r.scores[1] = points(r.saves * (8 + 2 * Math.max(0, 1 - r.clutchSeconds / 4)));
        // Example: 8 hits in 10 attempts give 80 × 0.8 = 64, because fewer than 10 hits scale the
        // rate down.
        r.scores[2] = r.attempts == 0 ? 0 : points(100.0 * r.aimed / r.attempts * Math.min(1, r.aimed / 10.0));
        // At least 12 exchanges are assumed: 9 hits and 1 taken give 900 / 12 = 75.
        r.scores[3] = points(100.0 * r.hits / Math.max(12, r.hits + r.taken));
        // Example: 18 of 20 blocks in 33 s give 90 - 8 / 4 = 88.
        r.scores[4] = r.blocks == 0 ? 0 : points(100.0 * r.correct / r.blocks - Math.max(0, r.bedSeconds - 25) / 4);
    }

    /**
     * Clamps to 0..100, then rounds.
     */
    private static int points(double value) { return (int) Math.round(Math.max(0, Math.min(100, value))); }

    private static String seconds(double value) {
        // The German locale writes a decimal comma, e.g. "12,5 s".
        return String.format(Lang.english() ? Locale.ENGLISH : Locale.GERMAN, "%.1f s", value);
    }

    private static File file() { return ClientConfig.dataFile("skill-assessment.json"); }

    /**
     * Keeps only entries with five scores that all lie within 0..100. A missing file gives an
     * empty list and historyFailed false. Any exception sets historyFailed and returns the entries
     * collected so far.
     */
    public static List<Result> history() {
        List<Result> valid = new ArrayList<>();
        historyFailed = false;
        try {
            if (!file().isFile()) return valid;
            Result[] entries = GSON.fromJson(JsonFiles.read(file()), Result[].class);
            if (entries == null) return valid;
            for (Result entry : entries)
                if (entry != null && entry.scores != null && entry.scores.length == Station.values().length
                        && java.util.Arrays.stream(entry.scores).allMatch(v -> v >= 0 && v <= 100))
                    valid.add(entry);
        } catch (Exception e) { historyFailed = true; BwLog.LOG.warn("Skill assessment history unavailable", e); }
        return valid;
    }

    private static boolean save(Result entry) {
        List<Result> entries = history();
        // Writing after a failed read would replace the unreadable file with only the new entry.
        if (historyFailed) return false;
        entries.add(entry);
        try { JsonFiles.writeAtomic(file(), GSON.toJson(entries)); return true; }
        catch (Exception e) { BwLog.LOG.warn("Skill assessment result could not be saved", e); }
        return false;
    }
}
