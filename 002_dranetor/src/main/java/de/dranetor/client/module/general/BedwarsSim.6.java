package de.dranetor.client.module.general;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;

/** Bedwars-Simulator: baut Karte, Betten, Generatoren und Händler serverseitig auf. */
public final class BedwarsSim extends Module {

    static final TextSetting REAL_MAP = (TextSetting) new TextSetting("simRealMap", "Hypixel-Map", "")
            .maxLength(40).hidden();
    // Echte Karte aus SimRealMaps und ihre gespeicherten Blöcke
    private static SimRealMaps.RealMap real;
    private static int[][] realBlocks;
    private static int belowNow = 6;
    private static int aboveNow = 30;
    private static final Set<Long> REAL_ISLAND = new HashSet<>();

    private static final String[] MAP_N = {"Kompakt", "Archipel", "Festung", "Gigant", "Ring"};

    static volatile State st = new State(Team.RED);
    // Kartenmitte bei (cx, y0, cz)
    private static int cx, cz, y0;
    private static final Set<BlockPos> MAP = new HashSet<>();      // genau das, was wir gesetzt haben
    private static final BlockPos[] BEDS = new BlockPos[8];
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static final List<Team> ACTIVE = new ArrayList<>();     // die Teams der aktuellen Karte
    // Anker und Blickrichtung je Team
    private static final int[][] ANCHOR = new int[8][2];
    private static final int[][] FACE = new int[8][2];

    // Blockpalette der Karte
    private static IBlockState pBase;
    private static IBlockState pCenter;
    private static IBlockState pCenter2;
    private static IBlockState pRing;
    private static IBlockState pSpawn;
    private static IBlockState pPillar;
    private static IBlockState pSlab;

    // -------------------------------------------------- Generatoren

    static final class Gen {
        final double x, y, z;
        final int type;    // 0 Team-Generator, 2 Diamant, 3 Smaragd
        final Team team;   // nur bei Team-Generatoren
        int t;
        int ironT, goldT, emT;
        EntityArmorStand tierStand, timeStand, spin;
        Gen(double x, double y, double z, int type, Team team) {
            this.x = x; this.y = y; this.z = z; this.type = type; this.team = team;
        }
    }

    private static final List<Gen> GENS = new ArrayList<>();

    private static int radius = 66, dist = 50, latOff = 22, isF = 6, isB = 8, isS = 6, diaD = 30, diaR = 3;
    private static volatile int mapKind;
    private static int diaY;
    private static boolean lobesOnAxes;
    private static int chamfer;

    // ---------------------------------------------------- Welt aufbauen

    private interface At { BlockPos at(int forward, int up, int side); }

    /** Spaltenform: welche Spalten (f, s) zur Fläche gehören. */
    interface Cols { boolean in(int f, int s); }

