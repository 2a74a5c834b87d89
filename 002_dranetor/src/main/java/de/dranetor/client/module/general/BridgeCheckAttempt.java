/*
 * Records one bridge attempt: edited blocks inside the scene box, the last grounded spot, a spot
 * taken at a grounded bot hit, and the spot from which the player left the ground. finish() turns
 * the end of the attempt into a BridgeCheck.Feedback. For a first attempt it builds an exercise
 * scene restored to the spot that fits how the attempt ended; inside an exercise it only extends
 * the practice series, and no spots or edits are recorded there.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.module.general.fake.FakePlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.BlockPos;

/**
 * Bookkeeping for a single bridge attempt: blocks edited inside the scene and
 * the last safe spots before a drop or a bot hit.
 */
final class BridgeCheckAttempt {

    /**
     * Ticks after a grounded bot hit during which leaving the ground counts as a drop after that
     * hit.
     */
    private static final int HIT_WINDOW = 12;
    private final ReplayPractice.Scene scene;
    private final Set<BlockPos> edited = new HashSet<>();
    /**
     * Tick of the latest grounded bot hit, or -1 when none is pending.
     */
    private int recentGroundedHit = -1;
    private boolean airborne;
    private boolean hitBeforeDrop;
    private Spot grounded;
    private Spot beforeHit;
    private Spot departure;

    BridgeCheckAttempt(ReplayPractice.Scene scene) {
        this.scene = scene;
    }

    void edited(BlockPos pos) {
        if (!scene.bridgeExercise() && inside(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p())) {
            edited.add(new BlockPos(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
        }
    }

    void botHit(EntityPlayerMP player, List<FakePlayer> bots, int tick) {
        // Hits while the player is unsupported are ignored, so a mid-air hit never marks the later
        // drop.
        if (!supported(player)) return;
        recentGroundedHit = tick;
        if (!scene.bridgeExercise()) beforeHit = new Spot(player, bots, edited);
    }

    /**
     * While supported, a pending hit is kept for at most HIT_WINDOW ticks and the grounded spot is
     * refreshed; only the first unsupported call fixes the departure. Example: a hit at tick 100
     * and leaving at 108 gives 8 ≤ 12, so the pre-hit spot is used; leaving at 115 gives 15 > 12
     * and the last grounded spot.
     */
    void observe(EntityPlayerMP player, List<FakePlayer> bots, int tick) {
        if (supported(player)) {
            hitBeforeDrop = false;
            airborne = false;
            if (tick - recentGroundedHit > HIT_WINDOW) {
                recentGroundedHit = -1;
                beforeHit = null;
            }
            if (!scene.bridgeExercise()) grounded = new Spot(player, bots, edited);
        } else if (!airborne) {
            airborne = true;
            hitBeforeDrop = recentGroundedHit >= 0 && tick - recentGroundedHit <= HIT_WINDOW;
            departure = hitBeforeDrop && beforeHit != null ? beforeHit : grounded;
            recentGroundedHit = -1;
            beforeHit = null;
        }
    }

    /**
     * The exercise spot is the departure for VOID and FALL, the pre-hit spot for DEATH when one is
     * pending, none for WIN, and otherwise the last grounded spot. Without a spot the exercise
     * starts from the beginning.
     */
    BridgeCheck.Feedback finish(ReplayPracticeReview.End end) {
        BridgeCheck.Reason reason = BridgeCheck.Reason.of(end, hitBeforeDrop);
        ReplayPractice.Scene exercise = null;
        boolean fromStart = false;
        if (!scene.bridgeExercise()) {
            Spot spot = grounded;
            if (end == ReplayPracticeReview.End.VOID || end == ReplayPracticeReview.End.FALL)
                spot = departure;
            if (end == ReplayPracticeReview.End.DEATH && beforeHit != null) spot = beforeHit;
            if (end == ReplayPracticeReview.End.WIN) spot = null;
            fromStart = spot == null;
            exercise = new ReplayPractice.Scene();
            exercise.check = scene.check;
            exercise.bridgeFixture = scene.bridgeFixture;
            exercise.goal = scene.goal;
            exercise.oy = scene.oy;
            exercise.description = scene.description;
            exercise.replay = scene.replay;
            exercise.self = scene.self;
            exercise.foes.addAll(scene.foes);
            exercise.bridgeReturn = scene;
            exercise.bridgeOriginalReason = reason;
            // Copied so that writing the spot's blocks leaves the original scene unchanged.
            System.arraycopy(scene.blocks, 0, exercise.blocks, 0, scene.blocks.length);
            if (spot != null) spot.apply(exercise);
        } else {
            // A repeated exercise builds no new scene; it only updates its running series.
            scene.bridgeSeries = scene.bridgeSeries.add(scene.bridgeOriginalReason, reason);
        }
        return new BridgeCheck.Feedback(reason, scene.bridgeOriginalReason, scene.bridgeSeries,
                scene.check.practiceProgress(scene, reason), exercise, fromStart);
    }

    /**
     * Requires field_70122_E, func_110143_aJ above 0, a position in the scene box, and a block
     * 0.05 below the feet that passes func_149686_d.
     */
    private static boolean supported(EntityPlayerMP player) {
        if (!player.field_70122_E || player.func_110143_aJ() <= 0
                || !inside(player.field_70165_t, player.field_70163_u, player.field_70161_v))
            return false;
        BlockPos feet = new BlockPos(player.field_70165_t, player.field_70163_u - 0.05, player.field_70161_v);
        return player.field_70170_p.func_180495_p(feet).func_177230_c().func_149686_d();
    }

    /**
     * Same box as the scene block array: x and z -24..24, y 84..116.
     */
    private static boolean inside(double x, double y, double z) {
        return x >= -24 && x < 25 && z >= -24 && z < 25 && y >= 84 && y < 117;
    }

    private static final class Spot {
        final ReplayPractice.Actor player;
        final ReplayPractice.Actor bot;
        final Map<BlockPos, Integer> blocks = new HashMap<>();

        Spot(EntityPlayerMP player, List<FakePlayer> bots, Set<BlockPos> edited) {
            this.player = ReplayPractice.Actor.of(player);
            this.player.mx = this.player.my = this.player.mz = this.player.fall = 0;
            FakePlayer opponent = bots.isEmpty() ? null : bots.get(0);
            // The first bot is kept only if it passes these checks; otherwise apply() leaves the
            // exercise without a foe.
            this.bot = opponent != null && !opponent.field_70128_L && opponent.func_110143_aJ() > 0
                    && inside(opponent.field_70165_t, opponent.field_70163_u, opponent.field_70161_v)
                    ? ReplayPractice.Actor.of(opponent) : null;
            // Stores the world's current state at each edited position, so both placed and broken
            // blocks are reproduced.
            for (BlockPos pos : edited)
                blocks.put(pos, Block.func_176210_f(player.field_70170_p.func_180495_p(pos)));
        }

        void apply(ReplayPractice.Scene exercise) {
            exercise.self = player;
            exercise.foes.clear();
            if (bot != null) exercise.foes.add(bot);
            for (Map.Entry<BlockPos, Integer> change : blocks.entrySet()) {
                BlockPos pos = change.getKey();
                int x = pos.func_177958_n() + 24;
                int y = pos.func_177956_o() - 100 + 16;
                int z = pos.func_177952_p() + 24;
                // Same layout as BridgeCheck.put: x + 24 fastest, then z + 24, then y - 84, each
                // step 49 wide.
                exercise.blocks[((y * 49 + z) * 49 + x)] = change.getValue();
            }
        }
    }
}
