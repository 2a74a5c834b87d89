package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayerMP;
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
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

public final class TrainingDrills extends Module {

    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static long techniqueRetryUntil;

    private static final TrainingProgression PROGRESSION = new TrainingProgression();

    private static boolean learning() {
        // Learning steps apply only with both settings on and outside duel, warm-up and assessment
        // building.
        return LEARNING.on() && VARY.on()
                && !DrillDuel.active() && !WarmUp.active() && !SkillAssessment.building();
    }

    private static int courseSize(int maximumValue, int smallest, int adaptiveStep, int realistic) {
        return learning() ? PROGRESSION.size(smallest, maximumValue, adaptiveStep) : realistic;
    }

    static final BoolSetting LEARNING = new BoolSetting("learningSteps", "Schrittweise schwieriger", true);
    static final ModeSetting TOOLS = new ModeSetting("bedTools", "Werkzeuge",
            new String[]{"Mein Layout", "Jedes Mal selbst sortieren"}, "Mein Layout");
    // Saved hotbar slot per tool, as a key=slot list.
    static final TextSetting LAYOUT = (TextSetting) new TextSetting("bedLayout", "Werkzeug-Layout", "").maxLength(80).hidden();

    private final static String[] TOOL_KEYS = {"shears", "axe", "pick", "dpick"};

    static final SliderSetting BOW_D = new SliderSetting("bowD", "Ziel-Abstand bis", 10, 35, 5, 25);
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe",
            new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    static final ModeSetting HASTE = new ModeSetting("haste", "Eile (Maniac Miner)",
            new String[]{"Aus", "Eile I", "Eile II"}, "Aus");

    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();

    private static final Random RNG = new Random();

    // ===== state =====
    private static volatile Drill drill = Drill.NONE;
    // Set while the next round is being prepared on the server thread.
    private static volatile boolean preparingRound;
    private static volatile int roundRequest;
    private static volatile double[] roundSpawn;

    private static int bx, bz, y0 = 100;
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

    private static volatile long startedAt, resultAt;
    private static volatile int score, round;
    private static volatile boolean airborne;
    private static volatile long landedAt;

    private static int tx, tz, targetId = -1;
    private static volatile int hdx, hdz = 1, ty, pdir;
    private static volatile boolean bowMove;
    private static double bowPhase, bowX, bowZ;
    private static final List<BlockPos> PILLAR = new ArrayList<>();

    private static long parkourSeed;
    private static BlockPos finish;
    private static int lowestY;

    /** Choose one of the front reaction cells without any immediate repeat. */
    private static void chooseReactionTarget(boolean vary) {
        // With Vary, draws 0..7 and shifts up past the previous cell, giving 0..8 without a
        // repeat. Without it, score * 4 % 9 walks all nine cells (0, 4, 8, 3, 7, ...) because 4
        // and 9 share no factor.
        int index = vary ? RNG.nextInt(8) : score * 4 % 9;
        if (vary && !required.isEmpty()) {
            // Skip the previous cell so the next round never repeats it.
            BlockPos old = required.keySet().iterator().next();
            // Inverts the cell layout used below: row = y - y0 - 1, column = (x - bx + 2) / 2.
            // Cell 5 sits at x = bx + 2, y = y0 + 2 and maps back to 1 * 3 + 4 / 2 = 5.
            int oldIndex = (old.func_177956_o() - y0 - 1) * 3
                    + (old.func_177958_n() - bx + 2) / 2;
            if (index >= oldIndex) index++;
        }
        Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
        // Three columns two blocks apart (x offsets -2, 0, +2), three rows above the floor, three
        // blocks in front of the bed.
        req.put(new BlockPos(bx + (index % 3 - 1) * 2, y0 + 1 + index / 3, bz + 3), BedDefenses.Mat.WOOL);
        required = req;
    }

    private static void again(long delay) {
        resultAt = System.currentTimeMillis() + delay;
    }

