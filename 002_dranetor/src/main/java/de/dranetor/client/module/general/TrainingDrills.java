/*
 * Runs single-player practice drills: start() resets shared static state on the client thread and
 * queues a build on the integrated server, where round() clears the last course, lays out the new
 * one, fills the inventory and teleports the player. A roundRequest counter travels with every
 * queued build, so a build whose start was replaced or stopped does nothing. Forge handlers on the
 * server record the player's placements, breaks, pearls, arrows, TNT and fireballs as evidence. On
 * each client tick onTick reads the client player, starts the clock and decides success or a
 * failed try; nativeGoal and acceptedGoal check the evidence before finish() records a best and a
 * medal. Setting resultAt lets doAgain rebuild the next round, and bests, medals and the tool
 * layout persist as key=value text in hidden settings.
 */
package de.dranetor.client.module.general;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Not toggleable (see isToggleable). All state is static, so every instance shares one set of
 * drill fields and settings.
 * <p>
 * Trainings-Übungen. TrainingHub steuert die Wahl; hier sind die einzelnen Übungen und ihr Spielablauf.
 * <p>
 * Übungsraum für gezieltes BedWars-Techniktraining: baut pro Runde einen
 * kleinen Aufbau in der Welt, gibt das passende Material und zählt Versuche.
 * <p>
 * Drills run one at a time through static state, and each handler acts only while a drill is
 * active. Player checks go through ours(), which accepts only the server-side player matching the
 * local client player.
 * <p>
 * Trainingsdrills: sichtbare Zielblöcke, Abbau mit passendem Werkzeug und Punktezähler.
 * <p>
 * Trainingsübungen im Spiel mit Live-Rückmeldung, persönlichen Bestwerten
 * und Medaillen.
 * <p>
 * Drill state lives in static fields, so only one drill can run at a time and every caller shares
 * it.
 */
public final class TrainingDrills extends Module {

