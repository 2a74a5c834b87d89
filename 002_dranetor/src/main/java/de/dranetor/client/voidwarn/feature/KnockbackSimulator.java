/*
 * Predicts, over at most 60 ticks, whether a player's bounding box driven by a given motion ends
 * in void or reaches safety. The three public entry points each build a start motion and a
 * per-tick counter-steering push, then share one private tick loop. That loop moves the box axis
 * by axis against the world's collision boxes, applies gravity, drag and friction, and returns
 * SAFE or VOID. Lowest-block results per column stay cached across calls until beginPass clears
 * them, so callers should call beginPass before each sampling pass to see block changes.
 */
package de.dranetor.client.voidwarn.feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/**
 * Simuliert die Flugbahn eines Spielers mit vanillanaher Bewegungs- und
 * Kollisionslogik und meldet, ob er dabei ins Void fällt.
 */
public final class KnockbackSimulator {

    public enum Result { SAFE, VOID }

    /** Maximale Simulationsdauer in Ticks. */
    public static final int MAX_TICKS = 60;

    /**
     * Each tick vertical motion becomes (my - 0.08) * 0.98, so from rest it goes to -0.0784 and
     * then to (-0.0784 - 0.08) * 0.98 = -0.155232.
     */
    private static final double GRAVITY = 0.08D;
    private static final double DRAG_Y = 0.98D;
    /**
     * Horizontal motion is multiplied by this factor every tick after any steering push is added.
     */
    private static final double AIR_FRICTION = 0.91D;
    /** Ab so vielen Blöcken Fallhöhe unter der Startposition wird auf Void geprüft. */
    private static final double VOID_DROP = 10.0D;

    /**
     * Tiefster Block je {@code (x,z)}-Spalte. Jede Spalte wird pro Durchgang
     * nur einmal gescannt; {@link #beginPass()} leert den Cache.
     */
    private final Map<Long, Integer> lowestBlock = new HashMap<Long, Integer>();

    /** Leert den Spalten-Cache vor einem neuen Abtastdurchgang. */
    public void beginPass() {
        lowestBlock.clear();
    }

    /** Treffer ohne horizontale Eigenbewegung und ohne Gegensteuern. */
    public Result simulate(World world, EntityPlayer player,
                           double dirX, double dirZ,
                           double horiz, double vert) {
        // The vertical start is vert unless the player is already moving down, because min(vert,
        // v/2 + vert) drops below vert only for v < 0. For example v = -0.6 and vert = 0.4 give
        // 0.1. The player's own horizontal motion is ignored, and the zero push means no steering.
        return simulate(world, player,
                dirX * horiz,
                Math.min(vert, player.field_70181_x / 2.0D + vert),
                dirZ * horiz,
                0.0D, 0.0D);
    }

    /**
     * Treffer, dessen Vektor zur halbierten aktuellen Bewegung addiert wird;
     * gegengesteuert wird entgegen der Schlagrichtung.
     */
    public Result simulateHit(World world, EntityPlayer player,
                              double dirX, double dirZ,
                              double horiz, double vert,
                              double counter) {
        // Half the current motion is kept and the hit vector is added on top.
        double mx = player.field_70159_w / 2.0D + dirX * horiz;
        double mz = player.field_70179_y / 2.0D + dirZ * horiz;
        // The 0.4 base is lowered by half the current vertical motion only when that motion is
        // negative, and vert - 0.4 shifts the result. For vert = 0.4 and v = -0.4 this gives
        // min(0.4, 0.2) + 0 = 0.2. The steering push points against the hit direction, scaled by
        // counter.
        double my = Math.min(0.4D, player.field_70181_x / 2.0D + 0.4D) + (vert - 0.4D);
        return simulate(world, player, mx, my, mz, -dirX * counter, -dirZ * counter);
    }

    /**
     * Verfolgt die aktuelle Bewegung weiter, mit Gegensteuern entgegen der
     * horizontalen Bewegungsrichtung.
     */
    public Result simulateCurrent(World world, EntityPlayer player, double counter) {
        // The push is the negated horizontal unit vector times counter. Below a length of 1e-4 no
        // direction is taken, so there is no steering and no division by a near-zero length.
        double h = Math.sqrt(player.field_70159_w * player.field_70159_w + player.field_70179_y * player.field_70179_y);
        double ax = h < 1.0E-4D ? 0.0D : -player.field_70159_w / h * counter;
        double az = h < 1.0E-4D ? 0.0D : -player.field_70179_y / h * counter;
        return simulate(world, player,
                player.field_70159_w, player.field_70181_x, player.field_70179_y, ax, az);
    }

    /** {@code true}, wenn die Spalte geladen ist und keinen einzigen Block enthält. */
    public boolean emptyColumn(World world, int x, int z) {
        // An unloaded chunk yields Integer.MIN_VALUE rather than -1, so it never counts as empty
        // here.
        return lowestBlock(world, x, z) == -1;
    }

