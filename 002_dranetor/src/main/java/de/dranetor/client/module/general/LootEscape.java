/*
 * The code builds and scores a practice round. start creates a Scene holding this object, has
 * build write floor, path, detour walls and depot block into scene.blocks, and places the player
 * with 4 diamonds plus a hunter foe. It then leaves the server and starts ReplayPractice. During
 * play, outcome is called with the tick count to decide the end state, hud builds the status line,
 * and finish stores a Result and takes the diamonds on a win.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.module.general.fake.FakePlayers;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;

/** Rückzug mit Beute: mit 4 Diamanten vor einem Verfolger zur Absetzstelle auf der Heiminsel fliehen;
 * gewonnen ist, wenn man mit allen Diamanten stabil auf der Absetzstelle steht. */
public final class LootEscape {
    static final String WORLD = "ascend-loot-escape";
    private LootEscape(GuiScreen parent) { this.parent = parent; }

    /**
     * 35 s is 700 ticks, the limit used by outcome and hud.
     */
    static final int SECONDS = 35;
    public static final int DIAMONDS = 4;
    private static final int Y = 100;
    // Absetzstelle auf der Heiminsel.
    static final BlockPos DEPOT = new BlockPos(19, Y - 1, 0);
    public final GuiScreen parent;

    /** Ergebnis einer Runde. */
    public static final class Result {
        public final ReplayPracticeReview.End end; public final float seconds; public final int carried;
        public final int hitsTaken;
        Result(ReplayPracticeReview.End end, float seconds, int carried, int hitsTaken) {
            this.end = end; this.seconds = seconds; this.carried = carried; this.hitsTaken = hitsTaken;
        }
    }
    private volatile Result result;
    public Result result() { return result; }
    public static String title() { return tr("Rückzug mit Beute", "Loot escape"); }
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    public static void start(GuiScreen parent) {
        Minecraft mc = Minecraft.func_71410_x();
        ReplayPractice.Scene scene = new ReplayPractice.Scene();
        scene.lootEscape = new LootEscape(parent);
        scene.description = title();
        scene.oy = Y;
        // Without a parent, replay reopens the training world; otherwise it returns to the parent
        // screen.
        scene.replay = parent == null ? (() -> TrainingWorld.open(null)) : () -> mc.func_147108_a(parent);
        build(scene, mc);
        ReplayOpen.leaveServer(parent, () -> ReplayPractice.start(scene), scene.description);
    }

    private static void build(ReplayPractice.Scene scene, Minecraft mc) {
        IBlockState stone = Blocks.field_150417_aV.func_176223_P();
        IBlockState oak = Blocks.field_150406_ce.func_176203_a(9);
        IBlockState sand = Blocks.field_150406_ce.func_176203_a(1);
        IBlockState dark = Blocks.field_150406_ce.func_176203_a(3);
        floor(scene, -6, 1, -4, 7, stone);     // Startinsel
        floor(scene, 16, 21, -3, 8, oak);      // Heiminsel
        floor(scene, 2, 15, 0, 0, sand);       // direkter Gang
        // This raised strip on the direct path is the same one protectedBlock reports at height Y.
        for (int x = 6; x <= 10; x++) put(scene, new BlockPos(x, Y, 0), sand); // geschützte Erhöhung auf dem Gang
        floor(scene, 2, 6, 5, 6, dark);        // Umweg im Süden
        floor(scene, 6, 8, 6, 7, dark);
        floor(scene, 11, 15, 6, 7, dark);
        // x < 6 puts the wall at z=4 and later x at z=5. Each wall is two blocks high on a floor
        // block.
        for (int x : new int[] { 2, 3, 4, 5, 12, 13, 14, 15 }) {
            int z = x < 6 ? 4 : 5; put(scene, new BlockPos(x, Y - 1, z), dark);
            put(scene, new BlockPos(x, Y, z), stone); put(scene, new BlockPos(x, Y + 1, z), stone);
        }
        put(scene, DEPOT, Blocks.field_150475_bE.func_176223_P()); // Absetzblock
        ReplayPractice.Actor self = new ReplayPractice.Actor();
        self.profile = mc.func_110432_I().func_148256_e();
        self.x = -1.5; self.y = Y; self.z = 1.5; self.yaw = -90; self.ground = true;
        self.items[0] = new ItemStack(Items.field_151052_q); self.items[1] = new ItemStack(Blocks.field_150325_L, 16, 9);
        self.items[2] = new ItemStack(Items.field_151045_i, DIAMONDS);
        scene.self = self;
        ReplayPractice.Actor hunter = new ReplayPractice.Actor();
        hunter.profile = FakePlayers.profile("LootHunter");
        hunter.x = -5.5; hunter.y = Y; hunter.z = 0.5; hunter.yaw = -90; hunter.ground = true;
        hunter.items[0] = new ItemStack(Items.field_151052_q); hunter.items[1] = new ItemStack(Blocks.field_150325_L, 12, 14);
        scene.foes.add(hunter);
    }

