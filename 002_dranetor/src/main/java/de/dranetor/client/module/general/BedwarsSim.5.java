package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.init.Blocks;

public final class BedwarsSim extends Module {
    static final ModeSetting TEAMS = new ModeSetting(
            "simTeams", "Teams", new String[] {"4 Teams", "8 Teams"}, "4 Teams");
    static final ModeSetting STYLE = new ModeSetting(
            "simStyle", "Map-Stil",
            new String[] {"Klassisch", "W\u00fcste", "Eis", "Nether"}, "Klassisch");

    /** Geladene reale Map; null = prozedurale Map. */
    private static SimRealMaps.RealMap real = null;
    private static int belowNow = 6;
    private static int aboveNow = 30;

    /** Inselform der realen Map als lokale (f, s)-Paare, in ein long gepackt. */
    private static final java.util.Set<Long> REAL_ISLAND = new java.util.HashSet<>();

    /** Namen der prozeduralen Map-Typen. */
    private static final String[] MAP_N = {
            "Kompakt", "Archipel", "Festung", "Gigant", "Ring"
    };
    /** Mittelpunkt der Map. */
    private static int cx;
    private static int cz;

    private static final java.util.Set<net.minecraft.util.BlockPos> MAP = new java.util.HashSet<>();
    private static final java.util.List<Team> ACTIVE = new java.util.ArrayList<>();
    /** Anker (Welt-x, Welt-z) pro Team. */
    private static final int[][] ANCHOR = new int[8][2];
    /** Richtung von der Mitte nach au\u00dfen pro Team. */
    private static final int[][] FACE = new int[8][2];

    private static net.minecraft.block.state.IBlockState pBase, pDirt, pCenter, pCenter2, pRing, pSpawn, pPillar, pSlab;

    private static int radius = 66; // Bau-/R\u00e4umradius um die Mitte
    private static int dist = 50, latOff = 22, isF = 6, isB = 8, isS = 6, diaD = 30, diaR = 3;
    private static volatile int mapKind = 0;
    private static final double[] PH = new double[12];
    private static boolean lobesOnAxes;
    private static int chamfer;

    /* Ma\u00dfe je Map-Typ: [dist, latOff, isF, isB, isS, flanke4, flanke8, dia]. */
    private static void mapParams(int k, boolean eight) {
        int[][] meß = {
                /* Kompakt  */ {50, 22, 6, 8, 6, 30, 42, 3},
                /* Archipel */ {72, 30, 7, 9, 8, 46, 58, 5},
                /* Festung  */ {64, 28, 7, 9, 7, 40, 52, 4},
                /* Gigant   */ {88, 36, 8, 10, 9, 58, 72, 6},
                /* Ring     */ {62, 28, 7, 9, 7, 38, 50, 4}
        };
        java.util.Random rnd = new java.util.Random();
        // Ab MAP_N.length: zuf\u00e4lliger Typ, bei jedem Aufbau neu gezogen.
        if (k >= MAP_N.length) k = rnd.nextInt(MAP_N.length);
        for (int i = 0; i < PH.length; i++) PH[i] = rnd.nextDouble() * Math.PI * 2;
        lobesOnAxes = rnd.nextBoolean();
        chamfer = rnd.nextInt(3);
        // The clamp sends a negative k to the Kompakt row. mapKind below gets the same clamp, so
        // the row and mapKind always match.
        int[] m = meß[Math.max(0, Math.min(meß.length - 1, k))];
        mapKind = Math.max(0, Math.min(MAP_N.length - 1, k));
        real = null; // Umschalten = prozedural neu
        // Procedural maps clear 26 blocks below the surface, more than the initial 6.
        belowNow = 26; aboveNow = 30;
        dist = m[0]; latOff = m[1]; isF = m[2]; isB = m[3]; isS = m[4];
        // Columns 5 and 6 hold the distance for 4 and 8 teams. Only one of them is used.
        diaD = eight ? m[6] : m[5]; diaR = m[7];
        // The radius is at least 66. Gigant gives 88 + 10 + 6 = 104.
        radius = Math.max(66, dist + isB + 6);
    }

    /** Halbe Insel-Breite f\u00fcr die Messung (Mitte \u00b1 dieser Betrag). */
    static double islandRadius() { return Math.max(isS, isF) + 1.5; }

