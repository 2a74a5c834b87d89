/*
 * Builds a top-down colour map of the terrain around the player, storing one 256-entry ARGB array
 * per chunk in a map keyed by packed chunk coordinates. tick() spreads the work by stepping a
 * cursor through a square of chunks a few cells per call, while sampleAll() scans a whole radius
 * at once; both go through sample(), which colours each column by its surface block and shades it
 * against the column to the north. Every stored change bumps version, so consumers can tell when
 * to redraw. bounds() and pixels() turn the stored columns into an image rectangle, and
 * loadImage() rebuilds the map from such pixels, replacing what was recorded.
 */
package de.dranetor.client.module.general;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Terrainaufnahme: tastet laufend (je Tick ein kleiner Schwung) die geladenen Chunks um den
 * Spieler ab und speichert je Spalte die Kartenfarbe der Oberfläche mit Relief-Schattierung,
 * zu Chunks (16×16) zusammengefasst.
 */
public final class RoundTerrain {
    /**
     * Once this many chunks are stored, new chunks are ignored, but chunks already stored keep
     * updating.
     */
    private static final int MAX_CHUNKS = 2500;
    /**
     * With the largest radius, 10, the square has 21×21 = 441 cells, so one full sweep takes 74
     * ticks.
     */
    private static final int PER_TICK = 6;      // Chunks je Tick

    private final Map<Long, int[]> chunks = new HashMap<>(); // Chunk-Schlüssel -> [256] ARGB
    /**
     * Cursor into the side×side square, kept across calls so each tick continues where the last
     * one stopped.
     */
    private int sweep;
    /**
     * Incremented by sample() when a chunk is added or changes, and once per loadImage().
     */
    public int version; // wächst bei Änderungen

    private static long key(int cx, int cz) {
        // cx goes to the high 32 bits and cz to the low 32; masking cz keeps a negative cz from
        // sign-extending over cx, e.g. cx=1, cz=-1 gives 0x00000001FFFFFFFF.
        return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Je Tick ein kleiner Schwung: tastet die Chunks im Quadrat um den Spieler reihum ab. */
    public void tick(Minecraft mc) {
        World w = mc.field_71441_e;
        if (w == null || mc.field_71439_g == null) return;
        // Clamped to 2..10 chunks, e.g. a setting of 12 gives r=10 and side 21.
        int r = Math.max(2, Math.min(10, mc.field_71474_y.field_151451_c));
        int side = r * 2 + 1;
        int pcx = mc.field_71439_g.field_70176_ah, pcz = mc.field_71439_g.field_70164_aj;
        for (int i = 0; i < PER_TICK; i++) {
            // Row-major walk: x offset is sweep % side and z offset is sweep / side, e.g. side 5
            // and sweep 7 give (2, 1) from the corner; the modulo also pulls the cursor back into
            // range when the radius shrinks, and the corner follows the player each tick.
            sweep = (sweep + 1) % (side * side);
            sample(w, pcx - r + (sweep % side), pcz - r + (sweep / side));
        }
    }

    /** Voll-Abtastung der Umgebung. */
    public void sampleAll(Minecraft mc, int radius) {
        // Covers (2·radius+1)² chunks in one call, e.g. radius 3 samples 49 chunks.
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                sample(mc.field_71441_e, mc.field_71439_g.field_70176_ah + x, mc.field_71439_g.field_70164_aj + z);
    }

    private void sample(World w, int cx, int cz) {
        if (!w.func_72863_F().func_73149_a(cx, cz)) return;
        Chunk ch = w.func_72964_e(cx, cz);
        if (ch == null || ch.func_76621_g()) return;
        long k = key(cx, cz);
        int[] col = chunks.get(k);
        // A new array is only allocated under the cap, and it enters the map only if it ends up
        // holding at least one coloured column.
        if (col == null) {
            if (chunks.size() >= MAX_CHUNKS) return;
            col = new int[256];
        }
        // erst Höhen je Spalte, dann Farbe mit Nord-Schummerung (Relief sichtbar)
        int[] height = new int[256];
        boolean any = false, changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int y = ch.func_76611_b(x, z); // erste freie Höhe über der Oberfläche
            int c = 0;
            // Searches from three above to four below the height value, clamped to 0..255, for the
            // first block whose MapColor is not field_151660_b; if none is found, both colour and
            // height stay 0.
            for (int yy = Math.min(255, y + 3); yy >= Math.max(0, y - 4); yy--) {
                IBlockState s = ch.func_177435_g(pos.func_181079_c(x, yy, z));
                MapColor mc = s.func_177230_c().func_180659_g(s);
                if (mc != null && mc != MapColor.field_151660_b) {
                    c = mc.field_76291_p; height[z * 16 + x] = yy; break;
                }
            }
            int argb = 0;
            // A column with neither colour nor height stays 0, which bounds() skips and which has
            // zero alpha in pixels(); every stored colour gets full alpha.
            if (c != 0 || height[z * 16 + x] > 0) {
                // Relief: Vergleich zur Nord-Spalte (z-1)
                int north = z > 0 ? height[(z - 1) * 16 + x] : height[z * 16 + x];
                int d = height[z * 16 + x] - north;
                // Rising toward the south keeps full brightness, falling darkens to 0.72 and level
                // ground to 0.86.
                float f = d > 0 ? 1.0f : (d < 0 ? 0.72f : 0.86f);
                argb = 0xFF000000 | shade(c, f);
                any = true;
            }
            // Writes only differing entries, so changed reflects an actual pixel change; an
            // already stored array is edited in place.
            if (col[z * 16 + x] != argb) { col[z * 16 + x] = argb; changed = true; }
        }
        // New chunks are stored only if something was coloured, so empty chunks do not use up
        // MAX_CHUNKS; stored chunks bump version only on a real change.
        if (any && !chunks.containsKey(k)) { chunks.put(k, col); version++; }
        else if (changed && chunks.containsKey(k)) version++;
    }

