/*
 * Builds and referees three small bed drills. The static start methods fill a ReplayPractice.Scene
 * with a block grid, the player's actor and one foe, and attach a BedRescue that holds the mode.
 * During a run, attack gives the foe its per-tick brain. protectedBlock, takeReturn and returnBot
 * answer block and respawn questions. outcome returns null until the run ends. reset sets the
 * counters and the starting closest distance, so it belongs before the first outcome call. finish
 * freezes the counters into the Result that result() returns.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;

/**
 * Bed drills built as ReplayPractice scenes: bed defence, shop under pressure and last life.
 */
public final class BedRescue {

    static final String WORLD = "ascend-bed-rescue";
    static final String RUSH_WORLD = "ascend-rush-shop";
    static final String LAST_LIFE_WORLD = "ascend-last-life";
    public static final int SECONDS = 25;
    static final int LAST_LIFE_SECONDS = 60;
    /**
     * Delay before an eliminated last-life opponent may come back: 80 ticks, which is four seconds
     * at the 20 ticks per second that outcome and objective count in.
     */
    static final int BOT_RETURN_TICKS = 80;

    /** Practice modes built on the bed-rescue world. */
    private enum Mode { RESCUE, SHOP, LAST_LIFE }

    /**
     * Bed foot on the play level y = 100. The floor is at y = 99, and every y below 100 is treated
     * as protected and out of reach for digging.
     */
    static final BlockPos FOOT = new BlockPos(0, 100, 0);
    /**
     * Second bed half, a direct neighbour of FOOT. buildBed puts the HEAD part here, and bedBlock,
     * bedMissing and distance treat the two positions as a pair.
     */
    static final BlockPos HEAD = FOOT.func_177976_e();

    public final GuiScreen parent;
    public final RushShop rushShop;

    private final Mode mode;
    /**
     * breaches counts cover blocks the bot removed, returns counts player respawns, knockouts
     * counts last-life eliminations, and miningTicks counts ticks spent on the current block.
     * botReturnAt is the tick when the opponent comes back, with 0 meaning nothing is scheduled.
     */
    private int breaches, returns, miningTicks, knockouts, botReturnAt;
    /**
     * Smallest distance to the bed seen so far: the bot's while defending, the player's in the
     * other modes.
     */
    private double closest;
    /**
     * bedBroken only ever has the current check ORed into it, so once set it stays set until
     * reset, even if the bed reappears.
     */
    private boolean respawnPending, bedBroken;
    /**
     * Block being dug and its state when digging began; mine restarts progress when either
     * differs.
     */
    private BlockPos mining;
    private IBlockState miningState;

    public static final class Result {
        public final ReplayPracticeReview.End end;
        public final float seconds;

        public final double closest;

        public final int breaches, returns, knockouts;
        public final boolean bedBroken;

        private Result(final ReplayPracticeReview.End end, final float seconds, final double closest,
                       final int breaches, final int returns, final int knockouts, final boolean bedBroken) {
            this.end = end;
            this.seconds = seconds;
            this.closest = closest;
            this.breaches = breaches;
            this.returns = returns;
            this.knockouts = knockouts;
            this.bedBroken = bedBroken;
        }
    }

    /**
     * Volatile so that a result() call on another thread sees the Result that finish stores.
     */
    private volatile Result result;

    private BedRescue(final GuiScreen parent, final Mode mode, final RushShop rushShop) {
        this.parent = parent;
        this.mode = mode;
        this.rushShop = rushShop;
    }

    /** True only for the shop-under-pressure variant. */
    public boolean rush() {
        return mode == Mode.SHOP;
    }

    /** True only for the last-life variant. */
    public boolean lastLife() {
        return mode == Mode.LAST_LIFE;
    }

    /** True for the bed-defence drill (the default mode). */
    boolean defending() {
        return mode == Mode.RESCUE;
    }

    /**
     * Run length in seconds: 60 for last life, 30 for the shop drill, 25 for bed rescue. outcome
     * multiplies it by 20, so bed rescue ends after 500 ticks.
     */
    public int seconds() {
        return lastLife() ? LAST_LIFE_SECONDS : rush() ? 30 : SECONDS;
    }

    /** The world name this mode loads. */
    String worldName() {
        if (lastLife()) return LAST_LIFE_WORLD;
        return rush() ? RUSH_WORLD : WORLD;
    }