    private static void layout() {
        ACTIVE.clear();
        // Reale Maps legen die Teams selbst an.
        if (real != null) { realLayout(); return; }
        int n = TEAMS.index() == 1 ? 8 : 4;
        int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int i = 0; i < n; i++) {
            Team t = Team.values()[i];
            ACTIVE.add(t);
            // With 8 teams, i / 2 gives two teams per axis, and even or odd picks the side.
            // Kompakt, i = 0: face (0, 1), offset -22, anchor (cx - 22, cz + 50). i = 1 lands at
            // (cx + 22, cz + 50).
            int[] k = dirs[n == 4 ? i : i / 2];
            // Bei 8 Teams teilen sich je zwei Teams eine Achse, seitlich versetzt.
            int off = n == 4 ? 0 : (i % 2 == 0 ? -latOff : latOff);
            FACE[i] = k;
            ANCHOR[i] = new int[] {cx + k[0] * dist + k[1] * off,
                                   cz + k[1] * dist - k[0] * off};
        }
    }

    /** Blockpalette je nach Map-Stil. */
    private static void palette() {
        switch (STYLE.index()) {
            case 1:
                pBase = Blocks.field_150322_A.func_176223_P(); pDirt = Blocks.field_150354_m.func_176223_P();
                pCenter = Blocks.field_150322_A.func_176203_a(2); pCenter2 = Blocks.field_150322_A.func_176203_a(1);
                pRing = Blocks.field_180395_cM.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(4);
                pPillar = Blocks.field_150322_A.func_176203_a(1); pSlab = Blocks.field_150333_U.func_176203_a(1); break;
            case 2:
                pBase = Blocks.field_150403_cj.func_176223_P(); pDirt = Blocks.field_150433_aE.func_176223_P();
                pCenter = Blocks.field_150433_aE.func_176223_P(); pCenter2 = Blocks.field_150403_cj.func_176223_P();
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(2);
                pPillar = Blocks.field_150403_cj.func_176223_P(); pSlab = Blocks.field_150333_U.func_176203_a(7); break;
            case 3:
                pBase = Blocks.field_150424_aL.func_176223_P(); pDirt = Blocks.field_150425_aM.func_176223_P();
                pCenter = Blocks.field_150385_bj.func_176223_P(); pCenter2 = Blocks.field_150424_aL.func_176223_P();
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(5);
                pPillar = Blocks.field_150385_bj.func_176223_P(); pSlab = Blocks.field_150333_U.func_176203_a(6); break;
            default:
                pBase = Blocks.field_150348_b.func_176223_P(); pDirt = Blocks.field_150346_d.func_176223_P();
                pCenter = Blocks.field_150417_aV.func_176223_P(); pCenter2 = Blocks.field_150417_aV.func_176203_a(1);
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(1);
                pPillar = Blocks.field_150371_ca.func_176203_a(2);
                pSlab = Blocks.field_150333_U.func_176203_a(5);
        }
    }

    /** Richtung des Teams von der Mitte nach au\u00dfen. */
    private static int[] dir(Team t) { return FACE[t.ordinal()]; }

    /** vorn = Bl\u00f6cke zur Mitte, links = Bl\u00f6cke seitlich. */
    private static net.minecraft.util.BlockPos local(Team t, int vorn, int y, int links) {
        int[] k = FACE[t.ordinal()];
        int[] a = ANCHOR[t.ordinal()];
        // vorn steps against FACE, toward the centre, and links runs perpendicular to it. For face
        // (0, 1) the result is (a0 + links, a1 - vorn).
        return new net.minecraft.util.BlockPos(
                a[0] - k[0] * vorn + k[1] * links, y, a[1] - k[1] * vorn - k[0] * links);
    }

    private static float yawToCenter(Team t) {
        int[] k = dir(t);
        // Face (0, 1) gives atan2(0, -1) = 180 degrees, which in Minecraft looks along -z, back
        // toward the centre.
        return (float) Math.toDegrees(Math.atan2(k[0], -k[1]));
    }

    private static boolean bulk = false;
    private static final java.util.Map<Long, net.minecraft.world.chunk.Chunk> TOUCHED = new java.util.HashMap<>();
    private static final java.util.List<net.minecraft.util.BlockPos> LIGHTS = new java.util.ArrayList<>();
    private static volatile long reloadRenderAt = 0;
    private static final java.util.List<net.minecraft.entity.Entity> LATER = new java.util.ArrayList<>();

    /** L\u00f6scht ein fr\u00fcher gebautes Minispiel: alle Bl\u00f6cke im Bereich, eigene Entit\u00e4ten
       und dort liegengebliebene Reste. */
    private static void clearAt(net.minecraft.world.WorldServer world, String xyzr) {
        String[] s = xyzr.split(",");
        if (s.length < 3) return;
        final int x, y, z; int r;
        try {
            x = Integer.parseInt(s[0].trim());
            y = Integer.parseInt(s[1].trim());
            z = Integer.parseInt(s[2].trim());
            r = s.length >= 4 ? parseOr(s[3], 66) : 66;
        } catch (NumberFormatException ignore) { return; }
        r += 6; // komplette Insel inkl. Rand
        // below and above are only read when all six fields are present. With five fields both
        // keep their defaults.
        int below = s.length >= 6 ? parseOr(s[4], 6) : 6;
        int above = s.length >= 6 ? parseOr(s[5], 30) : 30;
        net.minecraft.util.AxisAlignedBB zone = new net.minecraft.util.AxisAlignedBB(
                x - r, y - Math.max(40, below + 10), z - r, x + r + 1, y + above + 8, z + r + 1);
        for (net.minecraft.entity.Entity e : new java.util.ArrayList<>(world.field_72996_f)) {
            // Tagged entities are removed anywhere in the world, not only inside the zone.
            if (e.getEntityData().func_74767_n("bwsim")) { e.func_70106_y(); continue; } // alle EIGENEN
            // Im Bereich liegengebliebene Items, Pfeile, TNT, Feuerb\u00e4lle und H\u00fchner fallen weg.
            boolean junk = zone.func_72318_a(new net.minecraft.util.Vec3(e.field_70165_t, e.field_70163_u, e.field_70161_v))
                    && (e instanceof net.minecraft.entity.item.EntityItem
                    || e instanceof net.minecraft.entity.projectile.EntityArrow
                    || e instanceof net.minecraft.entity.item.EntityTNTPrimed
                    || e instanceof net.minecraft.entity.projectile.EntityLargeFireball
                    || e instanceof net.minecraft.entity.passive.EntityChicken);
            if (junk) e.func_70106_y();
        }
        net.minecraft.util.BlockPos.MutableBlockPos q = new net.minecraft.util.BlockPos.MutableBlockPos();
        net.minecraft.block.state.IBlockState AIR = Blocks.field_150350_a.func_176223_P();
        // Must stay paired with flushFast below, which resets bulk and sends the changed chunks.
        bulk = true; // gepuffert r\u00e4umen wie beim Bau
        // Row 0 and anything above 255 are never cleared. The block sweep reaches 4 below and 6
        // above the given heights, while the entity zone reaches further.
        int y0 = Math.max(1, y - below - 4), y1 = Math.min(255, y + above + 6);
        for (int gx = x - r; gx <= x + r; gx++) {
            for (int gz = z - r; gz <= z + r; gz++) {
                q.func_181079_c(gx, y, gz);
                // Chunk laden, falls er noch nicht geladen ist.
                if (!world.func_175667_e(q)) world.func_72863_F().func_73154_d(gx >> 4, gz >> 4);
                for (int gy = y0; gy <= y1; gy++) {
                    q.func_181079_c(gx, gy, gz);
                    // Air is skipped, so empty sections stay unallocated. A fresh BlockPos is
                    // passed below because fastSet may keep it in LIGHTS.
                    if (world.func_180495_p(q).func_177230_c() != Blocks.field_150350_a)
                        fastSet(world, new net.minecraft.util.BlockPos(gx, gy, gz), AIR);
                }
            }
        }
        flushFast(world);
    }
    private static int parseOr(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return d; }
    }

    /** Anzeigename der aktuellen Map. */
    static String mapName() {
        // mapParams clamps mapKind to at most MAP_N.length - 1. The real map name therefore only
        // shows when mapKind is set to MAP_N.length elsewhere.
        if (mapKind == MAP_N.length && real != null) return real.name();
        return MAP_N[Math.max(0, Math.min(MAP_N.length - 1, mapKind))];
    }

    /** Setzt einen Block direkt oder gepuffert im Massensatz und merkt ihn in MAP. */
    private static void put(net.minecraft.world.World world, net.minecraft.util.BlockPos p, net.minecraft.block.state.IBlockState s) {
        // Flag 2 sends the change to clients without neighbour updates. Every position lands in
        // MAP, in bulk mode as well.
        if (bulk) fastSet(world, p, s); else world.func_180501_a(p, s, 2);
        MAP.add(p);
    }

    /**
     * Schneller Massen-Setzer: schreibt direkt in den Chunk-Block-Speicher statt \u00fcber den
     * normalen Setz-Pfad der Welt. Licht und Chunk-Versand folgen am Ende gesammelt in flushFast.
     */
    private static void fastSet(net.minecraft.world.World world, net.minecraft.util.BlockPos p, net.minecraft.block.state.IBlockState s) {
        net.minecraft.block.Block b = s.func_177230_c();
        // TileEntity-Bl\u00f6cke oder au\u00dferhalb der Welth\u00f6he: normaler Pfad.
        if (p.func_177956_o() < 0 || p.func_177956_o() > 255 || b.hasTileEntity(s)
                || world.func_180495_p(p).func_177230_c().hasTileEntity(world.func_180495_p(p))) {
            world.func_180501_a(p, s, 2); return;
        }
        net.minecraft.world.chunk.Chunk c = world.func_175726_f(p);
        net.minecraft.world.chunk.storage.ExtendedBlockStorage[] arr = c.func_76587_i();
        int si = p.func_177956_o() >> 4;
        // A missing 16-high section is only created for non-air blocks. The flag gives it sky
        // light unless the dimension has none.
        if (arr[si] == null) {
            if (b == Blocks.field_150350_a) return; // Luft in leerer Scheibe: nichts zu tun
            arr[si] = new net.minecraft.world.chunk.storage.ExtendedBlockStorage(si << 4, !world.field_73011_w.func_177495_o());
        }
        int lx = p.func_177958_n() & 15, ly = p.func_177956_o() & 15, lz = p.func_177952_p() & 15;
        // If the replaced block emitted light, its position is kept so flushFast can recompute the
        // stale block light.
        if (arr[si].func_150819_a(lx, ly, lz).func_149750_m() > 0) LIGHTS.add(p); // altes Licht zur\u00fccksetzen
        arr[si].func_177484_a(lx, ly, lz, s);
        TOUCHED.put(net.minecraft.world.ChunkCoordIntPair.func_77272_a(c.field_76635_g, c.field_76647_h), c);
        if (b.func_149750_m() > 0) LIGHTS.add(p);
    }

    /** Licht neu berechnen, Chunks an die Spieler senden, vorgemerkte Entit\u00e4ten spawnen. */
    private static void flushFast(net.minecraft.world.WorldServer world) {
        // bulk is cleared first, so every put issued from here on goes through the normal world
        // path.
        bulk = false;
        for (net.minecraft.world.chunk.Chunk c : TOUCHED.values()) {
            // Chunk-Daten nach dem Massensatz auffrischen.
            c.func_76603_b();
            c.func_76630_e();
        }
        // Blocklicht an den gemerkten Stellen neu berechnen.
        for (net.minecraft.util.BlockPos lp : LIGHTS)
            world.func_180500_c(net.minecraft.world.EnumSkyBlock.BLOCK, lp);
        // Only players whose watched area covers the chunk receive it. Mask 0xFFFF sends all 16
        // sections.
        for (net.minecraft.entity.player.EntityPlayerMP pl : world.func_73046_m().func_71203_ab().field_72404_b)
            for (net.minecraft.world.chunk.Chunk c : TOUCHED.values())
                if (world.func_73040_p().func_72694_a(pl, c.field_76635_g, c.field_76647_h))
                    pl.field_71135_a.func_147359_a(new net.minecraft.network.play.server.S21PacketChunkData(c, true, 0xFFFF));
        TOUCHED.clear();
        LIGHTS.clear();
        // Client-Renderer nach kurzer Verz\u00f6gerung neu laden.
        reloadRenderAt = System.currentTimeMillis() + 1500;
        // Deferred entities are spawned only after their chunks have been sent.
        for (net.minecraft.entity.Entity e : LATER) world.func_72838_d(e);
        LATER.clear();
    }


    /** Tracking-Weite des EntityTrackers per Reflection auf die Sichtweite anheben. */
    private static void widenTracking(net.minecraft.world.WorldServer world) {
        try {
            int range = world.func_73046_m().func_71203_ab().func_72372_a();
            java.lang.reflect.Field f = net.minecraftforge.fml.relauncher.ReflectionHelper.findField(
                    net.minecraft.entity.EntityTracker.class, "maxTrackingDistanceThreshold", "field_72792_d");
            // The threshold is only raised, never lowered. On any failure it stays as it was and a
            // warning is logged.
            if (f.getInt(world.func_73039_n()) < range) f.setInt(world.func_73039_n(), range);
        } catch (Throwable t) {
            de.dranetor.client.core.BwLog.LOG.warn("[Simulator] \u00dcbertragungsweite nicht angepasst: " + t);
        }
    }

    /** Client-Seite: Renderer neu laden. Nur aktiv, wenn gepuffert wurde. */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
    public void onClientTickRender(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END
                || reloadRenderAt == 0 || System.currentTimeMillis() < reloadRenderAt) return;
        // Reset first so the reload runs once per flush.
        reloadRenderAt = 0;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Renderer und Welt m\u00fcssen vorhanden sein
        if (mc.field_71438_f != null && mc.field_71441_e != null) mc.field_71438_f.func_72712_a();
    }

    /** W\u00e4hrend des Massensatzes wird die Entit\u00e4t erst in flushFast gespawnt. */
    private static void spawnLater(net.minecraft.world.WorldServer world, net.minecraft.entity.Entity e) {
        if (bulk) LATER.add(e); else world.func_72838_d(e);
    }

    /** Wobble, deterministisch aus Winkel und den Zufallsphasen PH. */
    private static double wobble(double a, int freq, int seed) {
        double w = 0;
        for (int k = 1; k <= 3; k++)
            w += Math.sin(a * freq * k + PH[(seed * 3 + k) % PH.length]) / k;
        return w / 1.83;
    }

    /** Form als Menge lokaler Spalten (f, s). */
    @FunctionalInterface interface Cols { boolean in(int f, int s); }

    /** Abstand vom Plattenrand nach innen (1 = Randblock), h\u00f6chstens max + 1. */
    private static int edgeDist(Cols in, int f, int s, int max) {
        // Checks the square ring at distance d around the column. The first ring that touches a
        // column outside the shape gives the result, so a column next to the outside returns 1.
        // The cost grows with max squared.
        for (int d = 1; d <= max; d++)
            for (int k = -d; k <= d; k++)
                if (!in.in(f + k, s - d) || !in.in(f + k, s + d)
                        || !in.in(f - d, s + k) || !in.in(f + d, s + k)) return d;
        return max + 1;
    }

    /** Bildet lokale Koordinaten auf Weltpositionen ab. */
    private interface At { net.minecraft.util.BlockPos at(int x, int y, int z); }
    /** Liefert den Oberfl\u00e4chenblock f\u00fcr eine Spalte und ihren Randabstand. */
    private interface Top { net.minecraft.block.state.IBlockState at(int f, int s, int edge); }

    /** Legt eine Inselplatte: Oberfl\u00e4che aus top, darunter Boden, Stein und Felsunterseite. */
    private static void plate(net.minecraft.world.World world, At at, int f0, int f1, int s0, int s1, int y, int depth,
                              Cols in, Top top) {
        for (int f = f0; f <= f1; f++)
            for (int s = s0; s <= s1; s++) {
                if (!in.in(f, s)) continue;
                // With max 14 the result is 1 to 15. The top callback only sees values up to depth
                // + 1.
                int d = edgeDist(in, f, s, 14);
                put(world, at.at(f, y, s), top.at(f, s, Math.min(d, depth + 1)));
                net.minecraft.util.BlockPos c = at.at(f, y, s);
                int total = FloatingRock.depth(d, depth, c.func_177958_n(), c.func_177952_p(), belowNow - 2);
                for (int k = 1; k <= total; k++)
                    put(world, at.at(f, y - k, s), k > depth
                            ? FloatingRock.rock(c.func_177958_n(), y - k, c.func_177952_p(), k, depth, total)
                            : k == 3 ? pDirt : pBase);
                // Randspalten k\u00f6nnen unten Moos bekommen
                net.minecraft.block.state.IBlockState moss = d == 1 ? FloatingRock.moss(c.func_177958_n(), c.func_177952_p()) : null;
                // Moss replaces the block already set two below the surface.
                if (moss != null) put(world, at.at(f, y - 2, s), moss);
            }
    }

    /**
     * A 13 by 11 block that Archipel, Gigant and real maps always keep, whatever their outline.
     */
    private static boolean core(int f, int s) { return f >= -8 && f <= 4 && Math.abs(s) <= 5; }

    /** Form der Team-Inseln je Map-Typ, in lokalen (f, s)-Koordinaten. */
    static Cols islandShape() {
        if (real != null) return (f, s) -> core(f, s)
                || REAL_ISLAND.contains(((long) f << 32) ^ (s & 0xffffffffL));
        // For Kompakt, isF 6 and isB 8 give shift -1, a 7.5 and bb 6.5, so the ellipse is centred
        // one block away from the map centre.
        double shift = (isF - isB) / 2.0, a = (isF + isB) / 2.0 + 0.5, bb = isS + 0.5;
        switch (mapKind) {
            case 1: // Archipel: gewellte Ellipse
                return (f, s) -> {
                    double u = (f - shift) / a, v = s / bb;
                    return core(f, s) || u * u + v * v <= 1.0 + 0.16 * wobble(Math.atan2(v, u), 1, 0);
                };
            case 2: // Festung: Rechteck mit abgeschr\u00e4gten Ecken
                // A column is cut when its distance to the side plus its distance to the nearer
                // end is below 3. That cuts six columns per corner.
                return (f, s) -> f >= -isB && f <= isF && Math.abs(s) <= isS
                        && isS - Math.abs(s) + Math.min(f + isB, isF - f) >= 3;
            case 3: // Gigant: Kreuz aus zwei Platten
                return (f, s) -> core(f, s)
                        || (f >= -isB && f <= isF && Math.abs(s) <= isS - 3)
                        || (f >= -isB + 2 && f <= isF - 3 && Math.abs(s) <= isS);
            case 4: // Ring: Rechteck mit abgerundeten Ecken
                return (f, s) -> {
                    if (f < -isB || f > isF || Math.abs(s) > isS) return false;
                    double df = Math.max(0, Math.abs(f - shift) - (a - 3.5)),
                           ds = Math.max(0, Math.abs(s) - (isS - 3));
                    return df * df + ds * ds <= 9.5;
                };
            default: // Kompakt: Rechteck mit zuf\u00e4llig abgeschr\u00e4gten Ecken
                // chamfer 0 keeps the corners, 1 cuts one column at each corner, and 2 cuts three.
                return (f, s) -> f >= -isB && f <= isF && Math.abs(s) <= isS
                        && isS - Math.abs(s) + Math.min(f + isB, isF - f) >= chamfer;
        }
    }

    /** Form der Diamant-Inseln je Map-Typ. */
    private static Cols diaShape() {
        int r = diaR;
        switch (mapKind) {
            case 1: return (x, z) -> x * x + z * z <= (r + 0.5) * (r + 0.5)
                    * (1 + 0.25 * wobble(Math.atan2(z, x), 1, 1)); // wellige Rundung
            case 2: return (x, z) -> Math.abs(x) <= r && Math.abs(z) <= r; // eckig
            case 3: return (x, z) -> Math.abs(x) + Math.abs(z) <= r + 2; // rautenf\u00f6rmig
            case 4: return (x, z) -> x * x + z * z <= (r + 0.5) * (r + 0.5); // rund
            // A square without its four corner columns.
            default: return (x, z) -> Math.abs(x) <= r && Math.abs(z) <= r && (Math.abs(x) != r || Math.abs(z) != r);
        }
    }
}
