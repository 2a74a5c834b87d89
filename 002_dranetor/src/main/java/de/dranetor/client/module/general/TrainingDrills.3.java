package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public final class TrainingDrills extends Module {
    static final SliderSetting TOWER_H = new SliderSetting("towerH", "Höhe", 10, 40, 5, 20);
    static final SliderSetting BACK_LEN = new SliderSetting("backLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STAIR_LEN = new SliderSetting("stairLen", "Treppen-Strecke", 12, 32, 4, 16);
    static final SliderSetting LADDER_H = new SliderSetting("ladderH", "Wandhöhe", 8, 24, 4, 12);
    private static double gux = 1, guz;
    static final SliderSetting MLG_H = new SliderSetting("mlgH", "Fallhöhe bis", 12, 40, 2, 26);
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12, 40, 2, 22);
    static final SliderSetting BOW_D = new SliderSetting("bowD", "Ziel-Abstand bis", 10, 35, 5, 25);
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);

    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    private static volatile boolean reactionPending;
    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static volatile double[] roundSpawn;
    private static volatile String status = "";
    private static int bx, bz;
    private static int y0 = 100;
    /**
     * The bounds start inverted (min slots at MAX_VALUE, max slots at MIN_VALUE) so the first
     * recorded block replaces every slot; the end check in debugDelayedStart treats BOX[0] back at
     * MAX_VALUE as "cleared".
     */
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static volatile long startedAt, resultAt;
    private static volatile int score, tries, round;
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static int tx, tz;
    private static volatile int ty, cur;
    private static int debugNewRuns;
    private static volatile long debugBuildAt, debugReleasedAt;
    private static volatile boolean debugBlockReleased;

    private void section(String id, Drill d, String desc) {
        add(new SectionSetting("sec_" + id, d.title));
        add(new ButtonSetting(id, d.title + " starten", () -> start(d)).desc(desc));
    }

    private void sectionExtra(String id, String title, String desc, Runnable toggle) {
        add(new SectionSetting("sec_" + id, title));
        add(new ButtonSetting(id, title + " starten/beenden", toggle).desc(desc));
    }

    static boolean running() { return drill != Drill.NONE; }
    public static boolean debugReadyAtStart() {
        Minecraft mc = Minecraft.func_71410_x();
        double[] spawn = roundSpawn;
        // roundSpawn is read once into a local so the null check and the three coordinate reads
        // use the same array. Ready means within 0.2 of the spawn on every axis, on the ground,
        // with a non-air block just under the feet.
        return !preparingRound && resultAt == 0 && spawn != null && mc.field_71439_g != null && mc.field_71441_e != null
                && Math.abs(mc.field_71439_g.field_70165_t - spawn[0]) < 0.2
                && Math.abs(mc.field_71439_g.field_70163_u - spawn[1]) < 0.2
                && Math.abs(mc.field_71439_g.field_70161_v - spawn[2]) < 0.2 && mc.field_71439_g.field_70122_E
                && !mc.field_71441_e.func_175623_d(new BlockPos(spawn[0], spawn[1] - 0.1, spawn[2]));
    }
    static Drill currentDrill() { return drill; }
    static long startedAtMs() { return startedAt; }
    public static int debugLength() { return cur; }
    public static void debugRun(long agoMs) { startedAt = System.currentTimeMillis() - agoMs; }
    static double[] frame() { return new double[] {bx, bz, y0, gux, guz}; }

    private static int[] footprint(Drill d) {
        return switch (d) {
            // Worked number: TOWER at its default of 20 gives {6, 5, 26}. The casts truncate, so
            // BACKBRIDGE at 25 gives (int) 31.25 + 5 = 36 and PEARL at 22 gives (int) 28.6 + 5 =
            // 33.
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
    static int freeHeight(World w, int x0, int z0, int x1, int z1, int below, int above, int startY) {
        // Candidates rise in steps of 6 from at least below + 1, so y - below never drops under 1.
        // The search stops before y + above reaches 255 and returns -1 when no slab is free.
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
            for (int y = ya; y <= yb; y++) { p.func_181079_c(x, y, z); if (!w.func_175623_d(p)) return false; }
        }
        return true;
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }
    public static void debugThrow(float pitch) {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        // The UUID is taken on the calling thread and the player is looked up inside the scheduled
        // task. The task quits if that player is no longer listed.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            // Worked number: a target straight along +z (dx = 0, dz > 0) gives atan2(-0, dz) = 0,
            // so yaw = 180.
            float yaw = (float) Math.toDegrees(Math.atan2(-(tx + 0.5 - sp.field_70165_t), tz + 0.5 - sp.field_70161_v)) + 180;
            sp.field_70759_as = sp.field_70177_z = yaw;
            sp.field_70125_A = pitch;
            sp.field_70181_x = 0.42;
            sp.field_70133_I = true;
            sp.field_70170_p.func_72838_d(new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z()));
        });
    }
    public static String debugStatus() {
        return status + " | Ziel " + tx + "/" + ty + "/" + tz
                + " | Versuche " + tries + ", geschafft " + score;
    }
    public static void debugWarmUp() { WarmUp.start(); }
    // Debug indices skip the first Drill constant.
    public static int debugIndex(String key) {
        // An unknown key returns -1, and so does the key of the first constant. debugStart treats
        // any negative index as stop().
        for (Drill d : Drill.values()) if (d.key.equals(key)) return d.ordinal() - 1;
        return -1;
    }
    public static void debugStart(int i) {
        // The + 1 undoes the - 1 in debugIndex.
        if (i < 0) stop(); else start(Drill.values()[i + 1]);
    }

    private static final List<Runnable> DEBUG_BUILDS = new ArrayList<>();
    private static List<BlockPos> digQueue;
    private static BlockPos digging;
    private static int digTicks, digDone, digBack;
    public static boolean debugDelayedStart(int stage) {
        Minecraft mc = Minecraft.func_71410_x();
        if (stage == 0) {
            // The build is scheduled 6 s ahead and the player is then moved to y = -20. Stage 1
            // can then check that falling into the void during a pending build counts nothing.
            debugBuildAt = System.currentTimeMillis() + 6000;
            debugReleasedAt = 0;
            debugBlockReleased = false;
            start(Drill.STAIRBRIDGE);
            mc.field_71439_g.func_70107_b(mc.field_71439_g.field_70165_t, -20, mc.field_71439_g.field_70161_v);
        } else if (stage == 1) {
            // Returning false asks the caller to retry. This stage waits until 2.2 s after stage
            // 0, which is still before debugBuildAt.
            if (System.currentTimeMillis() < debugBuildAt - 3800) return false;
            if (debugBlockReleased || !preparingRound || round != 0 || resultAt != 0 || startedAt != 0)
                throw new IllegalStateException("Aufbau-Rückstau: released=" + debugBlockReleased
                        + ", preparing=" + preparingRound + ", round=" + round + ", result=" + resultAt
                        + ", started=" + startedAt);
            BwLog.LOG.info("[NeueTrainings] OK verzögerter Aufbau: trotz Void kein Timer/Fehlversuch/Neustart");
            // Switching drills while the stair build is still pending; stage 2 checks that the
            // stale build did not overwrite LADDER.
            stop(); start(Drill.LADDER);
        } else if (stage == 2) {
            if (!debugBlockReleased || !debugReadyAtStart()) {
                // Waiting is allowed until 5 s after the block release; after that, not being at
                // the spawn counts as a failure.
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
    public static boolean debugMoreDrills(int phase) {
        // Six parts per drill, so phases 0 to 29 are valid; phase 30 or more overflows this array.
        Drill d = new Drill[] {Drill.REPAIR, Drill.TOOLRUN, Drill.REACTION, Drill.SLALOM, Drill.DESCENT}[phase / 6];
        int part = phase % 6;
        Minecraft mc = Minecraft.func_71410_x();
        boolean route = d == Drill.SLALOM || d == Drill.DESCENT;
        if (part == 0) {
            // VARY is turned off and the run count is saved as a baseline, so part 2 can show an
            // incomplete attempt logged no run and part 5 can expect exactly one more.
            VARY.set(false); debugNewRuns = ProgressLog.runs(d.key, 0);
            TrainingHub.start(d.key);
        } else if (part == 1) {
            if (drill != d || startedAt != 0 || TrainingPlatforms.byKey(d.key) == null || targets.isEmpty())
                throw new IllegalStateException(d.key + ": Aufbau fehlt");
            // The clock is backdated by 2 s and the player is put on the goal without doing the
            // task. Part 2 expects that to yield no result.
            startedAt = System.currentTimeMillis() - 2000;
            server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab()
                    .func_177451_a(mc.field_71439_g.func_110124_au());
                if (d == Drill.REACTION) sp.field_70170_p.func_180501_a(required.keySet().iterator().next(), Blocks.field_150348_b.func_176223_P(), 2);
                else { BlockPos goal = d == Drill.DESCENT ? targets.get(targets.size() - 1) : new BlockPos(tx, ty, tz);
                    tp(sp, goal.func_177958_n() + 0.5, goal.func_177956_o() + 1, goal.func_177952_p() + 0.5, 0); }});
        } else if (part == 2) {
            if (resultAt != 0 || ProgressLog.runs(d.key, 0) != debugNewRuns
                    || route && score != 0 || d == Drill.REACTION && score != 0)
                throw new IllegalStateException(d.key + ": Unvollständige Übung fälschlich gewertet");
            // Resetting startedAt to 0 lets part 4 check that the real input in part 3 restarts
            // the clock.
            startedAt = 0;
            server().func_152344_a(() -> { EntityPlayerMP sp = server().func_71203_ab()
                    .func_177451_a(mc.field_71439_g.func_110124_au());
                if (d == Drill.REACTION) sp.field_70170_p.func_175698_g(required.keySet().iterator().next());
                tp(sp, bx + 0.5, y0 + 1, bz + 0.5, d == Drill.REACTION ? 0 : -90); });
        } else if (part == 3) {
            if (route) KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true);
            else if (d == Drill.TOOLRUN) {
                mc.field_71442_b.func_180512_c(targets.get(0), EnumFacing.WEST);
                // Breaking takes several ticks, so this part repeats until the first target is
                // air.
                if (!mc.field_71441_e.func_175623_d(targets.get(0))) return false;
            } else debugPlaceWool(mc, d == Drill.REPAIR ? targets.get(0) : required.keySet().iterator().next(),
                    d == Drill.REPAIR ? EnumFacing.EAST : EnumFacing.NORTH);
        } else if (part == 4) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            if (startedAt == 0 && resultAt == 0) throw new IllegalStateException(d.key + ": Eingabe startet die Uhr nicht");
            if (d == Drill.REACTION) { if (resultAt > 0) return true;
                // Wool is placed only when no reaction is pending; part 5 cannot run until a
                // result exists.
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
            // Waits up to 6 s after the clock start for a result before checking it.
            if (resultAt == 0 && startedAt > 0 && System.currentTimeMillis() - startedAt < 6000) return false;
            if (resultAt == 0 || ProgressLog.runs(d.key, 0) != debugNewRuns + 1 || TrainingHub.medal(d.key) == 0)
                throw new IllegalStateException(d.key + ": Ergebnis oder Medaille fehlt");
            stop(); BwLog.LOG.info("[NeueTrainings] OK " + d.key
                    + ": unvollständiges Ziel abgelehnt, Eingabe, Ergebnis und Medaille");
        }
        return true;
    }

    private static void debugPlaceWool(Minecraft mc, BlockPos place, EnumFacing face) {
        // The support is the neighbour on the side opposite face. Worked number: for EAST the
        // support is one block west, and hit.x = support.x + 1 lies on the face the two blocks
        // share.
        BlockPos support = place.func_177972_a(face.func_176734_d());
        Vec3 hit = new Vec3(support.func_177958_n() + 0.5 + face.func_82601_c() * 0.5, support.func_177956_o() + 0.5,
                support.func_177952_p() + 0.5 + face.func_82599_e() * 0.5);
        if (!mc.field_71442_b.func_178890_a(mc.field_71439_g, mc.field_71441_e, mc.field_71439_g.func_70694_bm(),
                support, face, hit)) throw new IllegalStateException("Wollziel nicht erreichbar: " + place);
    }

}
