/*
 * Steers a bot toward an alarm point on a grid path limited to a rectangular area, and checks
 * whether its footing allows combat or repositioning. The planner's Walker filters the vanilla
 * walk-node expansion, capping work per search and rejecting cells outside the area, cells that
 * drop more than one block, and liquid or certain blocks. Each tick, steer either defers to
 * guard() in combat or replans and converts the next path point into forward and strafe input.
 * Before moving, guard() predicts the next position and stops the bot if that spot is not safe(),
 * which needs a surface, headroom and support at four corners. A static per-world budget allows
 * one path search per tick across all instances.
 */
package de.dranetor.client.module.general.fake;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.pathfinding.PathEntity;
import net.minecraft.pathfinding.PathFinder;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.pathfinder.WalkNodeProcessor;

public final class ReplayNavigation
{
    /**
     * Cap on neighbour expansions per search; once reached, Walker returns no options, so the
     * search ends with whatever PathFinder has.
     */
    static final int MAX_EXPANSIONS = 384;

    private final FakePlayer bot;
    private final Planner planner;
    private PathEntity path;
    /**
     * Tick before which no new plan may start; set to ten ticks after each search.
     */
    private long nextPlan;
    /**
     * Tick until which steering keeps control while airborne after a step jump.
     */
    private long jumpUntil;
    /**
     * gx starts at Integer.MIN_VALUE so the first goal always counts as changed; still counts
     * ticks between stuck checks.
     */
    private int gx = Integer.MIN_VALUE, gy, gz, still;
    /**
     * lastX and lastZ are the position at the last stuck check; groundY caches the bottom of the
     * bot's box and only updates while field_70122_E is set.
     */
    private double lastX, lastZ, groundY;

    public ReplayNavigation(FakePlayer bot, double[] area)
    {
        this.bot = bot;
        this.planner = new Planner(area);
        lastX = bot.field_70165_t;
        lastZ = bot.field_70161_v;
        groundY = bot.field_70163_u;
    }

    /**
     * Requires the target within sqrt(12), about 3.46 blocks horizontally, within 0.7 of groundY
     * vertically, and accepted by func_70685_l. It then requires maneuverSafe() and flat ground
     * every 0.4 along the line, stopping 0.8 short; at distance 3 it samples 0.4, 0.8, 1.2, 1.6
     * and 2.0.
     */
    public boolean combatSafe(EntityPlayer target)
    {
        if (bot.field_70122_E)
            groundY = bot.func_174813_aQ().field_72338_b;
        double dx = target.field_70165_t - bot.field_70165_t, dz = target.field_70161_v - bot.field_70161_v;
        if (dx * dx + dz * dz > 12.0D || Math.abs(target.field_70163_u - groundY) > 0.7D
            || !bot.func_70685_l(target))
            return false;
        if (!maneuverSafe())
            return false;
        double dist = Math.hypot(dx, dz);
        for (double step = 0.4D; step < dist - 0.8D; step += 0.4D)
            if (!flat(bot.field_70165_t + dx * step / dist, bot.field_70161_v + dz * step / dist))
                return false;
        return true;
    }

    /** Standing status gate for repositioning.  Does not inspect a combat target. */
    public boolean maneuverSafe()
    {
        if (bot.field_70122_E)
            groundY = bot.func_174813_aQ().field_72338_b;
        // Checks nine points, the bot's own spot and eight at ±0.85 around it; a single failure
        // rejects.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (!flat(bot.field_70165_t + x * 0.85D, bot.field_70161_v + z * 0.85D))
                    return false;
        return true;
    }

    private boolean flat(double x, double z)
    {
        double top = surface(x, z, groundY);
        // Surface must exist, lie within 0.25 of groundY and pass safe(); a NaN surface fails
        // isFinite.
        return Double.isFinite(top) && Math.abs(top - groundY) <= 0.25D && safe(x, z, groundY);
    }

