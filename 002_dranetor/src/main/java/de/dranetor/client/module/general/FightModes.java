/*
 * Runs five technique duels against a bot. begin stops other training, records the player, mode
 * and score, and hands build to the server. build lays out the arena, spawns the bot and calls
 * place, which resets both fighters for each round. Hurt, tick and block events feed hits,
 * movement samples and wool placements into the round's FightTechnique. A lethal hit or a fall
 * below the arena calls roundOver, which scores the round only once the technique is proved and
 * otherwise replays it through retryRound. All state is static and shared by client-tick,
 * server-tick and event code; resetPending keeps scoring shut while a round is being placed.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Technique duels against the training partner.
 *
 * <p>This object coordinates; {@link FightTechnique} decides whether a round proves the intended skill.
 * Failed attempts replay the round without changing the score.
 */
public final class FightModes extends Module {

    /** What is drilled, how the arena looks, and how a round is decided. */
    enum Mode {
        /** Spaced hits with a sprint reset in between. */
        FLAT("Flat Fight", "Abstandtreffer mit Sprintunterbrechung und erneutem Antritt", 14, 14, true, false, 3,
                false),
        /** Strafe to both sides while keeping the opponent in the crosshair. */
        GROUND("Ground Fight", "Seitlich ausweichen, Ziel verfolgen und aus beiden Richtungen treffen",
                10, 10, true, false, 13, true),
        /** Hit toward the edge from the inside, then return to the central gold. */
        VOID("Void Fight", "Von innen zur Kante schlagen und sicher auf Gold zur\u00fcckkehren", 6, 6, true,
                false, 10, false),
        /** Two knockback hits toward the red edge; the opponent must fall off there. */
        STICK("Stick Fight", "Zwei R\u00fccksto\u00dftreffer zur roten Kante und dort den Gegner hinuntersto\u00dfen",
                7, 5, false, true, 1, false),
        /** Place wool in an approaching bot's path, flank it and clutch a fall. */
        SUMO("Block Sumo", "Mit Wolle stoppen, seitlich treffen und einen eigenen Sturz abfangen", 7, 7, false,
                true, 14, false);

        /**
         * Label used in settings sections, start buttons, chat lines, HUD lines and debugState.
         */
        final String name;
        final String desc;
        /**
         * Base half sizes of the inner floor before ARENA_SCALE is applied. For example, Void
         * Fight's 6 at scale 1.5 gives round(9.0) = 9, and at scale 0.5 it gives 3, which build
         * raises to the minimum of 4.
         */
        final int hx;
        final int hz;
        /**
         * When false (Stick Fight and Block Sumo), onHurt cancels every hurt event after counting
         * technique hits, so these rounds end only by falling below the arena.
         */
        final boolean damage;
        /**
         * When true, kit puts the full WOOL_COUNT stack in slot 1; Void Fight gets half a stack
         * even though its flag is false.
         */
        final boolean wool;
        /**
         * Metadata for the clay state on the even squares of the checkered inner floor; the odd
         * squares use metadata 0.
         */
        final int clayMeta;
        /**
         * Only Ground Fight sets this, which makes build raise a rim block and two rows of glass
         * along the inner border.
         */
        final boolean walled;

        /**
         * Stores the values unchanged; scaling and clamping happen in build.
         */
        Mode(String name, String desc, int hx, int hz, boolean damage, boolean wool, int clayMeta,
                boolean walled) {
            this.name = name;
            this.desc = desc;
            this.hx = hx;
            this.hz = hz;
            this.damage = damage;
            this.wool = wool;
            this.clayMeta = clayMeta;
            this.walled = walled;
        }
    }

    /**
     * Registers the module with id "kampfmodi" in the training category; the buttons and HUDs are
     * added later in init.
     */
    public FightModes() {
        super("kampfmodi", "Kampfmodi",
                "Schwert, R\u00fccksto\u00df, Betten, Emerald Rush und Block Fight gegen deinen Trainingspartner",
                Category.TRAINING);
    }

    @Override
    public String icon() { return "sword"; }

    /**
     * Fights start from the per-mode buttons and end with the stop button, stop key or match end,
     * so there is no on/off state.
     */
    @Override
    public boolean isToggleable() { return false; }

    /**
     * Chooses the text for the current UI language; many chat, HUD and button strings pass through
     * here.
     */
    private static String tr(String german, String english) { return Lang.english() ? english : german; }


    /** Round wins needed to win the fight. */
    static final SliderSetting WIN_ROUNDS = new SliderSetting("winRounds", "Siege bis zum Gewinn",
            1, 5, 1, 3);
    /**
     * Multiplies each mode's hx and hz in build; the result is rounded and raised to at least 4.
     */
    static final SliderSetting ARENA_SCALE = new SliderSetting("arenaScale", "Arenagr\u00f6\u00dfe",
            0.5, 2.0, 0.1, 1.0);
    /**
     * Only changes the visibility of STICK_KB and WOOL_COUNT; no fight logic reads it.
     */
    static final BoolSetting EXTRA = new BoolSetting("kampfmodiExtra", "Mehr Einstellungen zeigen", false);
    /** Knockback level of the Stick Fight stick. */
    static final SliderSetting STICK_KB = new SliderSetting("stickKnockback", "R\u00fccksto\u00df-St\u00e4rke (Stick Fight)",
            1, 3, 1, 2);
    /**
     * Ranges from 8 to 48 in steps of 4 (32 by default) and is rounded before use; Void Fight
     * receives half of it.
     */
    static final SliderSetting WOOL_COUNT = new SliderSetting("kampfmodiWool", "Wolle je Runde",
            8, 48, 4, 32);
    /**
     * Shown in the objective section of this page beside ObjectiveFights' start buttons.
     */
    static final SliderSetting IRON_GOAL = new SliderSetting("objIronGoal", "Eisen-Ziel (Resource Collect)",
            16, 64, 4, 32);
    /**
     * Shown in the objective section of this page next to IRON_GOAL.
     */
    static final SliderSetting OBJ_WIN_SCALE = new SliderSetting("objWinScale",
            "Siege-Vielfaches (Bow/Pearl/Bed/Resource)", 0.5, 2.0, 0.5, 1.0);

