/*
 * Runs timed or scored Bedwars-style movement and combat drills for one trainee on the integrated
 * server. A start button hands begin to TrainingCamp.inWorld. begin records the player and resets
 * the counters on the client thread, then queues build on the server thread. build places the
 * course, hands out the kit, spawns an opponent bot where the drill needs one and moves the player
 * to the start. On each client tick, onTick updates the HUD status and calls a per-drill routine
 * that decides pass, fail or retry. Retries queue reset on the server thread, and results go
 * through finish to TrainingDrills.reportExternal before stop tears everything down. Server-side
 * Forge handlers fill the shared static state (placed blocks, fireballs, eggs, pearls, TNT, hits
 * and the SkillTechniqueState evidence), and techniqueReady reads that state to decide whether a
 * result counts.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.Explosion;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;

/**
 * Training module "Skill-Übungen": hard Bedwars skills — bladder pillar, head hitter, curved
 * bridge, backwards fireball, double fireball, displacement, zestapping, bow combo, block PvP,
 * wool hotkeys, explosive invis and the pearl-fireball clutch.
 *
 * <p>Each drill builds its own course in the training world, gives its items, measures its
 * result (time or hits) and reports it to the training records. Every course block and every
 * block the trainee places is tracked, so stopping removes them again. A result only counts
 * when the drill's technique was actually used.
 */
public final class SkillDrills extends Module {

    /**
     * Drill catalogue. key names the start button, the hotbar memory slot set and the record-book
     * entry. timed makes finish report seconds instead of a score. tries is the number of scored
     * attempts before the drill finishes. Zero means the drill ends on its own goal instead: a
     * timed run, or the ZESTAP time window.
     */
    enum Ex {
        BPILLAR("bladderpillar", "Bladder Pillar", "Turm abwechselnd aus Block und Leiter – 30 Blöcke hoch bis zum roten Ring", true, 0),
        HEADHIT("headhitter", "Head Hitter", "Auf flachem Boden ein umgedrehtes L bauen und mit dem Kopfstoß schneller laufen – 40 Blöcke", true, 0),
        CURVE("kurvenbridge", "Kurven-Parcours", "Krumme Brücken mit Lücken wie in echten Runden – Ziel unter 20 Sekunden", true, 0),
        BACKFB("backfireball", "Rückwärts-Feuerball", "Rückwärts schauen, Feuerball hinter die Füße – flach und weit fliegen", false, 10),
        DOUBLEFB("doublefireball", "Doppel-Feuerball", "Feuerball-Sprung, umdrehen, Bridge-Egg, zweiter Feuerball – bis zur Insel in 40 Blöcken", false, 5),
        KBDISP("kbdisplace", "Knockback Displacement", "Maus in einem Tick zur Seite reißen und Sprint-Treffer – der Gegner fliegt seitlich von der Brücke", false, 10),
        ZESTAP("zestap", "Zestapping", "Zwei Treffer mit festem Abstand ohne W-Tap, der dritte im Stehen – halte die längste Combo (60 s)", false, 0),
        BOWCOMBO("bowcombo", "Bogen-Combo", "Gegner mit dem Punch-Bogen von der Brücke schießen und im Fallen ein zweites Mal treffen", false, 10),
        BLOCKPVP("blockpvp", "Block-PvP", "Gegner rennt auf dich zu: Block-Stopp, 2er-Säule (God Method) oder Edit/Middle Exit – dann zuerst treffen, nicht spammen", false, 10),
        WOOLKEYS("woolkeys", "Wolle-Hotkeys", "Die passende Wollfarbe ins Loch setzen – 20 Runden, merk dir die Slots", true, 0),
        EXPLOSIVE("explosivinvis", "Explosiv-Invis", "Feuerball auf die Verteidigung, Glas weg, TNT, Bett abbauen – auf Zeit", true, 0),
        PEARLFB("pearlfireball", "Perlen-Feuerball-Clutch", "Ins Void gestoßen: Perle hoch, Feuerball hinterher, dann Bridge-Egg nach unten", false, 5);

        final String key, name, desc;
        final boolean timed;
        final int tries;

