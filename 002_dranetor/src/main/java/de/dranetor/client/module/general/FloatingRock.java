/*
 * Builds a rocky underside beneath a set of blocks and hands each new block to a Placer callback.
 * under finds the lowest block of every x/z column and measures each column's ring distance from
 * the outer rim by breadth-first search. depth turns that distance into a noisy layer count, and
 * rock fills that many layers below, with occasional moss under single-layer rims. All variation
 * comes from the coordinate hash in noise, so the same input always gives the same shape.
 */
package de.dranetor.client.module.general;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.BlockLeaves;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;

final class FloatingRock {
    private FloatingRock() {}

    interface Placer {
        void put(BlockPos position, IBlockState state);
    }

    /**
     * Hashes the coordinates with multiplication that wraps on overflow, then scales bits 16–31 to
     * a value from 0 to 1.
     */
    static double noise(int x, int y, int z) {
        long h = x * 3129871L ^ z * 116129781L ^ y * 7919L;
        h = h * h * 42317861L + h * 11L;
        return ((h >> 16) & 0xFFFFL) / 65535.0;
    }

    static int depth(int edge, int top, int x, int z, int max) {
        if (edge <= top) return edge;
        double n = noise(x, 0, z), m = noise(z, 1, x);
        // Example with edge 3, top 1, m 0.5 and n 0.5: 2 × 1.625 + 1.1 − 0.6 = 3.75, which rounds
        // to 4 and gives 5 before clamping to max.
        int d = top + (int) Math.round((edge - top) * (1.45 + 0.35 * m) + n * 2.2 - 0.6);
        return Math.max(top, Math.min(max, d));
    }

    static IBlockState rock(int x, int y, int z, int k, int top, int total) {
        // under passes top 0, so this first-layer branch applies only to the top layer of columns
        // deeper than one; a single layer falls through to the bottom-layer branch.
        if (k <= top + 1 && k < total)
            return noise(x, y, z) < 0.25 ? Blocks.field_150346_d.func_176203_a(1) : Blocks.field_150346_d.func_176223_P();
        if (k == total) return noise(x, y, z) < 0.5 ? Blocks.field_150347_e.func_176223_P() : Blocks.field_150348_b.func_176203_a(5);
        double r = noise(x, y, z);
        if (r < 0.035) return Blocks.field_150365_q.func_176223_P();
        if (r < 0.055) return Blocks.field_150366_p.func_176223_P();
        if (r < 0.060) return Blocks.field_150352_o.func_176223_P();
        if (r < 0.320) return Blocks.field_150348_b.func_176203_a(5);
        if (r < 0.460) return Blocks.field_150347_e.func_176223_P();
        if (r < 0.540) return Blocks.field_150341_Y.func_176223_P();
        return Blocks.field_150348_b.func_176223_P();
    }

    static IBlockState moss(int x, int z) {
        return noise(x, 7, z) < 0.30
                ? Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false).func_177226_a(BlockLeaves.field_176236_b, false)
                : null;
    }

    static void under(Collection<BlockPos> blocks, int max, Placer out) {
        Map<Long, Integer> low = new HashMap<>();
        for (BlockPos p : blocks) {
            long k = key(p.func_177958_n(), p.func_177952_p());
            Integer y = low.get(k);
            if (y != null && p.func_177956_o() >= y) continue;
            low.put(k, p.func_177956_o());
        }

        // A column missing any of its eight neighbours gets distance 1. The queue then spreads
        // inward, so each inner column gets one more than its nearest rim, for example 2 for the
        // next ring.
        Map<Long, Integer> edge = new HashMap<>();
        ArrayDeque<long[]> q = new ArrayDeque<>();
        for (Long k : low.keySet()) {
            int x = (int) (k >> 32), z = (int) k.longValue();
            boolean rim = false;
            for (int dx = -1; dx <= 1 && !rim; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (!low.containsKey(key(x + dx, z + dz))) { rim = true; break; }
            if (rim) { edge.put(k, 1); q.add(new long[]{x, z, 1}); }
        }
        while (!q.isEmpty()) {
            long[] c = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    long n = key((int) c[0] + dx, (int) c[1] + dz);
                    if (low.containsKey(n) && !edge.containsKey(n)) {
                        edge.put(n, (int) c[2] + 1);
                        q.add(new long[]{c[0] + dx, c[1] + dz, c[2] + 1});
                    }
                }
        }

        for (Map.Entry<Long, Integer> e : low.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey(), y = e.getValue();
            Integer d = edge.get(e.getKey());
            // Rim columns (distance 1) always get exactly one layer, because depth returns edge
            // unchanged when it is not above top.
            int total = depth(d == null ? 1 : d, 1, x, z, max);
            for (int k = 1; k <= total; k++) out.put(new BlockPos(x, y - k, z), rock(x, y - k, z, k, 0, total));
            if (total == 1) {
                IBlockState m = moss(x, z);
                // Moss goes at y − 2, just below the single rock layer, for columns where the
                // noise check in moss falls under 0.30.
                if (m != null) out.put(new BlockPos(x, y - 2, z), m);
            }
        }
    }

    /**
     * x fills the high 32 bits and z the low 32. Masking z stops a negative z from spilling into
     * x, so (int)(k >> 32) and (int)k recover both.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