    private static void floor(ReplayPractice.Scene scene, int x1, int x2, int z1, int z2, IBlockState state) {
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) put(scene, new BlockPos(x, Y - 1, z), state);
    }
    private static void put(ReplayPractice.Scene scene, BlockPos p, IBlockState state) {
        // Flattens into a 49×49 grid per layer, with x and z offset by 24 and y offset by 16 from
        // Y. Example: DEPOT (19, 99, 0) gives 15·2401 + 24·49 + 43 = 37234. Coordinates outside
        // −24..24 land in the wrong cells.
        int vy = (p.func_177956_o() - Y + 16) * 49 * 49 + (p.func_177952_p() + 24) * 49 + p.func_177958_n() + 24;
        scene.blocks[vy] = Block.func_176210_f(state);
    }

    /**
     * True for every block below Y and for the raised strip x 6..10, z 0 at Y.
     */
    boolean protectedBlock(BlockPos p) {
        return p.func_177956_o() < Y || (p.func_177956_o() == Y && p.func_177952_p() == 0 && p.func_177958_n() >= 6 && p.func_177958_n() <= 10);
    }
    /**
     * Clears the result and the delivery tracker so the round can start again.
     */
    void reset() { result = null; DELIVERY.reset(0, 0, false); }

    /** Diamanten im Hauptinventar des Spielers. */
    static int carried(EntityPlayerMP player) {
        if (player == null) return 0;
        int count = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a)
            if (stack != null && stack.func_77973_b() == Items.field_151045_i) count += stack.field_77994_a;
        return count;
    }

    private final TechniqueProof DELIVERY = new TechniqueProof();

    ReplayPracticeReview.End outcome(EntityPlayerMP player, int ticks, int carried) {
        // The void check runs first, so falling below Y−4 ends the round even while standing is
        // being tracked.
        if (player.field_70163_u < Y - 4) return ReplayPracticeReview.End.VOID;
        // Requires all diamonds in the main inventory, ground contact, and the block just under
        // the feet (y − 0.05) being DEPOT. The depot must still hold its original block.
        boolean delivered = carried(player) >= DIAMONDS && player.field_70122_E
                && new BlockPos(player.field_70165_t, player.field_70163_u - 0.05, player.field_70161_v).equals(DEPOT)
                && player.field_70170_p.func_180495_p(DEPOT).func_177230_c() == Blocks.field_150475_bE;
        // Whether a delivery counts as stable is left to settle, which gets the tick count.
        if (DELIVERY.settle(ticks, delivered)) return ReplayPracticeReview.End.WIN;
        // null means the round keeps running, up to 700 ticks.
        return ticks >= SECONDS * 20 ? ReplayPracticeReview.End.SURVIVED : null;
    }

    String hud(int ticks, int carried) {
        // Remaining seconds round up: tick 1 gives 718/20 = 35, tick 681 gives 1, and tick 700
        // gives 0.
        return title() + " · " + carried + "/" + DIAMONDS + tr(" Diamanten", " diamonds")
                + " · " + Math.max(0, (SECONDS * 20 - ticks + 19) / 20) + " s · M: " + tr("Menü", "Menu");
    }

    void finish(EntityPlayerMP player, ReplayPracticeReview.End end, int ticks, int hitsTaken) {
        // Counted before the removal below, so Result reports what was actually held.
        int carried = carried(player);
        if (end == ReplayPracticeReview.End.WIN) {   // bei Sieg werden die Diamanten abgegeben
            // Each call removes one diamond, so the loop runs DIAMONDS times.
            for (int i = 0; i < DIAMONDS; i++) player.field_71071_by.func_146026_a(Items.field_151045_i);
            player.field_71069_bz.func_75142_b();
        }
        result = new Result(end, ticks / 20f, carried, hitsTaken);
    }
}