        Ex(String key, String name, String desc, boolean timed, int tries) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.timed = timed;
            this.tries = tries;
        }
    }

    /** How the bow-combo target moves: standing, walking or running. */
    static final ModeSetting BOW_LEVEL = new ModeSetting("bowLevel", "Bogen-Combo: Ziel",
            new String[]{"Steht", "Läuft", "Rennt"}, "Läuft");

    /** Minimum backwards fireball flight for a pass. */
    static final double BACK_MIN = 9.0;
    /** Bladder pillar target height above the arena floor (red ring). */
    static final int PILLAR_H = 30;
    /** Head-hitter course length in blocks. */
    static final int HEAD_LEN = 40;
    /** Wool rounds per attempt. */
    static final int WOOL_ROUNDS = 20;
    /** Zestapping window in seconds. */
    static final int ZESTAP_SEC = 60;

    /**
     * Shared random source for the wool slot shuffle, the colour offset, the hole position and the
     * rusher's detour side. The curve course uses its own fixed-seed generator instead.
     */
    private static final Random RNG = new Random();

    /**
     * The running drill, or null when none runs. Almost every method and event handler checks it
     * first. It is volatile because client-tick code and server-thread tasks both read and write
     * it.
     */
    private static volatile Ex ex;
    /**
     * Course origin. ay is the floor layer, so players stand at ay + 1. Every course block, start
     * point and threshold is an offset from these three values, which build sets on the server
     * thread.
     */
    private static volatile int ax, ay, az;
    /**
     * UUID of the trainee. ours() and every server-side player lookup go through it, and stop and
     * resetLater capture it before queuing work.
     */
    private static volatile UUID player;
    /**
     * Game mode saved in build before the drill forces survival. stop puts it back and then sets
     * it to null.
     */
    private static WorldSettings.GameType previousMode;
    /**
     * Position before the drill started. stop uses it only when the player is outside the training
     * world.
     */
    private static volatile double[] backTo;

    /** Everything the drill built for its course — wiped on stop / rebuild. */
    private static final Set<BlockPos> ARENA = Collections.synchronizedSet(new HashSet<>());
    /** Player-placed blocks to remove on reset/stop. */
    private static final Set<BlockPos> PLACED = Collections.synchronizedSet(new HashSet<>());
    /** Own bridging eggs. */
    private static final List<EntityEgg> EGGS = new ArrayList<>();
    /** Own thrown pearls. */
    private static final List<EntityEnderPearl> PEARLS = new ArrayList<>();
    /** The drills' own simulated fireballs. */
    private static final List<BedwarsSim.SimFireball> BALLS = new ArrayList<>();
    /** The training opponent. */
    private static volatile FakePlayer bot;

    /** Drill state. */
    private static int tries, score, attempts;
    /**
     * Millisecond timestamps. startMs marks the start of a timed run, nextAt blocks the tick logic
     * until it passes, and phaseAt marks the pearl drill's push. A value of zero means unset,
     * which is why the pause shift only moves values above zero.
     */
    private static long startMs, nextAt, phaseAt;
    /**
     * running marks an active timed run in timedRun. airborne marks a fireball flight that
     * fireballTick is following.
     */
    private static boolean running, airborne;
    /**
     * Client ticks counted since the current fireball flight left the ground.
     */
    private static int airTicks;
    /**
     * throwX is the x position where the current fireball flight started, and distances are
     * measured from it. lowest is the lowest y reached since the pearl drill's push.
     */
    private static double throwX, lowest;
    /**
     * Current HUD line, rewritten by the per-drill tick routines and shown by hudLines.
     */
    private static String status = "";
    /**
     * Counters shared by the client tick and the server event handlers. woolTarget starts at -1
     * until newHole picks a colour. woolErrors adds one second per wrong wool to the wool result.
     */
    private static volatile int ladders, headBlocks, combo, bestCombo, woolRound, woolTarget = -1, woolErrors;
    /**
     * Per-attempt flags set by server handlers and read in the client tick. Example: onUse sets
     * thrownBackward, fireballTick reads it and clears it after each try.
     */
    private static volatile boolean thrownBackward, teleported, bedBroken, knocked, bowDone;
    /**
     * Millisecond times of the KBDISP hit, the first zestap or bow hit, and the last fireball
     * throw. The pause logic in onTick shifts the ones that are set.
     */
    private static volatile long hitAt, firstHitAt, bedAt, thrownAt;
    /** Server-measured throw position. */
    private static volatile double throwPosX;
    /**
     * Walking direction of the bow-combo bot along z. +1 means +z. It flips when the bot passes az
     * + 8.5 or az - 7.5.
     */
    private static int bowDir = 1;
    /**
     * Distance from the trainee to the bot at the latest counted zestap hit, shown in the HUD when
     * above zero.
     */
    private static volatile double lastHitDist;
    /**
     * Centre of the current wool hole in the front wall. It is null before the first hole and
     * after stop.
     */
    private static volatile BlockPos woolHole;
    /** Curved bridge: last block of each segment, to be reached in order. */
    private static final List<BlockPos> CURVE_STEPS = new ArrayList<>();
    /**
     * Evidence that each drill's technique was really used: climbs, bumps, boosts, egg blocks,
     * zestap hits and the explosive steps. reset clears it at the start of every attempt.
     */
    private static final SkillTechniqueState TECHNIQUE = new SkillTechniqueState();
    /**
     * Every finish and landing check goes through LANDING.settle with the player's tick count.
     * reset clears it at each attempt.
     */
    private static final TechniqueProof LANDING = new TechniqueProof();
    /**
     * Index of the next CURVE_STEPS entry to reach. It equals the list size once every segment has
     * been passed.
     */
    private static volatile int curveStep;
    /**
     * forwardHeld and movingHeld are sampled from the client's movement input every tick and
     * passed to the zestap check on each hit. displacementHit records whether the KBDISP hit was a
     * sprint hit. pvpStopped records that the rusher was blocked by the trainee's blocks.
     */
    private static volatile boolean forwardHeld, movingHeld, displacementHit, pvpStopped;
    /** Random start offset into the wool colour order, drawn once per run. */
    private static int woolColorOffset;
    /** Bow arrows already credited in this attempt. */
    private static final Set<Integer> BOW_ARROWS = new HashSet<>();
    /** Own primed TNT in the explosive course. */
    private static final List<EntityTNTPrimed> OWN_TNT = new ArrayList<>();
    /** Defence glass the trainee broke after an opening, confirmed once the block is air. */
    private static final Set<BlockPos> REMOVED_GLASS = new HashSet<>();
    /**
     * Defence positions grouped by material and filled by bedAndDefense. They are pruned when the
     * trainee places or breaks a block there, and when a confirmed blast has removed them.
     */
    private static final Set<BlockPos> DEFENCE_WOOL = new HashSet<>();
    private static final Set<BlockPos> DEFENCE_GLASS = new HashSet<>();
    private static final Set<BlockPos> DEFENCE_ENDSTONE = new HashSet<>();

    /**
     * One of the trainee's own explosions in the explosive course. It stores the source entity id,
     * whether the source was TNT, and the defence blocks of the matching material that the blast
     * was set to remove. confirmDefenceBlasts checks it at the end of the server tick.
     */
    private static final class DefenceBlast {
        final int sourceId;
        final boolean tnt;
        final Set<BlockPos> affected = new HashSet<>();

        DefenceBlast(int sourceId, boolean tnt) {
            this.sourceId = sourceId;
            this.tnt = tnt;
        }
    }

    /**
     * Blasts queued by onExplode and emptied by confirmDefenceBlasts each server tick, or by
     * clear.
     */
    private static final List<DefenceBlast> DEFENCE_BLASTS = new ArrayList<>();
    /** Block-PvP: first hit flag (0 pending, 1 trainee, 2 bot), pattern hint, block count. */
    private static volatile int pvpPlaced, pvpFirst;
    /**
     * Empty until onPlace or onBreak recognises a block pattern. A pillar or an edit overwrites an
     * earlier block stop.
     */
    private static volatile String pvpPattern = "";
    /**
     * More placements than this in one Block-PvP round counts as spamming and fails the round.
     */
    static final int PVP_MAX_BLOCKS = 4;
    /**
     * Time at which the rusher starts running, 2.5 s after each reset.
     */
    private static volatile long botGo;
    /** Bot stuck tracking for going around the pillar. */
    private static int around, aroundTicks, stuckTicks;
    /**
     * Time the game was paused, or zero while not paused.
     */
    private static long pausedAt;
    /**
     * Set by onPearlTeleport and checked and cleared at the end of the server tick. They are set
     * to null together.
     */
    private static volatile Vec3 pearlArrival;
    private static volatile Vec3 pearlDeparture;

    public SkillDrills() {
        super("skilluebungen", "Skill-Übungen",
                "Die schwersten Bedwars-Skills aus dem Video: Bewegung, Kampf, Invis und Hotkeys – mit Zeit und Medaillen", Category.TRAINING);
    }

    @Override public String icon() { return "bolt"; }
    @Override public boolean isToggleable() { return false; }

    /** Picks the German or English text. */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void init() {
        // Settings order on the page: info box, bow level, then one section and start button per
        // drill, and finally the stop button, which is shown only while a drill runs.
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7Jede Übung baut ihre Strecke in der Trainingswelt und gibt dir die passenden Items.",
                "§7Beenden mit der Beenden-Taste der Trainings-Übungen.")).boxed());
        add(BOW_LEVEL.desc("Steht, läuft oder rennt über die Brücke"));
        // The buttons come from Ex.values(), so a new enum constant gets its section and start
        // button here without further code. The lambda captures e for its own button.
        for (Ex e : Ex.values()) {
            add(new SectionSetting("sec" + e.key, e.name));
            add(new ButtonSetting(e.key, e.name + tr(" starten", " start"), () -> start(e)).desc(e.desc));
        }
        add(new ButtonSetting("stop", "Übung beenden", SkillDrills::stop).visibleIf(() -> ex != null));
        // The HUD is shown only while ex is set. The second list is fixed sample text, separate
        // from the live hudLines output.
        addHud(new TextHud("skilluebungen", "Skill-Übungen", 0.5f, 0.06f,
                SkillDrills::hudLines, () -> Arrays.asList("§l§6Bladder Pillar", "§7Höhe §f17/30 §8· §f6,2 s"),
                () -> ex != null, () -> -1, () -> true, () -> true));
        // The instance event handlers below receive events only after this registration.
        SafeEvents.register(this);
    }

    // ----------------------------------------------------------------------------
    //  START / BUILD / RESET
    // ----------------------------------------------------------------------------

    private static MinecraftServer server() {
        // Returns the integrated server while the game hosts one, otherwise null. Every drill
        // needs server access, so callers give up on null.
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    /**
     * Skipped when there is no client player, for example after leaving a world.
     */
    private static void chat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("§6[Skill] §f" + message));
    }

    /** Record-book key: the bow combo tracks each level separately. */
    static String key(Ex e) { return e == Ex.BOWCOMBO ? e.key + (BOW_LEVEL.index() + 1) : e.key; }

    /**
     * True only while a drill runs and the entity is a server-side player with the trainee's UUID.
     * Client entities and any other player fail the check.
     */
    private static boolean ours(Entity e) {
        return ex != null && e instanceof EntityPlayerMP && e.func_110124_au().equals(player);
    }

    public static void start(Ex e) {
        // The drill setup is handed to TrainingCamp.inWorld as the action to run.
        TrainingCamp.inWorld(() -> begin(e));
    }

    /**
     * Runs on the calling client thread. It closes any open screen, ends a running drill and
     * resets all counters. It sets nextAt 2.5 s ahead so the tick logic waits while build is
     * queued on the server thread.
     */
    private static void begin(Ex e) {
        HotbarMemory.module(e.key);
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) return;
        // stop must run before player and ex change: its cleanup task captures the old UUID, and
        // it is queued ahead of build, so it clears the old course and nulls backTo and
        // previousMode before build sets them again.
        if (ex != null) stop();
        player = mc.field_71439_g.func_110124_au();
        ex = e;
        attempts = score = tries = 0;
        startMs = 0;
        airborne = running = false;
        woolErrors = woolRound = bestCombo = combo = 0;
        // Nine possible offsets, one per wool colour used by kit and newHole.
        woolColorOffset = RNG.nextInt(9);
        headBlocks = ladders = 0;
        thrownBackward = bowDone = knocked = bedBroken = teleported = false;
        phaseAt = thrownAt = bedAt = firstHitAt = hitAt = 0;
        lastHitDist = 0;
        nextAt = System.currentTimeMillis() + 2500;
        status = tr("Gleich geht's los …", "Get ready …");
        // All world edits happen on the server thread. build reads ex and player again there, so a
        // stop that arrives in between makes it return without building.
        srv.func_152344_a(SkillDrills::build);
        chat("§6" + e.name + (e == Ex.BOWCOMBO ? " §7(" + BOW_LEVEL.get() + ")" : "") + "§f – " + e.desc);
    }

    /**
     * Server-side course construction. It looks up the trainee, saves the game mode and the
     * position to return to, chooses the origin and a free height, and clears anything tracked.
     * Then it places the drill's blocks, forces survival, gives the kit, spawns the bot and ends
     * with a per-attempt reset that moves the player to the start.
     */
    private static void build() {
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        Ex e = ex;
        if (sp == null || e == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        previousMode = sp.field_71134_c.func_73081_b();
        double px = sp.field_70165_t, py = sp.field_70163_u, pz = sp.field_70161_v;
        backTo = new double[]{px, py, pz};
        // zone returns the x and z origin of the course near the player's block position.
        int[] at = TrainingWorld.zone(new int[]{320, 480}, (int) Math.floor(px), (int) Math.floor(pz));
        ax = at[0];
        az = at[1];
        // The pearl drill starts at 170 so there is room below for the fall it checks against ay -
        // 75. The other drills use the arena height setting.
        int startY = e == Ex.PEARLFB ? 170 : (int) TrainingArena.HEIGHT.value();
        // Searches the box from ax - 8 to ax + 72 and az - 20 to az + 20. A non-positive result
        // means no free height was found, and the fallback below uses startY capped at 200 for the
        // pearl drill and 180 for the others.
        int y = TrainingDrills.freeHeight(w, ax - 8, az - 20, ax + 72, az + 20,
                e == Ex.PEARLFB ? 80 : 30, 40, startY);
        ay = y > 0 ? y : Math.min(e == Ex.PEARLFB ? 200 : 180, startY);
        // Removes any tracked blocks and drill entities before building the new course.
        clear(w, true);

        IBlockState stone = Blocks.field_150406_ce.func_176203_a(9);
        IBlockState gold = Blocks.field_150406_ce.func_176203_a(4);
        IBlockState gray = Blocks.field_150406_ce.func_176203_a(7);

        switch (e) {
            case BPILLAR:
                // 5x5 pad. The ring sits at ay + PILLAR_H + 1, exactly where the finish check py
                // >= ay + PILLAR_H + 1 is met. The outline test keeps only cells with |i| or |j|
                // equal to 3, which is 24 of the 49 positions.
                square(w, -2, 2, -2, 2, ay, stone);
                // Red finish ring at the target height.
                for (int i = -3; i <= 3; i++)
                    for (int j = -3; j <= 3; j++)
                        if (Math.abs(i) == 3 || Math.abs(j) == 3)
                            put(w, new BlockPos(ax + i, ay + PILLAR_H + 1, az + j), Blocks.field_150325_L.func_176203_a(14));
                break;
            case HEADHIT:
                // Flat runway with gold start and finish lines.
                square(w, -3, HEAD_LEN + 2, -1, 1, ay, stone);
                square(w, 0, 0, -1, 1, ay, gold);
                square(w, HEAD_LEN, HEAD_LEN, -1, 1, ay, gold);
                break;
            case CURVE:
                curveCourse(w, stone, gold);
                break;
            case BACKFB:
                // Wide platform with a takeoff line and landing bands.
                square(w, -3, 70, -3, 3, ay, stone);
                square(w, 0, 0, -3, 3, ay, gold);
                for (int x = 12; x <= 70; x += 12) square(w, x, x, -3, 3, ay, gray);
                break;
            case DOUBLEFB:
                // Start pad and the target island 42 blocks away.
                square(w, -2, 2, -2, 2, ay, stone);
                // The island starts at x 42. fireballTick counts a landing only at px >= ax +
                // 41.5, which is just onto its edge.
                square(w, 42, 48, -3, 3, ay, gold);
                break;
            case KBDISP:
                // Player pad, one-wide bridge and a two-high post behind the bot.
                square(w, -4, -2, -1, 1, ay, stone);
                square(w, -1, 10, 0, 0, ay, stone);
                put(w, new BlockPos(ax + 6, ay + 1, az), gray);
                put(w, new BlockPos(ax + 6, ay + 2, az), gray);
                break;
            case ZESTAP:
                // 15x15 floor around the origin. The bot starts 4.5 blocks along x from the
                // player, who starts at ax - 3.5.
                square(w, -7, 7, -7, 7, ay, stone);
                break;
            case BOWCOMBO:
                // Player pad at the origin and a gray bridge along z at x 14, from z -10 to 10.
                // The bot walks this bridge and turns at z + 8.5 and - 7.5.
                square(w, -1, 1, -1, 1, ay, stone);
                square(w, 14, 14, -10, 10, ay, gray);
                break;
            case BLOCKPVP:
                // Running lane between the player and the bot.
                square(w, -3, 14, -4, 4, ay, stone);
                break;
            case WOOLKEYS:
                // Two-thick wall at x 3 and 4, from z -3 to 3 and y ay + 1 to ay + 4. newHole only
                // cuts into the x 3 layer, so each hole is backed by the x 4 layer.
                square(w, -1, 1, -1, 1, ay, stone);
                // Black wall the holes are cut into.
                for (int z = -3; z <= 3; z++)
                    for (int i = 1; i <= 4; i++) {
                        put(w, new BlockPos(ax + 3, ay + i, az + z), Blocks.field_150406_ce.func_176203_a(15));
                        put(w, new BlockPos(ax + 4, ay + i, az + z), Blocks.field_150406_ce.func_176203_a(15));
                    }
                break;
            case EXPLOSIVE:
                // Floor from x -9 to 6 covers the start at ax - 7.5 and the bed with its defence
                // from x -3 to 4.
                square(w, -9, 6, -5, 5, ay, stone);
                bedAndDefense(w);
                break;
            case PEARLFB:
                // Standing platform with the void next to it.
                square(w, -3, 0, -1, 1, ay, stone);
                square(w, 0, 0, -1, 1, ay, gold);
                break;
            default:
                break;
        }

        // Forces survival for the drill. stop puts the saved mode back.
        sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
        sp.field_71071_by.func_174888_l();
        // kit fills the hotbar after the inventory has been emptied, and slot 0 is selected so
        // every drill starts on its first item.
        kit(sp, e);
        sp.field_71071_by.field_70461_c = 0;

        // The opponent bot.
        if (e == Ex.KBDISP || e == Ex.ZESTAP || e == Ex.BOWCOMBO || e == Ex.BLOCKPVP) {
            double[] b = botStart(e);
            bot = FakePlayers.spawn(w, e == Ex.ZESTAP ? "Combo-Gegner"
                    : e == Ex.BLOCKPVP ? "Rusher" : "Brücken-Gegner", b[0], ay + 1, b[1], 90);
            // Combat bots get a wooden sword.
            if (e == Ex.ZESTAP || e == Ex.BLOCKPVP)
                bot.func_70062_b(0, new ItemStack(Items.field_151041_m));
        }

        // Cuts the first hole before reset. reset cuts holes only once woolHole is set.
        if (e == Ex.WOOLKEYS) newHole(w);
        // Moves the trainee and the bot to their start positions and resets the per-attempt state.
        reset(sp);
    }

    /**
     * Both ranges are inclusive and relative to ax and az, while y is absolute. Example: square(w,
     * -2, 2, -2, 2, ay, s) places 25 blocks. Every block goes through put, so it is tracked for
     * removal.
     */
    private static void square(WorldServer w, int x0, int x1, int z0, int z1, int y, IBlockState s) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) put(w, new BlockPos(ax + x, y, az + z), s);
    }

    private static void put(WorldServer w, BlockPos p, IBlockState s) {
        // Flag 2 sends the change to clients without a neighbour block update.
        w.func_180501_a(p, s, 2);
        // Tracking here lets clear(w, true) remove the course and makes onExplode leave course
        // blocks standing.
        ARENA.add(p);
    }

    /** Curved course: straight segments with gaps, turning after every second segment. */
    private static void curveCourse(WorldServer w, IBlockState stone, IBlockState gold) {
        CURVE_STEPS.clear();
        Random r = new Random(4242); // fixed seed: the same shape every run
        square(w, -2, 0, -1, 1, ay, stone);
        // x starts at 1, directly after the 3x3 start pad that ends at x 0. y is absolute and only
        // grows.
        int x = 1, z = 0, y = ay, dx = 1, dz = 0;
        for (int seg = 0; seg < 9; seg++) {
            int len = 3 + r.nextInt(4);
            for (int i = 0; i < len; i++) {
                put(w, new BlockPos(ax + x, y, az + z), stone);
                x += dx;
                z += dz;
            }
            // The loop leaves x and z one step past the last placed block, so subtracting dx and
            // dz records that last block.
            CURVE_STEPS.add(new BlockPos(ax + x - dx, y, az + z - dz));
            // Gap, and a turn after every second segment.
            int gap = 2 + r.nextInt(2);
            if (seg % 2 == 1) {
                // Turning from +x picks the z direction back towards the centre once |z| > 4.
                // Example: at z 6 the course turns to -z. Otherwise the side is random. Turning
                // from z always goes back to +x.
                if (dx == 1) { dx = 0; dz = z > 4 ? -1 : (z < -4 ? 1 : (r.nextBoolean() ? 1 : -1)); }
                else { dx = 1; dz = 0; }
            }
            x += dx * gap;
            z += dz * gap;
            // The step applies to the next segment and the finish, because y is only read when
            // blocks are placed.
            if (r.nextInt(3) == 0) y++; // occasional one-block step up
        }
        // Golden finish patch.
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++)
            put(w, new BlockPos(ax + x + i, y, az + z + j), gold);
        // Stored as x and z relative to the origin with y absolute. The CURVE finish check in
        // onTick adds ax and az but uses end[1] directly.
        curveEnd = new int[]{x, y, z};
    }

    private static volatile int[] curveEnd = {0, 0, 0};

    /** A real bed plus an endstone/glass/wool defence. */
    private static void bedAndDefense(WorldServer w) {
        // The foot sits at the origin and the head one block east, at +x. d is the smaller
        // Manhattan distance to either bed half plus the height above the bed. Distance 1 is
        // endstone, 2 is glass and 3 is blue wool, which forms layered domes. Example: x 0, z 2, h
        // 0 gives 2, so glass.
        BlockPos foot = new BlockPos(ax, ay + 1, az), head = foot.func_177974_f();
        IBlockState bed = Blocks.field_150324_C.func_176223_P().func_177226_a(BlockBed.field_176387_N, EnumFacing.EAST);
        w.func_180501_a(foot, bed.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT), 2);
        w.func_180501_a(head, bed.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD), 2);
        // Only the bed goes into ARENA, so blasts cannot touch it. The defence goes into PLACED,
        // so each reset removes it and this method rebuilds it fresh.
        ARENA.add(foot);
        ARENA.add(head);
        for (int x = -3; x <= 4; x++)
            for (int z = -3; z <= 3; z++)
                for (int h = 0; h <= 3; h++) {
                    // Example: x 2, z 1, h 1 gives min(3, 2) + 1 = 3, which is wool.
                    int d = Math.min(Math.abs(x) + Math.abs(z), Math.abs(x - 1) + Math.abs(z)) + h;
                    BlockPos p = new BlockPos(ax + x, ay + 1 + h, az + z);
                    if (d == 1) {
                        w.func_180501_a(p, Blocks.field_150377_bs.func_176223_P(), 2);
                        DEFENCE_ENDSTONE.add(p);
                    } else if (d == 2) {
                        w.func_180501_a(p, Blocks.field_150359_w.func_176223_P(), 2);
                        DEFENCE_GLASS.add(p);
                    } else if (d == 3) {
                        w.func_180501_a(p, Blocks.field_150325_L.func_176203_a(11), 2);
                        DEFENCE_WOOL.add(p);
                    } else {
                        // Skips d 0, the bed itself, and anything beyond the third layer.
                        continue;
                    }
                    PLACED.add(p);
                }
    }

    /**
     * Returns x and z as block centres. BOWCOMBO falls through to the default, the middle of its
     * bridge.
     */
    private static double[] botStart(Ex e) {
        switch (e) {
            case KBDISP: return new double[]{ax + 5.5, az + 0.5};
            case ZESTAP: return new double[]{ax + 4.5, az + 0.5};
            case BLOCKPVP: return new double[]{ax + 11.5, az + 0.5};
            default: return new double[]{ax + 14.5, az + 0.5};
        }
    }

    /**
     * Empties hotbar slots 0 to 8 and fills them for the drill, then syncs the container to the
     * client. Slot 9 is the first slot outside the hotbar and holds the bow drill's single arrow.
     */
    private static void kit(EntityPlayerMP sp, Ex e) {
        for (int i = 0; i < 9; i++) sp.field_71071_by.func_70299_a(i, null);
        switch (e) {
            case BPILLAR:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 1));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150468_ap, 64));
                break;
            case HEADHIT:
            case CURVE:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 1));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 64, 1));
                break;
            case BACKFB:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151059_bz, 4));
                break;
            case DOUBLEFB:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151059_bz, 2));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151110_aK, 1));
                break;
            case KBDISP:
                ItemStack sword = new ItemStack(Items.field_151052_q);
                sp.field_71071_by.func_70299_a(0, sword);
                break;
            case ZESTAP:
                ItemStack zsword = new ItemStack(Items.field_151052_q);
                sp.field_71071_by.func_70299_a(0, zsword);
                break;
            case BOWCOMBO:
                ItemStack bow = new ItemStack(Items.field_151031_f);
                bow.func_77966_a(Enchantment.field_77344_u, 1);
                bow.func_77966_a(Enchantment.field_77342_w, 1);
                sp.field_71071_by.func_70299_a(0, bow);
                sp.field_71071_by.func_70299_a(9, new ItemStack(Items.field_151032_g, 1));
                break;
            case BLOCKPVP:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151052_q));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 64, 1));
                sp.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151097_aZ));
                break;
            case WOOLKEYS: {
                // The same nine colour values as newHole. The shuffle decides which hotbar slot
                // holds each colour, and every target colour is present because all nine are
                // handed out.
                List<Integer> c = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 10, 11, 14));
                Collections.shuffle(c, RNG);
                for (int i = 0; i < 9; i++)
                    sp.field_71071_by.func_70299_a(i, new ItemStack(Blocks.field_150325_L, 64, c.get(i)));
                break;
            }
            case EXPLOSIVE:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151059_bz, 1));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150335_W, 1));
                sp.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151097_aZ));
                sp.field_71071_by.func_70299_a(3, new ItemStack(Blocks.field_150325_L, 16, 1));
                break;
            case PEARLFB:
                sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151079_bi, 1));
                sp.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151059_bz, 1));
                sp.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151110_aK, 1));
                break;
            default:
                break;
        }
        sp.field_71069_bz.func_75142_b();
    }

    /** Removes tracked blocks and the drill's eggs, pearls, fireballs and TNT; with
     *  {@code all} the course blocks as well. */
    private static void clear(WorldServer w, boolean all) {
        DEFENCE_WOOL.clear();
        DEFENCE_GLASS.clear();
        DEFENCE_ENDSTONE.clear();
        DEFENCE_BLASTS.clear();
        List<BlockPos> l;
        // Copying and emptying under the set's lock keeps concurrent adds from the event handlers
        // from breaking the loop below.
        synchronized (PLACED) {
            l = new ArrayList<>(PLACED);
            PLACED.clear();
        }
        if (all) synchronized (ARENA) {
            l.addAll(ARENA);
            ARENA.clear();
        }
        // Positions that are already air are skipped, which avoids pointless block updates.
        for (BlockPos p : l) if (!w.func_175623_d(p)) w.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
        synchronized (EGGS) {
            for (EntityEgg e : EGGS) e.func_70106_y();
            EGGS.clear();
        }
        synchronized (PEARLS) {
            for (EntityEnderPearl e : PEARLS) e.func_70106_y();
            PEARLS.clear();
        }
        synchronized (BALLS) {
            for (BedwarsSim.SimFireball b : BALLS) b.func_70106_y();
            BALLS.clear();
        }
        for (EntityTNTPrimed t : OWN_TNT) t.func_70106_y();
        OWN_TNT.clear();
    }

    /** Per-attempt reset: placed blocks cleared, kit refilled, trainee and bot back. */
    private static void reset(EntityPlayerMP sp) {
        Ex e = ex;
        if (e == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        TECHNIQUE.reset();
        LANDING.reset(0, 0, false);
        curveStep = 0;
        displacementHit = false;
        pausedAt = 0;
        BOW_ARROWS.clear();
        REMOVED_GLASS.clear();
        pearlDeparture = pearlArrival = null;
        if (e == Ex.KBDISP) hitAt = 0;
        if (e == Ex.BOWCOMBO) {
            bowDone = knocked = false;
            firstHitAt = 0;
        }
        clear(w, false);
        if (e == Ex.EXPLOSIVE) bedAndDefense(w);
        if (e == Ex.WOOLKEYS && woolHole != null) newHole(w);
        // The wool kit is not refilled, so the slot layout from the shuffle stays the same for the
        // whole run.
        if (e != Ex.WOOLKEYS) kit(sp, e);
        sp.func_70606_j(sp.func_110138_aP());

        sp.field_70143_R = 0;
        sp.field_70159_w = sp.field_70179_y = 0;
        sp.field_70181_x = 0;
        pvpFirst = pvpPlaced = 0;
        pvpStopped = false;
        pvpPattern = "";
        botGo = System.currentTimeMillis() + 2500;
        stuckTicks = aroundTicks = around = 0;
        // Default start is on the origin block with yaw -90, facing +x along the courses. Only the
        // drills listed below start elsewhere.
        double x = ax + 0.5, z = az + 0.5, y = ay + 1;
        float yaw = -90;
        switch (e) {
            case HEADHIT: x = ax - 1.5; break;
            case KBDISP: x = ax - 2.5; break;
            case ZESTAP: x = ax - 3.5; break;
            case EXPLOSIVE: x = ax - 7.5; break;
            // Yaw 90 faces -x, so the trainee stands with their back to the void on the +x side.
            case PEARLFB: x = ax + 0.5; yaw = 90; break;
            default: break;
        }
        // Pitch 60 makes the pillar start by looking down at the pad. The others look nearly
        // straight ahead.
        sp.field_71135_a.func_147364_a(x, y, z, yaw, e == Ex.BPILLAR ? 60 : 10);
        FakePlayer b = bot;
        // The bot goes back to its start with no motion and full health, stops all actions and
        // faces yaw 90.
        if (b != null) {
            double[] s = botStart(e);
            b.func_70634_a(s[0], ay + 1, s[1]);
            b.field_70159_w = b.field_70181_x = b.field_70179_y = b.field_70143_R = 0;
            b.func_70606_j(b.func_110138_aP());
            b.actions.stopAll();
            b.actions.strafe = b.actions.forward = 0;
            b.actions.sprint = false;
            b.actions.look(90, 0);
        }
    }

    /** Whether a drill is running. */
    static boolean active() {
        return ex != null;
    }

    /**
     * Clears ex at once, so the tick logic and the event handlers stop reacting. The cleanup runs
     * later as a server task: remove the bot, clear every tracked block and entity, restore the
     * mode, empty the inventory and heal, then return the player. Without a server only ex is
     * cleared.
     */
    public static void stop() {
        Ex e = ex;
        if (e == null) return;
        ex = null;
        MinecraftServer srv = server();
        if (srv == null) return;
        UUID id = player;
        srv.func_152344_a(() -> {
            FakePlayer b = bot;
            bot = null;
            if (b != null) FakePlayers.remove(b);
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The drill stands in the player's world, where it was built.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            clear(w, true);
            if (sp != null) {
                if (previousMode != null) sp.func_71033_a(previousMode);
                sp.field_71071_by.func_174888_l();
                sp.field_71069_bz.func_75142_b();
                sp.func_70606_j(sp.func_110138_aP());
                sp.field_70143_R = 0;
                // In the training world back to the hub, elsewhere back to the saved start position.
                if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
                else if (backTo != null)
                    sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2], sp.field_70177_z, 10);
            }
            // Reset on the server thread after the return move has used them, and before any build
            // queued after this task.
            backTo = null;
            previousMode = null;
            woolHole = null;
        });
    }

    /**
     * The attempt reset runs only if the trainee is still online and a drill is still running when
     * the task executes. The UUID is captured when the task is queued.
     */
    private static void resetLater() {
        // Runs the reset on the server thread.
        MinecraftServer srv = server();
        UUID id = player;
        if (srv != null)
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp != null && ex != null) reset(sp);
            });
    }

    // ----------------------------------------------------------------------------
    //  TICK — per-drill logic
    // ----------------------------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent ev) {
        // Works at the end of each client tick. If the client player or the server is gone, ex is
        // simply cleared, because no server cleanup is possible. Otherwise the order is: stop key,
        // pause handling, the nextAt gate, input and technique sampling, then the drill's routine.
        Minecraft mc = Minecraft.func_71410_x();
        Ex e = ex;
        if (ev.phase != TickEvent.Phase.END || e == null) return;
        MinecraftServer srv = server();
        if (mc.field_71439_g == null || srv == null) {
            ex = null;
            return;
        }
        // The stop key cancels the drill.
        int stopKey = TrainingDrills.STOP_KEY.key();
        // The key is ignored while a screen is open, so typing in a menu cannot end the drill.
        if (stopKey > 0 && Keyboard.isKeyDown(stopKey) && mc.field_71462_r == null) {
            chat("§7" + tr("Abgebrochen.", "Cancelled."));
            stop();
            return;
        }
        // While paused, all timers are shifted on resume so the paused time doesn't count.
        long now = System.currentTimeMillis();
        if (mc.func_147113_T() || TrainingDrills.isPaused()) {
            if (pausedAt == 0) pausedAt = now;
            return;
        }
        if (pausedAt != 0) {
            // Example: paused at 10 000 and resumed at 13 000 gives dt 3 000. A run that started
            // at 8 000 now counts from 11 000 and shows 2 s, not 5. Timers at zero stay unset,
            // while botGo is always shifted.
            long dt = now - pausedAt;
            nextAt += dt;
            if (startMs > 0) startMs += dt;
            if (phaseAt > 0) phaseAt += dt;
            if (firstHitAt > 0) firstHitAt += dt;
            if (hitAt > 0) hitAt += dt;
            if (thrownAt > 0) thrownAt += dt;
            botGo += dt;
            pausedAt = 0;
        }
        // nextAt holds the 2.5 s delay after start and the short breaks between attempts. Sampling
        // and technique tracking also stop during these breaks.
        if (now < nextAt) return;
        double px = mc.field_71439_g.field_70165_t, py = mc.field_71439_g.field_70163_u, pz = mc.field_71439_g.field_70161_v;
        sampleControls(mc.field_71439_g.field_71158_b.field_78900_b, mc.field_71439_g.field_71158_b.field_78902_a);
        observeTechnique(mc.field_71439_g);

        switch (e) {
            case BPILLAR:
                // Begins once the feet are 0.3 above the pad top, ends at the ring height, and
                // fails below ay - 2. It also fails after 45 s once started, because && binds
                // tighter than ||.
                timedRun(e, now, py > ay + 1.3, py >= ay + PILLAR_H + 1,
                        py < ay - 2 || now - startMs > 45000 && startMs > 0,
                        tr("Höhe ", "Height ") + "§f" + Math.max(0, (int) (py - ay - 1)) + "/" + PILLAR_H,
                        techniqueReady(e, mc.field_71439_g) ? null
                                : tr("erst fünf selbst gesetzte Leiterstufen hochklettern", "climb five of your placed ladder levels first"));
                break;
            case HEADHIT:
                // Begins one block past the origin, finishes at HEAD_LEN, and times out after 30
                // s.
                timedRun(e, now, px > ax + 1, px >= ax + HEAD_LEN,
                        py < ay - 2 || now - startMs > 30000 && startMs > 0,
                        tr("Head Hitter ", "Head hitters ") + "§f" + headBlocks + " §7· §f" + Math.max(0, (int) (px - ax)) + "/" + HEAD_LEN,
                        techniqueReady(e, mc.field_71439_g) ? null
                                : tr("drei eigene Head Hitter tatsächlich benutzen", "actually use three of your own head hitters"));
                break;
            case CURVE: {
                    int[] end = curveEnd;
                    // The finish needs the player on the ground, within 1.8 blocks of the finish
                    // centre on both axes, and with the feet at least on top of the finish layer.
                    // end[1] is absolute, which is why ay is not added.
                    boolean atEnd = mc.field_71439_g.field_70122_E && Math.abs(px - (ax + end[0] + 0.5)) < 1.8
                            && Math.abs(pz - (az + end[2] + 0.5)) < 1.8 && py >= end[1] + 0.9;
                    // The run begins once the Manhattan distance from the pad centre exceeds 2.5.
                    // A fall below ay - 4 or 90 s fails it.
                    timedRun(e, now, Math.abs(px - (ax + 0.5)) + Math.abs(pz - (az + 0.5)) > 2.5, atEnd,
                            py < ay - 4 || now - startMs > 90000 && startMs > 0,
                            tr("Zum goldenen Ziel!", "To the golden finish!"),
                            techniqueReady(e, mc.field_71439_g) ? null
                                    : tr("erst alle Kurvenabschnitte durchlaufen", "traverse every curved segment first"));
                    break;
                }
            case BACKFB:
            case DOUBLEFB:
                fireballTick(mc, e, now, px, py);
                break;
            case KBDISP:
                kbTick(mc, e, now);
                break;
            case ZESTAP:
                zestapTick(mc, now, py);
                break;
            case BOWCOMBO:
                bowTick(e, now);
                break;
            case BLOCKPVP:
                blockPvpTick(mc, e, now, py);
                break;
            case WOOLKEYS:
                woolTick(now);
                break;
            case EXPLOSIVE:
                // Begins once the trainee is more than a block from x ax - 7. It is done when the
                // server tick sets bedBroken, which already requires explosiveReady, so no
                // separate reason to reject the result is passed.
                timedRun(e, now, Math.abs(px - (ax - 7)) > 1, bedBroken,
                        py < ay - 4 || now - startMs > 60000 && startMs > 0,
                        tr("Feuerball → Glas → TNT → Bett", "Fireball → glass → TNT → bed"), null);
                break;
            case PEARLFB:
                pearlTick(mc, e, now, px, py);
                break;
            default:
                break;
        }
    }

    /**
     * Forward counts only when positive, so walking backwards is not "W held". Moving counts on
     * either axis. Both use a 0.1 threshold.
     */
    private static void sampleControls(float forward, float strafe) {
        forwardHeld = forward > 0.1;
        movingHeld = Math.abs(forward) > 0.1 || Math.abs(strafe) > 0.1;
    }

    /** Counts ladder climbs on own ladders, head bumps against own blocks and reached
     *  curve segments. */
    private static void observeTechnique(EntityPlayer actor) {
        Ex drill = ex;
        if (drill == null) return;
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        BlockPos feet = new BlockPos(x, y, z);
        if (drill == Ex.BPILLAR && actor.func_70617_f_() && PLACED.contains(feet)
                && (actor.field_70181_x > 0.01 || actor.field_70163_u > actor.field_70167_r + 0.01))
            TECHNIQUE.climb(feet.func_177956_o());
        // Probes 0.04 above the top of the bounding box, so the block the head touches is found
        // even when the box top ends exactly on a block boundary.
        BlockPos head = new BlockPos(x, actor.func_174813_aQ().field_72337_e + 0.04, z);
        if (drill == Ex.HEADHIT && !actor.field_70122_E && actor.field_70124_G && PLACED.contains(head))
            TECHNIQUE.bump(head.func_177958_n());
        if (drill == Ex.CURVE && curveStep < CURVE_STEPS.size() && actor.field_70122_E) {
            BlockPos next = CURVE_STEPS.get(curveStep);
            // Example: the next end is block (10, 64, 3). The trainee must be within a block of x
            // 10.5 and z 3.5, with feet between y 64.8 and 65.2, and not over air.
            if (Math.abs(x - next.func_177958_n() - 0.5) <= 1.0 && Math.abs(z - next.func_177952_p() - 0.5) <= 1.0
                    && Math.abs(y - next.func_177956_o() - 1.0) < 0.2
                    && !actor.field_70170_p.func_175623_d(new BlockPos(x, y - 0.05, z)))
                curveStep++;
        }
    }

    /** Whether the drill's technique was really used, not only its goal reached. */
    private static boolean techniqueReady(Ex drill, EntityPlayer actor) {
        switch (drill) {
            case BPILLAR: return TECHNIQUE.climbs() >= 5;
            case HEADHIT: return TECHNIQUE.bumps() >= 3;
            case CURVE:
                return !CURVE_STEPS.isEmpty() && curveStep == CURVE_STEPS.size();
            case BACKFB: return TECHNIQUE.boosted();
            case DOUBLEFB: return TECHNIQUE.doubleJump();
            case KBDISP:
                return bot != null && bot.field_70163_u < ay - 1
                        && Math.abs(bot.field_70161_v - az - 0.5) > 1 && displacementHit;
            case ZESTAP: return bestCombo >= 3;
            case BOWCOMBO: return bowDone;
            case BLOCKPVP:
                return pvpFirst == 1 && !pvpPattern.isEmpty() && pvpPlaced <= PVP_MAX_BLOCKS && pvpStopped;
            case WOOLKEYS: return woolRound >= WOOL_ROUNDS;
            case EXPLOSIVE: return TECHNIQUE.explosiveReady() && bedBroken;
            case PEARLFB: {
                // The pearl clutch counts only when standing on a wool block the trainee placed or
                // that an egg bridge laid, after a confirmed teleport and with egg-bridge
                // evidence.
                BlockPos bridge = new BlockPos(actor.field_70165_t, actor.field_70163_u - 0.05, actor.field_70161_v);
                return teleported && TECHNIQUE.eggBridge() && PLACED.contains(bridge)
                        && actor.field_70170_p.func_180495_p(bridge).func_177230_c() == Blocks.field_150325_L;
            }
            default:
                return false;
        }
    }

    /** Generic timed run: start on first movement, fail on void/timeout. */
    private static void timedRun(Ex e, long now, boolean begun, boolean done,
                                 boolean failed, String line, String invalid) {
        if (!running) {
            if (!begun) {
                status = "§7" + tr("Los geht's, sobald du startest", "Starts when you move");
                return;
            }
            running = true;
            startMs = now;
            // Clears a flag left over from an earlier attempt, so it cannot end the new run
            // immediately.
            bedBroken = false; // explosive drill rides this too
        }
        double sec = (now - startMs) / 1000.0;
        status = line + " §8· §f" + String.format(Locale.GERMANY, "%.1f s", sec);
        // Done but not yet settled: running stays true and the check repeats on the next tick,
        // with the clock still going.
        if (done && !LANDING.settle(Minecraft.func_71410_x().field_71439_g.field_70173_aa,
                Minecraft.func_71410_x().field_71439_g.field_70122_E)) return;
        if (!done) LANDING.settle(Minecraft.func_71410_x().field_71439_g.field_70173_aa, false);
        if (done) {
            running = false;
            if (invalid != null) {
                Minecraft.func_71410_x().field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
                chat("§e" + String.format(Locale.GERMANY, "%.1f s", sec) + " – "
                        + tr("zählt nicht: ", "doesn't count: ") + invalid);
                attempt(e, now);
                return;
            }
            Minecraft.func_71410_x().field_71439_g.func_85030_a("random.levelup", 0.6f, 1.2f);
            finish(e, sec);
            return;
        }
        if (failed) {
            running = false;
            Minecraft.func_71410_x().field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
            chat("§h" + tr("Daneben – nochmal von vorn.", "Missed – again from the start."));
            attempt(e, now);
        }
    }

    /** Counts a failed attempt; three of them end the drill, except on the curve course. */
    private static void attempt(Ex e, long now) {
        // Example: the third failure ends every drill except the curve course, which allows
        // unlimited retries. Before that, the counters are cleared and the reset waits 1.2 s.
        if (++attempts >= 3 && e != Ex.CURVE) {
            chat("§7" + tr("3 Versuche ohne Ergebnis – Übung beendet.", "3 attempts without a result – drill ended."));
            stop();
            return;
        }
        headBlocks = ladders = 0;
        nextAt = now + 1200;
        resetLater();
    }

    /**
     * Waits until a throw from the last 2 s has lifted the player off the ground, then follows the
     * flight. The flight ends when LANDING settles a landing at least five ticks in; DOUBLEFB also
     * needs the island's x. It also ends on a fall below ay - 15 or after 400 or 300 client ticks.
     * Each flight is one try, and reaching e.tries finishes with the score.
     */
    private static void fireballTick(Minecraft mc, Ex e, long now, double px, double py) {
        if (!airborne) {
            // Wait until a recent throw has lifted the player off the ground.
            if (mc.field_71439_g.field_70122_E || thrownAt <= 0 || now - thrownAt >= 2000) {
                status = "§7" + (e == Ex.BACKFB
                        ? tr("Rückwärts schauen, Feuerball hinter die Füße", "Look backwards, fireball behind your feet")
                        : tr("Feuerball-Sprung, umdrehen, Egg, Feuerball", "Fireball jump, turn, egg, fireball")) + " §8· §g" + score + "§7/" + tries;
                return;
            }
            airborne = true;
            airTicks = 0;
            // The flight is measured from where the server saw the trainee throw, not from the
            // current client position.
            throwX = throwPosX; // server-measured
        }
        airTicks++;
        boolean landed = LANDING.settle(mc.field_71439_g.field_70173_aa,
                mc.field_71439_g.field_70122_E && airTicks > 5 && (e == Ex.BACKFB || px >= ax + 41.5));
        boolean fell = py < ay - 15 || airTicks > (e == Ex.BACKFB ? 400 : 300);
        if (!landed && !fell) {
            status = "§f" + String.format(Locale.GERMANY, "%.1f", px - throwX) + tr(" Blöcke", " blocks");
            return;
        }
        airborne = false;
        tries++;
        boolean ok;
        String msg;
        if (e == Ex.BACKFB) {
            // Example: thrown at ax + 0.3 and landed at ax + 11.1 gives 10.8 blocks. That passes
            // BACK_MIN when thrown backwards and the technique registered a boost.
            double d = px - throwX;
            ok = landed && d >= BACK_MIN && thrownBackward && techniqueReady(e, mc.field_71439_g);
            msg = String.format(Locale.GERMANY, "%.1f", d) + tr(" Blöcke", " blocks")
                    + (thrownBackward ? "" : " §e– " + tr("nicht rückwärts geworfen", "not thrown backwards"));
        } else {
            // The island's top is at ay, so feet at ay + 0.9 or higher means standing on it rather
            // than dropping past its edge.
            ok = landed && px >= ax + 41.5 && py >= ay + 0.9 && techniqueReady(e, mc.field_71439_g);
            msg = ok ? tr("Auf der Insel!", "On the island!") : tr("Nicht angekommen", "Didn't make it");
        }
        // Cleared after every try, so the next try needs its own backwards throw. Zero thrownAt
        // means the next throw sets a new throw position.
        thrownBackward = false;
        thrownAt = 0;
        if (ok) {
            score++;
            mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
        } else mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
        status = (ok ? "§g" : "§h") + msg + " §7" + score + "/" + tries;
        if (tries >= e.tries) {
            finish(e, score);
            return;
        }
        nextAt = now + 1000;
        resetLater();
    }

    /**
     * Does nothing until onHurt records the first hit. A success is scored as soon as
     * techniqueReady holds. Otherwise the bot gets 1.5 s to fly before the try counts as a miss.
     */
    private static void kbTick(Minecraft mc, Ex e, long now) {
        FakePlayer b = bot;
        if (b == null) return;
        if (hitAt == 0) {
            status = "§7" + tr("Sprint-Treffer mit Flick zur Seite", "Sprint hit with a sideways flick") + " §8· §g" + score + "§7/" + tries;
            return;
        }
        boolean off = techniqueReady(e, mc.field_71439_g);
        // While the bot is still in the air the check repeats on each tick until the 1.5 s are up.
        if (!off && now - hitAt < 1500) return; // give it time to fly
        tries++;
        if (off) {
            score++;
            mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
        } else mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
        status = (off ? "§g" + tr("Runter!", "Off!") : "§h" + tr("Bleibt stehen", "Stays")) + " §7" + score + "/" + tries;
        hitAt = 0;
        if (tries >= e.tries) {
            finish(e, score);
            return;
        }
        nextAt = now + 800;
        resetLater();
    }

    private static void zestapTick(Minecraft mc, long now, double py) {
        // The 60 s window keeps running across such falls, because reset does not clear firstHitAt
        // for this drill.
        if (py < ay - 3) { // fell off: combo lost, back to the start
            combo = 0;
            nextAt = now + 800;
            resetLater();
            return;
        }
        if (firstHitAt == 0) {
            status = "§7" + tr("Triff den Gegner – die Zeit läuft ab dem ersten Treffer", "Hit the opponent – time starts with the first hit");
            return;
        }
        // Example: first hit at 10 000, now 52 500 leaves 17 500 ms, shown as 17 s. When it
        // reaches zero the drill finishes with bestCombo.
        long left = ZESTAP_SEC * 1000L - (now - firstHitAt);
        status = tr("Combo ", "Combo ") + "§f" + combo + " §7· " + tr("beste ", "best ") + "§g" + bestCombo
                + " §7· §f" + Math.max(0, left / 1000) + " s"
                + (lastHitDist > 0 ? " §8· §7" + tr("Abstand ", "Distance ") + "§f" + String.format(Locale.GERMANY, "%.1f", lastHitDist) : "");
        if (left <= 0) finish(Ex.ZESTAP, bestCombo);
    }

    /**
     * Waits until the combo is done or the bot is gone: below ay - 12, or 4 s after the first hit.
     * Only attempts with a first hit become tries.
     */
    private static void bowTick(Ex e, long now) {
        FakePlayer b = bot;
        if (b == null) return;
        boolean gone = b.field_70163_u < ay - 12 || (knocked && now - firstHitAt > 4000); // drifted off
        if (!bowDone && !gone) {
            status = "§7" + tr("Punch-Treffer, dann im Fallen nochmal", "Punch hit, then again while falling") + " §8· §g" + score + "§7/" + tries;
            return;
        }
        if (!knocked) return; // never connected: keep trying this attempt
        tries++;
        if (bowDone) {
            score++;
            Minecraft.func_71410_x().field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
        }
        status = (bowDone ? "§g" + tr("Combo!", "Combo!") : "§h" + tr("Nur ein Treffer", "Only one hit")) + " §7" + score + "/" + tries;
        bowDone = knocked = false;
        if (tries >= e.tries) {
            finish(e, score);
            return;
        }
        nextAt = now + 800;
        resetLater();
    }

    private static void blockPvpTick(Minecraft mc, Ex e, long now, double py) {
        // This also ends the round on the same tick through the pvpFirst check below.
        if (py < ay - 3) pvpFirst = 2; // falling off counts as his win
        if (pvpFirst == 0) {
            status = "§7" + tr("Bremse ihn mit Blöcken, dann triff zuerst", "Stop him with blocks, then hit first") + " §8· §g" + score + "§7/" + tries
                    + (pvpPattern.isEmpty() ? "" : " §8· §b" + pvpPattern);
            return;
        }
        // The round is decided once either side hit first. The reason text is chosen in priority
        // order: who hit first, a missing pattern, spamming, then the pattern itself.
        tries++;
        boolean ok = techniqueReady(e, mc.field_71439_g);
        String why = pvpFirst != 1 ? tr("Er war schneller", "He was faster")
                : pvpPattern.isEmpty() ? tr("Treffer ohne Block-Muster", "Hit without a block pattern")
                : pvpPlaced > PVP_MAX_BLOCKS ? tr("Gespammt (", "Spammed (") + pvpPlaced + tr(" Blöcke)", " blocks)") : pvpPattern;
        if (ok) {
            score++;
            mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
        } else mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
        status = (ok ? "§g" : "§h") + why + " §7" + score + "/" + tries;
        // Colour codes are stripped so the log line is plain text.
        BwLog.LOG.info("Block-PvP Runde " + tries + ": " + (ok ? "gewonnen" : "verloren") + " – " + why.replaceAll("§.", "")
                + " (Blöcke " + pvpPlaced + ", zuerst " + (pvpFirst == 1 ? "du" : "Gegner") + ")");
        // -1 keeps the round from being counted again during the 1.5 s wait. reset sets it back to
        // 0.
        pvpFirst = -1;
        if (tries >= e.tries) {
            finish(e, score);
            return;
        }
        nextAt = now + 1500;
        resetLater();
    }

    /** Whether a block sits between the trainee and the bot. */
    private static boolean between(BlockPos p, Entity a, Entity b) {
        // The block centre's x must lie within the trainee–bot x span widened by half a block on
        // each side, and its z within 1.6 of their midpoint. Example: trainee at x 1, bot at x 9,
        // block centre x 4.5 and z on the line gives true.
        double x = p.func_177958_n() + 0.5, z = p.func_177952_p() + 0.5;
        double lo = Math.min(a.field_70165_t, b.field_70165_t), hi = Math.max(a.field_70165_t, b.field_70165_t);
        return x > lo - 0.5 && x < hi + 0.5 && Math.abs(z - (a.field_70161_v + b.field_70161_v) / 2) <= 1.6;
    }

    private static void woolTick(long now) {
        // The clock starts on the first active tick after the start delay.
        if (startMs == 0) startMs = now;
        // Each wrong wool adds one second. Example: 34.2 s plus 3 errors shows and reports 37.2 s.
        status = tr("Runde ", "Round ") + "§f" + Math.min(WOOL_ROUNDS, woolRound + 1) + "/" + WOOL_ROUNDS
                + " §8· §f" + String.format(Locale.GERMANY, "%.1f s", (now - startMs) / 1000.0 + woolErrors)
                + (woolErrors > 0 ? " §h(+" + woolErrors + " s)" : "");
        if (techniqueReady(Ex.WOOLKEYS, Minecraft.func_71410_x().field_71439_g))
            finish(Ex.WOOLKEYS, (now - startMs) / 1000.0 + woolErrors);
    }

    private static void pearlTick(Minecraft mc, Ex e, long now, double px, double py) {
        // Each attempt begins standing on the platform. The push follows, and phaseAt marks its
        // time.
        if (phaseAt == 0) {
            if (!mc.field_71439_g.field_70122_E) return; // wait until standing
            push();
            phaseAt = now;
            teleported = false;
            lowest = py;
            status = tr("Perle hoch, Feuerball hinterher!", "Pearl up, fireball after it!");
            return;
        }
        lowest = Math.min(lowest, py);
        // A save needs four conditions, all settled by LANDING: a confirmed teleport, a drop below
        // ay - 2 at some point, ground contact more than 0.8 s after the push, and the pearl
        // technique. A fall below ay - 75 or y 6, or 14 s, fails the attempt. Example: with ay 170
        // the attempt fails below y 95.
        boolean saved = LANDING.settle(mc.field_71439_g.field_70173_aa,
                teleported && lowest < ay - 2 && mc.field_71439_g.field_70122_E && now - phaseAt > 800
                        && techniqueReady(e, mc.field_71439_g));
        boolean failed = py < ay - 75 || py < 6 || now - phaseAt > 14000;
        if (!saved && !failed) return;
        tries++;
        if (saved) {
            score++;
            mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
        } else mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
        status = (saved ? "§g" + tr("Gerettet!", "Saved!") : "§h" + (teleported ? tr("Teleportiert, aber keine Landung", "Teleported but no landing") : tr("Feuerball hat die Perle verfehlt", "Fireball missed the pearl")))
                + " §7" + score + "/" + tries;
        // Zero makes the next attempt push again once reset has put the trainee back.
        phaseAt = 0;
        if (tries >= e.tries) {
            finish(e, score);
            return;
        }
        nextAt = now + 1500;
        resetLater();
    }

    /** Knocks the trainee off the platform towards the void. */
    private static void push() {
        MinecraftServer srv = server();
        UUID id = player;
        if (srv == null) return;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                sp.field_70159_w = 0.55;
                sp.field_70179_y = 0;
                sp.field_70181_x = 0.35;
                sp.field_70133_I = true;
            }
        });
    }

    /**
     * Announces the result, reports it to the record book, then stops. stop returns at once when
     * ex is null, so ex is set back to the finished drill before the call. Example output: a
     * scored drill shows "7/10", ZESTAP shows its combo "in a row".
     */
    private static void finish(Ex e, double value) {
        String k = key(e);
        ex = null;
        if (e.timed) chat(e.name + ": " + String.format(Locale.GERMANY, "§f%.1f s", value));
        else chat(e.name + ": §f" + (int) value + (e.tries > 0 ? "/" + e.tries : tr(" Treffer in Folge", " hits in a row")));
        TrainingDrills.reportExternal(k, value, e.timed);
        ex = e;
        stop();
    }

    // ----------------------------------------------------------------------------
    //  SERVER HOOKS — bridging eggs, thrown fireballs, teleports, bot behaviour
    // ----------------------------------------------------------------------------

    /** Replaces the trainee's fire-charge use with the drill's simulated fireball. */
    @SubscribeEvent
    public void onUse(PlayerInteractEvent e) {
        Ex x = ex;
        if (x == null || e.world.field_72995_K || e.isCanceled() || !ours(e.entityPlayer) || e.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK)
            return;
        ItemStack held = e.entityPlayer.func_70694_bm();
        if (held == null || held.func_77973_b() != Items.field_151059_bz) return;
        e.setCanceled(true);
        EntityPlayerMP sp = (EntityPlayerMP) e.entityPlayer;
        BedwarsSim.SimFireball fb = new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z());
        fastForPearl(fb, sp);
        if (!sp.field_70170_p.func_72838_d(fb)) return;
        sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1f, 1f);
        synchronized (BALLS) {
            BALLS.add(fb);
        }
        // Yaw is normalised to 0–360. Yaw 90 faces -x, away from the +x course, so 30–150 counts
        // as thrown backwards. Example: yaw -90 gives 270, which is not backwards.
        float yaw = ((sp.field_70177_z % 360) + 360) % 360;
        if (x == Ex.BACKFB) thrownBackward = yaw > 30 && yaw < 150;
        // A throw within 3 s of the previous one keeps the first throw position. A double fireball
        // therefore measures from the first takeoff.
        if (thrownAt == 0 || System.currentTimeMillis() - thrownAt > 3000) throwPosX = sp.field_70165_t;
        thrownAt = System.currentTimeMillis();
        if (--held.field_77994_a <= 0) sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
        sp.field_71069_bz.func_75142_b();
    }

    /** Pearl clutch: a faster fireball so it can catch up with the pearl. */
    private static void fastForPearl(BedwarsSim.SimFireball fb, EntityPlayerMP sp) {
        if (ex != Ex.PEARLFB) return;
        Vec3 look = sp.func_70040_Z();
        fb.field_70159_w = look.field_72450_a * 1.8;
        fb.field_70181_x = look.field_72448_b * 1.8;
        fb.field_70179_y = look.field_72449_c * 1.8;
    }

    /** Only blasts of own fireballs and own TNT count: they knock the trainee back, TNT also
     *  takes nearby endstone, and only wool (plus endstone for TNT) outside the course breaks.
     *  In the explosive course the hit defence blocks are remembered for confirmation. */
    @SubscribeEvent
    public void onExplode(ExplosionEvent.Detonate e) {
        if (ex == null || e.world.field_72995_K) return;
        // The exploding entity is read through reflection, because the explosion keeps it private.
        Entity source = ReflectionHelper.getPrivateValue(Explosion.class, e.explosion, "exploder", "field_77283_e");
        Vec3 at = e.explosion.getPosition();
        boolean tnt = true, ownBlast = false;
        int sourceId = -1;
        EntityPlayer trainee = MinecraftServer.func_71276_C()
                .func_71203_ab().func_177451_a(player);
        // Motion before the boost. Comparing it afterwards shows whether this fireball actually
        // pushed the trainee.
        double beforeX = trainee == null ? 0 : trainee.field_70159_w;
        double beforeY = trainee == null ? 0 : trainee.field_70181_x;
        double beforeZ = trainee == null ? 0 : trainee.field_70179_y;
        // Own blasts are found by identity with a tracked fireball or own TNT. Any other explosion
        // returns before its affected-block list is changed.
        synchronized (BALLS) {
            for (BedwarsSim.SimFireball f : BALLS)
                if (f == source) {
                    tnt = false;
                    ownBlast = true;
                    sourceId = f.func_145782_y();
                }
        }
        for (EntityTNTPrimed own : OWN_TNT)
            if (own == source) {
                ownBlast = true;
                sourceId = own.func_145782_y();
            }
        if (!ownBlast) return;
        BedwarsSim.boost(e, !tnt, SkillDrills::ours, false);
        if (!tnt) {
            // A summed change above 0.001 on the three axes reports the blast as one that moved
            // the trainee.
            double changed = trainee == null ? 0
                    : Math.abs(trainee.field_70159_w - beforeX)
                    + Math.abs(trainee.field_70181_x - beforeY)
                    + Math.abs(trainee.field_70179_y - beforeZ);
            TECHNIQUE.blast(sourceId, changed > 0.001);
        }
        if (tnt) {
            Vec3 c = at;
            for (int dx = -2; dx <= 2; dx++)
                for (int dy = -2; dy <= 2; dy++)
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos p = new BlockPos(c.field_72450_a + dx, c.field_72448_b + dy, c.field_72449_c + dz);
                        // Endstone within squared distance 5 of the centre is added. Example:
                        // offset (2, 1, 0) gives 5 and is taken, while (2, 1, 1) gives 6 and is
                        // not.
                        if (dx * dx + dy * dy + dz * dz <= 5
                                && e.world.func_180495_p(p).func_177230_c() == Blocks.field_150377_bs
                                && !e.getAffectedBlocks().contains(p)) e.getAffectedBlocks().add(p);
                    }
        }
        DefenceBlast opening = ex == Ex.EXPLOSIVE ? new DefenceBlast(sourceId, tnt) : null;
        // Keeps only breakable blocks outside the course. In the explosive course it records which
        // matching defence blocks this blast is set to remove: wool for fireballs, endstone for
        // TNT.
        for (Iterator<BlockPos> it = e.getAffectedBlocks().iterator(); it.hasNext(); ) {
            BlockPos p = it.next();
            Block b = e.world.func_180495_p(p).func_177230_c();
            boolean breakable = b == Blocks.field_150325_L || tnt && b == Blocks.field_150377_bs;
            if (ARENA.contains(p) || !breakable)
                it.remove();
            else if (opening != null && (tnt
                    ? DEFENCE_ENDSTONE.contains(p) && b == Blocks.field_150377_bs
                    : DEFENCE_WOOL.contains(p) && b == Blocks.field_150325_L))
                opening.affected.add(p);
        }
        if (opening != null) DEFENCE_BLASTS.add(opening);
    }

    /** A wall opening is confirmed after the server's change has run and the intended
     *  material is actually gone; fireballs open wool, TNT opens endstone. */
    private static void confirmDefenceBlasts(WorldServer world) {
        for (DefenceBlast opening : DEFENCE_BLASTS) {
            Set<BlockPos> original = opening.tnt ? DEFENCE_ENDSTONE : DEFENCE_WOOL;
            boolean removed = false;
            for (BlockPos pos : opening.affected)
                if (original.contains(pos) && world.func_175623_d(pos)) {
                    original.remove(pos);
                    removed = true;
                }
            if (opening.tnt) TECHNIQUE.tntExploded(opening.sourceId, removed);
            else TECHNIQUE.confirmFireballOpening(opening.sourceId, removed);
        }
        DEFENCE_BLASTS.clear();
    }

    /** Tracks the trainee's blocks, checks the wool colour, primes placed TNT and reads the
     *  Block-PvP patterns. */
    @SubscribeEvent
    public void onPlace(BlockEvent.PlaceEvent e) {
        Ex x = ex;
        if (x == null || e.world.field_72995_K || e.isCanceled() || !ours(e.player)) return;
        // A block placed in a defence position no longer counts as defence or as removed glass.
        DEFENCE_WOOL.remove(e.pos);
        DEFENCE_GLASS.remove(e.pos);
        DEFENCE_ENDSTONE.remove(e.pos);
        REMOVED_GLASS.remove(e.pos);
        if (x == Ex.WOOLKEYS && e.pos.equals(woolHole)) {
            // Non-wool blocks give -1, which never matches a target. A wrong block is cancelled
            // and costs a second. A right one advances the round, and newHole then closes the hole
            // and cuts the next one if the same drill is still running.
            int meta = e.placedBlock.func_177230_c() == Blocks.field_150325_L
                    ? e.placedBlock.func_177230_c().func_176201_c(e.placedBlock) : -1;
            if (meta != woolTarget) {
                e.setCanceled(true);
                woolErrors++;
                e.world.func_72956_a(e.player, "note.bass", 0.8f, 0.6f);
                return;
            }
            woolRound++;
            WorldServer w = (WorldServer) e.world;
            MinecraftServer.func_71276_C().func_152344_a(() -> {
                if (ex == x) newHole(w);
            });
            return;
        }
        // Placed TNT is not tracked in PLACED. igniteTnt replaces it with primed TNT, but only
        // while the same drill runs.
        if (e.placedBlock.func_177230_c() == Blocks.field_150335_W) {
            BlockPos p = e.pos;
            WorldServer w = (WorldServer) e.world;
            MinecraftServer.func_71276_C().func_152344_a(() -> {
                if (ex == x) igniteTnt(w, p, e.player);
            });
            return;
        }
        PLACED.add(e.pos);
        FakePlayer rb = bot;
        // Before the first hit every placement counts towards spamming. Only blocks between the
        // two players can form a pattern. A pillar is a block at ay + 2 on an own block at ay + 1,
        // or the reverse order. A single block at ay + 1 is a block stop only while no pattern is
        // set.
        if (x == Ex.BLOCKPVP && rb != null && pvpFirst == 0) {
            pvpPlaced++;
            if (between(e.pos, e.player, rb)) {
                boolean pillar = e.pos.func_177956_o() == ay + 2 && PLACED.contains(e.pos.func_177977_b())
                        || e.pos.func_177956_o() == ay + 1 && PLACED.contains(e.pos.func_177984_a());
                if (pillar) pvpPattern = tr("2er-Säule (God Method)", "2-high pillar (God method)");
                else if (e.pos.func_177956_o() == ay + 1 && pvpPattern.isEmpty())
                    pvpPattern = tr("Block-Stopp", "Block stop");
            }
        }
        if (e.placedBlock.func_177230_c() == Blocks.field_150468_ap) ladders++;
        // Counts blocks at ay + 3, two above the runway's walking level.
        if (x == Ex.HEADHIT && e.pos.func_177956_o() == ay + 3) headBlocks++;
    }

    /** Turns placed TNT into primed TNT owned by the trainee. */
    private static void igniteTnt(WorldServer world, BlockPos pos, EntityPlayer actor) {
        // Skipped if the TNT block has already gone. The block is removed and primed TNT takes its
        // place at the block centre with a 45-tick fuse. It is tracked in OWN_TNT and the
        // technique only when the spawn succeeds.
        if (world.func_180495_p(pos).func_177230_c() != Blocks.field_150335_W) return;
        world.func_175698_g(pos);
        EntityTNTPrimed tnt = new EntityTNTPrimed(world, pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 0.5, actor);
        tnt.field_70516_a = 45;
        if (world.func_72838_d(tnt)) {
            OWN_TNT.add(tnt);
            TECHNIQUE.tntPrimed(tnt.func_145782_y());
        }
        world.func_72956_a(tnt, "game.tnt.primed", 1, 1);
    }

    /** Explosive course: tracks broken defence glass and protects the bed until the technique
     *  is done. Block-PvP: breaking an own block between trainee and bot counts as an edit. */
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent e) {
        // In the explosive course, broken defence blocks leave their sets. Glass counts only after
        // a confirmed opening exists and only when the broken block is one of the two accepted
        // glass blocks. The server tick confirms it once the position is air.
        if (e.isCanceled()) return;
        if (ex == Ex.EXPLOSIVE && !e.world.field_72995_K && ours(e.getPlayer())) {
            DEFENCE_WOOL.remove(e.pos);
            DEFENCE_ENDSTONE.remove(e.pos);
            if (DEFENCE_GLASS.remove(e.pos) && TECHNIQUE.hasDefenceOpening()
                    && (e.state.func_177230_c() == Blocks.field_150359_w || e.state.func_177230_c() == Blocks.field_150399_cn))
                REMOVED_GLASS.add(e.pos);
        }
        // The bed cannot be broken until the fireball, glass and TNT steps are complete.
        if (ex == Ex.EXPLOSIVE && !e.world.field_72995_K && ours(e.getPlayer())
                && e.state.func_177230_c() == Blocks.field_150324_C && !TECHNIQUE.explosiveReady()) {
            e.setCanceled(true);
        }
        FakePlayer rb = bot;
        // In Block-PvP, breaking an own block between the two players before the first hit stops
        // tracking it and overwrites the pattern with the edit.
        if (ex == Ex.BLOCKPVP && !e.world.field_72995_K && ours(e.getPlayer()) && rb != null
                && pvpFirst == 0 && PLACED.contains(e.pos) && between(e.pos, e.getPlayer(), rb)) {
            PLACED.remove(e.pos);
            pvpPattern = tr("Edit / Middle Exit", "Edit / middle exit");
        }
    }

    /** Tracks own eggs and pearls; chickens are not spawned during a drill. */
    @SubscribeEvent
    public void onJoin(EntityJoinWorldEvent e) {
        // Tracks the trainee's eggs and pearls for the bridge and clutch logic. While any drill
        // runs, chicken spawns are cancelled.
        if (ex == null || e.world.field_72995_K) return;
        if (e.entity instanceof EntityEgg && ours(((EntityEgg) e.entity).func_85052_h())) {
            synchronized (EGGS) {
                EGGS.add((EntityEgg) e.entity);
            }
        } else if (e.entity instanceof EntityEnderPearl && ours(((EntityEnderPearl) e.entity).func_85052_h())) {
            synchronized (PEARLS) {
                PEARLS.add((EntityEnderPearl) e.entity);
            }
        } else if (e.entity instanceof EntityChicken && ex != null) e.setCanceled(true);
    }

    /** An own pearl meeting an own fireball teleports the trainee to the contact point. */
    private static void pearlFireballContacts(WorldServer world, EntityPlayerMP actor) {
        if (ex != Ex.PEARLFB || actor == null) return;
        synchronized (PEARLS) { synchronized (BALLS) {
            for (EntityEnderPearl pearl : PEARLS) {
                if (pearl.field_70128_L) continue;
                for (BedwarsSim.SimFireball fireball : BALLS) {
                    if (fireball.field_70128_L) continue;
                    Vec3 start = new Vec3(
                            pearl.field_70165_t, pearl.field_70163_u + pearl.field_70131_O * 0.5, pearl.field_70161_v);
                    Vec3 delta = new Vec3(
                            pearl.field_70159_w - fireball.field_70159_w,
                            pearl.field_70181_x - fireball.field_70181_x,
                            pearl.field_70179_y - fireball.field_70179_y);
                    AxisAlignedBB box = fireball.func_174813_aQ().func_72314_b(
                            pearl.field_70130_N * 0.5, pearl.field_70131_O * 0.5, pearl.field_70130_N * 0.5);
                    MovingObjectPosition hit = box.func_72327_a(
                            start, start.func_72441_c(delta.field_72450_a, delta.field_72448_b, delta.field_72449_c));
                    boolean overlap = box.func_72318_a(start);
                    if (!overlap && hit == null) continue;
                    // Example: contact 0.6 along a relative motion of length 1.5 gives fraction
                    // 0.4, so the trainee lands at the pearl's position plus 0.4 of its motion.
                    // Overlap or no relative motion gives fraction 0.
                    double pearlDistance = overlap || delta.func_72433_c() < 0.00001 ? 0
                            : start.func_72438_d(hit.field_72307_f);
                    double fraction = delta.func_72433_c() < 0.00001 ? 0 : pearlDistance / delta.func_72433_c();
                    Vec3 collision = new Vec3(
                            pearl.field_70165_t + pearl.field_70159_w * fraction,
                            pearl.field_70163_u + pearl.field_70181_x * fraction,
                            pearl.field_70161_v + pearl.field_70179_y * fraction);
                    Vec3 fireballCollision = fireball.func_174791_d().func_72441_c(
                            fireball.field_70159_w * fraction,
                            fireball.field_70181_x * fraction,
                            fireball.field_70179_y * fraction);
                    // A block on either path to the meeting point skips this pair without a
                    // teleport.
                    if (world.func_72933_a(pearl.func_174791_d(), collision) != null
                            || world.func_72933_a(fireball.func_174791_d(), fireballCollision) != null)
                        continue;
                    EnderTeleportEvent event = new EnderTeleportEvent(
                            actor, collision.field_72450_a, collision.field_72448_b, collision.field_72449_c, 0);
                    // Other handlers can cancel the teleport or change its target. The pearl and
                    // the fireball are removed either way, and the pearl's loop stops after its
                    // first contact.
                    if (!MinecraftForge.EVENT_BUS.post(event)) {
                        actor.field_71135_a.func_147364_a(
                                event.targetX, event.targetY, event.targetZ,
                                actor.field_70177_z, actor.field_70125_A);
                        actor.field_70143_R = 0;
                        teleported = true;
                        world.func_72956_a(actor, "mob.endermen.portal", 1f, 1f);
                    }
                    pearl.func_70106_y();
                    fireball.func_70106_y();
                    break;
                }
            }
        } }
    }

    /** Records departure and arrival of a vanilla pearl teleport whose pearl touched an own
     *  fireball; the server tick confirms it once the trainee really arrived. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPearlTeleport(EnderTeleportEvent event) {
        if (ex != Ex.PEARLFB || event.isCanceled() || event.entityLiving.field_70170_p.field_72995_K
                || !ours(event.entityLiving)) return;
        synchronized (PEARLS) { synchronized (BALLS) {
            for (EntityEnderPearl pearl : PEARLS) {
                if (pearl.field_70128_L || pearl.func_70092_e(event.targetX, event.targetY, event.targetZ) > 0.1) continue;
                for (BedwarsSim.SimFireball fireball : BALLS) {
                    AxisAlignedBB box = fireball.func_174813_aQ().func_72314_b(
                            pearl.field_70130_N * 0.5, pearl.field_70131_O * 0.5, pearl.field_70130_N * 0.5);
                    Vec3 start = pearl.func_174791_d();
                    Vec3 end = start.func_72441_c(
                            pearl.field_70159_w, pearl.field_70181_x, pearl.field_70179_y);
                    if (!box.func_72318_a(start) && box.func_72327_a(start, end) == null) continue;
                    pearlDeparture = event.entityLiving.func_174791_d();
                    pearlArrival = new Vec3(event.targetX, event.targetY, event.targetZ);
                }
            }
        } }
    }

    /** Server tick: pearl contacts, explosive progress, egg bridges and bot behaviour. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // The START phase only handles pearl–fireball contacts, before entities move. END confirms
        // pearl arrivals, confirms defence openings, glass and the bed, lays egg bridges, drops
        // dead fireballs, detects a blocked rusher and drives the bot.
        Ex x = ex;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        if (x == null || srv == null || e.phase != TickEvent.Phase.START && e.phase != TickEvent.Phase.END) return;
        EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
        // The drill stands in the player's world, where it was built.
        WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
        if (e.phase == TickEvent.Phase.START) {
            pearlFireballContacts(w, srv.func_71203_ab().func_177451_a(player));
            return;
        }
        if (pearlArrival != null) {
            EntityPlayerMP arrivalOwner = srv.func_71203_ab().func_177451_a(player);
            // Arrival within 0.2 blocks of the target, and more than 0.1 from the departure point,
            // confirms a real teleport.
            if (arrivalOwner != null
                    && arrivalOwner.func_174791_d().func_72436_e(pearlArrival) < 0.04
                    && arrivalOwner.func_174791_d().func_72436_e(pearlDeparture) > 0.01)
                teleported = true;
            pearlDeparture = pearlArrival = null;
        }
        if (x == Ex.EXPLOSIVE) confirmDefenceBlasts(w);
        if (x == Ex.EXPLOSIVE) {
            for (Iterator<BlockPos> it = REMOVED_GLASS.iterator(); it.hasNext(); ) {
                BlockPos pos = it.next();
                if (w.func_175623_d(pos)) {
                    TECHNIQUE.glassRemoved();
                    it.remove();
                }
            }
        }
        // Checked only once explosiveReady holds. Both bed halves must be gone, at the origin and
        // one block east.
        if (x == Ex.EXPLOSIVE && TECHNIQUE.explosiveReady())
            bedBroken = w.func_180495_p(new BlockPos(ax, ay + 1, az)).func_177230_c() != Blocks.field_150324_C
                    && w.func_180495_p(new BlockPos(ax + 1, ay + 1, az)).func_177230_c() != Blocks.field_150324_C;
        synchronized (EGGS) {
            for (Iterator<EntityEgg> it = EGGS.iterator(); it.hasNext(); ) {
                EntityEgg egg = it.next();
                // Eggs stop bridging and are dropped after 40 ticks or when dead. The first two
                // ticks are skipped, so no blocks appear right at the thrower.
                if (egg.field_70128_L || egg.field_70173_aa > 40) {
                    it.remove();
                    continue;
                }
                if (egg.field_70173_aa < 2) continue;
                // Bridge blocks below the egg's flight path.
                BlockPos base = new BlockPos(egg.field_70165_t, egg.field_70163_u - 2.2, egg.field_70161_v);
                for (BlockPos p : new BlockPos[]{base, base.func_177974_f(), base.func_177968_d()})
                    if (w.func_175623_d(p)) {
                        w.func_180501_a(p, Blocks.field_150325_L.func_176203_a(1), 3);
                        PLACED.add(p);
                        TECHNIQUE.eggBlock();
                    }
            }
        }
        synchronized (BALLS) {
            for (Iterator<BedwarsSim.SimFireball> it = BALLS.iterator(); it.hasNext(); )
                if (it.next().field_70128_L) it.remove();
        }
        // --- Block-PvP: the rusher ran into a placed block ---
        FakePlayer b = bot;
        // A rusher blocked sideways within 2 blocks (squared distance below 4) of any placed block
        // counts as stopped.
        if (x == Ex.BLOCKPVP && b != null && b.field_70123_F) {
            synchronized (PLACED) {
                for (BlockPos p : PLACED)
                    if (p.func_177954_c(b.field_70165_t, b.field_70163_u, b.field_70161_v) < 4) {
                        pvpStopped = true;
                        break;
                    }
            }
        }
        // --- bot ---
        if (b == null || sp == null) return;
        // After botGo and before the round is decided, the rusher aims at the trainee and sprints
        // until within 2.2 blocks. It jumps when blocked. After 12 blocked ticks it strafes to a
        // random side for 20 ticks, and within 3 blocks it attacks on every third tick of its age.
        if (x == Ex.BLOCKPVP && pvpFirst == 0 && System.currentTimeMillis() >= botGo) {
            b.actions.lookAt(sp.field_70165_t, sp.field_70163_u + 1.2, sp.field_70161_v);
            double d = b.func_70032_d(sp);
            b.actions.forward = d > 2.2 ? 1 : 0;
            b.actions.sprint = d > 2.2;
            if (b.field_70123_F && b.field_70122_E) {
                b.actions.once(ActionPack.Type.JUMP);
                if (++stuckTicks > 12 && around == 0) {
                    around = RNG.nextBoolean() ? 1 : -1;
                    aroundTicks = 20;
                }
            } else if (!b.field_70123_F) stuckTicks = 0;
            b.actions.strafe = aroundTicks > 0 ? around : 0;
            if (aroundTicks > 0 && --aroundTicks == 0) around = 0;
            if (d < 3 && b.field_70173_aa % 3 == 0) b.actions.once(ActionPack.Type.ATTACK);
        } else if (x == Ex.BLOCKPVP) {
            b.actions.strafe = b.actions.forward = 0;
            b.actions.sprint = false;
        }
        // The combo bot keeps chasing to 2.4 blocks and attacks on every third tick. When it falls
        // off, it is put back at its start with no fall distance, while the trainee's combo state
        // is left alone.
        if (x == Ex.ZESTAP) {
            b.actions.lookAt(sp.field_70165_t, sp.field_70163_u + 1.2, sp.field_70161_v);
            double d = b.func_70032_d(sp);
            b.actions.forward = d > 2.4 ? 1 : 0;
            b.actions.sprint = d > 2.4;
            if (d < 3 && b.field_70173_aa % 3 == 0) b.actions.once(ActionPack.Type.ATTACK);
            if (b.field_70163_u < ay - 3) { // it fell off: bring it back
                double[] s = botStart(x);
                b.func_70634_a(s[0], ay + 1, s[1]);
                b.field_70143_R = 0;
            }
        } else if (x == Ex.BOWCOMBO && b.field_70163_u > ay + 0.5 && !knocked) {
            int lv = BOW_LEVEL.index(); // 0 steht, 1 läuft, 2 rennt
            if (lv == 0) b.actions.forward = 0;
            else {
                if (b.field_70161_v > az + 8.5) bowDir = -1;
                else if (b.field_70161_v < az - 7.5) bowDir = 1;
                b.actions.look(bowDir > 0 ? 0 : 180, 0);
                b.actions.forward = 1;
                b.actions.sprint = lv == 2;
            }
        }
    }

    /** Attack rules: the bot is hittable only where the drill wants it; the bot only
     *  counts hits it can actually deliver. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        // Trainee hits on the bot are cancelled in the bow drill, where only arrows count, and
        // beyond 3 blocks of reach. Bot hits on the trainee are cancelled when out of reach.
        if (ex == null || e.entityPlayer.field_70170_p.field_72995_K || e.isCanceled()) return;
        if (e.target == bot && ours(e.entityPlayer)) {
            if (ex == Ex.BOWCOMBO || !(e.entityPlayer instanceof EntityPlayerMP)
                    || !TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, 3.0))
                e.setCanceled(true);
        } else if (e.entityPlayer == bot && ours(e.target)
                && !TrainingContact.reachable(bot, e.target, 3.0))
            e.setCanceled(true);
    }

    /** Damage hooks: damage cap + knockback detection + bow combo bookkeeping. */
    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        // Trainee damage is cut to almost nothing. Bot damage is set to 0.01 and the bot is
        // healed, so neither side dies. The same events record first hits, KBDISP hits, zestap
        // combos and bow-combo arrows.
        Ex x = ex;
        if (x == null || e.entityLiving.field_70170_p.field_72995_K) return;
        Entity src = e.source.func_76346_g();
        FakePlayer b = bot;
        if (ours(e.entityLiving)) {
            // No fall damage; any other damage is capped to almost nothing.
            if (e.source == DamageSource.field_76379_h) {
                e.setCanceled(true);
                return;
            }
            e.ammount = Math.min(e.ammount, 0.01f);
            // Any bot hit breaks the trainee's zestap combo.
            if (b != null && src == b) {
                combo = 0;
                // Block-PvP: the bot hit first.
                if (x == Ex.BLOCKPVP && pvpFirst == 0) {
                    pvpFirst = 2;
                    BwLog.LOG.info("Block-PvP: Gegner trifft zuerst, Abstand "
                            + String.format(Locale.ROOT, "%.1f", b.func_70032_d(e.entityLiving))
                            + ", Gegner-X " + Math.round(b.field_70165_t - ax));
                }
            }
        } else if (b != null && e.entityLiving == b) {
            e.ammount = 0.01f;
            b.func_70606_j(b.func_110138_aP());
            long now = System.currentTimeMillis();
            // Only direct melee hits of the trainee within reach count.
            if (src instanceof EntityPlayerMP && ours(src) && e.source.func_76364_f() == src
                    && TrainingContact.reachable((EntityPlayerMP) src, b, 3.0)) {
                if (x == Ex.BLOCKPVP && pvpFirst == 0) {
                    pvpFirst = 1;
                    // Hitting from well above the bot, on own blocks, also counts as stopping him.
                    if (src.field_70163_u > b.field_70163_u + 0.6 && pvpPlaced >= 2 && !pvpPattern.isEmpty())
                        pvpStopped = true;
                } else if (x == Ex.KBDISP && hitAt == 0) {
                        hitAt = now;
                        displacementHit = ((EntityPlayerMP) src).func_70051_ag();
                    }
                else if (x == Ex.ZESTAP) {
                    // The combo comes from the technique state, using world time, the held inputs
                    // and the hit distance.
                    combo = TECHNIQUE.zestap(src.field_70170_p.func_82737_E(),
                            forwardHeld, movingHeld, src.func_70032_d(b));
                    // Example: combo 7 gives 6 and combo 5 gives 3. The best is rounded down to
                    // whole three-hit cycles.
                    bestCombo = Math.max(bestCombo, combo - combo % 3);
                    lastHitDist = src.func_70032_d(b);
                    if (firstHitAt == 0) firstHitAt = now;
                }
            }
            // Each arrow entity is credited once. The first hit needs the bot standing on the
            // bridge with solid ground below. The second needs it airborne, falling, below ay +
            // 0.6 and more than 150 ms after the first.
            if (x == Ex.BOWCOMBO && e.source.func_76364_f() instanceof EntityArrow
                    && ours(((EntityArrow) e.source.func_76364_f()).field_70250_c)
                    && BOW_ARROWS.add(e.source.func_76364_f().func_145782_y())) {
                if (!knocked && b.field_70122_E && b.field_70163_u >= ay + 0.9
                        && !b.field_70170_p.func_175623_d(new BlockPos(b.field_70165_t, b.field_70163_u - 0.05, b.field_70161_v))) {
                    knocked = true; // first hit while it stands on the bridge
                    firstHitAt = now;
                } else if (knocked && !b.field_70122_E && b.field_70181_x < -0.01 && b.field_70163_u < ay + 0.6
                        && now - firstHitAt > 150) bowDone = true; // second hit while falling
            }
        }
    }

    // ----------------------------------------------------------------------------
    //  WOOL HOLES
    // ----------------------------------------------------------------------------

    /** Closes the old hole and cuts a new one, framed in the target wool colour. */
    private static void newHole(WorldServer w) {
        IBlockState black = Blocks.field_150406_ce.func_176203_a(15);
        if (woolHole != null) {
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = woolHole.func_177982_a(0, dy, dz);
                    if (ARENA.contains(p)) w.func_180501_a(p, black, 2);
                }
        }
        if (woolRound >= WOOL_ROUNDS) return;
        int[] colors = {0, 1, 2, 3, 4, 5, 10, 11, 14};
        // Since 4 and 9 share no factor, nine rounds in a row use each colour once. Example:
        // offset 2 gives index 2, then 6, then 10 mod 9 = 1.
        int target = colors[(woolRound * 4 + woolColorOffset) % colors.length];
        BlockPos hole = new BlockPos(ax + 3, ay + 2 + RNG.nextInt(2), az - 2 + RNG.nextInt(5));
        for (int dz = -1; dz <= 1; dz++)
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos p = hole.func_177982_a(0, dy, dz);
                if (ARENA.contains(p))
                    w.func_180501_a(p, dz == 0 && dy == 0 ? Blocks.field_150350_a.func_176223_P()
                            : Blocks.field_150325_L.func_176203_a(target), 2);
            }
        woolTarget = target;
        woolHole = hole;
    }

    // ----------------------------------------------------------------------------
    //  HUD & DEBUG
    // ----------------------------------------------------------------------------

    private static List<String> hudLines() {
        Ex e = ex;
        List<String> l = new ArrayList<>();
        if (e == null) return l;
        l.add("§l§6" + e.name + (e == Ex.BOWCOMBO ? " §7" + BOW_LEVEL.get() : ""));
        if (e == Ex.ZESTAP) l.add("§7" + tr("1.+2. Treffer: W halten, Abstand ~3 · 3.: stehen",
                "Hits 1+2: hold W, ~3 apart · 3rd: stand still"));
        if (!status.isEmpty()) l.add(status);
        return l;
    }

    /**
     * Calls begin directly on the caller's thread, without going through TrainingCamp.inWorld.
     */
    static void debugStart(Ex e) { begin(e); }
    static int debugY() { return ay; }
    static int debugX() { return ax; }
    static int debugZ() { return az; }
    static int[] debugCurveEnd() { return curveEnd; }
    /**
     * One line of state with colour codes stripped from the status.
     */
    static String debugState() {
        return (ex == null ? "-" : ex.name) + " Versuche " + tries + " Punkte " + score + " Combo "
                + bestCombo + " Runde " + woolRound + " tele " + teleported + " | "
                + status.replaceAll("§.", "");
    }
    static FakePlayer debugBot() { return bot; }
    static int debugWoolTarget() { return woolTarget; }
    static BlockPos debugWoolHole() { return woolHole; }
    /**
     * Returns the tracked list itself.
     */
    static List<EntityEnderPearl> debugPearls() { return PEARLS; }
    /** Sets the ladder and head-hitter counters. */
    static void debugCounts(int ladder, int head) { ladders = ladder; headBlocks = head; }
    /** Throws a drill fireball as if the trainee had used a fire charge. */
    static void debugThrow(EntityPlayerMP sp) {
        BedwarsSim.SimFireball fb = new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z());
        fastForPearl(fb, sp);
        sp.field_70170_p.func_72838_d(fb);
        synchronized (BALLS) { BALLS.add(fb); }
        float yaw = ((sp.field_70177_z % 360) + 360) % 360;
        thrownBackward = yaw > 30 && yaw < 150;
        if (thrownAt == 0 || System.currentTimeMillis() - thrownAt > 3000) throwPosX = sp.field_70165_t;
        thrownAt = System.currentTimeMillis();
    }
    /** Simulates a right or wrong wool placement. */
    static void debugWool(WorldServer w, boolean right) {
        if (woolHole == null) return;
        if (!right) { woolErrors++; return; }
        woolRound++;
        newHole(w);
    }
}
