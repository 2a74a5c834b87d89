/*
 * Runs single-player training drills by building them straight into the player's world: clutch
 * pushes, a twelve-task clutch mix, a weekly bridge course with ghost runs, an island editor, and
 * a two-opponent rush that is handed to BedwarsSim. begin() picks an anchor (ax, ay, az) at a free
 * height sized by footprint(), then queues setup() on the server player. setup() places blocks
 * through set() and label(), which widen BOX, and clear() later wipes BOX plus a margin. Each
 * client tick dispatches on the static mode to clutchTick, mixTick or parcoursTick, and
 * server-side work runs through onServer(), which looks the player up by UUID. Results become
 * medals and bests in one lazily loaded JSON object that save() writes back through
 * JsonFiles.writeAtomic.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.TrainingScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Trainingslager: Trainings-Szenarien in einer eigenen Welt.
 *     Clutch-Training, Clutch-Mix, Bridge-Parcours über dem Void mit
 *     Wochen-Strecke, Zwischenzeiten, Medaillen und Geistern (Freunde über
 *     den Freunde-Server), Insel-Editor für die eigene Team-Insel und der
 *     2er-Rush im Simulator. Gebaut wird direkt in Welt und Spieler,
 *     aufgeräumt über die Bounding-Box.
 */
public final class TrainingCamp extends Module {

    /**
     * Hidden switch that holds the module's enabled state; init() binds it with bindEnabled, and
     * it starts on.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * The chosen index becomes the 0-based slot number through islandSlot(). The editor builds and
     * saves that slot, and IslandEditor.count reads it for the card.
     */
    static final ModeSetting ISLAND_SLOT = new ModeSetting("islandSlot", "Insel",
            new String[] { "Insel 1", "Insel 2", "Insel 3" }, "Insel 1");
    /**
     * Read through ownIsland() and flipped by toggleOwnIsland(). When it is off, stop() adds a
     * hint to the island-saved chat message.
     */
    static final BoolSetting ISLAND_USE = new BoolSetting("islandUse", "Eigene Insel im Simulator", false);
    /**
     * When off, onRender draws no ghost figures and updateLiveDelta reports no delta, even if
     * ghosts are loaded.
     */
    static final BoolSetting GHOSTS = new BoolSetting("ghosts", "Geister im Parcours", true);
    /**
     * Index 0 loads the stored weekly best ("parcours") as the own ghost and index 1 loads the
     * last run ("parcoursLast"). With index 1, finishParcours also swaps in the own ghost after
     * every finished run.
     */
    static final ModeSetting GHOST_SOURCE = new ModeSetting("ghostSource", "Eigener Geist",
            new String[] { "Bestzeit", "Letzter Lauf" }, "Bestzeit");
    /**
     * uploadGhost returns early when this is off. Even when it is on, only runs that set a new
     * best are uploaded.
     */
    static final BoolSetting SHARE = new BoolSetting("shareGhost", "Bestzeit mit Freunden teilen", true);
    /**
     * The same key object that TrainingDrills uses. onTick watches it for a press edge, and
     * hudLines prints its name.
     */
    static final KeySetting STOP = TrainingDrills.STOP_KEY;
    /**
     * resetRound rounds this into clutchPushes, except during the skill assessment, which supplies
     * its own count.
     */
    static final SliderSetting CLUTCH_COUNT = new SliderSetting("clutchCount", "Anzahl Stöße (Clutch-Training)", 6, 20, 1, 10);
    /**
     * course() rounds this to the number of gaps, so the pad list always holds one entry more: the
     * start pad.
     */
    static final SliderSetting PARCOURS_GAPS = new SliderSetting("parcoursGaps", "Anzahl Lücken (Bridge-Parcours)", 5, 12, 1, 8);
    /**
     * Only drives visibleIf for the three fine sliders below and changes no drill behaviour.
     */
    static final BoolSetting EXTRA = new BoolSetting("campExtra", "Mehr Einstellungen zeigen", false);
    /**
     * Multiplies the push velocity in camp clutch (the assessment uses a fixed 1.25) and both push
     * and fireball power in the mix.
     */
    static final SliderSetting PUSH_STRENGTH = new SliderSetting("pushStrength", "Stoß-Stärke (Clutch & Clutch-Mix)", 0.6, 1.5, 0.1, 1.0);
    /**
     * Multiplies the stage base drop height for the mix water MLG before the random 0–3 extra
     * blocks are added.
     */
    static final SliderSetting MLG_SCALE = new SliderSetting("mlgScale", "MLG-Höhe (Clutch-Mix)", 0.6, 1.4, 0.1, 1.0);
    /**
     * course() multiplies each raw gap by this before rounding and before applying the 2-block
     * minimum.
     */
    static final SliderSetting PARCOURS_DIFF = new SliderSetting("parcoursDiff", "Schwierigkeit (Bridge-Parcours)", 0.7, 1.3, 0.1, 1.0);

    /**
     * Hidden text limited to 20 characters. It is added to the settings in init() and not read
     * anywhere else here.
     */
    static final TextSetting ISLAND_VARIANT = (TextSetting)
            new TextSetting("hubIslandVariant", "Trainingsinsel-Variante", "tempel").maxLength(20).hidden();
    /**
     * Target number of pushes for the current clutch round. resetRound sets it, and clutchTick and
     * checkClutchEnd compare pushes against it.
     */
    private static volatile int clutchPushes = 10;

    /**
     * NONE means no drill is running. The HUD and every tick handler stay idle in that state.
     */
    public enum Mode { NONE, CLUTCH, PARCOURS, EDITOR, MIX }

    /**
     * The single active drill. setup() reads it inside the job that begin() queues on the server,
     * so begin() assigns it before queuing.
     */
    private static volatile Mode mode = Mode.NONE;
    /**
     * ax/ay/az is the build anchor of the current round. baseX/baseZ is the zone origin, chosen
     * only on a fresh begin, so restarted rounds reuse the same column.
     */
    private static volatile int ax, ay, az, baseX, baseZ;
    /**
     * Game type saved on a fresh start. stop() restores it and then clears it to null.
     */
    private static WorldSettings.GameType previousMode;
    /** Gebaute Bounding-Box zum Wiederherstellen: minX, minY, minZ, maxX, maxY, maxZ. */
    private static final int[] BOX = new int[] { 1, 0, 0, 0, 0, 0 };
    /**
     * Shared source for push directions, mix plans, delays and MLG jitter. course() uses its own
     * seeded Random so that the weekly layout repeats.
     */
    private static final Random RNG = new Random();

    /**
     * Shown as an extra HUD line while System.currentTimeMillis() is below statusUntil; status()
     * sets both.
     */
    private static volatile String status = "";
    private static long statusUntil;
    /**
     * Key state from the previous tick, so that holding STOP triggers stop() only once.
     */
    private static boolean stopWas;
    /** Nach Welt-Betreten einmal auf dem Client-Thread ausführen, dann löschen. */
    private static volatile Runnable afterWorld;

    // ------------------------------------------------------------------ Clutch

    private static int pushes, saved, falls;
    /**
     * Wall-clock ms. nextPushAt is the earliest next task, pendingSince marks an open task (0 =
     * none), roundEndAt is when the result pause ends, and graceUntil is the time before which
     * ticks are ignored.
     */
    private static long nextPushAt, pendingSince, roundEndAt, graceUntil;
    /**
     * Per-push proof for camp clutch and the assessment. prepareCampClutch resets it, and the tick
     * and place handlers feed it.
     */
    private static final TechniqueProof CLUTCH_PROOF = new TechniqueProof();
    /**
     * Landing proof for the next checkpoint. It is reset with (0, 0, false) at each round start
     * and after every checkpoint reached.
     */
    private static final TechniqueProof COURSE_LANDING = new TechniqueProof();
    /**
     * Per-task proof in the mix. prepareMix resets it with flags for the task kind; onMixBucket
     * marks 4 and onMixExplosion marks 32.
     */
    private static final TechniqueProof MIX_PROOF = new TechniqueProof();
    /**
     * Entity id of the current mix fireball, or -1. onMixExplosion ignores every explosion that is
     * not this entity.
     */
    private static int mixBallId = -1;
    /**
     * Collects every spawned mix fireball so that clear() can remove them even after they have
     * flown outside BOX.
     */
    private static final Set<Integer> MIX_BALLS = new HashSet<>();
    /**
     * Set only while MIX_PROOF has flag 4, that is once the bucket was used in the current task;
     * prepareMix clears it.
     */
    private static boolean mixWaterTouched;
    /**
     * Positions of rescue blocks placed during the open task. onClutchBlock fills it and
     * supportedByRescue reads it, hence the concurrent set.
     */
    private static final Set<BlockPos> CLUTCH_BLOCKS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Assessment timing in SkillAssessment.elapsedTicks units: the tick of the last push, the
     * first airborne tick at least 2 after it, and the summed ticks of saved pushes.
     */
    private static int assessmentPushTick, assessmentAirTick, assessmentSavedTicks;

    /**
     * Shares the saved counter with camp clutch and the mix; resetRound sets it back to zero.
     */
    static int assessmentSaves() { return saved; }

    /**
     * Mean ticks from push to counted save, turned into seconds at 20 ticks each. Example: 3 saves
     * totalling 90 ticks gives 90 / 60 = 1.5. With no saves it returns 0.0 rather than dividing by
     * zero.
     */
    static double assessmentReaction() {
        return saved == 0 ? 0.0 : assessmentSavedTicks / (20.0 * saved);
    }

    // -------------------------------------------------------------- Clutch-Mix

    static final int MIX_TASKS = 12;
    /** Aufgabentypen im Mix. */
    static final int K_PUSH = 0, K_FIREBALL = 1, K_MLG = 2;
    /**
     * Task kind per index (K_PUSH, K_FIREBALL, K_MLG). mixPlan draws it again on every resetRound.
     */
    private static int[] mixKinds = new int[MIX_TASKS];
    private static int[] mixResult = new int[MIX_TASKS];   // 0 offen · 1 geschafft · 2 verloren
    /**
     * Time the player first counted as down after an MLG drop; 0 until then and after mixDone.
     */
    private static long mlgLandAt;
    /**
     * Drop height of the current MLG in blocks above the landing surface.
     */
    private static int mlgHeight;

    /** Debug: Autopilot setzt im Mix Rettungsblöcke bzw. Wasser selbst. */
    private static boolean debugBot;

    // ----------------------------------------------------------------- Parcours

    private static List<int[]> pads = Collections.emptyList();
    /**
     * started turns true when the player leaves the start pad. startAt and finishedAt are ms
     * timestamps, and finishedAt stays 0 until the run ends.
     */
    private static boolean started;
    private static long startAt, finishedAt;
    /**
     * next is the index of the next pad to reach; it starts at 1 because pad 0 is the start.
     * lastPad is where a fall respawns.
     */
    private static int next, lastPad;
    /**
     * Elapsed ms per pad index at the moment it was reached. resetRound sizes it to pads.size(),
     * with a minimum of 1.
     */
    private static long[] splits = new long[0];
    /**
     * Own run samples in tenths of a block relative to the spawn point (anchor + 0.5, +1, +0.5),
     * taken every second client tick.
     */
    private static final List<int[]> PATH = new ArrayList<>();
    /**
     * Ms ahead of (negative) or behind (positive) the own ghost. Long.MIN_VALUE means no delta to
     * show.
     */
    private static volatile long liveDelta = Long.MIN_VALUE;

    /** Geist: Pfad auf dem Raster 0,1 Block, alle 100 ms ein Punkt. */
    public static final class Ghost {
        public final String name;
        public final long time;
        public final boolean me;
        /**
         * Tenth-block offsets in the same frame as PATH; sample i is drawn at i·100 ms after the
         * start.
         */
        final List<int[]> pts;
        /**
         * Stores the given list itself; time is the run time in ms and me marks the player's own
         * run.
         */
        Ghost(String name, long time, List<int[]> pts, boolean me) {
            this.name = name; this.time = time; this.pts = pts; this.me = me;
        }
    }
    /**
     * Every writer here builds a new list and assigns it, including the request thread in
     * fetchGhosts, so readers never see a half-built list.
     */
    private static volatile List<Ghost> ghosts = new ArrayList<>();

    // ---------------------------------------------------------------- Allgemein

    private static int tick;
    /**
     * ARGB palette indexed by ghost position through ghostColor. colorCode maps these exact values
     * back to chat colour codes for the HUD.
     */
    private static final int[] GHOST_COLORS = { 0xFFFFFFFF, 0xFF38BDF8, 0xFFF472B6, 0xFFFACC15, 0xFF4ADE80, 0xFFA78BFA };

    // ------------------------------------------------------------------ Daten

    private static JsonObject data;   // {bests{}, medals{}, parcours{woche: {...}}, parcoursLast{woche}}
    /** Set when the file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /**
     * Registers id, display name, description and category with the Module base.
     */
    public TrainingCamp() {
        super("trainingcamp", "Trainingslager",
                "Clutch-Training, Bridge-Parcours mit Geistern deiner Freunde, Bett gegen 2er-Rush und Insel-Editor",
                Category.TRAINING);
    }

    @Override public String icon() { return "target"; }

