package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public final class TrainingDrills extends Module {
    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static long techniqueRetryUntil;
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    private static volatile boolean manualPause;
    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20.0, 90.0, 5.0, 45.0);
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();

    private static final Random RNG = new Random();
    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static volatile int roundRequest;
    private static volatile String status = "";
    private static WorldSettings.GameType previousMode;
    private static int bx;
    private static int bz;
    private static int y0 = 100;
    private static volatile long graceUntil;
    private static volatile long startedAt;
    private static volatile long endsAt;
    private static volatile long resultAt;
    private static volatile int score;
    private static volatile int tries;
    private static volatile int shots;
    private static volatile int round;
    private static volatile boolean airborne;
    private static volatile long landedAt;
    private static long parkourSeed;
    private static volatile long debugBuildAt;

    private static final List<Runnable> DEBUG_BUILDS = new ArrayList<>();

    public static String debugCompare() {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null) return "kein Server";
        WorldServer sw = srv.func_71218_a(0);
        int ghostClient = 0, ghostServer = 0, checked = 0;
        StringBuilder ex = new StringBuilder();
        // Scans 19 x 19 x 8 blocks around the drill. Client air over a server block counts as
        // unsichtbar-aber-da, the other way round as sichtbar-aber-weg.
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
            // Examples stop once the text reaches 300 characters; the counts still cover every
            // block.
            if (ex.length() < 300) ex.append(q.func_177958_n() - bx).append('/').append(q.func_177956_o() - y0).append('/')
                    .append(q.func_177952_p() - bz).append(" client=").append(c.func_149732_F())
                    .append(" server=").append(s.func_149732_F()).append("; ");
        }
        return "gepr\u00fcft " + checked + ", unsichtbar-aber-da " + ghostServer + ", sichtbar-aber-weg " + ghostClient
                + (ex.length() > 0 ? " | " + ex : "");
    }

    static void start(Drill d) {
        if (ActiveLearning.active()) {
            say(Lang.tr("Beende zuerst deine laufende Lernübung.",
                "End your current learning activity first."));
            return;
        }
        HotbarMemory.module(d.name().toLowerCase());
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) {
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(new ChatComponentText("\u00A7c[Training] Nur im Einzelspieler verf\u00fcgbar."));
            return;
        }
        if (TrainingArena.running()) TrainingArena.debugStart(-1);
        UUID id = mc.field_71439_g.func_110124_au();
        // Only a start from Drill.NONE counts as fresh. A restart during a running drill keeps the
        // saved game mode and arena position, so the mode stop() restores stays the one from
        // before training.
        final boolean fresh = drill == Drill.NONE;
        // Each start takes a new request number. Queued builds compare it with roundRequest and
        // drop themselves once a later start or stop() has bumped it.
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
            // A stale build returns without touching shared state, so the newer request owns
            // preparingRound and drill.
            if (request != roundRequest) return;
            // Aborting here must clear preparingRound and drill, or academyRunning() and later
            // starts would see a half-started drill.
            if (ActiveLearning.active()) { preparingRound = false; drill = Drill.NONE; return; }
            try {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp == null) { preparingRound = false; drill = Drill.NONE; return; }
                WorldServer w = (WorldServer) sp.field_70170_p;
                clear(w);
                if (fresh) {
                    previousMode = sp.field_71134_c.func_73081_b();
                    int[] at = TrainingWorld.zone(TrainingWorld.DRILLS, (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
                    bx = at[0]; bz = at[1];
                }
                y0 = (int) TrainingArena.HEIGHT.value();
                int[] fp = footprint(d);
                // A positive result is the height to build at. A value other than y0 shifts the
                // drill, and the player is told on the client thread.
                int fy = freeHeight(w, bx - fp[0], bz - fp[0], bx + fp[0], bz + fp[0], fp[1], fp[2], y0);
                if (fy > 0 && fy != y0) {
                    final int moved = fy;
                    Minecraft.func_71410_x().func_152344_a(() -> say(
                            "Dort war etwas im Weg \u2013 die Übung ist auf Y " + moved + " gerückt."));
                }
                if (fy > 0) y0 = fy;
                // In a duel both sides seed from the same value, so random layouts match;
                // otherwise a fresh seed is drawn.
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
                // The hash depends on visit order and offsets from the drill centre, so identical
                // builds at different places hash equally.
                n++; h = h * 31L + (x - bx) * 7L + (z - bz) * 13L + (y - y0) * 17L + Block.func_176210_f(st);
            }
            out.set(n + " Blöcke, Hash " + h);
            done.countDown();
        });
        // Waits at most 5 s; if the server task has not finished, "?" is returned.
        try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        return out.get();
    }

    static void stop() {
        AcademyPractice.onTrainerStopped(drill.key);
        roundRequest++; preparingRound = false; roundSpawn = null; WarmUp.cancel();
        if (manualPause) setPause(false);
        required = Collections.emptyMap();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv != null && mc.field_71439_g != null) {
            UUID id = mc.field_71439_g.func_110124_au();
            srv.func_152344_a(() -> {
                WorldServer w = srv.func_71218_a(0);
                clear(w);
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp != null) {
                    sp.field_71071_by.func_174888_l();
                    haste(sp, false);
                    if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
                    else {
                        BlockPos ground = w.func_175672_r(new BlockPos(bx, 0, bz));
                        // With no training world the player lands 0.1 above the ground height at
                        // the drill centre, keeping the current yaw.
                        tp(sp, bx + 0.5, ground.func_177956_o() + 0.1, bz + 0.5, sp.field_70177_z);
                    }
                    if (previousMode != null) sp.func_71033_a(previousMode);
                    sp.field_71069_bz.func_75142_b();
                }
                // Reset so the next fresh start records the current game mode again.
                previousMode = null;
            });
        }
        // Set at once on the calling thread, while world cleanup and player restore follow later
        // on the server thread.
        drill = Drill.NONE;
    }
    private static volatile String roundResultKey = "";

    private static volatile boolean roundResultTimed;

    private static volatile double[] roundSpawn;

    private static void prepareRound(EntityPlayerMP sp, WorldServer w, Drill d, int request) {
        round(sp, w, d);
        // round() runs on the server thread while stop() or a new start may bump roundRequest from
        // the client, so timings are only set if this request is still current.
        if (request != roundRequest) return;
        long now = System.currentTimeMillis();
        // MLG gets a 300 ms grace and every other drill 1500 ms.
        graceUntil = now + (d == Drill.MLG ? 300 : 1500);
        // endsAt is zeroed by start(), so the bow timer is set once per run. With the default 45
        // the run ends 45000 ms after the grace.
        if (d == Drill.BOW && endsAt == 0) endsAt = graceUntil + (long) (BOW_T.value() * 1000);
        roundResultKey = bestKey(); roundResultTimed = timed();
        roundSpawn = new double[] { sp.field_70165_t, sp.field_70163_u, sp.field_70161_v };
        // Cleared last, so academyRunning() only reports true once spawn and result key are in
        // place.
        preparingRound = false;
    }

    // While a debug hold is active, builds are queued instead of run on the server thread.
    private static void scheduleRound(MinecraftServer srv, Runnable build) {
        if (System.currentTimeMillis() < debugBuildAt) synchronized (DEBUG_BUILDS) { DEBUG_BUILDS.add(build); }
        else srv.func_152344_a(build);
    }

    private static void failedPreparation(int request, RuntimeException error) {
        BwLog.LOG.error("Trainings-Übung konnte nicht aufgebaut werden", error);
        Minecraft.func_71410_x().func_152344_a(() -> {
            // Only the failing request stops the drill; a newer start is left alone.
            if (request != roundRequest) return;
            stop();
            say(Lang.tr("Übung konnte nicht aufgebaut werden. Bitte erneut starten.",
                "Could not prepare the drill. Please start it again."));
        });
    }
}
