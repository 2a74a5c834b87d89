/*
 * Runs once per tick for a bot with a target: it first records hurt events into a four-slot ring
 * of hit ticks and counts down the retreat window. Then a running pillar may claim the whole tick,
 * otherwise at most one jump reaction fires and block tactics run within 5 blocks, in the order
 * edge, wall, pillar. Cooldowns are stored as absolute values of field_70173_aa and compared with
 * the current tick. Counters are static, so stats() sums over every bot.
 */
package de.dranetor.client.module.general.fake;

import java.util.Random;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Human-like combat tactics: tick-based jump reactions (jump reset, critical jump, chase hop,
 * step climb) plus block tactics (edge bridge along the retreat direction, wall toward the
 * attacker for cover, pillar after a hit combo).
 * Block placement goes through {@link Placer}, supplied by the caller.  Every decision is
 * gated by per-tactic percentages so bots feel individually different.
 */
public final class Tactics
{
    /**
     * Returns whether a block was actually placed; the tactics set long cooldowns only on true.
     */
    public interface Placer { boolean place(BlockPos pos); }

    private final FakePlayer bot;
    private final Random rnd = new Random();
    /**
     * Percentages checked as rnd.nextInt(100) < value, so 0 never fires and 100 always does.
     */
    public int jumpReset = 30, crit = 25, blocks = 50;

    private int lastHurt, nextCrit, nextChase, nextWall, nextEdge, nextPillar;
    private int pillarTicks, retreatLeft;
    /**
     * Integer.MIN_VALUE means no pillar is running; any other value is the block y to fill.
     */
    private int pillarBase = Integer.MIN_VALUE;
    /**
     * Ring of the last four hurt ticks, with the oldest overwritten; 0 marks an unused slot.
     */
    private final int[] hitTicks = new int[4];
    private int hitIdx;

    public Tactics(FakePlayer bot)
    {
        this.bot = bot;
    }

    private boolean chance(int percent)
    {
        return rnd.nextInt(100) < percent;
    }

    public boolean retreating()
    {
        return retreatLeft > 0;
    }

    public boolean pillaring()
    {
        return pillarBase != Integer.MIN_VALUE;
    }

    public void tick(EntityLivingBase t, double weaponReach, Placer placer)
    {
        tick(t, weaponReach, placer, true);
    }

    public void tick(EntityLivingBase t, double weaponReach, Placer placer, boolean canMove)
    {
        ActionPack pack = bot.actions;
        int now = bot.field_70173_aa;
        // A hurt event is any rise of field_70737_aN over last tick's value, which is stored every
        // tick.
        boolean hurtNow = bot.field_70737_aN > lastHurt;
        lastHurt = bot.field_70737_aN;
        if (hurtNow)
            hitTicks[hitIdx++ % hitTicks.length] = now;
        if (retreatLeft > 0)
            retreatLeft--;
        // Without a living target the pillar is cancelled, but the retreat countdown keeps
        // running.
        if (t == null || t.field_70128_L || bot.func_110143_aJ() <= 0.0F)
        {
            pillarBase = Integer.MIN_VALUE;
            return;
        }
        if (!canMove)
        {
            pillarBase = Integer.MIN_VALUE;
            retreatLeft = 0;
            return;
        }
        // An active pillar takes precedence over all other tactics.
        if (placer != null && pillarTick(placer))
            return;

        // The jump branches form one else-if chain, so at most one of them jumps per tick.
        double dx = t.field_70165_t - bot.field_70165_t, dz = t.field_70161_v - bot.field_70161_v;
        double d = Math.sqrt(dx * dx + dz * dz);
        boolean ground = bot.field_70122_E && !bot.func_70090_H();
        if (hurtNow && ground && chance(jumpReset))
        {
            jump();
            nJumpReset++;
        }
        else if (ground && d > weaponReach - 0.9D && d < weaponReach + 0.7D && now >= nextCrit)
        {
            nextCrit = now + 6 + rnd.nextInt(6);
            if (chance(crit))
            {
                jump();
                nCrit++;
            }
        }
        else if (ground && d > weaponReach + 1.8D && d < 16.0D && pack.forward > 0.5F
            && now >= nextChase && solidAhead(dx / d, dz / d))
        {
            nextChase = now + 3;
            if (chance(30 + crit / 2))
            {
                jump();
                nChase++;
            }
        }
        else if (ground && bot.field_70123_F && pack.forward > 0.1F)
        {
            jump();
            nStep++;
        }
        else if (ground && d < 3.5D && (t.field_70163_u - bot.field_70163_u) > 0.5D
            && (t.field_70163_u - bot.field_70163_u) < 1.4D && chance(35))
        {
            jump();
            nStep++;
        }

        if (placer == null || d > 5.0D)
            return;

        // Unit vector pointing away from the target; zero when both overlap, so no direction is
        // chosen.
        double nx = d < 0.01D ? 0 : -dx / d, nz = d < 0.01D ? 0 : -dz / d;
        // Edge bridging: under the feet ahead along the retreat direction.
        if (d < 4.0D && now >= nextEdge && (hurtNow || rnd.nextInt(8) == 0)
            && !solidAt(bot.field_70165_t + nx * 1.3D, bot.field_70161_v + nz * 1.3D))
        {
            nextEdge = now + 10 + rnd.nextInt(10);
            if (chance(blocks))
            {
                BlockPos feet = feet();
                BlockPos tgt = new BlockPos(MathHelper.func_76128_c(bot.field_70165_t + nx * 0.9D),
                    feet.func_177956_o(), MathHelper.func_76128_c(bot.field_70161_v + nz * 0.9D));
                // If 0.9 ahead still lies in the feet block, it uses the horizontal neighbour
                // facing nearest the retreat vector.
                if (tgt.equals(feet))
                    tgt = feet.func_177972_a(EnumFacing.func_176737_a((float) nx, 0, (float) nz));
                // Tries foot level first and, only if that fails, the block below.
                if (placer.place(tgt) || placer.place(tgt.func_177977_b()))
                {
                    nextEdge = now + 25 + rnd.nextInt(15);
                    nEdge++;
                    return;
                }
            }
        }
        // Wall bridging: cover directly between the bot and the attacker when low on health.
        if (bot.func_110143_aJ() <= bot.func_110138_aP() * 0.35F && d > 1.3D && d < 4.0D
            && now >= nextWall)
        {
            nextWall = now + 30;
            if (chance(blocks))
            {
                BlockPos tgt = feet().func_177972_a(EnumFacing.func_176737_a(
                    (float) -nx, 0, (float) -nz));
                boolean a = placer.place(tgt);
                boolean b = placer.place(tgt.func_177984_a());
                if (a || b)
                {
                    nextWall = now + 120 + rnd.nextInt(60);
                    retreatLeft = 12;
                    nWall++;
                    return;
                }
            }
        }
        // Pillar: tower up after taking a combo of hits at close range.
        if (ground && d < 3.5D && now >= nextPillar && combo(now) >= 3 && !bot.field_70123_F)
        {
            nextPillar = now + 60;
            if (chance(blocks))
            {
                pillarBase = feet().func_177956_o();
                pillarTicks = 0;
                nextPillar = now + 160 + rnd.nextInt(80);
                jump();
            }
        }
    }

