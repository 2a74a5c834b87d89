/*
 * Measures how far along a segment the camera can travel before it enters a solid block, as a
 * fraction from 0 to 1. Real worlds get a check of the start cell and then the world's own trace.
 * Any other block access is walked cell by cell, with boundary giving the first face crossing on
 * each axis.
 */
package de.dranetor.client.module.general;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Traces the camera against solid blocks. Real worlds use the engine's block ray tracer;
 * other block accesses use a DDA voxel scan.
 */
public final class CameraBlockTrace {
    private CameraBlockTrace() {}

    /**
     * Returns the unobstructed fraction of a→b (0 at the first solid entrance,
     * 1 when the full segment is clear).
     */
    public static double clear(IBlockAccess world, double ax, double ay, double az,
            double bx, double by, double bz) {
        // With no world nothing blocks, so the whole segment counts as clear.
        if (world == null) {
            return 1D;
        }
        Vec3 from = new Vec3(ax, ay, az);
        Vec3 to = new Vec3(bx, by, bz);
        if (world instanceof World) {
            World realWorld = (World) world;
            BlockPos inside = new BlockPos(from);
            IBlockState state = realWorld.func_180495_p(inside);
            AxisAlignedBB bounds = state.func_177230_c().func_180640_a(realWorld, inside, state);
            if (bounds != null && bounds.func_72318_a(from)) {
                return 0D;
            }
            MovingObjectPosition hit = realWorld.func_147447_a(
                    from, to, false, true, false);
            double length = from.func_72438_d(to);
            // A miss, a hit without a point or a near-zero length counts as clear; otherwise the
            // result is the hit's distance over the length, capped at 1.
            return hit == null || hit.field_72307_f == null || length < 1.0e-8D
                    ? 1D : Math.min(1D, from.func_72438_d(hit.field_72307_f) / length);
        }

        int x = (int) Math.floor(ax);
        int y = (int) Math.floor(ay);
        int z = (int) Math.floor(az);
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double at = 0D;
        // A zero delta still gets step -1, but its infinite crossing time means that axis is never
        // chosen.
        int sx = dx > 0D ? 1 : -1;
        int sy = dy > 0D ? 1 : -1;
        int sz = dz > 0D ? 1 : -1;
        double tx = boundary(ax, dx), ty = boundary(ay, dy), tz = boundary(az, dz);
        double stepX = dx == 0D ? Double.POSITIVE_INFINITY : Math.abs(1D / dx);
        double stepY = dy == 0D ? Double.POSITIVE_INFINITY : Math.abs(1D / dy);
        double stepZ = dz == 0D ? Double.POSITIVE_INFINITY : Math.abs(1D / dz);
        // Each pass crosses one face, so Manhattan length plus 4 bounds the walk; (0.5,0.5,0.5) to
        // (3.5,0.5,0.5) allows 7 passes, checks cells x=0..3 and exits once t reaches 1.17.
        int steps = 4 + (int) (Math.abs(dx) + Math.abs(dy) + Math.abs(dz));
        for (int i = 0; i < steps && at <= 1D; i++) {
            IBlockState state = world.func_180495_p(new BlockPos(x, y, z));
            Block block = state.func_177230_c();
            // The result is the t at which the walk entered this cell, so a solid start cell gives
            // 0.
            if (block.func_149688_o().func_76230_c() && block.func_176209_a(state, false)) {
                return Math.max(0D, at);
            }
            if (tx <= ty && tx <= tz) {
                at = tx;
                tx += stepX;
                x += sx;
            } else if (ty <= tz) {
                at = ty;
                ty += stepY;
                y += sy;
            } else {
                at = tz;
                tz += stepZ;
                z += sz;
            }
        }
        return 1D;
    }

    private static double boundary(double p, double d) {
        if (d == 0D) {
            return Double.POSITIVE_INFINITY;
        }
        // Distance to the next face divided by the delta gives t; for example p=2.3, d=2 gives
        // 0.7/2=0.35.
        double next = d > 0D ? Math.floor(p) + 1D - p : p - Math.floor(p);
        return next / Math.abs(d);
    }
}