    public String title() {
        if (lastLife()) return tr("Letztes Leben", "Last life");
        return rush() ? tr("Einkauf unter Druck", "Shop under pressure") : tr("Bett-Rettung", "Bed rescue");
    }

    public Result result() { return result; }

    /**
     * Picks the English or the German text from the client language setting.
     */
    private static String tr(final String de, final String en) {
        return Lang.english() ? en : de;
    }

    /** Leaves the server and starts the bed rescue; going back reopens the parent screen. */
    public static void start(final GuiScreen parent) {
        // The scene is built only after the server has been left, and its replay action reopens
        // the parent screen.
        final Minecraft mc = Minecraft.func_71410_x();
        ReplayOpen.leaveServer(parent,
                () -> ReplayPractice.start(scene(parent, mc, () -> mc.func_147108_a(parent), null)));
    }

    /** Starts the bed rescue directly from the training island. */
    static void startFromIsland() {
        final Minecraft mc = Minecraft.func_71410_x();
        // No server to leave here; replay reopens the training island instead of a screen.
        ReplayPractice.start(scene(null, mc, () -> TrainingWorld.open(null), null));
    }

    /** Starts the shop-under-pressure drill with a copy of the given shop. */
    public static void startRush(final GuiScreen shopScreen, final RushShop shop) {
        final Minecraft mc = Minecraft.func_71410_x();
        final RushShop launchShop = shop.copy();
        final ReplayPractice.Scene scene = scene(shopScreen, mc,
                () -> mc.func_147108_a(shopScreen), launchShop);
        ReplayOpen.leaveServer(shopScreen,
                () -> ReplayPractice.start(scene), scene.description);
    }

    /**
     * Starts the last-life drill: the player starts on half health, has to break the enemy bed
     * and then eliminate the opponent.
     */
    public static void startLastLife(final GuiScreen parent) {
        final Minecraft mc = Minecraft.func_71410_x();
        final ReplayPractice.Scene scene = new ReplayPractice.Scene();
        scene.rescue = new BedRescue(parent, Mode.LAST_LIFE, null);
        scene.oy = 100;
        scene.description = scene.rescue.title();
        // Without a parent screen, replay falls back to the training island, as in
        // startFromIsland.
        scene.replay = parent == null ? () -> TrainingWorld.open(null)
                : () -> mc.func_147108_a(parent);
        buildLastLife(scene, mc);
        ReplayOpen.leaveServer(parent,
                () -> ReplayPractice.start(scene), scene.description);
    }

    private static ReplayPractice.Scene scene(final GuiScreen parent, final Minecraft mc,
                                              final Runnable replay, final RushShop rushShop) {
        final ReplayPractice.Scene scene = new ReplayPractice.Scene();
        // A non-null shop selects SHOP mode, and null selects the defence drill. The same choice
        // moves the bridge start, the plank block and both actors below.
        scene.rescue = new BedRescue(parent, rushShop == null ? Mode.RESCUE : Mode.SHOP, rushShop);
        scene.oy = 100;
        scene.description = scene.rescue.title();
        scene.replay = replay;

        // 9×9 stone floor under the bed island, x and z from -4 to 4, one block below the play
        // level.
        final int floor = 99;
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) put(scene, new BlockPos(x, floor, z), Blocks.field_150348_b.func_176223_P());
        // The shop variant leaves a gap between the bed island and the bridge.
        for (int x = rushShop == null ? 5 : 7; x <= 11; x++)
            for (int z = -1; z <= 1; z++) put(scene, new BlockPos(x, floor, z), Blocks.field_150348_b.func_176223_P());

        buildBed(scene, Blocks.field_150325_L.func_176223_P());
        // Shop mode only: a plank block two steps from FOOT.
        if (rushShop != null) put(scene, FOOT.func_177965_g(2), Blocks.field_150344_f.func_176223_P());