    private static void build(WorldServer w) {
        MAP.clear();
        GENS.clear();
        diaY = mapKind == 4 ? y0 - 3 : y0;   // Ring: die Diamantinseln liegen tiefer
        IBlockState bricks = pCenter;
        Cols isl = islandShape();
        int depth = mapKind == 1 || mapKind == 3 ? 4 : 3;   // Archipel und Gigant: tiefere Sockel
        for (Team t : ACTIVE) {
            IBlockState clay = Blocks.field_150406_ce.func_176203_a(t.dye.func_176765_a());
            IBlockState wool = Blocks.field_150325_L.func_176203_a(t.dye.func_176765_a());
            // The plate reaches one block past the island extents on every side.
            plate(w, (a, y, b) -> local(t, a, y, b), -isB - 1, isF + 1, -isS - 1, isS + 1,
                    y0, depth, isl, (a, b, d) -> d == 1 ? wool : clay);
            // Eigene Insel aus dem Editor, sonst die Standard-Deko
            if (!TrainingCamp.ownIsland()
                    || !IslandEditor.place(TrainingCamp.islandSlot(), t.dye.func_176765_a(),
                    (f, y, s, state) -> put(w, local(t, f, y0 + y, s), state))) {
                islandDeco(w, t, isl);
            }
            teamBase(w, t, bricks);
        }
        // Diamantinseln auf den vier Diagonalen
        Cols dia = diaShape();
        int[][] diag = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] q : diag) {
            // sx and sz mirror the local axes per quadrant, so all four diamond islands are
            // reflections of one shape.
            int ix = cx + q[0] * diaD, iz = cz + q[1] * diaD, sx = q[0], sz = q[1];
            int big = diaR + 3;
            At at = (a, y, b) -> new BlockPos(ix + a * sx, y, iz + b * sz);
            // In Java, (a + b) % 2 is -1 for odd negative sums, so those also get pCenter2 and the
            // checkerboard has no break.
            plate(w, at, -big, big, -big, big, diaY, mapKind == 1 ? 3 : 2, dia,
                (a, b, d) -> a == 0 && b == 0 ? Blocks.field_150484_ah.func_176223_P()
                : (a + b) % 2 == 0 ? pBase : pCenter2);
            if (mapKind == 1) {   // Archipel: kleine Nebeninsel neben jeder Diamantinsel
                int off = diaR + 4;
                boolean left = lobesOnAxes;
                // The side island sits diaR + 4 blocks out (7 by default), along a when the lobes
                // lie on the axes and along b otherwise.
                At sat = (a, y, b) -> at.at(left ? a + off : a, y, left ? b : b + off);
                plate(w, sat, -3, 3, -3, 3, diaY, 2, (a, b) -> a * a + b * b <= 5,
                        (a, b, d) -> d == 1 ? pRing : pCenter2);
            }
            Gen g = new Gen(ix + 0.5, diaY + 1.1, iz + 0.5, 2, null);
            holo(w, g);
            GENS.add(g);
            diaDeco(w, ix, iz, dia);
        }
        buildMid(w);
        stepIslands(w);
        // Timers count ticks, 20 per second, starting at the tier 1 interval.
        for (Gen g : GENS) g.t = genSec(g.type == 2, 1) * 20; // Startzeit auf Stufe 1
    }

    /** Spawn-Insel eines Teams: Spawnfläche, Schmiede, Truhen, Bett und Händler in lokalen Koordinaten. */
    private static void teamBase(WorldServer w, Team t, IBlockState bricks) {
        for (int f = -4; f <= -1; f++) for (int s = -2; s <= 2; s++) put(w, local(t, f, y0, s), pSpawn);
        // Schmiede: Sockel mit Eisenblock in der Mitte
        for (int f = -7; f <= -5; f++) for (int s = -1; s <= 1; s++) {
            put(w, local(t, f, y0, s), f == -6 && s == 0 ? Blocks.field_150339_S.func_176223_P() : bricks);
        }
        put(w, local(t, -7, y0 + 1, -2), Blocks.field_150333_U.func_176203_a(5));
        put(w, local(t, -7, y0 + 1, 2), Blocks.field_150333_U.func_176203_a(5));
        BlockPos g = local(t, -6, y0 + 1, 0);
        // The team generator sits 0.1 above y0 + 1, while diamond and emerald generators use base
        // height + 1.1.
        GENS.add(new Gen(g.func_177958_n() + 0.5, g.func_177956_o() + 0.1, g.func_177952_p() + 0.5, 0, t));
        put(w, local(t, -4, y0 + 1, -3), Blocks.field_150486_ae.func_176223_P());
        put(w, local(t, -4, y0 + 1, 3), Blocks.field_150477_bB.func_176223_P());
        // Bett zeigt entgegen der Blickrichtung des Teams
        int[] d = dir(t);
        // The bed faces -dir, with the head at f = 3, one block beyond the foot.
        EnumFacing face = EnumFacing.func_176737_a(-d[0], 0.0F, -d[1]);
        BlockPos foot = local(t, 2, y0 + 1, 0), head = local(t, 3, y0 + 1, 0);
        put(w, foot, Blocks.field_150324_C.func_176223_P().func_177226_a(BlockBed.field_176387_N, face)
                .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
        put(w, head, Blocks.field_150324_C.func_176223_P().func_177226_a(BlockBed.field_176387_N, face)
                .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
        // The foot half stands for the whole bed.
        BEDS[t.ordinal()] = foot;
        BED_ALIVE[t.ordinal()] = true;
        BlockPos shop = local(t, -2, y0 + 1, -4), up = local(t, -2, y0 + 1, 4);
        // Both villagers turn toward the spawn's middle column, s = 0.
        villager(w, shop, yawToward(shop, local(t, -2, y0 + 1, 0)), "\u00a7bITEM SHOP", 0);
        villager(w, up, yawToward(up, local(t, -2, y0 + 1, 0)), "\u00a7bTEAM UPGRADES", 1);
    }

    // ---------------------------------------- Echte Karten aus der Bibliothek

    private static long colKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    private static void realParams(SimRealMaps.RealMap m) {
        // Index 5 lies past shapes 0..4, so none of the shape-specific branches apply to real
        // maps.
        mapKind = MAP_N.length;   // eigene Kartenart hinter den Formen aus MAP_N
        double d = 0;
        // Each distance is divided before adding, which gives the mean. With no spawns, d stays 0.
        for (int[] q : m.spawns) d += Math.hypot(q[0], q[1]) / m.spawns.length;
        dist = (int) Math.round(d);
        latOff = 0;
        // Spawns averaging 60 blocks from the centre give dist 60 and diaD 30.
        diaD = (int) Math.round(d * 0.5);   // Diamant nach Mitte: die Hälfte des Spawnabstands
        diaR = 3;
        chamfer = 0;
        radius = Math.max(66, m.extent + 6);
        // Room below and above the centre is at least 6 and 30 blocks. A map reaching 10 below
        // gives belowNow 12.
        belowNow = Math.max(6, -m.minY + 2);
        aboveNow = Math.max(30, m.maxY + 4);
    }

    /** Teams, Anker und Inselform einer echten Karte. */
    private static void realLayout() {
        SimRealMaps.RealMap m = real;
        int[][] b = realBlocks;
        // Bodenspalten der Karte (relative Höhe -1 bis 0)
        Set<Long> floor = new HashSet<>();
        // realBlocks holds parallel arrays: x, relative y, z and the block state id share an
        // index.
        for (int i = 0; i < b[0].length; i++) {
            if (b[1][i] >= -1 && b[1][i] <= 0) floor.add(colKey(b[0][i], b[2][i]));
        }
        // i doubles as the team ordinal, so ANCHOR and FACE line up with BEDS and BED_ALIVE.
        for (int i = 0; i < m.teams; i++) {
            Team t = Team.values()[i];
            ACTIVE.add(t);
            int[] sp = m.spawns[i];
            int[] d = {sp[2], sp[3]};
            FACE[i] = d;
            // Anker so verschieben, dass die Spawnplatte möglichst viel Boden deckt; bei Gleichstand die kleinste Verschiebung
            int best = 0, bc = -1;
            for (int sh = -4; sh <= 4; sh++) {
                // The anchor sits 3 + sh blocks behind the spawn, against its facing, so shifts
                // -4..4 place it between -1 and 7 blocks back.
                int ax = sp[0] - d[0] * (3 + sh), az = sp[1] - d[1] * (3 + sh);
                int c = 0;
                for (int f = -8; f <= 4; f++) for (int s = -5; s <= 5; s++) {
                    if (floor.contains(colKey(ax - d[0] * f + d[1] * s, az - d[1] * f - d[0] * s))) c++;
                }
                // A strictly higher count wins. On equal counts the smaller |sh| wins, and between
                // sh and -sh the negative one stays because it is tried first. bc starts at -1, so
                // the first shift is always taken.
                if (c > bc || c == bc && Math.abs(sh) < Math.abs(best)) { bc = c; best = sh; }
            }
            // The search works in map-relative coordinates. Only the stored anchor is offset by
            // the map centre.
            ANCHOR[i] = new int[] {cx + sp[0] - d[0] * (3 + best), cz + sp[1] - d[1] * (3 + best)};
        }
        // Inselform: Flood ab dem Spawn über Bodenspalten, höchstens 30 Blöcke weit, in lokalen Koordinaten
        REAL_ISLAND.clear();
        // Only team 0's spawn is flooded. The shape is kept in local coordinates and reused for
        // every team.
        int[] sp = m.spawns[0], a = ANCHOR[0], d = FACE[0];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(new int[] {sp[0], sp[1]});
        seen.add(colKey(sp[0], sp[1]));
        // These start values keep the island at least as large as the -8..4 by -5..5 spawn plate,
        // even when the flood finds little floor.
        int maxF = 4, minF = -8, maxS = 5;
        while (!q.isEmpty()) {
            int[] c = q.poll();
            int dx = cx + c[0] - a[0], dz = cz + c[1] - a[1];
            // Turns the column offset into the team frame: f runs against the facing d and s runs
            // across it. This is the same transform the floor count above uses in reverse, so
            // REAL_ISLAND keys match that layout.
            int f = -(d[0] * dx + d[1] * dz), s = d[1] * dx - d[0] * dz;
            REAL_ISLAND.add(((long) f << 32) ^ (s & 0xFFFFFFFFL));
            maxF = Math.max(maxF, f);
            minF = Math.min(minF, f);
            maxS = Math.max(maxS, Math.abs(s));
            for (int[] n : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = c[0] + n[0], nz = c[1] + n[1];
                long k = colKey(nx, nz);
                if (floor.contains(k) && !seen.contains(k) && Math.hypot(nx - sp[0], nz - sp[1]) <= 30) {
                    seen.add(k);
                    q.add(new int[] {nx, nz});
                }
            }
        }
        isF = Math.min(20, maxF);
        isB = Math.min(24, -minF);
        isS = Math.min(20, maxS);
    }

    /** Baut eine echte Karte aus den gespeicherten Blöcken auf. */
    private static void buildReal(WorldServer w) {
        MAP.clear();
        GENS.clear();
        diaY = y0;
        int[][] b = realBlocks;
        // Spalten der Spawnplattformen: dort nur den Boden der Karte übernehmen und sein Material zählen
        Set<Long> core = new HashSet<>();
        for (Team t : ACTIVE) for (int f = -8; f <= 4; f++) for (int s = -5; s <= 5; s++) {
            BlockPos q = local(t, f, y0, s);
            core.add(colKey(q.func_177958_n(), q.func_177952_p()));
        }
        Map<Integer, Integer> fill = new HashMap<>();
        Set<Long> floorDone = new HashSet<>();
        IBlockState water = Blocks.field_150399_cn.func_176203_a(3);
        IBlockState lava = Blocks.field_150406_ce.func_176203_a(1);
        for (int i = 0; i < b[0].length; i++) {
            int x = cx + b[0][i], y = y0 + b[1][i], z = cz + b[2][i];
            // Positions outside heights 1..255 are dropped.
            if (y < 1 || y > 255) continue;
            long c = colKey(x, z);
            boolean inCore = core.contains(c);
            // Inside the spawn plate columns, only blocks at relative height 0 or below are kept,
            // so the simulator's base stands on open ground.
            if (inCore && b[1][i] >= 1) continue;
            IBlockState st = Block.func_176220_d(b[3][i]);
            Block bl = st.func_177230_c();
            if (bl == Blocks.field_150350_a) continue;
            // Flüssigkeiten durch feste Ersatzblöcke darstellen, damit nichts fließt
            if (bl.func_149688_o() == Material.field_151586_h) st = water;
            else if (bl.func_149688_o() == Material.field_151587_i) st = lava;
            put(w, new BlockPos(x, y, z), st);
            if (inCore && b[1][i] == 0) {
                floorDone.add(c);
                Integer n = fill.get(b[3][i]);
                fill.put(b[3][i], n == null ? 1 : n + 1);
            }
        }
        IBlockState filler = pBase;   // häufigster solider Bodenblock der Plattformen
        int fn = 0;
        for (var e : fill.entrySet()) {
            IBlockState st = Block.func_176220_d(e.getKey());
            // Only opaque blocks qualify. On equal counts, the entry met first in HashMap order
            // stays. With no qualifying entry, pBase is used.
            if (e.getValue() > fn && st.func_177230_c().func_149662_c()) { fn = e.getValue(); filler = st; }
        }
        for (long c : core) {
            if (floorDone.contains(c)) continue;
            // Reverses colKey. The high half holds x, and the low half holds z because colKey
            // masks z to 32 bits before the XOR, so negative values survive. For example, x = -3,
            // z = 5 round-trips exactly.
            int x = (int) (c >> 32), z = (int) c;
            put(w, new BlockPos(x, y0, z), filler);
            // The support block goes in only where the world has air, so map blocks below the
            // floor stay.
            if (w.func_175623_d(new BlockPos(x, y0 - 1, z))) put(w, new BlockPos(x, y0 - 1, z), pBase);
        }
        // Team bases come after the map blocks, so bed, forge and shops overwrite whatever the map
        // had there.
        for (Team t : ACTIVE) teamBase(w, t, pCenter);
        for (int[] q : real.diamonds) {
            Gen g = new Gen(cx + q[0] + 0.5, y0 + q[1] + 1.1, cz + q[2] + 0.5, 2, null);
            holo(w, g);
            GENS.add(g);
        }
        for (int[] q : real.emeralds) {
            Gen g = new Gen(cx + q[0] + 0.5, y0 + q[1] + 1.1, cz + q[2] + 0.5, 3, null);
            holo(w, g);
            GENS.add(g);
        }
        for (Gen g : GENS) g.t = genSec(g.type == 2, 1) * 20;
    }

    /** Beschreibungszeilen zu den echten Karten und zur gewählten nächsten Karte. */
    private static List<String> realMapLines() {
        List<String> l = new ArrayList<>();
        l.add("\u00a77" + SimRealMaps.summary());
        if (!SimRealMaps.maps().isEmpty()) {
            // Gewählte Karte per exaktem Schlüssel suchen; kein Treffer heißt zufällig
            SimRealMaps.RealMap m = null;
            // There is no break, so the last map with a matching key wins. No match means a random
            // map.
            for (SimRealMaps.RealMap x : SimRealMaps.maps()) if (x.key.equals(REAL_MAP.get())) m = x;
            l.add("\u00a7f" + tr("N\u00e4chste Runde: ", "Next round: ") + "\u00a7e"
                    + (m == null ? tr("zuf\u00e4llig", "random") : m.describe()));
        }
        l.add("\u00a78" + tr("Inseln, Mitte und Deko wie auf Hypixel \u2013 Bett, Schmiede und H\u00e4ndler setzt der Simulator.",
                "Islands, middle and decoration like on Hypixel \u2013 bed, forge and shops are placed by the simulator."));
        return l;
    }

    /** Baut die Mitte je Kartenform: Grundfläche, Etagen mit Aufgängen, Smaragdgeneratoren und Pfeiler. */
    private static void buildMid(WorldServer w) {
        int[] r, lv;
        switch (mapKind) {
            // r holds tier radii and lv tier heights as parallel arrays. r[0] is the base floor.
            case 1 -> { r = new int[] {11, 6}; lv = new int[] {0, 3}; }
            case 2 -> { r = new int[] {13, 7, 3}; lv = new int[] {0, 2, 4}; }
            case 3 -> { r = new int[] {20, 12, 6}; lv = new int[] {0, 3, 6}; }
            case 4 -> { r = new int[] {15}; lv = new int[] {0}; }
            default -> { r = new int[] {10}; lv = new int[] {0}; }
        }
        int big = r[0];
        boolean square = mapKind == 2;          // Festung: eckige Etagen
        // 0 puts the Archipel lobes on the axes, and PI/4 puts them on the diagonals.
        final double rot = lobesOnAxes ? 0 : Math.PI / 4;
        Cols base = switch (mapKind) {
            case 1 -> (a, b) -> {
                double ang = Math.atan2(b, a);
                if (a * a + b * b <= big * big * (1 + 0.12 * wobble(ang, 4, 2))) return true;
                // vier Ausbuchtungen rund um die Mitte
                for (int k = 0; k < 4; k++) {
                    double ag = rot + k * Math.PI / 2;
                    double lx = Math.cos(ag) * (big + 2), lz = Math.sin(ag) * (big + 2);
                    // Radius squared 30, about 5.5 blocks.
                    if ((a - lx) * (a - lx) + (b - lz) * (b - lz) <= 30) return true;
                }
                return false;
            };
            case 2 -> (a, b) -> Math.max(Math.abs(a), Math.abs(b)) <= big;
            case 3 -> (a, b) -> a * a + b * b <= big * big * (1 + 0.07 * wobble(Math.atan2(b, a), 4, 3));
            case 4 -> (a, b) -> {
                double d2 = a * a + b * b;
                double ang = Math.atan2(b, a);
                return d2 <= big * big * (1 + 0.10 * wobble(ang, 4, 4))
                    && d2 >= 9 * 9 * (1 + 0.15 * wobble(ang, 4, 5));     // Ring: Loch in der Mitte
            };
            default -> (a, b) -> a * a + b * b <= big * big + 4;
        };
        // Eight blocks of margin cover wobble and lobes. For Archipel, big is 11 and the lobes are
        // centred at 13 with a radius of about 5.5, reaching 18.5, inside reach 19.
        int reach = big + 8;
        plate(w, (a, y, b) -> new BlockPos(cx + a, y, cz + b), -reach, reach, -reach, reach, y0,
                mapKind == 3 ? 4 : 3, base,
                (a, b, d) -> d == 1 ? pRing : (a + b) % 2 == 0 ? pCenter : pCenter2);
        int[][] axes = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int i = 1; i < r.length; i++) {
            int ri = r[i], h = lv[i], low = lv[i - 1];
            Cols tier = square ? (a, b) -> Math.max(Math.abs(a), Math.abs(b)) <= ri
                                : (a, b) -> a * a + b * b <= ri * ri + 2;
            for (int dx = -ri - 1; dx <= ri + 1; dx++)
                for (int dz = -ri - 1; dz <= ri + 1; dz++) {
                    if (!tier.in(dx, dz)) continue;
                    boolean rim = edgeDist(tier, dx, dz, 1) == 1;   // Rand der Etage
                    // Each tier fills from just above the previous level up to its own height.
                    // Only the top layer gets the rim and checkerboard.
                    for (int y = low + 1; y <= h; y++) {
                        IBlockState s = y < h ? pBase : rim ? pRing : (dx + dz) % 2 == 0 ? pCenter : pCenter2;
                        put(w, new BlockPos(cx + dx, y0 + y, cz + dz), s);
                    }
                }
            // Aufgänge entlang der Achsen in halben Stufen, drei Blöcke breit
            for (int[] a : axes) {
                // Example for low 0, h 3: k = 0 gives surface 3.5 (blocks at 1 and 2 plus a slab
                // at 3), k = 1 gives 3.0, and k = 4 gives 1.5 with only a slab at 1. k = 5 reaches
                // 1.0 and stops. Each step lies one block further out.
                for (int k = 0; ; k++) {
                    double surf = h + 1 - 0.5 * (k + 1);
                    if (surf <= low + 1) break;
                    int far = ri + 1 + k;
                    int full = (int) Math.floor(surf);
                    for (int s = -1; s <= 1; s++) {
                        int x = cx + a[0] * far + (a[1] != 0 ? s : 0), z = cz + a[1] * far + (a[0] != 0 ? s : 0);
                        for (int y = low + 1; y < full; y++)
                            put(w, new BlockPos(x, y0 + y, z), y == full - 1 ? pCenter : pBase);
                        if (surf > full) put(w, new BlockPos(x, y0 + full, z), pSlab);
                    }
                }
            }
        }
        int top = lv[lv.length - 1], rt = r[r.length - 1];
        // Ring: erhöhte Plattform in der Mitte trägt die Smaragdgeneratoren
        if (mapKind == 4) {
            // Ring has one tier, so top would be 0 and rt 15. The raised platform replaces both,
            // so the generators stand on it.
            top = 5; rt = 3;
            plate(w, (a, y, b) -> new BlockPos(cx + a, y, cz + b), -4, 4, -4, 4, y0 + top, 2,
                    (a, b) -> a * a + b * b <= 11,
                    (a, b, d) -> d == 1 ? pRing : pCenter);
        }
        // Smaragdgeneratoren auf der obersten Etage: vier bei acht Teams oder Gigant, sonst zwei
        int e = Math.min(4, rt - 1);
        int[][] ems = ACTIVE.size() == 8 || mapKind == 3
                ? new int[][] {{e, 0}, {-e, 0}, {0, e}, {0, -e}} : new int[][] {{e, 0}, {-e, 0}};
        for (int[] q : ems) {
            int ex = cx + q[0], ez = cz + q[1];
            put(w, new BlockPos(ex, y0 + top, ez), Blocks.field_150475_bE.func_176223_P());
            Gen g = new Gen(ex + 0.5, y0 + top + 1.1, ez + 0.5, 3, null);
            holo(w, g);
            GENS.add(g);
        }
        // Festung builds its own middle and gets no pillars.
        if (mapKind == 2) { fortressMid(w, big); return; }
        // Pfeiler mit Leuchtstein auf den Diagonalen
        int pd = mapKind == 0 ? 6 : (int) ((big - 2) / 1.41);
        for (int[] q : new int[][] {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            int px = q[0] * pd, pz = q[1] * pd;
            // For the ring this also skips points inside the hole.
            if (!base.in(px, pz)) continue;   // nur auf der Grundfläche
            for (int h = 1; h <= 3; h++)
                put(w, new BlockPos(cx + px, y0 + h, cz + pz),
                        h == 3 ? Blocks.field_150426_aN.func_176223_P() : pPillar);
        }
    }
}