    private static void retry(long delay) {
        ATTEMPTS.record(false);
        PROGRESSION.result(false);
        techniqueRetryUntil = System.currentTimeMillis() + 6000L;
        again(delay);
    }

    private static void doAgain() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        if (WarmUp.next()) return;
        // A duel has no next round: it ends and the drill stops.
        if (DrillDuel.active()) {
            DrillDuel.end();
            stop();
            return;
        }

        // Reset the round state now; the course itself is prepared on the server thread.
        Drill d = drill;
        // Each round gets a number; a queued preparation that no longer matches roundRequest, or
        // whose drill changed, drops itself.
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
                if (request != roundRequest || sp == null || drill != d) return;
                prepareRound(sp, (WorldServer) sp.field_70170_p, d, request);
            } catch (RuntimeException error) {
                failedPreparation(request, error);
            }
        });
    }

    private static ItemStack tool(String key) {
        int t = TIER.index();
        ItemStack s;
        switch (key) {
            case "shears": s = new ItemStack(Items.field_151097_aZ); break;
            case "axe":
                s = new ItemStack(t == 0 ? Items.field_151053_p : t == 1 ? Items.field_151049_t
                        : t == 2 ? Items.field_151036_c : Items.field_151056_x);
                // Enchantment level by tier: 1 for wood and iron, 2 for gold, 3 for diamond.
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
        // The tag must exist before the Unbreakable flag can be written into it.
        if (!s.func_77942_o()) s.func_77982_d(new NBTTagCompound());
        s.func_77978_p().func_74757_a("Unbreakable", true);
        return s;
    }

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
        // Cleared first so that mining = false or "Aus" leaves no effect. 72000 ticks is one hour
        // at 20 ticks per second; "Eile I" gives amplifier 0.
        sp.func_82170_o(Potion.field_76422_e.field_76415_H);
        if (mining && HASTE.index() > 0)
            sp.func_70690_d(new PotionEffect(Potion.field_76422_e.field_76415_H, 72000, HASTE.index() - 1, false, false));
    }

    /** Merkt sich, welches Werkzeug in welchem Hotbar-Slot liegt. */
    private static void saveLayout(EntityPlayerMP sp) {
        Map<String, Integer> m = layout();
        boolean any = false;
        for (int slot = 0; slot < 9; slot++) {
            String k = keyOf(sp.field_71071_by.func_70301_a(slot));
            if (k != null) {
                // Drops whatever tool was stored for this slot first, so two keys never share a
                // slot in the saved layout.
                m.values().remove(slot);
                m.put(k, slot);
                any = true;
            }
        }
        // With no tool in the hotbar the old layout is kept rather than cleared.
        if (!any) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet())
            sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
        String s = sb.toString();
        // The setting is written on the client thread, and only when the text actually changed.
        if (!s.equals(LAYOUT.get())) Minecraft.func_71410_x().func_152344_a(() -> LAYOUT.set(s));
    }

    /** key=slot. Ungültiges wird stumm übersprungen. */
    private static Map<String, Integer> layout() {
        Map<String, Integer> m = new LinkedHashMap<>();
        // An empty setting splits into one empty entry, has no '=', and yields an empty map. Keys
        // of length zero and slots outside 0..8 are dropped.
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
        // The extra pickaxe is only useful against obsidian, and is redundant when the normal pick
        // is already diamond.
        if (!obsidian || TIER.index() == 3) keys.remove("dpick"); // Extra-Diamantspitzhacke nur für Obsidian

        Map<String, Integer> m = layout();
        boolean useLayout = TOOLS.index() == 0 && !m.isEmpty();

        List<Integer> free = new ArrayList<>();
        // Slots 9..35 are the main inventory, shuffled so tools without a layout must be sorted by
        // hand.
        for (int s = 9; s < 36; s++) free.add(s);
        Collections.shuffle(free, RNG);

        Set<Integer> used = new HashSet<>();
        for (String k : keys) {
            // A layout slot already taken by an earlier tool falls back to a random free slot; 27
            // free slots always cover the four tools.
            Integer slot = useLayout ? m.get(k) : null;
            if (slot != null && used.add(slot)) give(sp, slot, tool(k));
            else give(sp, free.remove(0), tool(k));
        }
    }

    /** Ob mindestens drei Werkzeuge in der Hotbar liegen. */
    private static boolean toolsInHotbar(Minecraft mc) {
        int n = 0;
        for (int slot = 0; slot < 9; slot++)
            if (keyOf(mc.field_71439_g.field_71071_by.func_70301_a(slot)) != null) n++;
        // Shears, axe and pickaxe; the extra pick is not required.
        return n >= 3; // Schere, Axt und Spitzhacke
    }

    private static IBlockState wool(EnumDyeColor c) {
        return Blocks.field_150325_L.func_176203_a(c.func_176765_a());
    }

    private static IBlockState clay(EnumDyeColor c) {
        return Blocks.field_150406_ce.func_176203_a(c.func_176765_a());
    }

    private static void grow(int x, int y, int z) {
        // BOX holds min x, y, z then max x, y, z; the extreme start values make the first call set
        // both.
        BOX[0] = Math.min(BOX[0], x);
        BOX[1] = Math.min(BOX[1], y);
        BOX[2] = Math.min(BOX[2], z);
        BOX[3] = Math.max(BOX[3], x);
        BOX[4] = Math.max(BOX[4], y);
        BOX[5] = Math.max(BOX[5], z);
    }

    private static void set(World w, BlockPos p, IBlockState s) {
        // Flag 2 sends the change to clients without neighbour block updates.
        w.func_180501_a(p, s, 2);
        grow(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
    }

    private static void platform(World w, int x, int z, int r, IBlockState s) {
        platform(w, x, y0, z, r, s);
    }

    private static void platform(World w, int x, int y, int z, int r, IBlockState s) {
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                boolean corner = r >= 2 && Math.abs(dx) == r && Math.abs(dz) == r;
                set(w, new BlockPos(x + dx, y, z + dz),
                        corner ? Blocks.field_180398_cJ.func_176223_P() : s);
            }
        // Only the inner area is filled, and only where there is air.
        if (r >= 2) // bei größeren Plattformen Luft darunter auffüllen
            for (int dx = -r + 1; dx <= r - 1; dx++)
                for (int dz = -r + 1; dz <= r - 1; dz++)
                    if (w.func_175623_d(new BlockPos(x + dx, y - 1, z + dz)))
                        set(w, new BlockPos(x + dx, y - 1, z + dz), Blocks.field_150417_aV.func_176223_P());
    }

    private static void bed(World w) {
        EnumFacing f = hdx == 1 ? EnumFacing.EAST : hdx == -1 ? EnumFacing.WEST
                : hdz == -1 ? EnumFacing.NORTH : EnumFacing.SOUTH;
        IBlockState base = Blocks.field_150324_C.func_176223_P()
                .func_177226_a(BlockDirectional.field_176387_N, f);
        set(w, new BlockPos(bx, y0 + 1, bz), base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
        set(w, new BlockPos(bx + hdx, y0 + 1, bz + hdz), base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
    }

    /** Picks the direction from the bed foot to its head. */
    private static void chooseBed(boolean vary) {
        int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
        hdx = dir[0];
        hdz = dir[1];
    }

    private static void bedStart(EntityPlayerMP sp, int layers, boolean vary) {
        // Centre between foot and head: with hdx = 1 it is bx + 1.0.
        double cx = bx + 0.5 + hdx * 0.5;
        double cz = bz + 0.5 + hdz * 0.5;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
        // Half a block further away when starting in line with the bed.
        boolean alongBed = dir[0] == hdx && dir[1] == hdz || dir[0] == -hdx && dir[1] == -hdz;
        // With 2 layers the start is 4.5 blocks from the centre, or 5.0 in line with the bed.
        double dist = layers + 2.5 + (alongBed ? 0.5 : 0);
        double px = cx + dir[0] * dist;
        double pz = cz + dir[1] * dist;
        tp(sp, px, y0 + 1, pz, yawTo(cx - px, cz - pz));
    }

    /** Yaw that looks along (dx, dz). */
    private static float yawTo(double dx, double dz) {
        // Yaw 0 looks toward +z and 90 toward -x: (dx, dz) = (-1, 0) gives atan2(1, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Positions at distance n from the bed, i.e. defense layer n. */
    static List<BlockPos> layer(int n) {
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -n - 1; dx <= n + 1; dx++)
            for (int dz = -n - 1; dz <= n + 1; dz++)
                for (int dy = 0; dy <= n; dy++) {
                    // Distance is to the nearer bed half, counting height; the loop reaches n + 1
                    // sideways because the head is offset by one. Layer 0 is the two bed blocks
                    // themselves.
                    int d = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                            Math.abs(dx - hdx) + Math.abs(dz - hdz) + dy);
                    if (d == n) out.add(new BlockPos(bx + dx, y0 + 1 + dy, bz + dz));
                }
        return out;
    }

    // ===== Parkour =====

    private static final List<BlockPos> PARKOUR_STEPS = new ArrayList<>();

    // ===== building =====

    private static void buildParkour(World w) {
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
            // Climbing jumps are limited to a gap of two.
            int gap = dy > 0 ? 1 + r.nextInt(2) : 1 + r.nextInt(3);
            // Three-block gaps stay straight; shorter ones may shift one block sideways.
            int dx = gap >= 3 ? 0 : r.nextInt(3) - 1;
            // Keeps the sideways offset within ±3: at lx = 3 a step of +1 becomes -1.
            if (Math.abs(lx + dx) > 3) dx = -dx;
            lx += dx;
            // Advances gap + 1 so that exactly gap air blocks lie between steps.
            lz += gap + 1;
            y += dy;
            lowestY = Math.min(lowestY, y);
            boolean last = i == n - 1;
            // Rotates (lx, lz) by pdir quarter turns: pdir 1 gives (-lz, lx), pdir 2 gives (-lx,
            // -lz).
            int x = bx + (pdir == 0 ? lx : pdir == 1 ? -lz : pdir == 2 ? -lx : lz);
            int z = bz + (pdir == 0 ? lz : pdir == 1 ? lx : pdir == 2 ? -lz : -lx);
            // the seed shifts where the colour sequence starts
            set(w, new BlockPos(x, y, z), last ? Blocks.field_150340_R.func_176223_P()
                    : clay(cols[(i + (int) (parkourSeed & 3)) % cols.length]));
            PARKOUR_STEPS.add(new BlockPos(x, y, z));
            // Extends the bounds above and around the finish block, not just the block itself.
            if (last) { finish = new BlockPos(x, y, z); grow(x + 2, y + 4, z + 2); }
        }
    }

    // ===== bow target =====

    private static void placeBowTarget(WorldServer w) {
        // The previous dummy and its pillar are removed before a new one is placed.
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
        // An angle of 0 puts the target straight along +z from the bed.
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
        // The flags are set by writing the stand to NBT, editing the tag and reading it back.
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
        // A stationary target stands on top of its pillar, which fills y0..y0 + height; a moving
        // one floats 1..3 above the floor.
        ty = y0 + 1 + (bowMove ? 1 + RNG.nextInt(3) : height);
        // centre and phase of the target's movement
        bowX = tx + 0.5;
        bowZ = tz + 0.5;
        bowPhase = RNG.nextDouble() * Math.PI * 2;
        st.func_70080_a(bowX, ty, bowZ, yawTo(bx - tx, bz - tz), 0);
        w.func_72838_d(st);
        targetId = st.func_145782_y();
        // Includes the dummy's height in the bounds.
        grow(tx, ty + 3, tz);
    }

}