    private static int shade(int rgb, float f) {
        // Each channel is scaled and truncated, and alpha is dropped for the caller to add back,
        // e.g. 0x7FB238 with f=0.86 gives channels 109, 153, 48.
        int r = (int) (((rgb >> 16) & 0xFF) * f), g = (int) (((rgb >> 8) & 0xFF) * f),
                b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    /** Weltgrenzen der aufgenommenen Spalten {minX,minZ,maxX,maxZ} (null wenn leer). */
    public int[] bounds() {
        // Bounds are in block coordinates of coloured columns, not whole chunk edges, e.g. index
        // 17 in chunk (-1, 0) is block x=-15, z=1; the result is null when nothing is coloured.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Map.Entry<Long, int[]> e : chunks.entrySet()) {
            // The cast to int keeps only the low 32 bits, which restores cz's sign after the mask
            // in key().
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            int[] col = e.getValue();
            for (int i = 0; i < 256; i++) {
                if (col[i] == 0) continue;
                int x = cx * 16 + (i & 15), z = cz * 16 + (i >> 4);
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
        }
        return minX == Integer.MAX_VALUE ? null : new int[]{minX, minZ, maxX, maxZ};
    }

    /** Spaltenraster (W×H) als ARGB-Pixel. */
    public int[] pixels(int minX, int minZ, int w, int h) {
        // Row-major output; columns outside the rectangle are skipped, and cells without a stored
        // column stay 0.
        int[] out = new int[w * h];
        for (Map.Entry<Long, int[]> e : chunks.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            int[] col = e.getValue();
            for (int i = 0; i < 256; i++) {
                int x = cx * 16 + (i & 15) - minX, z = cz * 16 + (i >> 4) - minZ;
                if (x >= 0 && z >= 0 && x < w && z < h) out[z * w + x] = col[i];
            }
        }
        return out;
    }

    /** Import: Pixel zurück in die Spaltenstruktur. */
    public void loadImage(int minX, int minZ, int w, int h, int[] px) {
        // Replaces everything recorded; px must hold w·h row-major entries, as produced by
        // pixels(), and no chunk cap is applied here.
        chunks.clear();
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            int c = px[z * w + x];
            // Pixels with zero alpha create no chunks, so transparent image areas stay unrecorded.
            if ((c >>> 24) == 0) continue;
            int bx = minX + x, bz = minZ + z;
            // Shifting by 4 rounds toward negative infinity, so bx=-1 lands in chunk -1 at local x
            // 15 via bx & 15.
            long k = key(bx >> 4, bz >> 4);
            int[] col = chunks.get(k);
            if (col == null) { col = new int[256]; chunks.put(k, col); }
            col[(bz & 15) * 16 + (bx & 15)] = c;
        }
        version++;
    }

}