    /**
     * Null means no fight is running; nearly every handler returns early on null. stop clears it
     * first so that the handlers go quiet before teardown runs.
     */
    private static volatile Mode mode;
    // arena centre and inner half sizes of the current round
    private static volatile int ax, ay, az, curHx, curHz;
    /**
     * Width of the rim ring outside the inner floor. Every edge and reach calculation adds it to
     * curHx or curHz.
     */
    private static final int BORDER = 3;
    /**
     * Radius used by clearBox and, less 2, the horizontal placement limit. It is set to max(hx,
     * hz) + BORDER + 10, so a 14 × 14 Flat Fight gives 27.
     */
    private static volatile int curReach = 24;
    /**
     * Identifies the fighting player; server-side code looks the player up again by this UUID
     * rather than holding the entity.
     */
    private static volatile UUID player;
    /**
     * Game mode from before build switched to survival; stop restores it and then clears it.
     */
    private static WorldSettings.GameType previousMode;
    /**
     * Position to return to in stop when the arena's world is not the training world.
     */
    private static volatile double[] backTo;
    /** Every block of the current arena, for cleanup. */
    private static final Set<BlockPos> ARENA = new HashSet<>();
    /**
     * Opponent entity. stop nulls it before removing it, so handlers that read null stop acting.
     */
    private static volatile FakePlayer bot;
    /** Round score: rounds the player won / rounds the bot won. */
    private static volatile int you, them;
    /** True while a round is being reset. */
    private static volatile boolean resetPending;
    /** True once the player has reached the arena. */
    private static volatile boolean arrived;

    /** Live exercise state for the challenge HUD. */
    private static volatile FightTechnique technique;
    /**
     * Positions of wool the player placed this round. place clears it, and breaking drops
     * positions that are broken. Block Sumo's block-stop and rescue checks accept only these
     * blocks.
     */
    private static final Set<BlockPos> OWN_WOOL = new HashSet<>();
    /**
     * Previous sampled player position and the signed sideways speed relative to the bot.
     * serverTick computes lateral, and techniqueHit reads it for Ground Fight.
     */
    private static double lastX, lastZ, lateral;
    /**
     * Player position at the moment of a block-stop, plus the unit direction from bot to player at
     * that moment. The flank test measures how far the player has moved off that line.
     */
    private static double stopX, stopZ, stopDx, stopDz;
    /**
     * Tick of the last movement sample. place sets it to -1 so the first sample of a round never
     * counts as ordinary movement.
     */
    private static long lastSample;
    /**
     * Tick of a directed hit that is still waiting to be confirmed. Any negative value means none;
     * -1000 is used so that tick - pendingHit is never small.
     */
    private static long pendingHit = -1000L;
    /**
     * Bot position and unit hit direction recorded at a directed hit. serverTick confirms the hit
     * once the bot has moved more than 0.06 along that direction.
     */
    private static double hitX, hitZ, hitDx, hitDz;
    /**
     * Index 0–3 of the target edge, from (you + them) % 4, so the edge turns by one for each
     * scored round but stays the same on replays.
     */
    private static int targetEdge;
    /**
     * Hint shown in the HUD instead of the live technique feedback until the client world tick
     * reaches retryUntil.
     */
    private static volatile FightTechnique.Feedback retryFeedback = FightTechnique.Feedback.NONE;
    private static volatile long retryUntil;



