package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;

/** Trainings-Übungen. TrainingHub steuert die Wahl; hier sind die einzelnen Übungen und ihr Spielablauf. */
public final class TrainingDrills extends Module {

    // ------------------------------------------------------------ Bett-Übung

    static final SliderSetting VARIANT = new SliderSetting(
            "bedVariant", "Verteidigung", 0, 100, 1, 0);
    /** Versteckt; hält das Werkzeug-Layout als Text. */
    static final TextSetting LAYOUT = (TextSetting) new TextSetting("bedLayout", "Werkzeug-Layout", "").maxLength(80).hidden();
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    /** Vom Spieler gesetzte Pause. */
    private static volatile boolean manualPause;
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);

    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe",
            new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    static final ModeSetting HASTE = new ModeSetting("haste", "Eile (Maniac Miner)",
            new String[]{"Aus", "Eile I", "Eile II"}, "Aus");
    /** Soll-Stand: Position → verlangtes Material. */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    // --- Selbstblock-Übung
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");

    private static volatile Drill drill = Drill.NONE;
    /** Ursprung der Übungsfläche. */
    private static int bx, bz;
    /** Boden-Y der Bahn. */
    private static int y0 = 100;
    /** Begrenzung der aufgebauten Übung [minX, minY, minZ, maxX, maxY, maxZ]. */
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

    private static volatile long startedAt;
    private static volatile long endsAt;
    private static volatile long resultAt;
    private static volatile int score;
    private static volatile List<BlockPos> targets = Collections.emptyList();

    /** Zielpunkt der Übung. */
    private static int tx, tz;
    private static int targetId = -1;
    /** Richtung vom Bettfuß zum Kopfteil. */
    private static volatile int hdx = 0, hdz = 1;
    /** Höhe des Ziels. */
    private static volatile int ty;
    /** Radius der Falle. */
    private static volatile int trapR = 2;
    /** Ziel des Parkours. */
    private static BlockPos finish;
    private static int debugNewRuns;

    /**
     * Testet die neuen Übungen schrittweise: {@code phase / 7} wählt die Übung, {@code phase % 7} den Teilschritt.
     */
    public static void debugNewDrills(int phase) {
        // Valid phases are 0 to 20: for example phase 9 gives LADDER (9 / 7 = 1) with step 2 (9 %
        // 7). From 21 upward the array index throws.
        Drill d = (new Drill[]{Drill.STAIRBRIDGE, Drill.LADDER, Drill.PRECISION})[phase / 7];
        int part = phase % 7;
        Minecraft mc = Minecraft.func_71410_x();
        if (part == 0) {
            VARY.set(false);
            debugNewRuns = ProgressLog.runs(d.key, 0L);
            TrainingHub.start(d.key);
        } else if (part == 1) {
            // The drill must be active with the clock not yet running (startedAt 0), and its
            // station must exist. Otherwise the placement check would test the wrong state.
            if (drill != d || startedAt != 0 || TrainingPlatforms.byKey(d.key) == null)
                throw new IllegalStateException(d.key + ": Start oder Station fehlt");
            // Platzierung über denselben Klickpfad wie ein echter Rechtsklick.
            BlockPos support = d == Drill.STAIRBRIDGE ? new BlockPos(bx + 1, y0, bz)
                    : d == Drill.LADDER ? new BlockPos(bx, y0 + 1, bz + 3)
                    : new BlockPos(bx, y0 + 1, bz + 4);
            net.minecraft.util.EnumFacing face = d == Drill.STAIRBRIDGE ? net.minecraft.util.EnumFacing.EAST
                    : net.minecraft.util.EnumFacing.NORTH;
            // Aims at the centre of the clicked face. With EAST on support (bx+1, y0, bz) the hit
            // x is bx+1+0.5+0.5 = bx+2, and y and z stay at the block centre.
            net.minecraft.util.Vec3 hit = new net.minecraft.util.Vec3(
                    support.func_177958_n() + 0.5 + face.func_82601_c() * 0.5, support.func_177956_o() + 0.5,
                    support.func_177952_p() + 0.5 + face.func_82599_e() * 0.5);
            if (!mc.field_71442_b.func_178890_a(mc.field_71439_g, mc.field_71441_e,
                    mc.field_71439_g.func_70694_bm(), support, face, hit))
                throw new IllegalStateException(d.key + ": Platzierung nicht erreichbar");
        } else if (part == 2) {
            // Only the placement from step 1 may start the clock. If it did not, the run fails
            // here.
            if (startedAt == 0) throw new IllegalStateException(d.key + ": Rechtsklick startet die Uhr nicht");
            setPause(true);
        } else if (part == 3) {
            // The pause from step 2 must still hold, and no result may exist yet.
            if (!manualPause || resultAt != 0) throw new IllegalStateException(d.key + ": Pause oder vorzeitiges Ergebnis");
            setPause(false);
            // Fills every target with stone on the server thread, so step 4 can check that wrong
            // material scores nothing.
            if (d == Drill.PRECISION)
                server().func_152344_a(() -> { for (BlockPos p : targets)
                    server().func_71218_a(0).func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2); });
        } else if (part == 4) {
            // With stone in every target, correct() must stay 0 and no result may be produced.
            if (d == Drill.PRECISION && (correct(mc.field_71441_e) != 0 || resultAt != 0))
                throw new IllegalStateException("Falsches Material zählt beim Präzisionsbau");
            // Moves the start 2 s back so the finished run has a non-zero elapsed time.
            startedAt = System.currentTimeMillis() - 2000;
            server().func_152344_a(() -> {
                net.minecraft.entity.player.EntityPlayerMP sp = server()
                        .func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
                if (d == Drill.PRECISION) { for (BlockPos p : targets)
                    sp.field_70170_p.func_180501_a(p, wool(net.minecraft.item.EnumDyeColor.WHITE), 2); }
                else tp(sp, tx + 0.5, ty + 1, tz + 0.5, sp.field_70177_z);
            });
        } else if (part == 5) {
            // Exactly one new run must be logged since step 0, with a result and medal 3. Step 6
            // then checks the cleanup.
            if (ProgressLog.runs(d.key, 0L) != debugNewRuns + 1 || resultAt == 0
                    || TrainingHub.medal(d.key) != 3)
                throw new IllegalStateException(d.key + ": Ergebnis, Verlauf oder Medaille fehlt");
            stop();
        } else if (drill != Drill.NONE || !required.isEmpty() || BOX[0] != Integer.MAX_VALUE) {
            throw new IllegalStateException(d.key + ": Übung nicht aufgeräumt");
        } else BwLog.LOG.info("[NeueTrainings] OK " + d.key
                + ": Platzierung, Uhr, Pause, Ergebnis, Medaille, Aufräumen");
    }

    public static void debugComplete() {
        net.minecraft.server.MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        // Does nothing without an integrated server or a local player.
        if (srv == null || mc.field_71439_g == null) return;
        java.util.UUID id = mc.field_71439_g.func_110124_au();
        // Captured before scheduling because the volatile drill can change before the server task
        // runs.
        Drill d = drill;
        srv.func_152344_a(() -> {
            net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            net.minecraft.world.WorldServer w = srv.func_71218_a(0);
            // The player may have left before the task runs.
            if (sp == null) return;
            switch (d) {
                case STRAIGHT, BACKBRIDGE, DIAGONAL -> tp(sp, tx + 0.5, y0 + 1, tz + 0.5, sp.field_70177_z);
                case PARKOUR -> { if (finish != null)
                    tp(sp, finish.func_177958_n() + 0.5, finish.func_177956_o() + 1, finish.func_177952_p() + 0.5, sp.field_70177_z); }
                case TNT -> tp(sp, tx + 0.5, ty + 1, tz + 0.5, sp.field_70177_z);
                case BOW -> {
                    net.minecraft.entity.Entity t = w.func_73045_a(targetId);
                    // Leaves the switch arm only; no arrows are fired.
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
                    // Copied because targetId may point to a replacement target by the time the
                    // delayed check runs.
                    int id0 = targetId;
                    // Waits 1.5 s off the server thread, then counts stands and items on the
                    // server thread. The count box is 80×15×80 around the origin.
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
                        // Order: teleport, then enclose after 0.4 s, then remove both bed halves
                        // 0.6 s later.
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
                        // The north side is set now and the other sides plus the roof in a later
                        // server task.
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
        // Runs on the calling thread, not in the scheduled task. Moving the start 4 s back gives
        // these movement drills a non-zero time.
        if (d == Drill.DIAGONAL || d == Drill.PARKOUR || d == Drill.BACKBRIDGE || d == Drill.STRAIGHT)
            startedAt = System.currentTimeMillis() - 4000;
    }

    /** Setzt die Bettvariante und meldet, wie viele Varianten verschieden heißen. */
    public static void debugBed(int variantNr) {
        VARIANT.set(variantNr);
        Set<String> names = new HashSet<>();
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
            // Slots 0 to 35 are the main inventory including the hotbar.
            for (int s = 0; s < 36; s++) {
                String k = keyOf(sp.field_71071_by.func_70301_a(s));
                if (k != null) sb.append(k).append('@').append(s).append(' ');
            }
            BwLog.LOG.info("[BedTest] Werkzeuge: " + sb + "| Layout: " + LAYOUT.get());
            if (sort) {
                // Clears all 36 slots before placing shears, pick and axe in hotbar slots 0 to 2.
                for (int s = 0; s < 36; s++) sp.field_71071_by.func_70299_a(s, null);
                give(sp, 0, tool("shears"));
                give(sp, 1, tool("pick"));
                give(sp, 2, tool("axe"));
                // Sends the changed inventory to the client.
                sp.field_71069_bz.func_75142_b();
            }
        });
    }

    /** Setzt eine Steinsäule neben den Spieler als Hindernis. */
    public static void debugObstacle() {
        net.minecraft.server.MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        // The column stands 2 blocks east and 1 block south of the player, from y 96 to 106 (11
        // blocks).
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t) + 2;
        int z = (int) Math.floor(mc.field_71439_g.field_70161_v) + 1;
        srv.func_152344_a(() -> {
            net.minecraft.world.WorldServer w = srv.func_71218_a(0);
            for (int y = 96; y <= 106; y++) w.func_175656_a(new BlockPos(x, y, z), Blocks.field_150348_b.func_176223_P());
        });
    }

    /** Schaltet die Pause und meldet die verbleibende Bogen-Zeit. */
    public static void debugPause(boolean on) {
        // Switches only on a real change, so repeated calls do not toggle twice.
        if (on != manualPause) setPause(on);
        BwLog.LOG.info("[PauseTest] Pause " + on + ", Bogen-Zeit übrig: "
                + (endsAt - System.currentTimeMillis()) / 100 / 10.0 + " s, Y " + y0);
    }

    /** Bereits abgebaute Blöcke; taucht einer wieder auf, zählt er in digBack. */
    private static final java.util.List<BlockPos> DUG = new java.util.ArrayList<>();
    public static void debugTier(int tier, int haste) {
        // Indices outside the option list throw.
        TIER.set(TIER.options[tier]);
        HASTE.set(HASTE.options[haste]);
        // A null queue makes the next debugDigTick rebuild it from the current targets.
        digQueue = null;
        digging = null;
        digDone = 0;
        digBack = 0;
        DUG.clear();
    }
    private static java.util.List<BlockPos> digQueue;
    private static BlockPos digging;
    private static int digTicks, digDone, digBack;

    /** Baut einen Tick lang ab; liefert das Ergebnis, sobald kein Block mehr in Reichweite ist. */
    public static String debugDigTick() {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.world.World cw = mc.field_71441_e;
        // Sorted by squared distance from the player at height y0+2. The bed foot is appended
        // last, so it is dug after every target.
        if (digQueue == null) {
            // Nächster zuerst, das Bett zuletzt.
            digQueue = new java.util.ArrayList<>(targets);
            double px = mc.field_71439_g.field_70165_t, pz = mc.field_71439_g.field_70161_v;
            digQueue.sort((p1, p2) -> Double.compare(p1.func_177957_d(px, y0 + 2, pz),
                    p2.func_177957_d(px, y0 + 2, pz)));
            digQueue.add(new BlockPos(bx, y0 + 1, bz));
        }
        // A dug position that is no longer air counts once in digBack and is then dropped.
        for (java.util.Iterator<BlockPos> it = DUG.iterator(); it.hasNext(); )
            if (!cw.func_175623_d(it.next())) { digBack++; it.remove(); }
        // A block counts as done when it is air or after 300 ticks. Only air blocks go into DUG.
        if (digging != null && (cw.func_175623_d(digging) || digTicks > 300)) {
            if (cw.func_175623_d(digging)) DUG.add(digging);
            digging = null; digDone++;
        }
        if (digging == null) {
            // Nur Blöcke in Reichweite (4,5 Blöcke).
            net.minecraft.util.Vec3 eye = mc.field_71439_g.func_174824_e(1f);
            BlockPos next = null;
            for (BlockPos q : digQueue)
                if (!cw.func_175623_d(q) && eye.func_72436_e(new net.minecraft.util.Vec3(
                        q.func_177958_n() + 0.5, q.func_177956_o() + 0.5, q.func_177952_p() + 0.5)) <= 20.25) {
                    next = q; break;
                }
            // Returns the result only when no solid queued block is within reach. null means the
            // run continues.
            if (next == null) return digDone + " (wieder aufgetaucht: " + digBack + ")";
            digQueue.remove(next);
            digging = next;
            net.minecraft.block.Block b = cw.func_180495_p(digging).func_177230_c();
            int best = 0; float bestV = -1f;
            // Picks the hotbar slot with the highest dig speed. Empty slots count as 1, and ties
            // keep the lower slot.
            for (int s = 0; s < 9; s++) {
                net.minecraft.item.ItemStack st = mc.field_71439_g.field_71071_by.func_70301_a(s);
                float v = st == null ? 1f : st.func_150997_a(b);
                if (v > bestV) { bestV = v; best = s; }
            }
            mc.field_71439_g.field_71071_by.field_70461_c = best;
            // Starts the break; each later tick continues it at line 349 and swings the arm.
            mc.field_71442_b.func_180511_b(digging, net.minecraft.util.EnumFacing.UP);
            digTicks = 0;
            return null;
        }
        mc.field_71442_b.func_180512_c(digging, net.minecraft.util.EnumFacing.UP);
        mc.field_71439_g.func_71038_i();
        digTicks++;
        return null;
    }

    private static final int STOP_BUTTON = 31517;

}
