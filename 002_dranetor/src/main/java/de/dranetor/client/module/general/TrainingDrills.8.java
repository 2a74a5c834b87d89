package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Drills run one at a time through static state, and each handler acts only while a drill is
 * active. Player checks go through ours(), which accepts only the server-side player matching the
 * local client player.
 */
public final class TrainingDrills extends Module {

    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    private static final TechniqueProof PROOF = new TechniqueProof();
    private static boolean pearlLanded;
    private static boolean bedMined;

    // Blocks the player placed or broke during a drill, and the ids of the player's own fireballs/TNT.
    private static final Set<net.minecraft.util.BlockPos> OWN_PLACED =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    private static final List<net.minecraft.util.BlockPos> PARKOUR_STEPS = new ArrayList<>();
    private static final Set<net.minecraft.util.BlockPos> OWN_BROKEN =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    private static final java.util.Set<Integer> OWN_BOOSTS = new java.util.HashSet<>();

    private static volatile boolean manualPause;
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    private static volatile boolean blockedIn;
    private static volatile boolean reactionPending;
    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static int bx;
    private static int bz;
    private static int y0 = 100;
    // Bounds of the built arena: min x, y, z followed by max x, y, z.
    private static final int[] BOX = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static volatile long startedAt;
    private static volatile long resultAt;
    private static volatile int score;
    private static volatile int shots;
    private static volatile boolean hurt;
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static int tx;
    private static int tz;
    private static int targetId = -1;
    private static volatile int ty;
    private static volatile boolean bowMove;
    private static double bowPhase;
    private static double bowX;
    private static double bowZ;
    private static final List<BlockPos> PILLAR = new ArrayList<>();
    private static final Set<Integer> COUNTED = new HashSet<>();