    /**
     * Builds the settings page in display order: the info box, sliders, a section and start button
     * for each mode, the shared objective section, and a stop button. It then adds the two HUDs
     * and registers this module and a new ObjectiveFights instance for events.
     */
    @Override
    public void init() {
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "\u00a77Gegner ist dein Trainingspartner \u2013 St\u00e4rke und Aussehen stellst du dort ein.",
                "\u00a77Wer zuerst " + Math.round(WIN_ROUNDS.value()) + " Runden mit erf\u00fcllter Technikaufgabe gewinnt. Niemand stirbt."
        )).boxed());
        // Values below 1.5 get the singular label, so 1 shows as "1 Sieg" and 3 as "3 Siege".
        add(WIN_ROUNDS.format(v -> Math.round(v) + (v < 1.5 ? " Sieg" : " Siege")));
        // Locale.GERMANY formats with a decimal comma, so 1.0 shows as "1,0×".
        add(ARENA_SCALE.format(v -> String.format(Locale.GERMANY, "%.1f\u00d7", v))
                .desc("Gr\u00f6\u00dfer = mehr Platz zum Ausweichen, kleiner = schneller vorbei"));
        add(EXTRA.desc("Zeigt R\u00fccksto\u00df-St\u00e4rke (Stick Fight) und Wollmenge je Runde"));
        add(STICK_KB.format(v -> "Stufe " + Math.round(v)).visibleIf(EXTRA::on));
        add(WOOL_COUNT.format(v -> Math.round(v) + "").visibleIf(EXTRA::on));
        // Button ids are the lower-cased enum names, for example "flat" or "sumo", and each button
        // calls start with its mode.
        for (Mode m : Mode.values()) {
            add(new SectionSetting("sec" + m.name(), m.name));
            add(new ButtonSetting(m.name().toLowerCase(), m.name + tr(" starten", " start"), () -> start(m))
                    .desc(m.desc));
        }
        // objective fight modes share this module's settings page
        add(new SectionSetting("sec_objShared", tr("Kampfmodi mit Ziel", "Objective fight modes")));
        add(IRON_GOAL.format(v -> Math.round(v) + ""));
        add(OBJ_WIN_SCALE.format(v -> String.format(Locale.GERMANY, "%.1f\u00d7", v))
                .desc("Vervielfacht die n\u00f6tigen Siege je Modus (mindestens 1)"));
        // ObjectiveFights modes get the same section-plus-button layout, but their buttons call
        // ObjectiveFights.start.
        for (ObjectiveFights.Mode m : ObjectiveFights.Mode.values()) {
            add(new SectionSetting("sec" + m.name(), m.name));
            add(new ButtonSetting(m.name().toLowerCase(), m.name + tr(" starten", " start"),
                    () -> ObjectiveFights.start(m)).desc(m.desc));
        }
        // Ends both kinds of fight at once; the button shows only while one of them is running.
        add(new ButtonSetting("stop", "Kampf beenden", () -> { stop(); ObjectiveFights.stop(); })
                .visibleIf(() -> mode != null || ObjectiveFights.running()));
        // The two HUDs use opposite clipFightActive conditions for running objective fights, and
        // hudLines defers to ObjectiveFights.hudLines whenever an objective fight runs.
        addHud(new TextHud("kampfmodi", "Kampfmodi", 0.50f, 0.15f,
                FightModes::hudLines,
                () -> Arrays.asList("\u00a7l\u00a76Void Fight", "\u00a7gDu 2 \u00a78: \u00a7h1 Bot"),
                () -> mode != null || (ObjectiveFights.running() && !ObjectiveFights.clipFightActive()),
                () -> -1, () -> true, () -> true));
        addHud(new TextHud("objectivefight", "Duellanzeige", 0.87f, 0.38f,
                ObjectiveFights::hudLines,
                () -> Arrays.asList("\u00a7l\u00a76Emerald Rush", "\u00a7fLeben \u00a7g8 \u00a78: \u00a7h8",
                        "\u00a7aSmaragde 3/5"),
                ObjectiveFights::clipFightActive, () -> -1,
                () -> true, () -> true));
        // Event handlers in both classes only act while their own fight is running.
        SafeEvents.register(this);
        SafeEvents.register(new ObjectiveFights());
    }

    /**
     * Returns mc's server when mc's own check passes, and null otherwise; every caller bails out
     * on null.
     */
    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    /**
     * Does nothing without a client player; every message gets the "[Kampf]" prefix.
     */
    private static void chat(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("\u00a76[Kampf] \u00a7f" + m));
    }

    /** Starts a technical duel at the selected trainer's strength and appearance. */

    public static void start(Mode m) {
        // begin runs through TrainingCamp.inWorld rather than directly.
        TrainingCamp.inWorld(() -> begin(m));
    }

    /**
     * Stops the training partner, any objective fight and a running duel before writing the new
     * player, mode and score. This order matters because stop clears mode. Retry feedback and
     * resetPending are reset so nothing from the previous fight blocks the first round.
     */
    static void begin(Mode m) {
        HotbarMemory.module("fm" + m.ordinal());
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) return;
        if (TrainingPartner.running()) TrainingPartner.stop();
        ObjectiveFights.stop();
        if (mode != null) stop();
        player = mc.field_71439_g.func_110124_au();
        mode = m;
        them = you = 0;
        retryFeedback = FightTechnique.Feedback.NONE;
        retryUntil = 0L;
        resetPending = false;
        // Arena building and spawning happen in build on the server; begin itself only prepares
        // state and posts the chat line.
        srv.func_152344_a(FightModes::build);
        chat("\u00a76" + m.name + "\u00a7f \u2013 " + m.desc + " \u00a77(" + tr("Gegner: ", "Opponent: ") + TrainingPartner.PRESET.get() + ")");
    }

    // ---------------------------------------------------------------------------------------
    // Round building + score
    // ---------------------------------------------------------------------------------------

    /** Distance of each fighter's start position from the arena centre. */
    private static int startDist(int hx) { return Math.max(2, hx / 2); }

    /** Builds the arena, spawns the bot and starts the first round. */
    private static void build() {
        // Reads mode once into m, so a stop in between makes the method return before any block is
        // placed.
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        Mode m = mode;
        if (sp == null || m == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        // Saves the game mode and position before anything changes them, for stop to restore.
        previousMode = sp.field_71134_c.func_73081_b();
        backTo = new double[]{sp.field_70165_t, sp.field_70163_u, sp.field_70161_v};
        // The arena centre comes from TrainingWorld.zone, given the player's block column.
        int[] at = TrainingWorld.zone(new int[]{0, 480}, (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
        ax = at[0];
        az = at[1];
        // find a free height for the arena
        int y = TrainingDrills.freeHeight(w, ax - 24, az - 24, ax + 24, az + 24, 14, 10, (int) TrainingArena.HEIGHT.value());
        // If freeHeight returns zero or less, the arena falls back to the configured height,
        // capped at 200.
        ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
        // Removes every block in the reach cube before ARENA is reset, so leftovers from any
        // earlier arena are gone.
        clearBox(w, true);
        ARENA.clear();
        double scale = ARENA_SCALE.value();
        // For example, Flat Fight at scale 0.5 gives hx = hz = 7; Void Fight at 0.5 gives 3, which
        // is raised to 4.
        int hx = Math.max(4, (int) Math.round(m.hx * scale)), hz = Math.max(4, (int) Math.round(m.hz * scale));
        curHx = hx; curHz = hz; curReach = Math.max(hx, hz) + BORDER + 10;
        // Block Sumo builds a disc; the other modes build rectangles.
        boolean round = m == Mode.SUMO;
        IBlockState a = Blocks.field_150406_ce.func_176203_a(m.clayMeta);
        IBlockState b = Blocks.field_150406_ce.func_176203_a(0);
        IBlockState rim = Blocks.field_180397_cI.func_176203_a(2);
        IBlockState lantern = Blocks.field_180398_cJ.func_176223_P();
        IBlockState glass = Blocks.field_150399_cn.func_176203_a(0);
        // Outer half sizes include the rim, so hx 7 yields a 21-block-wide island.
        int ohx = hx + BORDER, ohz = hz + BORDER;
        for (int x = -ohx; x <= ohx; x++)
            for (int z = -ohz; z <= ohz; z++) {
                // The disc test adds 1 to smooth the circle's edge. For hx 7, the point (7, 1)
                // gives 50 ≤ 50 and is inside. Squares with an even x + z get state a and the
                // others get b; this works for negatives too, since (-1) & 1 is 1.
                boolean inner = round ? x * x + z * z <= hx * hx + 1 : Math.abs(x) <= hx && Math.abs(z) <= hz;
                boolean onIsland = round ? x * x + z * z <= ohx * ohx + 1 : Math.abs(x) <= ohx && Math.abs(z) <= ohz;
                if (onIsland) {
                    put(w, new BlockPos(ax + x, ay, az + z), inner
                            ? (((x + z) & 1) == 0 ? a : b) : rim);
                    // walled modes: rim plus two rows of glass along the inner border
                    if (inner && m.walled && (Math.abs(x) == hx || Math.abs(z) == hz)) {
                        put(w, new BlockPos(ax + x, ay + 1, az + z), rim);
                        put(w, new BlockPos(ax + x, ay + 2, az + z), glass);
                        put(w, new BlockPos(ax + x, ay + 3, az + z), glass);
                    }
                }
            }
        // lantern posts at the four border corners mark the arena readably
        int[][] corners = round
                ? new int[][]{{0, -ohz}, {ohx, 0}, {0, ohz}, {-ohx, 0}}
                : new int[][]{{-ohx, -ohz}, {ohx, -ohz}, {-ohx, ohz}, {ohx, ohz}};
        // Each post is a rim block with a lantern on top. Block Sumo's posts sit on the disc's
        // four axis points rather than on corners.
        for (int[] c : corners) {
            put(w, new BlockPos(ax + c[0], ay + 1, az + c[1]), rim);
            put(w, new BlockPos(ax + c[0], ay + 2, az + c[1]), lantern);
        }
        // Ground Fight: four pillars around the centre to strafe around
        if (m == Mode.GROUND) {
            // Pillars two blocks high stand at (±3, ±3) from the centre.
            for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) for (int uy = 1; uy <= 2; uy++)
                put(w, new BlockPos(ax + x, ay + uy, az + z), rim);
        }
        // Void Fight: gold in the centre to return to
        if (m == Mode.VOID) {
            // The 3 × 3 gold centre overwrites clay that is already recorded, so ARENA keeps the
            // same positions.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                put(w, new BlockPos(ax + x, ay, az + z), Blocks.field_150340_R.func_176223_P());
        }
        // floating rock underneath the arena
        List<BlockPos> float_ = new ArrayList<>(ARENA);
        FloatingRock.under(float_, 12, (p, s) -> put(w, p, s));

        sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
        int d = startDist(hx);
        // The bot appears at x + d facing yaw 90, opposite the player's later start at x - d.
        bot = FakePlayers.spawn(w, FakePlayers.profile("Gegner"),
                ax + d + 0.5, ay + 1, az + 0.5, 90.0f);
        // Inner floor bounds {minX, maxX, minZ, maxZ, floor y + 1}, with +1 on the maxima to cover
        // the far block's width. For example, ax 0 and hx 7 give -7 to 8.
        double[] area = {ax - hx, ax + hx + 1, az - hz, az + hz + 1, ay + 1};
        UUID id = player;
        // The player supplier looks the player up by UUID on every call, so the bot never keeps a
        // stale entity. The style is defensive for Stick Fight, counter for Flat Fight and
        // balanced otherwise.
        Runnable duelBrain = new PartnerBrain(bot, TrainingPartner.profile(), () -> {
            MinecraftServer s = MinecraftServer.func_71276_C();
            return s == null ? null : s.func_71203_ab().func_177451_a(id);
        }, area, false, m == Mode.STICK ? PartnerBrain.Style.DEFENSIVE
                : m == Mode.FLAT ? PartnerBrain.Style.COUNTER : PartnerBrain.Style.BALANCED,
                new Random());
        FakePlayer fighter = bot;
        // Wraps the duel brain so techniqueBrain decides every tick whether to run a setup
        // behaviour or the normal duel.
        bot.brain = () -> techniqueBrain(fighter, duelBrain);
        // Starts the first round; later rounds come from roundOver and retryRound.
        place(sp, bot);
    }

    /** Writes one real arena block and records it for replay-safe cleanup. */
    private static void put(WorldServer w, BlockPos p, IBlockState s) {
        // Recording every written position lets clearBox(false) keep the arena between rounds and
        // lets stop remove it all.
        w.func_180501_a(p, s, 2);
        ARENA.add(p);
    }

    /**
     * Scans a cube of radius max(curReach, 24) around the centre, from 16 below to 10 above the
     * floor. With all set, it removes every non-air block. Without it, it removes only blocks not
     * in ARENA, such as the player's wool from the last round. A reach of 27 means 55 × 55 × 27
     * positions are checked.
     */
    private static void clearBox(WorldServer w, boolean all) {
        // cover every area any mode might have built (headroom for the pillars/lanterns)
        int reach = Math.max(curReach, 24);
        for (int x = -reach; x <= reach; x++)
            for (int z = -reach; z <= reach; z++)
                for (int y = -16; y <= 10; y++) {
                    BlockPos p = new BlockPos(ax + x, ay + y, az + z);
                    if (all || !ARENA.contains(p))
                        if (!w.func_175623_d(p)) w.func_175698_g(p);
                }
    }

    /**
     * Gives the mode's weapon, armour and wool.
     */
    private static void kit(EntityPlayer p, Mode m) {
        // Stick Fight gets only a knockback stick, enchanted at the rounded STICK_KB level. Block
        // Sumo gets only wool. The other modes get a sword in slot 0 and the four items of set in
        // armour indices 0 to 3.
        p.field_71071_by.func_174888_l();
        switch (m) {
            case STICK -> {
                ItemStack stick = new ItemStack(Items.field_151055_y);
                stick.func_77966_a(Enchantment.field_180313_o,
                        (int) Math.round(STICK_KB.value()));
                p.field_71071_by.func_70299_a(0, stick);
            }
            case SUMO -> {}
            default -> {
                p.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151040_l));
                Item[] set = {
                        Items.field_151167_ab, Items.field_151165_aa,
                        Items.field_151023_V, Items.field_151020_U};
                for (int i = 0; i < 4; i++) p.field_71071_by.field_70460_b[i] = new ItemStack(set[i]);
            }
        }
        // wool modes get the full wool count, Void Fight half of it
        if (m.wool || m == Mode.VOID)
            p.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L,
                    m == Mode.VOID ? (int) Math.round(WOOL_COUNT.value()) / 2
                            : (int) Math.round(WOOL_COUNT.value()), 11));
        p.field_71071_by.field_70461_c = 0;
        p.field_71069_bz.func_75142_b();
    }

    /** Resets both fighters to their start positions for a new round. */
    private static void place(EntityPlayerMP sp, FakePlayer b) {
        Mode m = mode;
        if (m == null) return;
        clearBox((WorldServer) sp.field_70170_p, false);
        technique = new FightTechnique(m.ordinal());
        OWN_WOOL.clear();
        pendingHit = -1000L;
        lastSample = -1L;
        lateral = 0.0;
        // For example, a score of 2:1 gives 3 % 4 = 3, so the edge direction is (0, -1).
        targetEdge = (you + them) % 4;
        int d = startDist(curHx);
        // Both the player and the bot get the same kit, full health, food values and cleared
        // motion, so each round starts on equal terms.
        for (EntityPlayer p : new EntityPlayer[]{sp, b}) {
            kit(p, m);
            p.func_70606_j(p.func_110138_aP());
            p.field_70737_aN = 0;
            p.field_70172_ad = 0;
            p.func_71024_bL().func_75122_a(20, 20f);
            p.func_70066_B();
            p.field_70143_R = 0;
            // no motion carries over into the new round
            p.field_70179_y = 0.0;
            p.field_70181_x = 0.0;
            p.field_70159_w = 0.0;
        }
        // Until onTick sees the player standing in the arena, the bot brain and serverTick stay
        // idle.
        arrived = false;
        TrainingPlatforms.arrive(sp, ax - d + 0.5, ay + 1, az + 0.5, -90f, 5f);
        b.func_70634_a(ax + d + 0.5, ay + 1, az + 0.5);
        b.actions.stopAll();
        b.actions.look(90f, 0f);
        // In Void Fight the bot instead waits one block inside the outer rim row toward the target
        // edge. For example, edge 2 with curHz 6 puts it 8 blocks out on z.
        if (m == Mode.VOID) {
            double[] direction = edgeDirection();
            b.func_70634_a(ax + 0.5 + direction[0] * (curHx + BORDER - 1),
                    ay + 1, az + 0.5 + direction[1] * (curHz + BORDER - 1));
        }
        // Stick Fight repaints the outer row for this round's edge.
        if (m == Mode.STICK) markEdge((WorldServer) sp.field_70170_p);
    }

    /**
     * Maps the edge index to a unit vector: 0 is +x, 1 is -x, 2 is +z and 3 is -z.
     */
    private static double[] edgeDirection() {
        return targetEdge == 0 ? new double[]{1, 0} : targetEdge == 1 ? new double[]{-1, 0}
                : targetEdge == 2 ? new double[]{0, 1} : new double[]{0, -1};
    }

    /** Marks the target edge red so the knockback direction has a concrete target. */
    private static void markEdge(WorldServer w) {
        for (int x = -curHx - BORDER; x <= curHx + BORDER; x++)
            for (int z = -curHz - BORDER; z <= curHz + BORDER; z++) {
                BlockPos p = new BlockPos(ax + x, ay, az + z);
                if (!ARENA.contains(p)) continue;
                boolean marked = targetEdge == 0 ? x == curHx + BORDER : targetEdge == 1 ? x == -curHx - BORDER
                        : targetEdge == 2 ? z == curHz + BORDER : z == -curHz - BORDER;
                if (Math.abs(x) == curHx + BORDER || Math.abs(z) == curHz + BORDER)
                    w.func_180501_a(p, marked ? Blocks.field_150451_bX.func_176223_P()
                            : Blocks.field_180397_cI.func_176203_a(2), 2);
            }
    }

    /** Bot behaviour: technique setups first, otherwise normal duel play. */
    private static void techniqueBrain(FakePlayer b, Runnable duel) {
        FightTechnique t = technique;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP p = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        if (t == null || p == null || !arrived || resetPending) { b.actions.stopAll(); return; }
        long tick = b.field_70170_p.func_82737_E();
        // stand still for a few ticks after a directed hit so its knockback can be measured
        if (pendingHit >= 0 && tick - pendingHit <= 3) { b.actions.stopAll(); return; }
        if ((mode == Mode.SUMO && !t.blocked()) || (mode == Mode.VOID && t.directed() == 0)) {
            b.actions.stopAll();
            // only attack while the player is visible
            if (!b.func_70685_l(p)) return;
            b.actions.lookAt(p.field_70165_t, p.field_70163_u + p.func_70047_e(), p.field_70161_v);
            b.actions.attackBlocks = false;
            b.actions.forward = mode == Mode.SUMO ? 0.7f : 0.0f;
            b.actions.sprint = mode == Mode.SUMO;
            // Attack interval in ticks from the partner's cps: 8 cps gives round(2.5) = 3, 20 cps
            // gives 1 raised to 2, and 0 cps is treated as 1, giving 20.
            int interval = Math.max(2, (int) Math.round(20.0 / Math.max(1.0, TrainingPartner.profile().cps)));
            if (tick % interval == 0) b.actions.once(ActionPack.Type.ATTACK);
            return;
        }
        // Otherwise the regular duel runs. In Ground Fight, while the player is visible, the
        // strafe side flips every 24 ticks and is reversed while b.field_70123_F is set.
        duel.run();
        if (mode == Mode.GROUND && b.func_70685_l(p))
            b.actions.strafe = (tick / 24 % 2 == 0 ? 0.55f : -0.55f)
                    * (b.field_70123_F ? -1 : 1);
    }

    static boolean active() { return mode != null; }

    /** Tears down the fight and returns the player to the hub or the previous position. */
    public static void stop() {
        // A second call while nothing runs does nothing.
        if (mode == null) return;
        mode = null;
        MinecraftServer srv = server();
        // Without a server only mode is cleared; the arena and bot are left in place.
        if (srv == null) return;
        // The UUID is captured before the task runs, so a fight started in between does not
        // redirect the cleanup.
        UUID id = player;
        srv.func_152344_a(() -> {
            FakePlayer b = bot;
            bot = null;
            if (b != null) FakePlayers.remove(b);
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The arena stands in the player's world, where build() placed it.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            clearBox(w, true);
            ARENA.clear();
            if (sp != null) {
                if (previousMode != null) sp.func_71033_a(previousMode);
                sp.field_71071_by.func_174888_l();
                for (int i = 0; i < 4; i++) sp.field_71071_by.field_70460_b[i] = null;
                sp.field_71069_bz.func_75142_b();
                sp.func_70606_j(sp.func_110138_aP());
                sp.field_70143_R = 0;
                if (TrainingWorld.isTrainingWorld(w))
                    TrainingWorld.hub(sp);
                else if (backTo != null)
                    sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2],
                            sp.field_70177_z, 10f);
            }
            backTo = null;
            previousMode = null;
        });
    }

    // ---------------------------------------------------------------------------------------
    // Counting
    // ---------------------------------------------------------------------------------------

    /** Enforces reach, records technique hits and decides a round on lethal damage. */
    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        Mode m = mode;
        FakePlayer b = bot;
        if (m == null || b == null || e.entityLiving.field_70170_p.field_72995_K) return;
        boolean botHit = e.entityLiving == b;
        boolean playerHit = e.entityLiving.func_110124_au().equals(player);
        // Due to precedence, this returns when neither fighter was hurt, or the event was already
        // cancelled, or a reset is pending.
        if (!botHit && !playerHit || e.isCanceled() || resetPending) return;
        if (e.source.func_76364_f() instanceof EntityPlayerMP
                && e.source.func_76346_g() instanceof EntityPlayerMP
                && !TrainingContact.reachable((EntityPlayerMP) e.source.func_76346_g(),
                e.entityLiving, e.source.func_76346_g() == b
                        ? TrainingPartner.profile().reach : 3.0)) {
            e.setCanceled(true);
            return;
        }
        if (botHit && e.ammount > 0 && e.source.func_76346_g() instanceof EntityPlayerMP
                && e.source.func_76346_g() != b
                && e.source.func_76346_g().func_110124_au().equals(player)
                && e.source.func_76364_f() == e.source.func_76346_g())
            techniqueHit((EntityPlayerMP) e.source.func_76346_g(), b);
        // Fall damage and all damage in no-damage modes are cancelled only after the technique hit
        // has been recorded.
        if (e.source == DamageSource.field_76379_h || !m.damage) { e.setCanceled(true); return; }
        // A lethal hit is one where health minus the amount is not above zero; for example, health
        // 4 and amount 5 give -1.
        if (e.entityLiving.func_110143_aJ() - e.ammount > 0) return; // still standing
        e.setCanceled(true); // nobody dies: a lethal hit decides the round instead
        // A lethal hit on the bot means the player won the round.
        if (!resetPending) roundOver(botHit);
    }

    /** Cancels melee attacks beyond the attacker's reach. */
    @SubscribeEvent
    public void onMelee(AttackEntityEvent e) {
        // Skips client-side events, non-server attackers, and targets other than the bot or the
        // player. The same reach values as onHurt apply before any damage is calculated.
        if (mode == null || bot == null || e.entityPlayer.field_70170_p.field_72995_K
                || !(e.entityPlayer instanceof EntityPlayerMP) || e.target == null
                || e.target != bot
                        && !e.target.func_110124_au().equals(player)) return;
        double reach = e.entityPlayer == bot ? TrainingPartner.profile().reach
                : 3.0;
        if (!TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, reach))
            e.setCanceled(true);
    }

    /**
     * A bot win is counted at once. A player win counts only if the technique is ready and, in
     * Stick Fight, the bot went out over the red edge; otherwise the round is replayed without
     * changing the score.
     */
    private static void roundOver(boolean youWon) {
        if (resetPending || mode == null) return;
        FightTechnique proof = technique;
        // a won round only counts once the technique task is done
        if (youWon && proof != null) {
            if (mode == Mode.STICK && !fellTowardEdge(bot)) {
                proof.feedback = FightTechnique.Feedback.WRONG_EDGE;
                retryRound();
                return;
            }
            if (!proof.ready()) {
                // If the task can still complete, the method returns without resetting. The round
                // stays open, and a fall reported by serverTick calls roundOver again on the next
                // tick.
                if (proof.canFinishAfterFall() || pendingHit >= 0) return; // the task may still complete
                retryRound();
                return;
            }
        }
        // Set before anything else, so further hurt or fall events cannot score the same round
        // twice.
        resetPending = true;
        if (youWon) you++;
        else them++;
        // For example, with WIN_ROUNDS 3, a score of 3:1 ends the match and 2:1 does not.
        int y = you, t = them, win = (int) Math.round(WIN_ROUNDS.value());
        boolean end = y >= win || t >= win;
        // Score and result text are shown through mc.field_71456_v on the client; at match end the
        // chat summary is posted and stop is called from there.
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.field_71456_v.func_175178_a(null, null, 2, 30, 8);
            mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a7g" + y + " \u00a78: \u00a7h" + t), 2, 30, 8);
            mc.field_71456_v.func_175178_a(SignalText.nativeText(end ? y >= win ? "\u00a7g\u00a7l" + tr("Gewonnen!", "You win!")
                    : "\u00a7h\u00a7l" + tr("Verloren", "You lose")
                    : youWon ? "\u00a7g" + tr("Runde gewonnen", "Round won") : "\u00a7h" + tr("Runde verloren", "Round lost")), null, 2, 30, 8);
            if (end) {
                Mode m = mode;
                chat((y >= win ? "\u00a7g" + tr("Gewonnen ", "Won ") : "\u00a7h" + tr("Verloren ", "Lost ")) + y + ":" + t
                        + " \u00a77(" + (m == null ? "" : m.name) + ", " + TrainingPartner.PRESET.get() + ")");
                // Reports y - t + win, so a 3:1 win with win 3 reports 5 and a 1:3 loss reports 1.
                if (m != null) TrainingDrills.reportExternal("fighttech" + m.ordinal(), y - t + win, false);
                stop();
            }
        });
        // At match end no new round is placed; stop does the teardown instead.
        if (end) return;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // The next round is placed on the server, and only then is resetPending cleared to open
        // scoring again.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
            FakePlayer b = bot;
            if (sp != null && b != null) place(sp, b);
            resetPending = false;
        });
    }

    /** Restores the identical start without appending a defeat to the visible round score. */
    private static void retryRound() {
        if (resetPending) return;
        resetPending = true;
        FightTechnique t = technique;
        retryFeedback = t == null ? FightTechnique.Feedback.NONE : t.feedback;
        if (retryFeedback == FightTechnique.Feedback.NONE) retryFeedback = mode == Mode.FLAT
                ? FightTechnique.Feedback.SPRINT_RESET : mode == Mode.GROUND ? FightTechnique.Feedback.STRAFE
                : mode == Mode.VOID ? FightTechnique.Feedback.SAFE_SIDE
                : mode == Mode.STICK ? FightTechnique.Feedback.DIRECTION
                : FightTechnique.Feedback.BLOCK_STOP;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        retryUntil = srv.func_71218_a(0).func_82737_E() + 80L;
        srv.func_152344_a(() -> {
            EntityPlayerMP p = srv.func_71203_ab().func_177451_a(player);
            if (mode != null && p != null && bot != null) place(p, bot);
            resetPending = false;
        });
    }

    /**
     * Casts a ray 3.2 blocks from the player's eye along the look vector against the bot's box
     * grown by 0.1 on each side. The bot must also be visible to the player.
     */
    private static boolean aimed(EntityPlayer p, FakePlayer b) {
        Vec3 eye = p.func_174824_e(1.0f);
        Vec3 end = eye.func_72441_c(p.func_70040_Z().field_72450_a * 3.2, p.func_70040_Z().field_72448_b * 3.2,
                p.func_70040_Z().field_72449_c * 3.2);
        return p.func_70685_l(b) && b.func_174813_aQ().func_72314_b(0.1, 0.1, 0.1).func_72327_a(eye, end) != null;
    }

    /**
     * True when the player is at least 1.5 blocks inside the outer edge on both axes; with curHx
     * 6, |dx| must be at most 7.5.
     */
    private static boolean interior(EntityPlayer p) {
        return Math.abs(p.field_70165_t - ax - 0.5) <= curHx + BORDER - 1.5
                && Math.abs(p.field_70161_v - az - 0.5) <= curHz + BORDER - 1.5;
    }

    /**
     * True when either axis offset reaches 2 blocks short of the outer edge; with curHx 6 that is
     * |dx| ≥ 7.
     */
    private static boolean nearEdge(EntityPlayer p) {
        return Math.abs(p.field_70165_t - ax - 0.5) >= curHx + BORDER - 2
                || Math.abs(p.field_70161_v - az - 0.5) >= curHz + BORDER - 2;
    }
    /** Stick Fight counts the red edge, not gravity alone, as the intended win condition. */
    private static boolean fellTowardEdge(EntityPlayer b) {
        if (b == null) return false;
        double[] d = edgeDirection();
        double outward = (b.field_70165_t - ax - 0.5) * d[0] + (b.field_70161_v - az - 0.5) * d[1];
        return outward >= (d[0] == 0 ? curHz : curHx) + BORDER - 0.4;
    }

    /** Maps one authoritative hit into the reusable technical checklist. */
    private static void techniqueHit(EntityPlayerMP p, FakePlayer b) {
        FightTechnique t = technique;
        if (t == null || !aimed(p, b)) return;
        long tick = p.field_70170_p.func_82737_E();
        if (mode == Mode.FLAT) t.flatHit(tick, p.func_70032_d(b), p.field_70122_E, p.func_70051_ag());
        else if (mode == Mode.GROUND && p.field_70122_E && p.field_70737_aN == 0)
            t.strafeHit(tick, lateral);
        else if (mode == Mode.VOID || mode == Mode.STICK) {
            // a directed hit is confirmed later once the bot actually moves that way
            double dx = b.field_70165_t - p.field_70165_t, dz = b.field_70161_v - p.field_70161_v, length = Math.hypot(dx, dz);
            // Hits from almost the same position have no usable direction and are ignored.
            if (length < 0.01) return;
            dx /= length;
            dz /= length;
            boolean valid;
            if (mode == Mode.STICK) {
                double[] edge = edgeDirection();
                // The unit hit direction must point within about 32 degrees of the target edge
                // (dot product above 0.85).
                valid = dx * edge[0] + dz * edge[1] > 0.85;
                if (!valid) t.feedback = FightTechnique.Feedback.DIRECTION;
            } else {
                double bx = b.field_70165_t - ax - 0.5, bz = b.field_70161_v - az - 0.5, norm = Math.hypot(bx, bz);
                // The player must be inside, the bot near the edge, and the hit within about 41
                // degrees of the bot's outward radius (cosine above 0.75).
                valid = interior(p) && nearEdge(b) && norm > 0.1
                        && (dx * bx + dz * bz) / norm > 0.75;
                if (!valid) t.feedback = FightTechnique.Feedback.SAFE_SIDE;
            }
            if (valid) {
                pendingHit = tick;
                hitX = b.field_70165_t;
                hitZ = b.field_70161_v;
                hitDx = dx;
                hitDz = dz;
            }
        } else if (mode == Mode.SUMO && t.blocked())
            if (Math.abs((p.field_70165_t - stopX) * -stopDz + (p.field_70161_v - stopZ) * stopDx) >= 0.7)
                t.flankHit();
    }

    /**
     * Samples the player once per server tick at phase END, only while a round is live and the
     * player shares the bot's world. Nothing is sampled when Minecraft.func_147113_T() returns
     * true.
     */
    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || mode == null || resetPending || !arrived || bot == null)
            return;
        MinecraftServer srv =
                MinecraftServer.func_71276_C();
        EntityPlayerMP p = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        if (p == null || p.field_70170_p != bot.field_70170_p
                || Minecraft.func_71410_x().func_147113_T()) return;
        FightTechnique t = technique;
        if (t == null) return;
        long tick = p.field_70170_p.func_82737_E();
        if (tick == lastSample) return;
        double mx = p.field_70165_t - lastX, mz = p.field_70161_v - lastZ, travel = Math.hypot(mx, mz);
        // skipped ticks and teleports don't count as movement
        boolean ordinary = lastSample == tick - 1 && travel < 0.8;
        lastSample = tick;
        lastX = p.field_70165_t;
        lastZ = p.field_70161_v;
        double dx = bot.field_70165_t - p.field_70165_t, dz = bot.field_70161_v - p.field_70161_v, distance = Math.hypot(dx, dz);
        // Signed sideways movement per tick, perpendicular to the line to the bot. With the bot 3
        // blocks along +x and a step of 0.1 along z, (0 - 0.1 × 3) / 3 gives -0.1.
        lateral = ordinary && distance > 0.1 ? (mx * dz - mz * dx) / distance : 0.0;
        t.sprintSample(tick, p.field_70122_E, p.func_70051_ag(), ordinary ? travel : 1.0);
        // tracking counts while grounded, not hurt, strafing and aiming at the bot
        t.track(tick, p.field_70122_E && p.field_70737_aN == 0
                && Math.abs(lateral) >= 0.04 && aimed(p, bot));
        // A directed hit is confirmed once the bot has moved more than 0.06 along the hit
        // direction. If more than 8 ticks pass without that, the hit expires with direction
        // feedback.
        if (pendingHit >= 0 && tick > pendingHit) {
            if ((bot.field_70165_t - hitX) * hitDx + (bot.field_70161_v - hitZ) * hitDz > 0.06) {
                t.directedHit(pendingHit);
                pendingHit = -1000L;
            } else if (tick - pendingHit > 8) {
                pendingHit = -1000L;
                t.feedback = FightTechnique.Feedback.DIRECTION;
            }
        }
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v);
        // Counts as a centre sample when the player is grounded within 1.4 blocks of the centre on
        // a gold block.
        t.centreSample(tick, p.field_70122_E && Math.abs(p.field_70165_t - ax - 0.5) < 1.4
                && Math.abs(p.field_70161_v - az - 0.5) < 1.4
                && p.field_70170_p.func_180495_p(foot).func_177230_c() == Blocks.field_150340_R);
        // Outside Block Sumo, a fall more than 6 below the floor ends the round, with the player's
        // fall checked first.
        if (mode != Mode.SUMO) { if (p.field_70163_u < ay - 6) roundOver(false); else if (bot.field_70163_u < ay - 6) roundOver(true); return; }
        // The block must actually stop something that was travelling toward it.
        if (!t.blocked() && bot.field_70123_F && bot.actions.forward > 0.1) {
            MovingObjectPosition hit = p.field_70170_p.func_72933_a(
                    new Vec3(bot.field_70165_t, bot.field_70163_u + 0.3, bot.field_70161_v),
                    new Vec3(p.field_70165_t, p.field_70163_u + 0.3, p.field_70161_v));
            if (hit != null && OWN_WOOL.contains(hit.func_178782_a()) && bot.func_174831_c(
                    hit.func_178782_a()) < 3.0) {
                stopX = p.field_70165_t; stopZ = p.field_70161_v;
                // The 0.01 minimum avoids dividing by zero when the bot and player overlap.
                double n = Math.max(0.01, Math.hypot(p.field_70165_t - bot.field_70165_t, p.field_70161_v - bot.field_70161_v));
                stopDx = (p.field_70165_t - bot.field_70165_t) / n; stopDz = (p.field_70161_v - bot.field_70161_v) / n;
                t.blockStop();
            }
        }
        // Falling beside the arena opens a clutch window.
        if (!p.field_70122_E && p.field_70181_x <= 0.05 && p.field_70163_u <= ay + 1.25
                && !ARENA.contains(new BlockPos(p.field_70165_t, ay, p.field_70161_v))) t.airborne(tick);
        // Standing on own wool no lower than one block below the floor counts as a rescue sample.
        t.rescueSample(tick, p.field_70122_E && p.field_70163_u >= ay - 1 && OWN_WOOL.contains(foot)
                && p.field_70170_p.func_180495_p(foot).func_177230_c() == Blocks.field_150325_L);
        if (p.field_70163_u < ay - 6) roundOver(false);
        else if (bot.field_70163_u < ay - 6) roundOver(true);
    }

    /**
     * Runs at lowest priority and skips events that are already cancelled. Placement is limited to
     * curReach - 2 around the centre and from 2 below to 3 above the floor; with curReach 27 that
     * is 25 blocks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void placement(BlockEvent.PlaceEvent event) {
        if (mode == null || event.world.field_72995_K || !event.player.func_110124_au().equals(player)
                || event.isCanceled() || resetPending) return;
        // building is only allowed in and around the arena
        if (Math.abs(event.pos.func_177958_n() - ax) > curReach - 2
                || Math.abs(event.pos.func_177952_p() - az) > curReach - 2
                || event.pos.func_177956_o() < ay - 2 || event.pos.func_177956_o() > ay + 3) {
            event.setCanceled(true);
            return;
        }
        // Only new wool positions go on; a duplicate position makes OWN_WOOL.add return false.
        if (event.placedBlock.func_177230_c() != Blocks.field_150325_L || !OWN_WOOL.add(event.pos)) return;
        EntityPlayer p = event.player;
        FightTechnique t = technique;
        // Only wool placed into air under a player falling beside the arena after a flank counts as a clutch.
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v);
        if (mode == Mode.SUMO && t != null && t.flanked() && !p.field_70122_E && p.field_70181_x <= 0.05
                && p.field_70163_u <= ay + 1.25
                && !ARENA.contains(new BlockPos(event.pos.func_177958_n(), ay, event.pos.func_177952_p()))
                && (foot.equals(event.pos) || foot.func_177977_b().equals(event.pos))
                && event.blockSnapshot.getReplacedBlock().func_177230_c() == Blocks.field_150350_a) {
            // Marks the clutch window at this tick before recording the rescue block.
            t.airborne(p.field_70170_p.func_82737_E());
            t.rescueBlock();
        }
    }

    /**
     * Only blocks broken by the fighting player are handled.
     */
    @SubscribeEvent
    public void breaking(BlockEvent.BreakEvent event) {
        if (mode == null || event.world.field_72995_K || !event.getPlayer().func_110124_au().equals(player)) return;
        // Arena blocks are protected; anything else broken is no longer own wool.
        if (ARENA.contains(event.pos)) event.setCanceled(true);
        else OWN_WOOL.remove(event.pos);
    }

    // ---------------------------------------------------------------------------------------
    // Client tick: stop key and arrival check
    // ---------------------------------------------------------------------------------------
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        Mode m = mode;
        if (e.phase != TickEvent.Phase.END || m == null) return;
        MinecraftServer srv = server();
        if (mc.field_71439_g == null || srv == null) { mode = null; return; }
        int key = TrainingDrills.STOP_KEY.key();
        // The stop key works only while mc.field_71462_r is null.
        if (key > 0 && Keyboard.isKeyDown(key) && mc.field_71462_r == null) {
            chat("\u00a77" + tr("Kampf beendet.", "Fight ended.")); stop(); return;
        }
        FakePlayer b = bot;
        // the round starts once the player has reached the arena
        if (!arrived) {
            // The player counts as arrived when within curHx + 1 and curHz + 1 of the centre and
            // within 1.5 of standing height; with curHx 7 that means |dx| < 8.
            arrived = Math.abs(mc.field_71439_g.field_70165_t - (ax + 0.5)) < curHx + 1
                    && Math.abs(mc.field_71439_g.field_70161_v - (az + 0.5)) < curHz + 1
                    && Math.abs(mc.field_71439_g.field_70163_u - (ay + 1)) < 1.5;
            return;
        }
    }

    /**
     * Objective fights take precedence. Otherwise the lines are title, score, lesson progress and
     * one hint. No hint is shown once the technique is ready; the retry hint is shown during its
     * window, and the live feedback after that.
     */
    private static List<String> hudLines() {
        Mode m = mode;
        List<String> l = new ArrayList<>();
        if (ObjectiveFights.running()) return ObjectiveFights.hudLines();
        if (m != null) {
            l.add("\u00a7l\u00a76" + m.name + " \u00a78\u00b7 \u00a77" + TrainingPartner.PRESET.get());
            l.add("\u00a7g" + tr("Du ", "You ") + you + " \u00a78: \u00a7h" + them + " Bot");
            FightTechnique t = technique;
            if (t != null) {
                l.add("\u00a7f" + lesson(t));
                FightTechnique.Feedback feedback = t.ready() ? FightTechnique.Feedback.NONE
                        : mcTick() < retryUntil ? retryFeedback : t.feedback;
                if (feedback != FightTechnique.Feedback.NONE)
                    l.add("\u00a7e" + feedback(feedback));
                if (t.ready()) l.add("\u00a7a" + tr("Technik geschafft \u00b7 gewinne die Runde",
                        "Technique complete \u00b7 win the round"));
            }
        }
        return l;
    }

    /**
     * Gives, for example, "Void Fight 2:1", or "- 0:0" when idle.
     */
    static String debugState() { return (mode == null ? "-" : mode.name) + " " + you + ":" + them; }

    static FakePlayer debugBot() { return bot; }

    static FightTechnique technique() { return technique; }

    /**
     * Returns 0 without a client world, so the retry window counts as passed.
     */
    private static long mcTick() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71441_e == null ? 0 : mc.field_71441_e.func_82737_E();
    }

    /**
     * Cases follow the enum order: 0 is Flat, 1 Ground, 2 Void, 3 Stick, and default is Block
     * Sumo. Sprint resets are capped at 1 for display.
     */
    private static String lesson(FightTechnique t) {
        switch (t.mode) {
            case 0 -> {
                return tr("Abstandtreffer ", "Spaced hits ") + t.spaced() + "/3 \u00b7 " + tr("Sprintreset ", "Sprint reset ") + Math.min(1, t.resets()) + "/1";
            }
            case 1 -> {
                return tr("Links/rechts ", "Left/right ") + (t.left() ? 1 : 0) + "/" + (t.right() ? 1 : 0) + " \u00b7 "
                        + tr("Ziel verfolgen ", "Track aim ") + t.tracking() + "/12";
            }
            case 2 -> {
                return tr("Sicherer Kantentreffer ", "Safe edge hit ") + t.directed() + "/1 \u00b7 " + tr("Mitte ", "Centre ") + (t.returned() ? 1 : 0) + "/1";
            }
            case 3 -> {
                return tr("Zur roten Kante: gerichtete Treffer ", "Toward red edge: directed hits ") + t.directed() + "/2";
            }
            default -> {
                return tr("Block-Stopp ", "Block stop ") + (t.blocked() ? 1 : 0) + " \u00b7 " + tr("Flanke ", "Flank ") + (t.flanked() ? 1 : 0) + " \u00b7 Clutch " + (t.rescued() ? 1 : 0);
            }
        }
    }

    /**
     * Any value without its own case, including the Block Sumo default set by retryRound, shows
     * the wool-placement hint.
     */
    private static String feedback(FightTechnique.Feedback f) {
        return switch (f) {
            case SPACING -> tr("Boden halten \u00b7 aus 2,2\u20133 Bl\u00f6cken treffen", "Stay grounded \u00b7 hit from 2.2\u20133 blocks");
            case SPRINT_RESET -> tr("Zwischen Treffern kurz abbremsen, dann neu sprinten", "Briefly slow down between hits, then sprint again");
            case STRAFE -> tr("Seitlich bewegen \u00b7 links und rechts treffen", "Move sideways \u00b7 hit from both directions");
            case TRACK -> tr("Beim Seitw\u00e4rtslaufen den Gegner im Fadenkreuz halten", "Keep the opponent under your crosshair while strafing");
            case SAFE_SIDE -> tr("Vom sicheren Innenraum nach au\u00dfen schlagen", "Strike outward from the safe inner side");
            case CENTRE -> tr("Jetzt auf Gold zur Mitte zur\u00fcck und sicher stehen", "Return to central gold and stand safely");
            case DIRECTION -> tr("R\u00fccksto\u00df zur markierten roten Kante ausrichten", "Aim knockback toward the marked red edge");
            case WRONG_EDGE -> tr("Falsche Kante \u00b7 richte den n\u00e4chsten Versuch auf Rot", "Wrong edge \u00b7 direct your next attempt toward red");
            case FLANK -> tr("Seitlich um deinen Stoppblock herum und treffen", "Move around your stop block and land a flank hit");
            case CLUTCH -> tr("Einen Sturz mit eigener Wolle abfangen und sicher landen", "Catch a fall with your own wool and land safely");
            default -> tr("Setze Wolle in den Laufweg des anst\u00fcrmenden Bots", "Place wool in the approaching bot's path");
        };
    }
}
