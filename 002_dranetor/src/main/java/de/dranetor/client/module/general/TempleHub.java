/*
 * Builds a fixed hub world out of blocks: a wavy main island around the origin with five stepped
 * square terraces, a domed round hall carved through them, four gate corridors and stair ramps, a
 * tower cluster on the summit, a moat with drains, a garden, four satellite islets and one island
 * with bridges for each non-HALL category of TrainingPlatforms. Every placement goes through s,
 * which writes into chunk section storage via fastSet and records the chunks and light-relevant
 * positions it touched in two static buffers. flush then relights those positions and sends the
 * touched chunks to watching players, and clears the buffers. build runs the steps in a fixed
 * order, because later steps carve into, overwrite or scan blocks that earlier steps placed.
 * buildVariant reuses s and flush for IslandVariantBuild, and clearOld empties a box with the
 * world's own setter.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** Tempel-Insel: gestufte Terrassen, Kuppelhalle in der Mitte, Gipfeltuerme und Kategorie-Inseln. */
final class TempleHub {
    private TempleHub() {}

    /**
     * Base height of the island surface. Every other height in the class is an offset from it, for
     * example the top of the summit tier at Y + 45 = 145.
     */
    private static final int Y = 100;
    static final int HALL_R = 18;
    static final int HALL_H = 26;
    static final int ISLAND_R = 84;
    /**
     * Index 0 is the lowest tier. The array length sets the tier count, so five tiers of TIER
     * blocks put the summit floor at Y + 1 + 5 * 9 = 146.
     */
    private static final int[] HALF = {56, 46, 36, 27, 19};   // halbe Kantenlaenge je Etage
    /**
     * Height of one tier: tier t spans y0 = Y + 1 + t * 9 up to top = y0 + 8. Tier 0 is therefore
     * 101..109 and tier 4 is 137..145.
     */
    private static final int TIER = 9;
    /**
     * Shared by every helper. build sets both fields, while buildVariant sets only w because the
     * s/fastSet path it uses never reads rnd.
     */
    private static WorldServer w;
    private static Random rnd;

    private static final IBlockState Q   = Blocks.field_150406_ce.func_176203_a(15);
    private static final IBlockState QC  = Blocks.field_180397_cI.func_176203_a(2);
    private static final IBlockState QP  = Blocks.field_150343_Z.func_176223_P();
    private static final IBlockState DIO = Blocks.field_150406_ce.func_176203_a(7);
    private static final IBlockState DP  = Blocks.field_150368_y.func_176223_P();
    private static final IBlockState PB  = Blocks.field_180397_cI.func_176203_a(1);
    private static final IBlockState PU  = Blocks.field_150406_ce.func_176203_a(11);
    private static final IBlockState CY  = Blocks.field_150406_ce.func_176203_a(9);
    private static final IBlockState GOLD = Blocks.field_150406_ce.func_176203_a(3);
    private static final IBlockState SL  = Blocks.field_180398_cJ.func_176223_P();
    private static final IBlockState GL_PU = Blocks.field_150399_cn.func_176203_a(11);
    private static final IBlockState GL_CY = Blocks.field_150399_cn.func_176203_a(3);
    private static final IBlockState QSLAB = Blocks.field_150333_U.func_176203_a(6);
    private static final IBlockState QSLAB_TOP = Blocks.field_150333_U.func_176203_a(14);
    private static final IBlockState AIR = Blocks.field_150350_a.func_176223_P();
    private static final IBlockState STAIRS = Blocks.field_150387_bl.func_176223_P();

    /**
     * Keyed by packed chunk coordinates, so a chunk written many times is queued and sent once.
     * fastSet fills it and flush drains it.
     */
    private static final Map<Long, Chunk> TOUCHED = new HashMap<>();
    /**
     * Positions whose old or new block reported a nonzero func_149750_m value. Duplicates are
     * possible, and each entry costs one block-light update in flush.
     */
    private static final List<BlockPos> LIGHTS = new ArrayList<>();

    /** Setzt Bloecke direkt in den Chunk-Speicher; Tile-Entities und Fluessigkeiten gehen den normalen Weg. */
    private static void fastSet(BlockPos pos, IBlockState state) {
        // Both the new state and the state being replaced are checked, so that a block with a tile
        // entity is neither written nor removed behind the world's back.
        Block block = state.func_177230_c();
        IBlockState old = w.func_180495_p(pos);
        // These cases go through the world's own setter with flag 2 and return early. They are
        // therefore not added to TOUCHED, and flush does not resend them.
        if (block.hasTileEntity(state) || old.func_177230_c().hasTileEntity(old) || block instanceof BlockLiquid) {
            w.func_180501_a(pos, state, 2);
            return;
        }
        Chunk chunk = w.func_175726_f(pos);
        ExtendedBlockStorage[] storage = chunk.func_76587_i();
        // s only passes y from 1 to 255, so the section index is always within 0..15.
        int ySection = pos.func_177956_o() >> 4;
        if (storage[ySection] == null) {
            // Writing air into a section that does not exist would change nothing, so no empty
            // section is allocated for it.
            if (block == Blocks.field_150350_a) return;
            // A new section starts at the base y of its 16-block slice. Its second argument is
            // taken from the world's provider.
            storage[ySection] = new ExtendedBlockStorage(ySection << 4, !w.field_73011_w.func_177495_o());
        }
        // Both sides are checked because removing a light-emitting block needs a relight just as
        // much as adding one does.
        if (old.func_177230_c().func_149750_m() > 0 || block.func_149750_m() > 0) {
            LIGHTS.add(pos);
        }
        // Coordinates are masked to the 0..15 local range of the section. A negative x or z gives
        // the right local index because the mask acts on the two's-complement value.
        storage[ySection].func_177484_a(pos.func_177958_n() & 15, pos.func_177956_o() & 15, pos.func_177952_p() & 15, state);
        // The chunk is recorded after the write, so flush sends the updated contents.
        TOUCHED.put(ChunkCoordIntPair.func_77272_a(chunk.field_76635_g, chunk.field_76647_h), chunk);
    }

    /** Licht neu berechnen und geaenderte Chunks an alle Spieler senden, die sie sehen. */
    private static void flush() {
        // Both per-chunk calls run before any packet goes out, so players receive chunks in their
        // recalculated state.
        for (Chunk chunk : TOUCHED.values()) {
            chunk.func_76603_b();
            chunk.func_76630_e();
        }
        // Only block light is recomputed here, one update per queued position.
        for (BlockPos pos : LIGHTS) {
            w.func_180500_c(EnumSkyBlock.BLOCK, pos);
        }
        // Each player is paired with each touched chunk, and a chunk is sent only when the player
        // manager reports that this player watches it. Chunks out of view are simply left for the
        // normal loading path.
        for (EntityPlayerMP viewer : w.func_73046_m().func_71203_ab().field_72404_b) {
            for (Chunk chunk : TOUCHED.values()) {
                if (w.func_73040_p().func_72694_a(viewer, chunk.field_76635_g, chunk.field_76647_h)) {
                    // The mask 0xFFFF has one bit for each of the 16 vertical sections, so the
                    // whole column is resent, including sections that fastSet created.
                    viewer.field_71135_a.func_147359_a(new S21PacketChunkData(chunk, true, 0xFFFF));
                }
            }
        }
        // Both buffers are emptied, so the next build starts with nothing queued.
        TOUCHED.clear();
        LIGHTS.clear();
    }

    static void build(WorldServer world) {
        // HALL stations are collected as {x, z, color} before anything is placed. hall() then lays
        // a pad at each of them on the hall floor.
        List<int[]> lane = new ArrayList<>();
        for (TrainingPlatforms.Ex e : TrainingPlatforms.all())
            if (e.cat == TrainingPlatforms.Cat.HALL) lane.add(new int[]{ e.x, e.z, e.cat.color });
        // The fixed seed makes every random choice repeat from build to build. Adding, removing or
        // reordering any rnd call shifts every later random tree, icicle and flower.
        w = world; rnd = new Random(2710L);
        long t0 = System.currentTimeMillis();
        // Order matters. The hall carves air through the terraces, and the gates carve through the
        // hall wall. hallRoutes overwrites the hall floor, moat skips air, and garden scans for
        // the topmost solid blocks. flush must come last, because nothing is sent before it runs.
        island();
        terraces();
        stairs();
        hall(lane);
        gates();
        hallRoutes();
        summit();
        moat();
        garden();
        satellites();
        categoryIslands();
        flush();
        BwLog.LOG.info("Tempel-Insel gebaut in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /** Baut eine Inselvariante und sendet die geaenderten Chunks. */
    static void buildVariant(WorldServer world, IslandVariant variant) {
        // Only w is set. rnd keeps whatever the last build left, which is fine because the s
        // callback never reads it.
        w = world;
        // The buffers are cleared in finally, so a failure in IslandVariantBuild or flush cannot
        // leave stale chunks or light positions for the next build to send.
        try {
            IslandVariantBuild.build(variant, TempleHub::s);
            flush();
        } finally {
            TOUCHED.clear();
            LIGHTS.clear();
        }
    }

    static void clearOld(WorldServer world) {
        // Clears the box x and z in -24..24, y 68..112 with the world's normal setter. It uses
        // neither fastSet nor the shared buffers, so it needs no flush and does not depend on w.
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++)
                for (int y = 68; y <= 112; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!world.func_175623_d(p)) world.func_180501_a(p, AIR, 2);
                }
    }