    public void steer(ActionPack pack, EntityPlayer target, boolean combat, boolean sharedRetreat, double[] alarm)
    {
        // The bot's own world supplies this tick, so the plan throttle and jump window are in
        // world ticks.
        long tick = bot.field_70170_p.func_82737_E();
        if (bot.field_70122_E)
            groundY = bot.func_174813_aQ().field_72338_b;
        if (combat)
        {
            // A shared retreat zeroes movement without sneaking; otherwise the current combat
            // input is kept and only checked by guard().
            if (sharedRetreat)
            {
                pack.strafe = 0.0F;
                pack.forward = 0.0F;
                pack.sprint = false;
            }
            else
                guard(pack, groundY);
            return;
        }
        pack.stop(ActionPack.Type.JUMP);
        pack.sprint = false;
        pack.sneak = false;
        // Within 2.25 horizontally and 0.7 vertically of the alarm, with the target accepted by
        // func_70685_l, the bot halts and sneaks instead of pathing.
        if (Math.hypot(alarm[0] - bot.field_70165_t, alarm[2] - bot.field_70161_v) < 2.25D
            && Math.abs(alarm[1] - bot.field_70163_u) < 0.7D
            && bot.func_70685_l(target))
        {
            stop(pack);
            return;
        }
        // Airborne outside the 12-tick jump window means the bot is falling or was knocked, so
        // input is cleared rather than steering mid-air.
        if (!bot.field_70122_E && tick > jumpUntil)
        {
            pack.strafe = 0.0F;
            pack.forward = 0.0F;
            return;
        }

        int x = MathHelper.func_76128_c(alarm[0]), y = MathHelper.func_76128_c(alarm[1]);
        int z = MathHelper.func_76128_c(alarm[2]);
        // Every 20 ticks, moving less than 0.15 since the last check drops the path so a new one
        // is planned.
        if (++still >= 20)
        {
            if (Math.hypot(bot.field_70165_t - lastX, bot.field_70161_v - lastZ) < 0.15D)
                path = null;
            still = 0;
            lastX = bot.field_70165_t;
            lastZ = bot.field_70161_v;
        }
        // Replans only when the path is gone or the goal block changed, no sooner than nextPlan,
        // and only if this world's per-tick budget is free.
        if ((path == null || x != gx || y != gy || z != gz) && tick >= nextPlan
            && claim(bot.field_70170_p, tick))
        {
            path = planner.find(bot.field_70170_p, bot, new BlockPos(x, y, z));
            gx = x;
            gy = y;
            gz = z;
            nextPlan = tick + 10;
        }
        if (path == null || path.func_75879_b())
        {
            stop(pack);
            return;
        }

        // Advances to the next point once within 0.2 horizontally (0.04 squared) and 0.65
        // vertically, so a finished path stops the bot that same tick.
        PathPoint point = path.func_75877_a(path.func_75873_e());
        double dx = point.field_75839_a + 0.5D - bot.field_70165_t, dz = point.field_75838_c + 0.5D - bot.field_70161_v;
        if (dx * dx + dz * dz < 0.04D
            && Math.abs(bot.field_70163_u - point.field_75837_b) < 0.65D)
        {
            path.func_75875_a();
            if (path.func_75879_b())
            {
                stop(pack);
                return;
            }
            point = path.func_75877_a(path.func_75873_e());
            dx = point.field_75839_a + 0.5D - bot.field_70165_t;
            dz = point.field_75838_c + 0.5D - bot.field_70161_v;
        }
        // Revalidates the target cell every tick; a missing surface or an invalid block drops the
        // path and halts.
        double top = surface(point.field_75839_a + 0.5D, point.field_75838_c + 0.5D, point.field_75837_b);
        if (!Double.isFinite(top) || !planner.walker.valid(bot.field_70170_p, point))
        {
            path = null;
            stop(pack);
            return;
        }
        double d = Math.hypot(dx, dz);
        // Under 0.08 from the point centre, input is zeroed without sneaking to avoid jitter.
        if (d < 0.08D)
        {
            pack.strafe = 0.0F;
            pack.forward = 0.0F;
            return;
        }
        // Rotates the world offset into the bot's yaw frame; speed scales with distance and caps
        // at 0.7, so d = 0.2 gives 0.4 and d ≥ 0.35 gives 0.7.
        double yaw = Math.toRadians(bot.field_70177_z);
        double speed = Math.min(0.7D, d * 2.0D);
        pack.forward = (float) ((-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / d * speed);
        pack.strafe = (float) ((Math.cos(yaw) * dx + Math.sin(yaw) * dz) / d * speed);
        // Jumps only on ground, while blocked horizontally, when the surface ahead is above
        // field_70138_W + 0.05 but at most 1.05 higher.
        if (bot.field_70122_E && bot.field_70123_F && top - bot.field_70163_u > bot.field_70138_W + 0.05D
            && top - bot.field_70163_u <= 1.05D)
        {
            pack.once(ActionPack.Type.JUMP);
            jumpUntil = tick + 12;
        }
        if (bot.field_70122_E)
            guard(pack, bot.field_70163_u);
    }

    /**
     * Shared by every instance; the weak reference lets an unloaded world be collected and makes a
     * new world reset the budget.
     */
    private static WeakReference<World> budgetWorld = new WeakReference<>(null);
    private static long budgetTick = Long.MIN_VALUE;
    private static boolean budgetUsed;

    /**
     * First caller in a given world and tick gets true; every later caller that tick gets false.
     */
    private static boolean claim(World world, long tick)
    {
        if (budgetWorld.get() != world || budgetTick != tick)
        {
            budgetWorld = new WeakReference<>(world);
            budgetTick = tick;
            budgetUsed = false;
        }
        if (budgetUsed)
            return false;
        budgetUsed = true;
        return true;
    }

    /**
     * Unlike plain zeroing, this also sets sneak and cancels a pending jump.
     */
    private static void stop(ActionPack pack)
    {
        pack.strafe = 0.0F;
        pack.forward = 0.0F;
        pack.sprint = false;
        pack.sneak = true;
        pack.stop(ActionPack.Type.JUMP);
    }

    /**
     * Predicts travel as input times 0.3 plus current motion and checks a third, two thirds and
     * the full step; any unsafe sample stops the bot.
     */
    private void guard(ActionPack pack, double groundY)
    {
        double yaw = Math.toRadians(bot.field_70177_z);
        double vx = (-Math.sin(yaw) * pack.forward + Math.cos(yaw) * pack.strafe) * 0.3D + bot.field_70159_w;
        double vz = (Math.cos(yaw) * pack.forward + Math.sin(yaw) * pack.strafe) * 0.3D + bot.field_70179_y;
        for (int i = 1; i <= 3; i++)
        {
            double nx = bot.field_70165_t + vx * i / 3.0D, nz = bot.field_70161_v + vz * i / 3.0D;
            if (!safe(nx, nz, groundY))
            {
                stop(pack);
                return;
            }
        }
    }

    /**
     * Rejects spots outside the area, surfaces whose block fails Walker.valid, a bot-sized box
     * (0.58 wide, 1.79 tall) above the surface that collides, or any of four corners at ±0.27
     * without support.
     */
    private boolean safe(double x, double z, double groundY)
    {
        if (!planner.inside(x, z))
            return false;
        double top = surface(x, z, groundY);
        if (Double.isFinite(top)
            && !planner.walker.valid(bot.field_70170_p, new PathPoint(
                MathHelper.func_76128_c(x), MathHelper.func_76128_c(top + 0.05D), MathHelper.func_76128_c(z))))
            return false;
        if (!Double.isFinite(top) || !bot.field_70170_p.func_72945_a(bot, new AxisAlignedBB(
            x - 0.29D, top + 0.01D, z - 0.29D, x + 0.29D, top + 1.8D, z + 0.29D)).isEmpty())
            return false;
        for (int dx = -1; dx <= 1; dx += 2)
            for (int dz = -1; dz <= 1; dz += 2)
                if (!supported(x + dx * 0.27D, z + dz * 0.27D, top))
                    return false;
        return true;
    }

    private boolean supported(double x, double z, double top)
    {
        // A 0.02-wide column from 1.05 below the surface to just above it; a box top between top -
        // 1.01 and top + 0.02 counts as support.
        List<AxisAlignedBB> boxes = bot.field_70170_p.func_72945_a(bot, new AxisAlignedBB(
            x - 0.01D, top - 1.05D, z - 0.01D, x + 0.01D, top + 0.01D, z + 0.01D));
        for (AxisAlignedBB box : boxes)
            if (box.field_72337_e <= top + 0.02D && box.field_72337_e >= top - 1.01D)
                return true;
        return false;
    }

    /** The highest real support near the exact navigation feet; no floor fallback exists. */
    private double surface(double x, double z, double groundY)
    {
        if (!planner.inside(x, z))
            return Double.NaN;
        // Takes the highest collision-box top within ±1.01 of groundY in a 0.56-wide column; with
        // none, or outside the area, it yields NaN.
        double top = Double.NEGATIVE_INFINITY;
        for (AxisAlignedBB box : bot.field_70170_p.func_72945_a(bot, new AxisAlignedBB(
            x - 0.28D, groundY - 1.05D, z - 0.28D, x + 0.28D, groundY + 1.05D, z + 0.28D)))
            if (box.field_72337_e <= groundY + 1.01D && box.field_72337_e >= groundY - 1.01D)
                top = Math.max(top, box.field_72337_e);
        return Double.isFinite(top) ? top : Double.NaN;
    }

    /**
     * Holds the area bounds as minX, maxX, minZ, maxZ, the Walker bound to them and the PathFinder
     * that uses that Walker.
     */
    static final class Planner
    {
        final double[] area;
        final Walker walker;
        private final PathFinder finder;

        Planner(double[] area)
        {
            // Cloned so later changes to the caller's array cannot move the bounds.
            this.area = area.clone();
            this.walker = new Walker(this);
            this.finder = new PathFinder(walker);
        }

        boolean inside(double x, double z)
        {
            // Keeps a 0.3 margin from each edge so the bot's width stays within the area.
            return x >= area[0] + 0.3D && x <= area[1] - 0.3D
                && z >= area[2] + 0.3D && z <= area[3] - 0.3D;
        }

        PathEntity find(IBlockAccess world, Entity bot, BlockPos target)
        {
            // Resets the expansion budget for each search.
            walker.work = 0;
            // Clamps the goal's x and z block centre to 0.5 inside the area so an alarm outside
            // still gives a reachable goal; y is kept and the search range is 48.
            int x = MathHelper.func_76128_c(MathHelper.func_151237_a(target.func_177958_n() + 0.5D, area[0] + 0.5D, area[1] - 0.5D));
            int z = MathHelper.func_76128_c(MathHelper.func_151237_a(target.func_177952_p() + 0.5D, area[2] + 0.5D, area[3] - 0.5D));
            return this.finder.func_180782_a(world, bot, new BlockPos(x, target.func_177956_o(), z), 48.0F);
        }
    }

    static final class Walker extends WalkNodeProcessor
    {
        private final Planner planner;
        int work;

        Walker(Planner planner)
        {
            this.planner = planner;
            this.func_176176_c(true);
            this.func_176178_d(false);
            this.func_176175_a(false);
            this.func_176172_b(false);
        }

        @Override
        public int func_176164_a(PathPoint[] options, Entity bot,
            PathPoint from, PathPoint to, float distance)
        {
            if (work >= MAX_EXPANSIONS)
                return 0;
            work++;
            int count = super.func_176164_a(options, bot, from, to, distance);
            int written = 0;
            for (int i = 0; i < count; i++)
                if (from.field_75837_b - options[i].field_75837_b <= 1 && valid(field_176169_a, options[i]))
                    options[written++] = options[i];
            return written;
        }

        boolean valid(IBlockAccess world, PathPoint p)
        {
            // Cells outside the area or with y below 1 or above 252 are rejected before any block
            // is read, so the three-block column stays in bounds.
            if (!planner.inside(p.field_75839_a + 0.5D, p.field_75838_c + 0.5D)
                || p.field_75837_b < 1 || p.field_75837_b > 252)
                return false;
            // Checks the blocks below, at and above the cell; liquid material or any of the three
            // listed blocks rejects it.
            for (int y = p.field_75837_b - 1; y <= p.field_75837_b + 1; y++)
            {
                IBlockState state = world.func_180495_p(new BlockPos(p.field_75839_a, y, p.field_75838_c));
                Block block = state.func_177230_c();
                Material material = block.func_149688_o();
                if (material.func_76224_d() || block == Blocks.field_150480_ab
                    || block == Blocks.field_150434_aF
                    || block == Blocks.field_150321_G)
                    return false;
            }
            return true;
        }
    }
}
