/*
 * Runs objective fights between the local player and one fake-player bot on the integrated server,
 * scoring rounds until a per-mode win count is reached and supplying lines for a HUD. begin()
 * resets the score and schedules build() on the server thread, which picks the arena anchor,
 * spawns the bot with a Brain and calls newRound(). newRound() clears the fight box, places a
 * fresh template recorded in ARENA and sends both fighters to their spawns. Forge handlers then
 * apply each mode's rules for ticks, damage, deaths, breaking and placing, and roundOver() or
 * finishClipFight() scores, then either rebuilds or calls stop(). Static volatile fields are
 * shared between client and server threads, and resetPending holds scoring off while a rebuild or
 * the match end is queued.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Objective fights against a fake-player bot with a first-to-N score and a HUD:
 * Bow Fight, Pearl Fight, Bed Bridge Fight, Bed Rush, Resource Collect, Emerald Rush
 * and Block Fight. Emerald Rush and Block Fight run in the training world.
 */
public final class ObjectiveFights {

    /**
     * Each constant holds a display name, the German description shown in chat by begin(), and the
     * base number of rounds to win, which win() scales.
     */
    enum Mode {
        BOW("Bow Fight", "Zwei Plattformen, Bogen mit Schlag I \u2013 Wolle verschwindet nach 3 s", 3),
        PEARL("Pearl Fight", "R\u00fccksto\u00df-Stock und 3 Perlen \u00fcber dem Void \u2013 mit der Perle zur\u00fcck", 3),
        BEDBRIDGE("Bed Bridge Fight", "Zwei Inseln mit Bett und Br\u00fccke \u2013 erst das Bett, dann der finale Kill", 2),
        BEDRUSH("Bed Rush", "Zwei Inseln mit Bett \u2013 wer zuerst ein Bett abbaut, gewinnt die Runde", 3),
        RESOURCE("Resource Collect", "Eisen-Generatoren in der Arena \u2013 wer zuerst 32 Eisen hat", 1),
        EMERALD("Emerald Rush", "Smaragde sichern, Leben aufladen und den gegnerischen Lebenskern zerst\u00f6ren", 1),
        /**
         * Block Fight ends through BLOCK_GOAL sword hits in onHurt, not through its round count.
         */
        BLOCK("Block Fight", "Baue Deckung, flankiere und lande zuerst 50 Schwerttreffer", 1);

        final String name;
        final String desc;
        final int win;

        Mode(String name, String desc, int win) {
            this.name = name;
            this.desc = desc;
            this.win = win;
        }
    }

    /**
     * Drives the bot's aim jitter, draw timing, strafing and repair chance.
     */
    private static final Random RNG = new Random();

    /**
     * Non-null while a fight runs; every handler reads it first and returns when it is null, so
     * clearing it in stop() or onTick stops all fight logic at once.
     */
    private static volatile Mode mode;
    /**
     * Set in build() from the chosen zone and free height; every arena block, spawn point, bound
     * and pad check is an offset from these three values.
     */
    private static volatile int ax, ay, az; // arena anchor: island centre
    /**
     * The fighting player's UUID; the entity is looked up from the server's player list on each
     * use, so the current instance is found again after a respawn.
     */
    private static volatile UUID player;
    /**
     * Game mode the player had before build() switched to survival; stop() restores it.
     */
    private static WorldSettings.GameType previousMode;
    /**
     * Position recorded in build() before the fight, used by stop() to send the player back
     * outside the training world.
     */
    private static volatile double[] backTo;

    /**
     * Scales the base count and never goes below 1; for example BOW's 3 with scale 1.5 gives
     * round(4.5) = 5, and scale 0.1 gives round(0.3) = 0, lifted to 1.
     */
    private static int win(Mode m) {
        return Math.max(1, (int) Math.round(m.win * FightModes.OBJ_WIN_SCALE.value()));
    }

    /** Iron goal per Resource-Collect round. */
    private static int ironGoal() {
        // Rounds the configured goal to the nearest whole number of iron.
        return (int) Math.round(FightModes.IRON_GOAL.value());
    }

    /** The arena template – rebuilt every round. */
    private static final Set<BlockPos> ARENA = new HashSet<>();

    /**
     * Spawned in build() and cleared on the server thread inside stop(); handlers read it into a
     * local before use.
     */
    private static volatile FakePlayer bot;
    /**
     * Rounds won by the player, or sword hits landed in Block Fight; reset to 0 in begin().
     */
    private static volatile int you;
    private static volatile int them;
    /**
     * Set by roundOver() and finishClipFight() and cleared by the server task after newRound();
     * while set, the tick, hurt, death, break and place handlers skip or cancel, so one outcome
     * cannot be scored twice.
     */
    private static volatile boolean resetPending;
    /**
     * Client-side flag: void-fall checks in onTick only start once the player is seen at the
     * arena, so a position read before the teleport lands is not taken as a fall.
     */
    private static volatile boolean arrived;

    /** Bed positions [yours, bot's] and their alive flags. */
    private static volatile BlockPos[] beds = new BlockPos[2];
    /**
     * Index 0 is the player's bed and 1 the bot's; both are set true in newRound() and flipped
     * false by the server tick when the foot block stops being a bed.
     */
    private static final boolean[] BED_ALIVE = new boolean[2];

    /** Bow Fight wool: placement time per block – removed after 3 s. */
    private static final Map<BlockPos, Long> WOOL = new HashMap<>();

    /**
     * Incremented for each wool block repairBed() puts back; nothing shown resets it.
     */
    static int nRepair;

    /** Wool positions around the bot's bed that it may repair. */
    private static final List<BlockPos> BOT_BED_LAYER = new ArrayList<>();

    /** Resource Collect generator ticks. */
    private static long genTick;

    /** Block Fight: first to this many hits wins. */
    private static final int BLOCK_GOAL = 50;
    private static final int BLOCK_RADIUS = 10;
    private static final int EMERALD_SPAWN = 14;
    /**
     * The bank pad sits this far from the centre, at +17 for the bot and -17 for the player,
     * matching the pads buildEmeraldArena() places.
     */
    private static final int EMERALD_BANK = 17;
    /**
     * Cores stand one block above the floor at ±20; the bot attacks the one at -20 and the
     * player's target is at +20.
     */
    private static final int EMERALD_CORE = 20;

    /**
     * Match state created anew by newRound() in Emerald Rush and cleared by stop() and onTick.
     */
    private static volatile EmeraldRush emerald;

    /**
     * Picks the English text when the language setting is English, otherwise the German one.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    static boolean running() {
        return mode != null;
    }

    /**
     * True while Emerald Rush or Block Fight runs, the fights that use the break, place and death
     * rules below.
     */
    static boolean clipFightActive() {
        return clipFight(mode);
    }

    /** Emerald Rush and Block Fight need the training world. */
    private static boolean clipFight(Mode m) {
        return m == Mode.EMERALD || m == Mode.BLOCK;
    }

