package de.dranetor.client.module.general;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldSettings;

/**
 * Not toggleable (see isToggleable). All state is static, so every instance shares one set of
 * drill fields and settings.
 */
public final class TrainingDrills extends Module {

    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static long techniqueRetryUntil;
    static final BoolSetting LEARNING = new BoolSetting("learningSteps", "Schrittweise schwieriger", true);
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    private static final TechniqueProof PROOF = new TechniqueProof();
    private static boolean waterTouched;
    private static boolean pearlLanded;
    private static boolean bedMined;
    /**
     * Backed by ConcurrentHashMap, so adds and removes from several threads need no lock. Null
     * positions are rejected.
     */
    private static final Set<BlockPos> OWN_PLACED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final List<BlockPos> PARKOUR_STEPS = new ArrayList<>();
    /** Vom Spieler selbst abgebaute Bloecke. */
    private static final Set<BlockPos> OWN_BROKEN = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> LADDER_LEVELS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Unlike the concurrent sets above, this is a plain HashSet with no synchronization.
     */
    private static final Set<Integer> OWN_BOOSTS = new HashSet<>();
    private static int parkourStep;
    private static boolean parkourAir;
    /** Uebungen. */
    enum Drill {
        /**
         * NONE is the idle value that drill starts with. Keys differ from constant names (DIAGONAL
         * is "diag", LADDER is "ladderup"), so look drills up by the key field, not by name().
         */
        NONE("", ""), BLOCKIN("Bett einbauen", "blockin"), BEDBREAK("Bett abbauen", "bedbreak"),
        TOWER("Turm bauen", "tower"), DIAGONAL("Diagonal-Bridge", "diag"),
        MLG("Wasser-MLG", "mlg"), PEARL("Perlen-Zielen", "pearl"),
        BOW("Bogen-Training", "bow"), PARKOUR("Parkour-Strecke", "parkour"),
        TRAP("Fallen-Ausbruch", "trap"), TNT("TNT-Sprung", "tnt"),
        SELFBLOCK("Block-in", "selfblock"), FIREBALL("Feuerball-Sprung", "fireball"),
        BACKBRIDGE("Rückwärts-Bridge", "back"), STRAIGHT("Gerade Bridge", "straight"),
        STAIRBRIDGE("Treppen-Bridge", "stairbridge"), LADDER("Leiter-Aufstieg", "ladderup"),
        PRECISION("Präzisionsbau", "precision"), REPAIR("Brücken-Reparatur", "bridgerepair"),
        TOOLRUN("Werkzeug-Parcours", "toolrun"),
        REACTION("Reaktionsbau", "reactbuild"), SLALOM("Slalom-Sprint", "slalom"),
        DESCENT("Abstiegs-Parcours", "descent");
        final String title;
        final String key;
        Drill(String title, String key) { this.title = title; this.key = key; }
    }