    /**
     * Lasts at most 25 ticks and places at the base y under the bot once it is airborne and above
     * base + 1.02. A failed placement keeps it waiting, and landing after three ticks ends it. It
     * returns true while pending so other tactics pause.
     */
    private boolean pillarTick(Placer placer)
    {
        if (pillarBase == Integer.MIN_VALUE) return false;
        if (++pillarTicks > 25)
        {
            pillarBase = Integer.MIN_VALUE;
            return false;
        }
        if (!bot.field_70122_E && bot.field_70163_u > pillarBase + 1.02D)
        {
            if (placer.place(new BlockPos(MathHelper.func_76128_c(bot.field_70165_t),
                pillarBase, MathHelper.func_76128_c(bot.field_70161_v))))
            {
                nPillar++;
                pillarBase = Integer.MIN_VALUE;
            }
            return true;
        }
        if (bot.field_70122_E && pillarTicks > 3)
        {
            pillarBase = Integer.MIN_VALUE;
            return false;
        }
        return true;
    }

    private int combo(int now)
    {
        // Slots holding 0 are skipped, so a hit recorded at tick 0 never counts.
        int n = 0;
        for (int h : hitTicks)
            if (h > 0 && now - h <= 40)
                n++;
        return n;
    }

    private void jump()
    {
        bot.actions.once(ActionPack.Type.JUMP);
    }

    private BlockPos feet()
    {
        return new BlockPos(MathHelper.func_76128_c(bot.field_70165_t),
            MathHelper.func_76128_c(bot.field_70163_u + 0.01D), MathHelper.func_76128_c(bot.field_70161_v));
    }

    private boolean solidAt(double x, double z)
    {
        // Looks at the three blocks below foot level; any one for which func_175623_d is false
        // counts as ground.
        World w = bot.field_70170_p;
        int fy = MathHelper.func_76128_c(bot.field_70163_u + 0.01D);
        for (int k = 1; k <= 3; k++)
            if (!w.func_175623_d(new BlockPos(MathHelper.func_76128_c(x), fy - k, MathHelper.func_76128_c(z))))
                return true;
        return false;
    }

    /** Ground below both 2 and 3.5 blocks ahead in the given direction. */
    private boolean solidAhead(double nx, double nz)
    {
        return solidAt(bot.field_70165_t + nx * 2.0D, bot.field_70161_v + nz * 2.0D)
            && solidAt(bot.field_70165_t + nx * 3.5D, bot.field_70161_v + nz * 3.5D);
    }

    /* ------------------------------- statistics ------------------------------ */

    public static int nJumpReset, nCrit, nChase, nStep, nEdge, nWall, nPillar;

    /**
     * Counters are static, so this clears totals for every bot at once.
     */
    public static void resetStats()
    {
        nJumpReset = nCrit = nChase = nStep = nEdge = nWall = nPillar = 0;
    }

    /**
     * Builds a one-line summary with German labels in a fixed order.
     */
    public static String stats()
    {
        return "Jump-Reset " + nJumpReset + ", Krit " + nCrit + ", Sprint " + nChase
            + ", Stufe " + nStep + ", Kante " + nEdge + ", Wand " + nWall
            + ", Hochbau " + nPillar;
    }
}