    /**
     * Returns the integrated server only in single player; otherwise null, which makes begin() and
     * stop() give up.
     */
    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    /**
     * Prefixes the message with the fight tag and drops it when no client player exists.
     */
    private static void chat(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("\u00a76[Kampf] \u00a7f" + m));
    }

    /**
     * Entry point from the menu: a clip fight outside the training world opens that world first
     * and runs begin() on arrival; anything else runs begin() through the camp's world check.
     */
    static void start(Mode m) {
        // Clip fights open the training world first and build on arrival.
        if (clipFight(m) && !TrainingWorld.active()) {
            TrainingWorld.open(() -> begin(m));
        } else {
            TrainingCamp.inWorld(() -> begin(m));
        }
    }

    static void begin(Mode m) {
        // Checked again here because begin() can also be reached from the camp path: a clip fight
        // needs the training world open and idle, otherwise it is refused.
        if (clipFight(m) && (!TrainingWorld.active() || TrainingWorld.busy())) {
            chat(tr("Beende zuerst das laufende Training.",
                    "Finish the current training session first."));
            return;
        }
        HotbarMemory.module("of" + m.ordinal());
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        // Closes the open screen before the server and player checks.
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) return;
        // Stops the other bot, free-fight modes and any running objective fight before the new
        // state is written, so the old fight's cleanup is scheduled ahead of build().
        if (TrainingPartner.running()) TrainingPartner.stop();   // one bot at a time
        FightModes.stop();
        if (mode != null) stop();
        player = mc.field_71439_g.func_110124_au();
        mode = m;
        you = 0;
        them = 0;
        resetPending = false;
        // The arena is built on the server thread because it edits the world and spawns the bot.
        srv.func_152344_a(ObjectiveFights::build);
        chat("\u00a76" + m.name + "\u00a7f \u2013 " + m.desc + " \u00a77(" + tr("Gegner: ", "Opponent: ") + TrainingPartner.PRESET.get() + ")");
    }

    /** Server thread: pick the arena spot, spawn the bot and start the first round. */
    private static void build() {
        // Looks up the player fresh from the server's list, since build() runs later on the server
        // thread.
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        Mode m = mode;
        // If the player has left or the fight was stopped before this task ran, nothing is built.
        if (sp == null || m == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        // Game mode and position are saved before the switch to survival, so stop() can restore
        // them.
        previousMode = sp.field_71134_c.func_73081_b();
        backTo = new double[]{sp.field_70165_t, sp.field_70163_u, sp.field_70161_v};
        // clip fights get their own zone
        int[] at = TrainingWorld.zone(clipFight(m) ? new int[]{-640, m == Mode.BLOCK ? 800 : 480}
                : new int[]{-320, 480}, (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
        // The zone call picks the anchor from the player's block position, with a separate base
        // for clip fights and another for Block Fight.
        ax = at[0]; az = at[1];
        // Searches the area ±22 x and ±12 z around the anchor for free height; a result of 0 or
        // less falls back to the configured arena height, capped at 200.
        int y = TrainingDrills.freeHeight(w, ax - 22, az - 12, ax + 22, az + 12, 14, 10,
                (int) TrainingArena.HEIGHT.value());
        // Example: freeHeight 0 with a configured height 250 gives ay = 200.
        ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());

        sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
        // The bot is spawned beside the centre facing 90; newRound() then moves it to the mode's
        // spawn point.
        bot = FakePlayers.spawn(w, FakePlayers.profile("Gegner"), ax + 10.5, ay + 1, az + 0.5, 90f);
        UUID id = player;
        // The melee brain gets the preset profile, a supplier that looks the player up on each
        // call, the movement bounds from meleeArea(), and a flag that is true only in Block Fight.
        PartnerBrain melee = new PartnerBrain(bot, TrainingPartner.profile(),
                () -> { MinecraftServer s = MinecraftServer.func_71276_C();
                    return s == null ? null : s.func_71203_ab().func_177451_a(id); },
                meleeArea(m), m == Mode.BLOCK);
        // Brain runs the per-mode behaviour and hands over to the melee brain where a mode needs
        // plain fighting.
        bot.brain = new Brain(bot, melee);
        newRound(sp);
    }

    /** Movement bounds for the melee brain: x min/max, z min/max, floor y. */
    private static double[] meleeArea(Mode m) {
        // Bounds follow each arena's footprint plus one block, because a block at ax + 5 spans up
        // to ax + 6; the Pearl platform from -5 to 5 thus gives x from ax - 5 to ax + 6.
        switch (m) {
            case PEARL: return new double[]{ax - 5, ax + 6, az - 5, az + 6, ay + 1};
            case RESOURCE: return new double[]{ax - 9, ax + 10, az - 9, az + 10, ay + 1};
            case EMERALD: return new double[]{ax - 22, ax + 23, az - 5, az + 6, ay + 1};
            case BLOCK: return new double[]{ax - 10, ax + 10 + 1, az - 10, az + 10 + 1, ay + 1};
            // Bow and both bed modes share a long, narrow strip: x from ax - 16 to ax + 17 and z
            // from az - 3 to az + 4.
            default: return new double[]{ax - 16, ax + 17, az - 3, az + 4, ay + 1};
        }
    }

    /** Builds the fresh arena template and moves both fighters to their spawns. */
    private static void newRound(EntityPlayerMP sp) {
        // Reads mode and bot once; a fight stopped in the meantime builds nothing.
        Mode m = mode;
        FakePlayer b = bot;
        if (m == null || b == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;

        // tear down the previous round
        clearBox(w, true);
        ARENA.clear();
        WOOL.clear();
        BOT_BED_LAYER.clear();

        // Two metadata variants of one block form the checkerboard floors: even x + z takes f1,
        // odd takes f2, so x = 1, z = 0 gets f2.
        IBlockState f1 = Blocks.field_150406_ce.func_176203_a(0);
        IBlockState f2 = Blocks.field_150406_ce.func_176203_a(8);
        switch (m) {
            case PEARL: {
                for (int x = -5; x <= 5; x++)
                    for (int z = -5; z <= 5; z++)
                        put(w, new BlockPos(ax + x, ay, az + z), ((x + z) & 1) == 0 ? f1 : f2);
                break;
            }
            case RESOURCE: {
                // floor with a two-high wall ring, iron generators and one bank block per side
                for (int x = -9; x <= 9; x++)
                    for (int z = -9; z <= 9; z++) {
                        put(w, new BlockPos(ax + x, ay, az + z), ((x + z) & 1) == 0 ? f1 : f2);
                        // Outer rows at |x| = 9 or |z| = 9 get a wall two blocks high on top of
                        // the floor.
                        if (Math.abs(x) == 9 || Math.abs(z) == 9) {
                            put(w, new BlockPos(ax + x, ay + 1, az + z), Blocks.field_150417_aV.func_176223_P());
                            put(w, new BlockPos(ax + x, ay + 2, az + z), Blocks.field_150417_aV.func_176223_P());
                        }
                    }
                // Generator blocks replace the floor at the five GENS offsets; the server tick
                // drops iron above them.
                for (int[] g : GENS) put(w, new BlockPos(ax + g[0], ay, az + g[1]), Blocks.field_150339_S.func_176223_P());
                // Bank blocks at ax - 4 for the player and ax + 4 for the bot; banked() checks for
                // this block at exactly these positions.
                put(w, new BlockPos(ax - 4, ay, az), Blocks.field_150475_bE.func_176223_P());
                put(w, new BlockPos(ax + 4, ay, az), Blocks.field_150475_bE.func_176223_P());
                break;
            }
            case EMERALD: {
                // A new EmeraldRush per round resets lives, carried and deposited emeralds.
                emerald = new EmeraldRush();
                buildEmeraldArena(w);
                break;
            }
            case BLOCK: {
                buildBlockArena(w);
                break;
            }
            case BOW: {
                // Two 5×5 platforms centred at ax - 10 and ax + 10 with empty space between them.
                for (int side = -1; side <= 1; side += 2)
                    for (int x = -2; x <= 2; x++)
                        for (int z = -2; z <= 2; z++)
                            put(w, new BlockPos(ax + side * 10 + x, ay, az + z), ((x + z) & 1) == 0 ? f1 : f2);
                break;
            }
            case BEDBRIDGE:
            case BEDRUSH: {
                // bed islands at x ±13, beds facing each other
                for (int side = -1; side <= 1; side += 2) {
                    IBlockState isle = side < 0
                            ? Blocks.field_150406_ce.func_176203_a(11) // blue: you
                            : Blocks.field_150406_ce.func_176203_a(14); // red: bot
                    for (int x = -3; x <= 3; x++)
                        for (int z = -3; z <= 3; z++)
                            put(w, new BlockPos(ax + side * 13 + x, ay, az + z), isle);
                    // foot at the island's outer edge, head towards the middle
                    EnumFacing f = side < 0 ? EnumFacing.EAST : EnumFacing.WEST;
                    BlockPos foot = new BlockPos(ax + side * 15, ay + 1, az);
                    BlockPos head = foot.func_177972_a(f);
                    if (side > 0) {
                        foot = new BlockPos(ax + 15, ay + 1, az);
                        head = foot.func_177972_a(f);
                    }
                    // Bed halves are set directly rather than through put(), so they are not in
                    // ARENA.
                    w.func_180501_a(foot, Blocks.field_150324_C.func_176223_P()
                            .func_177226_a(BlockDirectional.field_176387_N, f)
                            .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT), 2);
                    w.func_180501_a(head, Blocks.field_150324_C.func_176223_P()
                            .func_177226_a(BlockDirectional.field_176387_N, f)
                            .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD), 2);
                    // Only the foot is stored; the bed watch in onServerTick checks just this
                    // position.
                    beds[side < 0 ? 0 : 1] = foot;
                    // wool layer around both halves
                    for (BlockPos p : new BlockPos[]{foot, head})
                        for (EnumFacing d : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.SOUTH,
                                EnumFacing.EAST, EnumFacing.WEST, EnumFacing.UP}) {
                            BlockPos q = p.func_177972_a(d);
                            // Wool goes only into air, so each half skips its neighbour half and
                            // the island below; only the bot's spots are kept for repairBed().
                            if (w.func_175623_d(q)) {
                                w.func_180501_a(q, Blocks.field_150325_L.func_176203_a(side < 0 ? 11 : 14), 2);
                                if (side > 0) BOT_BED_LAYER.add(q);
                            }
                        }
                }
                // bridge between the two islands
                for (int x = -9; x <= 9; x++)
                    put(w, new BlockPos(ax + x, ay, az), Blocks.field_150406_ce.func_176203_a(9));
                BED_ALIVE[0] = true;
                BED_ALIVE[1] = true;
                break;
            }
            default:
                break;
        }
        // Gets a copy because the callback runs put(), which adds to ARENA, and adding to a
        // HashSet while iterating over it would throw.
        FloatingRock.under(new ArrayList<>(ARENA), 9, (p, s) -> put(w, p, s));

        // The player's spawn also clears arrived; it is cleared again after the bot's spawn, so
        // the client fall check waits for the new arrival.
        spawn(sp, false);
        spawn(b, false);
        arrived = false;
    }

    /** Block Fight arena: diamond-cut floor with plank strips and cover pillars on both sides. */
    private static void buildBlockArena(WorldServer w) {
        // Floor and cover blocks for the 21×21 arena.
        IBlockState floor = Blocks.field_150322_A.func_176223_P();
        IBlockState cover = Blocks.field_150344_f.func_176203_a(2);
        // Corners where |x| + |z| > 17 are left out, for example x = 10, z = 8 gives 18 and stays
        // empty; rows at |x| = 6 or |z| = 6 use the cover block.
        for (int x = -10; x <= 10; x++)
            for (int z = -10; z <= 10; z++)
                if (Math.abs(x) + Math.abs(z) <= 17)
                    put(w, new BlockPos(ax + x, ay, az + z), (Math.abs(x) == 6 || Math.abs(z) == 6) ? cover : floor);
        // Four pillars at x ±3 and z ±4, each four blocks high, with cover blocks stepping one and
        // two blocks outward at floor level and one more a block up.
        for (int side : new int[]{-1, 1})
            for (int lane : new int[]{-1, 1}) {
                BlockPos base = new BlockPos(ax + side * 3, ay + 1, az + lane * 4);
                for (int y = 0; y < 4; y++) put(w, base.func_177981_b(y), floor);
                put(w, base.func_177982_a(side, 0, 0), cover);
                put(w, base.func_177982_a(side * 2, 0, 0), cover);
                put(w, base.func_177982_a(side, 1, 0), cover);
            }
    }

    /** Emerald Rush: two bases joined by a wool bridge, a centre pad, and a bank pad and core per side. */
    private static void buildEmeraldArena(WorldServer world) {
        // Rows within 4 of the centre and 12 or more away are 11 blocks wide, radius 5; rows 5 to
        // 11 away are a single wool block on the centre line, coloured by side.
        for (int x = -22; x <= 22; x++) {
            int distance = Math.abs(x);
            int radius = distance >= 12 || distance <= 4 ? 5 : 0;
            for (int z = -radius; z <= radius; z++) {
                // On wide rows the edges at |z| = radius get the border block and the rest the
                // ground block.
                IBlockState block = radius == 0 ? Blocks.field_150325_L.func_176203_a(x < 0 ? 11 : 14)
                        : Math.abs(z) == radius ? Blocks.field_150417_aV.func_176223_P()
                        : Blocks.field_150349_c.func_176223_P();
                put(world, new BlockPos(ax + x, ay, az + z), block);
            }
        }
        // Centre pad; onPad() expects this block type at ax for collecting.
        put(world, new BlockPos(ax, ay, az), Blocks.field_150475_bE.func_176223_P());
        for (int side : new int[]{-1, 1}) {
            // Bank pads at ±17 on the floor, cores at ±20 one block up, and pillars three high at
            // ±21, z ±3.
            put(world, new BlockPos(ax + side * 17, ay, az), Blocks.field_150340_R.func_176223_P());
            put(world, new BlockPos(ax + side * 20, ay + 1, az), Blocks.field_150402_ci.func_176223_P());
            for (int z : new int[]{-3, 3}) for (int y = 1; y <= 3; y++)
                put(world, new BlockPos(ax + side * 21, ay + y, az + z), Blocks.field_150417_aV.func_176223_P());
        }
    }

    /** Resource Collect generators: four corners and the middle. */
    private static final int[][] GENS = {{-6, -6}, {6, -6}, {-6, 6}, {6, 6}, {0, 0}};

    /**
     * Every template block goes through here, so ARENA tells the template from blocks placed
     * during the fight in clearBox() and the break rules.
     */
    private static void put(WorldServer w, BlockPos p, IBlockState s) {
        w.func_180501_a(p, s, 2);
        ARENA.add(p);
    }

    /**
     * Server thread: remove anything non-air in the fight box (±24 x, ±12 z,
     * y -10..8) – everything, or only positions outside the arena template –
     * and all dropped items in it.
     */
    private static void clearBox(WorldServer w, boolean force) {
        // Scans 49 × 25 × 19 = 23,275 positions and removes every block that is not air.
        for (int x = -24; x <= 24; x++)
            for (int z = -12; z <= 12; z++)
                for (int y = -10; y <= 8; y++) {
                    BlockPos p = new BlockPos(ax + x, ay + y, az + z);
                    // A non-forced clear keeps positions that belong to the template.
                    if (!force && ARENA.contains(p)) continue;
                    if (!w.func_175623_d(p)) w.func_175698_g(p);
                }
        // Dropped items in the same box are removed too, so iron or tools do not carry into the
        // next round.
        for (EntityItem it : w.func_72872_a(EntityItem.class,
                new AxisAlignedBB(ax - 24, ay - 10, az - 12, ax + 24, ay + 8, az + 12)))
            it.func_70106_y();
    }

    /** Loadout per fight: empty inventory, then exactly the fight's tools. */
    private static void kit(EntityPlayer p, Mode m) {
        // Clears the main inventory and all four armour slots before handing out the fight's
        // items.
        p.field_71071_by.func_174888_l();
        for (int i = 0; i < 4; i++) p.field_71071_by.field_70460_b[i] = null;
        switch (m) {
            case PEARL: {
                ItemStack stick = new ItemStack(Items.field_151055_y);
                stick.func_77966_a(Enchantment.field_180313_o, 1);
                p.field_71071_by.func_70299_a(0, stick);
                p.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151079_bi, 3));
                break;
            }
            case BLOCK: {
                p.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151041_m));
                // The wool's damage value is 14 for the bot and 11 for the player, the same values
                // used for each side's island and wool blocks.
                p.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 64, p instanceof FakePlayer ? 14 : 11));
                p.field_71071_by.func_70299_a(2, new ItemStack(Blocks.field_150344_f, 16, 2));
                p.field_71071_by.func_70299_a(3, new ItemStack(Blocks.field_150325_L, 64, p instanceof FakePlayer ? 14 : 11));
                p.field_71071_by.func_70299_a(4, new ItemStack(Blocks.field_150377_bs, 12));
                p.field_71071_by.func_70299_a(5, new ItemStack(Items.field_151097_aZ));
                p.field_71071_by.func_70299_a(6, new ItemStack(Items.field_151039_o));
                p.field_71071_by.func_70299_a(7, new ItemStack(Items.field_151053_p));
                // Block Fight sets only two armour slots; the other two stay empty from the clear
                // above.
                p.field_71071_by.field_70460_b[2] = new ItemStack(Items.field_151027_R);
                p.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151026_S);
                break;
            }
            case BOW: {
                ItemStack bow = new ItemStack(Items.field_151031_f);
                bow.func_77966_a(Enchantment.field_77344_u, 1);
                p.field_71071_by.func_70299_a(0, bow);
                p.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 32, 0));
                p.field_71071_by.func_70299_a(8, new ItemStack(Items.field_151032_g, 64));
                break;
            }
            default: {
                // Covers Resource, Emerald and both bed modes: slot 0 gets one weapon in Emerald
                // Rush and another in the rest.
                p.field_71071_by.func_70299_a(0,
                        new ItemStack(m == Mode.EMERALD ? Items.field_151040_l : Items.field_151052_q));
                if (m == Mode.EMERALD) {
                    p.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151035_b));
                    p.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151097_aZ));
                    p.field_71071_by.func_70299_a(3, new ItemStack(Blocks.field_150325_L, 64, p instanceof FakePlayer ? 14 : 11));
                    p.field_71071_by.func_70299_a(4, new ItemStack(Items.field_151036_c));
                }
                // Both bed modes get 32 wool of the side's value and, in slot 2, the tool the
                // bot's bed() switches to when mining a bed.
                if (m == Mode.BEDBRIDGE || m == Mode.BEDRUSH) {
                    p.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 32, p instanceof FakePlayer ? 14 : 11));
                    p.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151097_aZ));
                }
                // The four armour pieces fill armour slots 0 to 3 in this order.
                Item[] set = {Items.field_151021_T, Items.field_151026_S,
                        Items.field_151027_R, Items.field_151024_Q};
                for (int i = 0; i < 4; i++) p.field_71071_by.field_70460_b[i] = new ItemStack(set[i]);
                break;
            }
        }
        // Selects slot 0 and pushes the changed inventory through the player's container.
        p.field_71071_by.field_70461_c = 0;
        p.field_71069_bz.func_75142_b();
    }

    /** Heal and kit a fighter and send it to its spawn point. */
    private static void spawn(EntityPlayer p, boolean keepItems) {
        // Does nothing once the fight has stopped.
        Mode m = mode;
        if (m == null) return;
        boolean isBot = p instanceof FakePlayer;
        // Resource Collect keeps the collected iron on respawn; every other
        // spawn hands out the fight kit again.
        if (!keepItems || m != Mode.RESOURCE) kit(p, m);
        // Restores full health, clears hurt and invulnerability timers, fills food, puts out fire,
        // and zeroes fall distance and motion, so a respawned fighter starts clean.
        p.func_70606_j(p.func_110138_aP());
        p.field_70172_ad = 0;
        p.field_70737_aN = 0;
        p.func_71024_bL().func_75122_a(20, 20f);
        p.func_70066_B();
        p.field_70143_R = 0;
        p.field_70179_y = 0;
        p.field_70181_x = 0;
        p.field_70159_w = 0;
        // spawn distance from the centre per fight, mirrored for the bot
        double x = m == Mode.BOW ? 10.0 : m == Mode.PEARL ? 3.0
            : m == Mode.RESOURCE ? 4.0 : m == Mode.EMERALD ? 14.0 : m == Mode.BLOCK ? 7.0 : 12.0;
        // Distance from the centre per mode, mirrored: Bow's 10 puts the player at ax - 9.5 and
        // the bot at ax + 10.5; the player faces -90 and the bot 90, towards each other.
        x = ax + (isBot ? x : -x) + 0.5;
        float yaw = isBot ? 90f : -90f;
        // The real player is moved through its network handler so its client gets the position,
        // and arrived is cleared for the client fall check; the bot is set directly, its inputs
        // stopped and its view turned.
        if (p instanceof EntityPlayerMP && !isBot) {
            arrived = false;
            ((EntityPlayerMP) p).field_71135_a.func_147364_a(x, ay + 1, az + 0.5, yaw, 5f);
        } else {
            p.func_70634_a(x, ay + 1, az + 0.5);
            ((FakePlayer) p).actions.stopAll();
            ((FakePlayer) p).actions.look(yaw, 0f);
        }
    }

    /**
     * Clearing mode on the caller's thread halts every handler at once; removing the world state
     * is left to a server task.
     */
    static void stop() {
        if (mode == null) return;
        mode = null;
        emerald = null;
        MinecraftServer srv = server();
        // Without an integrated server nothing below runs.
        if (srv == null) return;
        UUID id = player;
        // clean up on the server thread
        srv.func_152344_a(() -> {
            // bot is nulled before removal so handlers that read it skip the fight.
            FakePlayer b = bot;
            bot = null;
            if (b != null) FakePlayers.remove(b);
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The arena stands in the player's world, where build() placed it.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            clearBox(w, true);
            ARENA.clear();
            if (sp != null) {
                // Restores the saved game mode, empties inventory and armour, heals, clears fall
                // distance, then sends the player to the hub in the training world or back to the
                // saved position elsewhere.
                if (previousMode != null) sp.func_71033_a(previousMode);
                sp.field_71071_by.func_174888_l();
                for (int i = 0; i < 4; i++) sp.field_71071_by.field_70460_b[i] = null;
                sp.field_71069_bz.func_75142_b();
                sp.func_70606_j(sp.func_110138_aP());
                sp.field_70143_R = 0;
                if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
                else if (backTo != null)
                    sp.field_71135_a.func_147364_a(backTo[0], backTo[1],
                            backTo[2], sp.field_70177_z, 10f);
            }
            // Cleared after use so a later fight saves its own values.
            backTo = null;
            previousMode = null;
        });
    }

    /**
     * The bot's playstyle per fight: bow, pearl, bed, resource, emerald and block
     * behaviour on top of the shared melee brain of the opponent preset.
     */
    static final class Brain implements Runnable {
        /**
         * Per-bot state: drawTicks is -1 when not drawing, cooldown and pearlCooldown count ticks
         * down, strafeLeft counts ticks until a new strafe pick, mining is true while attack is
         * held, and nextCover and nextRepair are thresholds on the bot's tick counter.
         */
        private final FakePlayer b;
        private final PartnerBrain melee;
        private int drawTicks = -1;
        private int cooldown;
        private int strafeLeft;
        private int strafeDir = 1;
        private int pearlCooldown;
        private boolean mining;
        private int nextCover;
        private int nextRepair;

        Brain(FakePlayer b, PartnerBrain melee) {
            this.b = b;
            this.melee = melee;
        }

        /**
         * Looks up the player on each call rather than holding the entity.
         */
        private EntityPlayerMP target() {
            MinecraftServer s = MinecraftServer.func_71276_C();
            return s == null ? null : s.func_71203_ab().func_177451_a(player);
        }

        @Override
        public void run() {
            Mode m = mode;
            EntityPlayerMP t = target();
            // Stops every bot input when the fight has ended or the player is missing.
            if (m == null || t == null) { b.actions.stopAll(); return; }
            // Both cooldowns tick down once per run in every mode.
            if (cooldown > 0) cooldown--;
            if (pearlCooldown > 0) pearlCooldown--;
            switch (m) {
                case PEARL: // pearl back when knocked off, otherwise melee
                    if (pearlBack()) return;
                    melee.run();
                    return;
                case RESOURCE:
                    resource(t);
                    return;
                case EMERALD:
                    emeraldRush(t);
                    return;
                case BLOCK:
                    blockFight(t);
                    return;
                case BOW:
                    bow(t);
                    return;
                case BEDBRIDGE:
                case BEDRUSH:
                    bed(t, m);
                    return;
                default:
                    melee.run();
            }
        }

        // ---- bow: ballistic aim, strafe on the platform ----

        private void bow(EntityPlayerMP t) {
            // The profile's aim error and turn speed shape how precisely and how fast the bot
            // aims.
            PartnerBrain.Profile pf = TrainingPartner.profile();
            ActionPack ap = b.actions;
            b.field_71071_by.field_70461_c = 0;
            double dx = t.field_70165_t - b.field_70165_t, dz = t.field_70161_v - b.field_70161_v;
            double hd = Math.sqrt(dx * dx + dz * dz);
            // projectile aim: launch angle for the arrow speed + jitter
            double dy = (t.field_70163_u + 1.0) - (b.field_70163_u + b.func_70047_e());
            double v = 3.0;
            double g = 0.05;
            double disc = v * v * v * v - g * (g * hd * hd + 2 * dy * v * v);
            // When the discriminant is negative the target is out of range at this speed and the
            // bot aims at 45°.
            double pitch = disc < 0 ? Math.PI / 4 : Math.atan((v * v - Math.sqrt(disc)) / (g * hd));
            // atan2 gives the angle from the x axis; subtracting 90 turns it into Minecraft yaw,
            // then Gaussian jitter is added, scaled 0.5 on yaw and 0.3 on pitch.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90 + RNG.nextGaussian() * pf.aimErr * 0.5);
            float pit = (float) (-Math.toDegrees(pitch) + RNG.nextGaussian() * pf.aimErr * 0.3);
            float turn = (float) pf.turn;
            // The wrapped difference to the wanted angle is clamped to the profile's turn per
            // tick, so the bot turns gradually the short way round.
            ap.look(b.field_70177_z + MathHelper.func_76131_a(MathHelper.func_76142_g(yaw - b.field_70177_z), -turn, turn),
                    b.field_70125_A + MathHelper.func_76131_a(pit - b.field_70125_A, -turn, turn));
            // A draw starts only when idle, off cooldown and within 40 blocks horizontally.
            if (drawTicks < 0 && cooldown == 0 && hd < 40) {
                ItemStack bow = b.field_71071_by.func_70301_a(0);
                if (bow != null) { b.func_71008_a(bow, bow.func_77988_m()); drawTicks = 0; }
            } else if (drawTicks >= 0) {
                drawTicks++;
                // Each tick compares against a fresh value from 20 to 25, so release comes between
                // 20 and 25 ticks in; the cooldown after release is 6 to 21 ticks.
                if (drawTicks >= 20 + RNG.nextInt(6)) {
                    b.func_71034_by();
                    drawTicks = -1;
                    cooldown = 6 + RNG.nextInt(16);
                }
            }
            // off is the bot's distance from the platform's centre line in z.
            double off = b.field_70161_v - (az + 0.5);
            // A new direction is picked when the 15–39 tick timer runs out, or early when the bot
            // is more than 1.4 off centre and still moving further out; for example off 1.5 with
            // direction 1 turns it to -1.
            if (--strafeLeft <= 0 || (Math.abs(off) > 1.4 && Math.signum(off) == strafeDir)) {
                strafeLeft = 15 + RNG.nextInt(25);
                // too far off the platform centre: step back, otherwise random
                strafeDir = Math.abs(off) > 1.4 ? (off > 0 ? -1 : 1)
                        : (RNG.nextBoolean() ? 1 : -1);
            }
            // mx pulls the bot back to its platform centre at ax + 10.5, scaled 0.8 and clamped to
            // ±1, while mz is the strafe along world z.
            double mx = MathHelper.func_151237_a((ax + 10.5 - b.field_70165_t) * 0.8, -1, 1);
            double mz = strafeDir * 0.8;
            double r = Math.toRadians(b.field_70177_z);
            double sy = Math.sin(r), cy = Math.cos(r);
            // Rotates the world-axis wish into forward and strafe inputs relative to the bot's
            // yaw.
            ap.forward = (float) (-mx * sy + mz * cy);
            ap.strafe = (float) (mx * cy + mz * sy);
            ap.sprint = false;
        }

        // ---- pearl: throw one back to the arena centre while falling ----

        private boolean pearlBack() {
            // Throws only while airborne, at or below the platform top, not rising, and off
            // cooldown.
            if (b.field_70122_E || b.field_70163_u > ay + 0.5 || b.field_70181_x > 0 || pearlCooldown > 0) return false;
            int slot = -1;
            // Takes the last hotbar slot holding pearls, since later matches overwrite earlier
            // ones.
            for (int i = 0; i < 9; i++) {
                ItemStack s = b.field_71071_by.func_70301_a(i);
                if (s != null && s.func_77973_b() == Items.field_151079_bi) slot = i;
            }
            if (slot < 0) return false;
            double dx = ax + 0.5 - b.field_70165_t, dz = az + 0.5 - b.field_70161_v;
            double hd = Math.sqrt(dx * dx + dz * dz);
            // Aims at the top of the centre block with v 1.5 and g 0.03 in the same formula as the
            // bow.
            double dy = (ay + 1) - (b.field_70163_u + b.func_70047_e());
            double v = 1.5, g = 0.03;
            double disc = v * v * v * v - g * (g * hd * hd + 2 * dy * v * v);
            double pitch = disc < 0 ? Math.PI / 4 : Math.atan((v * v - Math.sqrt(disc)) / (g * hd));
            b.actions.look((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90), (float) -Math.toDegrees(pitch));
            // The pearl is spawned directly with the bot as thrower, then one pearl is removed
            // from the slot.
            b.field_70170_p.func_72838_d(new EntityEnderPearl(b.field_70170_p, b));
            b.field_71071_by.func_70298_a(slot, 1);
            pearlCooldown = 40;
            // Returning true skips the melee brain for this tick.
            return true;
        }

        // ---- bed islands: defend the own bed, cross the bridge, break the enemy bed ----

        private void bed(EntityPlayerMP t, Mode m) {
            ActionPack ap = b.actions;
            // beds[0] is the player's bed, the one the bot attacks; beds[1] is its own.
            BlockPos enemyBed = beds[0];
            BlockPos ownBed = beds[1];
            double dist = b.func_70032_d(t);
            // player within 6 blocks of the bot's bed
            boolean defend = ownBed != null && BED_ALIVE[1] && t.func_174818_b(ownBed) < 36;
            // With no known enemy bed the distance counts as 99, which keeps it out of mining
            // range.
            double toBed = enemyBed == null ? 99.0 : Math.sqrt(b.func_174831_c(enemyBed));
            // The bot fights when the player is within 3.2 blocks and the bot is either more than
            // 4.5 from the enemy bed or was just hurt, so near the bed it keeps mining unless hit.
            boolean fight = dist < 3.2 && (toBed > 4.5 || b.field_70737_aN > 0);
            // Defence comes first: a successful repair uses up this tick.
            if (defend && repairBed()) return;
            // Rushes only while not fighting or defending and while the player's bed stands.
            if (!fight && !defend && BED_ALIVE[0] && enemyBed != null) {
                double tz = az + 0.5;
                // next waypoint: bridge end on the bot's side, far bridge end, then the bed
                double tx = b.field_70165_t > ax + 9 ? ax + 9.5
                    : b.field_70165_t > ax - 9 ? ax - 10.5 : enemyBed.func_177958_n() + 2.5;
                // Within 3.8 blocks it stands still, switches to slot 2 from its kit, looks at the
                // bed and starts a held attack once.
                if (toBed < 3.8) {
                    ap.forward = 0;
                    ap.strafe = 0;
                    ap.sprint = false;
                    b.field_71071_by.field_70461_c = 2;
                    ap.lookAt(enemyBed.func_177958_n() + 0.5, enemyBed.func_177956_o() + 0.3,
                            enemyBed.func_177952_p() + 0.5);
                    if (!mining) {
                        ap.continuous(ActionPack.Type.ATTACK);
                        mining = true;
                    }
                    return;
                }
                // Lets go of the attack when leaving mining range.
                stopMining(ap);
                b.field_71071_by.field_70461_c = 0;
                double dx = tx - b.field_70165_t, dz = tz - b.field_70161_v;
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
                // limited turn per tick
                ap.look(b.field_70177_z + MathHelper.func_76131_a(
                    MathHelper.func_76142_g(yaw - b.field_70177_z), -30, 30), 15f);
                ap.forward = 1;
                ap.strafe = 0;
                // sprint only when lined up with the bridge
                ap.sprint = Math.abs(b.field_70161_v - (az + 0.5)) < 0.3;
                return;
            }
            // Otherwise it fights with the slot 0 weapon through the melee brain.
            stopMining(ap);
            b.field_71071_by.field_70461_c = 0;
            melee.run();
        }

        /**
         * Places wool back into a free spot of the bot's bed layer; the chance
         * per attempt follows the preset's tactic value.
         */
        private boolean repairBed() {
            // Tries again 5 to 8 ticks after the last attempt, and only while its own bed stands.
            if (!BED_ALIVE[1] || b.field_70173_aa < nextRepair) return false;
            nextRepair = b.field_70173_aa + 5 + RNG.nextInt(4);
            // The preset's tactic value is the chance in percent: tactic 60 lets 60 of 100 rolls
            // through.
            if (RNG.nextInt(100) >= TrainingPartner.profile().tactic) return false;
            // Fills the first recorded spot that is air and that placeBlock() accepts, in the
            // order newRound() added them.
            for (BlockPos q : BOT_BED_LAYER)
                if (b.field_70170_p.func_175623_d(q) && b.actions.placeBlock(q)) {
                    nRepair++;
                    return true;
                }
            return false;
        }

        /**
         * Releases the held attack only if mining started it.
         */
        private void stopMining(ActionPack ap) {
            if (mining) { ap.stop(ActionPack.Type.ATTACK); mining = false; }
        }

        // ---- block fight: melee plus cover blocks ----

        private void blockFight(EntityPlayerMP t) {
            // The bot idles while the match end is pending.
            if (resetPending) { b.actions.stopAll(); return; }
            // The melee brain moves first; a cover placement below can then override forward and
            // sprint.
            melee.run();
            // cover block between bot and target, gated by the preset's tactic value
            int tactic = TrainingPartner.profile().tactic;
            double d = b.func_70032_d(t);
            // Cover is tried only with tactic above 0, off cooldown, on ground, at 2.6 to 6 blocks
            // from the target, within 1.5 in height and in line of sight.
            if (tactic == 0 || b.field_70173_aa < nextCover || !b.field_70122_E
                    || d < 2.6 || d > 6 || Math.abs(t.field_70163_u - b.field_70163_u) > 1.5
                    || !b.func_70685_l(t)) return;
            // The spot lies 1.6 blocks towards the target at foot level; a target 4 blocks due +x
            // puts it 1.6 blocks +x of the bot.
            BlockPos cover = new BlockPos(b.field_70165_t + (t.field_70165_t - b.field_70165_t) / d * 1.6,
                b.field_70163_u, b.field_70161_v + (t.field_70161_v - b.field_70161_v) / d * 1.6);
            // It has to be inside the build zone and have a solid block below.
            if (!buildAllowed(Mode.BLOCK, cover) || b.field_70170_p.func_175623_d(cover.func_177977_b())) return;
            if (b.actions.placeBlock(cover)) {
                b.actions.forward = 0; // stop behind the cover
                b.actions.sprint = false;
                // A placed cover delays the next one by 90 − tactic/2 ticks, 60 ticks at tactic
                // 60; a failed placement retries after 10 ticks.
                nextCover = b.field_70173_aa + 90 - tactic / 2;
            } else nextCover = b.field_70173_aa + 10;
        }

        // ---- emerald rush: carry emeralds to the bank, break the enemy core ----

        private void emeraldRush(EntityPlayerMP t) {
            EmeraldRush match = emerald;
            ActionPack ap = b.actions;
            // While the bot waits to respawn it does nothing and forgets any mining.
            if (match == null || match.respawning(1)) { ap.stopAll(); mining = false; return; }
            // The player's core, at -EMERALD_CORE one block up.
            BlockPos enemyCore = new BlockPos(ax - 20, ay + 1, az);
            double coreDistSq = b.func_174831_c(enemyCore);
            // A player within 3.6 blocks who passes the flag check is fought in melee first.
            if (b.func_70032_d(t) < 3.6 && !t.func_175149_v()) {
                stopMining(ap); b.field_71071_by.field_70461_c = 0; melee.run(); return;
            }
            // The bot heads for the bank when it carries 3 or more, or carries any while already
            // on its own half past ax + 1.5.
            boolean returning = match.carried(1) > 0 && (match.carried(1) >= 3 || b.field_70165_t > ax + 1.5);
            // With 3 or more deposited and nothing to bring back, it attacks the core.
            boolean assault = !returning && match.deposited(1) >= 3;
            // Within 3 blocks of the core (squared distance below 9) it stops, takes slot 1 from
            // its kit and holds attack on it.
            if (assault && coreDistSq < 9) {
                ap.strafe = 0; ap.forward = 0; ap.sprint = false;
                b.field_71071_by.field_70461_c = 1;
                ap.lookAt(enemyCore.func_177958_n() + 0.5, enemyCore.func_177956_o() + 0.5, enemyCore.func_177952_p() + 0.5);
                if (!mining) {
                    ap.continuous(ActionPack.Type.ATTACK);
                    mining = true;
                }
                return;
            }
            stopMining(ap);
            b.field_71071_by.field_70461_c = 0;
            // Goal x: its bank at ax + 17.5 when returning, ax - 17.5 two blocks short of the core
            // in an assault, otherwise the centre pad at ax + 0.5.
            double goalX = ax + (returning ? EMERALD_BANK : assault ? -EMERALD_CORE + 2 : 0) + 0.5;
            double dx = goalX - b.field_70165_t, dz = az + 0.5 - b.field_70161_v;
            // on the narrow bridge: line up on the centre line before moving on
            if (Math.abs(dz) > 0.23 && Math.abs(b.field_70165_t - ax - 0.5) > 11)
                dx = 0;
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            float err = MathHelper.func_76142_g(yaw - b.field_70177_z);
            // Turns at most 45° per tick with pitch 8.
            ap.look(b.field_70177_z + MathHelper.func_76131_a(err, -45, 45), 8);
            // Walks at 0.65 only when more than 0.3 from the goal (0.09 squared) and facing within
            // 32° of it.
            ap.forward = dx * dx + dz * dz > 0.09 && Math.abs(err) < 32 ? 0.65F : 0;
            ap.strafe = 0;
            ap.sprint = false;
        }

        // ---- resource collect: gather iron, then bank it ----

        private void resource(EntityPlayerMP t) {
            // With the goal reached it stops collecting and heads for its bank at ax + 4.5.
            int myIron = count(b);
            if (myIron >= ironGoal()) {
                // walk onto the own bank block and wait there
                ActionPack ap = b.actions;
                float yaw = (float) (Math.toDegrees(Math.atan2(az + 0.5 - b.field_70161_v,
                    ax + 4.5 - b.field_70165_t)) - 90);
                ap.look(b.field_70177_z + MathHelper.func_76131_a(
                    MathHelper.func_76142_g(yaw - b.field_70177_z), -40, 40), 15);
                // Stops once banked() reports the bot on its own bank block; the server tick then
                // awards the round.
                ap.forward = banked(b, 1) ? 0 : 1;
                ap.strafe = 0;
                ap.sprint = true;
                return;
            }
            // otherwise: run to the nearest iron item
            EntityItem best = null;
            // Looks for the nearest iron item within 14 blocks, with 196 as the squared limit.
            double bd = 14 * 14;
            for (EntityItem it : b.field_70170_p.func_72872_a(
                    EntityItem.class, b.func_174813_aQ().func_72314_b(14, 3, 14))) {
                double d = b.func_70068_e(it);
                if (it.func_92059_d().func_77973_b() == Items.field_151042_j && d < bd) {
                    bd = d;
                    best = it;
                }
            }
            // With no iron in reach, or the player within 3.5 blocks, it fights instead.
            if (best == null || b.func_70032_d(t) < 3.5) {
                melee.run();
                return;
            }
            ActionPack ap = b.actions;
            float yaw = (float) (Math.toDegrees(Math.atan2(best.field_70161_v - b.field_70161_v,
                best.field_70165_t - b.field_70165_t)) - 90);
            ap.look(b.field_70177_z + MathHelper.func_76131_a(
                MathHelper.func_76142_g(yaw - b.field_70177_z), -40, 40), 20);
            ap.forward = 1;
            ap.strafe = 0;
            ap.sprint = true;
        }
    }

    /** Server tick: per-fight arena rules, bed watch and iron generators. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        Mode m = mode;
        // Runs at the end of each server tick, and not while a round end is pending.
        if (e.phase != TickEvent.Phase.END || m == null || resetPending) return;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        FakePlayer b = bot;
        if (sp == null || b == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        // Wall-clock time for the Bow wool timer, so its 3 s does not depend on the tick rate.
        long now = System.currentTimeMillis();
        if (m == Mode.EMERALD) { tickEmerald(w, sp, b); return; }
        if (m == Mode.BLOCK) {
            // In Block Fight a fall below ay − 6 only respawns the fighter and scores nothing.
            if (sp.field_70163_u < ay - 6) spawn(sp, false);
            if (b.field_70163_u < ay - 6) spawn(b, false);
            return;
        }
        // Bow Fight: placed wool disappears after 3 s
        if (m == Mode.BOW) {
            // WOOL holds every position placed in Bow Fight; entries older than 3000 ms are set to
            // air and removed.
            Iterator<Map.Entry<BlockPos, Long>> it = WOOL.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, Long> en = it.next();
                if (now - en.getValue() > 3000) {
                    w.func_175698_g(en.getKey());
                    it.remove();
                }
            }
        }
        // bed watch: a missing bed block means the bed was broken; Bed Rush ends the round
        if (m == Mode.BEDBRIDGE || m == Mode.BEDRUSH) {
            for (int i = 0; i < 2; i++) {
                // A bed is taken as broken once its foot position holds anything but a bed block.
                if (BED_ALIVE[i] && beds[i] != null
                        && w.func_180495_p(beds[i]).func_177230_c() != Blocks.field_150324_C) {
                    BED_ALIVE[i] = false;
                    boolean yours = i == 0; // index 0 = your bed
                    // The title is shown on the client thread, first cleared and then set.
                    Minecraft.func_71410_x().func_152344_a(() -> {
                        Minecraft mc = Minecraft.func_71410_x();
                        mc.field_71456_v.func_175178_a(null, null, 2, 30, 8);
                        mc.field_71456_v.func_175178_a(SignalText.nativeText(yours ? "\u00a7h" + tr("Dein Bett ist weg!", "Your bed is gone!")
                            : "\u00a7g" + tr("Bett zerst\u00f6rt!", "Bed destroyed!")), null, 2, 30, 8);
                    });
                    // In Bed Rush the round goes to whoever broke a bed: losing bed 0 means the
                    // bot won. In Bed Bridge only the flag changes, and died() then stops
                    // respawning that side.
                    if (m == Mode.BEDRUSH) {
                        roundOver(!yours);
                        return;
                    }
                }
            }
        }
        if (m == Mode.RESOURCE) {
            // Every 20 server ticks each of the five generators drops one iron 1.2 above the floor
            // with no motion, so it stays on the generator.
            if (++genTick % 20 == 0)
                for (int[] g : GENS) {
                    EntityItem it = new EntityItem(w, ax + g[0] + 0.5, ay + 1.2, az + g[1] + 0.5,
                        new ItemStack(Items.field_151042_j));
                    it.field_70179_y = 0;
                    it.field_70181_x = 0;
                    it.field_70159_w = 0;
                    w.func_72838_d(it);
                }
            int mine = count(sp);
            int his = count(b);
            int goal = ironGoal();
            // Winning needs the goal in the inventory and standing on one's own bank; if both
            // qualify in the same tick, the player is credited.
            boolean youWin = mine >= goal && banked(sp, 0);
            boolean botWins = his >= goal && banked(b, 1);
            if (youWin || botWins) roundOver(youWin);
        }
    }

    /** Iron count in a fighter's inventory. */
    static int count(EntityPlayer p) {
        // Counts iron in the main inventory only, not in armour.
        int n = 0;
        for (ItemStack s : p.field_71071_by.field_70462_a)
            if (s != null && s.func_77973_b() == Items.field_151042_j) n += s.field_77994_a;
        return n;
    }

    /** Standing on your own bank block = the iron is banked (side 0 = you, 1 = bot). */
    private static boolean banked(EntityPlayer p, int side) {
        // The player's bank block is at ax − 4, centred at ax − 3.5, the bot's at ax + 4.5; the
        // fighter must be on ground, within 1.5 horizontally, within 0.3 of ay + 1 in height, and
        // the bank block must still be in place.
        return p.field_70122_E && Math.abs(p.field_70165_t - (ax + (side == 0 ? -3.5 : 4.5))) < 1.5
            && Math.abs(p.field_70161_v - az - 0.5) < 1.5 && Math.abs(p.field_70163_u - ay - 1) < 0.3
            && p.field_70170_p.func_180495_p(new BlockPos(ax + (side == 0 ? -4 : 4), ay, az))
                .func_177230_c() == Blocks.field_150475_bE;
    }

    /** Emerald progression: pad collection, bank deposit, void deaths and respawns. */
    private static void tickEmerald(WorldServer world, EntityPlayerMP player, FakePlayer opponent) {
        EmeraldRush match = emerald;
        if (match == null) return;
        // The match state advances from the world's total time.
        match.generate(world.func_82737_E());
        // The loop stops as soon as resetPending is set, for example when the player's death ends
        // the match.
        for (int team = 0; team < 2 && !resetPending; team++) {
            EntityPlayer fighter = team == 0 ? player : opponent;
            if (match.respawning(team)) {
                // When a countdown ends, the player returns to survival or the bot becomes
                // visible, then it spawns with a new kit.
                if (match.advanceRespawn(team)) {
                    if (team == 0) player.func_71033_a(WorldSettings.GameType.SURVIVAL);
                    else opponent.func_82142_c(false);
                    spawn(fighter, false);
                }
                continue;
            }
            // A fall below ay − 6 costs a life.
            if (fighter.field_70163_u < ay - 6) { emeraldDeath(team); continue; }
            if (onPad(fighter, ax)) match.collect(team);
            // The own bank pad is at ax − 17 for the player and ax + 17 for the bot; only the
            // player's deposits are announced in chat.
            if (onPad(fighter, ax + (team == 0 ? -EMERALD_BANK : EMERALD_BANK))) {
                int banked = match.deposit(team);
                if (banked > 0 && team == 0)
                    player.func_145747_a(new ChatComponentText(
                        "\u00a7a+" + banked + tr(" Leben \u00b7 Smaragde eingezahlt", " lives \u00b7 emeralds deposited")));
            }
        }
    }

    private static boolean onPad(EntityPlayer fighter, int x) {
        // Standing means on ground, within 0.75 of the block centre in x and z, feet within 0.3 of
        // ay + 1, and the pad block still there: the centre-pad type at ax and the bank-pad type
        // elsewhere.
        return fighter.field_70122_E && Math.abs(fighter.field_70165_t - x - 0.5) < 0.75
            && Math.abs(fighter.field_70161_v - az - 0.5) < 0.75 && Math.abs(fighter.field_70163_u - ay - 1) < 0.3
            && fighter.field_70170_p.func_180495_p(new BlockPos(x, ay, az)).func_177230_c()
                == (x == ax ? Blocks.field_150475_bE : Blocks.field_150340_R);
    }

    private static int fighterSide(EntityPlayer fighter) {
        // 1 for the bot, 0 for the fighting player, -1 for anyone else, which the handlers ignore.
        return fighter == bot ? 1 : fighter.func_110124_au().equals(player) ? 0 : -1;
    }

    private static void emeraldDeath(int team) {
        EmeraldRush match = emerald;
        // Returns when the match is gone, a round end is pending, or loseLife() reports no life
        // taken.
        if (match == null || resetPending || !match.loseLife(team)) return;
        // The last life ends the match; a team 1 loss is a win for the player.
        if (match.lives(team) == 0) { finishClipFight(Mode.EMERALD, team == 1); return; }
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
        // A player who still has lives turns spectator at the spawn point and the bot turns
        // invisible at its own; tickEmerald() runs the countdown and restores both.
        if (team == 0 && sp != null) {
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            spawn(sp, false);
        } else if (team == 1 && bot != null) {
            // hide the bot while it waits to respawn
            bot.func_82142_c(true);
            spawn(bot, false);
        }
    }

    private static void finishClipFight(Mode match, boolean won) {
        // Set at once so later hits, breaks and deaths are ignored until stop().
        resetPending = true;
        // Only Block Fight appends the hit score.
        String score = match == Mode.BLOCK ? " \u00b7 " + you + ":" + them : "";
        Minecraft.func_71410_x().func_152344_a(() -> {
            // If the fight was stopped or replaced before this ran, nothing is reported.
            if (mode != match) return;
            Minecraft mc = Minecraft.func_71410_x();
            String result = match.name + (won ? tr(" gewonnen!", " won!") : tr(" verloren", " lost"));
            mc.field_71456_v.func_175178_a(result, null, 2, 40, 10);
            chat(result + score);
            // Reports 1.0 for a win and 0.0 for a loss under a key built from the mode.
            TrainingDrills.reportExternal("kampfmodus" + (5 + match.ordinal()), won ? 1.0 : 0.0, false);
            stop();
        });
    }

    /** Protects the arena structure; breaking the enemy core wins Emerald Rush. */
    @SubscribeEvent
    public void onArenaBreak(BlockEvent.BreakEvent e) {
        Mode m = mode;
        // Only clip fights, and only on the server side.
        if (!clipFight(m) || e.world.field_72995_K) return;
        int team = fighterSide(e.getPlayer());
        if (team < 0) return;
        if (m == Mode.BLOCK) {
            // only placed blocks inside the build zone may be broken
            if (resetPending || ARENA.contains(e.pos) || !buildAllowed(m, e.pos)) e.setCanceled(true);
            return;
        }
        EmeraldRush match = emerald;
        if (match == null) return;
        // The enemy core is mirrored from one's own side: for the player, ownSide −1 puts it at ax
        // + 20, for the bot at ax − 20.
        int ownSide = team == 0 ? -1 : 1;
        BlockPos enemyCore = new BlockPos(ax - ownSide * EMERALD_CORE, ay + 1, az);
        // Breaking is cancelled during a round end, while the breaker waits to respawn, or outside
        // both the template and the build zone.
        if (resetPending || match.respawning(team) || !ARENA.contains(e.pos) && !buildAllowed(m, e.pos)) {
            e.setCanceled(true);
        } else if (e.pos.equals(enemyCore)) {
            finishClipFight(Mode.EMERALD, team == 0);
        } else if (ARENA.contains(e.pos)) {
            e.setCanceled(true); // the arena structure stays
        }
    }

    /** Clip fights never show a death screen: the death is cancelled and the fighter respawns. */
    @SubscribeEvent
    public void onClipFightDeath(LivingDeathEvent e) {
        Mode m = mode;
        if (!clipFight(m) || e.entityLiving.field_70170_p.field_72995_K
                || !(e.entityLiving instanceof EntityPlayer)) return;
        EntityPlayer fighter = (EntityPlayer) e.entityLiving;
        int team = fighterSide(fighter);
        if (team < 0) return;
        // The death is cancelled and health restored, so no death screen appears; Emerald Rush
        // then takes a life, Block Fight just respawns unless the match end is pending.
        e.setCanceled(true);
        fighter.func_70606_j(fighter.func_110138_aP());
        if (m == Mode.EMERALD) emeraldDeath(team);
        else if (!resetPending) spawn(fighter, false);
    }

    /** Build zone: inside the arena bounds, up to six blocks above the floor. */
    private static boolean buildAllowed(Mode m, BlockPos p) {
        // Block Fight allows ±11 in x and z; Emerald Rush allows ±22 in x and ±6 in z, covering
        // both cores at ±20.
        int range = m == Mode.BLOCK ? 11 : EMERALD_CORE + 2;
        int width = m == Mode.BLOCK ? 11 : 6;
        // Height runs from ay + 1 to ay + 6.
        return Math.abs(p.func_177958_n() - ax) <= range && Math.abs(p.func_177952_p() - az) <= width
            && p.func_177956_o() > ay && p.func_177956_o() <= ay + 6;
    }

    /** Bow Fight: remembers placed wool; clip fights: only allowed materials inside the build zone. */
    @SubscribeEvent
    public void onPlace(BlockEvent.PlaceEvent e) {
        if (e.world.field_72995_K) return;
        // In Bow Fight every placement on the server is timestamped for the 3 s removal.
        if (mode == Mode.BOW) WOOL.put(e.pos, System.currentTimeMillis());
        else if (clipFight(mode)) {
            Mode m = mode;
            int team = fighterSide(e.player);
            if (team < 0) return;
            Block block = e.placedBlock.func_177230_c();
            // Clip fights allow wool, and in Block Fight the two extra block types from its kit.
            boolean material = block == Blocks.field_150325_L
                    || m == Mode.BLOCK && (block == Blocks.field_150344_f || block == Blocks.field_150377_bs);
            EmeraldRush match = emerald;
            // Placing is cancelled during a round end, outside the build zone, with any other
            // material, or while the placer waits to respawn.
            if (resetPending || !buildAllowed(m, e.pos)
                    || !material || match != null && match.respawning(team)) e.setCanceled(true);
        }
    }

    /**
     * Damage rules: melee only within reach, only arrows in Bow Fight, no fall
     * damage and none in Pearl Fight; lethal hits become a death of the fight.
     */
    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        Mode m = mode;
        FakePlayer b = bot;
        // Only the player and the bot are handled, and only on the server side.
        if (m == null || b == null || e.entityLiving.field_70170_p.field_72995_K) return;
        boolean botHit = e.entityLiving == b;
        boolean youHit = e.entityLiving.func_110124_au().equals(player);
        if (!botHit && !youHit) return;
        // Direct melee by a player out of reach is cancelled; the reach is the preset's for the
        // bot and 3.0 for the player.
        if (e.source.func_76364_f() instanceof EntityPlayerMP
                && e.source.func_76346_g() instanceof EntityPlayerMP
                && !TrainingContact.reachable((EntityPlayerMP) e.source.func_76346_g(),
                        e.entityLiving, e.source.func_76346_g() == b
                                ? TrainingPartner.profile().reach : 3.0)) {
            e.setCanceled(true);
            return;
        }
        // Bow Fight: only arrows hurt
        if (m == Mode.BOW && e.source.func_76346_g() instanceof EntityPlayer
                && !(e.source.func_76364_f() instanceof EntityArrow)) {
            e.setCanceled(true);
            return;
        }
        // Fall damage and all damage in Pearl Fight are cancelled at the end of the method.
        boolean harmless = e.source == DamageSource.field_76379_h || m == Mode.PEARL;
        if (!harmless) {
            if (m == Mode.BLOCK) {
                Entity a = e.source.func_76346_g();
                // A Block Fight hit must be direct melee from the other fighter: when the bot is
                // hit, the attacker must be side 0.
                if (resetPending || !(a instanceof EntityPlayer)
                        || a != e.source.func_76364_f()
                        || fighterSide((EntityPlayer) a) != (botHit ? 0 : 1)) { e.setCanceled(true); return; }
                // only sword hits count
                ItemStack held = ((EntityPlayer) a).func_70694_bm();
                if (held == null || !(held.func_77973_b() instanceof ItemSword)) {
                    e.setCanceled(true); return;
                }
                // Counted hits keep their damage; the count reaching exactly 50 ends the match,
                // for example 49 plus one hit on the bot calls finishClipFight(BLOCK, true).
                if (botHit ? ++you == BLOCK_GOAL : ++them == BLOCK_GOAL) finishClipFight(m, botHit);
                return;
            }
            if (m == Mode.EMERALD) {
                EmeraldRush match = emerald;
                // Emerald damage is cancelled during a round end, on a fighter waiting to respawn,
                // or from the bot while it waits.
                if (resetPending || match == null || match.respawning(botHit ? 1 : 0)
                        || e.source.func_76346_g() == b && match.respawning(1)) e.setCanceled(true);
                return;
            }
            // In the other modes a hit that would bring health to 0 or below is cancelled and
            // becomes died(); health 4 against 5 damage gives −1.
            if (e.entityLiving.func_110143_aJ() - e.ammount <= 0) { e.setCanceled(true); died(botHit); }
            return;
        }
        e.setCanceled(true);
    }

    /** Cancels melee hits out of reach, and all melee in Bow Fight. */
    @SubscribeEvent
    public void onMelee(AttackEntityEvent e) {
        // Only server-side attacks by real players on the bot or the fighting player are handled.
        if (mode == null || bot == null || e.entityPlayer.field_70170_p.field_72995_K
                || !(e.entityPlayer instanceof EntityPlayerMP) || e.target == null
                || e.target != bot && !e.target.func_110124_au().equals(player)) return;
        double reach = e.entityPlayer == bot ? TrainingPartner.profile().reach : 3.0;
        // Bow Fight cancels every melee hit; the other modes cancel only hits beyond reach.
        if (mode == Mode.BOW || !TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, reach)) e.setCanceled(true);
    }

    private static void died(boolean botDied) {
        Mode m = mode;
        if (m == null || resetPending) return;
        // respawn instead of losing the round: Bed Bridge while the own bed
        // stands, always in Resource Collect and Bed Rush
        boolean bedRespawn = (m == Mode.BEDBRIDGE && BED_ALIVE[botDied ? 1 : 0])
                || m == Mode.RESOURCE || m == Mode.BEDRUSH;
        // keepItems is true here, which only Resource Collect heeds to keep the collected iron.
        if (bedRespawn) {
            MinecraftServer srv = MinecraftServer.func_71276_C();
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
            if (botDied) spawn(bot, true);
            else if (sp != null) spawn(sp, true);
            return;
        }
        // A bot death wins the round for the player.
        roundOver(botDied);
    }

    /** Score the round and arm the next one; the match ends on the win count. */
    private static void roundOver(boolean youWon) {
        Mode m = mode;
        if (m == null) return;
        // Set before scoring so a second death or bed break in the same tick is not counted.
        resetPending = true;
        if (youWon) you++;
        else them++;
        // Scores are copied into locals for the client task, which may run after they change.
        int y = you;
        int t = them;
        int win = win(m);
        // With win 3, going from 2 to 3 ends the match.
        boolean end = y >= win || t >= win;
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.field_71456_v.func_175178_a(null, null, 2, 30, 8);
            mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a7g" + y + " \u00a78: \u00a7h" + t), 2, 30, 8);
            mc.field_71456_v.func_175178_a(SignalText.nativeText(end
                ? y >= win ? "\u00a7g\u00a7l" + tr("Gewonnen!", "You win!") : "\u00a7h\u00a7l" + tr("Verloren", "You lose")
                : youWon ? "\u00a7g" + tr("Runde gewonnen", "Round won") : "\u00a7h" + tr("Runde verloren", "Round lost")), null, 2, 30, 8);
            if (end) {
                chat((y >= win ? "\u00a7g" + tr("Gewonnen ", "Won ") : "\u00a7h" + tr("Verloren ", "Lost ")) + y + ":" + t
                    + " \u00a77(" + m.name + ", " + TrainingPartner.PRESET.get() + ")");
                // Reports y − t + win, so 3:1 with win 3 gives 5; Resource Collect uses its own
                // key.
                TrainingDrills.reportExternal(m == Mode.RESOURCE ? "kampfmodusbank9" : "kampfmodus" + (5 + m.ordinal()),
                        y - t + win, false);
                stop();
            }
        });
        // At the match end stop() on the client thread does the cleanup and no new round is built.
        if (end) return;
        // rebuild the arena for the next round on the server thread
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // resetPending is cleared in the same server task, after newRound(), so scoring resumes
        // only once the new arena stands.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
            if (sp != null) newRound(sp);
            resetPending = false;
        });
    }

    /** Client tick: stop key, and void falls once the player has arrived at the arena. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        Mode m = mode;
        if (e.phase != TickEvent.Phase.END || m == null) return;
        MinecraftServer srv = server();
        // Without a client player or integrated server, the fight state is dropped with no world
        // cleanup.
        if (mc.field_71439_g == null || srv == null) {
            // left the world: drop the fight state
            mode = null;
            emerald = null;
            return;
        }
        int key = TrainingDrills.STOP_KEY.key();
        // The stop key counts only with no screen open.
        if (key > 0 && Keyboard.isKeyDown(key) && mc.field_71462_r == null) {
            chat("\u00a77" + tr("Kampf beendet.", "Fight ended."));
            stop();
            return;
        }
        // Clip fights handle falls in the server tick and onClipFightDeath.
        if (clipFight(m)) return;
        if (!arrived) {
            // Arrived means within 12 blocks in z, 24 in x and 1.5 of the floor top, matching the
            // size of clearBox()'s area.
            arrived = Math.abs(mc.field_71439_g.field_70161_v - (az + 0.5)) < 12.0
                    && Math.abs(mc.field_71439_g.field_70165_t - ax) < 24.0
                    && Math.abs(mc.field_71439_g.field_70163_u - (ay + 1)) < 1.5;
            return;
        }
        FakePlayer b = bot;
        // A fall below ay − 6 by either fighter is passed to died() on the server; if both fell,
        // the bot's fall counts.
        if (b != null && !resetPending && (mc.field_71439_g.field_70163_u < ay - 6 || b.field_70163_u < ay - 6)) {
            boolean botDied = b.field_70163_u < ay - 6;
            // Cleared so the fall is not reported again before the next arrival.
            arrived = false;
            srv.func_152344_a(() -> died(botDied));
        }
    }

    /**
     * Builds the HUD text from shared fields on the client thread: a title line, then the mode's
     * score line.
     */
    static List<String> hudLines() {
        Mode m = mode;
        List<String> l = new ArrayList<>();
        if (m == null) return l;
        l.add("\u00a7l\u00a76" + m.name + " \u00a78\u00b7 \u00a77" + TrainingPartner.PRESET.get());
        if (m == Mode.EMERALD) {
            EmeraldRush match = emerald;
            if (match != null) {
                l.add("\u00a7f" + tr("Leben ", "Lives ") + "\u00a7g" + match.lives(0) + " \u00a78: \u00a7h"
                        + match.lives(1));
                // Shows the player's carried emeralds out of 5 and the deposit hint.
                l.add("\u00a7a" + tr("Smaragde ", "Emeralds ") + match.carried(0) + "/" + 5
                        + " \u00a78\u00b7 \u00a7e" + tr("Gold = einzahlen", "Gold = deposit"));
                if (match.respawning(0))
                    l.add("\u00a7e" + tr("Respawn in ", "Respawn in ") + match.respawnSeconds(0) + " s");
            }
        } else if (m == Mode.BLOCK) {
            l.add("\u00a7f" + tr("Treffer ", "Hits ") + "\u00a7g" + you + " \u00a78: \u00a7h" + them
                    + " \u00a77/ " + BLOCK_GOAL);
        } else if (m == Mode.RESOURCE) {
            // Resource Collect counts both inventories through the integrated server.
            MinecraftServer srv = server();
            EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
            FakePlayer b = bot;
            l.add("\u00a7f" + tr("Eisen ", "Iron ") + "\u00a7g" + (sp == null ? 0 : count(sp)) + " \u00a78: \u00a7h"
                    + (b == null ? 0 : count(b)) + " \u00a77/ " + ironGoal());
        } else {
            int win = win(m);
            // The target count is shown only when it differs from 3.
            l.add("\u00a7g" + tr("Du ", "You ") + you + " \u00a78: \u00a7h" + them + " Bot"
                    + (win != 3 ? " \u00a77(" + tr("bis ", "to ") + win + ")" : ""));
        }
        // The bed modes add a tick or cross for each bed, the player's first.
        if (m == Mode.BEDBRIDGE || m == Mode.BEDRUSH) {
            l.add("\u00a77" + tr("Betten: ", "Beds: ") + (BED_ALIVE[0] ? "\u00a7g\u2714" : "\u00a7h\u2718")
                    + " \u00a78: " + (BED_ALIVE[1] ? "\u00a7g\u2714" : "\u00a7h\u2718"));
        }
        return l;
    }

    static String debugState() {
        // Mode name, score and both bed flags on one line.
        return (mode == null ? "-" : mode.name) + " " + you + ":" + them + " Betten " + BED_ALIVE[0] + "/"
                + BED_ALIVE[1];
    }

    static FakePlayer debugBot() {
        return bot;
    }
}