    /**
     * Counts attempts, successes and the clean streak for the HUD hint line. start() resets it,
     * retry() and the failed MLG, TNT and FIREBALL branches record a miss, PEARL records one entry
     * per throw, and finish() records a hit for every drill except PEARL.
     */
    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    /**
     * Until this time the HUD shows the drill's retry tip instead of its normal cue. Every failed
     * try sets it six seconds ahead and start() sets it back to 0.
     */
    private static long techniqueRetryUntil;
    /**
     * Read only through learning(), so it takes effect only together with VARY and outside duels,
     * warm-up and the skill assessment build.
     */
    static final BoolSetting LEARNING = new BoolSetting("learningSteps", "Schrittweise schwieriger", true);
    /**
     * Adaptive course size: while learning() holds, courseSize() asks it for a size between a
     * drill's smallest value and its slider maximum, and the successes and failures passed to
     * result() feed it. start() resets it.
     */
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    /**
     * Technique evidence for one round. round() resets it with 4 for MLG, 48 for TNT and FIREBALL
     * and 0 otherwise, the same numbers the goal checks pass to has(). The event handlers add
     * marks through used(), and acceptedGoal lets the movement drills count only once settle()
     * agrees.
     */
    private static final TechniqueProof PROOF = new TechniqueProof();
    /**
     * Per-round evidence flags, cleared in round(): observeNative sets waterTouched once the
     * player is in water after the bucket mark, onPearlLanding sets pearlLanded, and onBreak sets
     * bedMined when the player breaks a bed block.
     */
    private static boolean waterTouched;
    private static boolean pearlLanded;
    private static boolean bedMined;
    /**
     * Positions the local player placed this round. onPlace fills it on the server thread while
     * nativeGoal, ownCover and connectedBridge read it during the client tick, hence the
     * concurrent set; round() empties it for every new round.
     */
    private static final Set<BlockPos> OWN_PLACED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Parkour jump blocks in course order. observeParkour walks parkourStep through this list,
     * onBreak cancels any attempt to break one of them, and the finish counts only once every step
     * was landed on in turn.
     */
    private static final List<BlockPos> PARKOUR_STEPS = new ArrayList<>();
    /** Vom Spieler selbst abgebaute Bloecke. */
    private static final Set<BlockPos> OWN_BROKEN = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Floor Y levels at which the player was seen climbing a ladder block they placed themselves.
     * The LADDER goal needs at least min(3, cur) distinct levels, so one hop onto a single ladder
     * is not enough.
     */
    private static final Set<Integer> LADDER_LEVELS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Entity ids of the fireballs and primed TNT spawned for the player. onExplode boosts only
     * explosions centred within one block of one of these, and clear() removes any that still
     * exist before the next build.
     */
    private static final Set<Integer> OWN_BOOSTS = new HashSet<>();
    /**
     * Parkour progress: the index of the next step to land on, and whether the player has left the
     * ground since the last counted landing, so standing still on a step never counts it twice.
     */
    private static int parkourStep;
    private static boolean parkourAir;
    /** Uebungen. */
    enum Drill {
        /**
         * Enum order matters: debugIndex and debugStart shift ordinals by one to skip NONE, and
         * bestsText lists bests in this order. The key names the start button and its settings
         * section. Drills without a size suffix use it as the result key, and bestsText builds its
         * regex prefix from it.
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
     * Best values persisted as key=value; pairs with two decimals; saveBest rewrites the whole
     * text and bests() parses it back into a fresh map.
     */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests", "Bestwerte", "").maxLength(400).hidden();
    /**
     * Generation counter: start, doAgain and stop increment it, and every queued build or failure
     * handler compares its captured value with it, so a build belonging to an abandoned start does
     * nothing.
     */
    private static volatile int roundRequest;
    /**
     * Player position right after a round was built, null while a round is being prepared.
     * currentResultKey treats null as no result yet, and debugReadyAtStart measures the client
     * player against it.
     */
    private static volatile double[] roundSpawn;
    /** Ergebnis-Schlüssel der laufenden Runde. */
    private static volatile String roundResultKey = "";
    /**
     * Snapshot of timed() taken together with roundResultKey in prepareRound and read back through
     * currentResultTimed.
     */
    private static volatile boolean roundResultTimed;
    /**
     * Layer count for the free-cover block-in mode; it also forms that mode's result key
     * blockin<n>, so each layer count keeps its own best.
     */
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1, 3, 1, 2);
    /**
     * A value below 0.5 means a random defense each round, any other value a fixed BedDefenses
     * variant; BEDBREAK and the bed mode of SELFBLOCK both read it.
     */
    static final SliderSetting VARIANT = new SliderSetting("bedVariant", "Verteidigung", 0, 100, 1, 0);
    /**
     * Index 0 places the tools at the slots stored in LAYOUT, index 1 scatters them over random
     * main-inventory slots each round.
     */
    static final ModeSetting TOOLS = new ModeSetting("bedTools", "Werkzeuge", new String[]{"Mein Layout", "Jedes Mal selbst sortieren"}, "Mein Layout");
    /**
     * Remembered hotbar slots as key=slot pairs separated by commas; saveLayout writes it and
     * layout() parses it.
     */
    static final TextSetting LAYOUT = (TextSetting) new TextSetting("bedLayout", "Werkzeug-Layout", "")
            .maxLength(80).hidden();
    /**
     * Defense built by the last BEDBREAK or bed-mode SELFBLOCK round. Its layer count goes into
     * the result key, and debugComplete uses it to find the top of the defense.
     */
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    /** Vom Spieler gesetzte Pause. */
    private static volatile boolean manualPause;
    /**
     * Time at which the freeze for the manual pause or the game menu began, 0 while not frozen;
     * when the freeze ends, onTick shifts every running deadline by the frozen span.
     */
    private static long pauseStart;
    /**
     * Pause key state from the previous tick, so that holding the key down toggles the pause only
     * once.
     */
    private static boolean keyWas;
    /**
     * Required positions that already hold the right block in the client world, counted for the
     * skill assessment.
     */
    static int assessmentCorrect() { return correct(Minecraft.func_71410_x().field_71441_e); }
    static int assessmentBlocks() { return required.size(); }
    /** Im Einstufungstest gilt eine feste Laenge, sonst die Einstellung. */
    private static double diagonalLength() { return SkillAssessment.building() ? 20 : DIAG_LEN.value(); }
    /**
     * Same rule as diagonalLength: a fixed 30 blocks while the skill assessment builds, otherwise
     * the slider value.
     */
    private static double straightLength() { return SkillAssessment.building() ? 30 : STRAIGHT_LEN.value(); }
    /**
     * Iteration order of giveTools; dpick is dropped unless the defense contains obsidian and the
     * tier is below diamond.
     */
    private static final String[] TOOL_KEYS = {"shears", "axe", "pick", "dpick"};
    /**
     * Upper bound for the tower. With variation the round picks a height from 10 up to this value,
     * and the chosen height ends up in the key tower<height>, so each height keeps its own best.
     */
    static final SliderSetting TOWER_H = new SliderSetting("towerH", "Höhe", 10, 40, 5, 20);
    /**
     * Diagonal length in blocks walked; the target platform then sits round(length / √2) blocks
     * out on both axes.
     */
    static final SliderSetting DIAG_LEN = new SliderSetting("diagLen", "Länge", 10, 60, 5, 30);
    static final SliderSetting BACK_LEN = new SliderSetting("backLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STRAIGHT_LEN = new SliderSetting("straightLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STAIR_LEN = new SliderSetting("stairLen", "Treppen-Strecke", 12, 32, 4, 16);
    static final SliderSetting LADDER_H = new SliderSetting("ladderH", "Wandhöhe", 8, 24, 4, 12);
    /** Erreichte Medaillen (key=stufe;...), unsichtbar in den Settings. */
    static final TextSetting MEDALS = (TextSetting) new TextSetting("medals", "Medaillen", "")
            .maxLength(400).hidden();
    static final TextSetting WARM_HIST = (TextSetting) new TextSetting("warmHist", "Aufwärm-Verlauf", "").maxLength(600).hidden();
    /**
     * Unit build direction of the back and straight bridges; BACKBRIDGE compares the player's view
     * against it to tell backward building from forward building.
     */
    private static int bdx = 1, bdz = 0;
    /**
     * Ticks observed off the start platform during BACKBRIDGE, and how many of those the player
     * spent looking toward the target; their ratio decides whether the run counts as built
     * backwards.
     */
    private static int lookTicks = 0, forwardTicks = 0;
    /**
     * Course direction as a unit vector (x, z), exported together with the origin and floor height
     * by frame().
     */
    private static double gux = 1, guz;
    /**
     * record() sets these for the value just recorded, and finish or reportExternal read them
     * right after the call and then reset lastMedal to 0.
     */
    private static int lastMedal; private static boolean lastMedalNew;
    /**
     * Upper fall height for MLG; each round draws a height from 12 up to this value, or uses the
     * learning size.
     */
    static final SliderSetting MLG_H = new SliderSetting("mlgH", "Fallhöhe bis", 12, 40, 2, 26);
    static final BoolSetting MLG_SLOT = new BoolSetting("mlgSlot", "Eimer in zufälligem Slot", true);
    /** Kugel-Entfernung in Blöcken und Bogen-Zeitlimit. */
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12, 40, 2, 22);
    /**
     * Farthest target distance for the bow; placeBowTarget draws a distance from 10 up to just
     * below this value.
     */
    static final SliderSetting BOW_D = new SliderSetting("bowD", "Ziel-Abstand bis", 10, 35, 5, 25);
    /**
     * Bow run length in seconds; the rounded value also names the result key bow<seconds>, so each
     * time limit keeps its own record.
     */
    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20, 90, 5, 45);
    /** Parkour-Schwierigkeit: Anzahl Sprünge. */
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);
    /**
     * Base TNT jump distance; variation adds -2 to +2 and the result is clamped to 4..13.
     */
    static final SliderSetting TNT_D = new SliderSetting("tntD", "Abstand", 5, 12, 1, 7);
    /**
     * Base fireball jump distance; variation adds -2 to +2 and the result is clamped to 5..17.
     */
    static final SliderSetting FB_D = new SliderSetting("fbD", "Abstand", 5, 16, 1, 9);
    /**
     * Turns on per-round randomness of direction, distance, height, colours and kits. round()
     * ignores it while the skill assessment builds and treats it as on during a duel.
     */
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    /**
     * Cage radius around the player; with variation the round uses this value or one less, but
     * never less than 1.
     */
    static final SliderSetting TRAP_SIZE = new SliderSetting("trapSize", "Größe", 1, 3, 1, 2);
    /**
     * Controls only the visibility of the finer sliders further down; no drill logic here reads
     * it.
     */
    static final BoolSetting EXTRA = new BoolSetting("extraSettings", "Mehr Einstellungen zeigen", false);
    /**
     * The settings from here to DEF_INTERVAL, for the combat, aim, hotbar-switch and bed-defence
     * drills, are only registered in init; nothing else in this class reads them.
     */
    static final ModeSetting CMB_LEVEL = new ModeSetting("combatLevel", "Schwierigkeit", new String[]{"Leicht", "Mittel", "Schwer"}, "Mittel");
    static final SliderSetting CMB_DURATION = new SliderSetting("combatDuration", "Dauer", 20, 180, 10, 60);
    static final ModeSetting CMB_ARMOR = new ModeSetting("combatArmor", "Rüstung des Gegners", new String[]{"Keine", "Leder", "Eisen"}, "Eisen");
    static final SliderSetting AIM_TARGETS = new SliderSetting("aimTargets", "Ziele", 10, 40, 2, 20);
    static final SliderSetting AIM_LIFETIME = new SliderSetting("aimLifetime", "Lebenszeit", 1000, 4000, 250, 2500);
    static final SliderSetting AIM_DIST = new SliderSetting("aimDist", "Zielabstand", 1.5, 4.0, 0.5, 2.0);
    static final SliderSetting AIM_CONE = new SliderSetting("aimCone", "Streuwinkel", 60, 180, 10, 140);
    static final BoolSetting AIM_GHOST = new BoolSetting("aimGhost", "Geist (Tempo-Vergleich)", true);
    static final ModeSetting AIM_GHOST_SRC = new ModeSetting("aimGhostSource", "Eigener Geist", new String[]{"Bestzeit", "Letzter Lauf"}, "Bestzeit");
    static final SliderSetting SLOT_PROMPTS = new SliderSetting("slotPrompts", "Aufforderungen", 10, 40, 2, 20);
    static final BoolSetting SLOT_FIXED = new BoolSetting("slotFixed", "Feste Hotbar (eigene Belegung)", false);
    static final BoolSetting SLOT_SHUFFLE = new BoolSetting("slotShuffle", "Trainings-Hotbar mischen", false);
    static final BoolSetting AIM_MOVING = new BoolSetting("aimMoving", "Flicks und bewegliche Ziele", true);
    static final SliderSetting SLOT_PENALTY = new SliderSetting("slotPenalty", "Strafzeit bei Fehler", 0, 1000, 100, 500);
    static final SliderSetting SLOT_DELAY = new SliderSetting("slotDelay", "Verzögerungsfenster", 100, 600, 50, 300);
    static final SliderSetting DEF_BUILD = new SliderSetting("defendBuild", "Bauzeit", 5, 30, 5, 15);
    static final SliderSetting DEF_TIME = new SliderSetting("defendTime", "Verteidigungszeit", 30, 180, 10, 90);
    static final SliderSetting DEF_MAX = new SliderSetting("defendMax", "Max. Angreifer", 2, 8, 1, 5);
    static final SliderSetting DEF_START = new SliderSetting("defendStart", "Start-Angreifer", 1, 4, 1, 2);
    static final SliderSetting DEF_INTERVAL = new SliderSetting("defendInterval", "Nachschub-Takt", 10, 45, 5, 25);
    /**
     * Index 0 to 3 selects the tool materials and efficiency levels in tool(); index 3 also makes
     * the extra diamond pickaxe unnecessary.
     */
    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe", new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    /**
     * Index 0 is off; any other index makes haste() apply the effect with amplifier index − 1, so
     * the second level uses amplifier 1.
     */
    static final ModeSetting HASTE = new ModeSetting("haste", "Eile (Maniac Miner)", new String[]{"Aus", "Eile I", "Eile II"}, "Aus");
    /** Taste für die manuelle Pause. */
    static final KeySetting PAUSE_KEY =
            new KeySetting("pauseKey2", "Pause-Taste", 24);
    /**
     * Read on every client tick with edge detection; one press runs stopAll.
     */
    static final KeySetting STOP_KEY = new KeySetting("stopKey", "Beenden-Taste", 14);
    /**
     * Index 0 rebuilds a BedDefenses variant with a block preview, index 1 accepts any blocks over
     * LAYERS layers.
     */
    static final ModeSetting BI_MODE = new ModeSetting("blockinMode", "Aufbau", new String[]{"Verteidigung nachbauen", "Frei zudecken"}, "Verteidigung nachbauen");
    static final SliderSetting BI_VARIANT = new SliderSetting("blockinVariant", "Verteidigung", 0, 100, 1, 0);
    /**
     * Target positions mapped to the material each must hold. It is built on the server thread and
     * always replaced as a whole map, so the HUD, the overlay and correct() on the client thread
     * see either the old map or the new one. LinkedHashMap keeps the first key stable, which
     * chooseReactionTarget and the test helpers rely on.
     */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);
    /**
     * Bookkeeping for confirmBreaks: positions seen solid on the client during the last tick, and
     * positions that turned to air together with the time it happened.
     */
    private static final Set<BlockPos> LAST_SOLID = new HashSet<>();
    private static final Map<BlockPos, Long> BROKEN = new HashMap<>();
    /**
     * Stop key state from the previous tick, for edge detection.
     */
    private static boolean stopWas;
    // Selbsteinbau: am gegnerischen Bett einbauen und abbauen oder nur einbauen.
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    static final BoolSetting SB_PUSH = new BoolSetting("selfPush", "Verteidiger stoßen dich", true);
    static final BoolSetting SB_JUMP = new BoolSetting("selfJump", "Mit Sprungkraft (Invis)", false);
    /**
     * Set by observeNative once the player stands on the defense fully enclosed by their own
     * blocks, roof included; until then onBreak refuses the bed, and a bed taken some other way
     * does not count.
     */
    private static volatile boolean blockedIn;
    /**
     * True between an accepted reaction placement and the server task that removes that block and
     * picks the next target, so a second placement in that gap is not scored.
     */
    private static volatile boolean reactionPending;
    /**
     * Earliest time of the next simulated defender push in SELFBLOCK; the first push comes four
     * seconds after the build.
     */
    private static volatile long nextPush;
    /**
     * Shared random source for every layout choice; a duel seeds it so both players get the same
     * sequence.
     */
    private static final Random RNG = new Random();
    /**
     * Running drill, NONE while idle; ours() and every event handler check it first.
     */
    private static volatile Drill drill = Drill.NONE;
    // Set while the next round is being prepared on the server thread.
    private static volatile boolean preparingRound;
    /**
     * One-line feedback shown near the bottom of the HUD; cleared on start and set to the
     * best-value notice after a record.
     */
    private static volatile String status = "";
    /**
     * Game mode from before the first start. stop() restores and clears it, and switching between
     * drills keeps the saved value.
     */
    private static WorldSettings.GameType previousMode;
    /** Ursprung der Übungsfläche. */
    private static int bx, bz;
    /** Boden-Y der Bahn. */
    private static int y0 = 100;
    /**
     * Bounding box of everything built, as minX, minY, minZ, maxX, maxY, maxZ. grow() widens it,
     * and clear() fills it with air plus a margin and resets it to MAX/MIN, which also marks it as
     * empty.
     */
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static volatile long graceUntil; // Schonfrist nach Teleport
    private static volatile long startedAt; // System.currentTimeMillis bei Start
    /**
     * End of the bow run; prepareRound sets it once per start and the pause shift moves it.
     */
    private static volatile long endsAt;
    /**
     * When nonzero, the time at which onTick starts the next round through doAgain; nothing else
     * is judged until then.
     */
    private static volatile long resultAt;
    private static volatile int score; // Treffer/Punkte
    /**
     * Attempts for MLG, TNT and FIREBALL; TNT and FIREBALL reset it together with score whenever
     * the distance changes.
     */
    private static volatile int tries;
    /**
     * Pearls thrown or arrows shot; the tenth pearl ends a pearl run, and the bow accuracy divides
     * score by this count.
     */
    private static volatile int shots;
    /**
     * Rounds played since start; incremented by doAgain and reset by start.
     */
    private static volatile int round;
    private static volatile boolean hurt; // Schaden genommen
    /**
     * MLG: true once the player was more than six blocks above the floor, so a landing counts only
     * after an actual fall.
     */
    private static volatile boolean airborne;
    /**
     * Blocks that make up the task of the current round (defense layers, gates, holes,
     * checkpoints); each round replaces the list.
     */
    private static volatile List<BlockPos> targets = Collections.emptyList();
    /**
     * MLG: the first time the player touched ground or water after falling; the landing is judged
     * 300 ms later.
     */
    private static volatile long landedAt;
    /** Zielpunkt der Übung. */
    private static int tx, tz;
    /**
     * Entity id of the bow target armor stand, -1 while none exists.
     */
    private static int targetId = -1;
    /** Richtung vom Bettfuß zum Kopfteil. */
    private static volatile int hdx = 0, hdz = 1;
    private static volatile int ty;   // height of the destination
    /**
     * Size of the current course: tower height, bridge length, stair distance, wall height or jump
     * distance. It is part of most result keys, so a new size starts a separate best.
     */
    private static volatile int cur;
    /**
     * TRAP cage radius and its height in blocks above the floor, used by the exit check in onTick
     * and nativeGoal.
     */
    private static volatile int trapR = 2;
    private static volatile int trapTop = 4;
    /**
     * Parkour heading 0 to 3, one quarter turn each; buildParkour rotates the course by it and the
     * start yaw is pdir × 90.
     */
    private static volatile int pdir;
    /**
     * Whether the bow target moves; a moving target gets no pillar and floats one to three blocks
     * above the floor.
     */
    private static volatile boolean bowMove;
    /**
     * Sine phase and centre of the moving bow target; onServerTick advances the phase by 0.06 per
     * tick.
     */
    private static double bowPhase;
    private static double bowX;
    private static double bowZ;
    /**
     * Pillar blocks under a stationary bow target, removed before the next target is placed.
     */
    private static final List<BlockPos> PILLAR = new ArrayList<>();
    /**
     * Wool colours drawn in varied rounds; FLOORS below supplies the floor colours for varied bed
     * platforms.
     */
    private static final EnumDyeColor[] TEAMS = {EnumDyeColor.RED, EnumDyeColor.BLUE, EnumDyeColor.LIME,
            EnumDyeColor.YELLOW, EnumDyeColor.CYAN, EnumDyeColor.WHITE, EnumDyeColor.PINK, EnumDyeColor.GRAY};
    private static final EnumDyeColor[] FLOORS = {EnumDyeColor.GRAY, EnumDyeColor.SILVER, EnumDyeColor.BROWN,
            EnumDyeColor.WHITE, EnumDyeColor.BLACK};
    /**
     * Seed for buildParkour. It stays the same between rounds unless variation draws a new one, so
     * a fixed course repeats exactly.
     */
    private static long parkourSeed;
    /** Ziel des Parkours. */
    private static BlockPos finish;
    /**
     * Lowest step height of the parkour; dropping three blocks below it sends the player back to
     * the start.
     */
    private static int lowestY;
    /**
     * Pearls left in slot 0 after the last throw detected; a smaller stack marks a new throw.
     */
    private static int pearlsBefore;
    /**
     * Ids of arrows already scored, so one arrow never counts twice; the set is emptied once it
     * holds more than 200 entries.
     */
    private static final Set<Integer> COUNTED = new HashSet<>();
    /**
     * Run count of the drill under test before it starts, compared afterwards to check that
     * exactly one result was logged.
     */
    private static int debugNewRuns;
    /**
     * Until this time scheduleRound parks builds in DEBUG_BUILDS; onServerTick releases them and
     * sets the release time and flag.
     */
    private static volatile long debugBuildAt;
    private static volatile long debugReleasedAt;
    private static volatile boolean debugBlockReleased;
    /**
     * Registers under the training category with the id trainingdrills.
     */
    public TrainingDrills() { super("trainingdrills", "Trainings-Übungen", "Bedwars-Übungen mit Medaillen, Technikhilfen und Videoquellen", Category.TRAINING); }
    @Override public String icon() { return "target"; }
    @Override public boolean isToggleable() { return false; }

    @Override
    public void init() {
        // Settings appear in the order they are added, and each section() call adds a heading and
        // a start button, so a drill's sliders must be added right after its section call.
        add(LEARNING.desc("Drei saubere Versuche erhöhen die Strecke; zwei Fehler verkürzen sie wieder.",
                "Nur mit Mehr Abwechslung. Feste Strecken, Aufwärmen, Skill-Test und Duelle bleiben unverändert."));
        // The info text is a supplier, so bestsText is rebuilt each time the box is shown and
        // always reflects the stored bests.
        add(new InfoSetting("how", "So geht's",
                () -> Arrays.asList(
                        "§7Erstelle eine Einzelspieler-Welt (am besten flach) und starte eine Übung.",
                        "§7Alles wird hoch über dir gebaut (Höhe: Trainings-Arena). Auf Servern gesperrt.",
                        "§7Bestwerte: " + bestsText())).boxed());
        add(VARY.desc("Jede Runde anders: Richtung, Abstände, Höhen, Farben, Ausrüstung",
                "Aus: immer gleicher Aufbau (für Bestzeiten)"));
        add(STOP_KEY.desc("Übung sofort beenden (auch im Esc-Menü: Übung beenden)"));
        add(PAUSE_KEY.desc("Übung anhalten und weitermachen (du schwebst, die Zeit steht)",
                "Im Esc-Menü steht die Zeit automatisch"));
        add(TIER.desc("Wie im Hypixel-Shop: Holz = Holz-Spitzhacke + Holz-Axt (Effizienz I)",
                "Eisen = Eisen-Spitzhacke (Eff. II) + Stein-Axt (Eff. I) · Gold = Gold-Spitzhacke (Eff. III, Schärfe II) + Eisen-Axt (Eff. II)",
                "Diamant = Diamant-Spitzhacke + Diamant-Axt (Eff. III) – für Bett abbauen und Fallen-Ausbruch"));
        add(HASTE.desc("Team-Upgrade Maniac Miner: schneller abbauen"));

        add(new SectionSetting("sec_warmup", "Aufwärmen"));
        // The warm-up runs through WarmUp; its history text is stored in the hidden WARM_HIST
        // setting added next.
        add(new ButtonSetting("warmup", "Aufwärmen starten (5 Übungen, ~5 Min.)", WarmUp::start)
                .desc("Diagonal-Bridge, Rückwärts-Bridge, Turm, Bett abbauen und 20 s Bogen – je ein Versuch, immer gleich eingestellt",
                        "Am Ende deine Tagesform im Vergleich zu den letzten Malen, dann mit einem Klick zu Hypixel"));
        add(WARM_HIST);

        section("blockin", Drill.BLOCKIN, "Bett einbauen – Zeit läuft ab dem ersten Block");
        add(BI_MODE.desc("Nachbauen: eine der 100 Verteidigungen, mit Vorschau, nur das richtige Material zählt",
                "Frei: Bett mit beliebigen Blöcken zudecken"));
        // Values below 0.5 read as random; any other value is rounded to a variant number and
        // shown by that variant's name.
        add(BI_VARIANT.format(v -> v < 0.5 ? "Zufällig (100 Varianten)"
                : BedDefenses.get((int) Math.round(v)).name()).visibleIf(() -> BI_MODE.index() == 0));
        add(LAYERS.format(v -> Math.round(v) + (v < 1.5 ? " Schicht" : " Schichten"))
                .desc("Wie viele Schichten fertig sein müssen").visibleIf(() -> BI_MODE.index() == 1));
        section("bedbreak", Drill.BEDBREAK,
                "Verteidigtes Bett abbauen – vorher Werkzeuge in die Hotbar sortieren (E)");
        add(VARIANT.format(v -> v < 0.5 ? "Zufällig (100 Varianten)" : BedDefenses.get((int) Math.round(v)).name())
                .desc("1–4 Schichten aus Wolle, Holz, Endstein, Ton, Glas und Obsidian",
                        "Ganz links: jede Runde eine andere"));
        add(TOOLS.desc("Mein Layout: Werkzeuge kommen in die Plätze, in die du sie sortiert hast",
                "Selbst sortieren: jede Runde liegen sie verstreut im Inventar"));
        // Visible only while a layout is stored; clearing it makes giveTools scatter the tools
        // until saveLayout records a new layout.
        add(new ButtonSetting("bedLayoutReset", "Gemerktes Layout löschen", () -> LAYOUT.set(""))
                .visibleIf(() -> !LAYOUT.get().isEmpty()));
        add(LAYOUT);

        section("tower", Drill.TOWER, "Nach oben bauen bis zum Goldblock");
        add(TOWER_H.format(v -> Math.round(v) + " Blöcke"));

        section("diag", Drill.DIAGONAL, "Schräg zur goldenen Plattform bridgen");
        add(DIAG_LEN.format(v -> Math.round(v) + " Blöcke"));
        section("back", Drill.BACKBRIDGE,
                "Gerade zur goldenen Plattform – rückwärts bauen wie auf Hypixel: Blick zurück, an der Kante ducken");
        add(BACK_LEN.format(v -> Math.round(v) + " Blöcke"));

        section("mlg", Drill.MLG, "Aus wechselnder Höhe fallen und mit dem Wassereimer landen");
        add(MLG_H.format(v -> Math.round(v) + " Blöcke"));
        add(MLG_SLOT.desc("Wie im Spiel: erst den Eimer finden"));

        section("pearl", Drill.PEARL, "10 Perlen: Mitte 3 Punkte, innerer Ring 2, äußerer 1");
        add(PEARL_D.format(v -> Math.round(v) + " Blöcke"));

        section("bow", Drill.BOW, "Ziele in 10 bis 35 Blöcken – jeder Treffer setzt das Ziel neu");
        add(BOW_D.format(v -> Math.round(v) + " Blöcke"));
        add(BOW_T.format(v -> Math.round(v) + " s"));

        section("parkour", Drill.PARKOUR, "Zufällige Sprung-Strecke bis zum Goldblock");
        add(PARKOUR_N.format(v -> Math.round(v) + " Sprünge"));

        section("selfblock", Drill.SELFBLOCK,
                "Block-in wie auf Hypixel: auf die Bettverteidigung, oben einbauen, dann zum Bett durchbauen");
        add(SB_MODE.desc("Am Bett: 1. auf die Verteidigung, 2. rundum einbauen (4 Seiten, 2 hoch, Dach), 3. Bett abbauen",
                "Nur einbauen: so schnell wie möglich rundum einbauen"));
        add(SB_PUSH.desc("Solange du nicht eingebaut bist, schlagen dich Verteidiger weg")
                .visibleIf(() -> SB_MODE.index() == 0));
        add(SB_JUMP.desc("Sprungkraft II wie beim Invis: du springst höher und fällst schneller – eigene Bestwerte",
                "Profi-Ziel aus dem Skill-Video: Bett in 2,5 s").visibleIf(() -> SB_MODE.index() == 0));

        section("trap", Drill.TRAP, "Du bist eingebaut – mit Schere, Spitzhacke und Axt raus");
        add(TRAP_SIZE.format(v -> Math.round(v) + (v < 1.5 ? " Block" : " Blöcke"))
                .desc("Wie groß der Käfig um dich herum ist – bei „Mehr Abwechslung“ schwankt er leicht darum"));

        section("tnt", Drill.TNT, "TNT setzen, Rückstoß nutzen, auf der zweiten Plattform landen");
        add(TNT_D.format(v -> Math.round(v) + " Blöcke"));

        section("fireball", Drill.FIREBALL,
                "Feuerball vor die Füße werfen (Rechtsklick nach unten), mit dem Rückstoß wie auf Hypixel zur Insel fliegen");
        add(FB_D.format(v -> Math.round(v) + " Blöcke"));

        section("straight", Drill.STRAIGHT,
                "Gerade Bridge vorwärts zur goldenen Plattform – so schnell wie möglich, ohne abzustürzen");
        add(STRAIGHT_LEN.format(v -> Math.round(v) + " Blöcke"));

        section("stairbridge", Drill.STAIRBRIDGE,
                "Baue eine Treppen-Brücke zur höheren Goldplattform – Zeit ab dem ersten Wollblock");
        // Shows the climb next to the distance, e.g. 16 reads as 16 blocks and 8 up, matching ty =
        // y0 + cur / 2 in round().
        add(STAIR_LEN.format(v -> Math.round(v) + Lang.tr(" Blöcke · ", " blocks · ")
                + Math.round(v / 2.0) + Lang.tr(" höher", " up")));

        section("ladderup", Drill.LADDER,
                "Leitern an die Wand setzen und bis auf die Goldplattform klettern – ohne Baublöcke");
        add(LADDER_H.format(v -> Math.round(v) + Lang.tr(" Blöcke", " blocks")));

        section("precision", Drill.PRECISION,
                "Fülle die neun markierten Felder an der Wand mit Wolle – Zeit ab dem ersten richtigen Block");

        section("bridgerepair", Drill.REPAIR,
                "Schließe sechs Lücken in der Brücke und erreiche Gold – übersprungene Lücken zählen nicht");

        section("toolrun", Drill.TOOLRUN,
                "Sechs Sperren aus Wolle, Holz und Endstein abbauen und Gold erreichen – Schere, Axt und Spitzhacke wechseln");

        section("reactbuild", Drill.REACTION,
                "Zwölf Wollziele erscheinen nacheinander an der Wand – platziere gezielt und reagiere auf das nächste Feld");

        section("slalom", Drill.SLALOM,
                "Sprinte durch sechs abwechselnde Mauerdurchgänge – alle Kontrollpunkte der Reihe nach");

        section("descent", Drill.DESCENT,
                "Lande nacheinander auf sechs tieferen Plattformen – kontrolliert absteigen statt ins Void fallen");

        // Visible only while a drill runs.
        add(new ButtonSetting("stop", "Übung beenden", TrainingDrills::stop)
                .visibleIf(() -> drill != Drill.NONE));

        add(new SectionSetting("sec_extraDrills", "Weitere Übungen"));
        add(EXTRA.desc("Zeigt zusätzliche Feinregler bei Kampf-Training, Ziel-Trainer, Schnellwechsel und Bett-Verteidigung"));

        // The extra drills get a toggle button instead of a start button; their logic lives in the
        // drill classes registered at the end of init.
        sectionExtra("kampf", "Kampf-Training",
                "60 s gegen einen Trainingsgegner, der zurückschlägt – Punkte aus Treffern, Combo und kassierten Treffern",
                () -> CombatDrill.toggle(null));
        add(CMB_LEVEL.desc("Wie oft und wie schnell der Gegner angreift"));
        add(CMB_DURATION.format(v -> Math.round(v) + " s"));
        add(CMB_ARMOR.desc("Nur Aussehen und Schadensreduktion des Gegners").visibleIf(EXTRA::on));

        sectionExtra("ziele", "Ziel-Trainer",
                "Ziele erscheinen nacheinander rund um dich – je schneller getroffen, desto mehr Punkte", AimDrill::toggle);
        add(AIM_TARGETS.format(v -> Math.round(v) + " Ziele"));
        // The lifetime is stored in milliseconds and shown as seconds with a German decimal comma,
        // e.g. 2500 as 2,50 s.
        add(AIM_LIFETIME.format(v -> String.format(Locale.GERMANY, "%.2f s", v / 1000.0))
                .desc("Wie lange ein Ziel stehen bleibt, bevor es als verpasst zählt"));
        add(AIM_DIST.format(v -> String.format(Locale.GERMANY, "%.1f Blöcke", v))
                .desc("Wie weit die Ziele im Schnitt entfernt erscheinen").visibleIf(EXTRA::on));
        add(AIM_CONE.format(v -> Math.round(v) + "°")
                .desc("Wie weit Ziele von deiner Blickrichtung abweichen können (auch hinter dir)")
                .visibleIf(EXTRA::on));
        add(AIM_GHOST.desc("Zeigt je Ziel, ob du schneller oder langsamer als dein eigener Geist bist"));
        add(AIM_GHOST_SRC.desc("Welcher eigene Lauf als Geist zählt").visibleIf(AIM_GHOST::on).sub());

        sectionExtra("wechsel", "Schnellwechsel",
                "Aufforderungen zeigen ein Item – wähl so schnell wie möglich den passenden Hotbar-Slot", () -> SlotDrill.toggle(null));
        add(SLOT_PROMPTS.format(v -> Math.round(v) + " Aufforderungen"));
        add(SLOT_FIXED.desc("Deine eigene Hotbar statt gemischter Gegenstände (mindestens drei Arten nötig)"));
        add(SLOT_SHUFFLE.visibleIf(() -> !SLOT_FIXED.on()));
        // Stored in milliseconds and shown with one decimal, so 500 displays as 0,5 s.
        add(SLOT_PENALTY.format(v -> String.format(Locale.GERMANY, "%.1f s", v / 1000.0))
                .desc("Zeitstrafe für einen falsch gewählten Slot").visibleIf(EXTRA::on));
        add(SLOT_DELAY.format(v -> Math.round(v) + " ms")
                .desc("So lange darfst du einen falschen Slot halten, bevor er als Fehler zählt (Durchscrollen bleibt erlaubt)")
                .visibleIf(EXTRA::on));

        sectionExtra("verteidigung", "Bett-Verteidigung",
                "Erst bauen, dann gegen anwachsende Angreifer das Bett halten – Punkte aus gehaltener Zeit und Siegen",
                DefendDrill::toggle);
        add(DEF_BUILD.format(v -> Math.round(v) + " s"));
        add(DEF_TIME.format(v -> Math.round(v) + " s"));
        add(DEF_MAX.format(v -> Math.round(v) + (v < 1.5 ? " Angreifer" : " Angreifer")));
        add(DEF_START.format(v -> Math.round(v) + (v < 1.5 ? " Angreifer" : " Angreifer"))
                .desc("Wie viele zu Beginn der Verteidigung gleichzeitig kommen").visibleIf(EXTRA::on));
        add(DEF_INTERVAL.format(v -> Math.round(v) + " s")
                .desc("Wie oft ein weiterer Angreifer nachkommt (bis zum Höchstwert)").visibleIf(EXTRA::on));

        add(BESTS);
        add(MEDALS);
        // Adds the guide and hint settings from TrainingGuideSupport, among them the HINTS switch
        // that hudLines reads.
        for (Setting<?> setting : TrainingGuideSupport.settings()) {
            add(setting);
        }

        add(AIM_MOVING.tab("Ziel-Trainer"));
        // HUD box fed by hudLines, with fixed preview lines for layout editing; it is shown only
        // while a drill runs.
        addHud(new TextHud("drills", "Trainings-Übungen", 0.5f, 0.3f, TrainingDrills::hudLines,
                () -> Arrays.asList("§lBett einbauen", "§7Zeit: §f6,8 s §8(Bestzeit 5,9 s)",
                        "§7Schichten: §f2 §8· 23/31 Blöcke"),
                () -> drill != Drill.NONE, () -> -1, () -> true, () -> true));

        // The event handlers here and in the companion drill classes receive events only after
        // these registrations.
        SafeEvents.register(this);
        DrillGhosts.register();
        CombatDrill.register();
        AimDrill.register();
        SlotDrill.register();
        DefendDrill.register();
    }

    /**
     * Adds a heading with the drill title and a button that starts that drill.
     */
    private void section(String id, Drill d, String desc) {
        add(new SectionSetting("sec_" + id, d.title));
        add(new ButtonSetting(id, d.title + " starten", () -> start(d)).desc(desc));
    }

    /**
     * Like section, but the button calls the drill's toggle, so one button both starts and ends
     * it.
     */
    private void sectionExtra(String id, String title, String desc, Runnable toggle) {
        add(new SectionSetting("sec_" + id, title));
        add(new ButtonSetting(id, title + " starten/beenden", toggle).desc(desc));
    }

    static boolean running() { return drill != Drill.NONE; }
    /**
     * True once a started round is playable: no build pending, no result pending, the client
     * player within 0.2 blocks of the spawn on every axis and on the ground, and the block just
     * below the spawn not air.
     */
    public static boolean debugReadyAtStart() {
        Minecraft mc = Minecraft.func_71410_x();
        double[] spawn = roundSpawn;
        return !preparingRound && resultAt == 0 && spawn != null && mc.field_71439_g != null && mc.field_71441_e != null
                && Math.abs(mc.field_71439_g.field_70165_t - spawn[0]) < 0.2
                && Math.abs(mc.field_71439_g.field_70163_u - spawn[1]) < 0.2
                && Math.abs(mc.field_71439_g.field_70161_v - spawn[2]) < 0.2 && mc.field_71439_g.field_70122_E
                && !mc.field_71441_e.func_175623_d(new BlockPos(spawn[0], spawn[1] - 0.1, spawn[2]));
    }
    static Drill currentDrill() { return drill; }
    static long startedAtMs() { return startedAt; }
    public static int debugLength() { return cur; }
    /**
     * Pretends the clock started agoMs milliseconds ago.
     */
    public static void debugRun(long agoMs) { startedAt = System.currentTimeMillis() - agoMs; }
    /**
     * Origin x and z, floor height and guide direction, for code outside this class.
     */
    static double[] frame() { return new double[] {bx, bz, y0, gux, guz}; }

    /**
     * Space a drill needs, as {horizontal half-size, blocks below, blocks above} for freeHeight.
     * For example TOWER with height 20 gives {6, 5, 26}, and DIAGONAL with length 30 gives a
     * half-size of (int)(30 × 1.25 / √2) + 7 = 33.
     */
    private static int[] footprint(Drill d) {
        return switch (d) {
            case TOWER -> new int[] {6, 5, (int) TOWER_H.value() + 6};
            case MLG -> new int[] {10, 6, (int) MLG_H.value() + 5};
            case DIAGONAL -> new int[] {(int) (diagonalLength() * 1.25 / Math.sqrt(2)) + 7, 5, 8};
            case BACKBRIDGE -> new int[] {(int) (BACK_LEN.value() * 1.25) + 5, 5, 8};
            case STRAIGHT -> new int[] {(int) (straightLength() * 1.25) + 5, 5, 8};
            case STAIRBRIDGE -> new int[] {(int) STAIR_LEN.value() + 5, 5, (int) STAIR_LEN.value() / 2 + 6};
            case LADDER -> new int[] {8, 5, (int) LADDER_H.value() + 6};
            case REPAIR, TOOLRUN, SLALOM -> new int[] {34, 5, 8};
            case DESCENT -> new int[] {29, 18, 8};
            case PEARL -> new int[] {(int) (PEARL_D.value() * 1.3) + 5, 9, 9};
            case BOW -> new int[] {(int) BOW_D.value() + 5, 5, 10};
            case PARKOUR -> new int[] {(int) PARKOUR_N.value() * 4 + 6, 10, 10};
            case TNT -> new int[] {18, 7, 10};
            case FIREBALL -> new int[] {22, 8, 12};
            default -> new int[] {12, 5, 8};
        };
    }
    /**
     * Finds the lowest floor height, starting at max(below + 1, startY) and rising in steps of 6
     * while y + above stays below 255, at which the whole box from y − below to y + above is
     * empty; -1 if none fits. With startY 100, below 5 and above 26 it checks 95..126, then
     * 101..132, and so on.
     */
    static int freeHeight(World w, int x0, int z0, int x1, int z1, int below, int above, int startY) {
        for (int y = Math.max(below + 1, startY); y + above < 255; y += 6)
            if (free(w, x0, z0, x1, z1, y - below, y + above)) return y;
        return -1;
    }
    // Columns that are not loaded count as free.
    private static boolean free(World w, int x0, int z0, int x1, int z1, int ya, int yb) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            p.func_181079_c(x, ya, z);
            if (!w.func_175667_e(p)) continue;
            // Any non-air block inside a loaded column rejects the whole box at once.
            for (int y = ya; y <= yb; y++) { p.func_181079_c(x, y, z); if (!w.func_175623_d(p)) return false; }
        }
        return true;
    }

    /**
     * An integrated server exists only in single player; the drills need it to build, so most
     * entry points return early when this is null.
     */
    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }
    /**
     * Test helper: on the server thread, turns the player, sets the pitch, gives a jump impulse
     * and launches a training fireball along the view.
     */
    public static void debugThrow(float pitch) {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            // The angle yawTo would give toward the target, plus 180°, so the player faces away
            // from it.
            float yaw = (float) Math.toDegrees(Math.atan2(-(tx + 0.5 - sp.field_70165_t), tz + 0.5 - sp.field_70161_v)) + 180;
            sp.field_70759_as = sp.field_70177_z = yaw;
            sp.field_70125_A = pitch;
            sp.field_70181_x = 0.42;
            sp.field_70133_I = true;
            sp.field_70170_p.func_72838_d(new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z()));
        });
    }
    /**
     * One-line summary of status, target position and counts for test output.
     */
    public static String debugStatus() {
        return status + " | Ziel " + tx + "/" + ty + "/" + tz
                + " | Versuche " + tries + ", geschafft " + score;
    }
    public static void debugWarmUp() { WarmUp.start(); }
    // Debug indices skip the first Drill constant.
    public static int debugIndex(String key) {
        // For example diag matches DIAGONAL, ordinal 4, and returns 3, which debugStart(3) maps
        // back through values()[4]; an unknown key returns -1.
        for (Drill d : Drill.values()) if (d.key.equals(key)) return d.ordinal() - 1;
        return -1;
    }
    public static void debugStart(int i) {
        // A negative index stops the drill instead.
        if (i < 0) stop(); else start(Drill.values()[i + 1]);
    }

    /**
     * Round builds parked while debugBuildAt still lies in the future.
     */
    private static final List<Runnable> DEBUG_BUILDS = new ArrayList<>();
    /**
     * Automatic digging state for debugDigTick: the remaining queue, the block in progress, ticks
     * spent on it, blocks finished, and blocks that came back after being dug.
     */
    private static List<BlockPos> digQueue;
    private static BlockPos digging;
    private static int digTicks, digDone, digBack;
    /**
     * Multi-stage test of a delayed build. Stage 0 parks builds for six seconds, starts
     * STAIRBRIDGE and drops the player into the void; stage 1 checks after about 2.2 s that
     * nothing was timed or counted, then switches to LADDER; stage 2 waits for the release and the
     * new round and then places a ladder; stage 3 checks the clock; any later stage checks
     * cleanup. Returns false while a stage has to be repeated.
     */
    public static boolean debugDelayedStart(int stage) {
        Minecraft mc = Minecraft.func_71410_x();
        if (stage == 0) {
            debugBuildAt = System.currentTimeMillis() + 6000;
            debugReleasedAt = 0;
            debugBlockReleased = false;
            start(Drill.STAIRBRIDGE);
            mc.field_71439_g.func_70107_b(mc.field_71439_g.field_70165_t, -20, mc.field_71439_g.field_70161_v);
        } else if (stage == 1) {
            // debugBuildAt − 3800 is 2.2 seconds after stage 0.
            if (System.currentTimeMillis() < debugBuildAt - 3800) return false;
            if (debugBlockReleased || !preparingRound || round != 0 || resultAt != 0 || startedAt != 0)
                throw new IllegalStateException("Aufbau-Rückstau: released=" + debugBlockReleased
                        + ", preparing=" + preparingRound + ", round=" + round + ", result=" + resultAt
                        + ", started=" + startedAt);
            BwLog.LOG.info("[NeueTrainings] OK verzögerter Aufbau: trotz Void kein Timer/Fehlversuch/Neustart");
            // stop() bumps roundRequest, so the parked STAIRBRIDGE build returns early once it is
            // released and only the LADDER build takes effect.
            stop(); start(Drill.LADDER);
        } else if (stage == 2) {
            if (!debugBlockReleased || !debugReadyAtStart()) {
                // Five seconds after the release without a ready round counts as failure.
                if (debugBlockReleased && System.currentTimeMillis() - debugReleasedAt > 5000)
                    throw new IllegalStateException("Start nach Abbruch: preparing=" + preparingRound
                            + ", drill=" + drill + ", round=" + round + ", result=" + resultAt
                            + ", spawn=" + Arrays.toString(roundSpawn) + ", client=" + mc.field_71439_g.field_70165_t
                            + "/" + mc.field_71439_g.field_70163_u + "/" + mc.field_71439_g.field_70161_v
                            + ", ground=" + mc.field_71439_g.field_70122_E);
                return false;
            }
            if (drill != Drill.LADDER || round != 0 || startedAt != 0 || resultAt != 0)
                throw new IllegalStateException("Abgebrochener Aufbau hat den neuen Drill überschrieben");
            // Phase 8 selects LADDER (8 / 7 = 1) and part 1 (8 % 7), the ladder placement step.
            debugNewDrills(8);
        } else if (stage == 3) {
            if (drill != Drill.LADDER || startedAt == 0 || resultAt != 0)
                throw new IllegalStateException("Neuer Drill nach verzögertem Abbruch nicht spielbar");
            stop(); BwLog.LOG.info("[NeueTrainings] OK Abbruch/Wechsel: alter Aufbau ignoriert, Leiter platziert und Uhr gestartet");
        } else if (drill != Drill.NONE || preparingRound || BOX[0] != Integer.MAX_VALUE) {
            throw new IllegalStateException("Verzögerter Aufbau nach Ende nicht aufgeräumt");
        }
        return true;
    }
    /**
     * Six-part test per drill: phase / 6 picks REPAIR, TOOLRUN, REACTION, SLALOM or DESCENT and
     * phase % 6 the part, namely start, reach the goal without doing the task, check nothing was
     * scored and return, give real input, drive to completion, and check the result and medal.
     * Phase 13, for example, is REACTION part 1.
     */
    public static boolean debugMoreDrills(int phase) {
        Drill d = new Drill[] {Drill.REPAIR, Drill.TOOLRUN, Drill.REACTION, Drill.SLALOM, Drill.DESCENT}[phase / 6];
        int part = phase % 6;
        Minecraft mc = Minecraft.func_71410_x();
        boolean route = d == Drill.SLALOM || d == Drill.DESCENT;
        if (part == 0) {
            VARY.set(false); debugNewRuns = ProgressLog.runs(d.key, 0);
            TrainingHub.start(d.key);
        } else if (part == 1) {
            if (drill != d || startedAt != 0 || TrainingPlatforms.byKey(d.key) == null || targets.isEmpty())
                throw new IllegalStateException(d.key + ": Aufbau fehlt");
            startedAt = System.currentTimeMillis() - 2000;
            server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab()
                    .func_177451_a(mc.field_71439_g.func_110124_au());
                // REACTION gets stone in its target cell, to show that a wrong material scores
                // nothing.
                if (d == Drill.REACTION) sp.field_70170_p.func_180501_a(required.keySet().iterator().next(), Blocks.field_150348_b.func_176223_P(), 2);
                else { BlockPos goal = d == Drill.DESCENT ? targets.get(targets.size() - 1) : new BlockPos(tx, ty, tz);
                    tp(sp, goal.func_177958_n() + 0.5, goal.func_177956_o() + 1, goal.func_177952_p() + 0.5, 0); }});
        } else if (part == 2) {
            // Nothing may have been recorded yet: no result time, no new logged run, and no
            // checkpoint or reaction score.
            if (resultAt != 0 || ProgressLog.runs(d.key, 0) != debugNewRuns
                    || route && score != 0 || d == Drill.REACTION && score != 0)
                throw new IllegalStateException(d.key + ": Unvollständige Übung fälschlich gewertet");
            startedAt = 0;
            server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab()
                    .func_177451_a(mc.field_71439_g.func_110124_au());
                if (d == Drill.REACTION) sp.field_70170_p.func_175698_g(required.keySet().iterator().next());
                // Back to the start; the route drills face yaw -90, along +x, where their course
                // runs.
                tp(sp, bx + 0.5, y0 + 1, bz + 0.5, d == Drill.REACTION ? 0 : -90); });
        } else if (part == 3) {
            // The route drills hold the forward key from here until part 4 releases it.
            if (route) KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true);
            else if (d == Drill.TOOLRUN) {
                mc.field_71442_b.func_180512_c(targets.get(0), EnumFacing.WEST);
                // This part repeats until the client sees the first block gone.
                if (!mc.field_71441_e.func_175623_d(targets.get(0))) return false;
            } else debugPlaceWool(mc, d == Drill.REPAIR ? targets.get(0) : required.keySet().iterator().next(),
                    d == Drill.REPAIR ? EnumFacing.EAST : EnumFacing.NORTH);
        } else if (part == 4) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            if (startedAt == 0 && resultAt == 0) throw new IllegalStateException(d.key + ": Eingabe startet die Uhr nicht");
            if (d == Drill.REACTION) { if (resultAt > 0) return true;
                // Places wool on the next target only after the previous placement has been
                // processed.
                if (score < 12 && !reactionPending && !required.isEmpty()) debugPlaceWool(mc, required.keySet().iterator().next(), EnumFacing.NORTH);
                return false;
            } else if (route) { if (resultAt > 0) return true; BlockPos next = score < targets.size() ? targets.get(score) : new BlockPos(tx, ty, tz);
                server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
                    tp(sp, next.func_177958_n() + 0.5, next.func_177956_o() + 1, next.func_177952_p() + 0.5, -90); });
                return false;
            } else { startedAt = System.currentTimeMillis() - 2000;
                server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
                    for (BlockPos p : targets) sp.field_70170_p.func_180501_a(p, d == Drill.REPAIR
                            ? wool(EnumDyeColor.WHITE) : Blocks.field_150350_a.func_176223_P(), 2);
                    tp(sp, tx + 0.5, ty + 1, tz + 0.5, -90); }); }
        } else {
            // Waits up to six seconds after the clock started for the result to appear.
            if (resultAt == 0 && startedAt > 0 && System.currentTimeMillis() - startedAt < 6000) return false;
            if (resultAt == 0 || ProgressLog.runs(d.key, 0) != debugNewRuns + 1 || TrainingHub.medal(d.key) == 0)
                throw new IllegalStateException(d.key + ": Ergebnis oder Medaille fehlt");
            stop(); BwLog.LOG.info("[NeueTrainings] OK " + d.key
                    + ": unvollständiges Ziel abgelehnt, Eingabe, Ergebnis und Medaille");
        }
        return true;
    }

    /**
     * Places wool through the client's normal click path, by clicking the given face of the
     * neighbour on the opposite side at the centre of that face.
     */
    private static void debugPlaceWool(Minecraft mc, BlockPos place, EnumFacing face) {
        BlockPos support = place.func_177972_a(face.func_176734_d());
        Vec3 hit = new Vec3(support.func_177958_n() + 0.5 + face.func_82601_c() * 0.5, support.func_177956_o() + 0.5,
                support.func_177952_p() + 0.5 + face.func_82599_e() * 0.5);
        if (!mc.field_71442_b.func_178890_a(mc.field_71439_g, mc.field_71441_e, mc.field_71439_g.func_70694_bm(),
                support, face, hit)) throw new IllegalStateException("Wollziel nicht erreichbar: " + place);
    }

    /**
     * Testet die neuen Übungen schrittweise: {@code phase / 7} wählt die Übung, {@code phase % 7} den Teilschritt.
     */
    public static void debugNewDrills(int phase) {
        // For example phase 8 is LADDER (8 / 7 = 1), part 1 (8 % 7).
        Drill d = (new Drill[]{Drill.STAIRBRIDGE, Drill.LADDER, Drill.PRECISION})[phase / 7];
        int part = phase % 7;
        Minecraft mc = Minecraft.func_71410_x();
        if (part == 0) {
            VARY.set(false);
            debugNewRuns = ProgressLog.runs(d.key, 0L);
            TrainingHub.start(d.key);
        } else if (part == 1) {
            if (drill != d || startedAt != 0 || TrainingPlatforms.byKey(d.key) == null)
                throw new IllegalStateException(d.key + ": Start oder Station fehlt");
            // Platzierung über denselben Klickpfad wie ein echter Rechtsklick.
            BlockPos support = d == Drill.STAIRBRIDGE ? new BlockPos(bx + 1, y0, bz)
                    : d == Drill.LADDER ? new BlockPos(bx, y0 + 1, bz + 3)
                    : new BlockPos(bx, y0 + 1, bz + 4);
            // The stair bridge clicks the east face of the start platform edge; the other drills
            // click the north face of the block in front of the wall.
            net.minecraft.util.EnumFacing face = d == Drill.STAIRBRIDGE ? net.minecraft.util.EnumFacing.EAST
                    : net.minecraft.util.EnumFacing.NORTH;
            net.minecraft.util.Vec3 hit = new net.minecraft.util.Vec3(
                    support.func_177958_n() + 0.5 + face.func_82601_c() * 0.5, support.func_177956_o() + 0.5,
                    support.func_177952_p() + 0.5 + face.func_82599_e() * 0.5);
            if (!mc.field_71442_b.func_178890_a(mc.field_71439_g, mc.field_71441_e,
                    mc.field_71439_g.func_70694_bm(), support, face, hit))
                throw new IllegalStateException(d.key + ": Platzierung nicht erreichbar");
        } else if (part == 2) {
            if (startedAt == 0) throw new IllegalStateException(d.key + ": Rechtsklick startet die Uhr nicht");
            // The pause must neither end the run nor record a result; part 3 checks both.
            setPause(true);
        } else if (part == 3) {
            if (!manualPause || resultAt != 0) throw new IllegalStateException(d.key + ": Pause oder vorzeitiges Ergebnis");
            setPause(false);
            // PRECISION targets get stone, which correct() must not count.
            if (d == Drill.PRECISION)
                server().func_152344_a(() -> { for (BlockPos p : targets)
                    server().func_71218_a(0).func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2); });
        } else if (part == 4) {
            if (d == Drill.PRECISION && (correct(mc.field_71441_e) != 0 || resultAt != 0))
                throw new IllegalStateException("Falsches Material zählt beim Präzisionsbau");
            // Back-dates the clock by two seconds so that the finish has a positive time.
            startedAt = System.currentTimeMillis() - 2000;
            server().func_152344_a(() -> {
                net.minecraft.entity.player.EntityPlayerMP sp = server()
                        .func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
                if (d == Drill.PRECISION) { for (BlockPos p : targets)
                    sp.field_70170_p.func_180501_a(p, wool(net.minecraft.item.EnumDyeColor.WHITE), 2); }
                else tp(sp, tx + 0.5, ty + 1, tz + 0.5, sp.field_70177_z);
            });
        } else if (part == 5) {
            // Exactly one more logged run, a result and a gold medal must follow.
            if (ProgressLog.runs(d.key, 0L) != debugNewRuns + 1 || resultAt == 0
                    || TrainingHub.medal(d.key) != 3)
                throw new IllegalStateException(d.key + ": Ergebnis, Verlauf oder Medaille fehlt");
            stop();
        } else if (drill != Drill.NONE || !required.isEmpty() || BOX[0] != Integer.MAX_VALUE) {
            throw new IllegalStateException(d.key + ": Übung nicht aufgeräumt");
        } else BwLog.LOG.info("[NeueTrainings] OK " + d.key
                + ": Platzierung, Uhr, Pause, Ergebnis, Medaille, Aufräumen");
    }

    /**
     * Test helper that fakes a finished task for the running drill on the server thread, for
     * example by teleporting onto the goal, placing the required blocks or removing the bed;
     * drills without a case here are left untouched.
     */
    public static void debugComplete() {
        net.minecraft.server.MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        java.util.UUID id = mc.field_71439_g.func_110124_au();
        Drill d = drill;
        srv.func_152344_a(() -> {
            net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            net.minecraft.world.WorldServer w = srv.func_71218_a(0);
            if (sp == null) return;
            switch (d) {
                // Bridges are moved straight onto the target platform at floor height.
                case STRAIGHT, BACKBRIDGE, DIAGONAL -> tp(sp, tx + 0.5, y0 + 1, tz + 0.5, sp.field_70177_z);
                case PARKOUR -> { if (finish != null)
                    tp(sp, finish.func_177958_n() + 0.5, finish.func_177956_o() + 1, finish.func_177952_p() + 0.5, sp.field_70177_z); }
                case TNT -> tp(sp, tx + 0.5, ty + 1, tz + 0.5, sp.field_70177_z);
                case BOW -> {
                    // Bow: spawns three arrows above the target flying along z and also damages it
                    // directly, then logs after 1.5 s, from a helper thread, whether the target
                    // was replaced and how many stands and dropped items remain nearby.
                    net.minecraft.entity.Entity t = w.func_73045_a(targetId);
                    if (t == null) break;
                    for (int i = 0; i < 3; i++) {
                        net.minecraft.entity.projectile.EntityArrow ar =
                                new net.minecraft.entity.projectile.EntityArrow(w, sp, 2f);
                        ar.func_70107_b(t.field_70165_t, t.field_70163_u + 1.2, t.field_70161_v - 2.5);
                        ar.field_70159_w = 0; ar.field_70181_x = 0; ar.field_70179_y = 1.5;
                        w.func_72838_d(ar);
                    }
                    boolean broke = t.func_70097_a(net.minecraft.util.DamageSource
                            .func_76353_a(new net.minecraft.entity.projectile.EntityArrow(w, sp, 1f), sp), 6f)
                            && t.field_70128_L;
                    String res = !t.field_70128_L && !broke ? "heil" : "KAPUTT";
                    BwLog.LOG.info("[BowTest] direkter Treffer, Ziel " + res);
                    int id0 = targetId;
                    new Thread(() -> {
                        try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
                        srv.func_152344_a(() -> {
                            net.minecraft.entity.Entity old = w.func_73045_a(id0);
                            int stands = w.func_72872_a(net.minecraft.entity.item.EntityArmorStand.class,
                                    new net.minecraft.util.AxisAlignedBB(bx - 40, y0 - 5, bz - 40, bx + 40, y0 + 10, bz + 40)).size();
                            BwLog.LOG.info("[BowTest] Treffer: " + score + ", altes Ziel "
                                    + (old == null || old.field_70128_L ? "ersetzt" : "noch da")
                                    + ", Rüstungsständer: " + stands
                                    + ", Items am Boden: " + w.func_72872_a(net.minecraft.entity.item.EntityItem.class,
                                    new net.minecraft.util.AxisAlignedBB(bx - 40, y0 - 5, bz - 40, bx + 40, y0 + 10, bz + 40)).size());
                        });
                    }, "bowtest").start();
                }
                // Block-in: a wrong wool first, then the correct material at every target in a
                // later task, so the overlay and correct() see the wrong state before the right
                // one.
                case BLOCKIN -> {
                    // Zuerst falsches Material setzen, danach den Soll-Stand.
                    w.func_180501_a(targets.get(0), wool(net.minecraft.item.EnumDyeColor.RED), 2);
                    srv.func_152344_a(() -> { for (BlockPos p : targets) {
                        BedDefenses.Mat m = required.get(p);
                        w.func_180501_a(p, m == null ? wool(net.minecraft.item.EnumDyeColor.RED)
                                : blockOf(m).func_176223_P(), 2); } });
                }
                case BEDBREAK -> {
                    // Ziel und beide Bettblöcke entfernen.
                    w.func_175698_g(targets.get(0));
                    w.func_180501_a(new BlockPos(bx, y0 + 1, bz), Blocks.field_150350_a.func_176223_P(), 2);
                    w.func_180501_a(new BlockPos(bx + hdx, y0 + 1, bz + hdz),
                            Blocks.field_150350_a.func_176223_P(), 2);
                }
                case TRAP -> {
                    w.func_175698_g(targets.get(0));
                    tp(sp, bx + trapR + 2.5, y0 + 1, bz + 0.5, sp.field_70177_z);
                }
                case SELFBLOCK -> {
                    if (SB_MODE.index() == 0) {
                        // Auf die Verteidigung über dem Bett stellen.
                        int top = y0 + 1 + variant.layers.length + 1;
                        tp(sp, bx + 0.5, top, bz + 0.5, sp.field_70177_z);
                        BlockPos f0 = new BlockPos(bx, top, bz);
                        // A helper thread waits and then queues the enclosure and, later, the bed
                        // removal onto the server, so they land on separate ticks after the
                        // teleport.
                        new Thread(() -> {
                            try {
                                Thread.sleep(400);
                                // Spieler rundum und oben einbauen.
                                srv.func_152344_a(() -> { for (BlockPos q : new BlockPos[]{
                                        f0.func_177978_c(), f0.func_177968_d(), f0.func_177974_f(), f0.func_177976_e(),
                                        f0.func_177984_a().func_177978_c(), f0.func_177984_a().func_177968_d(),
                                        f0.func_177984_a().func_177974_f(), f0.func_177984_a().func_177976_e(),
                                        f0.func_177981_b(2)}) w.func_180501_a(q,
                                        wool(net.minecraft.item.EnumDyeColor.LIME), 2); });
                                Thread.sleep(600);
                                // Danach das Bett entfernen.
                                srv.func_152344_a(() -> {
                                    w.func_180501_a(new BlockPos(bx, y0 + 1, bz), Blocks.field_150350_a.func_176223_P(), 2);
                                    w.func_180501_a(new BlockPos(bx + hdx, y0 + 1, bz + hdz),
                                            Blocks.field_150350_a.func_176223_P(), 2);
                                });
                            } catch (InterruptedException ignored) { }
                        }, "blockintest").start();
                    } else {
                        // Nur einbauen: erst eine Seite, dann den Rest.
                        BlockPos f = new BlockPos(sp.field_70165_t, sp.field_70163_u + 0.2, sp.field_70161_v);
                        // Build-only mode: one side first, then the other eight cells in a later
                        // task.
                        w.func_180501_a(f.func_177978_c(), wool(net.minecraft.item.EnumDyeColor.WHITE), 2);
                        srv.func_152344_a(() -> { for (BlockPos q : new BlockPos[]{
                                f.func_177968_d(), f.func_177974_f(), f.func_177976_e(),
                                f.func_177984_a().func_177978_c(), f.func_177984_a().func_177968_d(),
                                f.func_177984_a().func_177974_f(), f.func_177984_a().func_177976_e(),
                                f.func_177981_b(2)}) w.func_180501_a(q,
                                wool(net.minecraft.item.EnumDyeColor.WHITE), 2); });
                    }
                }
                default -> { }
            }
        });
        // Back-dates the clock by four seconds for the drills whose goal only needs the teleport.
        if (d == Drill.DIAGONAL || d == Drill.PARKOUR || d == Drill.BACKBRIDGE || d == Drill.STRAIGHT)
            startedAt = System.currentTimeMillis() - 4000;
    }

    /** Setzt die Bettvariante und meldet, wie viele Varianten verschieden heißen. */
    public static void debugBed(int variantNr) {
        VARIANT.set((double) variantNr);
        Set<String> names = new HashSet<>();
        // Keeps each name from its first colon on, so variants that differ only before it count
        // once.
        for (BedDefenses.Variant v : BedDefenses.ALL)
            names.add(v.name().substring(v.name().indexOf(':')));
        BwLog.LOG.info("[BedTest] Varianten: " + BedDefenses.ALL.size() + ", verschieden: " + names.size()
                + ", Beispiel: " + BedDefenses.get(variantNr < 1 ? 1 : variantNr).name());
    }

    /** Listet die Werkzeuge im Inventar; mit {@code sort} werden sie neu verteilt. */
    public static void debugSort(boolean sort) {
        net.minecraft.server.MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        java.util.UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            StringBuilder sb = new StringBuilder();
            // Lists which of the 36 inventory slots hold an item with a tool key.
            for (int s = 0; s < 36; s++) {
                String k = keyOf(sp.field_71071_by.func_70301_a(s));
                if (k != null) sb.append(k).append('@').append(s).append(' ');
            }
            BwLog.LOG.info("[BedTest] Werkzeuge: " + sb + "| Layout: " + LAYOUT.get());
            if (sort) {
                // Empties every slot, puts shears, pick and axe into hotbar slots 0 to 2, and
                // syncs the container.
                for (int s = 0; s < 36; s++) sp.field_71071_by.func_70299_a(s, null);
                give(sp, 0, tool("shears"));
                give(sp, 1, tool("pick"));
                give(sp, 2, tool("axe"));
                sp.field_71069_bz.func_75142_b();
            }
        });
    }

    /** Setzt eine Steinsäule neben den Spieler als Hindernis. */
    public static void debugObstacle() {
        net.minecraft.server.MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        // Two blocks along x and one along z from the player's block; the column always spans y 96
        // to 106, whatever the floor height.
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t) + 2;
        int z = (int) Math.floor(mc.field_71439_g.field_70161_v) + 1;
        srv.func_152344_a(() -> {
            net.minecraft.world.WorldServer w = srv.func_71218_a(0);
            for (int y = 96; y <= 106; y++) w.func_175656_a(new BlockPos(x, y, z), Blocks.field_150348_b.func_176223_P());
        });
    }

    /** Schaltet die Pause und meldet die verbleibende Bogen-Zeit. */
    public static void debugPause(boolean on) {
        if (on != manualPause) setPause(on);
        // Remaining time with one decimal: 12345 ms / 100 = 123, then / 10.0 = 12.3 s.
        BwLog.LOG.info("[PauseTest] Pause " + on + ", Bogen-Zeit übrig: "
                + (endsAt - System.currentTimeMillis()) / 100 / 10.0 + " s, Y " + y0);
    }

    /** Bereits abgebaute Blöcke; taucht einer wieder auf, zählt er in digBack. */
    private static final java.util.List<BlockPos> DUG = new java.util.ArrayList<>();
    /**
     * Sets TIER and HASTE by option index and resets the digging state for a fresh measurement.
     */
    public static void debugTier(int tier, int haste) {
        TIER.set(TIER.options[tier]);
        HASTE.set(HASTE.options[haste]);
        digQueue = null;
        digging = null;
        digDone = 0;
        digBack = 0;
        DUG.clear();
    }

    /** Baut einen Tick lang ab; liefert das Ergebnis, sobald kein Block mehr in Reichweite ist. */
    public static String debugDigTick() {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.world.World cw = mc.field_71441_e;
        // Built once: the targets sorted by distance from the player at defense height, with the
        // bed foot appended last.
        if (digQueue == null) {
            // Nächster zuerst, das Bett zuletzt.
            digQueue = new java.util.ArrayList<>(targets);
            double px = mc.field_71439_g.field_70165_t, pz = mc.field_71439_g.field_70161_v;
            digQueue.sort((p1, p2) -> Double.compare(p1.func_177957_d(px, y0 + 2, pz),
                    p2.func_177957_d(px, y0 + 2, pz)));
            digQueue.add(new BlockPos(bx, y0 + 1, bz));
        }
        // A dug block that is solid again on the client counts as came back and leaves DUG.
        for (java.util.Iterator<BlockPos> it = DUG.iterator(); it.hasNext(); )
            if (!cw.func_175623_d(it.next())) { digBack++; it.remove(); }
        // The current block ends when it is air or after 300 ticks; only air counts as dug.
        if (digging != null && (cw.func_175623_d(digging) || digTicks > 300)) {
            if (cw.func_175623_d(digging)) DUG.add(digging);
            digging = null; digDone++;
        }
        // Picks the first remaining solid block within 4.5 blocks of the eyes, 20.25 being 4.5
        // squared; with none left it returns the summary.
        if (digging == null) {
            // Nur Blöcke in Reichweite (4,5 Blöcke).
            net.minecraft.util.Vec3 eye = mc.field_71439_g.func_174824_e(1f);
            BlockPos next = null;
            for (BlockPos q : digQueue)
                if (!cw.func_175623_d(q) && eye.func_72436_e(new net.minecraft.util.Vec3(
                        q.func_177958_n() + 0.5, q.func_177956_o() + 0.5, q.func_177952_p() + 0.5)) <= 20.25) {
                    next = q; break;
                }
            if (next == null) return digDone + " (wieder aufgetaucht: " + digBack + ")";
            digQueue.remove(next);
            digging = next;
            net.minecraft.block.Block b = cw.func_180495_p(digging).func_177230_c();
            int best = 0; float bestV = -1f;
            // Chooses the hotbar slot with the highest dig speed against this block; an empty slot
            // counts as speed 1.
            for (int s = 0; s < 9; s++) {
                net.minecraft.item.ItemStack st = mc.field_71439_g.field_71071_by.func_70301_a(s);
                float v = st == null ? 1f : st.func_150997_a(b);
                if (v > bestV) { bestV = v; best = s; }
            }
            mc.field_71439_g.field_71071_by.field_70461_c = best;
            // The first tick clicks the block; later ticks keep damaging it and swing the arm.
            mc.field_71442_b.func_180511_b(digging, net.minecraft.util.EnumFacing.UP);
            digTicks = 0;
            return null;
        }
        mc.field_71442_b.func_180512_c(digging, net.minecraft.util.EnumFacing.UP);
        mc.field_71439_g.func_71038_i();
        digTicks++;
        return null;
    }

    /**
     * Button id of the stop button added to the game menu.
     */
    private static final int STOP_BUTTON = 31517;

    /**
     * Compares client and server blocks in a 19 × 19 area from the floor up seven blocks: client
     * air over a server block counts as invisible but there, any other mismatch as visible but
     * gone, and examples are listed until about 300 characters.
     */
    public static String debugCompare() {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null) return "kein Server";
        WorldServer sw = srv.func_71218_a(0);
        int ghostClient = 0, ghostServer = 0, checked = 0;
        StringBuilder ex = new StringBuilder();
        for (int x = bx - 9; x <= bx + 9; x++)
        for (int z = bz - 9; z <= bz + 9; z++)
        for (int y = y0; y <= y0 + 7; y++) {
            BlockPos q = new BlockPos(x, y, z);
            Block c = mc.field_71441_e.func_180495_p(q).func_177230_c();
            Block s = sw.func_180495_p(q).func_177230_c();
            checked++;
            if (c == s) continue;
            if (c == Blocks.field_150350_a) { ghostServer++; }
            else { ghostClient++; }
            if (ex.length() < 300) ex.append(q.func_177958_n() - bx).append('/').append(q.func_177956_o() - y0).append('/')
                    .append(q.func_177952_p() - bz).append(" client=").append(c.func_149732_F())
                    .append(" server=").append(s.func_149732_F()).append("; ");
        }
        return "gepr\u00fcft " + checked + ", unsichtbar-aber-da " + ghostServer + ", sichtbar-aber-weg " + ghostClient
                + (ex.length() > 0 ? " | " + ex : "");
    }

    /**
     * Starts a drill from the client thread: resets counters at once, marks the round as preparing
     * and queues the build on the server thread, which does nothing if a newer start, doAgain or
     * stop has bumped roundRequest in between.
     */
    static void start(Drill d) {
        // No drill may start while a learning activity runs.
        if (ActiveLearning.active()) {
            say(Lang.tr("Beende zuerst deine laufende Lernübung.",
                "End your current learning activity first."));
            return;
        }
        HotbarMemory.module(d.name().toLowerCase());
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        // Closes any open screen first.
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) {
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(new ChatComponentText("\u00A7c[Training] Nur im Einzelspieler verf\u00fcgbar."));
            return;
        }
        // A running arena is stopped, so the two never build at the same time.
        if (TrainingArena.running()) TrainingArena.debugStart(-1);
        UUID id = mc.field_71439_g.func_110124_au();
        // Captured before drill is overwritten: only the first start stores the previous game mode
        // and picks a zone, so switching drills reuses the same origin.
        final boolean fresh = drill == Drill.NONE;
        final int request = ++roundRequest;
        preparingRound = true;
        roundSpawn = null;
        drill = d;
        ATTEMPTS.reset();
        PROGRESSION.reset();
        techniqueRetryUntil = 0;
        round = 0; shots = 0; tries = 0; score = 0; status = "";
        resultAt = 0; startedAt = 0; endsAt = 0; airborne = false; landedAt = 0;
        scheduleRound(srv, () -> {
            if (request != roundRequest) return;
            // A learning activity started in the meantime cancels the build.
            if (ActiveLearning.active()) { preparingRound = false; drill = Drill.NONE; return; }
            try {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp == null) { preparingRound = false; drill = Drill.NONE; return; }
                WorldServer w = (WorldServer) sp.field_70170_p;
                clear(w);
                if (fresh) {
                    previousMode = sp.field_71134_c.func_73081_b();
                    // The origin comes from TrainingWorld's drill zone near the player's block.
                    int[] at = TrainingWorld.zone(TrainingWorld.DRILLS, (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
                    bx = at[0]; bz = at[1];
                }
                // The floor starts at the arena height setting; freeHeight may move it up in steps
                // of 6 if the footprint is blocked, and a message reports the new height.
                y0 = (int) TrainingArena.HEIGHT.value();
                int[] fp = footprint(d);
                int fy = freeHeight(w, bx - fp[0], bz - fp[0], bx + fp[0], bz + fp[0], fp[1], fp[2], y0);
                if (fy > 0 && fy != y0) {
                    final int moved = fy;
                    // Chat runs on the client thread, so the message is queued there.
                    Minecraft.func_71410_x().func_152344_a(() -> say(
                            "Dort war etwas im Weg \u2013 die Übung ist auf Y " + moved + " gerückt."));
                }
                if (fy > 0) y0 = fy;
                // A duel seeds RNG and the parkour with its shared seed, so both players get the
                // same layout.
                if (DrillDuel.active()) { RNG.setSeed(DrillDuel.seed()); parkourSeed = DrillDuel.seed(); }
                else parkourSeed = RNG.nextLong();
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                prepareRound(sp, w, d, request);
            } catch (RuntimeException error) {
                failedPreparation(request, error);
            }
        });
    }

    static void startAcademy(Drill drill) { start(drill); }

    static boolean academyRunning(Drill expected) { return drill == expected && !preparingRound; }

    static void stopForTest() { stop(); }

    /**
     * Test helper: hashes every non-air block in a 91 × 91 × 17 box around the origin with its
     * relative position and state id, waiting up to five seconds for the server; returns ? if the
     * task did not finish in time.
     */
    public static String debugFingerprint() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return "kein Server";
        AtomicReference<String> out = new AtomicReference<>("?");
        CountDownLatch done = new CountDownLatch(1);
        srv.func_152344_a(() -> {
            WorldServer w = srv.func_71218_a(0);
            long h = 17L; int n = 0;
            for (int x = bx - 45; x <= bx + 45; x++)
            for (int z = bz - 45; z <= bz + 45; z++)
            for (int y = y0 - 2; y <= y0 + 14; y++) {
                IBlockState st = w.func_180495_p(new BlockPos(x, y, z));
                if (st.func_177230_c() == Blocks.field_150350_a) continue;
                n++; h = h * 31L + (x - bx) * 7L + (z - bz) * 13L + (y - y0) * 17L + Block.func_176210_f(st);
            }
            out.set(n + " Blöcke, Hash " + h);
            done.countDown();
        });
        try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        return out.get();
    }

    static void stop() {
        // Tells the academy first, while drill still names the drill being stopped.
        AcademyPractice.onTrainerStopped(drill.key);
        // Bumping roundRequest invalidates any build still queued.
        roundRequest++; preparingRound = false; roundSpawn = null; WarmUp.cancel();
        if (manualPause) setPause(false);
        // Cleared on the calling thread so the overlay disappears at once.
        required = Collections.emptyMap();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv != null && mc.field_71439_g != null) {
            UUID id = mc.field_71439_g.func_110124_au();
            // World work happens on the server thread: clear the build, empty the inventory,
            // remove haste, move the player to the hub or onto the ground at the origin, restore
            // the game mode and sync.
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                // The drill stands in the player's world, where start() built it.
                WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
                clear(w);
                if (sp != null) {
                    sp.field_71071_by.func_174888_l();
                    haste(sp, false);
                    if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
                    else {
                        // Top non-air block in the origin column, so the player lands on the
                        // ground below the course.
                        BlockPos ground = w.func_175672_r(new BlockPos(bx, 0, bz));
                        tp(sp, bx + 0.5, ground.func_177956_o() + 0.1, bz + 0.5, sp.field_70177_z);
                    }
                    if (previousMode != null) sp.func_71033_a(previousMode);
                    sp.field_71069_bz.func_75142_b();
                }
                previousMode = null;
            });
        }
        // Set before the server task runs, so handlers that check drill stop acting immediately.
        drill = Drill.NONE;
    }

    /**
     * Runs on the server thread: builds the round and then, only if this request is still current,
     * sets the grace period and bow end, snapshots the result key and spawn, and clears
     * preparingRound last so the client tick only ever sees a complete round.
     */
    private static void prepareRound(EntityPlayerMP sp, WorldServer w, Drill d, int request) {
        round(sp, w, d);
        if (request != roundRequest) return;
        long now = System.currentTimeMillis();
        // MLG drops the player at once, so its grace period is 300 ms instead of 1.5 s.
        graceUntil = now + (d == Drill.MLG ? 300 : 1500);
        // start() zeroes endsAt, so the bow limit is set once per run and counts from the end of
        // the first grace period.
        if (d == Drill.BOW && endsAt == 0) endsAt = graceUntil + (long) (BOW_T.value() * 1000);
        roundResultKey = bestKey(); roundResultTimed = timed();
        roundSpawn = new double[] { sp.field_70165_t, sp.field_70163_u, sp.field_70161_v };
        preparingRound = false;
    }

    // While a debug hold is active, builds are queued instead of run on the server thread.
    private static void scheduleRound(MinecraftServer srv, Runnable build) {
        // While debugBuildAt lies in the future, the build is parked under the list lock instead
        // of being queued on the server.
        if (System.currentTimeMillis() < debugBuildAt) synchronized (DEBUG_BUILDS) { DEBUG_BUILDS.add(build); }
        else srv.func_152344_a(build);
    }

    /**
     * Logs the error, then on the client thread stops the drill and tells the player, but only if
     * this request is still current.
     */
    private static void failedPreparation(int request, RuntimeException error) {
        BwLog.LOG.error("Trainings-Übung konnte nicht aufgebaut werden", error);
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (request != roundRequest) return;
            stop();
            say(Lang.tr("Übung konnte nicht aufgebaut werden. Bitte erneut starten.",
                "Could not prepare the drill. Please start it again."));
        });
    }

    /** Resets the round state, clears the area, builds the drill and hands out its material. */
    private static void round(EntityPlayerMP sp, WorldServer w, Drill d) {

        // Resets the evidence with 4 for MLG, 48 for TNT and FIREBALL and 0 otherwise, the same
        // numbers the goal checks pass to has(); the last argument is true exactly for these three
        // landing drills.
        PROOF.reset(
            d == Drill.MLG ? 4 : d == Drill.TNT || d == Drill.FIREBALL ? 48 : 0,
            0,
            d == Drill.MLG || d == Drill.TNT || d == Drill.FIREBALL
        );
        waterTouched = false;
        bedMined = false;
        pearlLanded = false;
        OWN_PLACED.clear();
        OWN_BROKEN.clear();
        LADDER_LEVELS.clear();
        parkourStep = 0;
        parkourAir = false;
        // Saves where the player sorted the tools in the previous round before the inventory is
        // wiped.
        if(drill == Drill.BEDBREAK) saveLayout(sp);

        clear(w);

        List<BlockPos> tg = new ArrayList<>();

        // Empties the inventory and restores full health and 20 / 20 food.
        sp.field_71071_by.func_174888_l();
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_71024_bL().func_75122_a(20, 20.0F);
        sp.func_70066_B();
        // Haste only for the mining drills; for the others it is removed.
        haste(sp, d == Drill.BEDBREAK || d == Drill.TRAP || d == Drill.SELFBLOCK);
        hurt = false;
        required = Collections.emptyMap();
        reactionPending = false;
        // These drills use score as a per-round counter; MLG, TNT and FIREBALL keep theirs across
        // rounds as a running count of successes.
        if(d == Drill.REPAIR || d == Drill.TOOLRUN || d == Drill.REACTION
                || d == Drill.SLALOM || d == Drill.DESCENT) score = 0;
        // Variation is off while the skill assessment builds and on during a duel.
        boolean vary = !SkillAssessment.building() && (VARY.on() || DrillDuel.active());
        int y = y0;

        switch(d) {

            case TOWER: {

                // cur picks the height: for TOWER_H 20 with variation it is 10 + nextInt(11), i.e.
                // 10 to 20; without variation it is the slider value.
                int max = (int)TOWER_H.value();

                cur = courseSize(max, 10, 5, vary ? (10 + RNG.nextInt(Math.max(1, max - 9))) : max);
                set(w, new BlockPos(bx, y, bz), clay(EnumDyeColor.LIME));

                // The gold target sits beside the top; its side varies per round.
                int[][] sides = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
                int[] s = sides[vary ? RNG.nextInt(4) : 0];

                set(w, new BlockPos(bx + s[0], y + 1 + cur, bz + s[1]), Blocks.field_150340_R.func_176223_P());
                // The clear box must reach above the top of the tower.
                grow(bx, y + cur + 4, bz);
                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64,
                    (vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE).func_176765_a()));
                // Varied rounds face one of the four quarter turns.
                tp(sp, bx + 0.5, y + 1, bz + 0.5, vary ? RNG.nextInt(4) * 90.0F : 0.0F);
                // The side offsets are ±2 on one axis, so halving them gives the unit guide
                // direction.
                gux = s[0] / 2.0; guz = s[1] / 2.0;
                DrillGhosts.prepare("tower" + cur);
                break;
            }

            case MLG: {

                // Radius 1 to 4 and an offset of -3 to 3 on each axis, so the landing spot is not
                // always straight below the player.
                int r = vary ? (1 + RNG.nextInt(4)) : 4;   // platform radius
                int ox = vary ? (RNG.nextInt(7) - 3) : 0;  // platform offset
                int oz = vary ? (RNG.nextInt(7) - 3) : 0;

                IBlockState[] floors = {
                    Blocks.field_150348_b.func_176223_P(),    // stone
                    wool(EnumDyeColor.WHITE),
                    Blocks.field_150344_f.func_176223_P(),    // oak planks
                    clay(EnumDyeColor.GRAY),
                    Blocks.field_150377_bs.func_176223_P()    // end stone
                };

                platform(w, bx + ox, bz + oz, r, floors[vary ? RNG.nextInt(floors.length) : 0]);
                // Fall height 12 + nextInt(MLG_H − 11); with 26 that is 12 to 26. RNG is drawn
                // here even without variation.
                int h = courseSize((int)MLG_H.value(), 12, 2, 12 + RNG.nextInt(Math.max(1, (int)MLG_H.value() - 11)));
                // Optionally a random hotbar slot 0 to 8, so the player first has to find the
                // bucket.
                give(sp, MLG_SLOT.on() ? RNG.nextInt(9) : 0, new ItemStack(Items.field_151131_as));
                grow(bx, y + h + 2, bz);
                // The player starts h blocks above the platform.
                tp(sp, bx + 0.5, y + 1 + h, bz + 0.5, sp.field_70177_z);
                break;
            }

            case DIAGONAL: {

                int sx = vary && RNG.nextBoolean() ? -1 : 1;
                int sz = vary && RNG.nextBoolean() ? -1 : 1;
                // Length is scaled by 0.75 to 1.25 when varied; k is the offset per axis and cur
                // the walked length rounded to 5. Unvaried 30 gives k = round(30 / √2) = 21 and
                // cur = round(21 × √2 / 5) × 5 = 30.
                double len = courseSize((int)diagonalLength(), 10, 5, (int)Math.round(diagonalLength() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                int k = Math.max(6, (int)Math.round(len / Math.sqrt(2)));
                cur = Math.max(10, (int)Math.round(k * Math.sqrt(2) / 5.0) * 5);
                platform(w, bx, bz, 2, wool(EnumDyeColor.LIME));
                // The target lies k blocks out on both axes, in the drawn quadrant.
                tx = bx + sx * k;
                tz = bz + sz * k;
                platform(w, tx, tz, 2, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                // Facing along the diagonal toward the target.
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(sx, sz));
                gux = sx / Math.sqrt(2); guz = sz / Math.sqrt(2);
                if(!SkillAssessment.building()) DrillGhosts.prepare("diag" + cur);
                break;
            }

            case BACKBRIDGE: {

                // One of the four axis directions, the first one when not varied.
                int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] dir = dirs[vary ? RNG.nextInt(4) : 0];

                bdx = dir[0];
                bdz = dir[1];
                double blen = courseSize((int)BACK_LEN.value(), 10, 5, (int)Math.round(BACK_LEN.value() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                // Rounded to a multiple of 5 and at least 10; e.g. 23 becomes round(4.6) × 5 = 25.
                cur = Math.max(10, (int)Math.round(blen / 5.0) * 5);
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                // The target platform centre lies cur + 2 blocks along the direction, e.g. 27
                // blocks for cur 25.
                tx = bx + bdx * (cur + 2);
                tz = bz + bdz * (cur + 2);
                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor teamb = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, teamb.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, teamb.func_176765_a()));
                // The forward and backward counters start from zero each round.
                lookTicks = 0;
                forwardTicks = 0;
                // The player starts facing away from the destination.
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(-bdx, -bdz));
                gux = bdx;
                guz = bdz;
                DrillGhosts.prepare("back" + cur);
                break;
            }

            case STRAIGHT: {

                int[][] fdirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] fdir = fdirs[vary ? RNG.nextInt(4) : 0];

                bdx = fdir[0];
                bdz = fdir[1];
                // Same length rule as the back bridge.
                double flen = courseSize((int)straightLength(), 10, 5, (int)Math.round(straightLength() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                cur = Math.max(10, (int)Math.round(flen / 5.0) * 5);
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                tx = bx + bdx * (cur + 2);
                tz = bz + bdz * (cur + 2);
                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor fteam = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, fteam.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, fteam.func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(bdx, bdz));
                gux = bdx;
                guz = bdz;
                if(!SkillAssessment.building()) DrillGhosts.prepare("straight" + cur);
                break;
            }

            case STAIRBRIDGE: {

                // The destination sits higher: the bridge has to climb.
                int[][] sdirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] sdir = sdirs[vary ? RNG.nextInt(sdirs.length) : 0];
                // The realistic value is the slider itself, so only the learning progression
                // changes the distance.
                cur = courseSize((int)STAIR_LEN.value(), 12, 4, (int)STAIR_LEN.value());

                tx = bx + sdir[0] * (cur + 2);
                tz = bz + sdir[1] * (cur + 2);
                // The climb is half the distance: 16 blocks out means 8 up.
                ty = y + cur / 2;

                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                // The gold platform sits at ty, so the bridge has to rise to it.
                platform(w, tx, ty, tz, 1, Blocks.field_150340_R.func_176223_P());

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(sdir[0], sdir[1]));
                break;
            }

            case LADDER:

                // The wall stands three blocks in front of the start along +z and is cur blocks
                // high.
                cur = (int)LADDER_H.value();
                tx = bx; tz = bz + 3; ty = y + cur;   // destination on top of the wall

                platform(w, bx, bz, 2, wool(EnumDyeColor.LIME));

                // The wall: three blocks wide, topped by a row of gold.
                for(int dy = 1; dy <= cur; dy++) for(int dx = -1; dx <= 1; dx++) {

                    set(w, new BlockPos(tx + dx, y + dy, tz), Blocks.field_150417_aV.func_176223_P());
                }
                for(int dx = -1; dx <= 1; dx++) set(w, new BlockPos(tx + dx, ty, tz), Blocks.field_150340_R.func_176223_P());

                give(sp, 0, new ItemStack(Blocks.field_150468_ap, 64));
                // Yaw 0 faces +z, toward the wall.
                tp(sp, bx + 0.5, y + 1, bz + 1.5, 0.0F);
                break;

            case REPAIR: {

                // A row of holes to close as fast as possible.
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();

                // x runs from 2 to 27; holes at 4, 8, 12, 16, 20 and 24 become the six targets and
                // every other spot a solid row block.
                for(int x = 2; x <= 27; x++) {

                    BlockPos p = new BlockPos(bx + x, y, bz);

                    // Most of the row is intact; every fourth spot is a hole.
                    if(x % 4 == 0) {

                        tg.add(p);
                        req.put(p, BedDefenses.Mat.WOOL);
                        // Holes stay air, so grow() adds them to the clear box directly.
                        grow(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
                    }
                    else set(w, p, Blocks.field_150417_aV.func_176223_P());
                }
                required = req;

                tx = bx + 29; tz = bz; ty = y;               // destination at the row's end

                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());
                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64));
                give(sp, 1, new ItemStack(Items.field_151097_aZ));
                // Yaw -90 faces +x, along the row.
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);   // turned toward the row
                break;
            }

            case TOOLRUN:
            case SLALOM: {

                // Six gates of bedrock along a lane. The tool run blocks each gate's
                // middle with wool, planks or end stone; the slalom leaves a side gap
                // with a marked floor block.
                boolean square = d == Drill.TOOLRUN;
                // TOOLRUN uses a lane three blocks wide, SLALOM one nine wide.
                int half = square ? 1 : 4;
                for(int x = -1; x <= 30; x++) for(int z = -half; z <= half; z++)
                    set(w, new BlockPos(bx + x, y, bz + z), Blocks.field_150417_aV.func_176223_P());
                for(int gate = 1; gate <= 6; gate++) {
                    // Gates at x = 4, 8, …, 24.
                    int x = gate * 4;
                    // Slalom openings alternate between z = +2 and -2; the tool run uses the
                    // centre.
                    int gap = square ? 0 : (gate % 2 == 0 ? -2 : 2);
                    for(int z = -half; z <= half; z++) for(int h = 1; h <= 3; h++) {
                        if(z != gap) set(w, new BlockPos(bx + x, y + h, bz + z), Blocks.field_150357_h.func_176223_P());
                        else if(square && h <= 2) {
                            BlockPos p = new BlockPos(bx + x, y + h, bz);
                            // Wool for gates 1 and 4, planks for 2 and 5, end stone for 3 and 6,
                            // two blocks high each, which makes 12 targets.
                            IBlockState mat = gate % 3 == 1 ? wool(EnumDyeColor.WHITE)
                                : gate % 3 == 2 ? Blocks.field_150344_f.func_176223_P() : Blocks.field_150377_bs.func_176223_P();
                            set(w, p, mat); tg.add(p);
                        }
                    }
                    // The floor block in the opening becomes a checkpoint, one per gate.
                    if(!square) {
                        BlockPos p = new BlockPos(bx + x, y, bz + gap);
                        set(w, p, wool(EnumDyeColor.CYAN)); tg.add(p);
                    }
                }
                // Gold at the lane's end.
                tx = bx + 29; tz = bz; ty = y;
                set(w, new BlockPos(tx, y, tz), Blocks.field_150340_R.func_176223_P());
                if(square) {
                    give(sp, 0, new ItemStack(Items.field_151097_aZ)); // shears — wool
                    give(sp, 1, new ItemStack(Items.field_151036_c));  // axe — planks
                    give(sp, 2, new ItemStack(Items.field_151035_b));  // pickaxe — end stone
                }
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);
                break;
            }

            case DESCENT: {

                // Six steps, each two lower and offset sideways; the last one is gold.
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                for(int i = 1; i <= 6; i++) {

                    // Step i lies 4i blocks along x, 2i blocks down and one block to alternating
                    // sides; the sixth, 12 blocks down, is gold.
                    BlockPos p = new BlockPos(bx + i * 4, y - i * 2, bz + (i % 2 == 0 ? -1 : 1));

                    set(w, p, i == 6 ? Blocks.field_150340_R.func_176223_P() : wool(EnumDyeColor.CYAN));
                    tg.add(p);
                }

                // Lowest level, used as the fall limit in onTick.
                ty = y - 12;
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);
                // A second position packet sets the pitch to 35 so the player looks down the
                // chain.
                sp.field_71135_a.func_147364_a(bx + 0.5, y + 1, bz + 0.5, -90.0F, 35.0F);   // look down the chain
                break;
            }

            case PEARL: {

                // A platform as start; the target lies at a random angle, distance and height
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));

                // Angle within ±60° when varied and ±40° otherwise, measured from +z.
                double a = Math.toRadians(RNG.nextDouble() * (vary ? 120 : 80) - (vary ? 60 : 40));
                double dist = courseSize((int)PEARL_D.value(), 12, 2, (int)Math.round(PEARL_D.value() * (vary ? (0.7 + RNG.nextDouble() * 0.6) : 1.0)));

                cur = (int)Math.round(dist);
                // With a = 0 and dist 22 the target is 22 blocks along +z.
                tx = bx + (int)Math.round(Math.sin(a) * dist);
                tz = bz + (int)Math.round(Math.cos(a) * dist);
                ty = y + (vary ? (RNG.nextInt(7) - 3) : 0);

                // A radius-2 ring, a radius-1 ring and the centre match the 1, 2 and 3 points of
                // pearlPoints, which uses the larger axis offset.
                platform(w, tx, ty, tz, 2, wool(EnumDyeColor.WHITE));
                platform(w, tx, ty, tz, 1, wool(EnumDyeColor.YELLOW));
                set(w, new BlockPos(tx, ty, tz), Blocks.field_150340_R.func_176223_P());
                give(sp, 0, new ItemStack(Items.field_151079_bi, 16));
                // Matches the stack given, so the first throw shows up as a drop below 16.
                pearlsBefore = 16;
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(tx - bx, tz - bz));
                break;
            }

            case BOW: {

                platform(w, bx, bz, 2, clay(EnumDyeColor.GRAY));
                ItemStack bow = new ItemStack(Items.field_151031_f);

                bow.func_77966_a(Enchantment.field_77342_w, 1);   // infinity
                give(sp, 0, bow);
                // Slot 9 is the first main-inventory slot.
                give(sp, 9, new ItemStack(Items.field_151032_g)); // one arrow
                placeBowTarget(w);
                tp(sp, bx + 0.5, y + 1, bz + 0.5, 0.0F);
                break;
            }

            case PARKOUR:

                // Only varied rounds draw a new seed and heading; otherwise the seed drawn in
                // start() repeats the same course.
                if(vary) { parkourSeed = RNG.nextLong(); pdir = RNG.nextInt(4); }
                buildParkour(w);
                tp(sp, bx + 0.5, y + 1, bz + 0.5, pdir * 90.0F);
                break;

            case TNT: {

                int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
                int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
                // Base distance with ±2 when varied, clamped to 4..13; e.g. 7 gives 5 to 9.
                int dist = courseSize((int)TNT_D.value(), 5, 1, Math.max(4, Math.min(13, (int)TNT_D.value() + (vary ? (RNG.nextInt(5) - 2) : 0))));

                // A new distance starts a new count.
                if(cur != dist) { tries = 0; score = 0; }
                cur = dist;
                // Target height -1 to +2 relative to the start when varied.
                ty = y + (vary ? (RNG.nextInt(4) - 1) : 0);
                tx = bx + dir[0] * dist;
                tz = bz + dir[1] * dist;
                platform(w, bx, bz, 1, Blocks.field_150343_Z.func_176223_P());
                platform(w, tx, ty, tz, 1, Blocks.field_150343_Z.func_176223_P());
                give(sp, 0, new ItemStack(Blocks.field_150335_W, 16));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(dir[0], dir[1]));
                break;
            }

            case FIREBALL: {

                int[][] fdirs2 = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
                int[] fdir2 = fdirs2[vary ? RNG.nextInt(4) : 0];
                // Clamped to 5..17, with a target height of -1 to +3.
                int fdist = courseSize((int)FB_D.value(), 5, 1, Math.max(5, Math.min(17, (int)FB_D.value() + (vary ? (RNG.nextInt(5) - 2) : 0))));

                if(cur != fdist) { tries = 0; score = 0; }
                cur = fdist;
                ty = y + (vary ? (RNG.nextInt(5) - 1) : 0);
                tx = bx + fdir2[0] * fdist;
                tz = bz + fdir2[1] * fdist;
                platform(w, bx, bz, 1, Blocks.field_150343_Z.func_176223_P());
                platform(w, tx, ty, tz, 1, Blocks.field_150343_Z.func_176223_P());
                give(sp, 0, new ItemStack(Items.field_151059_bz, 16));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(fdir2[0], fdir2[1]));
                break;
            }

            case BLOCKIN: {

                // A bare bed on a floor; the player builds the defense around it.
                chooseBed(vary);
                // Floor radius 8 around the bed.
                platform(w, bx, bz, 8, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                bed(w);
                if(SkillAssessment.building() || BI_MODE.index() == 0) {
                    // Rebuild a defense variant: a fixed one (1..100) or a random one
                    // per round; the assessment always uses variant 26.
                    int nr = SkillAssessment.building() ? 26
                        : (int)Math.round(BI_VARIANT.value());

                    // A slider value below 1 means a random variant 1..100; the assessment always
                    // uses 26.
                    BedDefenses.Variant v = BedDefenses.get(nr < 1 ? (1 + RNG.nextInt(100)) : nr);
                    biVariant = v;

                    Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
                    Map<BedDefenses.Mat, Integer> count = new EnumMap<>(BedDefenses.Mat.class);

                    // Every position of each layer gets its material from the variant at its
                    // offset from the origin, and the materials are counted for the kit.
                    for(int l = 1; l <= v.layers.length; l++) for(BlockPos q : layer(l)) {

                        BedDefenses.Mat m = v.layers[l - 1].at(
                            q.func_177958_n() - bx, q.func_177956_o() - y0, q.func_177952_p() - bz, v.seed
                        );
                        req.put(q, m); count.put(m, (count.containsKey(m) ? count.get(m) : 0) + 1);
                        tg.add(q);
                    }
                    required = req;

                    // Material per type plus a small reserve (at least two), in stacks of up to 64.
                    List<ItemStack> kit = new ArrayList<>();
                    for(Map.Entry<BedDefenses.Mat, Integer> en : count.entrySet()) {

                        // Adds a reserve of a tenth, but at least 2: 31 needed gives 34, 70 needed
                        // gives 77.
                        int n = en.getValue() + Math.max(2, en.getValue() / 10);

                        // Splits into stacks of at most 64, e.g. 77 into 64 and 13.
                        while(n > 0) {

                            ItemStack st = block(en.getKey(), v.team, Math.min(64, n));
                            kit.add(st);
                            n -= st.field_77994_a;
                        }
                    }
                    if(vary) Collections.shuffle(kit, RNG);
                    // Only 36 stacks fit in the inventory.
                    for(int i = 0; i < kit.size() && i < 36; i++) give(sp, i, kit.get(i));
                    // The start distance grows with the layer count, so larger defenses start
                    // further out.
                    bedStart(sp, v.layers.length, vary);
                }
                else {
                    // Free cover: one of a few material kits, any layout over the configured layers.
                    required = Collections.emptyMap();
                    EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.RED;
                    ItemStack wool = new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a());
                    // Five fixed kits; unvaried rounds always take the first.
                    ItemStack[][] kits = {
                        {wool, new ItemStack(Blocks.field_150344_f, 32),
                            new ItemStack(Blocks.field_150377_bs, 24),
                            new ItemStack(Blocks.field_150399_cn, 16, team.func_176765_a())},
                        {wool, new ItemStack(Blocks.field_150377_bs, 32)},
                        {new ItemStack(Blocks.field_150325_L, 48, team.func_176765_a()),
                            new ItemStack(Blocks.field_150344_f, 48)},
                        {wool, new ItemStack(Blocks.field_150406_ce, 32, team.func_176765_a()),
                            new ItemStack(Blocks.field_150399_cn, 16, team.func_176765_a())},
                        {new ItemStack(Blocks.field_150377_bs, 48), new ItemStack(Blocks.field_150344_f, 16),
                            new ItemStack(Blocks.field_150325_L, 24, team.func_176765_a())}
                    };
                    List<ItemStack> kit = new ArrayList<>(Arrays.asList(kits[vary ? RNG.nextInt(kits.length) : 0]));
                    if(vary) Collections.shuffle(kit, RNG);
                    for(int i = 0; i < kit.size(); i++) give(sp, i, kit.get(i));
                    // The targets are all positions of the first LAYERS layers; any non-air,
                    // non-bed block in them counts.
                    for(int l = 1; l <= (int)LAYERS.value(); l++) tg.addAll(layer(l));
                    bedStart(sp, (int)LAYERS.value(), vary);
                }
                break;
            }

            case BEDBREAK: {

                chooseBed(vary);

                int pickNr = (int)Math.round(VARIANT.value());
                BedDefenses.Variant v = BedDefenses.get(pickNr < 1 ? (1 + RNG.nextInt(100)) : pickNr);
                variant = v;
                int n = v.layers.length;
                // Floor radius n + 4 leaves room around the outermost layer.
                platform(w, bx, bz, n + 4, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                bed(w);
                for(int l = 1; l <= n; l++) {

                    BedDefenses.Layer layer = v.layers[l - 1];

                    for(BlockPos p : layer(l)) {

                        set(w, p, layer.at(p.func_177958_n() - bx, p.func_177956_o() - y0, p.func_177952_p() - bz, v.seed).state(v.team));
                        tg.add(p);
                    }
                }
                // Tools go to remembered or random slots; the extra diamond pickaxe comes only
                // with obsidian.
                giveTools(sp, v.uses(BedDefenses.Mat.OBSIDIAN));
                bedStart(sp, n, vary);
                break;

            }

            case PRECISION:
            case REACTION: {

                // A wall with target spots in front of every second column
                platform(w, bx, bz, 4, clay(EnumDyeColor.GRAY));
                Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
                // Wall seven wide and three high at z + 4; targets at z + 3 where dx is even, i.e.
                // -2, 0 and 2, giving nine.
                for(int dx = -3; dx <= 3; dx++) for(int dy = 1; dy <= 3; dy++) {

                    set(w, new BlockPos(bx + dx, y + dy, bz + 4), Blocks.field_150417_aV.func_176223_P());
                    if(dx % 2 == 0) {

                        BlockPos p = new BlockPos(bx + dx, y + dy, bz + 3);
                        req.put(p, BedDefenses.Mat.WOOL);
                        tg.add(p);
                    }
                }
                required = req;

                // REACTION keeps only one of the nine cells as the current target.
                if(d == Drill.REACTION) chooseReactionTarget(vary);

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                give(sp, 1, new ItemStack(Items.field_151097_aZ));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, 0.0F);
                break;
            }

            case TRAP: {

                // The player stands inside a block of mixed materials and has to break out.
                int baseR = (int)Math.round(TRAP_SIZE.value());

                // Radius baseR − 1 or baseR when varied, but at least 1; height 2 + radius, plus 0
                // or 1.
                trapR = vary ? Math.max(1, baseR - 1 + RNG.nextInt(2)) : baseR;
                trapTop = 2 + trapR + (vary ? RNG.nextInt(2) : 0);
                platform(w, bx, bz, 4, Blocks.field_150348_b.func_176223_P());

                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.RED;
                // Repeated entries weight the draw: wool three of nine, planks and end stone two
                // each.
                IBlockState[] mats = {
                    wool(team), wool(team), wool(team),
                    Blocks.field_150344_f.func_176223_P(),
                    Blocks.field_150344_f.func_176223_P(),
                    Blocks.field_150377_bs.func_176223_P(),
                    Blocks.field_150377_bs.func_176223_P(),
                    Blocks.field_150399_cn.func_176203_a(team.func_176765_a()),
                    clay(team)
                };
                for(int dx = -trapR; dx <= trapR; dx++) {

                    for(int dz = -trapR; dz <= trapR; dz++) {

                        // Materials are drawn from RNG even when not varied, so the mix differs
                        // every round.
                        for(int height = 1; height <= trapTop; height++) {

                            // Leave room for the player in the middle
                            if(dx == 0 && dz == 0 && height <= 2) continue;

                            BlockPos p = new BlockPos(bx + dx, y + height, bz + dz);

                            set(w, p, mats[RNG.nextInt(mats.length)]);
                            tg.add(p);
                        }
                    }
                }

                // Three tools, shuffled across slots in varied rounds
                List<ItemStack> tools = new ArrayList<>(Arrays.asList(
                    tool("shears"), tool("pick"), tool("axe")
                ));
                if(vary) Collections.shuffle(tools, RNG);
                for(int i = 0; i < tools.size(); i++) give(sp, i, tools.get(i));

                tp(sp, bx + 0.5, y + 1, bz + 0.5, sp.field_70177_z);
                break;
            }

            case SELFBLOCK: {

                // The first simulated push comes four seconds after the build.
                blockedIn = false;
                nextPush = System.currentTimeMillis() + 4000L;
                if(SB_MODE.index() == 0) {
                    // At the enemy bed: a defense to break through, then block yourself in.
                    chooseBed(vary);

                    int nr = (int)Math.round(VARIANT.value());
                    BedDefenses.Variant v = BedDefenses.get(nr < 1 ? (1 + RNG.nextInt(100)) : nr);
                    variant = v;
                    int n = v.layers.length;
                    // Floor radius n + 5.
                    platform(w, bx, bz, n + 5, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                    bed(w);

                    for(int l = 1; l <= n; l++) {

                        BedDefenses.Layer layer = v.layers[l - 1];

                        for(BlockPos q : layer(l)) {

                            set(w, q, layer.at(q.func_177958_n() - bx, q.func_177956_o() - y0, q.func_177952_p() - bz, v.seed).state(v.team));
                            tg.add(q);
                        }
                    }

                    // Own wool in a color other than the defending team's
                    EnumDyeColor mine = v.team == EnumDyeColor.LIME ? EnumDyeColor.ORANGE : EnumDyeColor.LIME;
                    give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, mine.func_176765_a()));
                    give(sp, 1, tool("shears"));
                    give(sp, 2, tool("pick"));
                    give(sp, 3, tool("axe"));
                    // Extra diamond pickaxe in slot 4 only when obsidian occurs and the tier is
                    // below diamond.
                    if(v.uses(BedDefenses.Mat.OBSIDIAN) && TIER.index() < 3) give(sp, 4, tool("dpick"));
                    // One layer further out than the defense, so two layers start 5.5 blocks from
                    // the bed centre.
                    bedStart(sp, n + 1, vary);
                    // Jump boost amplifier 1 for 1800 ticks in the jump variant; otherwise any
                    // jump boost is removed.
                    if(SB_JUMP.on()) sp.func_70690_d(new PotionEffect(Potion.field_76430_j.field_76415_H, 1800, 1));
                    else sp.func_82170_o(Potion.field_76430_j.field_76415_H);
                }
                else {
                // Only block in: a small platform or, in varied rounds, sometimes a short bridge.
                boolean bridge = vary && RNG.nextBoolean();
                IBlockState floor = vary ? clay(FLOORS[RNG.nextInt(FLOORS.length)]) : clay(EnumDyeColor.GRAY);

                // Varied rounds sometimes use an 11-block strip instead of a 7 × 7 platform.
                if(bridge) {

                    boolean alongX = RNG.nextBoolean();
                    for(int i = -5; i <= 5; i++) {

                        set(w, new BlockPos(bx + (alongX ? i : 0), y, bz + (alongX ? 0 : i)), floor);
                    }
                }
                else platform(w, bx, bz, 3, floor);
                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                List<ItemStack> kit = new ArrayList<>();

                kit.add(new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                // A third of the varied rounds add end stone.
                if(vary && RNG.nextInt(3) == 0) kit.add(new ItemStack(Blocks.field_150377_bs, 16));
                if(vary) Collections.shuffle(kit, RNG);
                for(int i = 0; i < kit.size(); i++) give(sp, i, kit.get(i));

                tp(sp, bx + 0.5, y + 1, bz + 0.5, vary ? RNG.nextInt(4) * 90.0F : 0.0F);
                }
                break;
            }

            default: break;
        }
        // Published after the build, so handlers see a complete list.
        targets = tg;
        // Slalom and descent require a block placed on top of the first target.
        if((d == Drill.SLALOM || d == Drill.DESCENT) && !tg.isEmpty())
            required = Collections.singletonMap(tg.get(0).func_177984_a(), BedDefenses.Mat.WOOL);
        // Select the first hotbar slot and sync the inventory
        sp.field_71071_by.field_70461_c = 0;
        // Selects slot 0 and syncs the container so the client receives the items.
        sp.field_71069_bz.func_75142_b();
        // Widens the clear box to ±8 around the origin from 4 below to 6 above, so sparse builds
        // and the player's own blocks near them are cleared too.
        grow(bx - 8, y - 4, bz - 8); grow(bx + 8, y + 6, bz + 8);
    }

    /**
     * Learning steps apply only with both switches on and outside duels, warm-up and the
     * assessment build.
     */
    private static boolean learning() {
        return LEARNING.on() && VARY.on()
                && !DrillDuel.active() && !WarmUp.active() && !SkillAssessment.building();
    }

    /**
     * With learning on, PROGRESSION picks the size between smallest and maximumValue; otherwise
     * the drill's own value is used.
     */
    private static int courseSize(int maximumValue, int smallest, int adaptiveStep, int realistic) {
        return learning() ? PROGRESSION.size(smallest, maximumValue, adaptiveStep) : realistic;
    }

    /** Choose one of the front reaction cells without any immediate repeat. */
    private static void chooseReactionTarget(boolean vary) {
        // Unvaried: index = score × 4 mod 9 walks 0, 4, 8, 3, 7, 2, … and visits all nine cells.
        // Varied: one of eight, then shifted past the previous cell.
        int index = vary ? RNG.nextInt(8) : score * 4 % 9;
        if (vary && !required.isEmpty()) {
            // Skip the previous cell so the next round never repeats it.
            BlockPos old = required.keySet().iterator().next();
            // Index of the previous cell: row (y − y0 − 1) × 3 plus column (x − bx + 2) / 2. On
            // the first round required still holds the nine-cell map, whose first key is index 0.
            int oldIndex = (old.func_177956_o() - y0 - 1) * 3
                    + (old.func_177958_n() - bx + 2) / 2;
            // Draws at or above the old index move up by one, so 0..7 covers every cell except the
            // old one.
            if (index >= oldIndex) index++;
        }
        Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
        // Column offsets -2, 0, 2 and rows 1 to 3 above the floor, in front of the wall at z + 3.
        req.put(new BlockPos(bx + (index % 3 - 1) * 2, y0 + 1 + index / 3, bz + 3), BedDefenses.Mat.WOOL);
        required = req;
    }

    /**
     * Only schedules the next round; onTick runs doAgain once the time has passed.
     */
    private static void again(long delay) {
        resultAt = System.currentTimeMillis() + delay;
    }

    /**
     * A failed try: records a miss, shows the retry tip for six seconds and schedules the next
     * round.
     */
    private static void retry(long delay) {
        ATTEMPTS.record(false);
        PROGRESSION.result(false);
        techniqueRetryUntil = System.currentTimeMillis() + 6000L;
        again(delay);
    }

    /**
     * Runs on the client thread when resultAt expires: warm-up may move on to its next drill, a
     * duel ends after one round, and otherwise the same drill is rebuilt on the server thread.
     */
    private static void doAgain() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        if (WarmUp.next()) return;
        if (DrillDuel.active()) {
            DrillDuel.end();
            stop();
            return;
        }

        // Reset the round state now; the course itself is prepared on the server thread.
        Drill d = drill;
        // A new request number, so a stop or restart in between discards this build.
        int request = ++roundRequest;
        preparingRound = true;
        roundSpawn = null;
        startedAt = 0;
        airborne = false;
        landedAt = 0;
        round++;
        srv.func_152344_a(() -> {
            try {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                // Skips the build if it was superseded, the player is gone or the drill changed.
                if (request != roundRequest || sp == null || drill != d) return;
                prepareRound(sp, (WorldServer) sp.field_70170_p, d, request);
            } catch (RuntimeException error) {
                failedPreparation(request, error);
            }
        });
    }

    /**
     * Tool for TIER index 0 to 3, with efficiency levels as described in the TIER setting; every
     * tool gets the Unbreakable tag.
     */
    private static ItemStack tool(String key) {
        int t = TIER.index();
        ItemStack s;
        switch (key) {
            case "shears": s = new ItemStack(Items.field_151097_aZ); break;
            case "axe":
                s = new ItemStack(t == 0 ? Items.field_151053_p : t == 1 ? Items.field_151049_t
                        : t == 2 ? Items.field_151036_c : Items.field_151056_x);
                s.func_77966_a(Enchantment.field_77349_p, t <= 1 ? 1 : t == 2 ? 2 : 3);
                break;
            case "pick":
                s = new ItemStack(t == 0 ? Items.field_151039_o : t == 1 ? Items.field_151035_b
                        : t == 2 ? Items.field_151005_D : Items.field_151046_w);
                s.func_77966_a(Enchantment.field_77349_p, t == 0 ? 1 : t == 1 ? 2 : 3);
                if (t == 2) s.func_77966_a(Enchantment.field_180314_l, 2);
                break;
            default: // dpick, Spitzhacke immer Diamant
                s = new ItemStack(Items.field_151046_w);
                s.func_77966_a(Enchantment.field_77349_p, 3);
                break;
        }
        // The Unbreakable flag needs a tag compound to live in.
        if (!s.func_77942_o()) s.func_77982_d(new NBTTagCompound());
        s.func_77978_p().func_74757_a("Unbreakable", true);
        return s;
    }

    /**
     * Maps an item to its tool key; a diamond pickaxe counts as dpick below the diamond tier, so
     * its remembered slot stays separate from the normal pick.
     */
    private static String keyOf(ItemStack s) {
        if (s == null) return null;
        if (s.func_77973_b() instanceof ItemShears) return "shears";
        if (s.func_77973_b() instanceof ItemAxe) return "axe";
        if (s.func_77973_b() instanceof ItemPickaxe)
            return s.func_77973_b() == Items.field_151046_w && TIER.index() < 3 ? "dpick" : "pick";
        return null;
    }

    /** Bringt die Eile auf den gewählten Wert. */
    private static void haste(EntityPlayerMP sp, boolean mining) {
        // Removes haste first, so the amplifier always matches the setting.
        sp.func_82170_o(Potion.field_76422_e.field_76415_H);
        if (mining && HASTE.index() > 0)
            sp.func_70690_d(new PotionEffect(Potion.field_76422_e.field_76415_H, 72000, HASTE.index() - 1, false, false));
    }

    /** Merkt sich, welches Werkzeug in welchem Hotbar-Slot liegt. */
    private static void saveLayout(EntityPlayerMP sp) {
        // Merges the current hotbar into the stored layout: a tool found in a slot takes that
        // slot, and any other key mapped to the same slot is dropped first. Called on the server
        // thread, so the setting is written on the client thread and only when the text changes.
        Map<String, Integer> m = layout();
        boolean any = false;
        for (int slot = 0; slot < 9; slot++) {
            String k = keyOf(sp.field_71071_by.func_70301_a(slot));
            if (k != null) {
                m.values().remove(slot);
                m.put(k, slot);
                any = true;
            }
        }
        if (!any) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet())
            sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
        String s = sb.toString();
        if (!s.equals(LAYOUT.get())) Minecraft.func_71410_x().func_152344_a(() -> LAYOUT.set(s));
    }

    /** key=slot. Ungültiges wird stumm übersprungen. */
    private static Map<String, Integer> layout() {
        // Parses text such as shears=0,pick=1,axe=2; entries without =, with a non-number or with
        // a slot outside 0..8 are skipped.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String p : LAYOUT.get().split(",")) {
            int i = p.indexOf('=');
            if (i > 0) try {
                int slot = Integer.parseInt(p.substring(i + 1));
                if (slot >= 0 && slot < 9) m.put(p.substring(0, i), slot);
            } catch (NumberFormatException ignored) {}
        }
        return m;
    }

    private static void giveTools(EntityPlayerMP sp, boolean obsidian) {
        List<String> keys = new ArrayList<>(Arrays.asList(TOOL_KEYS));
        if (!obsidian || TIER.index() == 3) keys.remove("dpick"); // Extra-Diamantspitzhacke nur für Obsidian

        Map<String, Integer> m = layout();
        // The layout is used only in mode 0 and only when one is stored.
        boolean useLayout = TOOLS.index() == 0 && !m.isEmpty();

        List<Integer> free = new ArrayList<>();
        // Main-inventory slots 9 to 35 in random order, for tools without a usable remembered
        // slot.
        for (int s = 9; s < 36; s++) free.add(s);
        Collections.shuffle(free, RNG);

        Set<Integer> used = new HashSet<>();
        for (String k : keys) {
            Integer slot = useLayout ? m.get(k) : null;
            // A remembered slot already taken by another tool also falls back to a random slot.
            if (slot != null && used.add(slot)) give(sp, slot, tool(k));
            else give(sp, free.remove(0), tool(k));
        }
    }

    /** Ob mindestens drei Werkzeuge in der Hotbar liegen. */
    private static boolean toolsInHotbar(Minecraft mc) {
        // Counts hotbar items with a tool key; the BEDBREAK HUD asks the player to sort until
        // three are found.
        int n = 0;
        for (int slot = 0; slot < 9; slot++)
            if (keyOf(mc.field_71439_g.field_71071_by.func_70301_a(slot)) != null) n++;
        return n >= 3; // Schere, Axt und Spitzhacke
    }

    private static IBlockState wool(EnumDyeColor c) {
        return Blocks.field_150325_L.func_176203_a(c.func_176765_a());
    }

    private static IBlockState clay(EnumDyeColor c) {
        return Blocks.field_150406_ce.func_176203_a(c.func_176765_a());
    }

    /**
     * Widens BOX to include the point.
     */
    private static void grow(int x, int y, int z) {
        BOX[0] = Math.min(BOX[0], x);
        BOX[1] = Math.min(BOX[1], y);
        BOX[2] = Math.min(BOX[2], z);
        BOX[3] = Math.max(BOX[3], x);
        BOX[4] = Math.max(BOX[4], y);
        BOX[5] = Math.max(BOX[5], z);
    }

    private static void set(World w, BlockPos p, IBlockState s) {
        // Flag 2 sends the change to clients without a block update.
        w.func_180501_a(p, s, 2);
        grow(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
    }

    private static void platform(World w, int x, int z, int r, IBlockState s) {
        platform(w, x, y0, z, r, s);
    }

    /**
     * Square of radius r at height y; for r ≥ 2 the four corners get a separate block, and air
     * under the inner square is filled so the platform has a base.
     */
    private static void platform(World w, int x, int y, int z, int r, IBlockState s) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                boolean corner = r >= 2 && Math.abs(dx) == r && Math.abs(dz) == r;
                set(w, new BlockPos(x + dx, y, z + dz),
                        corner ? Blocks.field_180398_cJ.func_176223_P() : s);
            }
        if (r >= 2) // bei größeren Plattformen Luft darunter auffüllen
            for (int dx = -r + 1; dx <= r - 1; dx++)
                for (int dz = -r + 1; dz <= r - 1; dz++)
                    if (w.func_175623_d(new BlockPos(x + dx, y - 1, z + dz)))
                        set(w, new BlockPos(x + dx, y - 1, z + dz), Blocks.field_150417_aV.func_176223_P());
    }

    private static void bed(World w) {
        // The facing follows hdx/hdz; the foot sits at the origin and the head one block along
        // that direction.
        EnumFacing f = hdx == 1 ? EnumFacing.EAST : hdx == -1 ? EnumFacing.WEST
                : hdz == -1 ? EnumFacing.NORTH : EnumFacing.SOUTH;
        IBlockState base = Blocks.field_150324_C.func_176223_P()
                .func_177226_a(BlockDirectional.field_176387_N, f);
        set(w, new BlockPos(bx, y0 + 1, bz), base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
        set(w, new BlockPos(bx + hdx, y0 + 1, bz + hdz), base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
    }

    /** Picks the direction from the bed foot to its head. */
    private static void chooseBed(boolean vary) {
        // Unvaried rounds always point the head along +z.
        int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
        hdx = dir[0];
        hdz = dir[1];
    }

    /**
     * Teleports the player onto the floor outside the defense, facing the bed centre between the
     * halves. The distance is layers + 2.5, half a block more along the bed's axis; two layers and
     * a start across the bed give 4.5.
     */
    private static void bedStart(EntityPlayerMP sp, int layers, boolean vary) {
        double cx = bx + 0.5 + hdx * 0.5;
        double cz = bz + 0.5 + hdz * 0.5;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
        // Half a block further away when starting in line with the bed.
        boolean alongBed = dir[0] == hdx && dir[1] == hdz || dir[0] == -hdx && dir[1] == -hdz;
        double dist = layers + 2.5 + (alongBed ? 0.5 : 0);
        double px = cx + dir[0] * dist;
        double pz = cz + dir[1] * dist;
        tp(sp, px, y0 + 1, pz, yawTo(cx - px, cz - pz));
    }

    /** Yaw that looks along (dx, dz). */
    private static float yawTo(double dx, double dz) {
        // Minecraft yaw: (0, 1) gives 0, (1, 0) gives -90, (-1, 0) gives 90 and (0, -1) gives 180.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Positions at distance n from the bed, i.e. defense layer n. */
    static List<BlockPos> layer(int n) {
        // A position belongs to layer n when its Manhattan distance to the nearer bed half,
        // counting height, is exactly n; layer 1 holds the blocks on and beside the bed, and the
        // bed halves themselves, at distance 0, are never included.
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -n - 1; dx <= n + 1; dx++)
            for (int dz = -n - 1; dz <= n + 1; dz++)
                for (int dy = 0; dy <= n; dy++) {
                    int d = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                            Math.abs(dx - hdx) + Math.abs(dz - hdz) + dy);
                    if (d == n) out.add(new BlockPos(bx + dx, y0 + 1 + dy, bz + dz));
                }
        return out;
    }

    // ===== building =====

    private static void buildParkour(World w) {
        // Same seed, same course: every random choice comes from a Random seeded with parkourSeed.
        PARKOUR_STEPS.clear();
        Random r = new Random(parkourSeed);
        platform(w, bx, bz, 1, clay(EnumDyeColor.LIME));
        int lx = 0, y = y0, lz = 1;
        lowestY = y0;
        EnumDyeColor[] cols = {EnumDyeColor.LIGHT_BLUE, EnumDyeColor.PINK,
                EnumDyeColor.YELLOW, EnumDyeColor.ORANGE};
        int n = (int) PARKOUR_N.value();
        for (int i = 0; i < n; i++) {
            // the same seed produces the same course each round
            int dy = r.nextInt(5) == 0 ? 1 : (r.nextInt(6) == 0 && y > y0 - 6 ? -1 : 0);
            // Climbing jumps span 1 to 2 air blocks, others 1 to 3.
            int gap = dy > 0 ? 1 + r.nextInt(2) : 1 + r.nextInt(3);
            // Long jumps stay straight; others may shift sideways by one, bounced back to keep
            // |lx| ≤ 3.
            int dx = gap >= 3 ? 0 : r.nextInt(3) - 1;
            if (Math.abs(lx + dx) > 3) dx = -dx;
            lx += dx;
            // Each jump advances the gap plus the block itself.
            lz += gap + 1;
            y += dy;
            lowestY = Math.min(lowestY, y);
            boolean last = i == n - 1;
            // Rotates the local offsets (lx, lz) by pdir quarter turns around the origin.
            int x = bx + (pdir == 0 ? lx : pdir == 1 ? -lz : pdir == 2 ? -lx : lz);
            int z = bz + (pdir == 0 ? lz : pdir == 1 ? lx : pdir == 2 ? -lz : -lx);
            // the seed shifts where the colour sequence starts
            set(w, new BlockPos(x, y, z), last ? Blocks.field_150340_R.func_176223_P()
                    : clay(cols[(i + (int) (parkourSeed & 3)) % cols.length]));
            PARKOUR_STEPS.add(new BlockPos(x, y, z));
            // The gold finish extends the clear box.
            if (last) { finish = new BlockPos(x, y, z); grow(x + 2, y + 4, z + 2); }
        }
    }

    // ===== bow target =====

    private static void placeBowTarget(WorldServer w) {
        if (targetId >= 0) {
            Entity e = w.func_73045_a(targetId);
            if (e != null) e.func_70106_y();
        }
        for (BlockPos p : PILLAR) w.func_175698_g(p);
        PILLAR.clear();

        boolean vary = VARY.on();
        // Random angle in front of the start; Vary widens it and adds height and movement.
        double a = Math.toRadians(RNG.nextDouble() * (vary ? 90 : 70) - (vary ? 45 : 35));
        // Between 10 and the configured maximum distance.
        double dist = courseSize((int) BOW_D.value(), 10, 5,
                (int) (10 + RNG.nextDouble() * Math.max(0, BOW_D.value() - 10)));
        // Distance is 10 + random × (BOW_D − 10), truncated, so 25 gives 10 to 24; the angle is
        // measured from +z and sin(-a) mirrors the x offset.
        tx = bx + (int) Math.round(Math.sin(-a) * dist);
        tz = bz + (int) Math.round(Math.cos(a) * dist);
        int height = vary ? RNG.nextInt(5) : 0;
        bowMove = vary && RNG.nextInt(3) == 0;
        if (!bowMove) for (int i = 0; i <= height; i++) { // mounting column only when stationary
            BlockPos p = new BlockPos(tx, y0 + i, tz);
            set(w, p, clay(EnumDyeColor.RED));
            PILLAR.add(p);
        }

        // an invulnerable armor stand without gravity as the target dummy
        EntityArmorStand st = new EntityArmorStand(w);
        NBTTagCompound tag = new NBTTagCompound();
        // Writes the stand's NBT, sets the two flags, and reads it back in.
        st.func_70109_d(tag);
        tag.func_74757_a("Invulnerable", true);
        tag.func_74757_a("NoGravity", true);
        st.func_70020_e(tag);
        for (int slot = 1; slot <= 4; slot++) { // dyed leather armor
            ItemStack it = new ItemStack(slot == 1 ? Items.field_151021_T
                    : slot == 2 ? Items.field_151026_S : slot == 3 ? Items.field_151027_R : Items.field_151024_Q);
            ((ItemArmor) it.func_77973_b()).func_82813_b(it, 0xE53935);
            st.func_70062_b(slot, it);
        }
        // Stationary targets stand on their pillar; moving ones float 1 to 3 blocks above the
        // floor.
        ty = y0 + 1 + (bowMove ? 1 + RNG.nextInt(3) : height);
        // centre and phase of the target's movement
        bowX = tx + 0.5;
        bowZ = tz + 0.5;
        bowPhase = RNG.nextDouble() * Math.PI * 2;
        // The stand faces the start platform.
        st.func_70080_a(bowX, ty, bowZ, yawTo(bx - tx, bz - tz), 0);
        w.func_72838_d(st);
        targetId = st.func_145782_y();
        // Extends the clear box over the target.
        grow(tx, ty + 3, tz);
    }

    /**
     * Removes the own projectiles and the target first, since they may lie outside the box, then
     * fills the box with air with a margin of 4 to each side and below and 3 above, removes items,
     * arrows and primed TNT inside it, and resets BOX to empty.
     */
    static private void clear(WorldServer w) {
        for (Integer id : OWN_BOOSTS) {
            Entity own = w.func_73045_a(id);
            if (own != null) {
                own.func_70106_y();
            }
        }
        OWN_BOOSTS.clear();
        if (targetId >= 0) {
            Entity e = w.func_73045_a(targetId);
            if (e != null) {
                e.func_70106_y();
            }
            // Reset so later code knows that no target exists.
            targetId = -1;
        }
        if (BOX[0] == Integer.MAX_VALUE) {
            return;
        }
        // The local y0 shadows the floor field within this method.
        int x0 = BOX[0] - 4, y0 = BOX[1] - 4, z0 = BOX[2] - 4;
        int x1 = BOX[3] + 4, y1 = BOX[4] + 3, z1 = BOX[5] + 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    net.minecraft.util.BlockPos p = new net.minecraft.util.BlockPos(x, y, z);
                    if (!w.func_175623_d(p)) {
                        w.func_180501_a(p, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 2);
                    }
                }
            }
        }
        // The entity box covers the same blocks, +1 for the far edges.
        AxisAlignedBB box = new AxisAlignedBB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
        for (Entity e : w.func_72872_a(Entity.class, box)) {
            if (e instanceof EntityItem || e instanceof EntityArrow || e instanceof net.minecraft.entity.item.EntityTNTPrimed) {
                e.func_70106_y();
            }
        }
        PILLAR.clear();
        java.util.Arrays.fill(BOX, 0, 3, Integer.MAX_VALUE);
        java.util.Arrays.fill(BOX, 3, 6, Integer.MIN_VALUE);
    }

    static private void give(net.minecraft.entity.player.EntityPlayerMP sp, int slot,
                             net.minecraft.item.ItemStack s) {
        sp.field_71071_by.func_70299_a(slot, s);
    }

    /**
     * Zeroes fall distance and motion so the teleport carries no momentum or fall damage; the view
     * pitch is set to 10.
     */
    static private void tp(net.minecraft.entity.player.EntityPlayerMP sp, double x, double y, double z, float yaw) {
        sp.field_70143_R = 0.0F;
        sp.field_70179_y = 0.0D;
        sp.field_70181_x = 0.0D;
        sp.field_70159_w = 0.0D;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 10.0f);
    }

    /**
     * The server-side player whose UUID matches the client player, and only while a drill runs;
     * every event handler filters through it.
     */
    static private boolean ours(Entity e) {
        Minecraft mc = Minecraft.func_71410_x();
        return drill != Drill.NONE && e instanceof net.minecraft.entity.player.EntityPlayerMP && mc.field_71439_g != null
                && e.func_110124_au().equals(mc.field_71439_g.func_110124_au());
    }

    /**
     * Cancels every attack on the player during a drill; in MLG a fall hit still marks the try as
     * hurt, so it fails.
     */
    @SubscribeEvent
    public void onAttack(LivingAttackEvent e) {
        if (!ours(e.entityLiving)) {
            return;
        }
        if (drill == Drill.MLG
                && "fall".equals(e.source.func_76355_l())) {
            hurt = true;
        }
        e.setCanceled(true);
    }

    /**
     * A right-click with the water bucket in MLG adds mark 4. In FIREBALL a right-click with the
     * fireball item is replaced: the default use is cancelled and a training fireball is launched
     * along the view.
     */
    @SubscribeEvent
    public void onUseFireball(net.minecraftforge.event.entity.player.PlayerInteractEvent e) {
        if (drill == Drill.MLG && !e.world.field_72995_K && ours(e.entityPlayer)
                && !e.isCanceled()
                && e.action != net.minecraftforge.event.entity.player.PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            net.minecraft.item.ItemStack bucket = e.entityPlayer.func_70694_bm();
            if (bucket != null && bucket.func_77973_b() == net.minecraft.init.Items.field_151131_as) {
                PROOF.used(4);
            }
        }
        if (drill != Drill.FIREBALL || e.world.field_72995_K || !ours(e.entityPlayer) || preparingRound
                || manualPause || resultAt > 0 || e.isCanceled()
                || e.action == net.minecraftforge.event.entity.player.PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            return;
        }
        net.minecraft.item.ItemStack held = e.entityPlayer.func_70694_bm();
        if (held == null || held.func_77973_b() != net.minecraft.init.Items.field_151059_bz) {
            return;
        }
        e.setCanceled(true);
        net.minecraft.entity.player.EntityPlayerMP sp = (net.minecraft.entity.player.EntityPlayerMP) e.entityPlayer;
        BedwarsSim.SimFireball ball = new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z());
        if (!sp.field_70170_p.func_72838_d(ball)) {
            return;
        }
        OWN_BOOSTS.add(ball.func_145782_y());
        // A throw within three blocks of the start centre adds mark 16.
        if (Math.hypot(sp.field_70165_t - bx - 0.5D, sp.field_70161_v - bz - 0.5D) <= 3.0D) {
            PROOF.used(16);
        }
        sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1.0f, 1.0f);
        // One item used; an empty stack clears the held slot.
        if (--held.field_77994_a <= 0) {
            sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
        }
        sp.field_71069_bz.func_75142_b();
    }

    /**
     * Handles only explosions within 72 blocks of the origin during TNT or FIREBALL. Explosions
     * not centred on one of the player's projectiles destroy no blocks and give no boost; own ones
     * add mark 32 when the player is within 3.5 (fireball) or 4.5 (TNT) blocks, apply the boost,
     * and destroy no blocks either.
     */
    @SubscribeEvent
    public void onExplode(net.minecraftforge.event.world.ExplosionEvent.Detonate e) {
        if ((drill != Drill.FIREBALL && drill != Drill.TNT) || e.world.field_72995_K
                || preparingRound) {
            return;
        }
        net.minecraft.util.Vec3 centre = e.explosion.getPosition();
        // 72 × 72 because squared distances are compared.
        if (centre.func_72436_e(new net.minecraft.util.Vec3(bx + 0.5, y0 + 1, bz + 0.5)) > 72 * 72) {
            return;
        }
        boolean own = false;
        for (Integer id : OWN_BOOSTS) {
            Entity source = e.world.func_73045_a(id);
            // Within one block, i.e. a squared distance below 1.
            if (source != null && source.func_70092_e(centre.field_72450_a, centre.field_72448_b,
                    centre.field_72449_c) < 1.0) {
                own = true;
                break;
            }
        }
        if (!own) {
            e.getAffectedBlocks().clear();
            return;
        }
        double radius = drill == Drill.FIREBALL ? 3.5 : 4.5;
        for (Entity entity : e.getAffectedEntities()) {
            if (ours(entity) && entity.func_174791_d().func_72436_e(centre) <= radius * radius) {
                PROOF.used(32);
            }
        }
        BedwarsSim.boost(e, drill == Drill.FIREBALL, TrainingDrills::ours, false);
        e.getAffectedBlocks().clear();
    }

    /**
     * Records own placements, starts the clock on the first fitting placement in the drills timed
     * from it, scores reaction placements and lights placed TNT.
     */
    @SubscribeEvent
    public void onPlace(BlockEvent.PlaceEvent e) {
        if (e.isCanceled()) {
            return;
        }
        if (drill != Drill.NONE && !e.world.field_72995_K && ours(e.player)) {
            OWN_PLACED.add(e.pos);
        }
        if (!e.world.field_72995_K && ours(e.player) && startedAt == 0L
                && resultAt == 0L && !manualPause && !preparingRound) {
            Block placed = e.placedBlock.func_177230_c();
            // Stair bridge and repair start on wool, ladder on a ladder, precision and reaction
            // only on wool in a required cell.
            if ((drill == Drill.STAIRBRIDGE || drill == Drill.REPAIR)
                            && placed == net.minecraft.init.Blocks.field_150325_L
                    || drill == Drill.LADDER
                            && placed == net.minecraft.init.Blocks.field_150468_ap
                    || (drill == Drill.PRECISION || drill == Drill.REACTION)
                            && placed == net.minecraft.init.Blocks.field_150325_L
                            && required.containsKey(e.pos)) {
                startedAt = System.currentTimeMillis();
            }
        }
        if (drill == Drill.REACTION && !e.world.field_72995_K && ours(e.player)
                && !manualPause && !preparingRound && resultAt == 0L && !reactionPending
                && e.placedBlock.func_177230_c() == net.minecraft.init.Blocks.field_150325_L
                && required.containsKey(e.pos)) {
            reactionPending = true;
            score++;
            net.minecraft.util.BlockPos placed = e.pos;
            // The task checks this score, so a stale task from an earlier placement does nothing.
            int acceptedScore = score;
            // Deferred to the server task queue so the placement event finishes before the next
            // target is chosen.
            server().func_152344_a(() -> advanceReactionPlacement(e.world, placed, acceptedScore));
        }
        // Placed TNT is swapped for a primed one on the server task queue.
        if (drill == Drill.TNT && !e.world.field_72995_K
                && e.placedBlock.func_177230_c() == net.minecraft.init.Blocks.field_150335_W
                && ours(e.player)) {
            net.minecraft.world.World w = e.world;
            net.minecraft.util.BlockPos p = e.pos;
            net.minecraft.entity.player.EntityPlayerMP pl =
                    (net.minecraft.entity.player.EntityPlayerMP) e.player;
            net.minecraft.server.MinecraftServer srv = server();
            if (srv != null) {
                // Placed TNT becomes primed TNT on the server task queue, after the placement has
                // finished.
                srv.func_152344_a(() -> igniteTrainingTnt(pl, w, p));
            }
            return;
        }
    }

    static private void advanceReactionPlacement(World world, BlockPos placed, int acceptedScore) {
        // Acts only for the placement it was queued for.
        if (drill != Drill.REACTION || !reactionPending || score != acceptedScore) {
            return;
        }
        // Removes the wool so that the cell can be used again.
        world.func_175698_g(placed);
        if (score < 12) {
            chooseReactionTarget(VARY.on());
        } else {
            required = java.util.Collections.emptyMap();
        }
        reactionPending = false;
    }

    static private void igniteTrainingTnt(EntityPlayerMP player, World world, BlockPos p) {
        // Does nothing if the TNT block is already gone.
        if (world.func_180495_p(p).func_177230_c()
                != net.minecraft.init.Blocks.field_150335_W) {
            return;
        }
        world.func_175698_g(p);
        net.minecraft.entity.item.EntityTNTPrimed t =
                new net.minecraft.entity.item.EntityTNTPrimed(world,
                        p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, player);
        t.field_70516_a = 52; // 2.6 s fuse
        if (world.func_72838_d(t)) {
            OWN_BOOSTS.add(t.func_145782_y());
            // TNT placed within two blocks of the origin adds mark 16.
            if (Math.abs(p.func_177958_n() - bx) <= 2
                    && Math.abs(p.func_177952_p() - bz) <= 2) {
                PROOF.used(16);
            }
        }
    }

    /**
     * Server-side break rules: in the tool run a target only breaks with the right tool, in the
     * bed block-in the bed is protected until the player is blocked in, and parkour steps never
     * break. Allowed breaks update OWN_BROKEN, bedMined and the tool-run clock.
     */
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled()) {
            return;
        }
        if (!e.world.field_72995_K && ours(e.getPlayer()) && drill == Drill.TOOLRUN
                && targets.contains(e.pos)
                && !properTool(e.getPlayer(), e.state.func_177230_c())) {
            e.setCanceled(true);
            return;
        }
        if (!e.world.field_72995_K && ours(e.getPlayer()) && drill == Drill.SELFBLOCK
                && SB_MODE.index() == 0 && e.state.func_177230_c() == net.minecraft.init.Blocks.field_150324_C
                && !blockedIn) {
            e.setCanceled(true);
            return;
        }
        if (drill == Drill.PARKOUR && PARKOUR_STEPS.contains(e.pos)) {
            e.setCanceled(true);
            return;
        }
        if (!e.world.field_72995_K && ours(e.getPlayer()) && targets.contains(e.pos)) {
            OWN_BROKEN.add(e.pos);
        }
        if ((drill == Drill.BEDBREAK || drill == Drill.SELFBLOCK) && !e.world.field_72995_K
                && ours(e.getPlayer())
                && e.state.func_177230_c() == net.minecraft.init.Blocks.field_150324_C) {
            bedMined = true;
        }
        if (drill == Drill.TOOLRUN && !e.world.field_72995_K && ours(e.getPlayer())
                && targets.contains(e.pos)
                && startedAt == 0L && resultAt == 0L && !manualPause && !preparingRound) {
            startedAt = System.currentTimeMillis();
        }
    }

    /**
     * An own pearl spawning adds mark 16 in PEARL; each own arrow spawned outside preparation
     * counts as a shot in BOW.
     */
    @SubscribeEvent
    public void onJoin(net.minecraftforge.event.entity.EntityJoinWorldEvent e) {
        if (drill == Drill.PEARL && !e.world.field_72995_K && !e.isCanceled()
                && e.entity instanceof net.minecraft.entity.item.EntityEnderPearl
                && ours(((net.minecraft.entity.item.EntityEnderPearl) e.entity).func_85052_h())) {
            PROOF.used(16);
        }
        if (drill == Drill.BOW && !preparingRound && !e.world.field_72995_K
                && e.entity instanceof EntityArrow
                && ours(((EntityArrow) e.entity).field_70250_c)) {
            shots++;
        }
    }

    /**
     * Lowest priority, so cancellations by other handlers are already visible; a landing counts
     * only after a thrown-pearl mark and adds mark 8.
     */
    @SubscribeEvent(priority = net.minecraftforge.fml.common.eventhandler.EventPriority.LOWEST)
    public void onPearlLanding(net.minecraftforge.event.entity.living.EnderTeleportEvent e) {
        if (drill == Drill.PEARL && !e.entityLiving.field_70170_p.field_72995_K
                && !e.isCanceled() && ours(e.entityLiving) && PROOF.has(16)) {
            pearlLanded = true;
            PROOF.used(8);
        }
    }

    /**
     * Server tick: releases parked builds once debugBuildAt passes, then handles the bow target.
     * The END phase moves a moving target; the other phase checks for hits.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase == TickEvent.Phase.END && debugBuildAt > 0
                && System.currentTimeMillis() >= debugBuildAt) {
            List<Runnable> builds;
            synchronized (DEBUG_BUILDS) {
                // Copied and cleared under the lock, then requeued through the client thread, with
                // a final task that records the release after all builds.
                builds = new ArrayList<>(DEBUG_BUILDS);
                DEBUG_BUILDS.clear();
            }
            debugBuildAt = 0;
            net.minecraft.server.MinecraftServer srv = server();
            Minecraft.func_71410_x().func_152344_a(() -> {
                for (Runnable build : builds) {
                    srv.func_152344_a(build);
                }
                srv.func_152344_a(() -> {
                    debugReleasedAt = System.currentTimeMillis();
                    debugBlockReleased = true;
                });
            });
        }
        if (drill != Drill.BOW || targetId < 0 || manualPause || preparingRound) {
            return;
        }
        net.minecraft.server.MinecraftServer srv = server();
        if (srv == null) {
            return;
        }
        // The target stands in the player's world, where round() built the drill.
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerMP sp = mc.field_71439_g == null ? null : srv.func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
        net.minecraft.world.WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
        Entity t = w.func_73045_a(targetId);
        // A missing or dead target is replaced at once.
        if (t == null || t.field_70128_L) {
            placeBowTarget(w);
            return;
        }
        if (e.phase == TickEvent.Phase.END) {
            if (bowMove) {
                bowPhase += 0.06;
                // (bz − tz, tx − bx) is perpendicular to the line from the start to the target, so
                // the stand sways sideways by up to 2.5 blocks; a step of 0.06 per tick gives a
                // cycle of about 105 ticks.
                double sx = bz - tz;
                double sz = tx - bx;
                double l = Math.max(1, Math.sqrt(sx * sx + sz * sz));
                double off = Math.sin(bowPhase) * 2.5;
                t.func_70634_a(bowX + sx / l * off, ty, bowZ + sz / l * off);
            }
            // Cheap pruning.
            if (COUNTED.size() > 200) {
                COUNTED.clear();
            }
            return;
        }
        // Hit box slightly larger than the target; arrows within six blocks of it are checked.
        AxisAlignedBB hit = t.func_174813_aQ().func_72314_b(0.3, 0.2, 0.3);
        for (EntityArrow a : w.func_72872_a(EntityArrow.class,
                t.func_174813_aQ().func_72314_b(6, 6, 6))) {
            if (a.field_70128_L || COUNTED.contains(a.func_145782_y()) || !ours(a.field_70250_c)) {
                continue;
            }
            net.minecraft.util.Vec3 from = new net.minecraft.util.Vec3(a.field_70165_t, a.field_70163_u, a.field_70161_v);
            net.minecraft.util.Vec3 to = new net.minecraft.util.Vec3(
                    a.field_70165_t + a.field_70159_w, a.field_70163_u + a.field_70181_x,
                    a.field_70161_v + a.field_70179_y);
            // An arrow counts if it is inside the box, or if its next movement step meets the box
            // before any block.
            net.minecraft.util.MovingObjectPosition mp = hit.func_72327_a(from, to);
            net.minecraft.util.MovingObjectPosition wall = w.func_72933_a(from, to);
            boolean inside = hit.func_72318_a(from);
            if (inside || mp != null && (wall == null || inside
                    || from.func_72436_e(mp.field_72307_f) < from.func_72436_e(wall.field_72307_f))) {
                COUNTED.add(a.func_145782_y());
                a.func_70106_y();
                score++;
                PROGRESSION.result(true);
                // A hit scores, feeds the progression and places a new target; at most one hit
                // counts per tick.
                placeBowTarget(w);
                return;
            }
        }
    }

    /**
     * Client tick driving every drill: pause and stop keys, cleanup when the world is gone,
     * freezing during a pause, pending results, then the per-drill checks on the client player.
     */
    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        // Pause-Taste: pausiert den Drill/die Arena bis zum erneuten Dr&#252;cken.
        int key = PAUSE_KEY.key();
        // Keys are read only while no screen is open.
        boolean keyDown = key > 0 && mc.field_71462_r == null && mc.field_71439_g != null
                && Keyboard.isKeyDown(key);
        if (keyDown && !keyWas && !preparingRound && (drill != Drill.NONE || TrainingArena.running()))
            setPause(!manualPause);
        keyWas = keyDown;
        // Beenden-Taste: bricht alles Laufende ab.
        int sk = STOP_KEY.key();
        boolean stopDown = sk > 0 && mc.field_71462_r == null && mc.field_71439_g != null
                && Keyboard.isKeyDown(sk);
        if (stopDown && !stopWas) stopAll();
        stopWas = stopDown;
        // Ohne Drill/Arena: Pause-Schalter nicht verwaist lassen.
        if (manualPause && drill == Drill.NONE && !TrainingArena.running()) setPause(false);
        if (drill == Drill.NONE) return;
        if (server() == null || mc.field_71439_g == null || mc.field_71441_e == null) {
            // Leaving single player or the world ends the drill locally, without a server task.
            drill = Drill.NONE; roundRequest++; preparingRound = false; roundSpawn = null; manualPause = false;
            return; }
        // Nothing is judged while a round is being built.
        if (preparingRound) return;            // Runde wird neu aufgebaut
        long now = System.currentTimeMillis();
        // Pause/Men&#252; friert alle Fristen ein; die Gnadenfrist beh&#228;lt ihren Rest.
        if (manualPause || mc.func_147113_T()) {
            if (pauseStart == 0) pauseStart = now;   // erstes Einfrieren erfassen
            return;
        }
        // Runs before the deadline shift, and only while not frozen.
        confirmBreaks(mc, now);
        if (pauseStart > 0) {                  // Pause vorbei: alle Fristen um die Pausendauer verschieben
            // Every running deadline moves by the frozen time dt; the grace period ends at least
            // 300 ms after resuming.
            long dt = now - pauseStart; pauseStart = 0;
            if (startedAt > 0) startedAt += dt;
            if (endsAt > 0) endsAt += dt;
            if (resultAt > 0) resultAt += dt;
            if (landedAt > 0) landedAt += dt;
            graceUntil = Math.max(graceUntil + dt, now + 300);
        }
        // While a result is pending, the only action is to start the next round when its time
        // comes.
        if (resultAt > 0) { if (now >= resultAt) { resultAt = 0; doAgain(); } return; }
        // Als Flug gilt erst, wer deutlich &#252;ber der Plattform war.
        if (drill == Drill.MLG && mc.field_71439_g.field_70163_u > y0 + 6) airborne = true;
        // Evidence is gathered even during the grace period.
        observeNative(mc.field_71439_g);
        // After a teleport the player gets a grace period before any check runs.
        if (now < graceUntil) return;          // Vorbereitung: erst loslegen d&#252;rfen
        double px = mc.field_71439_g.field_70165_t, py = mc.field_71439_g.field_70163_u,
                pz = mc.field_71439_g.field_70161_v;
        boolean ground = mc.field_71439_g.field_70122_E; World w = mc.field_71441_e;
        switch (drill) {
            case TOWER: {
                DrillGhosts.sample(px, py, pz);
                int h = cur;
                // Start, sobald der Spieler &#252;ber der Plattform ist.
                if (startedAt == 0 && py > y0 + 1.3) startedAt = now;
                // Done on the ground at the top height; the final word is acceptedGoal inside
                // finish.
                if (startedAt > 0 && ground && py >= y0 + 1 + h - 0.01) {
                    finish(String.format(Locale.GERMANY, "%d Bl\u00f6cke Turm in %.1f s", h,
                            (now - startedAt) / 1000.0), "tower" + h, (now - startedAt) / 1000.0, true);
                } else if (py < y0 - 4) { status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case MLG: {
                // Landing: after the fall, below 2.6 above the floor and on ground or in water;
                // judged 300 ms later.
                boolean down = airborne && py < y0 + 2.6
                        && (ground || mc.field_71439_g.func_70090_H());
                if (down && landedAt == 0) landedAt = now;
                boolean landed = landedAt > 0 && (now - landedAt) > 300;
                if (landed || py < y0 - 6) {
                    // A rescue needs the native goal; while the proof has not settled, the check
                    // repeats on the next tick.
                    boolean rescued = landed && nativeGoal(mc.field_71439_g);
                    if (rescued && !acceptedGoal(mc.field_71439_g, mc.field_71439_g.field_70173_aa)) { return; }
                    tries++;
                    // A rescue counts toward the saved total, which is recorded as the MLG score;
                    // a miss records a failure and shows the retry tip.
                    if (rescued) { ATTEMPTS.record(true); PROGRESSION.result(true); score++;
                        status = "\u00a7aGerettet! \u00a77(" + score + " von " + tries + ")";
                        record("mlg", score, false); } else { ATTEMPTS.record(false); PROGRESSION.result(false); techniqueRetryUntil = now + 6000;
                        status = "\u00a7cZu sp\u00e4t \u2013 " + score + " von " + tries + " gerettet"; }
                    // The next fall comes 1.2 s later either way.
                    again(1200);
                } break; }
            case DIAGONAL: {
                if (!SkillAssessment.building()) DrillGhosts.sample(px, py, pz);
                // The start platform has radius 2, hence ±2.6.
                boolean onStart = Math.abs(px - bx - 0.5) <= 2.6 && Math.abs(pz - bz - 0.5) <= 2.6;
                if (startedAt == 0 && !onStart && py > y0) startedAt = now;
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 2.6
                        && Math.abs(pz - tz - 0.5) <= 2.6) {
                    int len = cur; finish(String.format(Locale.GERMANY, "Diagonal %d Bl\u00f6cke in %.1f s", len,
                            (now - startedAt) / 1000.0), "diag" + len, (now - startedAt) / 1000.0, true);
                } else if (py < y0 - 4) { SkillAssessment.bridgeFall(); status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case BACKBRIDGE: {
                DrillGhosts.sample(px, py, pz);
                // Radius-1 platforms, hence ±1.6.
                boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6;
                if (startedAt == 0 && !onStart && py > y0) { startedAt = now;
                    lookTicks = 0; forwardTicks = 0; }
                if (startedAt > 0 && !onStart) { // Blickrichtung merken: echtes Backbridge
                    double yaw = Math.toRadians(mc.field_71439_g.field_70177_z); // schaut zur&#252;ck
                    lookTicks++;
                    // The view vector (−sin yaw, cos yaw) projected onto the build direction above
                    // 0.3 counts as looking toward the target.
                    forwardTicks += (-Math.sin(yaw) * bdx + Math.cos(yaw) * bdz) > 0.3 ? 1 : 0; }
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 1.6
                        && Math.abs(pz - tz - 0.5) <= 1.6) {
                    double sec = (now - startedAt) / 1000.0;
                    // More than 30 % forward rejects the run, e.g. 61 of 200 ticks.
                    if (forwardTicks > lookTicks * 0.3) {      // &gt;30&#160;% vorw&#228;rts gebaut: kein Backbridge
                        say(String.format(Locale.GERMANY, "%d Bl\u00f6cke in %.1f s \u2013 aber vorw\u00e4rts gebaut, das z\u00e4hlt hier nicht. Blick zur\u00fcck zur Startplattform!", cur, sec));
                        status = "\u00a7eR\u00fcckw\u00e4rts bauen: R\u00fccken zum Ziel";
                        startedAt = 0; retry(2500);
                    } else finish(String.format(Locale.GERMANY, "R\u00fcckw\u00e4rts %d Bl\u00f6cke in %.1f s", cur, sec), "back" + cur, sec, true);
                } else if (py < y0 - 4) { status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case STRAIGHT: {
                if (!SkillAssessment.building()) DrillGhosts.sample(px, py, pz);
                boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6;
                if (startedAt == 0 && !onStart && py > y0) startedAt = now;
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 1.6
                        && Math.abs(pz - tz - 0.5) <= 1.6) {
                    double sec = (now - startedAt) / 1000.0;
                    finish(String.format(Locale.GERMANY, "Gerade %d Bl\u00f6cke in %.1f s", cur, sec),
                            "straight" + cur, sec, true);
                } else if (py < y0 - 4) { SkillAssessment.bridgeFall(); status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case STAIRBRIDGE: case LADDER: {
                // Ziel: auf dem Goldblock der Zielplattform stehen (Leiter: schmaler Korridor).
                boolean onGoal = ground && py >= ty + 1 - 0.01 && py < ty + 1.2
                        && Math.abs(px - tx - 0.5) <= 1.5 && Math.abs(pz - tz - 0.5) <= (drill == Drill.LADDER ? 0.5 : 1.5)
                        && w.func_180495_p(new BlockPos(px, py - 0.1, pz)).func_177230_c() == Blocks.field_150340_R;
                // onGoal requires standing on gold at ty + 1 within ±1.5 blocks; for the ladder
                // only ±0.5 along z, keeping to the wall top.
                if (startedAt > 0 && onGoal) {
                    double sec = (now - startedAt) / 1000.0;
                    finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec),
                            bestKey(), sec, true);
                } else if (py < y0 - 4) {
                    status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500);
                } break; }
            case REPAIR: case TOOLRUN: {
                boolean repair = drill == Drill.REPAIR;
                // Repair counts correctly filled holes, the tool run counts removed blocks.
                int done = repair ? correct(w) : targets.size() - filled(w);
                if (startedAt == 0 && !repair && done > 0) startedAt = now;
                boolean gold = ground && w.func_180495_p(new BlockPos(px, py - 0.1, pz)).func_177230_c() == Blocks.field_150340_R && Math.abs(px - tx - 0.5) < 1.6 && Math.abs(pz - tz - 0.5) < 1.6 && Math.abs(py - ty - 1.0) < .2;
                // The finish needs all tasks done and the player standing on the gold block.
                if (startedAt > 0 && gold && done == targets.size()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec), bestKey(), sec, true); }
                else if (gold && done < targets.size()) status = Lang.tr("\u00a7eErst alle Aufgaben erledigen: ", "\u00a7eComplete every task first: ") + done + "/" + targets.size();
                else if (py < y0 - 4) { status = Lang.tr("\u00a7eTipp: An der L\u00fccke ducken und erst den n\u00e4chsten Block sichern.", "\u00a7eTip: sneak at the gap and secure the next block first."); retry(1000); }
                break; }
            case SLALOM: case DESCENT: {
                // The clock starts once the player moves 0.2 from the start centre.
                if (startedAt == 0 && Math.hypot(px - bx - 0.5, pz - bz - 0.5) > .2) startedAt = now;
                observeRoute(mc.field_71439_g); boolean goal = ground && w.func_180495_p(new BlockPos(px, py - .1, pz)).func_177230_c() == Blocks.field_150340_R;
                if (startedAt > 0 && goal && score == targets.size()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec), bestKey(), sec, true); }
                else if (goal && score < targets.size()) status = Lang.tr("\u00a7eKontrollpunkte der Reihe nach! Als N\u00e4chstes: ", "\u00a7eVisit checkpoints in order! Next: ") + (score + 1);
                else if (py < (drill == Drill.DESCENT ? ty : y0) - 4) { status = drill == Drill.DESCENT ? Lang.tr("\u00a7eTipp: Auf die n\u00e4chste blaue Plattform zielen, dann den n\u00e4chsten Sprung planen.", "\u00a7eTip: aim for the next blue platform, then plan the next jump.") : Lang.tr("\u00a7eTipp: Blick fr\u00fch zum n\u00e4chsten Mauerdurchgang drehen.", "\u00a7eTip: turn towards the next opening early."); retry(1000); }
                break; }
            case PEARL: {
                // Wurf erkennen: der Perlenstack in Slot 0 schrumpft genau dann,
                // wenn eine Perle geworfen wird.
                ItemStack s = mc.field_71439_g.field_71071_by.func_70301_a(0);
                int left = s != null && s.func_77973_b() == Items.field_151079_bi ? s.field_77994_a : 0;
                // A smaller pearl stack means a throw; the clock runs per throw.
                if (left < pearlsBefore) {
                    pearlsBefore = left; shots++; startedAt = now; }
                boolean away = Math.abs(px - bx - 0.5) > 3.0 || Math.abs(pz - bz - 0.5) > 3.0;
                // A throw is judged once the pearl landed and the player is on ground, or after a
                // fall or five seconds, but never within the first 400 ms.
                if (startedAt > 0 && (pearlLanded && ground || py < Math.min(y0, ty) - 6
                        || (now - startedAt) > 5000) && (now - startedAt) > 400) {
                    int dx = Math.abs((int) Math.floor(px) - tx), dz = Math.abs((int) Math.floor(pz) - tz);
                    int pts = pearlPoints(mc.field_71439_g);
                    score += pts;
                    // Any points count as an attempt success; the progression counts only 2 or 3
                    // points.
                    ATTEMPTS.record(pts > 0); PROGRESSION.result(pts >= 2); if (pts == 0) techniqueRetryUntil = now + 6000;
                    startedAt = 0; pearlLanded = false; PROOF.reset(0,0,false);
                    status = pts == 3 ? "\u00a76Volltreffer! +3" : pts > 0 ? "\u00a7a+" + pts
                            : "\u00a7cDaneben";
                    // After ten pearls the total is recorded; otherwise the player goes back to
                    // the start.
                    if (shots >= 10) { finish(score + " Punkte mit 10 Perlen",
                            "pearl" + (int) PEARL_D.value(), score, false);
                        score = 0; shots = 0; } else { backToStart(mc); }
                }
                break; }
            case BOW:
                // Absturz: zur&#252;ck zum Start.
                if (py < y0 - 4) backToStart(mc);
                // At the time limit the run records the hits, reports accuracy and ends unless the
                // warm-up continues with its next drill.
                if (now >= endsAt) {
                    int secs = (int) Math.round(BOW_T.value());
                    String acc = shots > 0 ? String.format(Locale.GERMANY,
                            " (%d %% Trefferquote)", Math.round(100.0 * score / shots)) : "";
                    boolean best = record("bow" + secs, score, false);
                    say(score + " Treffer in " + secs + " s" + acc
                            + (best ? " \u2013 neuer Rekord!" : "."));
                    if (WarmUp.onResult("bow" + secs, score) && WarmUp.next()) return;
                    stop(); return;
                }
                break;
            case PARKOUR: {
                // Parkour: the clock starts on leaving the start; the finish needs every step
                // landed in order and standing on the finish block; dropping three below the
                // lowest step resets progress and returns the player.
                observeParkour(mc.field_71439_g); boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6; if (startedAt == 0 && !onStart) startedAt = now; if (finish != null && ground && parkourStep == PARKOUR_STEPS.size() && new BlockPos(px, py - 0.5, pz).equals(finish) && startedAt > 0) { int n=(int)PARKOUR_N.value(); finish(String.format(Locale.GERMANY,"%d Spr\u00fcnge in %.1f s",n,(now-startedAt)/1000.0), "parkour"+n, (now-startedAt)/1000.0, true);} else if (py < lowestY - 3) { status="\u00a7cRunter \u2013 zur\u00fcck zum Start"; startedAt=0; parkourStep=0; parkourAir=false; backToStart(mc); } break; }
            // TNT: an accepted landing scores; falling six below the lower platform is a miss.
            // Both count toward the tries at the current distance.
            case TNT: { if(acceptedGoal(mc.field_71439_g,mc.field_71439_g.field_70173_aa)) { ATTEMPTS.record(true); PROGRESSION.result(true); tries++; score++; status="\u00a7aGeschafft! \u00a77("+score+" von "+tries+")"; record("tnt"+cur,score,false); again(1000); } else if(py < Math.min(y0,ty)-6){tries++;status="\u00a7cZu kurz \u2013 "+score+" von "+tries;retry(600);} break; }
            // Fireball uses the same rules as TNT.
            case FIREBALL: { if(acceptedGoal(mc.field_71439_g,mc.field_71439_g.field_70173_aa)) { ATTEMPTS.record(true); PROGRESSION.result(true); tries++; score++; status="\u00a7aGeschafft! \u00a77("+score+" von "+tries+")"; record("fireball"+cur,score,false); again(1000); } else if(py < Math.min(y0,ty)-6){tries++;status="\u00a7cDaneben \u2013 "+score+" von "+tries+" \u00a78(Tipp: Feuerball direkt hinter dich auf den Boden, dann springen)";retry(600);} break; }
            case BLOCKIN: {
                int filled = filled(w);
                if (startedAt == 0 && filled > 0) startedAt = now;
                // Rebuild mode needs every position in the right material; free mode any block in
                // every target.
                boolean done = required.isEmpty() ? filled >= targets.size()
                        : correct(w) >= required.size();
                if (startedAt > 0 && done) {
                    String what = required.isEmpty() ? "Bett" : "Verteidigung "
                            + biVariant.number;
                    // Result key by mode: blockin<layers> or blockinv<variant layers>.
                    String bk = required.isEmpty() ? "blockin" + (int) LAYERS.value()
                            : "blockinv" + biVariant.layers.length;
                    finish(String.format(Locale.GERMANY, "%s in %.1f s eingebaut", what,
                            (now - startedAt) / 1000.0), bk, (now - startedAt) / 1000.0, true);
                }
                if (py < y0 - 4) { status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(600); }
                break; }
            // Bed break: the clock starts with the first removed target, and the run ends once
            // either bed half is gone.
            case BEDBREAK: { if(startedAt==0&&filled(w)<targets.size()) startedAt=now; if(w.func_180495_p(new BlockPos(bx,y0+1,bz)).func_177230_c()==Blocks.field_150324_C&&w.func_180495_p(new BlockPos(bx+hdx,y0+1,bz+hdz)).func_177230_c()==Blocks.field_150324_C){ if(py<y0-4){status="\u00a7cRunter gefallen \u2013 nochmal!";retry(600);} } else { double sec=startedAt==0?0:(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "Bett (Verteidigung %d) in %.1f s abgebaut", variant.number, sec), "bedbreak"+variant.layers.length, sec, true);} break; }
            // Precision finishes when all nine cells hold wool.
            case PRECISION: if(startedAt>0 && correct(w)==required.size() && !required.isEmpty()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, Lang.tr("9 Wollfelder in %.1f s", "9 wool targets in %.1f s"), sec), bestKey(), sec, true);} else if(py<y0-4){status="\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500);} break;
            case REACTION: if(startedAt>0&&score>=12){double sec=(now-startedAt)/1000.0;finish(String.format(Locale.GERMANY, Lang.tr("12 Reaktionsziele in %.1f s","12 reaction targets in %.1f s"),sec),bestKey(),sec,true);} else if(py<y0-4){status=Lang.tr("\u00a7eTipp: Auf der Plattform bleiben und nur das markierte Feld setzen.","\u00a7eTip: stay on the platform and place only at the marked target.");retry(1000);} break;
            // The trap clock start is checked every fourth tick; leaving the cage sideways or
            // above finishes.
            case TRAP: if(startedAt==0&&(mc.field_71439_g.field_70173_aa%4)==0&&filled(w)<targets.size()) startedAt=now; boolean out=Math.abs(px-bx-.5)>trapR+.8||Math.abs(pz-bz-.5)>trapR+.8||py>y0+trapTop+1.2; if(out&&startedAt>0){finish(String.format(Locale.GERMANY,"In %.1f s ausgebrochen",(now-startedAt)/1000.0),"trap",(now-startedAt)/1000.0,true);} else if(py<y0-4) retry(500); break;
            case SELFBLOCK: {
                int n = enclosed(mc);
                if (SB_MODE.index() == 0) {
                    // The clock starts on climbing, breaking a target or moving.
                    if (startedAt == 0 && (py > y0 + 1.6 || filled(w) < targets.size()
                            || Math.abs(mc.field_71439_g.field_70159_w)
                                    + Math.abs(mc.field_71439_g.field_70179_y) > 0.05))
                        startedAt = now;
                    observeNative(mc.field_71439_g);
                    boolean bedGone = w.func_180495_p(new BlockPos(bx, y0+1, bz)).func_177230_c() != Blocks.field_150324_C
                            || w.func_180495_p(new BlockPos(bx+hdx, y0+1, bz+hdz)).func_177230_c() != Blocks.field_150324_C;
                    if (bedGone) {
                        double sec = startedAt == 0 ? 0 : (now - startedAt) / 1000.0;
                        // A bed taken before the block-in is rejected and counted as a retry.
                        if (blockedIn) {
                            finish(String.format(Locale.GERMANY, "Block-in: Bett in %.1f s" + " \u2013 sauber eingebaut", sec)
                                    + (sec <= 2.5 ? " \u00a76\u2013 Profi-Ziel 2,5 s geschafft!" : ""),
                                    (SB_JUMP.on() ? "blockinj" : "blockinbed") + variant.layers.length, sec, true);
                        } else {
                            say(String.format(Locale.GERMANY, "Bett in %.1f s \u2013 aber" + " ohne Block-in (z\u00e4hlt nicht)", sec));
                            status = "\u00a7eErst oben rundum einbauen, dann zum Bett!";
                            startedAt = 0; retry(2500);
                        }
                    } else if (py < y0-4) {
                        status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(600);
                    } else if (SB_PUSH.on() && startedAt > 0 && n < 9 && now >= nextPush) {
                        nextPush = now + 2200 + RNG.nextInt(2200);
                        status = "\u00a7cEin Verteidiger trifft dich \u2013 bau dich ein!";
                        MinecraftServer srv = server();
                        UUID id = mc.field_71439_g.func_110124_au();
                        double a = RNG.nextDouble() * Math.PI * 2;
                        // Sto&#223; in zuf&#228;llige Richtung auf dem Server-Thread ausf&#252;hren
                        if (srv != null) srv.func_152344_a(() -> {
                            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                            // A horizontal push of 0.42 in a random direction and 0.32 upward.
                            if (sp != null) { sp.field_70159_w = Math.cos(a) * 0.42;
                                sp.field_70179_y = Math.sin(a) * 0.42; sp.field_70181_x = 0.32;
                                sp.field_70133_I = true;
                                sp.field_70170_p.func_72956_a(sp, "game.player.hurt", 1, 1); } });
                    }
                } else {
                    // Build-only mode: the clock starts with the first neighbouring block and
                    // stops at all nine.
                    if (startedAt == 0 && n > 0) startedAt = now;
                    if (startedAt > 0 && n >= 9) {
                        finish(String.format(Locale.GERMANY, "In %.1f s eingebaut", (now - startedAt) / 1000.0),
                                "selfblock", (now - startedAt) / 1000.0, true);
                    } else if (py < y0-4) {
                        status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(500);
                    }
                }
                break; }
            default: break;
        }
    }

    /**
     * Item stack of the material; wool, clay and glass take the team colour.
     */
    private static ItemStack block(BedDefenses.Mat m, EnumDyeColor team, int n) {
        switch (m) {
            case WOOL: return new ItemStack(Blocks.field_150325_L, n, team.func_176765_a());
            case WOOD: return new ItemStack(Blocks.field_150344_f, n);
            case END_STONE: return new ItemStack(Blocks.field_150377_bs, n);
            case CLAY: return new ItemStack(Blocks.field_150406_ce, n, team.func_176765_a());
            case GLASS: return new ItemStack(Blocks.field_150399_cn, n, team.func_176765_a());
            default: return new ItemStack(Blocks.field_150343_Z, n);
        }
    }

    /**
     * Block for a material, compared by type only, so the colour never matters.
     */
    private static Block blockOf(BedDefenses.Mat m) {
        switch (m) {
            case WOOL: return Blocks.field_150325_L;
            case WOOD: return Blocks.field_150344_f;
            case END_STONE: return Blocks.field_150377_bs;
            case CLAY: return Blocks.field_150406_ce;
            case GLASS: return Blocks.field_150399_cn;
            default: return Blocks.field_150343_Z;
        }
    }

    /** Anzahl der Zielblöcke, die bereits mit dem richtigen Material stehen. */
    private static int correct(World w) {
        int n = 0;
        for (Map.Entry<BlockPos, BedDefenses.Mat> en : required.entrySet()) {
            // Compares the block type, so any wool colour counts as wool.
            if (w.func_180495_p(en.getKey()).func_177230_c() == blockOf(en.getValue())) n++;
        }
        return n;
    }

    /** Zeichnet fehlende Zielblöcke als Schablone; falsch belegte Felder werden rot umrandet. */
    @SubscribeEvent
    public void onRenderWorld(RenderWorldLastEvent e) {
        Map<BlockPos, BedDefenses.Mat> req = required;
        Minecraft mc = Minecraft.func_71410_x();
        // Only drills with required cells draw the overlay.
        if (drill != Drill.BLOCKIN && drill != Drill.PRECISION && drill != Drill.REPAIR && drill != Drill.REACTION
                && drill != Drill.SLALOM && drill != Drill.DESCENT || req.isEmpty() || mc.field_71441_e == null) return;
        RenderManager rm = mc.func_175598_ae();
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Depth writes are off while drawing the translucent boxes and are restored at the end.
        GlStateManager.func_179132_a(false);
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer wr = tes.func_178180_c();
        for (Map.Entry<BlockPos, BedDefenses.Mat> en : req.entrySet()) {
            BlockPos p = en.getKey();
            Block cur = mc.field_71441_e.func_180495_p(p).func_177230_c();
            boolean ok = cur == blockOf(en.getValue());
            // Correct cells draw nothing.
            if (ok) continue;
            boolean wrong = cur != Blocks.field_150350_a;
            int c = wrong ? -50384 : matColor(en.getValue());
            // Missing cells get a box shrunk by 0.18 per side in the material colour; wrong cells
            // get an outline just outside the block in a fixed warning colour.
            AxisAlignedBB box = new AxisAlignedBB(p, p.func_177982_a(1, 1, 1))
                    .func_72314_b(wrong ? 0.004 : -0.18, wrong ? 0.004 : -0.18, wrong ? 0.004 : -0.18);
            float r = (c >> 16 & 0xff) / 255f, g = (c >> 8 & 0xff) / 255f, b = (c & 0xff) / 255f;
            if (!wrong) {
                // Draw mode 7 is GL_QUADS; mode 1 below is GL_LINES.
                wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                boxQuads(wr, box, r, g, b, 0.38F);
                tes.func_78381_a();
            }
            GL11.glLineWidth(wrong ? 3F : 1.5F);
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
            boxLines(wr, box, r, g, b, 0.9F);
            tes.func_78381_a();
        }
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    private static int matColor(BedDefenses.Mat m) {
        switch (m) {
            case WOOL: return 0xF2F2F2;
            case WOOD: return 0xB08550;
            case END_STONE: return 0xEDEBB0;
            case CLAY: return 0xB0705A;
            case GLASS: return 0x9FDCF5;
            default: return 0x5B3F8C;
        }
    }

    private static void boxQuads(WorldRenderer w, AxisAlignedBB a, float r, float g, float b, float alpha) {
        // Six faces, each with four corners as x, y, z triples.
        double[][] f = {{a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72334_f, a.field_72340_a, a.field_72338_b, a.field_72334_f}, {a.field_72340_a, a.field_72337_e, a.field_72339_c, a.field_72340_a, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72339_c}, {a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72340_a, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72339_c}, {a.field_72340_a, a.field_72338_b, a.field_72334_f, a.field_72336_d, a.field_72338_b, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72334_f}, {a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72340_a, a.field_72338_b, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72339_c}, {a.field_72336_d, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72338_b, a.field_72334_f}};
        for (double[] q : f) for (int i = 0; i < 12; i += 3) w.func_181662_b(q[i], q[i + 1], q[i + 2]).func_181666_a(r, g, b, alpha).func_181675_d();
    }

    private static void boxLines(WorldRenderer w, AxisAlignedBB a, float r, float g, float b, float alpha) {
        // Twelve edges as 24 line vertices: four along x, four along z and four along y.
        double[] xs = {a.field_72340_a, a.field_72336_d}, ys = {a.field_72338_b, a.field_72337_e}, zs = {a.field_72339_c, a.field_72334_f};
        for (double y : ys) for (double z : zs) {
            w.func_181662_b(a.field_72340_a, y, z).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(a.field_72336_d, y, z).func_181666_a(r, g, b, alpha).func_181675_d();
        }
        for (double y : ys) for (double x : xs) {
            w.func_181662_b(x, y, a.field_72339_c).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(x, y, a.field_72334_f).func_181666_a(r, g, b, alpha).func_181675_d();
        }
        for (double x : xs) for (double z : zs) {
            w.func_181662_b(x, a.field_72338_b, z).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(x, a.field_72337_e, z).func_181666_a(r, g, b, alpha).func_181675_d();
        }
    }

    /** Clientseitig verschwundene Zielblöcke werden kurz darauf auch im integrierten Server abgebaut. */
    private static void confirmBreaks(Minecraft mc, long now) {
        // Only for the mining drills; otherwise the bookkeeping is cleared.
        if (drill != Drill.BEDBREAK && drill != Drill.TRAP
                && !(drill == Drill.SELFBLOCK && SB_MODE.index() == 0)) {
            LAST_SOLID.clear();
            BROKEN.clear();
            return;
        }
        List<BlockPos> ps = new ArrayList<>(targets);
        if (drill == Drill.BEDBREAK || drill == Drill.SELFBLOCK) {
            ps.add(new BlockPos(bx, y0 + 1, bz));
            ps.add(new BlockPos(bx + hdx, y0 + 1, bz + hdz));
        }
        for (BlockPos p : ps) {
            boolean solid = !mc.field_71441_e.func_175623_d(p);
            // A target that was solid last tick and is air now starts a timer.
            if (!solid && LAST_SOLID.remove(p)) BROKEN.put(p, now);
            else if (solid) LAST_SOLID.add(p);
        }
        MinecraftServer srv = server();
        if (srv == null || BROKEN.isEmpty()) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        Iterator<Map.Entry<BlockPos, Long>> it = BROKEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> en = it.next();
            // Waits 60 ms, then queues a server break only for entries younger than 2 s; the
            // server breaks the block only if it is still solid and within 6 blocks (36 squared).
            if (now - en.getValue() < 60) continue;
            it.remove();
            if (now - en.getValue() > 2000) continue;
            final BlockPos p = en.getKey();
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                WorldServer sw = srv.func_71218_a(0);
                if (sp != null && !sw.func_175623_d(p) && sp.func_70092_e(p.func_177958_n() + 0.5,
                        p.func_177956_o() + 0.5, p.func_177952_p() + 0.5) < 36D)
                    sp.field_71134_c.func_180237_b(p);
            });
        }
    }

    private static int enclosed(Minecraft mc) {
        return enclosed(mc.field_71439_g);
    }

    /**
     * Counts the nine solid cells around the player: four beside the feet, four beside the head,
     * and the one above the head.
     */
    private static int enclosed(EntityPlayer p) {
        BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v);
        BlockPos[] ps = {feet.func_177978_c(), feet.func_177968_d(), feet.func_177974_f(), feet.func_177976_e(),
                feet.func_177984_a().func_177978_c(), feet.func_177984_a().func_177968_d(),
                feet.func_177984_a().func_177974_f(), feet.func_177984_a().func_177976_e(), feet.func_177981_b(2)};
        int n = 0;
        for (BlockPos q : ps) if (!p.field_70170_p.func_175623_d(q)) n++;
        return n;
    }

    private static int pearlPoints(EntityPlayer p) {
        // Points only after a landing, on the ground and within 0.6 of the target top. Rings by
        // the larger axis offset: 0 gives 3, 1 gives 2, 2 gives 1.
        if (!pearlLanded || !p.field_70122_E || Math.abs(p.field_70163_u - ty - 1.0) >= 0.6) return 0;
        int r = Math.max(Math.abs((int) Math.floor(p.field_70165_t) - tx),
                Math.abs((int) Math.floor(p.field_70161_v) - tz));
        return r == 0 ? 3 : r == 1 ? 2 : r == 2 ? 1 : 0;
    }

    /**
     * Like enclosed, but counts only cells the player placed.
     */
    private static int ownCover(EntityPlayer p) {
        BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v);
        int n = 0;
        for (BlockPos q : new BlockPos[]{feet.func_177978_c(), feet.func_177968_d(), feet.func_177974_f(),
                feet.func_177976_e(), feet.func_177984_a().func_177978_c(), feet.func_177984_a().func_177968_d(),
                feet.func_177984_a().func_177974_f(), feet.func_177984_a().func_177976_e(),
                feet.func_177981_b(2)})
            if (OWN_PLACED.contains(q) && !p.field_70170_p.func_175623_d(q)) n++;
        return n;
    }
    private static void observeParkour(EntityPlayer p) {
        // A step counts once the player was in the air and then stands on exactly the next step.
        if (!p.field_70122_E) parkourAir = true;
        if (parkourAir && p.field_70122_E && parkourStep < PARKOUR_STEPS.size()
                && new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v).equals(PARKOUR_STEPS.get(parkourStep))) {
            parkourStep++; parkourAir = false;
        }
    }

    private static void observeRoute(EntityPlayer p) {
        // Checkpoints in order: standing on the next one within 0.8 along x, 0.6 along z and 0.2
        // in height advances score and moves the marker above the following checkpoint.
        if (p.field_70122_E && score < targets.size()) {
            BlockPos t = targets.get(score);
            if (Math.abs(p.field_70165_t - t.func_177958_n() - 0.5) < 0.8
                    && Math.abs(p.field_70161_v - t.func_177952_p() - 0.5) < 0.6
                    && Math.abs(p.field_70163_u - t.func_177956_o() - 1.0) < 0.2) {
                score++;
                required = score < targets.size()
                        ? Collections.singletonMap(targets.get(score).func_177984_a(), BedDefenses.Mat.WOOL)
                        : Collections.emptyMap();
            }
        }
    }

    private static void observeNative(EntityPlayer p) {
        // Records air time, parkour steps, water after the bucket, ladder levels on own ladders
        // while rising, and the bed block-in.
        if (!p.field_70122_E) PROOF.airborne();
        if (drill == Drill.PARKOUR) observeParkour(p);
        if (drill == Drill.MLG && p.func_70090_H() && PROOF.has(4)) waterTouched = true;
        if (drill == Drill.LADDER && p.func_70617_f_() && OWN_PLACED.contains(new BlockPos(p))
                && (p.field_70181_x > 0.01 || p.field_70163_u > p.field_70167_r + 0.01))
            LADDER_LEVELS.add((int) Math.floor(p.field_70163_u));
        // Blocked in: nine solid cells, standing at least 1.9 above the floor, at least three own
        // cells and an own roof.
        if (drill == Drill.SELFBLOCK && SB_MODE.index() == 0 && enclosed(p) >= 9
                && p.field_70163_u >= y0 + 1.9 && ownCover(p) >= 3 && OWN_PLACED
                .contains(new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v).func_177981_b(2))) {
            blockedIn = true;
        }
    }

    /**
     * Wool needs shears, planks an axe, anything else a pickaxe; an empty hand never counts.
     */
    private static boolean properTool(EntityPlayer player, Block block) {
        ItemStack s = player.func_70694_bm();
        if (s == null) return false;
        return block == Blocks.field_150325_L ? s.func_77973_b() == Items.field_151097_aZ
                : block == Blocks.field_150344_f ? s.func_77973_b() instanceof ItemAxe
                : s.func_77973_b() instanceof ItemPickaxe;
    }

    /**
     * Every block from y0 + 1 to y0 + cur in the origin column must be one the player placed and
     * must pass the block check.
     */
    private static boolean ownTower(World world) {
        for (int y = 1; y <= cur; y++) {
            BlockPos p = new BlockPos(bx, y0 + y, bz);
            if (!OWN_PLACED.contains(p) || !world.func_180495_p(p).func_177230_c().func_149686_d()) return false;
        }
        return true;
    }

    /** Breitensuche über eigene Blöcke (und die Plattformen an beiden Enden) mit zwei Blöcken Kopffreiheit. */
    static boolean connectedBridge(World world, BlockPos start, BlockPos end, Set<BlockPos> owned) {
        if (owned.isEmpty()) return false;
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> closed = new HashSet<>();
        open.add(start);
        closed.add(start);
        // The search box spans both ends with 3 blocks of margin, and heights from the lower end
        // to one above the higher.
        int minX = Math.min(start.func_177958_n(), end.func_177958_n()) - 3;
        int maxX = Math.max(start.func_177958_n(), end.func_177958_n()) + 3;
        int minZ = Math.min(start.func_177952_p(), end.func_177952_p()) - 3;
        int maxZ = Math.max(start.func_177952_p(), end.func_177952_p()) + 3;
        int minY = Math.min(start.func_177956_o(), end.func_177956_o());
        int maxY = Math.max(start.func_177956_o(), end.func_177956_o()) + 1;
        while (!open.isEmpty()) {
            BlockPos current = open.removeFirst();
            if (current.equals(end)) return true;
            // Neighbours differ horizontally and by up to one block in height, never straight up
            // or down.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = current.func_177982_a(dx, dy, dz);
                    if (next.func_177958_n() < minX || next.func_177958_n() > maxX
                            || next.func_177952_p() < minZ || next.func_177952_p() > maxZ
                            || next.func_177956_o() < minY || next.func_177956_o() > maxY
                            || closed.contains(next)) continue;
                    // Cells within 2 of either end, at that end's height, count as platform even
                    // when not own.
                    boolean endedge = (next.func_177956_o() == start.func_177956_o()
                            && Math.abs(next.func_177958_n() - start.func_177958_n()) <= 2
                            && Math.abs(next.func_177952_p() - start.func_177952_p()) <= 2)
                            || (next.func_177956_o() == end.func_177956_o()
                            && Math.abs(next.func_177958_n() - end.func_177958_n()) <= 2
                            && Math.abs(next.func_177952_p() - end.func_177952_p()) <= 2);
                    if (!endedge && !owned.contains(next)) continue;
                    // Each cell needs a block that passes the check and two air blocks above it.
                    if (!world.func_180495_p(next).func_177230_c().func_149686_d()
                            || !world.func_175623_d(next.func_177984_a())
                            || !world.func_175623_d(next.func_177981_b(2))) continue;
                    closed.add(next);
                    open.add(next);
                }
            }
        }
        return false;
    }

    /**
     * Strict per-drill goal from the world and the tracked evidence; acceptedGoal adds the settle
     * check, and finish requires it.
     */
    private static boolean nativeGoal(EntityPlayer p) {
        World w = p.field_70170_p;
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v); // genau: ein Block unter den Füßen
        boolean gold = p.field_70122_E && w.func_180495_p(foot).func_177230_c() == Blocks.field_150340_R;
        // Bettbruch-Kriterium: EINES der beiden Hälften-Felder reicht – egal welches.
        boolean bedGone = w.func_180495_p(new BlockPos(bx, y0 + 1, bz)).func_177230_c() != Blocks.field_150324_C
                || w.func_180495_p(new BlockPos(bx + hdx, y0 + 1, bz + hdz)).func_177230_c() != Blocks.field_150324_C;
        switch (drill) {
            case TOWER:
                // Tower: on the ground at full height, standing on an own block, with the whole
                // column own.
                return p.field_70122_E && p.field_70163_u >= y0 + 1 + cur - 0.01 && OWN_PLACED.contains(foot) && ownTower(w);
            case MLG:
                // MLG: water touched after a bucket mark, not hurt, standing between the floor and
                // 2.1 above it.
                return waterTouched && PROOF.has(4) && !hurt && p.field_70163_u >= y0 && p.field_70163_u < y0 + 2.1;
            // Bridges: on gold near the target, with an own bridge connecting the origin floor to
            // the target.
            case DIAGONAL: case BACKBRIDGE: case STRAIGHT: case STAIRBRIDGE:
                // strict landing goes through the generic settle path later
                return gold && Math.abs(p.field_70165_t - tx - 0.5) <= 2.6 && Math.abs(p.field_70161_v - tz - 0.5) <= 2.6
                        && connectedBridge(w, new BlockPos(bx, y0, bz), new BlockPos(tx, drill == Drill.STAIRBRIDGE ? ty : y0, tz), OWN_PLACED);
            case LADDER:
                // Ladder: on gold within the narrow top, having climbed own ladders on at least
                // min(3, cur) levels.
                return gold && LADDER_LEVELS.size() >= Math.min(3, cur)
                        && Math.abs(p.field_70165_t - tx - 0.5) <= 1.5 && Math.abs(p.field_70161_v - tz - 0.5) <= 0.5;
            case REPAIR:
                // Repair: every hole placed by the player and holding wool.
                return gold && OWN_PLACED.containsAll(targets) && correct(w) >= targets.size();
            case TOOLRUN:
                // Tool run: every target broken by the player and none left.
                return gold && OWN_BROKEN.containsAll(targets) && filled(w) == 0;
            case SLALOM:
                return gold && score >= targets.size();
            case DESCENT:
                return gold && score >= targets.size();
            case PEARL:
                return pearlPoints(p) > 0;
            case BOW:
                return score > 0;
            case PARKOUR:
                return gold && parkourStep == PARKOUR_STEPS.size() && foot.equals(finish);
            case TNT: case FIREBALL:
                // TNT and fireball: on the ground within 1.8 of the target centre, at its height,
                // with mark 48.
                return p.field_70122_E && Math.abs(p.field_70165_t - tx - 0.5) <= 1.8 && Math.abs(p.field_70161_v - tz - 0.5) <= 1.8
                        && p.field_70163_u >= ty + 0.9 && PROOF.has(48);
            case BLOCKIN:
                // Block-in: free mode needs every target placed by the player; rebuild mode every
                // required cell, in the right material.
                return required.isEmpty()
                        ? !targets.isEmpty() && OWN_PLACED.containsAll(targets) && filled(w) >= targets.size()
                        : OWN_PLACED.containsAll(required.keySet()) && correct(w) >= required.size();
            case BEDBREAK:
                return bedMined && bedGone;
            case PRECISION:
                return OWN_PLACED.containsAll(required.keySet()) && correct(w) >= required.size();
            case REACTION:
                return score >= 12;
            case TRAP:
                // Trap: on the ground outside the cage, after breaking at least one block.
                return p.field_70122_E && !OWN_BROKEN.isEmpty()
                        && (Math.abs(p.field_70165_t - bx - 0.5) > trapR + 0.8 || Math.abs(p.field_70161_v - bz - 0.5) > trapR + 0.8
                        || p.field_70163_u > y0 + trapTop + 1.2);
            case SELFBLOCK:
                // Modus 0: am gegnerischen Bett einbauen und das Bett abbauen;
                // sonst genügt es, rundum selbst eingebaut zu sein.
                return SB_MODE.index() == 0 ? blockedIn && bedMined && bedGone
                        : enclosed(p) >= 9 && ownCover(p) >= 9;
            default:
                return false;
        }
    }

    /** Ziel erreicht; Lande-Übungen zählen erst nach dem Technik-Nachweis. */
    static boolean acceptedGoal(EntityPlayer player, int sampleTick) {
        if (!nativeGoal(player)) {
            return false;
        }
        switch (drill) {
            case TOWER: case DIAGONAL: case BACKBRIDGE: case STRAIGHT:
            case STAIRBRIDGE: case LADDER: case REPAIR: case TOOLRUN:
            case SLALOM: case DESCENT: case PARKOUR:
            case TNT: case FIREBALL: case TRAP:
                // Movement drills must pass PROOF.settle on this tick; MLG also accepts being in
                // water.
                return PROOF.settle(sampleTick, player.field_70122_E);
            case MLG:
                return PROOF.settle(sampleTick, player.field_70122_E || player.func_70090_H());
            default:
                // Other drills count as soon as the native goal holds.
                return true;
        }
    }

    /** Für die Akademie zählen nur Block-in- und gerade Brücken-Ziele. */
    static boolean academyGoal(EntityPlayer player, int sampleTick) {
        return (drill == Drill.BLOCKIN || drill == Drill.STRAIGHT) && acceptedGoal(player, sampleTick);
    }

    /** Manueller Abbruch: jede Übungsform beenden. */
    static void stopAll() {
        // Stops each running kind separately, with a message for each.
        if (drill != Drill.NONE) {
            stop();
            say("\u00dcbung beendet.");
        }
        if (TrainingArena.running()) {
            TrainingArena.debugStart(-1);
            say("\u00dcbung beendet.");
        }
        if (BedwarsSim.running()) {
            BedwarsSim.stop();
            say("Simulator beendet.");
        }
    }

    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post e) {
        // Adds the stop button to the game menu while anything stoppable runs; its label names the
        // simulator when that runs.
        if (e.gui instanceof GuiIngameMenu
                && (SkillAssessment.active() || drill != Drill.NONE || TrainingArena.running() || BedwarsSim.running())) {
            e.buttonList.add(new GuiButton(STOP_BUTTON, e.gui.field_146294_l / 2 - 100, e.gui.field_146295_m / 4 - 16,
                    SignalText.nativeText(BedwarsSim.running() ? "\u00a7cSimulator beenden" : "\u00a7c\u00dcbung beenden")));
        }
    }

    @SubscribeEvent
    public void onGuiAction(GuiScreenEvent.ActionPerformedEvent.Pre e) {
        // The button cancels the skill assessment, stops everything, closes the menu and cancels
        // the default action.
        if (e.gui instanceof GuiIngameMenu && e.button.field_146127_k == STOP_BUTTON) {
            SkillAssessment.cancel();
            stopAll();
            Minecraft.func_71410_x().func_147108_a(null);
            e.setCanceled(true);
        }
    }

    /** Menschenlesbarer Tastenname. */
    static String keyLabel(KeySetting k) {
        // Maps three key names to German labels; others pass through.
        String n = k.keyName();
        switch (n) {
            case "BACK": return "R\u00fccktaste";
            case "RETURN": return "Enter";
            case "SPACE": return "Leertaste";
            default: return n;
        }
    }

    /** true während der manuellen Pause. */
    static boolean isPaused() {
        return manualPause;
    }

    /** Manuelle Pause umschalten: der Spieler schwebt und wird angehalten. */
    private static void setPause(boolean on) {
        // The flag flips at once on the client; the server task lets the player fly and hover
        // while paused, zeroes motion and fall distance, and sends the abilities.
        manualPause = on;
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            return;
        }
        UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                sp.field_71075_bZ.field_75101_c = on || sp.field_71075_bZ.field_75098_d;
                sp.field_71075_bZ.field_75100_b = on;
                sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
                sp.field_70143_R = 0;
                sp.func_71016_p();
            }
        });
        mc.field_71439_g.func_145747_a(new ChatComponentText(on
                ? "\u00a76[Training] \u00a7fPausiert \u2013 \u00a7e" + keyLabel(PAUSE_KEY) + " \u00a7fzum Weitermachen"
                : "\u00a76[Training] \u00a7fWeiter geht's!"));
    }

    /** Zählt die gefüllten Ziel-Blöcke. */
    private static int filled(World w) {
        // Any target that is not air and not a bed counts, so wrong materials count too.
        int n = 0;
        for (BlockPos p : targets) {
            Block b = w.func_180495_p(p).func_177230_c();
            if (b != Blocks.field_150350_a && b != Blocks.field_150324_C) {
                n++;
            }
        }
        return n;
    }

    private static void backToStart(Minecraft mc) {
        MinecraftServer srv = server();
        if (srv == null) {
            return;
        }
        UUID id = mc.field_71439_g.func_110124_au();
        // A shorter grace of 0.9 s after the return.
        graceUntil = System.currentTimeMillis() + 900; // Schonfrist nach dem Teleport
        float yaw = mc.field_71439_g.field_70177_z;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                tp(sp, bx + 0.5, y0 + 1, bz + 0.5, yaw);
            }
        });
    }

    /**
     * Ergebnis werten, Bestwert merken, Belohnung + Meldung, Neustart nach kurzer
     * Verschnaufpause (lowerBetter = Zeit-Übung, sonst Punkte-Übung).
     */
    private static void finish(String msg, String key, double value, boolean lowerBetter) {
        EntityPlayer actor = Minecraft.func_71410_x().field_71439_g;
        // PEARL reaches here from its own scoring; every other drill must pass acceptedGoal now,
        // otherwise the call is ignored.
        if (drill != Drill.PEARL && (actor == null || !acceptedGoal(actor, actor.field_70173_aa))) {
            return;
        }
        // While the skill assessment builds, results are not recorded; warm-up rounds just
        // restart.
        if (SkillAssessment.buildingFinished()) {
            if (SkillAssessment.warmingUp()) {
                startedAt = 0;
                status = Lang.tr("\u00a7gGeschafft \u00b7 n\u00e4chste Strecke gleich", "\u00a7gDone \u00b7 next course in a moment");
                again(1300);
            } return;
        }
        // Only block-in and the straight bridge report to the academy.
        if (drill == Drill.BLOCKIN || drill == Drill.STRAIGHT) AcademyPractice.onValidatedResult(drill.key);
        // record sets lastMedal, which the lines below read before it is reset.
        boolean best = record(key, value, lowerBetter);
        if (drill != Drill.PEARL) { ATTEMPTS.record(true); }
        if (drill != Drill.PEARL) { PROGRESSION.result(true); }
        DrillDuel.onResult(key, value, lowerBetter);
        DrillGhosts.onFinish(key, value, best);
        // Medal suffix from MEDAL_NAMES, marked when it is a new medal.
        String medal = lastMedal == 0 ? "" : " – " + MEDAL_NAMES[lastMedal] + (lastMedalNew ? " (neue Medaille!)" : "");
        WarmUp.onResult(key, value);
        String next = nextMedalHint(key, value, lowerBetter, lastMedal);
        resultTitle(lastMedal, best, msg);
        lastMedal = 0;
        say(msg + medal + (best ? (lowerBetter ? " – neue Bestzeit!" : " – neuer Rekord!") : ".") + next);
        status = best ? "§6Neuer Bestwert!" : "";
        // Clock reset, next round in 2.5 s.
        startedAt = 0;
        again(2500);
    }

    /** Von außen gemeldetes Ergebnis: identische Bestlogik. */
    static void reportExternal(String key, double value, boolean lowerBetter) {
        boolean best = record(key, value, lowerBetter);
        String medal = lastMedal == 0 ? "" : " – " + MEDAL_NAMES[lastMedal] + (lastMedalNew ? " (neue Medaille!)" : "");
        String next = nextMedalHint(key, value, lowerBetter, lastMedal);
        // The trailing digits of the key are dropped to get the drill name, e.g. bow45 gives bow.
        resultTitle(lastMedal, best, Career.drillName(key.replaceAll("\\d+$", "")) + ": " + Math.round(value));
        lastMedal = 0;
        say(Career.drillName(key.replaceAll("\\d+$", "")) + ": " + Math.round(value) + medal
                + (best ? " – neuer Rekord!" : ".") + next);
    }

    /** Titel fürs Ergebnis: Rekord oder Medaille. */
    static void resultTitle(int medal, boolean best, String sub) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71456_v == null) {
            return;
        }
        // Title priority: new record, then gold, silver, bronze, otherwise done.
        String title = best ? "\u00a7a\u00a7l" + Lang.t("Neuer Rekord!")
                : medal >= 3 ? "\u00a76\u00a7lGold"
                : medal == 2 ? "\u00a77\u00a7l" + Lang.t("Silber")
                : medal == 1 ? "\u00a7c\u00a7lBronze"
                : "\u00a7f\u00a7l" + Lang.t("Geschafft");
        // The first call sets the timings (5, 50, 15 ticks); subtitle and title are then sent
        // separately, with colour codes removed from the subtitle.
        mc.field_71456_v.func_175178_a(null, null, 5, 50, 15);
        mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a77" + sub.replaceAll("\u00a7.", "")), 5, 50, 15);
        mc.field_71456_v.func_175178_a(SignalText.nativeText(title), null, 5, 50, 15);
        // Levelup-Sound nur bei Rekord oder Gold, sonst der leisere Orb
        mc.field_71439_g.func_85030_a(best || medal >= 3 ? "random.levelup" : "random.orb", 0.7F,
                best ? 1.2F : 1.0F);
    }

    /** Hinweis, was noch bis zur nächsten Medaille fehlt. */
    private static String nextMedalHint(String key, double v, boolean lowerBetter, int have) {
        double[] lim = medalLimits(key);
        if (lim == null || have >= 3) {
            return "";
        }
        // Limits are ordered gold, silver, bronze, so the next tier for have is lim[2 − have]. For
        // example diag30 has limits 9, 12.6 and 18: 14 s with bronze gives the goal 12.6 and the
        // hint 1,4 s to silver.
        double goal = lim[2 - have];
        double gap = lowerBetter ? v - goal : goal - v;
        if (gap <= 0) {
            return "";
        }
        String[] name = { "Bronze", "Silber", "Gold" };
        return String.format(Locale.GERMANY,
                lowerBetter ? " §7Noch %.1f s bis %s." : " §7Noch %d Punkte bis %s.",
                lowerBetter ? (Object) gap : (int) Math.ceil(gap), name[have]);
    }

    /**
     * Chat line, also passed to Jarvis.say when Jarvis.ON is on.
     */
    private static void say(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("§6[Training] §f" + msg));
        }
        if (Jarvis.ON.on()) {
            Jarvis.say(msg);
        }
    }

    /** Menü-Übungen (Bett-Sprint) laufen aus dem Menü, melden aber wie alle. */
    static void recordMenuResult(String key, double seconds) {
        // Only keys shopsprint1..3 or shopsprintpriority1..3 with a finite positive time; the
        // config is saved at once.
        if (!key.matches("shopsprint(?:priority)?[1-3]") || !Double.isFinite(seconds)
                || seconds <= 0) return;
        record(key, seconds, true);
        ClientConfig.save();
    }

    /**
     * Order matters: the best first, then the log, sync, first steps and medal; the stored medal
     * only rises; career and board last, the board only for a new best.
     */
    private static boolean record(String key, double v, boolean lowerBetter) {
        boolean best = saveBest(key, v, lowerBetter);
        ProgressLog.add(key, v);
        TrainingSync.request();
        FirstSteps.onResult();
        lastMedal = medal(key, v);
        WeekChallenge.onResult(key, lastMedal);
        Map<String, Double> got = medals();
        // A medal is new only when none or a lower one was stored.
        lastMedalNew = lastMedal > 0 && (!got.containsKey(key) || got.get(key) < lastMedal);
        if (lastMedalNew) {
            got.put(key, (double) lastMedal);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Double> e : got.entrySet()) {
                sb.append(e.getKey()).append('=').append(Math.round(e.getValue())).append(';');
            }
            MEDALS.set(sb.toString());
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_85030_a("random.levelup", 0.6F, lastMedal == 3 ? 1.4F : 1.1F);
            }
        }
        Career.onDrill(key, v, lowerBetter, best);
        // nur neue Bestwerte werden eingereicht
        if (best) {
            DrillBoard.submit(key, v, lowerBetter);
        }
        return best;
    }

    /** Bestwert setzen; true, wenn es ein NEUER Rekord ist. */
    private static boolean saveBest(String key, double v, boolean lowerBetter) {
        Map<String, Double> m = bests();
        Double old = m.get(key);
        // Written as !(v < old), so NaN never becomes a best; equal values are not a record.
        if (old != null && (lowerBetter ? !(v < old) : !(v > old))) {
            return false;
        }
        m.put(key, v);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : m.entrySet()) {
            // Two decimals with Locale.ROOT, so the dot separator parses back in bests().
            sb.append(e.getKey()).append('=').append(String.format(Locale.ROOT, "%.2f", e.getValue())).append(';');
        }
        BESTS.set(sb.toString());
        MonthlyProgress.best(key, old, v, lowerBetter);
        return true;
    }

    static final String[] MEDAL_NAMES = { "", "\u00a7cBronze\u00a7f", "\u00a77Silber\u00a7f", "\u00a76Gold\u00a7f" };

    /** Debug-Ausgabe von Bestwert und Medaille. */
    static String debugBest(String key) {
        Double v = bests().get(key);
        return v == null ? "kein Bestwert"
                : String.format(Locale.ROOT, "Bestwert %.1f, Medaille %d", v, medal(key, v));
    }

    /**
     * Medaillen-Grenzwerte für einen Übungs-Schlüssel (Gold, Silber, Bronze).
     * Zeiten: niedriger ist besser, Bewertungen: höher ist besser
     * ({@link #higherBetter}).
     */
    static double[] medalLimits(String key) {
        // Letters then optional digits: tower20 gives family tower and n = 20, i.e. limits 9, 12
        // and 17 seconds; without digits n is 1.
        Matcher m = Pattern.compile("([a-z]+)(\\d*)").matcher(key);
        if (!m.matches())
            return null;
        String f = m.group(1);
        double n = m.group(2).isEmpty() ? 1 : Double.parseDouble(m.group(2));
        switch (f) {
            case "blockin":
                return new double[] { 4 * n, 6 * n, 9 * n };
            case "blockinv":
                return new double[] { 5 * n, 8 * n, 12 * n };
            case "bedbreak":
                return new double[] { 1.5 * n, 2.5 * n, 4 * n };
            case "blockinbed":
                return new double[] { 6, 9, 14 };
            case "blockinj":
                return new double[] { 7, 10, 16 };
            case "selfblock":
                return new double[] { 2, 3, 4.5 };
            case "tower":
                return new double[] { 0.45 * n, 0.6 * n, 0.85 * n };
            case "diag":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "back":
                return new double[] { 0.33 * n, 0.45 * n, 0.65 * n };
            case "straight":
                return new double[] { 0.28 * n, 0.4 * n, 0.6 * n };
            case "stairbridge":
                return new double[] { 0.8 * n, 1.1 * n, 1.6 * n };
            case "ladderup":
                return new double[] { 0.65 * n, 0.9 * n, 1.3 * n };
            case "precision":
                return new double[] { 4, 6, 10 };
            case "bridgerepair":
                return new double[] { 12, 17, 24 };
            case "toolrun":
                return new double[] { 14, 20, 30 };
            case "reactbuild":
                return new double[] { 6, 9, 14 };
            case "slalom":
                return new double[] { 8, 11, 16 };
            case "descent":
                return new double[] { 5, 8, 12 };
            case "parkour":
                return new double[] { 0.9 * n, 1.25 * n, 1.7 * n };
            case "trap":
                return new double[] { 2.5, 4, 6 };
            case "pearl":
                return new double[] { 22, 15, 8 };
            case "bow":
                // bow45: round(18) = 18, round(11.25) = 11, round(7.5) = 8 hits.
                return new double[] { Math.round(n / 2.5), Math.round(n / 4), Math.round(n / 6) };
            case "kampfl":
                return new double[] { Math.round(1.8 * n), Math.round(1.3 * n), Math.round(0.8 * n) };
            case "kampf":
                return new double[] { Math.round(1.5 * n), Math.round(1.0 * n), Math.round(0.6 * n) };
            case "kampfs":
                return new double[] { Math.round(1.2 * n), Math.round(0.8 * n), Math.round(0.5 * n) };
            case "defend":
                return new double[] { Math.round(1.1 * n), Math.round(0.8 * n), Math.round(0.45 * n) };
            case "wechsel":
                return new double[] { 1 * n, 1.4 * n, 2 * n };
            case "ziele":
                return new double[] { Math.round(7 * n), Math.round(5 * n), Math.round(3 * n) };
            case "mlg":
                return new double[] { 10, 5, 3 };
            case "tnt":
                return new double[] { 8, 4, 2 };
            case "fireball":
                return new double[] { 8, 4, 2 };
            case "laufg":
                return new double[] { 0.28 * n, 0.4 * n, 0.6 * n };
            case "laufh":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "laufd":
                return new double[] { 0.3 * n, 0.42 * n, 0.6 * n };
            case "jumparound":
                return new double[] { 9, 13, 20 };
            case "wallrun":
                return new double[] { 8, 12, 18 };
            case "bridgestart":
                return new double[] { 1.8, 2.5, 3.5 };
            case "safetower":
                return new double[] { 8, 11, 16 };
            case "returnsprint":
                return new double[] { 14, 19, 27 };
            case "cornerbuild":
                return new double[] { 22, 31, 45 };
            case "speedclutch":
                return new double[] { 14, 18, 25 };
            case "hitclutch":
            case "highclutch":
            case "wallclutch":
            case "sideclutch":
            case "ladderclutch":
            case "kbclutch":
            case "kbwall":
                return new double[] { 9, 7, 4 };
            case "pearlclutch":
                return new double[] { 8, 5, 3 };
            case "pearlwallclutch":
                return new double[] { 7, 4, 2 };
            case "ladderblockclutch":
                return new double[] { 9, 6, 4 };
            case "waterclutch":
                return new double[] { 9, 6, 3 };
            case "fireballclutch":
                return new double[] { 8, 5, 3 };
            case "bladderclutch":
            case "dbladder":
            case "extension":
                return new double[] { 8, 5, 3 };
            case "doubleclutch":
                return new double[] { 9, 6, 3 };
            case "bladderpillar":
                return new double[] { 9, 13, 20 };
            case "headhitter":
                return new double[] { 5.2, 6, 7.5 };
            case "kurvenbridge":
                return new double[] { 20, 28, 40 };
            case "backfireball":
            case "kbdisplace":
            case "bowcombo":
            case "blockpvp":
                return new double[] { 8, 5, 2 };
            case "doublefireball":
            case "pearlfireball":
                return new double[] { 4, 2, 1 };
            case "zestap":
                return new double[] { 20, 10, 5 };
            case "woolkeys":
                return new double[] { 25, 35, 50 };
            case "explosivinvis":
                return new double[] { 12, 20, 35 };
            default:
                return null;
        }
    }

    /** true = hohe Werte besser (Bewertungen), false = niedrige Zeit besser. */
    private static boolean higherBetter(String key) {
        // Prefix checks; speedclutch is timed even though it ends in clutch.
        return (key.endsWith("clutch") && !key.startsWith("speedclutch"))
                || key.startsWith("kbclutch") || key.startsWith("kbwall")
                || key.startsWith("dbladder") || key.startsWith("extension")
                || key.startsWith("backfireball") || key.startsWith("doublefireball")
                || key.startsWith("kbdisplace")
                || key.startsWith("zestap") || key.startsWith("bowcombo")
                || key.startsWith("pearlfireball") || key.startsWith("blockpvp")
                || key.startsWith("kampf") || key.startsWith("defend")
                || key.startsWith("ziele") || key.startsWith("pearl")
                || key.startsWith("bow") || key.startsWith("mlg")
                || key.startsWith("tnt") || key.startsWith("fireball");
    }

    /** Medaillenstufe 0=keine, 1=Bronze, 2=Silber, 3=Gold. */
    static int medal(String key, double v) {
        double[] l = medalLimits(key);
        if (l == null)
            return 0;
        // Scans gold first: diag30 with 7 s is gold (≤ 9), 10 s silver (≤ 12.6), 20 s none;
        // pearl22 with 25 points is gold (≥ 22). The 1e-9 allows for rounding in stored times.
        boolean up = higherBetter(key);
        for (int i = 0; i < 3; i++)
            if (up ? v >= l[i] : v <= l[i] + 1e-9)
                return 3 - i;
        return 0;
    }

    static Map<String, Double> medalMap() {
        return medals();
    }

    /**
     * Parses MEDALS text such as diag30=3;, skipping broken entries.
     */
    private static Map<String, Double> medals() {
        Map<String, Double> m = new LinkedHashMap<>();
        for (String p : MEDALS.get().split(";")) {
            int i = p.indexOf('=');
            if (i > 0)
                try {
                    m.put(p.substring(0, i), Double.parseDouble(p.substring(i + 1)));
                } catch (NumberFormatException ignored) {
                }
        }
        return m;
    }

    /**
     * Die noch nicht erreichten Medaillen mit ihren Grenzwerten, oder eine
     * Gold-Meldung, wenn alle erreicht sind.
     */
    private static String medalLine(String key) {
        double[] l = medalLimits(key);
        if (l == null)
            return null;
        Double got = medals().get(key);
        int have = got == null ? 0 : (int) Math.round(got);
        boolean up = higherBetter(key);
        List<String> parts = new ArrayList<>();
        // From gold to bronze, stopping at the first tier already reached; prepending lists the
        // rest from the lowest up, so a player holding bronze sees silver then gold.
        for (int i = 0; i < 3; i++) {
            int stufe = 3 - i; // 3=Gold..1=Bronze
            if (stufe <= have)
                break; // diese und alle niedrigeren bereits erreicht
            String v = up ? String.valueOf(Math.round(l[i]))
                    : String.format(Locale.GERMANY, "%.1f s", l[i]);
            parts.add(0, MEDAL_NAMES[stufe] + " §8" + (up ? "≥ " : "≤ ") + "§7" + v);
        }
        return parts.isEmpty() ? "§6● Gold geschafft!"
                : "§8Medaillen: " + String.join(" §8· ", parts);
    }

    /**
     * Beste bisherige Übungen aus {@link #BESTS}, nach Medaillen-Stufe absteigend.
     */
    static List<String[]> topBests(int n) {
        List<String[]> l = new ArrayList<>();
        for (Map.Entry<String, Double> e : bests().entrySet()) {
            // Splits e.g. tower20 into the family tower and 20; scores, where higher is better,
            // show a count, times a value in seconds with the size after the name.
            String fam = e.getKey().replaceAll("\\d+$", "");
            String num = e.getKey().substring(fam.length());
            boolean up = higherBetter(e.getKey());
            if (e.getValue() <= 0) continue; // nicht positive Werte auslassen
            String v = up ? String.valueOf(Math.round(e.getValue())) + (fam.equals("bow") || fam.equals("pearl") ? "" : "×")
                    : String.format(Locale.GERMANY, "%.1f s", e.getValue());
            String name = Career.drillName(fam) + (num.isEmpty() || up ? "" : " " + num);
            l.add(new String[] { name, v, String.valueOf(medal(e.getKey(), e.getValue())) });
        }
        // Highest medal first; List.sort keeps the stored order among equals.
        l.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        return l.subList(0, Math.min(n, l.size()));
    }

    /** Anzahl erreichter Medaillen [gold, silber, bronze]. */
    static int[] medalCount() {
        int[] c = new int[3];
        for (double v : medals().values()) {
            // Slot 0 counts gold, 1 silver, 2 bronze.
            int m = (int) Math.round(v);
            if (m >= 1 && m <= 3)
                c[3 - m]++;
        }
        return c;
    }

    /** Alle gespeicherten Bestwerte: Schlüssel → Wert. */
    static Map<String, Double> allBests() {
        return bests();
    }

    /** true wenn hohe Werte besser sind (Zeiten false). */
    static boolean upIsBetter(String key) {
        return higherBetter(key);
    }

    /**
     * Parses BESTS into a new map on each call, so callers may change it freely; saveBest writes
     * it back.
     */
    private static Map<String, Double> bests() {
        Map<String, Double> m = new LinkedHashMap<>();
        for (String p : BESTS.get().split(";")) {
            int i = p.indexOf('=');
            if (i > 0)
                try {
                    m.put(p.substring(0, i), Double.parseDouble(p.substring(i + 1)));
                } catch (NumberFormatException ignored) {
                }
        }
        return m;
    }

    /**
     * Empty while idle, while building, or before the spawn is known.
     */
    static String currentResultKey() {
        return drill == Drill.NONE || preparingRound || roundSpawn == null ? ""
                : roundResultKey;
    }

    static boolean currentResultTimed() {
        return !currentResultKey().isEmpty() && roundResultTimed;
    }

    /**
     * Key for bests and medals; sized drills append cur or a setting, so each size has its own
     * best.
     */
    private static String bestKey() {
        return switch (drill) {
            case TOWER -> "tower" + cur;
            case DIAGONAL -> "diag" + cur;
            case BACKBRIDGE -> "back" + cur;
            case STRAIGHT -> "straight" + cur;
            case STAIRBRIDGE, LADDER -> drill.key + cur;
            case PEARL -> "pearl" + (int) PEARL_D.value(); // je Entfernung ein Rekord
            case BOW -> "bow" + (int) Math.round(BOW_T.value()); // je Zeitlimit ein Rekord
            case PARKOUR -> "parkour" + (int) (double) PARKOUR_N.value();
            case TNT -> "tnt" + cur;
            case FIREBALL -> "fireball" + cur;
            case BLOCKIN -> required.isEmpty() ? "blockin" + (int) (double) LAYERS.value() : "blockinv" + biVariant.layers.length;
            case BEDBREAK -> "bedbreak" + variant.layers.length;
            case SELFBLOCK -> SB_MODE.index() == 0
                            ? (SB_JUMP.on() ? "blockinj" : "blockinbed") + variant.layers.length
                            : "selfblock";
            default -> drill.key;
        };
    }

    /**
     * Drills scored by time; the list in bestsText repeats the same drills.
     */
    private static boolean timed() {
        return drill == Drill.BLOCKIN || drill == Drill.BEDBREAK || drill == Drill.TOWER
                || drill == Drill.DIAGONAL || drill == Drill.PARKOUR || drill == Drill.TRAP
                || drill == Drill.SELFBLOCK
                || drill == Drill.BACKBRIDGE || drill == Drill.STRAIGHT || drill == Drill.STAIRBRIDGE
                || drill == Drill.LADDER
                || drill == Drill.PRECISION || drill == Drill.REPAIR || drill == Drill.TOOLRUN
                || drill == Drill.REACTION || drill == Drill.SLALOM || drill == Drill.DESCENT;
    }

    /** Bestwerte je Übung als Anzeigetext, mit Medaillenüberblick. */
    private static String bestsText() {
        Map<String, Double> m = bests();
        if (m.isEmpty())
            return "§8noch keine";
        List<String> l = new ArrayList<>();
        for (Drill d : Drill.values()) {
            // The regex key + digits matches blockin3 but not blockinv3, so each drill picks only
            // its own family.
            for (Map.Entry<String, Double> e : m.entrySet()) // erster passender Bestwert je Übung
                if (d != Drill.NONE && e.getKey().matches(d.key + "\\d*")) {
                    boolean time = d == Drill.BLOCKIN || d == Drill.BEDBREAK || d == Drill.TOWER
                            || d == Drill.DIAGONAL || d == Drill.PARKOUR || d == Drill.TRAP
                            || d == Drill.SELFBLOCK || d == Drill.BACKBRIDGE || d == Drill.STRAIGHT
                            || d == Drill.STAIRBRIDGE || d == Drill.LADDER
                            || d == Drill.PRECISION || d == Drill.REPAIR || d == Drill.TOOLRUN
                            || d == Drill.REACTION || d == Drill.SLALOM || d == Drill.DESCENT;
                    l.add("§f" + d.title + " " + (time ? String.format(Locale.GERMANY, "%.1f s", e.getValue()) : String.valueOf(Math.round(e.getValue()))));
                    break;
                }
        }
        // Medaillenüberblick, farblich gestaffelt; unsichtbar solange noch keine Medaille errungen wurde
        int[] mc = medalCount();
        return String.join("§7, ", l) + (mc[0] + mc[1] + mc[2] == 0 ? ""
                : " §8· §6" + mc[0] + "× Gold §7" + mc[1] + "× Silber §c" + mc[2] + "× Bronze");
    }

    /**
     * HUD lines: warm-up, title, pause hint, timer with best, per-drill progress, medal line,
     * status, then guide hints when HINTS is on.
     */
    private static List<String> hudLines() {
        if (drill == Drill.NONE) return Collections.emptyList();
        long now = System.currentTimeMillis();
        Double best = bests().get(bestKey());
        List<String> out = new ArrayList<String>();
        String warm = WarmUp.hudLine();
        if (warm != null) out.add(warm);
        out.add("\u00a7l" + Lang.t(drill.title));
        // While building, only the title and the building notice show.
        if (preparingRound) {
            out.add(Lang.tr("\u00A77\u00DCbung wird aufgebaut \u2026", "\u00A77Preparing the drill \u2026"));
            return out;
        }
        if (manualPause)
            out.add("\u00a7e\u23f8 Pausiert \u2013 " + keyLabel(PAUSE_KEY) + " zum Weitermachen");
        else out.add("\u00a78" + keyLabel(PAUSE_KEY) + " Pause \u00b7 " + keyLabel(STOP_KEY)
            + Lang.tr(" Beenden", " Quit"));
        if (timed()) {
            // Stays 0 until the clock starts.
            double sec = startedAt == 0 ? 0 : (now - startedAt) / 1000.0;
            Locale locale = Lang.english() ? Locale.ENGLISH : Locale.GERMANY;
            out.add(String.format(locale, Lang.tr("\u00A77Zeit \u00A7f%.1f s", "\u00A77Time \u00A7f%.1f s"), sec)
                + (best == null || SkillAssessment.building() ? "" : String.format(locale,
                    Lang.tr(" \u00A78(Bestzeit %.1f s)", " \u00A78(Best %.1f s)"), best)));
        }
        Minecraft mc = Minecraft.func_71410_x();
        switch (drill) {
            case STRAIGHT -> {
                out.add("\u00a78" + cur + Lang.tr(" Bl\u00F6cke \u00B7 zur Goldplattform",
                        " blocks \u00B7 reach the gold platform"));
                if (!SkillAssessment.building()) out.addAll(DrillGhosts.hudLines("straight" + cur));
            }
            case DIAGONAL -> {
                out.add("\u00a78" + cur + Lang.tr(" Bl\u00F6cke \u00B7 schr\u00E4g zur goldenen Plattform",
                        " blocks \u00B7 diagonally to the gold platform"));
                if (!SkillAssessment.building()) out.addAll(DrillGhosts.hudLines("diag" + cur));
            }
            case BACKBRIDGE -> {
                // counts as backwards while at most 30% of the observed ticks were spent moving forward
                if (startedAt > 0 && lookTicks > 20) {
                    boolean back = forwardTicks <= lookTicks * 0.3;
                    out.add(back ? "\u00A7g\u2714 R\u00FCckw\u00E4rts" : "\u00A7h\u2718 Vorw\u00E4rts \u2013 R\u00FCcken zum Ziel!");
                } else out.add("\u00a78" + cur + " Bl\u00F6cke \u00B7 R\u00FCcken zum Ziel, an der Kante ducken");
                out.addAll(DrillGhosts.hudLines("back" + cur));
            }
            case STAIRBRIDGE -> {
                out.add(Lang.tr("\u00A77Strecke: \u00A7f", "\u00A77Distance: \u00A7f") + cur
                        + Lang.tr(" \u00A77\u00B7 Zielh\u00F6he: \u00A7f+", " \u00A77\u00B7 Target height: \u00A7f+") + (cur / 2));
                out.add(Lang.tr("\u00A78Baue nach oben bis auf die Goldplattform",
                        "\u00A78Build up onto the gold platform"));
            }
            case PARKOUR -> out.add("\u00a78Ziel: der Goldblock");
            case TOWER -> {
                out.add("\u00a77H\u00f6he: \u00a7f" + (mc.field_71439_g == null ? 0
                        : Math.max(0, (int) Math.floor(mc.field_71439_g.field_70163_u - y0 - 1))) + " / " + cur);
                out.addAll(DrillGhosts.hudLines("tower" + cur));
            }
            case LADDER -> {
                out.add(Lang.tr("\u00A77H\u00F6he: \u00A7f", "\u00A77Height: \u00A7f")
                        + (mc.field_71439_g == null ? 0
                        : Math.max(0, (int) (mc.field_71439_g.field_70163_u - y0 - 1))) + " / " + cur);
                out.add(Lang.tr("\u00A78Leitern setzen, klettern, oben auf Gold steigen",
                        "\u00A78Place ladders, climb, step onto gold at the top"));
            }
            case PEARL -> out.add("\u00a77Punkte: \u00a7f" + score + " \u00a77\u00b7 Perle \u00a7f"
                + Math.min(10, shots + 1) + "/10"
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case BOW -> out.add("\u00a77Treffer: \u00a7f" + score + " \u00a77von \u00a7f" + shots
                + " \u00a77\u00b7 noch \u00a7f" + Math.max(0, (endsAt - now) / 1000) + " s"
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case MLG -> out.add("\u00a77Gerettet: \u00a7f" + score + " \u00a77von \u00a7f" + tries
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case TNT, FIREBALL -> out.add("\u00a77Geschafft: \u00a7f" + score + " \u00a77von \u00a7f" + tries
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case BLOCKIN -> {
                if (required.isEmpty())
                    out.add("\u00a77Schichten: \u00a7f" + (int) LAYERS.value() + " \u00a78\u00b7 "
                            + (mc.field_71441_e == null ? 0 : filled(mc.field_71441_e)) + "/"
                            + targets.size() + " Bl\u00f6cke");
                else {
                    out.add(Lang.tr("\u00A77Nachbauen \u00A7f", "\u00A77Rebuild \u00A7f") + biVariant.name());
                    out.add(Lang.tr("\u00A77Richtig \u00A7f", "\u00A77Correct \u00A7f")
                            + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/" + required.size()
                            + Lang.tr(" \u00A78\u00B7 Vorschau zeigt Platz und Material",
                                    " \u00A78\u00B7 Follow the block guides"));
                }
            }
            case BEDBREAK -> {
                out.add("\u00a77Verteidigung \u00a7f" + variant.name());
                out.add("\u00a78Werkzeuge: " + TIER.get() + (HASTE.index() > 0 ? " \u00b7 " + HASTE.get() : ""));
                if (startedAt == 0 && mc.field_71439_g != null && !toolsInHotbar(mc))
                    out.add("\u00a7eErst sortieren: Werkzeuge mit E in die Hotbar legen");
                else out.add(startedAt == 0 ? "\u00a78Zeit l\u00e4uft ab dem ersten abgebauten Block"
                        : "\u00a78Ziel: das Bett");
            }
            case TRAP -> {
                out.add(startedAt == 0 ? "\u00a78Zeit l\u00e4uft ab dem ersten Block" : "\u00a78Raus aus der Falle!");
                out.add("\u00a78Werkzeuge: " + TIER.get() + (HASTE.index() > 0 ? " \u00b7 " + HASTE.get() : ""));
            }
            case PRECISION -> {
                out.add(Lang.tr("\u00A77Wollfelder: \u00A7f", "\u00A77Wool targets: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/9");
                out.add(Lang.tr("\u00A78F\u00FClle die markierten Felder \u2013 falsche Bl\u00F6cke z\u00E4hlen nicht",
                        "\u00A78Fill the marked targets \u2013 wrong blocks do not count"));
            }
            case REACTION -> {
                out.add(Lang.tr("\u00A77Reaktionsziele: \u00A7f", "\u00A77Reaction targets: \u00A7f") + score + "/12");
                out.add(Lang.tr("\u00A78Nur das markierte Feld \u2013 danach springt das Ziel weiter",
                        "\u00A78Place at the marked field \u2013 then the target moves"));
            }
            case REPAIR -> {
                out.add(Lang.tr("\u00A77L\u00FCcken geschlossen: \u00A7f", "\u00A77Gaps repaired: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/6");
                out.add(Lang.tr("\u00A78Alle L\u00FCcken mit Wolle f\u00FCllen, dann bis auf Gold laufen",
                        "\u00A78Fill every gap with wool, then reach gold"));
            }
            case TOOLRUN -> {
                out.add(Lang.tr("\u00A77Bl\u00F6cke abgebaut: \u00A7f", "\u00A77Blocks mined: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : targets.size() - filled(mc.field_71441_e)) + "/12");
                out.add(Lang.tr("\u00A78Wolle: Schere \u00B7 Holz: Axt \u00B7 Endstein: Spitzhacke",
                        "\u00A78Wool: shears \u00B7 Wood: axe \u00B7 End stone: pickaxe"));
            }
            case SELFBLOCK -> {
                if (SB_MODE.index() == 0) {
                    int z = mc.field_71439_g == null ? 0 : enclosed(mc);
                    boolean up = mc.field_71439_g != null && mc.field_71439_g.field_70163_u >= y0 + 1.9;
                    out.add("\u00a77Verteidigung \u00a7f" + variant.name());
                    out.add((up ? "\u00a7g\u2714" : "\u00a7e1.") + " \u00a77Auf die Verteidigung  "
                            + (blockedIn ? "\u00a7g\u2714" : "\u00a7e2.") + " \u00a77Einbauen \u00a7f"
                            + z + "/9  \u00a7e3. \u00a77Bett abbauen");
                } else out.add("\u00a77Zu: \u00a7f" + (mc.field_71439_g == null ? 0 : enclosed(mc)) + "/9 \u00a78(4 Seiten \u00b7 2 hoch \u00b7 Dach)");
            }
            case SLALOM -> {
                out.add(Lang.tr("\u00A77Kontrollpunkte: \u00A7f", "\u00A77Checkpoints: \u00A7f") + score + "/6");
                out.add(Lang.tr("\u00A78Blaue Felder der Reihe nach, zuletzt Gold",
                        "\u00A78Visit blue fields in order, then gold"));
                out.add(Lang.tr("\u00A78Die Markierung zeigt dein n\u00E4chstes Feld",
                        "\u00A78The marker shows your next checkpoint"));
            }
            case DESCENT -> {
                out.add(Lang.tr("\u00A77Kontrollpunkte: \u00A7f", "\u00A77Checkpoints: \u00A7f") + score + "/6");
                out.add(Lang.tr("\u00A78Blaue Felder der Reihe nach, zuletzt Gold",
                        "\u00A78Visit blue fields in order, then gold"));
                out.add(Lang.tr("\u00A78Die Markierung zeigt dein n\u00E4chstes Feld",
                        "\u00A78The marker shows your next checkpoint"));
            }
            default -> { }
        }
        String ml = medalLine(bestKey());
        if (ml != null) out.add(ml);
        if (!status.isEmpty()) out.add(SignalText.markSignals(status));
        if (TrainingGuideSupport.HINTS.on() && !SkillAssessment.building()) {
            // The learning stage is shown counting from 1.
            if (learning()) out.add(Lang.tr("\u00A77Lernstufe \u00A7f",
                    "\u00A77Practice stage \u00A7f") + (PROGRESSION.level() + 1));
            // Retry tip for six seconds after a miss, otherwise the normal cue, wrapped to 280
            // pixels.
            String tip = now < techniqueRetryUntil
                    ? TrainingGuideSupport.retry(drill.key) : TrainingGuideSupport.cue(drill.key);
            if (tip != null) for (String line : mc.field_71466_p.func_78271_c(tip, 280)) out.add("\u00a7f" + line);
            if (ATTEMPTS.attempts() > 0) out.add(Lang.tr("\u00A77Geschafft: \u00A7f",
                    "\u00A77Completed: \u00A7f") + ATTEMPTS.successes() + "/"
                    + ATTEMPTS.attempts() + Lang.tr(" \u00A77\u00B7 Sichere Folge: \u00A7f",
                    " \u00A77\u00B7 Clean streak: \u00A7f") + ATTEMPTS.streak());
        }
        return out;
    }

    /** Debug aid: medal tiers for a few sample values plus the current HUD lines. */
    public static String debugMedals() {
        // diag30 at 7, 10 and 20 gives 3, 2 and 0; pearl22 at 25 gives 3.
        return "diag30 7.0=" + medal("diag30", 7) + " 10=" + medal("diag30", 10)
            + " 20=" + medal("diag30", 20)
            + " | pearl 25=" + medal("pearl22", 25)
            + " | back25 8=" + medal("back25", 8)
            + " | HUD " + String.join(" / ", hudLines());
    }
}