    private Result simulate(World world, EntityPlayer player,
                            double mx, double my, double mz,
                            double ax, double az) {
        AxisAlignedBB box = player.func_174813_aQ();
        // The bottom of the start box is the reference for the one-time check at VOID_DROP blocks
        // below it.
        double startY = box.field_72338_b;
        boolean belowChecked = false;

        for (int tick = 0; tick < MAX_TICKS; tick++) {
            // If either world test on the current box holds, the run ends as SAFE before the box
            // moves this tick.
            if (world.func_72953_d(box) || world.func_72875_a(box, Material.field_151569_G)) {
                return Result.SAFE;
            }

            // One list of collision boxes for the box stretched by the full motion serves all
            // three axis passes.
            List<AxisAlignedBB> hits = world.func_72945_a(
                    player, box.func_72321_a(mx, my, mz));

            // Y is clipped first, then X, then Z, and each offset is applied before the next axis
            // is tested. Reordering the axes changes which collision stops which axis.
            double dy = my;
            for (AxisAlignedBB bb : hits) dy = bb.func_72323_b(box, dy);
            box = box.func_72317_d(0.0D, dy, 0.0D);
            double dx = mx;
            for (AxisAlignedBB bb : hits) dx = bb.func_72316_a(box, dx);
            box = box.func_72317_d(dx, 0.0D, 0.0D);
            double dz = mz;
            for (AxisAlignedBB bb : hits) dz = bb.func_72322_c(box, dz);
            box = box.func_72317_d(0.0D, 0.0D, dz);

            // Beim Fallen auf einem Block gelandet: sicher.
            if (dy != my && my < 0.0D) return Result.SAFE;
            // Any blocked axis loses its motion, so after hitting a ceiling the next tick's
            // gravity starts from 0.
            if (dy != my) my = 0.0D;
            if (dx != mx) mx = 0.0D;
            if (dz != mz) mz = 0.0D;

            // Once the bottom of the box is below y = 0 the result is VOID at once.
            if (box.field_72338_b < 0.0D) return Result.VOID;
            // This runs only once per simulation. With a start at 64, the check fires when the
            // bottom passes below 54, and the run continues if any column still has a block under
            // the box.
            if (!belowChecked && box.field_72338_b < startY - VOID_DROP) {
                // Einmalig prüfen, ob unter dem tief gefallenen Spieler noch Blöcke liegen.
                belowChecked = true;
                if (!hasBlockBelow(world, box)) return Result.VOID;
            }

            // Gravity is applied before drag.
            my = (my - GRAVITY) * DRAG_Y;
            // Gegensteuern wirkt nur, solange es der Bewegung entgegengesetzt ist.
            if (mx * ax < 0.0D) mx += ax;
            if (mz * az < 0.0D) mz += az;
            mx *= AIR_FRICTION;
            mz *= AIR_FRICTION;
        }
        // Nach Ablauf der Ticks entscheidet, ob unter dem Spieler noch Boden liegt.
        return hasBlockBelow(world, box) ? Result.SAFE : Result.VOID;
    }

    /**
     * Scans every column under the box footprint against the lowest block of each column.
     */
    private boolean hasBlockBelow(World world, AxisAlignedBB box) {
        int minX = MathHelper.func_76128_c(box.field_72340_a);
        // Subtracting 1e-7 keeps a box edge that lies exactly on a block border out of the next
        // column. For example maxX = 11.0 scans columns only up to 10.
        int maxX = MathHelper.func_76128_c(box.field_72336_d - 1.0E-7D);
        int minZ = MathHelper.func_76128_c(box.field_72339_c);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f - 1.0E-7D);
        double minY = box.field_72338_b;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // An unloaded column, or a lowest block at or above 0 that lies below the box
                // bottom, ends the scan with true. Empty columns (-1) do not count.
                int low = lowestBlock(world, x, z);
                // Nicht geladene Spalten gelten als sicher.
                if (low == Integer.MIN_VALUE || (low >= 0 && low < minY)) return true;
            }
        }
        return false;
    }

    private int lowestBlock(World world, int x, int z) {
        // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
        // sign-extending into the x half, so x = 1, z = -1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Integer cached = lowestBlock.get(key);
        if (cached != null) return cached;
        int result = scanColumn(world, x, z);
        // Integer.MIN_VALUE for an unloaded chunk is cached as well, so that column reads as
        // unloaded until the next beginPass.
        lowestBlock.put(key, result);
        return result;
    }

    /**
     * Tiefster Nicht-Luft-Block der Spalte, direkt aus den Chunk-Sektionen
     * gelesen. Liefert -1 für eine leere Spalte und {@code Integer.MIN_VALUE}
     * für einen nicht geladenen Chunk.
     */
    private static int scanColumn(World world, int x, int z) {
        // The arithmetic shift and the & 15 handle negative coordinates, so x = -1 maps to chunk
        // -1 and local 15.
        Chunk chunk = world.func_72964_e(x >> 4, z >> 4);
        if (chunk == null || chunk.func_76621_g()) return Integer.MIN_VALUE;
        ExtendedBlockStorage[] sections = chunk.func_76587_i();
        int lx = x & 15, lz = z & 15;
        // Sections are read bottom-up, and null sections or sections for which func_76663_a holds
        // are skipped. The first block whose material differs from Material.field_151579_a wins.
        for (int s = 0; s < sections.length; s++) {
            ExtendedBlockStorage sec = sections[s];
            if (sec == null || sec.func_76663_a()) continue;
            for (int ly = 0; ly < 16; ly++) {
                if (sec.func_150819_a(lx, ly, lz).func_149688_o() != Material.field_151579_a) {
                    // The height is the section index times 16 plus ly, so section 3 with ly 5
                    // gives 53.
                    return (s << 4) + ly;
                }
            }
        }
        return -1;
    }
}