    // =======================================================================
    // Hilfsmittel
    // =======================================================================
    private static void s(int x, int y, int z, IBlockState st) {
        // Out-of-range heights and a null state are dropped silently. bridges relies on this by
        // passing null for cells it leaves untouched.
        if (st == null || y < 1 || y > 255) return;
        fastSet(new BlockPos(x, y, z), st);
    }
    private static boolean air(int x, int y, int z) {
        return w.func_175623_d(new BlockPos(x, y, z));
    }
    private static void box(int x0, int y0, int z0, int x1, int y1, int z1, Mat m) {
        // Bounds are inclusive and taken through min and max, so corners may be given in either
        // order. Mat chooses the state for each individual cell.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    s(x, y, z, m.at(x, y, z));
    }
    private static void sphere(double cx, double cy, double cz, double r, IBlockState st, boolean onlyAir) {
        // Covers every integer offset whose squared length is at most r², around the floored
        // centre. With r = 0.6, ri = 1, and only the centre offset passes (0 <= 0.36), so the
        // smallest radius used anywhere still places one block.
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dy = -ri; dy <= ri; dy++)
                for (int dz = -ri; dz <= ri; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    int x = (int) Math.floor(cx) + dx, y = (int) Math.floor(cy) + dy, z = (int) Math.floor(cz) + dz;
                    if (onlyAir && !air(x, y, z)) continue;
                    s(x, y, z, st);
                }
    }
    /**
     * Callback that supplies the state for each position, so box can fill patterned volumes.
     */
    private interface Mat { IBlockState at(int x, int y, int z); }

    /**
     * Sets two properties of BlockLeaves to false on the given metadata.
     */
    private static IBlockState leaves(int meta) {
        return Blocks.field_150362_t.func_176203_a(meta)
            .func_177226_a(BlockLeaves.field_176237_a, false)
            .func_177226_a(BlockLeaves.field_176236_b, false);
    }
    private static IBlockState stair(IBlockState base, EnumFacing f, boolean upsideDown) {
        return base.func_177226_a(BlockStairs.field_176309_a, f)
            .func_177226_a(BlockStairs.field_176308_b, upsideDown ? BlockStairs.EnumHalf.TOP : BlockStairs.EnumHalf.BOTTOM);
    }
    /** weisser Stein mit seltenen Flecken */
    private static IBlockState white() { return rnd.nextInt(9) == 0 ? DIO : Q; }

    // =======================================================================
    // Hauptinsel: gewellte Plattform + haengende Steinzapfen
    // =======================================================================
    private static void island() {
        // Collects the surface positions so that FloatingRock.under can build the rock body
        // beneath exactly this outline.
        List<BlockPos> top = new ArrayList<>();
        // The square loop bound of 90 clips the outline where lim exceeds it. The three sine terms
        // can push lim up to 84 + 4 + 2.5 + 1.5 = 92.
        int ry = 90;
        for (int x = -ry; x <= ry; x++)
            for (int z = -ry; z <= ry; z++) {
                double d = Math.sqrt(x * x + z * z);
                double a = Math.atan2(z, x);
                // The three sine terms with 3, 7 and 13 lobes make the shoreline irregular while
                // keeping it within about 8 blocks of ISLAND_R.
                double lim = ISLAND_R + 4 * Math.sin(a * 3 + 1.0) + 2.5 * Math.sin(a * 7 + 2.0) + 1.5 * Math.sin(a * 13);
                if (d > lim) continue;
                int m = Math.max(Math.abs(x), Math.abs(z));
                IBlockState top_;
                // Checks run in this order: the rim beyond d 76 gets one state. Next come the two
                // axis paths five cells each side of centre, with GOLD on their |4| edges and PU
                // on every fourth Chebyshev ring. Then the square band at Chebyshev 58..61, then
                // the diagonal grid where (x + z) & 7 is 0, for example (10, 6). All other cells
                // get white().
                if (d > ISLAND_R - 8) top_ = Blocks.field_150349_c.func_176223_P();
                else if (Math.abs(x) <= 4 || Math.abs(z) <= 4)
                    top_ = (Math.abs(x) == 4 || Math.abs(z) == 4) ? GOLD : m % 4 == 0 ? PU : QC;
                else if (m >= 58 && m <= 61) top_ = DP;
                else top_ = (((x + z) & 7) == 0) ? PB : white();
                s(x, Y, z, top_);
                top.add(new BlockPos(x, Y, z));
            }
        // The rock hangs down from the recorded top surface, with Y - 54 passed as the depth
        // argument.
        FloatingRock.under(top, Y - 54, (pos, st) -> s(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), st));
        // Zapfen haengen unterschiedlich weit
        for (int k = 0; k < 16; k++) {
            // Each icicle uses four rnd values, so changing this loop shifts all later random
            // output.
            double spAng = rnd.nextDouble() * Math.PI * 2;
            double dist = ISLAND_R * (0.15 + rnd.nextDouble() * 0.60);
            int sx = (int) (Math.cos(spAng) * dist), sz = (int) (Math.sin(spAng) * dist);
            // Walks down from just under the surface to the first air, which marks the bottom of
            // the rock, but stops at Y - 52 so a column without any air cannot run away.
            int sy = Y - 1;
            while (!air(sx, sy, sz) && sy > Y - 52) sy--;
            double len = 14 + rnd.nextDouble() * 24;
            double rad = 3.0 + rnd.nextDouble() * 3.5;
            for (int i = 0; i < len; i++) {
                // The radius shrinks linearly from rad to near zero over len layers. Math.max in
                // the call keeps at least one block per layer.
                double rr = rad * (1.0 - i / len);
                // Each layer starts three blocks above the found bottom and drifts on a small
                // circle. Passing onlyAir means the spheres only fill air and never replace the
                // rock they hang from. Every sixth layer (i % 6 == 4) uses glass, and the colour
                // alternates by icicle parity.
                sphere(sx + Math.sin(i * 0.2 + k) * 1.5, sy - i + 3, sz + Math.cos(i * 0.2 + k) * 1.5, Math.max(0.6, rr),
                    (i % 6 == 4) ? (k % 2 == 0 ? GL_PU : GL_CY) : Blocks.field_150348_b.func_176223_P(), true);
            }
        }
    }

    // =======================================================================
    // Etagen: Wandring, Zinnen, Ecktuerme
    // =======================================================================
    private static void terraces() {
        int tiers = HALF.length;
        for (int t = 0; t < tiers; t++) {
            int h = HALF[t];
            // Worked example: t = 2 gives y0 = 119, top = 127 and a half-width of 36.
            int y0 = Y + 1 + t * TIER, top = y0 + TIER - 1;
            for (int x = -h; x <= h; x++)
                for (int z = -h; z <= h; z++) {
                    int m = Math.max(Math.abs(x), Math.abs(z));
                    // The interior of the upper tiers gets only a two-layer roof of Q. Tier 0
                    // falls through to the else branch, where the condition on y limits its
                    // interior to the top two layers too, but with terraceMat states. The outer
                    // two rings get full-height walls.
                    if (m < h - 1 && t > 0) {
                        // Innenflaeche der oberen Etagen: nur die Decke
                        s(x, top, z, Q); s(x, top - 1, z, Q);
                    } else {
                        // Wand aussen, innen nur die obersten zwei Lagen
                        for (int y = y0; y <= top; y++)
                            if (m >= h - 1 || y >= top - 1)
                                s(x, y, z, terraceMat(x, y, z, h, y0, top, m == h));
                    }
                }
            // Zinnen auf jedem zweiten Block
            for (int k = -h; k <= h; k += 2)
                for (int[] s : new int[][]{{k, -h}, {k, h}, {-h, k}, {h, k}})
                    s(s[0], top + 1, s[1], (k % 8 == 0) ? GOLD : QC);
            // Ecktuerme auf jeder Etage
            for (int[] c : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}})
                tower(c[0] * h, top + 1, c[1] * h, 3 + t / 2, 4 + t, false);
        }
    }

    /** Mosaik fuer die Terrassenwand */
    private static IBlockState terraceMat(int x, int y, int z, int h, int y0, int top, boolean outer) {
        // The horizontal bands are tested before the vertical patterns, so the top, band and base
        // rows stay continuous across corners and pilasters.
        if (y == top) return QC;                                   // obere Kante
        if (y == top - 1) return DP;                               // Band
        if (y == y0) return PB;                                    // Sockelkante
        // u is the coordinate running along the wall face: z on the x = ±h faces and x on the z =
        // ±h faces. This lets one modulo pattern work on all four sides.
        int u = Math.abs(x) == h ? z : x;
        if (Math.abs(x) == h && Math.abs(z) == h) return QP;       // Ecke
        // Pilasters stand on every sixth position along the face, capped with GOLD at top - 2.
        // Example: x = h, z = 6 gives floorMod 0, so the cell is a pilaster.
        if (Math.floorMod(u, 6) == 0) return (y == top - 2) ? GOLD : QP; // Pilaster
        int r = y - y0;
        // Slits sit halfway between pilasters (u mod 6 == 3) in relative rows 2..4. The outermost
        // ring gets glass topped with a slab, while the inner ring behind it gets SL.
        if (Math.floorMod(u, 6) == 3 && r >= 2 && r <= 4)          // Fensterschlitz
            return outer ? (r == 4 ? QSLAB_TOP : GL_PU) : SL;
        if (r == 1 && outer) return PU;
        // Plain wall is Q with a one-in-nine chance of DIO, the same odds as white().
        return rnd.nextInt(9) == 0 ? DIO : Q;
    }

    // =======================================================================
    // Tuerme: verjuengt, mit Zinnen, Kuppel und Spitze; optional Leuchtfeuer
    // =======================================================================
    /** @return Y oberhalb der Spitze */
    private static int tower(int cx, int y0, int cz, int halfW, int height, boolean beacon) {
        // Stacks height floors of four blocks each, from y0 upward. y then ends at y0 + 4 *
        // height, where the dome and spire begin.
        int y = y0;
        for (int f = 0; f < height; f++) {
            // Half-width tapers with the floor index but never falls below 1. For the main summit
            // tower (halfW 9, height 17): floor 0 → 9, floor 10 → round(4.5) = 5, floor 16 →
            // round(1.8) = 2.
            int hh = Math.max(1, (int) Math.round(halfW * (1.0 - f / (double) (height + 3))));
            IBlockState wall = (f % 3 == 0) ? PU : (f % 3 == 1 ? Q : DP);
            for (int x = -hh; x <= hh; x++)
                for (int z = -hh; z <= hh; z++) {
                    // Edge cells get three wall layers (k = 0..2). Interior cells get only the k =
                    // 2 layer plus the cap at y + 3, which forms a two-block floor slab between
                    // storeys.
                    boolean edge = Math.max(Math.abs(x), Math.abs(z)) == hh;
                    boolean corner = Math.abs(x) == hh && Math.abs(z) == hh;
                    for (int k = 0; k < 3; k++) {
                        if (edge || k >= 2) {
                            // Corners use QP. When hh is at least 2, the middle of each face (x ==
                            // 0 or z == 0) at k = 1 gets a glass window.
                            IBlockState mat = corner ? QP : (k == 1 && hh >= 2 && (x == 0 || z == 0) ? GL_CY : wall);
                            s(cx + x, y + k, cz + z, mat);
                        }
                    }
                    // The cap row forms a crenel ring: GOLD on corners, slabs along the edges and
                    // Q inside.
                    if (edge) s(cx + x, y + 3, cz + z, (corner) ? GOLD : QSLAB); // Zinnenkranz
                    else s(cx + x, y + 3, cz + z, Q);
                }
            // A light block sits in the hollow centre of each storey, but only once the floor is
            // wide enough to have an interior.
            if (hh >= 2) s(cx, y + 1, cz, SL);
            y += 4;
        }
        // Kuppel
        sphere(cx, y + 1, cz, Math.max(1.5, halfW * 0.55), PU, false);
        sphere(cx, y + 1, cz, Math.max(0.8, halfW * 0.30), SL, false);
        // Spitze
        int spire = Math.max(3, halfW + 2);
        // The spire is at least three blocks tall, and its top two blocks are GOLD.
        for (int k = 0; k < spire; k++)
            s(cx, y + 2 + k, cz, k >= spire - 2 ? GOLD : QP);
        // For the main tower: y = 146 + 68 = 214 and spire = 11, so topY = 227. A beacon tower
        // then uses 227..229, still below the limit of 255 enforced by s.
        int topY = y + 2 + spire;
        if (beacon) {
            // 3x3-Plattform + Leuchtfeuer
            box(cx - 1, topY, cz - 1, cx + 1, topY, cz + 1, (x, yy, zz) -> Blocks.field_150484_ah.func_176223_P());
            s(cx, topY + 1, cz, Blocks.field_150461_bJ.func_176223_P());
            s(cx, topY + 2, cz, GL_CY);
        }
        // Returns the height just above the spire, where a beacon platform would start.
        return topY;
    }

    // =======================================================================
    // Treppenzungen von der Ebene bis zur obersten Etage, je Himmelsrichtung eine
    // =======================================================================
    private static void stairs() {
        // The stair top reaches the summit height (45 above Y), with one ramp per cardinal
        // direction, from just outside the hall out to the lowest tier edge.
        int summitRel = HALF.length * TIER;
        int[][] dirs = {{1,0},{-1,0},{0,-1},{0,1}};
        // up[d] is the facing given to stair blocks on ramp d. The order must match dirs.
        EnumFacing[] up = {EnumFacing.WEST, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.NORTH};
        for (int d = 0; d < dirs.length; d++) {
            int[] dv = dirs[d];
            // r runs from 19 to 56 outward. At each step, steP is the height here and inP the
            // height one block further in.
            for (int r = HALL_R + 1; r <= HALF[0]; r++) {
                int steP = height(r, summitRel);
                int inP  = height(r - 1, summitRel);
                for (int t = -6; t <= 6; t++) {
                    // Maps the radial step r and the cross offset t into world space: along the
                    // ramp axis, and across it on the other axis.
                    int x = dv[0]*r + (dv[1]!=0 ? t : 0), z = dv[1]*r + (dv[0]!=0 ? t : 0);
                    // Cells at t = ±6 become side walls, five blocks tall down to the base, with a
                    // crown block one above the step.
                    if (Math.abs(t) == 6) {
                        // Seitenwange mit Krone
                        for (int p = Math.max(1, steP - 4); p <= steP + 1; p++)
                            s(x, Y + p, z, p == steP + 1 ? ((r % 4 == 0) ? GOLD : QC) : PU);
                    } else {
                        // Unterbau + Stufe
                        for (int p = Math.max(1, steP - 4); p < steP; p++) s(x, Y + p, z, Q);
                        // A stair block is placed only where the inner neighbour is higher. Where
                        // rounding gives two equal heights, a flat block goes in instead: PU on
                        // the centre three cells, QC elsewhere.
                        if (steP > 0) s(x, Y + steP, z,
                            (inP > steP) ? stair(STAIRS, up[d], false) : (Math.abs(t) <= 1 ? PU : QC));
                    }
                }
                // alle TIER Bloecke eine Laterne auf den Wangen
                if (r % TIER == 0) {
                    // Lanterns go on both side walls where r is a multiple of TIER, that is at r =
                    // 27, 36, 45 and 54.
                    for (int t : new int[]{-6, 6}) {
                        int x = dv[0]*r + (dv[1]!=0 ? t : 0), z = dv[1]*r + (dv[0]!=0 ? t : 0);
                        s(x, Y + steP + 2, z, QP);
                        s(x, Y + steP + 3, z, SL);
                        s(x, Y + steP + 4, z, QSLAB);
                    }
                }
            }
        }
    }

    private static int height(int r, int summitRel) {
        // Maps radius linearly from Y - 90 = 10 at HALF[0] up to 10 + 35 = 45 at HALL_R, clamped
        // to [10, summitRel]. Example: r = 19 gives round(10 + 35 * 37 / 38) = 44, and r = 56
        // gives 10.
        return (int) Math.max(Y - 90, Math.min(summitRel, Math.round(Y - 90 + (summitRel - TIER - 1) * (HALF[0] - r) / (double) (HALF[0] - HALL_R))));
    }

    // =======================================================================
    // Mittelhalle: Rundbau mit Kuppel, Bodenmosaik, Brunnen, Galerie und Leuchtern
    // =======================================================================
    private static void hall(List<int[]> pads) {
        int R = HALL_R;
        // Hohlraum + Wand + Kuppel
        for (int x = -R - 2; x <= R + 2; x++)
            for (int z = -R - 2; z <= R + 2; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Heights run up to HALL_H + R + 2 = 46 above Y, enough for the dome shell.
                for (int y = 1; y <= HALL_H + R + 2; y++) {
                    // Up to HALL_H the distance is cylindrical. Above it, the distance is measured
                    // from (0, HALL_H, 0), which turns the cylinder into a hemisphere of radius R.
                    double dd = y <= HALL_H ? d : Math.sqrt(d * d + (y - HALL_H) * (y - HALL_H));
                    // Below R + 0.5 the cell is air, and this clears the terraces inside. From
                    // there to R + 2.5 is the two-block shell.
                    if (dd < R + 0.5) s(x, Y + y, z, AIR);
                    else if (dd < R + 2.5) s(x, Y + y, z, y <= HALL_H ? hallWall(x, y, z) : domeMat(x, y, z));
                }
            }
        // Bodenmosaik mit Strahlen und Ringen
        for (int x = -R; x <= R; x++)
            for (int z = -R; z <= R; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > R + 0.5) continue;
                double a = Math.atan2(z, x);
                // Rays sit where sin(4a) is near zero, which happens every 45 degrees, and they
                // are kept out of the inner five blocks.
                boolean ray = Math.abs(Math.sin(a * 4.0)) < 0.06 && d > 5.0;
                // band is the integer distance. Bands 0, 5, 10 and 15 become rings, bands 2, 7, 12
                // and 17 get DP, and the separate PB case for band 17 is checked later than that.
                int band = (int) d;
                s(x, Y, z, ray ? GOLD
                    : band % 5 == 0 ? ((x * 7 + z * 3) % 4 == 0 ? SL : PU)
                    : band % 5 == 2 ? DP
                    : band == 17 ? PB
                    : ((x + z) & 1) == 0 ? Q : DIO);
            }
        // Brunnen
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++) {
                double d = Math.sqrt(x * x + z * z);
                // A basin of radius 3.4 filled one block up, surrounded by a rim ring with
                // alternating slabs above it.
                if (d <= 3.4) {
                    s(x, Y, z, SL);
                    s(x, Y + 1, z, Blocks.field_150355_j.func_176223_P());
                } else if (d <= 4.5) {
                    s(x, Y + 1, z, QC);
                    s(x, Y + 2, z, ((x + z) & 1) == 0 ? QSLAB : AIR);
                }
            }
        // Plattformen der Halle
        for (int[] p : pads)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    // The pad rim is GOLD and is drawn only where it stays inside the hall radius,
                    // so it does not cut into the wall. The inner 3x3 is coloured by the station
                    // colour, with SL at the centre.
                    boolean rim = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
                    if (rim) {
                        if (Math.sqrt((p[0] + dx) * (p[0] + dx) + (p[1] + dz) * (p[1] + dz)) < R - 0.5)
                            s(p[0] + dx, Y, p[1] + dz, GOLD);
                    } else {
                        s(p[0] + dx, Y, p[1] + dz, dx == 0 && dz == 0 ? SL : Blocks.field_150406_ce.func_176203_a(p[2]));
                    }
                }
        // Galerie mit Gelaender
        int gy = 111;
        for (int x = -R; x <= R; x++)
            for (int z = -R; z <= R; z++) {
                double d = Math.sqrt(x * x + z * z);
                // The gallery floor covers distances 15..18.5 at gy. The narrow ring just inside
                // it, 14.3..15, also gets a railing block on top.
                if (d >= 15.0 && d < R + 0.5) {
                    s(x, gy, z, QSLAB_TOP);
                } else if (d >= 14.3 && d < 15.0) {
                    s(x, gy, z, QSLAB_TOP);
                    s(x, gy + 1, z, Blocks.field_150386_bk.func_176223_P());
                }
            }
        for (int x = -R; x <= R; x++)
            for (int z = -R; z <= R; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Light blocks are set into the gallery floor on every fourth diagonal inside
                // distance 15.5..17.
                if (d >= 15.5 && d < 17.0 && ((x + z) & 3) == 0) s(x, gy, z, SL);
            }
        // Saeulen unter der Galerie
        for (int k = 0; k < 12; k++) {
            // Twelve columns stand 30 degrees apart, offset by 15 degrees. Any column within 5
            // blocks of an axis is skipped, so none blocks a gate corridor.
            double a = k * Math.PI / 6 + Math.PI / 12;
            int x = (int) Math.round(Math.cos(a) * 15.0);
            int z = (int) Math.round(Math.sin(a) * 15.0);
            // Example: k = 0 gives a = 15 degrees → (14, 4). min(|14|, |4|) = 4, so that column is
            // skipped.
            if (Math.min(Math.abs(x), Math.abs(z)) <= 5) continue;
            for (int y = Y + 1; y < gy; y++)
                s(x, y, z, y == gy - 1 ? SL : y == Y + 1 ? QC : QP);
        }
        // Sitzstufen an der Wand
        for (int k = 0; k < 12; k++) {
            // Three samples around each of twelve angles give short curved benches at radius 17.
            // Those within 6 of an axis are skipped.
            double a = k * Math.PI / 6;
            for (int i = -1; i <= 1; i++) {
                double b = a + i * 0.06;
                int x = (int) Math.round(Math.cos(b) * 17.0);
                int z = (int) Math.round(Math.sin(b) * 17.0);
                if (Math.min(Math.abs(x), Math.abs(z)) <= 6) continue;
                // The facing follows the dominant component of the direction outward from the
                // centre, for example b = 0 gives EAST.
                EnumFacing f = Math.abs(Math.cos(b)) > Math.abs(Math.sin(b))
                    ? (Math.cos(b) > 0.0 ? EnumFacing.EAST : EnumFacing.WEST)
                    : (Math.sin(b) > 0.0 ? EnumFacing.SOUTH : EnumFacing.NORTH);
                // A seat is placed only into air, so it never replaces the wall or a column.
                if (air(x, Y + 1, z)) s(x, Y + 1, z, stair(STAIRS, f, false));
            }
        }
        // Lichtsaeule ueber dem Brunnen
        for (int y = 9; y <= 24; y++) {
            // The profile is a sine bulge: about 0.48 at y = 9 and a peak of 2.6 around y = 16.5.
            double r = 2.6 * Math.sin((y - 8) / 17.0 * Math.PI);
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++) {
                    // The distance is a slightly squashed diamond. Cells more than 1.2 inside the
                    // edge form an SL core, while outer cells alternate the glass colour every two
                    // layers.
                    double d = Math.abs(x) + Math.abs(z) * 0.9;
                    if (d <= r) s(x, Y + y, z, d <= r - 1.2 ? SL : (y % 4 < 2 ? GL_PU : GL_CY));
                }
        }
        // Ketten bis zur Kuppel
        for (int[] q : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}})
            for (int y = 25; y <= HALL_H + R; y++)
                if (air(q[0], Y + y, q[1])) s(q[0], Y + y, q[1], Blocks.field_150386_bk.func_176223_P());
        // Leuchter an der Kuppel
        for (int k = 0; k < 6; k++) {
            double a = k * Math.PI / 3 + 0.3;
            int x = (int) Math.round(Math.cos(a) * 10.0);
            int z = (int) Math.round(Math.sin(a) * 10.0);
            // 126 is Y + HALL_H. The added term is the height of the inner dome surface at radius
            // 10: (int) sqrt(18.5² - 100) = 15, so each chain runs from 117 up to 140, just below
            // the shell.
            int ceil = 126 + (int) Math.sqrt(Math.max(0.0, (R + 0.5) * (R + 0.5) - 100.0));
            for (int y = 117; y < ceil; y++) s(x, y, z, Blocks.field_150386_bk.func_176223_P());
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    int m = Math.abs(dx) + Math.abs(dz);
                    if (m > 2) continue;
                    // Each chandelier is a diamond of radius 2 at 116: an SL centre with a GOLD
                    // rim, SL hanging under the rim at 115 and glass under the centre.
                    s(x + dx, 116, z + dz, m == 2 ? GOLD : SL);
                    if (m == 2) s(x + dx, 115, z + dz, SL);
                }
            s(x, 115, z, GL_PU);
        }
    }

    /** Hallenwand: Pilaster, Regale unten, Wollfelder, Fensterband */
    private static IBlockState hallWall(int x, int y, int z) {
        double a = Math.atan2(z, x);
        // seg runs from 0 to 12, one unit per 30-degree wall segment, and frac is the position
        // within a segment.
        double seg = (a + Math.PI) / (Math.PI / 6);
        double frac = seg - Math.floor(seg);
        // Pilasters occupy the outer 12 percent on each side of every segment boundary.
        boolean pilaster = frac < 0.12 || frac > 0.88;
        if (pilaster) {
            if (y == 10 || y == HALL_H) return GOLD;
            return (y == 4 || y == 8 || y == 15 || y == 20) ? SL : QP;
        }
        if (y == 1) return PB;
        if (y == 10 || y == HALL_H) return DP;
        if (y <= 4) return Math.abs(frac - 0.5) < 0.22 ? Blocks.field_150342_X.func_176223_P() : QC;
        if (y >= 5 && y <= 8) {
            // The % 12 keeps the index in range when a equals π and seg is exactly 12.
            int field = (int) Math.floor(seg) % 12;
            int[] col = {14, 1, 4, 5, 3, 11, 10, 2, 9, 13, 6, 12};
            return Math.abs(frac - 0.5) < 0.15 ? Blocks.field_150325_L.func_176203_a(col[field]) : white();
        }
        if (y >= 13 && y <= 22) {
            double r = Math.sqrt(x * x + z * z);
            // The window band uses glass only on the inner half of the two-block wall (r < 19.5),
            // with SL behind it.
            if (Math.abs(frac - 0.5) < 0.2) return r < 19.5 ? (y == 22 ? QSLAB_TOP : GL_PU) : SL;
        }
        return white();
    }

    /** Kuppel: goldene Rippen, sonst gestreift */
    private static IBlockState domeMat(int x, int y, int z) {
        double a = Math.atan2(z, x);
        // Twelve gold ribs, one every 30 degrees, where sin(6a) is close to zero.
        if (Math.abs(Math.sin(a * 6.0)) < 0.08) return GOLD;
        // The remaining dome cells get CY on a sloping stripe that shifts with angle and height,
        // and otherwise alternate Q and PU by layer.
        return ((y + (int) (a * 10.0)) & 3) == 0 ? CY : (y & 1) == 0 ? Q : PU;
    }

    // =======================================================================
    // Torgaenge von der Halle nach aussen, Tore und Waechterstatuen
    // =======================================================================
    private static void gates() {
        // Corridors run from u = 17, inside the hall wall, to 57, just past the lowest tier edge.
        // The same loop serves all four axes through ts.
        int u0 = 17;
        int u1 = HALF[0] + 1;
        for (int[] a : new int[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}}) {
            // Gang
            for (int u = u0; u <= u1; u++) {
                for (int v = -5; v <= 5; v++) {
                    for (int y = 1; y <= 10; y++) {
                        boolean wall = Math.abs(v) == 5 || y == 10;
                        // The corridor is nine cells wide and nine tall inside. The walls at |v| =
                        // 5 and the roof at y = 10 get QP on every fifth u as ribs.
                        if (Math.abs(v) <= 4 && y <= 9) ts(a, u, Y + y, v, AIR);
                        else if (wall) ts(a, u, Y + y, v, u % 5 == 0 ? QP : (y == 10 ? QC : Q));
                    }
                    // The floor at Y is rewritten on every cell, with DP in the centre line and
                    // GOLD two cells in from each wall.
                    ts(a, u, Y, v, Math.abs(v) == 4 ? GOLD : (v == 0 ? DP : QC));
                }
                // Lights are placed after the air cells, on both inner sides at height 6.
                if (u % 5 == 0) {
                    ts(a, u, Y + 6, -4, SL);
                    ts(a, u, Y + 6, 4, SL);
                }
            }
            // Torfront mit Rundbogen
            int pu = u1 + 1;
            for (int v = -9; v <= 9; v++)
                for (int y = 1; y <= 18; y++) {
                    // The arch opening is nine wide. Its crown follows a circle of radius 4 over y
                    // = 9: v = 0 reaches y 13, v = ±3 reaches 12 and v = ±4 reaches 9.
                    boolean opening = Math.abs(v) <= 4 && y <= 9 + (int) Math.round(Math.sqrt(Math.max(0, 16 - v * v)));
                    if (opening) continue;
                    IBlockState st = Math.abs(v) >= 8 ? QP
                        : y >= 16 ? (y == 18 ? GOLD : PU)
                        : Math.abs(v) <= 6 && y >= 10 && y <= 14 ? (y == 12 ? SL : QC)
                        : Q;
                    ts(a, pu, Y + y, v, st);
                    // The outer pillars and the top band get a second layer at pu + 1 to make them
                    // thicker.
                    if (Math.abs(v) >= 8 || y >= 16) ts(a, pu + 1, Y + y, v, st);
                }
            for (int v : new int[]{-9, 9}) {
                ts(a, pu, Y + 19, v, GOLD);
                ts(a, pu, Y + 20, v, SL);
            }
        }
        // zwei Statuen auf Sockeln
        int pz = u1 + 1;
        // Both statues stand on the positive-z side only, at x = ±16 and z = 75, on pedestals
        // spanning z 70..80.
        for (int sx : new int[]{-16, 16}) {
            box(sx - 7, Y + 1, pz + 12, sx + 7, Y + 2, pz + 22, (bx, by, bz) -> by == Y + 2 ? QC : DP);
            statue(sx, Y + 3, pz + 17);
        }
    }

    /** Waechter mit Schwert */
    private static void statue(int x, int y, int z) {
        part(x, y, z, -4, 0, 0, 12, -2, 2, Q);        // Beine
        part(x, y, z, 0, 4, 0, 12, -2, 2, Q);
        part(x, y, z, -4, 4, 0, 2, -2, 2, GOLD);      // Schuhe
        part(x, y, z, -5, 5, 10, 13, -3, 3, PU);      // Guertel
        part(x, y, z, -4, 4, 12, 24, -2, 2, GOLD);    // Rumpf
        part(x, y, z, -3, 3, 15, 21, 2, 3, PU);
        part(x, y, z, -8, -4, 12, 24, -2, 2, Q);      // Arme
        part(x, y, z, 4, 8, 12, 24, -2, 2, Q);
        part(x, y, z, -9, -3, 22, 25, -3, 3, GOLD);   // Schultern
        part(x, y, z, 3, 9, 22, 25, -3, 3, GOLD);
        part(x, y, z, -4, 4, 24, 32, -4, 4, Q);       // Kopf
        part(x, y, z, -5, 5, 30, 34, -5, 5, GOLD);    // Helm
        part(x, y, z, -1, 1, 34, 41, -5, 4, PU);      // Helmbusch
        s(x - 2, y + 28, z + 3, SL);                  // Augen
        s(x + 1, y + 28, z + 3, SL);
        // Schwert: Klinge, dann Parierstange und Griff
        for (int k = 0; k < 26; k++) {
            // Rows 0..19 form a two-wide blade. Rows 20..25 are six wide: the first is GOLD and
            // the rest are PU.
            boolean blade = k < 20;
            for (int dx = blade ? -1 : -3; dx <= (blade ? 0 : 2); dx++)
                s(x + dx, y - 2 + k, z + 3,
                    blade ? (dx == -1 ? GL_CY : Blocks.field_150484_ah.func_176223_P()) : (k == 20 ? GOLD : PU));
        }
    }

    /** Quader relativ zu (x,y,z), Obergrenzen exklusiv */
    private static void part(int x, int y, int z, int x0, int x1, int y0, int y1, int z0, int z1, IBlockState st) {
        // part treats its upper bounds as exclusive, so it subtracts one before the inclusive box.
        // Example: x0 = -4, x1 = 0 covers x - 4 .. x - 1.
        box(x + x0, y + y0, z + z0, x + x1 - 1, y + y1 - 1, z + z1 - 1, (bx, by, bz) -> st);
    }

    // =======================================================================
    // Gipfel: acht Tuerme im Kreis, Hauptturm in der Mitte
    // =======================================================================
    private static void summit() {
        // Towers start right above the top tier roof at 146.
        int sy = Y + 1 + HALF.length * TIER;
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            // Eight towers stand on a ring of radius 13. The even-indexed ones, the four on the
            // axes, carry beacons.
            tower((int) Math.round(Math.cos(a) * 13.0), sy, (int) Math.round(Math.sin(a) * 13.0), 4, 9, k % 2 == 0);
        }
        // The central tower is placed last, so it overrides anything the ring towers put inside
        // its footprint.
        tower(0, sy, 0, 9, 17, true);
    }

    // =======================================================================
    // Wassergraben mit Randsteinen und Wasserfaellen an den Diagonalen
    // =======================================================================
    private static void moat() {
        for (int x = -70; x <= 70; x++)
            for (int z = -70; z <= 70; z++) {
                int m = Math.max(Math.abs(x), Math.abs(z));
                // Cells where the surface is air are skipped, as are cells beyond radius 76 (5776
                // = 76²), so the moat stays on the island.
                if (air(x, Y, z) || x * x + z * z > 5776) continue;
                // The channel is the square band at Chebyshev distance 63..67 and leaves a 5-block
                // gap on each axis for the crossings. Curbs run on both sides at 62 and 68.
                if (m >= 63 && m <= 67 && Math.abs(x) > 5 && Math.abs(z) > 5) {
                    s(x, Y - 1, z, (x + z) % 4 == 0 ? SL : PB);
                    s(x, Y, z, Blocks.field_150355_j.func_176223_P());
                } else if ((m == 62 || m == 68) && Math.abs(x) > 5 && Math.abs(z) > 5) {
                    s(x, Y + 1, z, (x + z) % 6 == 0 ? QP : QSLAB);
                }
            }
        // Bruestung an den Durchgaengen
        for (int[] a : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            for (int r = 62; r <= 68; r++)
                for (int side : new int[]{-5, 5})
                    s(a[0] * r + (a[1] != 0 ? side : 0), Y + 1, a[1] * r + (a[0] != 0 ? side : 0),
                        r % 2 == 0 ? GOLD : QSLAB);
        // Abfluesse: Rinne bis zum Inselrand, dann Wasserfall nach unten
        for (int[] q : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
            // One flag per lane across the 5-wide drain. Once a lane has poured off the edge, its
            // further cells are ignored.
            boolean[] fell = new boolean[5];
            for (int r = 50; r <= 95; r++)
                for (int wd = -2; wd <= 2; wd++) {
                    int x = q[0] * r + wd;
                    int z = q[1] * r;
                    // The drain starts only outside the ±58 square, beyond the terraces.
                    if ((Math.abs(x) < 58 && Math.abs(z) < 58) || fell[wd + 2]) continue;
                    // Solid surface that is not already water gets water over a PB bed.
                    if (!air(x, Y, z) && w.func_180495_p(new BlockPos(x, Y, z)).func_177230_c() != Blocks.field_150355_j) {
                        s(x, Y, z, Blocks.field_150355_j.func_176223_P());
                        s(x, Y - 1, z, PB);
                    } else if (air(x, Y, z) && air(x, Y - 1, z)) {
                        // Air at both Y and Y - 1 marks the island edge, so a falling column fills
                        // every air cell from Y down to y 26.
                        fell[wd + 2] = true;
                        for (int y = Y; y > 25; y--)
                            if (air(x, y, z)) s(x, y, z, Blocks.field_150358_i.func_176203_a(8));
                    }
                }
        }
    }

    // =======================================================================
    // Satelliteninseln mit je einem Turm
    // =======================================================================
    private static void satellites() {
        for (int i = 0; i < 4; i++) {
            double ang = (i * Math.PI / 2) + Math.PI / 4;
            // Diagonal placement at radius 128 gives centres at (±91, ±91), because cos 45° × 128
            // = 90.5 rounds to 91.
            int cx = (int) Math.round(Math.cos(ang) * 128);
            int cz = (int) Math.round(Math.sin(ang) * 128);
            // The platform height is random within Y - 10 .. Y + 19.
            int plat = Y + rnd.nextInt(30) - 10;
            List<BlockPos> mini = new ArrayList<>();
            for (int x = -13; x <= 13; x++)
                for (int z = -13; z <= 13; z++) {
                    double k = x * x + z * z;
                    // The squared limit 160 wobbles by ±15 percent over five lobes, so radii run
                    // from about 11.7 to 13.6. The loop bound of 13 clips the widest lobes.
                    if (k > 160 * (1 + 0.15 * Math.sin(Math.atan2(z, x) * 5))) continue;
                    s(cx + x, plat, cz + z, (x * x + z * z) < 30 ? QC : Blocks.field_150349_c.func_176223_P());
                    mini.add(new BlockPos(cx + x, plat, cz + z));
                }
            // The rock under each islet uses 26 as the depth argument.
            FloatingRock.under(mini, 26, (p, st) -> s(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), st));
            // The tower stands on the platform centre, one block above it.
            tower(cx, plat + 1, cz, 3, 7, false);
        }
    }

    // =======================================================================
    // Kategorie-Inseln mit Brunnen, Stationen und Bruecken
    // =======================================================================
    private static void categoryIslands() {
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            // Each category supplies its own centre. Using cx and cz as phases in the shoreline
            // makes every island's outline different.
            int cx = c.cx(), cz = c.cz();
            final int R = 38;
            IBlockState ac = Blocks.field_150406_ce.func_176203_a(c.color);              // Akzent je Kategorie
            IBlockState bl = Blocks.field_150399_cn.func_176203_a(c.color);

            // gewellte Plattform mit Grasrand und Ringen
            List<BlockPos> pbd = new ArrayList<>();
            for (int x = -R - 4; x <= R + 4; x++)
                for (int z = -R - 4; z <= R + 4; z++) {
                    double d = Math.sqrt(x * x + z * z), ang = Math.atan2(z, x);
                    double lim = R + 2.5 * Math.sin(ang * 5 + cx) + 1.5 * Math.sin(ang * 9 + cz);
                    if (d > lim) continue;
                    int ring = (int) d;
                    // Beyond R - 3 is the grass rim. Rings sit at integer distances 20 and 33, and
                    // PB at 8. Elsewhere QC goes on every eighth diagonal, with random DIO in Q.
                    IBlockState ip = (d > R - 3) ? Blocks.field_150349_c.func_176223_P()           // Grasrand
                        : (ring == 20 || ring == 33) ? ((x * 3 + z * 5) % 7 == 0 ? SL : DP)         // Ringe
                        : (ring == 8) ? PB
                        : ((x + z) & 7) == 0 ? QC : (rnd.nextInt(8) == 0 ? DIO : Q);
                    s(cx + x, Y, cz + z, ip);
                    pbd.add(new BlockPos(cx + x, Y, cz + z));
                }
            FloatingRock.under(pbd, 36, (p, st) -> s(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), st));

            for (int k = 0; k < 6; k++) {   // Steinzapfen
                double ag = rnd.nextDouble() * Math.PI * 2;
                // Six icicles per island, placed the same way as under the main island, but the
                // downward search stops at y 60.
                double dist = R * (0.10 + rnd.nextDouble() * 0.50);
                int sx = cx + (int) (Math.cos(ag) * dist), sz = cz + (int) (Math.sin(ag) * dist);
                int sy = Y - 1;
                while (!air(sx, sy, sz) && sy > 60) sy--;
                double len = 10 + rnd.nextDouble() * 16, rad = 2.5 + rnd.nextDouble() * 2.5;
                for (int i = 0; i < len; i++)
                    sphere(sx + Math.sin(i * 0.25 + k) * 1.2, sy - i + 3, sz + Math.cos(i * 0.25 + k) * 1.2,
                        Math.max(0.6, rad * (1.0 - i / len)), (i % 5 == 3) ? GL_CY : Blocks.field_150348_b.func_176223_P(), true);
            }

            // Promenade entlang der Eintrittsachse
            int cax = -c.dx, caz = -c.dz;
            for (int u = 0; u <= R + 3; u++)
                for (int v = -2; v <= 2; v++) {
                    // Rotates (u, v) onto the axis pointing back toward the main island, given by
                    // the negated category direction. Cells over air are skipped, so the promenade
                    // ends at the shore.
                    int px = cx + cax * u - caz * v, pz = cz + caz * u + cax * v;
                    if (air(px, Y, pz)) continue;
                    s(px, Y, pz, v != 0 ? (Math.abs(v) == 2 ? QC : Q) : (u % 4 == 0 ? SL : ac));
                }

            // Brunnen: Sockel, Stele, Kugel und Leuchtfeuer
            for (int x = -5; x <= 5; x++)
                for (int z = -5; z <= 5; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // A fountain disc of radius 5.4: SL inside 2.5, PB to 4.0, DP beyond. The
                    // outer ring gets alternating slabs on top.
                    if (d > 5.4) continue;
                    s(cx + x, Y, cz + z, d <= 2.5 ? SL : (d <= 4.0 ? PB : DP));
                    if (d > 4.4) s(cx + x, Y + 1, cz + z, ((x + z) & 1) == 0 ? QSLAB : AIR);
                }
            for (int y = 1; y <= 22; y++) {
                // The stele narrows from 5x5 below y 4 to 3x3 below y 16, then to a single column
                // up to y 22.
                int hw = (y < 4) ? 2 : (y < 16 ? 1 : 0);
                for (int x = -hw; x <= hw; x++)
                    for (int z = -hw; z <= hw; z++) {
                        // Only the four corner cells of each layer count as edge. Every fifth
                        // layer uses the accent.
                        boolean edge = Math.abs(x) == hw && Math.abs(z) == hw && hw > 0;
                        s(cx + x, Y + y, cz + z, edge ? QC : (y % 5 == 0 ? ac : (x == 0 && z == 0 ? QP : bl)));
                    }
            }
            // A glass sphere with an SL core caps the stele. The beacon platform sits at Y + 28,
            // the beacon at Y + 29 and coloured glass at Y + 30.
            sphere(cx, Y + 25, cz, 2.6, bl, false);
            sphere(cx, Y + 25, cz, 1.3, SL, false);
            box(cx - 1, Y + 28, cz - 1, cx + 1, Y + 28, cz + 1, (a, b, bz) -> Blocks.field_150484_ah.func_176223_P());
            s(cx, Y + 29, cz, Blocks.field_150461_bJ.func_176223_P());
            s(cx, Y + 30, cz, Blocks.field_150399_cn.func_176203_a(c.color));

            // Kompassringe in der Kategoriefarbe
            for (int x = -23; x <= 23; x++)
                for (int z = -23; z <= 23; z++) {
                    // b is the distance to the nearer of the circles at radius 10 and 21. Cells
                    // within 1.3 are drawn, with the outer 0.5 of the band in QC.
                    double gd = Math.hypot(x, z), b = Math.min(Math.abs(gd - 10.0), Math.abs(gd - 21.0));
                    if (b <= 1.3) s(cx + x, Y, cz + z, b >= 0.8 ? QC : (((x + z) & 7) == 0 ? SL : ac));
                }
            for (int u = 6; u <= 21; u++)
                for (int[] s : new int[][]{{1,0},{0,1},{-1,0},{0,-1}})
                    s(cx + u * s[0], Y, cz + u * s[1], u % 5 == 0 ? SL : ac);

            // Stationen: erst die Wege, dann die Plattformen
            List<TrainingPlatforms.Ex> stations = TrainingPlatforms.stations(c);
            // All paths are drawn before any platform, so each platform covers the end of its own
            // path and of any path crossing it.
            for (TrainingPlatforms.Ex ex : stations)
                stationPath(cx, cz, ex.x, ex.z, ac);
            for (TrainingPlatforms.Ex ex : stations)
                platform(ex.x, ex.z, ac);

            // Marks the category's directory position with SL at Y, a block at Y + 1 and air at Y
            // + 2.
            BlockPos br = c.directory();                  // Verzeichnis
            s(br.func_177958_n(), Y, br.func_177952_p(), SL);
            s(br.func_177958_n(), Y + 1, br.func_177952_p(), Blocks.field_150342_X.func_176223_P());
            s(br.func_177958_n(), Y + 2, br.func_177952_p(), AIR);

            for (int k = 0; k < 9; k++) {   // Baeume und Laternen im Kreis, nicht im Eingang
                double ag = k * Math.PI * 2 / 9 + 0.35;
                int tx = cx + (int) Math.round(Math.cos(ag) * (R - 5)), tz = cz + (int) Math.round(Math.sin(ag) * (R - 5));
                // The angle from the tree spot to the entrance axis is wrapped into (-π, π]. Spots
                // within 0.35 rad of the entrance, or within 5 blocks of any station, are skipped.
                double axang = Math.atan2(caz, cax);
                if (Math.abs(Math.atan2(Math.sin(ag - axang), Math.cos(ag - axang))) < 0.35 || nearPad(tx, tz, 5)) continue;
                if (k % 2 == 0) blossomTree(tx, tz); else {
                    for (int yy = 1; yy <= 4; yy++)
                        s(tx, Y + yy, tz, yy == 4 ? SL : QP);
                    s(tx, Y + 5, tz, QSLAB);
                }
            }
            flowersOn(cx, cz, R);
        }
        // Bridges and jump pads run once, after every island exists.
        bridges();
        jumpPads();
    }

    /** Liegt eine Plattform in der Naehe? Dort keine Baeume setzen. */
    private static boolean nearPad(int x, int z, int pad) {
        // Checks every station, including HALL ones, using a square test with pad as the
        // half-width.
        for (TrainingPlatforms.Ex e : TrainingPlatforms.all())
            if (Math.abs(e.x - x) <= pad && Math.abs(e.z - z) <= pad) return true;
        return false;
    }

    /** Ring um den Brunnen und farbige Wege von der Halle zu den Toren je Kategorie. */
    private static void hallRoutes() {
        IBlockState quartz = Blocks.field_150371_ca.func_176223_P();
        for (int x = -7; x <= 7; x++)
            for (int z = -7; z <= 7; z++) {
                double radius = Math.hypot(x, z);
                // A ring of distance 5..7.5 around the fountain, with a different block on its
                // outer edge beyond 6.5.
                if (radius < 5 || radius >= 7.5) continue;
                s(x, Y, z, radius > 6.5 ? quartz : ((x + z) & 3) == 0 ? SL : PB);
            }
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            IBlockState colour = Blocks.field_150406_ce.func_176203_a(c.color);
            IBlockState glass = Blocks.field_150399_cn.func_176203_a(c.color);
            for (int u = 5; u <= 18; u++)
                for (int v = -2; v <= 2; v++) {
                    // Each category path runs from u 5 to 18 along its direction. It runs after
                    // hall(), so it replaces the floor mosaic there.
                    int x = c.dx * u - c.dz * v, z = c.dz * u + c.dx * v;
                    s(x, Y, z, Math.abs(v) == 2 ? quartz : (v == 0 && u % 3 == 0 ? SL : colour));
                }
            int[] axis = {c.dx, c.dz};
            for (int side : new int[]{-4, 4})
                for (int height = 1; height <= 6; height++) {
                    // Two pylons stand at side ±4, two layers thick (u 14 and 15), six tall. Their
                    // inner face gets SL at height 4 and the back layer coloured glass.
                    ts(axis, 14, Y + height, side, height == 1 || height == 6 ? quartz : height == 4 ? SL : colour);
                    ts(axis, 15, Y + height, side, height == 4 ? glass : QC);
                }
            for (int side = -4; side <= 4; side++) {
                ts(axis, 14, Y + 7, side, side == 0 ? SL : colour);
                ts(axis, 14, Y + 8, side, quartz);
            }
            // Draws a V on the floor: (11, 0), (10, ±1), (9, ±2), with its tip pointing outward
            // along the path.
            for (int i = -2; i <= 2; i++) ts(axis, 11 - Math.abs(i), Y, i, quartz);
        }
    }

    private static void stationPath(int cx, int cz, int x, int z, IBlockState accent) {
        double length = Math.hypot(x - cx, z - cz);
        // The path starts outside the compass rings. A station more than 20 away starts at step
        // 21, otherwise at 10. Example: a station 30 east gets cells at cx + 21 .. cx + 29.
        int from = length > 20 ? 21 : 10;
        for (int step = from; step < length; step++) {
            // Each step is scaled along the straight line and rounded, so diagonal paths can touch
            // a cell twice or leave corner gaps.
            int px = cx + (int) Math.round((x - cx) * step / length);
            int pz = cz + (int) Math.round((z - cz) * step / length);
            s(px, Y, pz, step % 4 == 0 ? SL : accent);
        }
    }

    private static void platform(int x, int z, IBlockState accent) {
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                boolean edge = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                s(x + dx, Y, z + dz, corner ? SL : edge ? QC : dx == 0 && dz == 0 ? SL : accent);
                s(x + dx, Y - 1, z + dz, DP);
                // The space above the pad is cleared, except at the four corners, where an
                // existing non-air block stays.
                if (air(x + dx, Y + 1, z + dz) || !corner) s(x + dx, Y + 1, z + dz, AIR);
            }
    }

    private static void flowersOn(int cx, int cz, int r) {
        for (int x = -r - 3; x <= r + 3; x++)
            for (int z = -r - 3; z <= r + 3; z++) {
                // Only grass at Y with air above qualifies, and then on a one-in-three roll. Of
                // the cells that pass, one third get the field_150328_O state and the rest the
                // field_150329_H state.
                if (w.func_180495_p(new BlockPos(cx + x, Y, cz + z)).func_177230_c() != Blocks.field_150349_c
                    || !air(cx + x, Y + 1, cz + z) || rnd.nextInt(3) != 0) continue;
                s(cx + x, Y + 1, cz + z, rnd.nextInt(3) == 0
                    ? Blocks.field_150328_O.func_176203_a(1) : Blocks.field_150329_H.func_176203_a(1));
            }
    }

    /** gedrehtes Blocksetzen entlang einer Achse: u entlang, v quer */
    private static void ts(int[] dir, int u, int yy, int v, IBlockState st) {
        // Maps local (u along dir, v across) to world space: x = dir0·u − dir1·v, z = dir1·u +
        // dir0·v. Example: dir (0, 1) gives x = −v, z = u. For a unit axis vector this is a
        // rotation, so one shape description serves all four directions.
        s(dir[0] * u - dir[1] * v, yy, dir[1] * u + dir[0] * v, st);
    }

    /** Bruecken von der Hauptinsel zu den Kategorie-Inseln */
    private static void bridges() {
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            int[] dir = {c.dx, c.dz};
            int end = 136;
            for (int u = 68; u <= end; u++) {
                for (int v = -3; v <= 3; v++) {
                    int x = dir[0] * u - dir[1] * v, z = dir[1] * u + dir[0] * v;
                    // Despite its name, water is true where the deck level is air, meaning the
                    // bridge is crossing a gap.
                    boolean water = air(x, Y, z);
                    if (Math.abs(v) <= 2) {
                        // The deck is laid over gaps, and also across land up to u 89 so it
                        // connects with the main island surface.
                        if (water || u < 90) s(x, Y, z, v == 0 ? DP : (Math.abs(v) == 2 ? QC : Q));
                        // Only the outer deck lines get an underside slab. The centre lines pass
                        // null, which s ignores.
                        if (water) s(x, Y - 1, z, Math.abs(v) == 2 ? QSLAB_TOP : null);
                    } else if (water) {
                        // Gelaender mit Pfeilern und Laternen ueber der Luecke
                        s(x, Y, z, QC);
                        // Railings are built only over gaps, with a post topped by a lantern on
                        // every sixth u.
                        s(x, Y + 1, z, u % 6 == 0 ? QP : Blocks.field_150386_bk.func_176223_P());
                        if (u % 6 == 0) { s(x, Y + 2, z, SL); s(x, Y + 3, z, QSLAB); }
                    }
                }
                // Stuetzen unter der Bruecke
                if (u % 12 == 6 && air(dir[0] * u, Y - 2, dir[1] * u)) {
                    // Supports at u = 78, 90, …, 126 run five blocks down from the centre line,
                    // but only where Y - 2 is air.
                    for (int k = 1; k <= 5; k++) s(dir[0] * u, Y - k, dir[1] * u, k == 5 ? SL : QP);
                }
            }
        }
    }

    /** Sprungfelder: 3x3-Kern mit Rahmen, darueber frei */
    private static void jumpPads() {
        // Each pad is a 3x3 core with a 5x5 frame, and air is cleared above both.
        for (int[] jp : TrainingPlatforms.JUMP_PADS) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    s(jp[0] + dx, Y, jp[1] + dz, (dx == 0 && dz == 0) ? SL : GL_CY);
                    s(jp[0] + dx, Y - 1, jp[1] + dz, SL);
                    s(jp[0] + dx, Y + 1, jp[1] + dz, AIR);
                }
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == 2) {
                        s(jp[0] + dx, Y, jp[1] + dz, ((dx + dz) & 1) == 0 ? GOLD : QC);
                        s(jp[0] + dx, Y + 1, jp[1] + dz, AIR);
                    }
        }
    }

    // =======================================================================
    // Garten: Dschungel- und Bluetenbaeume, Straeucher, Blumen
    // =======================================================================
    private static void garden() {
        // Baeume im Ring, nicht auf den Achsen
        for (int k = 0; k < 28; k++) {
            // Twenty-eight evenly spaced spots on a ring of radius 72..78. Spots within about 7
            // degrees of an axis are skipped to keep the paths free.
            double ag = k * Math.PI * 2 / 28 + 0.2;
            if (Math.abs(Math.sin(ag)) < 0.12 || Math.abs(Math.cos(ag)) < 0.12) continue;
            double dist = ISLAND_R - 12 + rnd.nextDouble() * 6;
            int bx = (int) Math.round(Math.cos(ag) * dist), bz = (int) Math.round(Math.sin(ag) * dist);
            // Every third spot gets a blossom tree, the others a jungle tree 16..25 tall.
            if (k % 3 == 0) blossomTree(bx, bz); else jungleTree(bx, bz, 16 + rnd.nextInt(10));
        }
        // Straeucher auf der obersten festen Flaeche, mit herabhaengenden Ranken
        for (int k = 0; k < 520; k++) {
            // 520 random attempts in the square -58..57. Attempts within 7 of an axis are dropped,
            // so fewer shrubs result.
            int x = rnd.nextInt(116) - 58, z = rnd.nextInt(116) - 58;
            if (Math.abs(x) <= 7 || Math.abs(z) <= 7) continue;
            // Scans down from two above the summit height to the first solid block. break ends the
            // scan there whether or not a shrub was placed.
            for (int yy = Y + HALF.length * TIER + 2; yy > Y; yy--) {
                if (air(x, yy, z)) continue;
                // A shrub goes on top only where the cell above is air and the solid block is not
                // field_150355_j. Each of the four sides then has a one-in-four chance of a leaf
                // strand 2..7 long hanging down through air.
                if (air(x, yy + 1, z) && w.func_180495_p(new BlockPos(x, yy, z)).func_177230_c() != Blocks.field_150355_j) {
                    s(x, yy + 1, z, leaves(3));
                    for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}})
                        if (rnd.nextInt(4) == 0)
                            for (int d2 = 0; d2 < 2 + rnd.nextInt(6) && air(x + d[0], yy - d2, z + d[1]); d2++)
                                s(x + d[0], yy - d2, z + d[1], leaves(3));
                }
                break;
            }
        }
        // Blumen und Gras auf dem Grasrand
        for (int x = -ISLAND_R; x <= ISLAND_R; x++)
            for (int z = -ISLAND_R; z <= ISLAND_R; z++) {
                // Only grass at Y with air above, and then one cell in four.
                if (w.func_180495_p(new BlockPos(x, Y, z)).func_177230_c() != Blocks.field_150349_c || !air(x, Y + 1, z)) continue;
                if (rnd.nextInt(4) != 0) continue;
                // t picks among three plant states with weights 1:1:3, the first with a random
                // metadata from 0..8.
                int t = rnd.nextInt(5);
                s(x, Y + 1, z, t == 0 ? Blocks.field_150328_O.func_176203_a(rnd.nextInt(9)) : t == 1 ? Blocks.field_150327_N.func_176223_P() : Blocks.field_150329_H.func_176203_a(1));
            }
    }

    // Dschungelbaum: 2x2-Stamm, drei Laubkugeln
    private static void jungleTree(int tx, int tz, int h) {
        // The trunk covers tx..tx+1 by tz..tz+1 from Y + 1 to Y + h.
        IBlockState log = Blocks.field_150364_r.func_176203_a(3);
        IBlockState leaf = leaves(3);
        for (int j = 0; j <= 1; j++)
            for (int k = 0; k <= 1; k++)
                for (int y = 1; y <= h; y++) s(tx + j, Y + y, tz + k, log);
        // Leaf spheres fill air only, so they never replace the trunk or terrain. Smaller side
        // clusters hang lower than the crown.
        sphere(tx + 0.5, Y + h + 1, tz + 0.5, 6.0, leaf, true);
        sphere(tx + 3, Y + h - 3, tz - 2, 4.0, leaf, true);
        sphere(tx - 3, Y + h - 5, tz + 2, 3.5, leaf, true);
    }

    // Bluetenbaum: Birkenstamm mit Wollkrone
    private static void blossomTree(int tx, int tz) {
        // Height is 9..12, and the trunk shifts one block in x above y 6.
        int h = 9 + rnd.nextInt(4);
        for (int y = 1; y <= h; y++) s(tx + (y > 6 ? 1 : 0), Y + y, tz, Blocks.field_150363_s.func_176203_a(1));
        // All three crown spheres fill air only, so the trunk and earlier blocks stay.
        sphere(tx + 1, Y + h + 1, tz, 5.0, Blocks.field_150325_L.func_176203_a(11), true);
        sphere(tx + 3, Y + h - 1, tz + 2, 3.5, Blocks.field_150325_L.func_176203_a(3), true);
        sphere(tx - 2, Y + h, tz - 2, 3.5, Blocks.field_150406_ce.func_176203_a(9), true);
        // Set after the crown, with no air check. When h is 10 or more, this position lies on the
        // shifted trunk and replaces a log.
        s(tx + 1, Y + h - 3, tz, SL);
    }
}