    /**
     * Removes the tracked fireballs/TNT and the bow target first, so they go even when no arena
     * was built. The arena is then cleared with a margin of 4 blocks on the sides and below and 3
     * above. For example, a BOX x range of 10..20 clears x 6..24.
     */
    static private void clear(WorldServer w) {
        for (Integer id : OWN_BOOSTS) {
            Entity own = w.func_73045_a(id);
            if (own != null) {
                own.func_70106_y();
            }
        }
        OWN_BOOSTS.clear();
        if (targetId >= 0) {
            Entity e = w.func_73045_a(targetId);
            if (e != null) {
                e.func_70106_y();
            }
            targetId = -1;
        }
        // MAX_VALUE in the min slot marks that nothing has been built since the last clear.
        if (BOX[0] == Integer.MAX_VALUE) {
            return;
        }
        int x0 = BOX[0] - 4, y0 = BOX[1] - 4, z0 = BOX[2] - 4;
        int x1 = BOX[3] + 4, y1 = BOX[4] + 3, z1 = BOX[5] + 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    net.minecraft.util.BlockPos p = new net.minecraft.util.BlockPos(x, y, z);
                    if (!w.func_175623_d(p)) {
                        w.func_180501_a(p, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 2);
                    }
                }
            }
        }
        // The box's max corner is exclusive, so +1 keeps the outermost block layer inside the
        // entity sweep.
        AxisAlignedBB box = new AxisAlignedBB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
        for (Entity e : w.func_72872_a(Entity.class, box)) {
            if (e instanceof EntityItem || e instanceof EntityArrow || e instanceof net.minecraft.entity.item.EntityTNTPrimed) {
                e.func_70106_y();
            }
        }
        PILLAR.clear();
        // Resets to the sentinels so the next build's min/max start growing from empty.
        java.util.Arrays.fill(BOX, 0, 3, Integer.MAX_VALUE);
        java.util.Arrays.fill(BOX, 3, 6, Integer.MIN_VALUE);
    }

    static private void give(net.minecraft.entity.player.EntityPlayerMP sp, int slot,
                             net.minecraft.item.ItemStack s) {
        sp.field_71071_by.func_70299_a(slot, s);
    }

    static private void tp(net.minecraft.entity.player.EntityPlayerMP sp, double x, double y, double z, float yaw) {
        // Fall distance and motion are zeroed so the teleport carries over no velocity and no
        // pending fall damage.
        sp.field_70143_R = 0.0F;
        sp.field_70179_y = 0.0D;
        sp.field_70181_x = 0.0D;
        sp.field_70159_w = 0.0D;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 10.0f);
    }

    static private boolean ours(Entity e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Compares by UUID because the server entity and the client player are different objects.
        // Returns false for everything when no drill runs.
        return drill != Drill.NONE && e instanceof net.minecraft.entity.player.EntityPlayerMP && mc.field_71439_g != null
                && e.func_110124_au().equals(mc.field_71439_g.func_110124_au());
    }

    @SubscribeEvent
    public void onAttack(LivingAttackEvent e) {
        if (!ours(e.entityLiving)) {
            return;
        }
        // Fall damage in MLG is recorded as hurt before the cancel below. Every attack on the
        // player is cancelled during any drill.
        if (drill == Drill.MLG
                && "fall".equals(e.source.func_76355_l())) {
            hurt = true;
        }
        e.setCanceled(true);
    }

    @SubscribeEvent
    public void onUseFireball(net.minecraftforge.event.entity.player.PlayerInteractEvent e) {
        // Any non-left-click use while holding the bucket item in MLG marks PROOF 4, whether or
        // not the use succeeds later.
        if (drill == Drill.MLG && !e.world.field_72995_K && ours(e.entityPlayer)
                && !e.isCanceled()
                && e.action != net.minecraftforge.event.entity.player.PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            net.minecraft.item.ItemStack bucket = e.entityPlayer.func_70694_bm();
            if (bucket != null && bucket.func_77973_b() == net.minecraft.init.Items.field_151131_as) {
                PROOF.used(4);
            }
        }
        if (drill != Drill.FIREBALL || e.world.field_72995_K || !ours(e.entityPlayer) || preparingRound
                || manualPause || resultAt > 0 || e.isCanceled()
                || e.action == net.minecraftforge.event.entity.player.PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            return;
        }
        net.minecraft.item.ItemStack held = e.entityPlayer.func_70694_bm();
        if (held == null || held.func_77973_b() != net.minecraft.init.Items.field_151059_bz) {
            return;
        }
        // The vanilla use is cancelled so only the simulated fireball is spawned.
        e.setCanceled(true);
        net.minecraft.entity.player.EntityPlayerMP sp = (net.minecraft.entity.player.EntityPlayerMP) e.entityPlayer;
        BedwarsSim.SimFireball ball = new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z());
        // If the spawn is refused, nothing is tracked and the item is not consumed.
        if (!sp.field_70170_p.func_72838_d(ball)) {
            return;
        }
        OWN_BOOSTS.add(ball.func_145782_y());
        // Horizontal distance from the centre of block (bx, bz). A player at bx+2.5, bz+2.5 is
        // hypot(2, 2) = 2.83 away, which still counts.
        if (Math.hypot(sp.field_70165_t - bx - 0.5D, sp.field_70161_v - bz - 0.5D) <= 3.0D) {
            PROOF.used(16);
        }
        sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1.0f, 1.0f);
        // The slot is emptied at zero rather than left holding a 0-count stack. The container is
        // then resent to the client.
        if (--held.field_77994_a <= 0) {
            sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
        }
        sp.field_71069_bz.func_75142_b();
    }

    @SubscribeEvent
    public void onExplode(net.minecraftforge.event.world.ExplosionEvent.Detonate e) {
        if ((drill != Drill.FIREBALL && drill != Drill.TNT) || e.world.field_72995_K
                || preparingRound) {
            return;
        }
        net.minecraft.util.Vec3 centre = e.explosion.getPosition();
        // Squared distance, so this skips explosions over 72 blocks (5184 squared) from the arena
        // centre.
        if (centre.func_72436_e(new net.minecraft.util.Vec3(bx + 0.5, y0 + 1, bz + 0.5)) > 72 * 72) {
            return;
        }
        boolean own = false;
        // An explosion is ours if a tracked fireball/TNT sits within 1 block of its centre.
        for (Integer id : OWN_BOOSTS) {
            Entity source = e.world.func_73045_a(id);
            if (source != null && source.func_70092_e(centre.field_72450_a, centre.field_72448_b,
                    centre.field_72449_c) < 1.0) {
                own = true;
                break;
            }
        }
        if (!own) {
            // Foreign explosions near the arena still happen but destroy no blocks.
            e.getAffectedBlocks().clear();
            return;
        }
        // The radius is compared squared: 3.5 gives 12.25 for fireballs and 4.5 gives 20.25 for
        // TNT.
        double radius = drill == Drill.FIREBALL ? 3.5 : 4.5;
        for (Entity entity : e.getAffectedEntities()) {
            if (ours(entity) && entity.func_174791_d().func_72436_e(centre) <= radius * radius) {
                PROOF.used(32);
            }
        }
        BedwarsSim.boost(e, drill == Drill.FIREBALL, TrainingDrills::ours, false);
        // Own explosions also leave blocks intact; only the boost applies.
        e.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.PlaceEvent e) {
        if (e.isCanceled()) {
            return;
        }
        if (drill != Drill.NONE && !e.world.field_72995_K && ours(e.player)) {
            // Every placement by the player during any drill is recorded, whether or not it starts
            // the timer.
            OWN_PLACED.add(e.pos);
        }
        // The timer starts only on the first qualifying placement of a round, while nothing is
        // paused, preparing or finished.
        if (!e.world.field_72995_K && ours(e.player) && startedAt == 0L
                && resultAt == 0L && !manualPause && !preparingRound) {
            Block placed = e.placedBlock.func_177230_c();
            if ((drill == Drill.STAIRBRIDGE || drill == Drill.REPAIR)
                            && placed == net.minecraft.init.Blocks.field_150325_L
                    || drill == Drill.LADDER
                            && placed == net.minecraft.init.Blocks.field_150468_ap
                    || (drill == Drill.PRECISION || drill == Drill.REACTION)
                            && placed == net.minecraft.init.Blocks.field_150325_L
                            && required.containsKey(e.pos)) {
                startedAt = System.currentTimeMillis();
            }
        }
        if (drill == Drill.REACTION && !e.world.field_72995_K && ours(e.player)
                && !manualPause && !preparingRound && resultAt == 0L && !reactionPending
                && e.placedBlock.func_177230_c() == net.minecraft.init.Blocks.field_150325_L
                && required.containsKey(e.pos)) {
            // reactionPending stops further placements from counting until the deferred step runs.
            // The score is captured so a task whose score no longer matches does nothing.
            reactionPending = true;
            score++;
            net.minecraft.util.BlockPos placed = e.pos;
            int acceptedScore = score;
            // Deferred to the server task queue so the placement event finishes before the next
            // target is chosen.
            server().func_152344_a(() -> advanceReactionPlacement(e.world, placed, acceptedScore));
        }
        // Placed TNT is swapped for a primed one on the server task queue.
        if (drill == Drill.TNT && !e.world.field_72995_K
                && e.placedBlock.func_177230_c() == net.minecraft.init.Blocks.field_150335_W
                && ours(e.player)) {
            net.minecraft.world.World w = e.world;
            net.minecraft.util.BlockPos p = e.pos;
            net.minecraft.entity.player.EntityPlayerMP pl =
                    (net.minecraft.entity.player.EntityPlayerMP) e.player;
            net.minecraft.server.MinecraftServer srv = server();
            if (srv != null) {
                srv.func_152344_a(() -> igniteTrainingTnt(pl, w, p));
            }
            return;
        }
    }

    static private void advanceReactionPlacement(World world, BlockPos placed, int acceptedScore) {
        // Drops tasks that are stale after a drill change or reset.
        if (drill != Drill.REACTION || !reactionPending || score != acceptedScore) {
            return;
        }
        world.func_175698_g(placed);
        // After 12 accepted placements, emptying required means no later placement matches a
        // target.
        if (score < 12) {
            chooseReactionTarget(VARY.on());
        } else {
            required = java.util.Collections.emptyMap();
        }
        reactionPending = false;
    }

    static private void igniteTrainingTnt(EntityPlayerMP player, World world, BlockPos p) {
        // If the placed block is gone by the time the task runs, no TNT is spawned.
        if (world.func_180495_p(p).func_177230_c()
                != net.minecraft.init.Blocks.field_150335_W) {
            return;
        }
        world.func_175698_g(p);
        net.minecraft.entity.item.EntityTNTPrimed t =
                new net.minecraft.entity.item.EntityTNTPrimed(world,
                        p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, player);
        t.field_70516_a = 52; // 2.6 s fuse
        if (world.func_72838_d(t)) {
            OWN_BOOSTS.add(t.func_145782_y());
            // Counts only TNT inside the 5x5 column square centred on (bx, bz).
            if (Math.abs(p.func_177958_n() - bx) <= 2
                    && Math.abs(p.func_177952_p() - bz) <= 2) {
                PROOF.used(16);
            }
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled()) {
            return;
        }
        // Tool-run targets can be broken only with the proper tool, and the cancel also keeps the
        // break from counting.
        if (!e.world.field_72995_K && ours(e.getPlayer()) && drill == Drill.TOOLRUN
                && targets.contains(e.pos)
                && !properTool(e.getPlayer(), e.state.func_177230_c())) {
            e.setCanceled(true);
            return;
        }
        // In mode index 0 the block checked here cannot be broken until the player is blocked in.
        if (!e.world.field_72995_K && ours(e.getPlayer()) && drill == Drill.SELFBLOCK
                && SB_MODE.index() == 0 && e.state.func_177230_c() == net.minecraft.init.Blocks.field_150324_C
                && !blockedIn) {
            e.setCanceled(true);
            return;
        }
        // Parkour steps are protected from every breaker on both sides, not only the player.
        if (drill == Drill.PARKOUR && PARKOUR_STEPS.contains(e.pos)) {
            e.setCanceled(true);
            return;
        }
        if (!e.world.field_72995_K && ours(e.getPlayer()) && targets.contains(e.pos)) {
            OWN_BROKEN.add(e.pos);
        }
        if ((drill == Drill.BEDBREAK || drill == Drill.SELFBLOCK) && !e.world.field_72995_K
                && ours(e.getPlayer())
                && e.state.func_177230_c() == net.minecraft.init.Blocks.field_150324_C) {
            bedMined = true;
        }
        if (drill == Drill.TOOLRUN && !e.world.field_72995_K && ours(e.getPlayer())
                && targets.contains(e.pos)
                && startedAt == 0L && resultAt == 0L && !manualPause && !preparingRound) {
            startedAt = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public void onJoin(net.minecraftforge.event.entity.EntityJoinWorldEvent e) {
        // Marks PROOF 16 when a pearl thrown by the player spawns. The landing handler requires
        // this mark.
        if (drill == Drill.PEARL && !e.world.field_72995_K && !e.isCanceled()
                && e.entity instanceof net.minecraft.entity.item.EntityEnderPearl
                && ours(((net.minecraft.entity.item.EntityEnderPearl) e.entity).func_85052_h())) {
            PROOF.used(16);
        }
        if (drill == Drill.BOW && !preparingRound && !e.world.field_72995_K
                && e.entity instanceof EntityArrow
                && ours(((EntityArrow) e.entity).field_70250_c)) {
            // Shots are counted when the arrow spawns, so misses count too.
            shots++;
        }
    }

    /**
     * LOWEST priority lets other handlers cancel first, and cancelled teleports are ignored.
     */
    @SubscribeEvent(priority = net.minecraftforge.fml.common.eventhandler.EventPriority.LOWEST)
    public void onPearlLanding(net.minecraftforge.event.entity.living.EnderTeleportEvent e) {
        if (drill == Drill.PEARL && !e.entityLiving.field_70170_p.field_72995_K
                && !e.isCanceled() && ours(e.entityLiving) && PROOF.has(16)) {
            pearlLanded = true;
            PROOF.used(8);
        }
    }

    private static final List<Runnable> DEBUG_BUILDS = new ArrayList<>();
    private static volatile long debugBuildAt, debugReleasedAt;
    private static volatile boolean debugBlockReleased;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Takes a snapshot of the pending builds under the lock, then queues them on the server
        // from the client thread. The release marker is queued after them so it runs once they are
        // done.
        if (e.phase == TickEvent.Phase.END && debugBuildAt > 0
                && System.currentTimeMillis() >= debugBuildAt) {
            List<Runnable> builds;
            synchronized (DEBUG_BUILDS) {
                builds = new ArrayList<>(DEBUG_BUILDS);
                DEBUG_BUILDS.clear();
            }
            debugBuildAt = 0;
            net.minecraft.server.MinecraftServer srv = server();
            Minecraft.func_71410_x().func_152344_a(() -> {
                for (Runnable build : builds) {
                    srv.func_152344_a(build);
                }
                srv.func_152344_a(() -> {
                    debugReleasedAt = System.currentTimeMillis();
                    debugBlockReleased = true;
                });
            });
        }
        // Everything below serves only the bow drill.
        if (drill != Drill.BOW || targetId < 0 || manualPause || preparingRound) {
            return;
        }
        net.minecraft.server.MinecraftServer srv = server();
        if (srv == null) {
            return;
        }
        net.minecraft.world.WorldServer w = srv.func_71218_a(0);
        Entity t = w.func_73045_a(targetId);
        // A missing or dead target is replaced and nothing else runs this tick.
        if (t == null || t.field_70128_L) {
            placeBowTarget(w);
            return;
        }
        // The END phase only moves the target; hit detection runs in the other phase.
        if (e.phase == TickEvent.Phase.END) {
            if (bowMove) {
                // Swings the target sideways across the line from (bx, bz) to (tx, tz), 2.5 blocks
                // each way. A step of 0.06 per tick gives a period of about 105 ticks.
                bowPhase += 0.06;
                double sx = bz - tz;
                double sz = tx - bx;
                // The floor of 1 avoids dividing by zero when the target sits on the centre.
                double l = Math.max(1, Math.sqrt(sx * sx + sz * sz));
                double off = Math.sin(bowPhase) * 2.5;
                t.func_70634_a(bowX + sx / l * off, ty, bowZ + sz / l * off);
            }
            // Cheap pruning.
            if (COUNTED.size() > 200) {
                // Arrow ids are forgotten after 200, so a very old id could count again.
                COUNTED.clear();
            }
            return;
        }
        // The hit box is slightly enlarged, and only arrows within 6 blocks of the target are
        // tested.
        AxisAlignedBB hit = t.func_174813_aQ().func_72314_b(0.3, 0.2, 0.3);
        for (EntityArrow a : w.func_72872_a(EntityArrow.class,
                t.func_174813_aQ().func_72314_b(6, 6, 6))) {
            if (a.field_70128_L || COUNTED.contains(a.func_145782_y()) || !ours(a.field_70250_c)) {
                continue;
            }
            net.minecraft.util.Vec3 from = new net.minecraft.util.Vec3(a.field_70165_t, a.field_70163_u, a.field_70161_v);
            net.minecraft.util.Vec3 to = new net.minecraft.util.Vec3(
                    a.field_70165_t + a.field_70159_w, a.field_70163_u + a.field_70181_x,
                    a.field_70161_v + a.field_70179_y);
            net.minecraft.util.MovingObjectPosition mp = hit.func_72327_a(from, to);
            net.minecraft.util.MovingObjectPosition wall = w.func_72933_a(from, to);
            boolean inside = hit.func_72318_a(from);
            // A hit is an arrow that starts inside the box, or whose next-tick path meets the box
            // before any block. It scores once, is removed, and at most one hit is taken per tick.
            if (inside || mp != null && (wall == null || inside
                    || from.func_72436_e(mp.field_72307_f) < from.func_72436_e(wall.field_72307_f))) {
                COUNTED.add(a.func_145782_y());
                a.func_70106_y();
                score++;
                PROGRESSION.result(true);
                placeBowTarget(w);
                return;
            }
        }
    }

}