        // In defence mode the player stands on the bridge at x = 6.5, between the bed and the
        // attacker at x = 10.5, facing toward the bed side.
        final ReplayPractice.Actor defender = new ReplayPractice.Actor();
        defender.profile = mc.func_110432_I().func_148256_e();
        defender.x = 6.5D; defender.y = 100D; defender.z = 0.5D;
        defender.yaw = -90F; defender.ground = true;
        defender.items[0] = new ItemStack(Items.field_151052_q);
        defender.items[1] = new ItemStack(Blocks.field_150325_L, 16);
        defender.items[2] = new ItemStack(Blocks.field_150344_f, 8);
        if (rushShop != null) {
            defender.x = 9.5D;
            defender.yaw = 90F;
            // The default kit is wiped so the player carries only what rushShop.equip gives.
            Arrays.fill(defender.items, null);
            rushShop.equip(defender);
        }
        scene.self = defender;

        final ReplayPractice.Actor attacker = new ReplayPractice.Actor();
        attacker.profile = FakePlayers.profile("BedRusher");
        attacker.x = 10.5D; attacker.y = 100D; attacker.z = 0.5D;
        attacker.yaw = 90F; attacker.ground = true;
        attacker.items[0] = new ItemStack(Items.field_151041_m);
        attacker.items[1] = new ItemStack(Items.field_151053_p);
        // In shop mode the attacker starts on the bed island beside the bed and loses its second
        // item. The player starts on the far end of the bridge and must cross the gap at x = 5 and
        // 6.
        if (rushShop != null) {
            attacker.x = 1.5D; attacker.z = 2.5D; attacker.yaw = -90F;
            attacker.items[1] = null;
        }
        scene.foes.add(attacker);
        return scene;
    }

    private static void buildLastLife(final ReplayPractice.Scene scene, final Minecraft mc) {
        final int y = 100;
        final IBlockState stone = Blocks.field_150348_b.func_176223_P();
        final IBlockState red = Blocks.field_150406_ce.func_176203_a(14);
        final IBlockState blue = Blocks.field_150406_ce.func_176203_a(11);

        // Layout: a red island from x -5 to 3 around the bed, a blue island from x 12 to 20, a
        // one-wide stone bridge along z = 0, and two stone pads on the z = 4..5 side.
        floor(scene, -5, 3, -4, 5, red);
        floor(scene, 12, 20, -4, 5, blue);
        floor(scene, 4, 11, 0, 0, stone);
        floor(scene, 4, 6, 4, 5, stone);
        floor(scene, 9, 11, 4, 5, stone);

        // Two-high plank walls along z = 3.
        for (final int x : new int[]{3, 4, 5, 10, 11, 12}) {
            put(scene, new BlockPos(x, y, 3), Blocks.field_150344_f.func_176223_P());
            put(scene, new BlockPos(x, y + 1, 3), Blocks.field_150344_f.func_176223_P());
        }

        // The bed is covered with metadata-14 wool, the same value as the red floor and the
        // hunter's blocks.
        buildBed(scene, Blocks.field_150325_L.func_176203_a(14));
        put(scene, FOOT.func_177965_g(2), Blocks.field_150344_f.func_176223_P());

        final ReplayPractice.Actor player = new ReplayPractice.Actor();
        player.profile = mc.func_110432_I().func_148256_e();
        // The player starts on the blue island with the foe next to it, so the bed at x = 0 lies
        // across the bridge.
        player.x = 15.5D; player.y = y; player.z = 2.5D;
        player.yaw = 90F; player.ground = true; player.health = 10F;
        player.items[0] = new ItemStack(Items.field_151052_q);
        player.items[1] = new ItemStack(Blocks.field_150325_L, 24, 11);
        player.items[2] = new ItemStack(Items.field_151097_aZ);
        player.items[3] = new ItemStack(Items.field_151153_ao);
        scene.self = player;

        final ReplayPractice.Actor hunter = new ReplayPractice.Actor();
        hunter.profile = FakePlayers.profile("BedHunter");
        hunter.x = 12.5D; hunter.y = y; hunter.z = -1.5D;
        hunter.yaw = -45F; hunter.ground = true;
        hunter.items[0] = new ItemStack(Items.field_151041_m);
        hunter.items[1] = new ItemStack(Blocks.field_150325_L, 12, 14);
        scene.foes.add(hunter);
    }

    /**
     * Fills the inclusive rectangle x1..x2 by z1..z2 at floor height 99.
     */
    private static void floor(final ReplayPractice.Scene scene, final int x1, final int x2,
                              final int z1, final int z2, final IBlockState state) {
        for (int x = x1; x <= x2; x++)
            for (int z = z1; z <= z2; z++) put(scene, new BlockPos(x, 99, z), state);
    }

    /**
     * Places both bed halves facing WEST, then covers the eight blocks around them: one beyond
     * each end, both sides of each half, and on top of each half.
     */
    private static void buildBed(final ReplayPractice.Scene scene, final IBlockState cover) {
        final IBlockState bed = Blocks.field_150324_C.func_176223_P().func_177226_a(
                BlockDirectional.field_176387_N, EnumFacing.WEST);
        put(scene, FOOT, bed.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
        put(scene, HEAD, bed.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
        for (final BlockPos pos : new BlockPos[]{FOOT.func_177974_f(), HEAD.func_177976_e(),
                FOOT.func_177978_c(), FOOT.func_177968_d(), HEAD.func_177978_c(),
                HEAD.func_177968_d(), FOOT.func_177984_a(), HEAD.func_177984_a()}) {
            put(scene, pos, cover);
        }
    }

    /**
     * Maps world coordinates into the flat scene array of 49×49 layers. x and z are offset by 24,
     * so each must lie in -24..24, and y = 100 maps to layer 16. For example FOOT (0,100,0) gives
     * layer 16, zi 24 and xi 24, so index (16·49+24)·49+24 = 39616.
     */
    private static void put(final ReplayPractice.Scene scene, final BlockPos pos, final IBlockState state) {
        final int ylayer = pos.func_177956_o() - 100 + 16;
        final int zi = pos.func_177952_p() + 24;
        final int xi = pos.func_177958_n() + 24;
        scene.blocks[(ylayer * 49 + zi) * 49 + xi] = Block.func_176210_f(state);
    }

    /**
     * Starts a run: clears the counters, the return schedule, the bed flag and any earlier Result,
     * and measures the starting distance.
     */
    void reset(final FakePlayer bot, final EntityPlayerMP self) {
        breaches = returns = knockouts = botReturnAt = 0;
        respawnPending = bedBroken = false;
        result = null;
        closest = distance(defending() ? bot : self);
    }

    /**
     * Bot behaviour for the defence drill: fights the defender when close, otherwise digs toward
     * the bed. Other modes use the plain combat brain.
     */
    Runnable attack(final WorldServer world, final FakePlayer bot, final EntityPlayerMP self,
                    final PartnerBrain fallback) {
        // Only the defence drill gets the bed-digging brain; the other modes return the plain
        // combat brain unchanged.
        if (!defending()) return fallback;
        return () -> {
            // The bot fights only with line of sight and within a threshold that widens from 10 to
            // 18 while field_70737_aN is positive. Otherwise it goes for the bed.
            final double distance = bot.func_70068_e(self);
            final boolean fight = distance < (bot.field_70737_aN > 0 ? 18D : 10D)
                    && bot.func_70685_l(self);
            if (fight) {
                clearMining(world, bot);
                // Slot 0 holds the attacker's first item, its weapon. mine switches to slot 1.
                bot.field_71071_by.field_70461_c = 0;
                fallback.run();
                return;
            }
            // The walk and dig actions set below start from a cleared action state each tick.
            bot.actions.stopAll();
            final Vec3 target = new Vec3(FOOT.func_177958_n() + 0.5D,
                    FOOT.func_177956_o() + 0.5D, FOOT.func_177952_p() + 0.5D);
            final Vec3 eye = bot.func_174824_e(1F);
            // Casts from the eyes toward the centre of the bed foot. The first block hit is what
            // stands between the bot and the bed.
            BlockPos blocker = inReach(world.func_72933_a(eye, target), eye);
            // No obstruction at eye height: try a ray from just above the feet; reach is still
            // measured from the eyes.
            if (blocker == null) {
                final Vec3 footEye = new Vec3(bot.field_70165_t, bot.field_70163_u + 0.5D, bot.field_70161_v);
                blocker = inReach(world.func_72933_a(footEye, target), eye);
            }
            if (blocker != null) {
                mine(world, bot, blocker);
            } else {
                clearMining(world, bot);
                // The bot looks at the bed's x and z but at its own eye height, so it walks level,
                // and the sneak keeps it from stepping off edges.
                bot.actions.lookAt(target.field_72450_a, eye.field_72448_b, target.field_72449_c);
                bot.actions.forward = 1F;
                bot.actions.sneak = true;
            }
        };
    }

    /**
     * Gives no target when nothing is hit, when the hit block is in the floor below y = 100, or
     * when the hit point lies more than 9 from the eyes.
     */
    private static BlockPos inReach(final MovingObjectPosition hit, final Vec3 eye) {
        return hit == null || hit.func_178782_a().func_177956_o() < 100
                || hit.field_72307_f.func_72436_e(eye) > 9D ? null : hit.func_178782_a();
    }

    private void mine(final WorldServer world, final FakePlayer bot, final BlockPos pos) {
        final IBlockState state = world.func_180495_p(pos);
        final Block block = state.func_177230_c();
        // Floor blocks and air are never dug.
        if (pos.func_177956_o() < 100 || block == Blocks.field_150350_a) return;
        // A new position, or a block that changed under the bot, drops the old crack progress and
        // counts again from zero.
        if (!pos.equals(mining) || !state.equals(miningState)) {
            clearMining(world, bot);
            mining = pos;
            miningState = state;
        }
        // Slot 1 is the attacker's digging item.
        bot.field_71071_by.field_70461_c = 1;
        bot.actions.lookAt(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D);
        // Bed halves always take 14 ticks; every other block takes the time DefendDrill.mineTicks
        // gives.
        final int breakTicks = block == Blocks.field_150324_C ? 14 : DefendDrill.mineTicks(block, world, pos);
        // Swings on ticks 1, 6, 11 and so on, every fifth tick starting with the first.
        if (++miningTicks % 5 == 1) bot.func_71038_i();
        if (miningTicks >= breakTicks) {
            world.func_175718_b(2001, pos, Block.func_176210_f(state));
            // Breaking either half clears both, and that is not counted as a breach. Only a cover
            // block the world actually removed counts.
            if (block == Blocks.field_150324_C) {
                world.func_175698_g(FOOT);
                world.func_175698_g(HEAD);
            } else if (world.func_175698_g(pos)) {
                breaches++;
            }
            clearMining(world, bot);
        } else {
            // Sends crack progress on a 0–9 scale: 7 of 14 ticks gives 7·10/14 = 5.
            world.func_175715_c(bot.func_145782_y(), pos, miningTicks * 10 / breakTicks);
        }
    }

    private void clearMining(final WorldServer world, final FakePlayer bot) {
        // Sends stage -1 for the old position before forgetting it, and restarts the tick count.
        if (mining != null) world.func_175715_c(bot.func_145782_y(), mining, -1);
        mining = null;
        miningState = null;
        miningTicks = 0;
    }

    /**
     * The floor layer is protected in every mode, and the bed halves only in the defence drill.
     */
    boolean protectedBlock(final BlockPos pos) {
        return pos.func_177956_o() < 100 || defending() && bedBlock(pos);
    }

    static boolean bedBlock(final BlockPos pos) {
        return FOOT.equals(pos) || HEAD.equals(pos);
    }

    void queueReturn() { respawnPending = true; }

    /**
     * Returns true when a return was queued or the player has dropped below y = 96, and counts it
     * as one return. A queued return is consumed even while the player is still above 96.
     */
    boolean takeReturn(final EntityPlayerMP self) {
        if (!respawnPending && self.field_70163_u >= 96D) return false;
        respawnPending = false;
        returns++;
        return true;
    }

    /**
     * Called with the running tick count; null means keep playing. Each call also updates closest
     * and folds the current bed check into bedBroken before deciding.
     */
    ReplayPracticeReview.End outcome(final WorldServer world, final FakePlayer bot,
                                     final EntityPlayerMP self, final int ticks) {
        closest = Math.min(closest, distance(defending() ? bot : self));
        bedBroken |= bedMissing(world);
        // Dead, no health left, or below y = 96 all count as eliminated.
        final boolean opponentEliminated = bot.field_70128_L || bot.func_110143_aJ() <= 0F
                || bot.field_70163_u < 96D;
        if (lastLife()) {
            if (self.field_70163_u < 96D) return ReplayPracticeReview.End.VOID;
            // The botReturnAt == 0 check counts each elimination once. A bot that fell but still
            // has health is removed, and its return is scheduled 80 ticks later.
            if (opponentEliminated && botReturnAt == 0) {
                if (!bot.field_70128_L && bot.func_110143_aJ() > 0F) FakePlayers.remove(bot);
                knockouts++;
                botReturnAt = ticks + BOT_RETURN_TICKS;
            }
            // Last life needs both the bed broken and the opponent down at the same check. Falling
            // into the void ends the run earlier.
            if (bedBroken && opponentEliminated) return ReplayPracticeReview.End.WIN;
        } else {
            // A broken bed is the goal in shop mode and the loss in the defence drill.
            if (bedBroken) return rush() ? ReplayPracticeReview.End.WIN : ReplayPracticeReview.End.DEATH;
            if (rush() && self.field_70163_u < 96D) return ReplayPracticeReview.End.VOID;
            if (defending() && opponentEliminated) return ReplayPracticeReview.End.WIN;
        }
        // Reaching the time limit without any other end counts as survived in every mode.
        return ticks >= seconds() * 20 ? ReplayPracticeReview.End.SURVIVED : null;
    }

    /**
     * The bed counts as missing as soon as either half is no longer a bed block.
     */
    private static boolean bedMissing(final WorldServer world) {
        return world.func_180495_p(FOOT).func_177230_c() != Blocks.field_150324_C
                || world.func_180495_p(HEAD).func_177230_c() != Blocks.field_150324_C;
    }

    /**
     * Builds a copy of the given actor standing at x = -3.5, z = 0.5 on the bed island, facing the
     * same way as the defender, with the same profile and items.
     */
    static ReplayPractice.Actor botAtBed(final ReplayPractice.Actor original) {
        final ReplayPractice.Actor bot = new ReplayPractice.Actor();
        bot.profile = original.profile;
        bot.x = -3.5D; bot.y = 100D; bot.z = 0.5D;
        bot.yaw = -90F; bot.ground = true;
        System.arraycopy(original.items, 0, bot.items, 0, original.items.length);
        return bot;
    }

    boolean returnBot(final int ticks) {
        // Fires once per scheduled return, at or after botReturnAt. Once the bed is broken the
        // opponent never comes back.
        if (!lastLife() || bedBroken || botReturnAt == 0 || ticks < botReturnAt) return false;
        botReturnAt = 0;
        return true;
    }

    /**
     * Status suffix for last life only; the other modes get an empty string.
     */
    String objective(final int ticks) {
        if (!lastLife()) return "";
        if (bedBroken) return tr(" · Gegner ausschalten", " · Eliminate opponent");
        if (botReturnAt == 0) return tr(" · Bett zerstören", " · Break the bed");
        // Rounds the remaining ticks up to whole seconds, with 1 as the minimum. 21 ticks left
        // gives (21+19)/20 = 2 s, and 1 tick gives 1 s.
        return tr(" · Gegner zurück in ", " · Opponent returns in ")
                + Math.max(1, (botReturnAt - ticks + 19) / 20) + " s";
    }

    /**
     * Stops any digging, takes a last bed check, and stores the frozen counters with the elapsed
     * time as ticks / 20.
     */
    void finish(final WorldServer world, final FakePlayer bot, final EntityPlayerMP self,
                final ReplayPracticeReview.End end, final int ticks) {
        clearMining(world, bot);
        bedBroken |= bedMissing(world);
        // self may be null; the block updates are sent only to a present player.
        if (bedBroken && self != null) {
            // Resend both bed halves so the client shows the broken bed.
            self.field_71135_a.func_147359_a(new S23PacketBlockChange(world, FOOT));
            self.field_71135_a.func_147359_a(new S23PacketBlockChange(world, HEAD));
        }
        result = new Result(end, ticks / 20F, closest, breaches, returns, knockouts, bedBroken);
        // Only wins in the shop and last-life drills are reported; a defence-drill win is not.
        if (end == ReplayPracticeReview.End.WIN) {
            if (rush()) AcademyPractice.onValidatedResult("rushshop");
            else if (lastLife()) AcademyPractice.onValidatedResult("lastlife");
        }
    }

    /**
     * Distance from the entity to the nearer bed half, measured to each half's x/z centre at its
     * bottom y.
     */
    private static double distance(final EntityPlayerMP bot) {
        return Math.min(bot.func_70011_f(FOOT.func_177958_n() + 0.5D, FOOT.func_177956_o(),
                FOOT.func_177952_p() + 0.5D), bot.func_70011_f(HEAD.func_177958_n() + 0.5D,
                        HEAD.func_177956_o(), HEAD.func_177952_p() + 0.5D));
    }
}