    /**
     * The hidden text is capped at 400 characters, so whatever is serialized into it has to fit
     * that limit.
     */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests", "Bestwerte", "").maxLength(400).hidden();
    private static volatile int roundRequest;
    /**
     * Volatile covers only the array reference, not its elements. Fill a new array completely
     * before assigning it, and never change it after publishing.
     */
    private static volatile double[] roundSpawn;
    private static volatile String roundResultKey = "";
    private static volatile boolean roundResultTimed;
    /**
     * The slider arguments are min, max, step and default: 1 to 3 layers in steps of 1, default 2.
     */
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1, 3, 1, 2);
    static final SliderSetting VARIANT = new SliderSetting("bedVariant", "Verteidigung", 0, 100, 1, 0);
    static final ModeSetting TOOLS = new ModeSetting("bedTools", "Werkzeuge", new String[]{"Mein Layout", "Jedes Mal selbst sortieren"}, "Mein Layout");
    /**
     * Capped at 80 characters, so the stored tool layout has to stay short.
     */
    static final TextSetting LAYOUT = (TextSetting) new TextSetting("bedLayout", "Werkzeug-Layout", "").maxLength(80).hidden();
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    /** Pause/Fortsetzen. */
    private static volatile boolean manualPause;
    private static long pauseStart;
    private static boolean keyWas;
    /**
     * Checked against required, the map whose size assessmentBlocks reports.
     */
    static int assessmentCorrect() { return correct(Minecraft.func_71410_x().field_71441_e); }
    static int assessmentBlocks() { return required.size(); }
    /** Im Einstufungstest gilt eine feste Laenge, sonst die Einstellung. */
    private static double diagonalLength() { return SkillAssessment.building() ? 20 : DIAG_LEN.value(); }
    /**
     * In the assessment the length is always 30; otherwise it comes from the slider (10 to 60 in
     * steps of 5, default 25), like diagonalLength uses 20.
     */
    private static double straightLength() { return SkillAssessment.building() ? 30 : STRAIGHT_LEN.value(); }
    private static final String[] TOOL_KEYS = {"shears", "axe", "pick", "dpick"};
    /**
     * For example, 10 to 40 in steps of 5 allows seven heights, with 20 as the default.
     */
    static final SliderSetting TOWER_H = new SliderSetting("towerH", "Höhe", 10, 40, 5, 20);
    static final SliderSetting DIAG_LEN = new SliderSetting("diagLen", "Länge", 10, 60, 5, 30);
    static final SliderSetting BACK_LEN = new SliderSetting("backLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STRAIGHT_LEN = new SliderSetting("straightLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STAIR_LEN = new SliderSetting("stairLen", "Treppen-Strecke", 12, 32, 4, 16);
    static final SliderSetting LADDER_H = new SliderSetting("ladderH", "Wandhöhe", 8, 24, 4, 12);
    static final TextSetting MEDALS = (TextSetting) new TextSetting("medals", "Medaillen", "").maxLength(400).hidden();
    /**
     * This has a larger cap than bests and medals: 600 characters instead of 400.
     */
    static final TextSetting WARM_HIST = (TextSetting) new TextSetting("warmHist", "Aufwärm-Verlauf", "").maxLength(600).hidden();
    private static int bdx = 1, bdz = 0;
    private static int lookTicks = 0, forwardTicks = 0;
    private static double gux = 1, guz = 0;
    private static int lastMedal; private static boolean lastMedalNew;
    static final SliderSetting MLG_H = new SliderSetting("mlgH", "Fallhöhe bis", 12, 40, 2, 26);
    static final BoolSetting MLG_SLOT = new BoolSetting("mlgSlot", "Eimer in zufälligem Slot", true);
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12, 40, 2, 22);
    static final SliderSetting BOW_D = new SliderSetting("bowD", "Ziel-Abstand bis", 10, 35, 5, 25);
    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20, 90, 5, 45);
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);
    static final SliderSetting TNT_D = new SliderSetting("tntD", "Abstand", 5, 12, 1, 7);
    static final SliderSetting FB_D = new SliderSetting("fbD", "Abstand", 5, 16, 1, 9);
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    static final SliderSetting TRAP_SIZE = new SliderSetting("trapSize", "Größe", 1, 3, 1, 2);
    static final BoolSetting EXTRA = new BoolSetting("extraSettings", "Mehr Einstellungen zeigen", false);
    static final ModeSetting CMB_LEVEL = new ModeSetting("combatLevel", "Schwierigkeit", new String[]{"Leicht", "Mittel", "Schwer"}, "Mittel");
    static final SliderSetting CMB_DURATION = new SliderSetting("combatDuration", "Dauer", 20, 180, 10, 60);
    static final ModeSetting CMB_ARMOR = new ModeSetting("combatArmor", "Rüstung des Gegners", new String[]{"Keine", "Leder", "Eisen"}, "Eisen");
    static final SliderSetting AIM_TARGETS = new SliderSetting("aimTargets", "Ziele", 10, 40, 2, 20);
    static final SliderSetting AIM_LIFETIME = new SliderSetting("aimLifetime", "Lebenszeit", 1000, 4000, 250, 2500);
    /**
     * This is the only fractional slider: 1.5 to 4.0 in steps of 0.5 gives six values.
     */
    static final SliderSetting AIM_DIST = new SliderSetting("aimDist", "Zielabstand", 1.5, 4.0, 0.5, 2.0);
    static final SliderSetting AIM_CONE = new SliderSetting("aimCone", "Streuwinkel", 60, 180, 10, 140);
    static final BoolSetting AIM_GHOST = new BoolSetting("aimGhost", "Geist (Tempo-Vergleich)", true);
    static final ModeSetting AIM_GHOST_SRC = new ModeSetting("aimGhostSource", "Eigener Geist", new String[]{"Bestzeit", "Letzter Lauf"}, "Bestzeit");
    static final SliderSetting SLOT_PROMPTS = new SliderSetting("slotPrompts", "Aufforderungen", 10, 40, 2, 20);
    static final BoolSetting SLOT_FIXED = new BoolSetting("slotFixed", "Feste Hotbar (eigene Belegung)", false);
    static final BoolSetting SLOT_SHUFFLE = new BoolSetting("slotShuffle", "Trainings-Hotbar mischen", false);
    static final BoolSetting AIM_MOVING = new BoolSetting("aimMoving", "Flicks und bewegliche Ziele", true);
    /**
     * The minimum of 0 is a valid setting, so code using it must accept a zero penalty.
     */
    static final SliderSetting SLOT_PENALTY = new SliderSetting("slotPenalty", "Strafzeit bei Fehler", 0, 1000, 100, 500);
    static final SliderSetting SLOT_DELAY = new SliderSetting("slotDelay", "Verzögerungsfenster", 100, 600, 50, 300);
    static final SliderSetting DEF_BUILD = new SliderSetting("defendBuild", "Bauzeit", 5, 30, 5, 15);
    static final SliderSetting DEF_TIME = new SliderSetting("defendTime", "Verteidigungszeit", 30, 180, 10, 90);
    static final SliderSetting DEF_MAX = new SliderSetting("defendMax", "Max. Angreifer", 2, 8, 1, 5);
    static final SliderSetting DEF_START = new SliderSetting("defendStart", "Start-Angreifer", 1, 4, 1, 2);
    static final SliderSetting DEF_INTERVAL = new SliderSetting("defendInterval", "Nachschub-Takt", 10, 45, 5, 25);
    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe", new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    static final ModeSetting HASTE = new ModeSetting("haste", "Eile (Maniac Miner)", new String[]{"Aus", "Eile I", "Eile II"}, "Aus");
    static final KeySetting PAUSE_KEY = new KeySetting("pauseKey2", "Pause-Taste", 24);
    static final KeySetting STOP_KEY = new KeySetting("stopKey", "Beenden-Taste", 14);
    static final ModeSetting BI_MODE = new ModeSetting("blockinMode", "Aufbau", new String[]{"Verteidigung nachbauen", "Frei zudecken"}, "Verteidigung nachbauen");
    static final SliderSetting BI_VARIANT = new SliderSetting("blockinVariant", "Verteidigung", 0, 100, 1, 0);
    /**
     * This starts as an immutable empty map, so it is never null and reports size 0 before any
     * round. It is replaced as a whole through the volatile reference, never changed in place.
     */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);
    /**
     * Plain HashSet and HashMap, not thread-safe like the concurrent sets above.
     */
    private static final Set<BlockPos> LAST_SOLID = new HashSet<>();
    private static final Map<BlockPos, Long> BROKEN = new HashMap<>();
    private static boolean stopWas;
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in", new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    static final BoolSetting SB_PUSH = new BoolSetting("selfPush", "Verteidiger stoßen dich", true);
    static final BoolSetting SB_JUMP = new BoolSetting("selfJump", "Mit Sprungkraft (Invis)", false);
    private static volatile boolean blockedIn;
    private static volatile boolean reactionPending;
    private static volatile long nextPush;
    private static final Random RNG = new Random();
    /**
     * Volatile, so a drill change made on one thread is seen by readers on others.
     */
    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static volatile String status = "";
    private static WorldSettings.GameType previousMode;
    private static int bx;
    private static int bz;
    private static int y0 = 100;
    /** Begrenzung: drei Minima, dann drei Maxima. */
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static volatile long graceUntil;
    private static volatile long startedAt;
    private static volatile long endsAt;
    private static volatile long resultAt;
    private static volatile int score;
    private static volatile int tries;
    private static volatile int shots;
    private static volatile int round;
    private static volatile boolean hurt;
    private static volatile boolean airborne;
    /**
     * This starts as an immutable empty list and must be swapped for a new list rather than
     * modified.
     */
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static volatile long landedAt;
    private static int tx;
    private static int tz;
    private static int targetId = -1;
    private static volatile int hdx;
    private static volatile int hdz = 1;
    private static volatile int ty;
    private static volatile int cur;
    private static volatile int trapR = 2;
    private static volatile int trapTop = 4;
    private static volatile int pdir;
    private static volatile boolean bowMove;
    private static double bowPhase;
    private static double bowX;
    private static double bowZ;
    private static final List<BlockPos> PILLAR = new ArrayList<>();
    private static final EnumDyeColor[] TEAMS = {EnumDyeColor.RED, EnumDyeColor.BLUE, EnumDyeColor.LIME,
            EnumDyeColor.YELLOW, EnumDyeColor.CYAN, EnumDyeColor.WHITE, EnumDyeColor.PINK, EnumDyeColor.GRAY};
    private static final EnumDyeColor[] FLOORS = {EnumDyeColor.GRAY, EnumDyeColor.SILVER, EnumDyeColor.BROWN,
            EnumDyeColor.WHITE, EnumDyeColor.BLACK};
    private static long parkourSeed;
    private static BlockPos finish;
    private static int lowestY;
    private static int pearlsBefore;
    private static final Set<Integer> COUNTED = new HashSet<>();
    private static int debugNewRuns;
    private static volatile long debugBuildAt;
    private static volatile long debugReleasedAt;
    private static volatile boolean debugBlockReleased;
    /**
     * Registers under the key "trainingdrills" in Category.TRAINING.
     */
    public TrainingDrills() { super("trainingdrills", "Trainings-Übungen", "Bedwars-Übungen mit Medaillen, Technikhilfen und Videoquellen", Category.TRAINING); }
    @Override public String icon() { return "target"; }
    /**
     * Returning false keeps this module out of the normal on/off switching.
     */
    @Override public boolean isToggleable() { return false; }
}
