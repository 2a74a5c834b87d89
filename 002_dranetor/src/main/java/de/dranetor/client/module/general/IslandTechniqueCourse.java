/*
 * Tracks one practice course for a building technique, anchored at origin. placement() records
 * blocks set on the three target positions, and sample() is called with the server tick to judge
 * progress. For bridge, ladder and headhitter, completion needs all three targets still holding
 * the expected block, the technique used, and the player standing on finish(), with the result
 * passed through landing.settle. Jumps ignores placements and instead counts landings on three
 * fixed goal blocks in order.
 */
package de.dranetor.client.module.general;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;

/** Übungsstrecke für eine Bautechnik (Brücke, Leiter, Sprünge, Headhitter). */
final class IslandTechniqueCourse {
    enum Kind { BRIDGE, LADDER, JUMPS, HEADHITTER }
    final Kind kind;
    final BlockPos origin;
    final Set<BlockPos> placed = new HashSet<>();
    final Set<BlockPos> climbed = new HashSet<>();
    final Set<BlockPos> ceilings = new HashSet<>();
    private final TechniqueProof landing = new TechniqueProof();
    private boolean airborne, complete;
    private int jumps;
    /**
     * Long.MIN_VALUE lets the first sample through the tick guard, whatever the tick.
     */
    private long lastSample = Long.MIN_VALUE;

    IslandTechniqueCourse(Kind kind, BlockPos origin) {
        this.kind = kind; this.origin = origin; landing.reset(0, 0, false);
    }
    boolean complete() { return complete; }
    int jumps() { return jumps; }
    /**
     * For example, BRIDGE with i = 0..2 gives x+1..x+3 at origin height, and LADDER gives x-1 at
     * y+1..y+3. All other kinds get x+2, x+4 and x+6, three blocks up.
     */
    BlockPos target(int i) {
        if (kind == Kind.BRIDGE) return origin.func_177982_a(i + 1, 0, 0);
        if (kind == Kind.LADDER) return origin.func_177982_a(-1, i + 1, 0);
        return origin.func_177982_a(2 + i * 2, 3, 0);
    }
    /**
     * The finish block is x+4 for BRIDGE, just past the last bridge block. It is x+1, y+3 for
     * LADDER and x+8 at origin height otherwise.
     */
    BlockPos finish() { return origin.func_177982_a(kind == Kind.BRIDGE ? 4 : kind == Kind.LADDER ? 1 : 8, kind == Kind.LADDER ? 3 : 0, 0); }

    /**
     * Only the matching block on one of the three targets counts: ladder for LADDER, wool for the
     * rest. The set absorbs repeats.
     */
    boolean placement(BlockPos pos, Block block) {
        if (complete || kind == Kind.JUMPS) return false;
        for (int i = 0; i < 3; i++) if (target(i).equals(pos)
                && block == (kind == Kind.LADDER ? Blocks.field_150468_ap : Blocks.field_150325_L)) {
            placed.add(pos); return true;
        }
        return false;
    }

    /** Wertet den Spieler höchstens einmal pro Tick aus. */
    void sample(EntityPlayerMP p, long tick) {
        if (complete || tick <= lastSample) return;
        lastSample = tick;
        // The 0.05 drop puts the sampled block into the one the player stands on, not the one
        // around the feet.
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v);
        if (kind == Kind.JUMPS) {
            if (!p.field_70122_E && p.field_70181_x > 0.05) airborne = true;
            // The goals are offsets from origin, indexed by jumps. Sampling stops once jumps
            // reaches 3, so the index stays 0..2.
            int[][] route = {{41,-3},{45,3},{37,3}};
            BlockPos goal = new BlockPos(origin.func_177958_n() + route[jumps][0],
                origin.func_177956_o(), origin.func_177952_p() + route[jumps][1]);
            // Standing anywhere but the goal clears airborne, so a goal counts only after a fresh
            // jump onto it.
            if (p.field_70122_E && !foot.equals(goal)) airborne = false;
            if (landing.settle((int) tick, airborne && p.field_70122_E && foot.equals(goal))) {
                jumps++; airborne = false; landing.reset(0, 0, false); complete = jumps == 3;
            }
            return;
        }
        if (kind == Kind.LADDER && p.func_70617_f_()) {
            BlockPos ladder = new BlockPos(p);
            if (placed.contains(ladder) && p.field_70170_p.func_180495_p(ladder).func_177230_c() == Blocks.field_150468_ap)
                climbed.add(ladder);
        }
        // This is the top of a jump: off the ground, above origin+1.1, with vertical speed near
        // zero or falling.
        if (kind == Kind.HEADHITTER && !p.field_70122_E && p.field_70163_u > origin.func_177956_o() + 1.1 && p.field_70181_x <= 0.01) {
            // This is the block just above the player's head.
            BlockPos ceiling = new BlockPos(p.field_70165_t, p.func_174813_aQ().field_72337_e + 0.01, p.field_70161_v);
            if (placed.contains(ceiling) && p.field_70170_p.func_180495_p(ceiling).func_177230_c() == Blocks.field_150325_L
                    && p.func_174813_aQ().field_72337_e >= ceiling.func_177956_o() - 0.02) ceilings.add(ceiling);
        }
        // Placements alone are not enough. A target broken afterwards makes built false again.
        boolean built = placed.size() == 3;
        for (BlockPos b : placed) built &= p.field_70170_p.func_180495_p(b).func_177230_c()
            == (kind == Kind.LADDER ? Blocks.field_150468_ap : Blocks.field_150325_L);
        boolean used = kind == Kind.BRIDGE || kind == Kind.LADDER && climbed.size() == 3
            || kind == Kind.HEADHITTER && ceilings.size() == 3;
        // Once settle yields true, complete stays set, because the guard at the top returns early.
        complete = landing.settle((int) tick, built && used && p.field_70122_E && foot.equals(finish()));
    }
}