    /**
     * Registers buttons, settings and the HUD, then the event handlers. begin() and startRush()
     * run only through these buttons or the public static entry points.
     */
    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);

        // The screen opens via MenuOpener.openNextTick, not directly from the button callback.
        add(new ButtonSetting("open", "Trainingslager öffnen",
                () -> MenuOpener.openNextTick(new TrainingScreen(null)))
                .desc("Alle Szenarien mit Bestwerten und Medaillen, die Wochen-Strecke mit Freunden (/client training)"));
        add(new ButtonSetting("clutch", "Clutch-Training starten", () -> begin(Mode.CLUTCH))
                .desc("Stöße auf einer schmalen Brücke – rette dich mit Blöcken"));
        add(new ButtonSetting("clutchmix", "Clutch-Mix starten", () -> begin(Mode.MIX))
                .desc("12 Prüfungen in drei Stufen: Stöße, Feuerbälle und Wasser-MLG aus der Höhe"));
        add(new ButtonSetting("parcours", "Bridge-Parcours starten", () -> begin(Mode.PARCOURS))
                .desc("Wochen-Strecke über das Void, mit Zwischenzeiten und Geistern"));
        // startRush does not set mode; BedwarsSim runs the scenario and reports back through
        // rushDone.
        add(new ButtonSetting("rush", "Bett gegen 2er-Rush", TrainingCamp::startRush)
                .desc("Im Simulator: zwei Gegner gleichzeitig – halte dein Bett 2:30"));
        add(new ButtonSetting("editor", "Insel-Editor öffnen", () -> begin(Mode.EDITOR))
                .desc("Baue deine Team-Insel; Beenden-Taste speichert"));

        // Insel-Einstellungen für Editor und Simulator.
        add(ISLAND_VARIANT);
        // The slot and the own-island switch are shared by the editor and the simulator.
        add(ISLAND_SLOT.desc("Welche Insel der Editor bearbeitet und der Simulator benutzt"));
        add(ISLAND_USE.desc("Alle Teams bekommen im Simulator deine Insel (nicht bei echten Hypixel-Maps)"));

        add(GHOSTS.desc("Dein bester Lauf und die deiner Freunde laufen als Geist mit"));
        // sub() and visibleIf(GHOSTS::on) show the source choice only while ghosts are on.
        add(GHOST_SOURCE.desc("Welcher eigene Lauf als Geist mitläuft").visibleIf(GHOSTS::on).sub());
        add(SHARE.desc("Nur, wenn ein Freunde-Server eingetragen ist; sehen nur gegenseitige Freunde"));

        add(new SectionSetting("sec_campFine", "Feinregler"));
        // Values below 1.5 round to 1 and get the singular noun, so the formatter prints "1 Stoß"
        // and otherwise, for example, "10 Stöße".
        add(CLUTCH_COUNT.format(v -> Math.round(v) + (v < 1.5 ? " Stoß" : " Stöße")));
        add(PARCOURS_GAPS.format(v -> Math.round(v) + (v < 1.5 ? " Lücke" : " Lücken")));
        add(EXTRA.desc("Zeigt Stoß-Stärke, MLG-Höhe und Parcours-Schwierigkeit zusätzlich"));
        // Locale.GERMANY writes a decimal comma, so a value of 1.2 reads "1,2×".
        add(PUSH_STRENGTH.format(v -> String.format(Locale.GERMANY, "%.1f×", v)).visibleIf(EXTRA::on));
        add(MLG_SCALE.format(v -> String.format(Locale.GERMANY, "%.1f×", v)).visibleIf(EXTRA::on).tab("Verhalten"));
        add(PARCOURS_DIFF.format(v -> String.format(Locale.GERMANY, "%.1f×", v))
                .desc("Größere Lücken und mehr Höhenunterschied").visibleIf(EXTRA::on));

        // HUD text comes from hudLines(). The fixed list is sample parcours text, and the mode !=
        // NONE supplier ties the HUD to a running drill.
        addHud(new TextHud("trainingcamp", "Trainingslager", 0.4f, 0.08f,
                TrainingCamp::hudLines,
                () -> Arrays.asList("§l§6Bridge-Parcours §8· §7Woche 41",
                        "§f0:18.4 §8· §7Punkt §f4/8", "§g−0,6 s §7zur Bestzeit",
                        "§b◆ Ben §70:24.1"),
                () -> mode != Mode.NONE, () -> -1, () -> true, () -> true));

        // Registers this instance so that its @SubscribeEvent methods (tick, block place, bucket,
        // explosion, render) are called.
        SafeEvents.register(this);
    }

    /**
     * Returns the English text when Lang.english() is set, and the German text otherwise.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    // ----------------------------------------------------- HUD-Kompatibilität

    /** Aktiver Modus (NONE, falls keiner läuft). */
    public static Mode mode() { return mode; }

    /** Simulator nutzt die eigene Insel (Modul-Einstellung). */
    public static boolean ownIsland() { return ISLAND_USE.on(); }

    /** Eigene Insel umschalten; speichert sofort. */
    public static void toggleOwnIsland() {
        // Flips the setting and writes the client config at once, so the choice survives a restart
        // without leaving the menu.
        ISLAND_USE.set(!ISLAND_USE.on());
        ClientConfig.save();
    }

    /** Beschriftung des Insel-Slots. */
    public static String islandSlotName() { return ISLAND_SLOT.get(); }

    /** Eine Auswahl weiter; speichert sofort. */
    public static void cycleSlot() { cycleSlot(1); }

    /** Eine Auswahl weiter oder zurück; speichert sofort. */
    public static void cycleSlot(int dir) {
        // ModeSetting.cycle moves the choice by dir; the config is saved right after.
        ISLAND_SLOT.cycle(dir);
        ClientConfig.save();
    }

    /** Blockzahl der gespeicherten Insel im aktuellen Slot. */
    public static int islandBlocks() { return IslandEditor.count(islandSlot()); }

    /** Kennung der Wochenstrecke für die kompakte Karte. */
    public static String courseName() { return courseKey(); }

    /** Je drei Zeitziele für die kompakte Karte. */
    public static long[] par() { return parTimes(course(courseSeed())); }

    /** Zeit kompakt formatieren. */
    public static String timeText(long ms) { return time(ms); }

    /** Geister neu laden, solange kein Modus läuft. */
    public static void refreshGhosts() { if (mode == Mode.NONE) fetchGhosts(); }

    /** Insel-Slot, 0-basiert. */
    static int islandSlot() { return Math.max(0, ISLAND_SLOT.index()); }

    // ---------------------------------------------------------------- Hilfen

    private static MinecraftServer server() {
        // Returns the integrated server only when mc.func_71356_B() holds, otherwise null. Every
        // server-side path here returns early on null.
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static void chat(String m) {
        // Does nothing while there is no client player, so messages sent during world loading are
        // dropped.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §6[Trainingslager] §r" + m));
    }

    /**
     * The text replaces any earlier status; ms is counted from now.
     */
    private static void status(String s, long ms) {
        status = s;
        statusUntil = System.currentTimeMillis() + ms;
    }

    private static void title(String t, String sub) {
        // Titel direkt im Client-HUD anzeigen: erst Zeiten, dann Untertitel und Titel.
        Minecraft mc = Minecraft.func_71410_x();
        // Each of the three calls passes the same timing numbers 4, 40 and 10.
        mc.field_71456_v.func_175178_a(null, null, 4, 40, 10);
        mc.field_71456_v.func_175178_a(null, SignalText.nativeText(sub), 4, 40, 10);
        mc.field_71456_v.func_175178_a(SignalText.nativeText(t), null, 4, 40, 10);
    }

    /** true, wenn der Start abgelehnt oder bis nach dem Öffnen der Trainingswelt verschoben wird. */
    private static boolean needWorld(Runnable then) {
        // These modes build in the same world, so a start is refused while any of them is active.
        if (IslandAdventures.active() || GravityLab.active() || ActiveLearning.active()) {
            chat(tr(
                    "Beende zuerst dein Insel-Abenteuer oder Schwerkraft-Labor.",
                    "End your island adventure or gravity lab first."));
            return true;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Returns false, so the caller runs now, only when mc.func_71387_A() holds and a player
        // exists. Otherwise the world opens and `then` is passed along as the continuation.
        if (mc.func_71387_A() && mc.field_71439_g != null) return false;
        TrainingWorld.open(then);
        return true;
    }

    /** Merkt einen Ablauf, der nach dem Betreten der Welt einmal läuft. */
    static void setAfterWorld(Runnable then) { afterWorld = then; }

    /** Führt den Ablauf sofort aus, wenn eine lokale Welt bereit ist, sonst nach dem Öffnen der Trainingswelt. */
    public static void inWorld(Runnable r) {
        // In both refused and deferred cases needWorld returns true, so r runs here only in a
        // ready world.
        if (!needWorld(r)) r.run();
    }

    // ---------------------------------------------------------------- Starten

    /** 2er-Rush über den Simulator – das Bett gegen zwei Gegner. */
    public static void startRush() {
        // Re-enters itself as the continuation, so a press outside the training world opens it and
        // then starts the rush.
        if (needWorld(TrainingCamp::startRush)) return;
        // A running drill is stopped first so that its build is cleared before the simulator takes
        // over.
        if (mode != Mode.NONE) stop();
        BedwarsSim.nextScenario = "rush2";
        BedwarsSim.start();
    }

    public static void begin(final Mode m) {
        // Runs before needWorld, so on a deferred start it runs once now and again when begin
        // re-enters.
        HotbarMemory.module("camp" + m.name().toLowerCase());
        if (needWorld(() -> begin(m))) return;
        final Minecraft mc = Minecraft.func_71410_x();
        final MinecraftServer srv = server();
        // Closes any open screen; func_147108_a(null) runs before the server and player checks.
        mc.func_147108_a(null);
        // Without an integrated server or a player the start is dropped silently, though the
        // screen is already closed.
        if (srv == null || mc.field_71439_g == null) return;
        if (BedwarsSim.running()) {
            chat("§h" + tr("Beende zuerst den Simulator.", "Stop the simulator first."));
            return;
        }

        // Andere Trainer belegen dieselbe Welt – erst beenden.
        if (TrainingDrills.running() || TrainingArena.running()) TrainingDrills.stopAll();
        // Only a start from NONE records the previous game type and picks a new zone; restarting
        // the same mode keeps baseX/baseZ.
        final boolean fresh = mode == Mode.NONE;
        // Switching modes stops the old one, whose cleanup is queued on the server, and re-runs
        // begin through mc.func_152344_a so that the new build comes after that cleanup.
        if (!fresh && mode != m) { stop(); mc.func_152344_a(() -> begin(m)); return; }
        // Only the UUID crosses into the server job; the player object is looked up again there.
        final UUID id = mc.field_71439_g.func_110124_au();

        if (m == Mode.PARCOURS) {
            // pads must be set here, before the server job, because footprint(PARCOURS) reads it
            // to size the free-height search.
            pads = course(courseSeed());
            fetchGhosts();   // Geister der Wochenstrecke laden
        }

        // mode is set before resetRound, which sizes splits from pads, and before the job below
        // reads it in setup().
        mode = m;
        resetRound();

        srv.func_152344_a(() -> {
            // Resolves the server-side player by UUID; if it is gone, nothing is built.
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;
            if (fresh) {
                previousMode = sp.field_71134_c.func_73081_b();
                // TrainingWorld.zone maps the player's floored position to a CAMP zone origin,
                // returned as [x, z].
                int[] at = TrainingWorld.zone(TrainingWorld.CAMP,
                        (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
                baseX = at[0]; baseZ = at[1];
            }

            // The old build is cleared before the height search, so its blocks do not block the
            // new site.
            clear(w);
            int[] b = footprint(m);
            // freeHeight gets the footprint rectangle around the base plus the space needed below
            // and above. If it returns 0 or less, the anchor falls back to min(200, arena height).
            int y = TrainingDrills.freeHeight(w, baseX + b[0], baseZ + b[1],
                    baseX + b[2], baseZ + b[3], b[4], b[5], (int) TrainingArena.HEIGHT.value());
            ax = baseX; ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
            az = baseZ;

            // Builds into the world the player is in; stop() later clears that same world.
            setup(sp, w);
        });
    }

    /** Platzbedarf relativ zum Anker: x0, z0, x1, z1, Raum darunter, Raum darüber. */
    private static int[] footprint(Mode m) {
        // Returns offsets from the anchor as x0, z0, x1, z1 and the depth needed below and the
        // height above.
        switch (m) {
            case CLUTCH:
                // Covers the 3×3 start pad and the path out to x = 16, plus margin: 10 blocks
                // below and 6 above.
                return new int[] { -6, -10, 22, 10, 10, 6 };
            case MIX:
                // Brücke wie beim Clutch, dazu der tiefe Schacht für das MLG.
                return new int[] { -6, -10, 22, 14, 24, 32 };
            case PARCOURS: {
                // Starts from 0 so that the start pad at the origin is always inside the range.
                int x0 = 0, x1 = 0, z0 = 0, z1 = 0, lo = 0, hi = 0;
                for (int[] p : pads) {
                    x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
                    z0 = Math.min(z0, p[2]); z1 = Math.max(z1, p[2]);
                    lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]);
                }
                // Example: pads spanning x 0..60, z -12..0 and y -3..2 give {-6, -18, 66, 6, 13,
                // 8}, that is 6 blocks of margin and 10 below the lowest pad.
                return new int[] { x0 - 6, z0 - 6, x1 + 6, z1 + 6, 10 - lo, 6 + hi };
            }
            case EDITOR:
            default:
                // Editor and any other mode get the island-sized area.
                return new int[] { -14, -12, 18, 12, 8, 16 };
        }
    }

    /**
     * Resets all per-round counters and proofs. Called on every begin and whenever a finished
     * round restarts.
     */
    private static void resetRound() {
        COURSE_LANDING.reset(0, 0, false);
        MIX_PROOF.reset(0, 0, false);
        mixWaterTouched = false;
        mixBallId = -1;
        // The assessment supplies its own push count; camp rounds round the slider, for example
        // 10.4 to 10.
        clutchPushes = SkillAssessment.clutch() ? SkillAssessment.clutchPushes()
                : (int) Math.round(CLUTCH_COUNT.value());
        assessmentSavedTicks = 0;
        saved = pushes = falls = 0;
        // The first push comes 3 s after the reset, and falls and landings are ignored for the
        // first 2 s.
        nextPushAt = System.currentTimeMillis() + 3000;
        pendingSince = 0;
        roundEndAt = 0;
        graceUntil = System.currentTimeMillis() + 2000;
        started = false; finishedAt = 0; startAt = 0; next = 1; lastPad = 0;
        // At least one slot, so that hudLines' splits[splits.length - 1] stays in range even with
        // an empty pad list.
        splits = new long[Math.max(1, pads.size())];
        PATH.clear();
        // A fresh shuffled plan every round, drawn from the shared RNG.
        mixKinds = mixPlan(RNG);
        mixResult = new int[MIX_TASKS];
        mlgLandAt = 0;
    }

    /** Je vier Aufgaben je Stufe: leicht = 3 Stöße · 1 Wasser-MLG, mittel = 2 · 1 Feuerball · 1, schwer = 1 · 2 · 1, je Stufe gemischt. */
    static int[] mixPlan(Random r) {
        // One row per stage, holding the kinds 0 = push, 1 = fireball, 2 = MLG. Each row has
        // exactly one MLG, and the fireballs add up to 0 + 1 + 2 = 3.
        final int[][] stages = { { 0, 0, 0, 2 }, { 0, 0, 1, 2 }, { 0, 1, 1, 2 } };
        int[] out = new int[MIX_TASKS];
        for (int s = 0; s < 3; s++) {
            List<Integer> l = new ArrayList<>();
            for (int k : stages[s]) l.add(k);
            // Shuffles only within a stage, so the stages always come easy, then medium, then
            // hard. The same seeded Random gives the same plan.
            Collections.shuffle(l, r);
            // Stage s fills indices 4s..4s+3, matching mixStage's (pushes − 1) / 4.
            for (int i = 0; i < 4; i++) out[s * 4 + i] = l.get(i);
        }
        return out;
    }

    private static void setup(EntityPlayerMP sp, WorldServer w) {
        // Called on the inventory before every mode's build; stop() makes the same call before
        // sending the player back.
        sp.field_71071_by.func_174888_l();
        switch (mode) {
            case CLUTCH: {
                // 3×3 start pad centred on the anchor, plus a one-block path from x + 2 to x + 16
                // that joins the pad's edge at x + 1.
                IBlockState pad = Blocks.field_150371_ca.func_176223_P();
                IBlockState path = Blocks.field_150406_ce.func_176203_a(0);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        set(w, new BlockPos(ax + dx, ay, az + dz), pad);
                for (int x = 2; x <= 16; x++) set(w, new BlockPos(ax + x, ay, az), path);

                // The player starts mid-path at x + 7.5 with yaw −90 and one stack of the block
                // that refill() tops up.
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 0));
                tp(sp, ax + 7.5, ay + 1, az + 0.5, -90f);
                break;
            }

            case MIX: {
                // Brücke nach Osten wie im Clutch-Training.
                IBlockState pad = Blocks.field_150371_ca.func_176223_P();
                // Same layout as CLUTCH; only the path block's metadata differs.
                IBlockState path = Blocks.field_150406_ce.func_176203_a(1);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        set(w, new BlockPos(ax + dx, ay, az + dz), pad);
                for (int x = 2; x <= 16; x++) set(w, new BlockPos(ax + x, ay, az), path);

                // Landefläche für das Wasser-MLG tief unter der Brücke; der Luftblock
                // oben erweitert die Box bis über die Abwurfhöhe.
                IBlockState land = Blocks.field_150406_ce.func_176203_a(11);
                // 5×5 landing surface centred on (ax + 10, az + 10), 14 below the bridge, so its
                // top face is at ay − 13. mixTick and settleMix measure against this.
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        set(w, new BlockPos(ax + 10 + dx, ay - 14, az + 10 + dz), land);
                label(w, ax + 10.5, ay - 12.6, az + 10.5, "§b§lMLG");
                set(w, new BlockPos(ax + 10, ay + 32, az + 10), Blocks.field_150350_a.func_176223_P());

                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 1));
                // Slot 1 holds the bucket that the MLG needs, and the selected slot is reset to 0
                // so the blocks are in hand for pushes.
                sp.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151131_as));           // Eimer auf Slot 2
                sp.field_71071_by.field_70461_c = 0;
                tp(sp, ax + 7.5, ay + 1, az + 0.5, -90f);
                break;
            }

            case PARCOURS: {
                // Pad 0 (start), the last pad (goal) and the pads between get three different
                // blocks, each laid 3×3 around the pad centre.
                for (int i = 0; i < pads.size(); i++) {
                    int[] p = pads.get(i);
                    IBlockState st = i == 0 ? Blocks.field_150475_bE.func_176223_P()
                            : i == pads.size() - 1 ? Blocks.field_150484_ah.func_176223_P()
                            : Blocks.field_150340_R.func_176223_P();
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            set(w, new BlockPos(ax + p[0] + dx, ay + p[1], az + p[2] + dz), st);
                    // Every pad except the start gets a label "i/(n−1)", or the goal label on the
                    // last pad; label() also widens BOX.
                    if (i > 0) label(w, ax + p[0] + 0.5, ay + p[1] + 1.2, az + p[2] + 0.5,
                            i == pads.size() - 1 ? "§b§lZIEL" : "§e" + i + "/" + (pads.size() - 1));
                }
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                // Two stacks in slots 0 and 1; parcoursTick calls refill() every 40 ticks during
                // the run.
                sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 0));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 64, 0));
                // Blick Richtung Punkt 1
                int[] p1 = pads.size() > 1 ? pads.get(1) : new int[] { 1, 0, 0 };
                // atan2(−x, z) in degrees turns the offset to pad 1 into a yaw. Example: pad 1 at
                // {8, 0, 0} gives atan2(−8, 0) = −90°, the same yaw the clutch bridge uses.
                tp(sp, ax + 0.5, ay + 1, az + 0.5, (float) Math.toDegrees(Math.atan2(-p1[0], p1[2])));
                break;
            }

            case EDITOR: {
                // Gespeicherte Insel des Slots bauen und ihren Bereich in die Box aufnehmen.
                IslandEditor.build(w, ax, ay, az, islandSlot());
                grow(ax - 10 - 2, ay - 4 - 2, az - 8 - 2);
                grow(ax + 8 + 8, ay + 12 + 2, az + 8 + 2);
                // The editor is the only mode that switches to creative; the others set survival.
                sp.func_71033_a(WorldSettings.GameType.CREATIVE);
                tp(sp, ax - 2.5, ay + 1, az + 0.5, -90f);
                break;
            }
            case NONE: break;
        }
        // Called after the inventory changes here, as after every other inventory change in this
        // file.
        sp.field_71069_bz.func_75142_b();
    }

    public static void stop() {
        // Notified before mode is cleared, while the check for CLUTCH still sees the running mode.
        if (mode == Mode.CLUTCH) AcademyPractice.onTrainerStopped("clutch");
        final Mode was = mode;
        // Cleared at once on the client, so the tick handlers stop even if the server part below
        // never runs.
        mode = Mode.NONE;
        final MinecraftServer srv = server();
        final Minecraft mc = Minecraft.func_71410_x();
        // Without a server or player, stop only clears mode and nothing that was built is removed.
        if (srv == null || mc.field_71439_g == null) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        // Slot captured now, so a slot change after stopping cannot redirect the save.
        final int slot = islandSlot();

        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The course stands in the player's world, where begin() built it.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            if (was == Mode.EDITOR) {
                // Saves the island before anything is cleared. The message is sent back through
                // mc.func_152344_a, and a negative count sends none.
                final int n = IslandEditor.save(w, ax, ay, az, slot);
                mc.func_152344_a(() -> {
                    if (n >= 0)
                        chat("§g" + tr("Insel " + (slot + 1) + " gespeichert (" + n + " Blöcke).",
                                "Island " + (slot + 1) + " saved (" + n + " blocks).")
                                + (ISLAND_USE.on() ? "" : " §7"
                                + tr("Im Simulator benutzen: Trainingslager → Eigene Insel.",
                                "Use it in the simulator: Training camp → Own island.")));
                });
                // The island area is removed by IslandEditor.clear first, then BOX by clear(w).
                IslandEditor.clear(w, ax, ay, az);
            }
            clear(w);
            if (sp != null) {
                sp.field_71071_by.func_174888_l();
                // In the training world the player goes to its hub; elsewhere they land on the
                // surface at the zone origin found with func_175672_r.
                if (TrainingWorld.isTrainingWorld(w)) {
                    TrainingWorld.hub(sp);
                } else {
                    BlockPos ground = w.func_175672_r(new BlockPos(baseX, 0, baseZ));
                    tp(sp, baseX + 0.5, ground.func_177956_o() + 0.1, baseZ + 0.5, sp.field_70177_z);
                }
                // previousMode is null when no fresh start recorded one, and the game type is then
                // left unchanged.
                if (previousMode != null) sp.func_71033_a(previousMode);
                sp.field_71069_bz.func_75142_b();
            }
            // Cleared even when the player was not found, so a later fresh begin records the game
            // type again.
            previousMode = null;
        });
    }

    // -------------------------------------------------- Welt anlegen/räumen

    private static void grow(int x, int y, int z) {
        // BOX[0] > BOX[3] marks an empty box (it starts and is reset as 1 > 0), so the first point
        // sets both corners.
        if (BOX[0] > BOX[3]) { BOX[0] = BOX[3] = x; BOX[1] = BOX[4] = y; BOX[2] = BOX[5] = z; return; }
        BOX[0] = Math.min(BOX[0], x); BOX[1] = Math.min(BOX[1], y); BOX[2] = Math.min(BOX[2], z);
        BOX[3] = Math.max(BOX[3], x); BOX[4] = Math.max(BOX[4], y); BOX[5] = Math.max(BOX[5], z);
    }

    private static void set(WorldServer w, BlockPos p, IBlockState s) {
        // Placement flag 2 is used for every build block; each placement widens BOX.
        w.func_180501_a(p, s, 2);
        grow(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
    }

    private static void label(WorldServer w, double x, double y, double z, String name) {
        // Labels are named armor stands spawned at exact coordinates; BOX grows by the floored
        // position so clear() removes them.
        EntityArmorStand a = new EntityArmorStand(w, x, y, z);
        a.func_96094_a(name);
        a.func_174805_g(true);
        a.func_82142_c(true);
        w.func_72838_d(a);
        grow((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    private static void clear(WorldServer w) {
        // Mix-Feuerbälle zuerst entfernen, auch wenn sie die Box verlassen haben.
        for (Integer id : MIX_BALLS) {
            Entity ball = w.func_73045_a(id);
            if (ball != null) ball.func_70106_y();
        }
        MIX_BALLS.clear();
        // An empty box means nothing was built since the last clear.
        if (BOX[0] > BOX[3]) return;
        // Bounding-Box plus Sicherheitsrand.
        int m = 8;
        // Eight blocks of margin on every side except the top, which gets 4. Example: BOX y 60..92
        // clears y 52..96.
        int x0 = BOX[0] - m, y0 = BOX[1] - m, z0 = BOX[2] - m;
        int x1 = BOX[3] + m, y1 = BOX[4] + 4, z1 = BOX[5] + m;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = Math.max(1, y0); y <= Math.min(254, y1); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Only positions that are not already air are rewritten, which skips most of
                    // the margin.
                    if (!w.func_175623_d(p)) w.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
                }
        // Removes every non-player entity in the cleared volume, such as labels and leftovers; the
        // box is widened by 1 so the far block faces count.
        for (Entity e : w.func_72872_a(Entity.class, new AxisAlignedBB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1)))
            if (!(e instanceof EntityPlayerMP)) e.func_70106_y();
        // Marks the box empty again so the next build starts from fresh bounds.
        BOX[0] = 1; BOX[3] = 0;
    }

    private static void tp(EntityPlayerMP sp, double x, double y, double z, float yaw) {
        // Fallstrecke und Bewegung zurücksetzen, damit kein Fallschaden nachwirkt.
        sp.field_70143_R = 0;
        sp.field_70179_y = 0;
        sp.field_70181_x = 0;
        sp.field_70159_w = 0;
        // Pitch 10 is used for every teleport, and the caller picks the yaw.
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 10f);
    }

    /**
     * Looks the player up by UUID when the queued job runs; if the player is gone by then, the job
     * is skipped.
     */
    private static void onServer(final Consumer<EntityPlayerMP> job) {
        final MinecraftServer srv = server();
        final Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) job.accept(sp);
        });
    }

    /** Wolle im Inventar wieder auf 64 auffüllen. */
    private static void refill() {
        onServer(sp -> {
            // Counts every stack of the refill block in the main inventory and adds only the
            // shortfall. Example: 40 held adds a stack of 24; 64 or more adds nothing.
            int have = 0;
            for (ItemStack s : sp.field_71071_by.field_70462_a)
                if (s != null && s.func_77973_b() == Item.func_150898_a(Blocks.field_150325_L)) have += s.field_77994_a;
            if (have < 64) {
                sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150325_L, 64 - have, 0));
                sp.field_71069_bz.func_75142_b();
            }
        });
    }

    // ------------------------------------------------------------------ Tick

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();

        // Only the END phase runs the logic, so each client tick is handled once.
        if (e.phase != TickEvent.Phase.END) return;
        // A deferred start runs only once entering has finished and the player exists in the local
        // world with more than 40 ticks alive. It is cleared before running, so the task may
        // schedule another, and the tick ends there.
        if (afterWorld != null && !TrainingWorld.entering()
                && mc.field_71439_g != null && mc.func_71387_A() && mc.field_71439_g.field_70173_aa > 40) {
            Runnable r = afterWorld; afterWorld = null; r.run(); return;
        }

        if (mode == Mode.NONE || mc.field_71439_g == null) return;
        // Nur in der eigenen Einzelspielerwelt.
        if (!mc.func_71356_B()) { mode = Mode.NONE; return; }

        // Stopp-Taste nur ohne offenen Bildschirm.
        boolean key = STOP.key() > 0 && Keyboard.isKeyDown(STOP.key()) && mc.field_71462_r == null;
        // Fires only on the press edge; stopWas stays true while the key is held.
        if (key && !stopWas) { stopWas = true; stop(); return; }
        stopWas = key;

        // Shared counter that parcoursTick uses for sampling (every 2nd tick) and refills (every
        // 40th).
        tick++;
        if (mode == Mode.CLUTCH) clutchTick(mc);
        else if (mode == Mode.MIX) mixTick(mc);
        else if (mode == Mode.PARCOURS) parcoursTick(mc);
    }

    // ----------------------------------------------------------------- Clutch

    private void clutchTick(Minecraft mc) {
        // During the assessment, ticks are skipped while mc.func_147113_T() holds.
        boolean assessment = SkillAssessment.clutch();
        if (assessment && mc.func_147113_T()) return;
        long now = System.currentTimeMillis();
        double y = mc.field_71439_g.field_70163_u;

        // After the last push the result stays up until roundEndAt, then the round resets and the
        // bridge is rebuilt.
        if (roundEndAt > 0) {
            if (now > roundEndAt) {
                resetRound();
                onServer(sp -> { WorldServer w = (WorldServer) sp.field_70170_p; clear(w); setup(sp, w); });
            }
            return;
        }
        if (now < graceUntil) return;

        // Gefallen?
        if (y < ay - 6) {
            // A fall closes the open push as not saved. With assessment pushes left, the course is
            // rebuilt; otherwise the player is sent back to the bridge and topped up. The next
            // push waits 2.5 s, and checkClutchEnd may end the round.
            falls++;
            pendingSince = 0;
            title("§h" + tr("Gefallen", "Fell"), "§7" + saved + "/" + pushes
                    + tr(" gerettet", " saved"));
            if (assessment && pushes < clutchPushes) rebuildClutch();
            else {
                onServer(sp -> tp(sp, ax + 7.5, ay + 1, az + 0.5, -90f));
                refill();
            }
            nextPushAt = now + 2500;
            graceUntil = now + 700;
            checkClutchEnd(now);
            return;
        }

        if (pendingSince > 0) {
            // Bei der Einstufung zählt eine Rettung nur, wenn der Spieler nach dem
            // Stoß wirklich in der Luft war.
            int elapsed = SkillAssessment.elapsedTicks() - assessmentPushTick;
            if (!mc.field_71439_g.field_70122_E) CLUTCH_PROOF.airborne();
            // Records only the first airborne moment from 2 ticks on, so a push that is absorbed
            // at once leaves assessmentAirTick at 0.
            if (assessment && !mc.field_71439_g.field_70122_E && elapsed >= 2)
                assessmentAirTick = elapsed;
            // Outside the assessment a landing only counts at or above bridge height (ay + 0.5),
            // not on a block below.
            boolean landed = mc.field_71439_g.field_70122_E
                    && (assessment || y >= ay + 0.5);
            boolean secured = assessment
                    ? settleAssessmentClutch(mc.field_71439_g, mc.field_71439_g.field_70173_aa,
                            CLUTCH_PROOF, CLUTCH_BLOCKS, ay)
                    : settleCampClutch(mc.field_71439_g, mc.field_71439_g.field_70173_aa);
            // && binds tighter than ||. In the assessment a push closes when it is secured after
            // airtime and at least 10 ticks, or after 2.2 s on the ground. In camp it closes when
            // secured, or after 2.2 s on the ground.
            if (assessment
                    ? secured && assessmentAirTick > 0 && elapsed >= 10 || landed && now - pendingSince > 2200
                    : secured || landed && now - pendingSince > 2200) {
                // Only a secured landing counts as saved; a timed-out landing only shows the
                // no-save status.
                boolean rescued = secured;
                if (rescued) {
                    saved++;
                    if (!assessment) AcademyPractice.onValidatedResult("clutch");
                    if (assessment) assessmentSavedTicks += elapsed;
                    status("§g" + tr("Gerettet!", "Saved!"), 1500);
                    mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
                } else status("§7" + tr("Keine Blockrettung", "No block save"), 1500);
                pendingSince = 0;
                refill();
                // The assessment waits a fixed 2.2 s; camp waits 1.2 s plus 0–1.599 s at random.
                nextPushAt = now + (assessment ? 2200 : 1200 + RNG.nextInt(1600));
                if (assessment && pushes < clutchPushes) rebuildClutch();
                checkClutchEnd(now);
            }
            return;
        }

        // Nächster Stoß?
        if (pushes < clutchPushes && now >= nextPushAt && mc.field_71439_g.field_70122_E) {
            pushes++;
            pendingSince = now;
            // Also clears CLUTCH_BLOCKS, so blocks from the previous push cannot count as rescue
            // blocks.
            prepareCampClutch();
            assessmentPushTick = SkillAssessment.elapsedTicks();
            assessmentAirTick = 0;
            // The assessment alternates sideways: odd pushes go towards +z and even pushes towards
            // −z. Camp uses the random pushDir().
            double[] d = assessment
                    ? new double[] { 0.0, pushes % 2 == 0 ? -1.0 : 1.0 }
                    : pushDir();
            double str = assessment ? 1.25 : PUSH_STRENGTH.value();
            onServer(sp -> {
                // Horizontal 0.46 × strength, vertical always 0.38. Example at strength 1.0,
                // sideways: (0, 0.38, ±0.46).
                sp.func_70024_g(d[0] * 0.46 * str, 0.38, d[1] * 0.46 * str);
                sp.field_70133_I = true;   // Geschwindigkeit an den Client schicken
                sp.field_70170_p.func_72956_a(sp, "game.player.hurt", 1f, 1f);
            });
            mc.field_71439_g.func_70057_ab();   // Schlag-Animation
        }
    }

    /** Rettung bei der Einstufung: gelandet, nicht zu tief und auf einem eigenen Rettungsblock. */
    static boolean settleAssessmentClutch(EntityPlayer player, int tick, TechniqueProof proof,
            Set<BlockPos> placed, int startY) {
        // Being airborne is fed to the proof before settle, so the proof knows about any airtime.
        if (!player.field_70122_E) proof.airborne();
        // Counts only a grounded stand less than 6 blocks below the start height with a foot on a
        // placed rescue block; proof.settle turns that into the result.
        return proof.settle(tick, player.field_70122_E
                && player.field_70163_u > startY - 6
                && supportedByRescue(player, placed));
    }

    /** Fuß darf nur auf einem eigenen Rettungsblock stehen. */
    static boolean supportedByRescue(Minecraft mc, Set<BlockPos> placed) {
        // Delegates to the EntityPlayer overload with the client player.
        return supportedByRescue(mc.field_71439_g, placed);
    }

    private static void prepareCampClutch() {
        // Fresh proof and empty block set per push; pendingSince is set here again so the open
        // task is marked even without clutchTick.
        CLUTCH_PROOF.reset(1, 1, true);
        CLUTCH_BLOCKS.clear();
        pendingSince = System.currentTimeMillis();
    }

    private static boolean settleCampClutch(EntityPlayer p, int tick) {
        if (!p.field_70122_E) CLUTCH_PROOF.airborne();
        // Same test as the assessment, but the stand must also be at or above bridge height ay +
        // 0.5.
        return CLUTCH_PROOF.settle(tick,
                p.field_70122_E && p.field_70163_u >= ay + 0.5 && supportedByRescue(p, CLUTCH_BLOCKS));
    }

    static boolean academyGoal(EntityPlayer player, int sampleTick) {
        // Only true during an open camp clutch push; it runs settleCampClutch, which also feeds
        // CLUTCH_PROOF.
        return mode == Mode.CLUTCH && pendingSince > 0 && settleCampClutch(player, sampleTick);
    }

    /** Steht eine Fußecke auf einem eigenen, noch vorhandenen Rettungsblock? */
    static boolean supportedByRescue(EntityPlayer player, Set<BlockPos> placed) {
        AxisAlignedBB box = player.func_174813_aQ();
        // Corners are inset by 0.001 so that a box edge lying exactly on a block boundary is not
        // read as the neighbour block.
        double[] xs = {box.field_72340_a + 0.001, box.field_72336_d - 0.001};
        double[] zs = {box.field_72339_c + 0.001, box.field_72334_f - 0.001};
        for (double x : xs) {
            for (double z : zs) {
                // Probes 0.05 below the feet at each of the four corners, so standing half over a
                // rescue block counts.
                BlockPos pos = new BlockPos(x, box.field_72338_b - 0.05, z);
                // The position must have been placed during this task and must not be air now, so
                // a block that was broken since then fails.
                if (placed.contains(pos) && !player.field_70170_p.func_175623_d(pos)) return true;
            }
        }
        return false;
    }

    /** Zählt nur eigene, serverseitig gesetzte Wollblöcke während einer Aufgabe. */
    @SubscribeEvent
    public void onClutchBlock(BlockEvent.PlaceEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Counts only during an open clutch or mix task, for a placement that was not cancelled,
        // by the local player's UUID, in a world whose field_72995_K is false.
        if ((mode != Mode.CLUTCH && mode != Mode.MIX) || pendingSince == 0 || e.world.field_72995_K
                || e.isCanceled() || mc.field_71439_g == null
                || !e.player.func_110124_au().equals(mc.field_71439_g.func_110124_au())) return;
        // add() returns false for a position already in the set, so each placement marks the proof
        // at most once per position.
        if (e.placedBlock.func_177230_c() == Blocks.field_150325_L
                && CLUTCH_BLOCKS.add(e.pos)) {
            if (mode == Mode.MIX) MIX_PROOF.block();
            else CLUTCH_PROOF.block();
        }
    }

    /** Clutch-Mix: Benutzung des Wassereimers serverseitig vermerken. */
    @SubscribeEvent
    public void onMixBucket(PlayerInteractEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mode != Mode.MIX || pendingSince == 0 || e.world.field_72995_K || e.isCanceled()
                || mc.field_71439_g == null
                || !e.entityPlayer.func_110124_au().equals(mc.field_71439_g.func_110124_au())) return;
        // Any interaction except a left click on a block, with the bucket in hand, marks flag 4,
        // which the MLG and water checks require.
        if (e.action != PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            ItemStack held = e.entityPlayer.func_70694_bm();
            if (held != null && held.func_77973_b() == Items.field_151131_as)
                MIX_PROOF.used(4);
        }
    }

    /** Explosion des Mix-Feuerballs: Treffer vermerken, Rückstoß über den Simulator, keine Blockschäden. */
    @SubscribeEvent
    public void onMixExplosion(ExplosionEvent.Detonate e) {
        if (mode != Mode.MIX || pendingSince == 0 || e.world.field_72995_K) return;
        Entity ball = e.world.func_73045_a(mixBallId);
        Vec3 centre = e.explosion.getPosition();
        // Acts only on the tracked mix fireball, and only when the explosion centre lies within
        // 0.01 of the ball by func_70092_e.
        if (!(ball instanceof BedwarsSim.SimFireball)
                || ball.func_70092_e(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c) > 0.01)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // The local player among the affected entities, within 12.25 of the centre by
        // func_72436_e, marks flag 32 for the fireball task.
        for (Entity entity : e.getAffectedEntities())
            if (mc.field_71439_g != null
                    && entity.func_110124_au().equals(mc.field_71439_g.func_110124_au())
                    && entity.func_174791_d().func_72436_e(centre) <= 12.25)
                MIX_PROOF.used(32);
        // Knockback is handed to BedwarsSim.boost with a filter that keeps only the local player.
        BedwarsSim.boost(e, true,
                hit -> mc.field_71439_g != null
                        && hit.func_110124_au().equals(mc.field_71439_g.func_110124_au()),
                false);
        // Emptying the affected block list leaves the bridge intact after the blast.
        e.getAffectedBlocks().clear();
    }

    private static void rebuildClutch() {
        // Rebuilds from scratch for the current mode, including a fresh inventory and a teleport
        // back to the start point.
        onServer(sp -> { WorldServer w = (WorldServer) sp.field_70170_p; clear(w); setup(sp, w); });
    }

    /**
     * Pushes 1–4 give stage 0, 5–8 stage 1 and 9–12 stage 2. Before the first task, (0 − 1) / 4 is
     * 0 in integer division, and the clamp keeps it in 0..2.
     */
    private static int mixStage() { return Math.min(2, Math.max(0, (pushes - 1) / 4)); }

    private static String kindName(int k) {
        return k == K_MLG ? tr("Wasser-MLG", "Water MLG")
                : k == K_FIREBALL ? tr("Feuerball", "Fireball")
                : tr("Stoß", "Push");
    }

    private static void prepareMix(int kind) {
        // ?: binds looser than |, so the flags are 4 for an MLG, 1 for a push and 1 | 32 = 33 for
        // a fireball. The second argument is 0 only for the MLG.
        MIX_PROOF.reset(kind == K_MLG ? 4 : 1 | (kind == K_FIREBALL ? 32 : 0),
                kind == K_MLG ? 0 : 1, true);
        CLUTCH_BLOCKS.clear();
        mixWaterTouched = false;
        mixBallId = -1;
        pendingSince = System.currentTimeMillis();
    }

    /** Rettung im Mix: beim Wasser-MLG unten im Wasser ohne Schaden, sonst auf eigenem Rettungsblock. */
    private static boolean settleMix(EntityPlayer p, int tick, boolean water) {
        if (!p.field_70122_E) MIX_PROOF.airborne();
        // Water counts only after the bucket was used in this task, so falling into water that was
        // already there does not count.
        if (p.func_70090_H() && MIX_PROOF.has(4)) mixWaterTouched = true;
        boolean supported = water
                ? p.field_70163_u < ay - 11 && mixWaterTouched && p.func_110143_aJ() >= p.func_110138_aP() - 0.5F && (p.func_70090_H() || p.field_70122_E)
                : p.field_70122_E && p.field_70163_u >= ay + 0.5 && supportedByRescue(p, CLUTCH_BLOCKS);
        return MIX_PROOF.settle(tick, supported);
    }

    private static void incomingMixFireball(EntityPlayerMP sp, double[] d, double power) {
        // Points along d with a slight drop of −0.22 before normalising, so the ball dips towards
        // the player.
        Vec3 direction = new Vec3(d[0], -0.22, d[1]).func_72432_b();
        BedwarsSim.SimFireball ball = new BedwarsSim.SimFireball(sp.field_70170_p, sp, direction);
        // Spawns 3 blocks back against the direction and 0.4 above the feet, so it flies towards
        // and through the player's position.
        ball.func_70107_b(sp.field_70165_t - d[0] * 3, sp.field_70163_u + 0.4, sp.field_70161_v - d[1] * 3);
        ball.field_70159_w = direction.field_72450_a * power;
        ball.field_70181_x = direction.field_72448_b * power;
        ball.field_70179_y = direction.field_72449_c * power;
        // The id is tracked only if the world accepts the spawn; otherwise mixBallId stays −1 and
        // no explosion will count.
        if (sp.field_70170_p.func_72838_d(ball)) {
            mixBallId = ball.func_145782_y();
            MIX_BALLS.add(mixBallId);
        }
        sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 0.7f, 1f);
    }

    private void mixTick(Minecraft mc) {
        long now = System.currentTimeMillis();
        double y = mc.field_71439_g.field_70163_u;

        // Same end-of-round pause as clutch: after checkMixEnd, wait for roundEndAt, then reset
        // and rebuild.
        if (roundEndAt > 0) {
            if (now > roundEndAt) {
                resetRound();
                onServer(sp -> { WorldServer w = (WorldServer) sp.field_70170_p; clear(w); setup(sp, w); });
            }
            return;
        }
        if (now < graceUntil) return;

        // −1 before the first task, so every index use below is guarded by pendingSince > 0 or the
        // MLG check.
        int cur = pushes - 1;   // Index der aktuellen Aufgabe
        boolean mlg = pendingSince > 0 && cur >= 0 && mixKinds[cur] == K_MLG;

        if (pendingSince > 0 && !mc.field_71439_g.field_70122_E) MIX_PROOF.airborne();
        // Wasser zählt nur, wenn der Eimer in dieser Aufgabe benutzt wurde.
        if (pendingSince > 0 && mc.field_71439_g.func_70090_H() && MIX_PROOF.has(4))
            mixWaterTouched = true;
        // Debug-Autopilot: setzt Wasser bzw. einen Rettungsblock selbst.
        if (debugBot && pendingSince > 0) {
            // Captured as final so the queued server job sees the value from this tick.
            final boolean water = mlg;
            onServer(sp -> {
                WorldServer w = (WorldServer) sp.field_70170_p;
                int bx = (int) Math.floor(sp.field_70165_t), bz = (int) Math.floor(sp.field_70161_v);
                // Puts water one block above the landing surface (ay − 13) while the player falls
                // between ay − 13.5 and ay − 9.
                if (water && sp.field_70163_u < ay - 9 && sp.field_70163_u > ay - 13.5) {
                    BlockPos p = new BlockPos(bx, ay - 13, bz);
                    if (w.func_175623_d(p)) w.func_180501_a(p, Blocks.field_150358_i.func_176223_P(), 3);
                } else if (!water && sp.field_70181_x < 0 && sp.field_70163_u < ay + 1.1 && sp.field_70163_u > ay - 3) {
                    set(w, new BlockPos(bx, ay, bz), Blocks.field_150325_L.func_176203_a(1));
                }
            });
        }

        if (mlg) {
            // Unter die Landefläche gefallen → daneben.
            if (y < ay - 22) { mixDone(cur, false, now, tr("Daneben", "Missed")); return; }
            // Aufkommen erkennen, dann kurz prüfen, ob das Wasser gegriffen hat.
            boolean down = (mc.field_71439_g.field_70122_E || mc.field_71439_g.func_70090_H()) && y < ay - 11;
            if (down && mlgLandAt == 0) mlgLandAt = now;
            // Waits 450 ms after first touching down before judging. A passing check that has not
            // yet settled returns and is tried again next tick, while a failed check ends the task
            // at once.
            if (mlgLandAt > 0 && now - mlgLandAt > 450) {
                boolean ok = mixWaterTouched && MIX_PROOF.has(4)
                        && mc.field_71439_g.func_110143_aJ() >= mc.field_71439_g.func_110138_aP() - 0.5f;
                if (ok && !settleMix(mc.field_71439_g, mc.field_71439_g.field_70173_aa, true)) return;
                mixDone(cur, ok, now, ok ? tr("MLG geschafft!", "MLG landed!")
                        : tr("Aufprall – Wasser zu spät", "Impact – water too late"));
            }
            return;
        }

        // Stöße/Feuerbälle: wie im Einzel-Clutch –
        if (y < ay - 6) {
            // A fall with no open task only sends the player back to the bridge, with no result
            // recorded.
            if (pendingSince == 0) { onServer(sp -> tp(sp, ax + 7.5, ay + 1, az + 0.5, -90f)); graceUntil = now + 700; return; }
            mixDone(cur, false, now, tr("Gefallen", "Fell")); return;
        }
        if (pendingSince > 0) {
            // A rescue is only checked after 700 ms, so the push itself cannot count as a landing.
            // After 6 s without one the task fails.
            if (now - pendingSince > 700 && settleMix(mc.field_71439_g, mc.field_71439_g.field_70173_aa, false)) mixDone(cur, true, now, tr("Gerettet!", "Saved!"));
            else if (now - pendingSince > 6000) mixDone(cur, false, now, tr("Keine Blockrettung", "No block save"));
            return;
        }
        // Nächste Aufgabe?
        if (pushes < MIX_TASKS && now >= nextPushAt && mc.field_71439_g.field_70122_E) {
            pushes++;
            pendingSince = now;
            int stage = mixStage();
            int kind = mixKinds[pushes - 1];
            prepareMix(kind);
            // The stage title appears on tasks 1, 5 and 9, the first of each stage.
            if (pushes % 4 == 1) title("§6" + tr("Stufe ", "Stage ") + (stage + 1),
                    "§7" + (new String[] { tr("Leicht", "Easy"), tr("Mittel", "Medium"), tr("Schwer", "Hard") })[stage]);

            if (kind == K_MLG) {
                // Über der Landefläche absetzen.
                mlgHeight = (int) Math.round((new int[] { 12, 18, 26 })[stage] * MLG_SCALE.value()) + RNG.nextInt(4);
                mlgLandAt = 0;
                final int h = mlgHeight;
                status("§b" + tr("Wasser-MLG aus ", "Water MLG from ") + h
                        + tr(" Blöcken – Eimer auf Slot 2!", " blocks – bucket on slot 2!"), 4000);
                onServer(sp -> {
                    // The player is healed before the drop so the health check in the landing test
                    // compares against a full bar.
                    sp.func_70606_j(sp.func_110138_aP());   // volle Gesundheit vor dem Fall
                    sp.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151131_as));
                    sp.field_71069_bz.func_75142_b();
                    // Fallstrecke und Bewegung zurücksetzen.
                    sp.field_70143_R = 0;
                    sp.field_70179_y = 0;
                    sp.field_70181_x = 0;
                    sp.field_70159_w = 0;
                    // The teleport targets y = ay − 13 + h, h blocks above the top face of the
                    // landing surface, with pitch 75 so the player looks down at it.
                    sp.field_71135_a.func_147364_a(ax + 10.5, ay - 13 + h, az + 10.5, sp.field_70177_z, 75f);
                });
                // A shorter 500 ms grace covers the teleport before the landing checks start.
                graceUntil = now + 500;
                return;
            }

            // Stoß oder Feuerball aus einer zufälligen Richtung – Stärke nach Stufe.
            final double[] d = pushDir();
            final boolean fire = kind == K_FIREBALL;
            // Base power rises by stage and is scaled by the slider. Example: a stage-2 fireball
            // at 1.2× flies at 0.92 × 1.2 = 1.104.
            final double power = (fire ? new double[] { 0.72, 0.82, 0.92 } : new double[] { 0.46, 0.53, 0.60 })[stage]
                    * PUSH_STRENGTH.value();
            onServer(sp -> {
                if (fire) {
                    incomingMixFireball(sp, d, power);
                } else {
                    // A push keeps the fixed vertical 0.38, like camp clutch.
                    sp.func_70024_g(d[0] * power, 0.38, d[1] * power);
                    sp.field_70133_I = true;
                    sp.field_70170_p.func_72956_a(sp, "game.player.hurt", 1f, 1f);
                }
            });
            if (fire) status("§h" + tr("Feuerball!", "Fireball!"), 1500);
            // The swing animation plays for both kinds, even though a fireball does the hitting.
            mc.field_71439_g.func_70057_ab();
        }
    }

    /** Ergebnis verbuchen, Schacht aufräumen, bei Bedarf zurück auf die Brücke. */
    private static void mixDone(int idx, boolean ok, long now, String why) {
        // The bound check keeps a stray index from writing outside mixResult.
        if (idx >= 0 && idx < MIX_TASKS) mixResult[idx] = ok ? 1 : 2;
        if (ok) saved++; else falls++;
        pendingSince = 0;
        mlgLandAt = 0;
        status((ok ? "§g" : "§h") + why + " §8· §7" + saved + "/" + pushes, 1800);
        Minecraft.func_71410_x().field_71439_g.func_85030_a(
                ok ? "random.orb" : "note.bass", 0.6f, ok ? 1.4f : 0.7f);

        // Wasser raus, Eimer ersetzen, heilen; nach Fehler oder MLG zurück auf die Brücke.
        final boolean back = !ok || (idx >= 0 && idx < MIX_TASKS && mixKinds[idx] == K_MLG);
        onServer(sp -> {
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Removes every block of material field_151586_h in a 9×9 area from ay − 13 to ay − 8
            // around the landing column, so the next MLG starts dry.
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++)
                    for (int dy = -13; dy <= -8; dy++) {
                        BlockPos p = new BlockPos(ax + 10 + dx, ay + dy, az + 10 + dz);
                        if (w.func_180495_p(p).func_177230_c().func_149688_o() == Material.field_151586_h)
                            w.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
                    }
            // The bucket is put back, the player is healed and func_70066_B is called before any
            // teleport.
            sp.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151131_as));
            sp.func_70606_j(sp.func_110138_aP());
            sp.func_70066_B();
            sp.field_71069_bz.func_75142_b();
            if (back) tp(sp, ax + 7.5, ay + 1, az + 0.5, -90f);
        });
        refill();
        // After a return to the bridge the next task waits a fixed 2.2 s with 0.7 s of grace;
        // otherwise it waits 1.2–2.6 s with no grace.
        nextPushAt = now + (back ? 2200 : 1200 + RNG.nextInt(1400));
        graceUntil = back ? now + 700 : 0;

        checkMixEnd(now);
    }

    private static void checkMixEnd(long now) {
        // Ends the round only after all 12 tasks, with none open.
        if (pushes < MIX_TASKS || pendingSince > 0) return;
        final int medal = mixMedal(saved);
        BwLog.LOG.info("Clutch-Mix fertig: " + saved + "/" + MIX_TASKS
                + " (Medaille " + medal + ")");
        // record keeps the higher saved count as the best. Ties do not count as a new best.
        boolean best = record("clutchmix", saved, true);
        int mlgOk = 0, mlgAll = 0;
        // Counts the MLG tasks of this plan and how many succeeded, for the chat summary.
        for (int i = 0; i < MIX_TASKS; i++) if (mixKinds[i] == K_MLG) { mlgAll++; mlgOk += mixResult[i] == 1 ? 1 : 0; }
        title((medal > 0 ? medalColor(medal) + "● " : "§f") + saved + "/" + MIX_TASKS
                + tr(" geschafft", " done"),
                best ? "§g" + tr("Neuer Bestwert!", "New best!")
                     : "§7" + tr("Bestwert ", "Best ") + (int) best("clutchmix"));
        chat("§f" + tr("Clutch-Mix: ", "Clutch mix: ") + "§g" + saved + "/" + MIX_TASKS
                + " §8· §7MLG §f" + mlgOk + "/" + mlgAll + " §8· §7" + tr("Stufen ", "Stages ")
                + stageText(0) + " §8/ " + stageText(1) + " §8/ " + stageText(2));
        // XP grows with the medal. Example: gold (3) gives 20 + 45 = 65.
        Career.xp(20 + medal * 15, tr("Clutch-Mix", "Clutch mix"));
        saveMedal("clutchmix", medal);
        TrainingPlan.onDrill("clutch");
        // Ergebnis fünf Sekunden stehen lassen, dann neue Runde.
        roundEndAt = now + 5000;
    }

    /** Gold ab 11, Silber ab 9, Bronze ab 7 von 12. */
    static int mixMedal(int savedCount) {
        // Example: 10 saves give silver, 8 bronze and 6 nothing. debugMixEnd checks these
        // cut-offs.
        return savedCount >= 11 ? 3 : savedCount >= 9 ? 2
                : savedCount >= 7 ? 1 : 0;
    }

    private static String stageText(int s) {
        int ok = 0;
        // Stage s covers tasks 4s..4s+3. A full stage gets one colour, 2–3 another and fewer than
        // 2 a third.
        for (int i = s * 4; i < s * 4 + 4; i++) ok += mixResult[i] == 1 ? 1 : 0;
        return (ok == 4 ? "§g" : ok >= 2 ? "§e" : "§h") + ok + "/4";
    }

    /** Zufällige Stoßrichtung: [dx, dz]. */
    private static double[] pushDir() {
        // 65 % sideways to a random side, 20 % back towards the start pad, 15 % diagonally
        // backwards. The diagonal has length about 0.99, so all three push about equally hard.
        int r = RNG.nextInt(100);
        double side = RNG.nextBoolean() ? 1 : -1;
        if (r < 65) return new double[] { 0, side };      // zur Seite
        if (r < 85) return new double[] { -1, 0 };        // Richtung Startplattform
        return new double[] { -0.7, side * 0.7 };         // schräg
    }

    private static void checkClutchEnd(long now) {
        // Ends the round only when all pushes are used and none is open.
        if (pushes < clutchPushes || pendingSince > 0) return;
        // The assessment hands the result to SkillAssessment and earns no medal or XP here. It
        // only schedules a restart while SkillAssessment.warmingUp() holds.
        if (SkillAssessment.clutch()) {
            SkillAssessment.clutchFinished();
            if (SkillAssessment.warmingUp()) roundEndAt = now + 1800;
            return;
        }
        // The thresholds are absolute save counts, whatever clutchPushes is. Example: 20 pushes
        // still need 10 saves for gold.
        int medal = saved >= 10 ? 3 : saved >= 8 ? 2 : saved >= 6 ? 1 : 0;
        boolean best = record("clutch", saved, true);
        title((medal > 0 ? medalColor(medal) + "● " : "§f") + saved + "/" + clutchPushes
                        + tr(" gerettet", " saved"),
                best ? "§g" + tr("Neuer Bestwert!", "New best!")
                     : "§7" + tr("Bestwert ", "Best ") + (int) best("clutch"));
        Career.xp(15 + medal * 10, tr("Clutch-Training", "Clutch training"));
        saveMedal("clutch", medal);
        TrainingPlan.onDrill("clutch");
        // Shows the result for 5 s, after which clutchTick resets and rebuilds.
        roundEndAt = now + 5000;
    }

    // --------------------------------------------------------------- Parcours

    /** Wochen-Kurs-Kennung aus ISO-Jahr und Kalenderwoche. */
    public static String courseKey() {
        LocalDate d = LocalDate.now();
        // Uses the ISO week-based year, so the key stays unchanged across a year boundary within
        // one week. The week is not zero-padded, which weekOrder and the HUD's substring after '-'
        // rely on.
        return "w" + d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /**
     * Mixes the key's String.hashCode into a long, so every player in the same week gets the same
     * seed and, with the same sliders, the same course.
     */
    static long courseSeed() { return courseKey().hashCode() * 31L + 7; }

    /**
     * Prozedurale Brücken-Strecke über das Void. Gelegentlich ein Knick zur
     * Seite, Höhe begrenzt; die letzten drei Lücken sind etwas länger.
     */
    static List<int[]> course(long seed) {
        Random r = new Random(seed);
        List<int[]> out = new ArrayList<>();
        int x = 0, y = 0, z = 0, dir = 0;
        // The start pad has only three entries; later pads carry the gap as a fourth, which is why
        // parTimes starts at index 1.
        out.add(new int[] { 0, 0, 0 });   // Start
        // Height steps drawn from this list: 0 three times, +1 once, −1 twice and −2 once, so the
        // course drifts downward. It is clamped to −10..6 relative to the start.
        int[] dy = { 0, 0, 0, 1, -1, -1, -2 };
        int gaps = (int) Math.round(PARCOURS_GAPS.value());
        double diff = PARCOURS_DIFF.value();
        for (int i = 0; i < gaps; i++) {
            // From the second gap on, there is a 40 % chance to change direction: straight turns
            // to a random side (1 or 3), and a side run turns back to straight.
            if (i > 0 && r.nextInt(10) < 4) dir = dir == 0 ? (r.nextBoolean() ? 1 : 3) : 0;
            // Raw gap 4–8 blocks, +1 for the last three gaps, times difficulty, rounded, with a
            // minimum of 2. Example: 8 + 1 at 1.3× gives 11.7, which rounds to 12.
            int gap = Math.max(2, (int) Math.round((4 + r.nextInt(5) + (i >= gaps - 3 ? 1 : 0)) * diff));
            // Pad centres are gap + 3 apart, and each pad spans ±1, so the open air between pad
            // edges is exactly gap blocks.
            int step = gap + 3;   // 3 Blöcke Landefläche bleiben
            x += dir == 0 ? step : 0;
            z += dir == 1 ? step : dir == 3 ? -step : 0;
            y = Math.max(-10, Math.min(6, y + dy[r.nextInt(dy.length)]));
            out.add(new int[] { x, y, z, gap });
        }
        return out;
    }

    /** Medaillen-Zielzeiten aus der Streckenlänge: ms für Gold, Silber, Bronze. */
    static long[] parTimes(List<int[]> c) {
        int blocks = 0;
        // Only the stored gap lengths count, not the 3-block pads.
        for (int i = 1; i < c.size(); i++) blocks += c.get(i)[3];
        // ~2,6 Blöcke/s Brückenbau + 0,9 s pro Punkt als Goldzeit
        long gold = (long) ((blocks / 2.6 + (c.size() - 1) * 0.9) * 1000);
        // Example: 8 gaps totalling 52 blocks give 52 / 2.6 + 8 × 0.9 = 27.2 s gold, 36.72 s
        // silver and 48.96 s bronze.
        return new long[] { gold, (long) (gold * 1.35), (long) (gold * 1.8) };
    }

    private void parcoursTick(Minecraft mc) {
        long now = System.currentTimeMillis();
        double px = mc.field_71439_g.field_70165_t, py = mc.field_71439_g.field_70163_u, pz = mc.field_71439_g.field_70161_v;
        // Offsets from the spawn point on pad 0, the same frame in which PATH and ghost samples
        // are stored.
        double rx = px - (ax + 0.5), ry = py - (ay + 1), rz = pz - (az + 0.5);

        // After the goal the run waits 4.5 s, then resets and rebuilds the same weekly course.
        if (finishedAt > 0) {
            if (now - finishedAt > 4500) {
                resetRound();
                onServer(sp -> { WorldServer w = (WorldServer) sp.field_70170_p; clear(w); setup(sp, w); });
            }
            return;
        }
        if (now < graceUntil) return;

        // Ins Void gefallen → zurück zum letzten Zwischenziel.
        int lowest = 0;
        // Measured from the lowest pad, so courses that drop deep do not trigger a fall too early.
        for (int[] p : pads) lowest = Math.min(lowest, p[1]);
        if (ry < lowest - 6) {
            // Sends the player back to the last reached pad; the run timer keeps running.
            final int[] p = pads.get(lastPad);
            onServer(sp -> tp(sp, ax + p[0] + 0.5, ay + p[1] + 1, az + p[2] + 0.5, sp.field_70177_z));
            status("§h" + tr("Gefallen – zurück zu Punkt ", "Fell – back to checkpoint ") + lastPad, 1500);
            refill();
            return;
        }

        // Start: erster Schritt von der Plattform.
        if (!started && (Math.abs(rx) > 1.6 || Math.abs(rz) > 1.6)) {
            started = true;
            startAt = now;
            PATH.clear();
            liveDelta = Long.MIN_VALUE;
        }
        if (!started) return;

        // Pfad für den eigenen Geist mitschreiben (alle 100 ms, Block-Raster).
        if (tick % 2 == 0 && PATH.size() < 3000) {
            PATH.add(new int[] { (int) Math.round(rx * 10), (int) Math.round(ry * 10), (int) Math.round(rz * 10) });
            updateLiveDelta((int) Math.round(rx * 10), (int) Math.round(ry * 10), (int) Math.round(rz * 10), now);
        }
        if (tick % 40 == 0) refill();   // alle 2 s Wolle auffüllen

        // Zwischenziel erreicht?
        if (next < pads.size()) {
            int[] p = pads.get(next);
            // settleCourse checks pads.get(next) itself; p above is not used in the test.
            if (settleCourse(mc.field_71439_g, mc.field_71439_g.field_70173_aa)) {
                long t = now - startAt;
                splits[next] = t;
                long[] bs = bestSplits();
                // The checkpoint status shows the difference to the stored best split only when
                // one exists for this index.
                String diff = bs != null && bs.length > next && bs[next] > 0 ? " " + delta(t - bs[next]) : "";
                status("§f" + tr("Punkt ", "Checkpoint ") + next + "/" + (pads.size() - 1)
                        + " §7" + time(t) + diff, 2500);
                // The sound pitch rises by 0.08 per checkpoint, so later points sound higher.
                mc.field_71439_g.func_85030_a("random.orb", 0.7f, 0.9f + next * 0.08f);
                lastPad = next;
                // The landing proof restarts for the next pad, so the settle state of this pad
                // does not carry over.
                COURSE_LANDING.reset(0, 0, false);
                next++;
                // Reaching the last pad calls finishParcours with the same elapsed t that was
                // stored as its split.
                if (next == pads.size()) finishParcours(mc, t);
            }
        }
    }

    private static boolean settleCourse(EntityPlayer player, int sampleTick) {
        // Nothing remains to reach after the goal.
        if (next >= pads.size()) return false;
        int[] pad = pads.get(next);
        // The player must be grounded within 1.6 blocks of the pad centre on x and z, with feet
        // between 0.1 below and 1.5 above the pad top.
        return COURSE_LANDING.settle(sampleTick,
                Math.abs(player.field_70165_t - ax - 0.5 - pad[0]) <= 1.6
                        && Math.abs(player.field_70161_v - az - 0.5 - pad[2]) <= 1.6
                        && player.field_70163_u - ay - 1.0 >= pad[1] - 0.1
                        && player.field_70163_u - ay - 1.0 <= pad[1] + 1.5
                        && player.field_70122_E);
    }

    private static void finishParcours(Minecraft mc, long t) {
        // Sets finishedAt first, which freezes the HUD timer and the ghost playback.
        finishedAt = System.currentTimeMillis();
        long[] par = parTimes(pads);
        // Lower times are better. Example: with gold at 27.2 s, a 30 s run is within 36.72 s and
        // earns silver.
        int medal = t <= par[0] ? 3 : t <= par[1] ? 2 : t <= par[2] ? 1 : 0;
        long before = (long) best("parcours:" + courseKey());
        // A stored best of 0 or less means there is none yet, so any finished run becomes the
        // best.
        boolean best = before <= 0 || t < before;

        title((medal > 0 ? medalColor(medal) + "● " : "§f") + time(t),
                best ? "§g" + tr("Neue Bestzeit!", "New best time!")
                     : "§7" + tr("Bestzeit ", "Best ") + time(before) + " §8(" + delta(t - before) + "§8)");
        Career.xp(20 + medal * 10, tr("Bridge-Parcours", "Bridge parkour"));
        saveMedal("parcours", medal);
        if (medal == 3) Geheim.findPage(8); // verstecktes Blatt: Parcours in Gold
        String path = encode(PATH);
        // Every finished run is kept as the last run; only a new best also updates the weekly best
        // and tries to upload.
        saveParcoursLast(t, path);   // für die „Letzter Lauf"-Geist-Quelle
        if (best) {
            saveParcours(t, splits, path);
            uploadGhost(t, path);
        }
        // Eigenen Geist ersetzen: bei neuer Bestzeit oder wenn der letzte Lauf die Geistquelle ist.
        if (best || GHOST_SOURCE.index() == 1) {
            List<Ghost> g = new ArrayList<>(ghosts);
            // The old own ghost is removed and the new one is put at index 0, which
            // updateLiveDelta expects.
            g.removeIf(x -> x.me);
            g.add(0, new Ghost(tr("Du", "You"), t, decode(path), true));
            ghosts = g;
        }
    }

    // ------------------------------------------------- Geister (Bestlauf-Pfade)

    private static void saveParcoursLast(long t, String path) {
        JsonObject o = new JsonObject();
        o.addProperty("time", t);
        o.addProperty("path", path);
        // Keyed by week; unlike "parcours", entries here are never pruned.
        obj("parcoursLast").add(courseKey(), o);
        save();
    }

    /** Letzter gespeicherter Lauf {@code {time, path}} der Strecke, sonst null. */
    private static JsonObject parcoursLast(String course) {
        JsonObject p = obj("parcoursLast");
        return p.has(course) ? p.getAsJsonObject(course) : null;
    }

    /** Zeit als m:ss.z; nicht positive Zeiten als Strich. */
    static String time(long ms) {
        // Zero or negative times, which mean "no time", print as a dash.
        if (ms <= 0) return "–";
        // Minutes, two-digit seconds and tenths. Example: 83456 ms gives "1:23.4".
        return (ms / 60000) + ":" + String.format(Locale.ROOT, "%02d.%d",
                (ms / 1000) % 60, (ms / 100) % 10);
    }

    static String delta(long ms) {
        String s = String.format(Locale.GERMANY, "%.1f s", Math.abs(ms) / 1000.0);
        // Zero counts as not slower and gets the minus form. Example: −600 gives "−0,6 s" in the
        // Locale.GERMANY format.
        return ms <= 0 ? "§g−" + s : "§h+" + s;
    }

    // ---------------------------------------------------- Geister (Freunde)

    static String encode(List<int[]> pts) {
        StringBuilder b = new StringBuilder();
        // Points are written as "x,y,z" joined by ';'; decode reads the same format.
        for (int[] p : pts) { if (b.length() > 0) b.append(';'); b.append(p[0]).append(',').append(p[1]).append(',').append(p[2]); }
        return b.toString();
    }

    static List<int[]> decode(String s) {
        List<int[]> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        for (String part : s.split(";")) {
            String[] t = part.split(",");
            // Parts that do not have three fields, or that hold non-numbers, are skipped, so a
            // damaged path loses points instead of failing.
            if (t.length == 3) try {
                out.add(new int[] { Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]) });
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Aktuelle Geisterliste. */
    public static List<Ghost> ghosts() { return ghosts; }

    /** Farbe des i-ten Geistes (ARGB, HUD und 3-D-Figur). */
    public static int ghostColor(int i) { return GHOST_COLORS[i % GHOST_COLORS.length]; }

    /** Geister für die Strecke laden: eigener Lauf plus Bestzeiten der Freunde – ohne Server nur dein eigener. */
    static void fetchGhosts() {
        List<Ghost> g = new ArrayList<>();
        // The own ghost is taken from the weekly best or the last run, as GHOST_SOURCE selects. It
        // is set at once, before any request.
        JsonObject p = GHOST_SOURCE.index() == 1 ? parcoursLast(courseKey()) : parcours(courseKey());
        if (p != null && p.has("path"))
            g.add(new Ghost(tr("Du", "You"), p.get("time").getAsLong(),
                    decode(p.get("path").getAsString()), true));
        ghosts = g;

        String server = FriendsOnline.serverAddress();
        String token = FriendsOnline.TOKEN.get();
        // Without a server address or token only the local ghost stays.
        if (server == null || server.isEmpty() || token.isEmpty()) return;
        final String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        final String course = courseKey();
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid);
                body.addProperty("token", token);
                body.addProperty("course", course);
                JsonObject r = FriendsOnline.post(server, "/api/ghosts", body);
                // Copies the ghost list as it is when the response arrives, so an own ghost set in
                // the meantime is kept.
                List<Ghost> all = new ArrayList<>(ghosts);
                if (r.has("ghosts")) for (JsonElement e : r.getAsJsonArray("ghosts")) {
                    JsonObject o = e.getAsJsonObject();
                    // Server entries marked as the player's own are skipped.
                    if (o.has("me") && o.get("me").getAsBoolean()) continue;   // eigener lokaler Geist geht vor
                    all.add(new Ghost(o.get("name").getAsString(), o.get("time").getAsLong(),
                            decode(o.get("path").getAsString()), false));
                }
                // Sorted fastest first; the own ghost stays at index 0 only when it is the
                // fastest, and updateLiveDelta shows no delta otherwise.
                Collections.sort(all, (a, b) -> Long.compare(a.time, b.time));
                ghosts = all;
            } catch (Exception ex) {
                // Any failure, including a malformed response, is logged and leaves the local
                // ghosts in place.
                BwLog.LOG.info("Trainingslager: Geister nicht geladen: " + ex);
            }
        }, "Ascend-Geister"); t.setDaemon(true); t.start();
    }

    /** Eigene Bestzeit samt Pfad auf den Server hochladen (wenn "Teilen" an ist). */
    private static void uploadGhost(long t, String path) {
        String server = FriendsOnline.serverAddress();
        String token = FriendsOnline.TOKEN.get();
        // Skips the upload when sharing is off, no server or token is set, or the encoded path
        // exceeds 24000 characters.
        if (!SHARE.on() || server == null || server.isEmpty() || token.isEmpty() || path.length() > 24000) return;
        final String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        final String course = courseKey();
        Thread th = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid);
                body.addProperty("token", token);
                body.addProperty("course", course);
                body.addProperty("time", t);
                body.addProperty("path", path);
                FriendsOnline.post(server, "/api/ghost", body);
            } catch (Exception ex) {
                BwLog.LOG.info("Trainingslager: Geist nicht hochgeladen: " + ex);
            }
        }, "Ascend-Geister"); th.setDaemon(true); th.start();
    }

    /** Live-Delta: Position auf den eigenen Geistpfad abbilden, auf dem 100-ms-Raster. */
    private static void updateLiveDelta(int px, int py, int pz, long now) {
        if (!GHOSTS.on() || ghosts.isEmpty()) { liveDelta = Long.MIN_VALUE; return; }
        Ghost g = ghosts.get(0);
        // Only an own ghost at index 0 gives a delta.
        if (!g.me || g.pts.isEmpty()) { liveDelta = Long.MIN_VALUE; return; }   // kein eigener Geist → kein Delta
        int n = g.pts.size();
        // Nur in einem Fenster um den erwarteten Index suchen.
        int expected = PATH.size() - 1;
        // Searches within 40 samples (4 s) either side of the sample index the player has reached,
        // instead of the whole path.
        int lo = Math.max(0, expected - 40), hi = Math.min(n, expected + 41);
        // If nothing in the window is nearer, it falls back to the expected index, clamped to the
        // path.
        long bestD = Long.MAX_VALUE; int bestI = Math.min(n - 1, Math.max(0, expected));
        for (int i = lo; i < hi; i++) {
            int[] p = g.pts.get(i);
            long dx = p[0] - px, dy = p[1] - py, dz = p[2] - pz;
            long d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; bestI = i; }
        }
        // Positive means behind the ghost. Example: at 12.0 s, if the nearest ghost sample is 115,
        // 12000 − 11500 = +500 ms.
        liveDelta = now - startAt - (long) bestI * 100;   // Geist war bei i erst i·100ms dort
    }

    /** Debug: zwei Geister, die die Strecke geradlinig von Punkt zu Punkt ablaufen. */
    public static void debugGhosts(long offsetMs) {
        List<Ghost> g = new ArrayList<>();
        String[] names = { "Ben", "Lena" };
        for (int k = 0; k < names.length; k++) {
            List<int[]> pts = new ArrayList<>();
            for (int i = 1; i < pads.size(); i++) {
                int[] a = pads.get(i - 1), b = pads.get(i);
                // Thirty samples per pad-to-pad segment, that is 3 s each at 100 ms. The y value
                // is 2 tenths higher, and the second ghost runs 0.6 blocks further along z.
                for (int s = 0; s < 30; s++) {
                    float f = s / 30f;
                    pts.add(new int[] { Math.round((a[0] + (b[0] - a[0]) * f) * 10),
                            Math.round((a[1] + (b[1] - a[1]) * f) * 10) + 2,
                            Math.round((a[2] + (b[2] - a[2]) * f + k * 0.6f) * 10) });
                }
            }
            // The time is the sample count × 100 ms; the second ghost is slowed by offsetMs.
            g.add(new Ghost(names[k], pts.size() * 100L + k * offsetMs, pts, false));
        }
        ghosts = g;
    }

    /** Debug: Lauf als gestartet vortäuschen, {@code agoMs} ms seit Start. */
    public static void debugRun(long agoMs) { started = true; startAt = System.currentTimeMillis() - agoMs; }

    // --------------------------------------------------------- 3D-Geisterläufer

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        if (mode != Mode.PARCOURS || !started || !GHOSTS.on() || ghosts.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        double vx = mc.func_175598_ae().field_78730_l, vy = mc.func_175598_ae().field_78731_m, vz = mc.func_175598_ae().field_78728_n;
        // Playback time in 100 ms steps, frozen at finishedAt once the run ends.
        double t = ((finishedAt > 0 ? finishedAt : System.currentTimeMillis()) - startAt) / 100.0;   // in 100-ms-Schritten

        // Texture, lighting and culling are switched off, blending is on and depth writes are off
        // while the boxes are drawn; the end of the method restores them.
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179132_a(false);

        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer wr = tes.func_178180_c();

        int i = 0;
        for (Ghost g : ghosts) {
            int c = ghostColor(i++);
            if (g.pts.isEmpty()) continue;
            // a is the sample before t, b the one after, and f the fraction between them. Example:
            // t = 12.4 gives a = 12, b = 13, f = 0.4. Past the end a and b clamp, so the ghost
            // stays at its last point.
            int a = (int) Math.min(g.pts.size() - 1, Math.floor(t));
            int b = Math.min(g.pts.size() - 1, a + 1);
            double f = Math.max(0, Math.min(1, t - a));
            int[] p = g.pts.get(a), q = g.pts.get(b);
            // Tenth-block samples go back to blocks relative to the spawn point, minus the camera
            // position.
            double x = ax + 0.5 + (p[0] + (q[0] - p[0]) * f) / 10.0 - vx;
            double y = ay + 1 + (p[1] + (q[1] - p[1]) * f) / 10.0 - vy;
            double z = az + 0.5 + (p[2] + (q[2] - p[2]) * f) / 10.0 - vz;
            float red = ((c >> 16) & 0xFF) / 255f, green = ((c >> 8) & 0xFF) / 255f, blue = (c & 0xFF) / 255f;
            // A finished ghost is drawn fainter, at lower alpha for both body and outline.
            boolean done = t >= g.pts.size();

            // durchscheinender Körper
            AxisAlignedBB box = new AxisAlignedBB(x - 0.30, y, z - 0.30, x + 0.30, y + 1.8, z + 0.30);
            wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);   // QUADS
            quads(wr, box, red, green, blue, done ? 0.12f : 0.28f);
            tes.func_78381_a();

            // Konturen
            GL11.glLineWidth(2f);
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);   // LINES
            lines(wr, box, red, green, blue, done ? 0.3f : 0.9f);
            tes.func_78381_a();
        }

        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
    }

    /** Die sechs Seiten der Geisterbox als Vierecke (mit {@code DefaultVertexFormats.field_181706_f}). */
    static void quads(WorldRenderer w, AxisAlignedBB b, float r, float g, float bl, float a) {
        // Each row is one face: four corners of three coordinates each, twelve values.
        double[][] f = {
                { b.field_72340_a, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72339_c, b.field_72340_a, b.field_72337_e, b.field_72339_c },
                { b.field_72340_a, b.field_72338_b, b.field_72334_f, b.field_72336_d, b.field_72338_b, b.field_72334_f, b.field_72336_d, b.field_72337_e, b.field_72334_f, b.field_72340_a, b.field_72337_e, b.field_72334_f },
                { b.field_72340_a, b.field_72338_b, b.field_72339_c, b.field_72340_a, b.field_72338_b, b.field_72334_f, b.field_72340_a, b.field_72337_e, b.field_72334_f, b.field_72340_a, b.field_72337_e, b.field_72339_c },
                { b.field_72336_d, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72338_b, b.field_72334_f, b.field_72336_d, b.field_72337_e, b.field_72334_f, b.field_72336_d, b.field_72337_e, b.field_72339_c },
                { b.field_72340_a, b.field_72337_e, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f, b.field_72340_a, b.field_72337_e, b.field_72334_f },
                { b.field_72340_a, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72338_b, b.field_72334_f, b.field_72340_a, b.field_72338_b, b.field_72334_f },
        };
        for (double[] q : f) for (int k = 0; k < 12; k += 3)
            w.func_181662_b(q[k], q[k + 1], q[k + 2]).func_181666_a(r, g, bl, a).func_181675_d();
    }

    /** Die zwölf Boxkanten als Linien. */
    static void lines(WorldRenderer w, AxisAlignedBB b, float r, float g, float bl, float a) {
        // First the four vertical edges as vertex pairs, then the four edges of the bottom and top
        // rings, also as pairs.
        double[] xs = { b.field_72340_a, b.field_72336_d }, zs = { b.field_72339_c, b.field_72334_f };
        for (double x : xs) for (double z : zs) {
            w.func_181662_b(x, b.field_72338_b, z).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(x, b.field_72337_e, z).func_181666_a(r, g, bl, a).func_181675_d();
        }
        for (double y : new double[] { b.field_72338_b, b.field_72337_e }) {
            w.func_181662_b(b.field_72340_a, y, b.field_72339_c).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72336_d, y, b.field_72339_c).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72336_d, y, b.field_72339_c).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72336_d, y, b.field_72334_f).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72336_d, y, b.field_72334_f).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72340_a, y, b.field_72334_f).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72340_a, y, b.field_72334_f).func_181666_a(r, g, bl, a).func_181675_d();
            w.func_181662_b(b.field_72340_a, y, b.field_72339_c).func_181666_a(r, g, bl, a).func_181675_d();
        }
    }

    // -------------------------------------------------------- 2er-Rush (Hook)

    /** Berichtet der Simulator das Ergebnis des 2er-Rush-Szenarios. */
    static void rushDone(int result, int deaths, int kills, int sec) {
        // Result 0 returns early and records nothing.
        if (result == 0) return;   // Abbruch zählt nicht
        // Held with no deaths gives gold, held gives silver, and a bed lost after at least 90 s
        // gives bronze.
        int medal = result == 1 && deaths == 0 ? 3 : result == 1 ? 2 : sec >= 90 ? 1 : 0;
        // The medal number itself is stored as the best value, so a higher medal replaces a lower
        // one.
        record("rush", medal, true);   // höhere Medaille = besser
        saveMedal("rush", medal);
        Career.xp(30 + medal * 20, tr("Bett gegen 2er-Rush", "Bed vs 2-player rush"));
        // Seconds are printed as m:ss. Example: 95 gives "1:35".
        chat((result == 1 ? "§g" + tr("Bett gehalten!", "Bed held!")
                : "§h" + tr("Bett verloren nach ", "Bed lost after ") + sec / 60 + ":"
                + String.format(Locale.ROOT, "%02d", sec % 60)) + " §7" + tr("Kills ", "Kills ")
                + kills + tr(" · Tode ", " · deaths ") + deaths
                + (medal > 0 ? " §8· " + medalColor(medal) + "● " + medalName(medal) : ""));
        ToastHud.notice(tr("2er-Rush: ", "2-player rush: ")
                + (result == 1 ? tr("gehalten", "held") : tr("verloren", "lost")),
                SignalColors.of(result == 1));
    }

    // ------------------------------------------------------------------ Daten

    /** Datei mit Bestwerten, Medaillen und Parcours-Läufen. */
    private static File file() {
        return ClientConfig.dataFile("trainingslager.json");
    }
    static synchronized JsonObject data() {
        if (data == null) try {
            // An unreadable or non-object file falls back to an empty object and is never written
            // over.
            data = file().isFile() ? new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject() : new JsonObject();
        } catch (Exception e) { data = new JsonObject(); unreadable = true; }
        return data;
    }
    private static synchronized void save() {
        // An unreadable file is never overwritten, so its contents stay on disk.
        if (unreadable) return;
        try {
            JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception e) { BwLog.LOG.warn("Trainingslager: nicht gespeichert: " + e); }
    }

    private static JsonObject obj(String k) {
        // A missing key, or one that is not an object, is replaced in memory by an empty object
        // and written by the next save().
        if (!data().has(k) || !data().get(k).isJsonObject()) data().add(k, new JsonObject());
        return data().getAsJsonObject(k);
    }

    public static double best(String key) {
        JsonObject b = obj("bests");
        // −1 when no best is stored, which record() reads as "none yet".
        return b.has(key) ? b.get(key).getAsDouble() : -1;
    }

    /** @return true bei neuem Bestwert. */
    private static boolean record(String key, double v, boolean higherBetter) {
        double old = best(key);
        // Any v beats a missing best. Equal values are not a new best, so no write happens.
        if (old < 0 || (higherBetter ? v > old : v < old)) {
            obj("bests").addProperty(key, v);
            save();
            return true;
        }
        return false;
    }

    /**
     * Counts every key in "bests", including one parcours entry per week.
     */
    public static int bestCount() { return obj("bests").entrySet().size(); }

    /** Höchste bisher erreichte Medaille über alle Szenarien. */
    public static int bestMedal() {
        int best = 0;
        for (Map.Entry<String, JsonElement> e : obj("medals").entrySet())
            best = Math.max(best, e.getValue().getAsInt());
        return best;
    }

    public static int medal(String key) {
        JsonObject m = obj("medals");
        return m.has(key) ? m.get(key).getAsInt() : 0;
    }

    private static void saveMedal(String key, int medal) {
        // WeekChallenge sees every result, even a medal of 0. The stored medal and the toast
        // change only when the medal beats the previous one.
        WeekChallenge.onResult(key, medal);
        if (medal > medal(key)) {
            obj("medals").addProperty(key, medal);
            save();
            ToastHud.notice(tr("Medaille: ", "Medal: ") + medalName(medal),
                    medal == 3 ? 0xFFFACC15 : medal == 2 ? 0xFFCBD5E1 : 0xFFCD7F32);
        }
    }

    public static String medalColor(int m) {
        // Three medals and a fallback colour for none.
        return m == 3 ? "§e" : m == 2 ? "§7" : m == 1 ? "§6" : "§8";
    }

    public static String medalName(int m) {
        return m == 3 ? "Gold" : m == 2 ? tr("Silber", "Silver") : m == 1 ? "Bronze" : "–";
    }

    // Parcours-Daten der Woche

    /** {@code {time, splits[], path}} des gespeicherten Wochen-Bestlaufs. */
    static JsonObject parcours(String course) {
        JsonObject p = obj("parcours");
        return p.has(course) ? p.getAsJsonObject(course) : null;
    }

    private static long[] bestSplits() {
        // null when no weekly best or no splits are stored; the caller then shows no split
        // difference.
        JsonObject p = parcours(courseKey());
        if (p == null || !p.has("splits")) return null;
        JsonArray a = p.getAsJsonArray("splits");
        long[] out = new long[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsLong();
        return out;
    }

    private static void saveParcours(long t, long[] sp, String path) {
        JsonObject o = new JsonObject();
        o.addProperty("time", t);
        JsonArray a = new JsonArray();
        for (long s : sp) a.add(new JsonPrimitive(s));
        o.add("splits", a);
        o.addProperty("path", path);

        // Adds or replaces this week's entry before pruning, so the current week always survives.
        JsonObject all = obj("parcours");
        all.add(courseKey(), o);
        // nur die letzten vier Wochen behalten
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) keys.add(e.getKey());
        Collections.sort(keys, (x, y) -> Long.compare(weekOrder(x), weekOrder(y)));
        // Keeps the four newest weeks by weekOrder and removes the older ones.
        for (int i = 0; i < keys.size() - 4; i++) all.remove(keys.get(i));
        // Also records the time as this week's best, which finishParcours reads as the comparison
        // the next time.
        obj("bests").addProperty("parcours:" + courseKey(), t);
        save();
    }

    /** Sortierwert einer Wochen-Kennung "wJJJJ-W"; unlesbare Kennungen gelten als älteste. */
    private static long weekOrder(String k) {
        try {
            int dash = k.indexOf('-');
            // The text after 'w' up to the dash is the year and the rest is the week; year × 100 +
            // week orders by year, then week, because ISO weeks never exceed 53.
            return Long.parseLong(k.substring(1, dash)) * 100 + Long.parseLong(k.substring(dash + 1));
        } catch (RuntimeException e) {
            // Unreadable keys sort first, so pruning removes them first.
            return Long.MIN_VALUE;
        }
    }

    // -------------------------------------------------------------------- HUD

    static List<String> hudLines() {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        switch (mode) {
            case CLUTCH:
                out.add("§l§6" + tr("Clutch-Training", "Clutch training"));
                out.add("§7" + tr("Stoß ", "Push ") + "§f" + pushes + "/" + clutchPushes
                        + " §8· §g" + saved + tr(" gerettet", " saved") + " §8· §h" + falls
                        + tr(" gefallen", " fell"));
                out.add("§8" + tr("Bleib auf der Brücke – gestoßen? Block unter dich!",
                        "Stay on the bridge – pushed? Block under you!"));
                break;
            case MIX: {
                // Clamped to 0 so the kind lookup below stays in range before the first task.
                int cur = Math.max(0, pushes - 1);
                out.add("§l§6Clutch-Mix §8· §7" + tr("Stufe ", "Stage ") + "§f" + (mixStage() + 1) + "/3");
                StringBuilder dots = new StringBuilder();
                // One marker per task, with a space after every fourth so the three stages show as
                // groups.
                for (int i = 0; i < MIX_TASKS; i++)
                    dots.append(mixResult[i] == 1 ? "§g✓" : mixResult[i] == 2 ? "§hx"
                            : (i == cur && pendingSince > 0) ? "§i!" : "§8●").append(i % 4 == 3 ? " " : "");
                out.add(dots.toString().trim());
                out.add("§g" + saved + tr(" geschafft", " done") + " §8· §h" + falls + tr(" gefallen", " fell")
                        + (pendingSince > 0 && pushes > 0 ? " §8· §7" + kindName(mixKinds[cur]) : ""));
                out.add("§8" + tr("Block unter dich, beim MLG Wasser kurz vor dem Boden",
                        "Block under you; for the MLG, water just before the ground"));
                break;
            }
            case PARCOURS:
                out.add("§l§6Bridge-Parcours §8· §7" + tr("Woche ", "Week ") + courseKey().substring(
                        courseKey().indexOf('-') + 1));
                // After the goal the shown time is the last split, which is the finish time;
                // before the start it is 0.
                long t = started ? (finishedAt > 0 ? splits[splits.length - 1] : now - startAt) : 0;
                String liveStr = started && finishedAt == 0 && liveDelta != Long.MIN_VALUE ? " " + ghostDelta(liveDelta) : "";
                // next reaches pads.size() after the goal, so it is clamped to the last pad
                // number.
                out.add("§f" + (started ? time(t) : tr("Los geht's, sobald du losläufst", "Starts when you move"))
                        + " §8· §7" + tr("Punkt ", "Checkpoint ") + "§f" + Math.min(next, pads.size() - 1) + "/" + (pads.size() - 1)
                        + liveStr);
                long[] par = parTimes(pads);
                out.add("§8" + tr("Gold ", "Gold ") + time(par[0]) + " · " + tr("Silber ", "Silver ") + time(par[1]) + " · Bronze " + time(par[2]));
                int i = 0;
                for (Ghost g : ghosts) {
                    int c = ghostColor(i++);
                    // Lists at most five ghosts, each in the chat colour that colorCode picks for
                    // its palette colour.
                    out.add(String.format("§%s◆ §f%s §7%s", colorCode(c), g.name, time(g.time)));
                    if (i >= 5) break;
                }
                break;
            case EDITOR:
                out.add("§l§6" + tr("Insel-Editor", "Island editor") + " §8· §7" + ISLAND_SLOT.get());
                out.add("§7" + tr("Baue um die festen Plätze herum; Rot wird zur Teamfarbe",
                        "Build around the fixed spots; red becomes the team colour"));
                out.add("§7" + tr("Smaragd = Richtung Mitte", "Emerald = towards the middle"));
                break;
            case NONE:
                break;
        }
        if (mode != Mode.NONE) {
            // The status line and the stop hint appear only while a drill runs.
            if (now < statusUntil) out.add(status);
            out.add("§8" + STOP.keyName() + " " + (mode == Mode.EDITOR
                    ? tr("Speichern und beenden", "Save and quit") : tr("Beenden", "Quit")));
        }
        return out;
    }

    private static String colorCode(int c) {
        switch (c) {
            // Maps each palette colour except the first back to a chat code; the first palette
            // entry and any unknown value fall to "f".
            case 0xFF38BDF8: return "b"; case 0xFF4ADE80: return "a"; case 0xFFA78BFA: return "5";
            case 0xFFF472B6: return "d"; case 0xFFFACC15: return "e";
            default: return "f";
        }
    }

    /** Debug: kompakter Zustandsauszug. */
    public static String debugState() {
        return "mode=" + mode + " anchor=" + ax + "," + ay + "," + az
                + " pushes=" + pushes + " saved=" + saved + " falls=" + falls
                + " next=" + next + " started=" + started
                + " ghosts=" + ghosts.size() + " pads=" + pads.size();
    }

    /** Debug: Live-Delta für eine relative Position berechnen. */
    public static String debugLiveDelta(double rx, double ry, double rz) {
        // Runs the real live-delta search on the given offsets and strips § formatting for plain
        // text.
        updateLiveDelta((int) Math.round(rx * 10), (int) Math.round(ry * 10),
                (int) Math.round(rz * 10), System.currentTimeMillis());
        return liveDelta == Long.MIN_VALUE ? "kein Geist" : ghostDelta(liveDelta).replaceAll("§.", "");
    }

    /** Debug: Clutch-Runden-Ende mit genau `savedCount` geretteten Stößen auswerten. */
    public static void debugClutchEnd(int savedCount) {
        // Pretends every push was used and none is open, then runs the real end-of-round logic,
        // including medals and XP.
        pushes = clutchPushes;
        saved = savedCount;
        pendingSince = 0;
        checkClutchEnd(System.currentTimeMillis());
    }

    /** Debug: Autopilot im Clutch-Mix ein- und ausschalten. */
    public static void debugBot(boolean on) { debugBot = on; }

    /**
     * Debug: Mix-Endzustand mit genau `savedCount` Rettungen herstellen, die echte
     * Auswertung laufen lassen und Plan sowie Medaillenschwellen prüfen.
     */
    public static String debugMixEnd(int savedCount) {
        // A fixed seed gives a repeatable plan for checking its make-up.
        int[] plan = mixPlan(new Random(3));
        int mlg = 0, fire = 0;
        for (int k : plan) { mlg += k == K_MLG ? 1 : 0; fire += k == K_FIREBALL ? 1 : 0; }
        mixKinds = plan;
        mixResult = new int[MIX_TASKS];
        // The first savedCount tasks are marked saved and the rest lost, so the stage summary
        // depends on where the saves fall.
        for (int i = 0; i < MIX_TASKS; i++) mixResult[i] = i < savedCount ? 1 : 2;
        pushes = MIX_TASKS;
        saved = savedCount;
        falls = MIX_TASKS - savedCount;
        pendingSince = 0;
        // Runs the real evaluation, which records bests, medals and XP as in a normal round.
        checkMixEnd(System.currentTimeMillis());

        // Jede Stufe hat ein MLG, insgesamt drei Feuerbälle; Schwellen für Gold/Silber/Bronze.
        boolean ok = mlg == 3 && fire == 3 && mixMedal(MIX_TASKS) == 3
                && mixMedal(9) == 2 && mixMedal(7) == 1 && mixMedal(6) == 0
                && medal("clutchmix") >= mixMedal(savedCount);
        return (ok ? "OK" : "FEHLER") + " – MLG " + mlg + ", Feuerbälle " + fire
                + ", Medaille " + medal("clutchmix");
    }

    /**
     * Returns a new array each call, so callers cannot move the anchor.
     */
    public static int[] anchor() { return new int[] { ax, ay, az }; }
    /**
     * Returns the current course list itself.
     */
    public static List<int[]> pads() { return pads; }

    /** Abstand zum eigenen Geist als Text (▼ vor dem Geist, ▲ dahinter). */
    static String ghostDelta(long ms) {
        // Zero or less means ahead of or level with the own ghost. Example: +500 ms shows "▲+0,5
        // s".
        String s = String.format(Locale.GERMANY, "%.1f s", Math.abs(ms) / 1000.0);
        return ms <= 0 ? "§g▼−" + s : "§6▲+" + s;
    }
}
