/*
 * Runs a local three-round card draft on the client. start leaves the server and opens the
 * training world. Its nested callback checks that no newer request or other lab took over, then
 * creates a seeded run and launches a draft round through the simulator. Each launch gets a token,
 * and every simulator callback (result, stopped, loadout, serverTick and the queued jump task)
 * checks that token through owns, so late callbacks from an old round are dropped. close and
 * normalStart cancel the run and either reset at once or, when a round is still in the simulator,
 * leave the reset to stopped.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ReplayOpen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Local three-round card run. Owner checks keep stale callbacks from
 * touching the next world.
 */
public final class RogueDraft {
    private static boolean registered;
    /**
     * Starts as a run seeded with 0 and is only ever replaced by a new run, so run() never returns
     * null.
     */
    private static volatile RogueDraftRun run = new RogueDraftRun(0);
    /** Non-zero while a card simulator owns/launches local training start. */
    private static volatile long scope;
    /**
     * Token of the round last handed to the simulator, or 0 when none; owns compares callback
     * tokens against it.
     */
    private static volatile long launchedRound;
    /**
     * Bumped by start, normalStart and close; a queued start callback whose captured value no
     * longer matches does nothing.
     */
    private static volatile long sequence;
    /**
     * Token whose loadout was already granted, so loadout gives items at most once per launched
     * round.
     */
    private static volatile long grantedRound;
    /**
     * False from launch until stopped arrives for that token; card choice and the New run button
     * wait for it.
     */
    private static volatile boolean cleaned = true;
    /**
     * Set when the run is ended while its round is still in the simulator; stopped then resets
     * instead of reopening the card screen.
     */
    private static volatile boolean resetAfterCleanup;
    private static WorldClient ownerWorld;
    private static UUID ownerPlayer;
    private static GuiScreen parent;
    /**
     * Double-jump state: the key state from the previous tick, whether the air jump is spent, and
     * the grounded flag sampled at tick start.
     */
    private static boolean jumpDown, extraJumpUsed, groundedAtTickStart;

    private RogueDraft() {}

    static void register() {
        if (!registered) {
            registered = true;
            SafeEvents.register(new RogueDraft());
        }
    }

    /** While active, Start Training must not open the normal round chooser. */
    public static boolean suppressCoach() {
        return scope != 0L;
    }

    public static boolean active() { return scope != 0L; }

    public static RogueDraftRun run() { return run; }

    /** Whether the old card simulator left its separate player in the world. */
    static boolean cleaned() { return cleaned; }

    /**
     * A zero token never matches, and an active scope is also required, so callbacks that arrive
     * after reset are ignored.
     */
    static boolean owns(long token) {
        return token != 0L && token == launchedRound && scope != 0L;
    }

    public static void open(GuiScreen back) {
        parent = back;
        // An active run is kept as it is; otherwise a fresh seeded run in READY state is shown.
        if (scope == 0L) run = new RogueDraftRun(System.nanoTime());
        Minecraft.func_71410_x().func_147108_a(new RogueDraftScreen(back));
    }

    /** Starts a run after leaving the current server and opening the training world. */
    static void start(GuiScreen back) {
        if (BedwarsSim.running() || (TrainingWorld.active() && TrainingWorld.busy())) return;
        parent = back;
        // requested is both the staleness check for the nested callbacks and, once accepted, the
        // new scope.
        final long requested = ++sequence;
        ReplayOpen.leaveServer(Minecraft.func_71410_x().field_71462_r, () -> {
            if (GravityLab.active() || ActiveLearning.active()) return;
            TrainingWorld.open(() -> {
                if (requested != sequence || GravityLab.active() || ActiveLearning.active()
                        || !TrainingWorld.active() || Minecraft.func_71410_x().field_71439_g == null) return;
                run = new RogueDraftRun(System.nanoTime());
                run.start();
                scope = requested;
                ownerWorld = Minecraft.func_71410_x().field_71441_e;
                ownerPlayer = Minecraft.func_71410_x().field_71439_g.func_110124_au();
                resetAfterCleanup = false;
                launch();
            });
        });
    }

    private static void launch() {
        if (scope == 0L || run.status() != RogueDraftRun.Status.PLAYING
                || !TrainingWorld.active()) return;
        // Packs scope and round into one token; with scope 5 and round 2 this gives 42. Rounds
        // only go from 1 to 3, so they stay below 8 and tokens from different scopes cannot
        // collide.
        launchedRound = scope * 8L + run.round();
        cleaned = false;
        grantedRound = 0L;
        jumpDown = false; extraJumpUsed = false;
        // If the simulator refuses the round, the run is cancelled and reset, and the card screen
        // reopens showing the cancelled run.
        if (!BedwarsSim.startDraft(launchedRound)) {
            run.cancel();
            reset();
            Minecraft.func_71410_x().func_147108_a(new RogueDraftScreen(parent));
        }
    }

    static void choose(int index) {
        // Allowed only once the previous round has cleaned up and a run is active; an accepted
        // choice launches the next round at once.
        if (cleaned && scope != 0L && run.choose(index)) launch();
    }

    /** Normal training has priority; clean an older card round before it starts. */
    static void normalStart() {
        // Bumping sequence drops any pending start. While a round is still in the simulator, the
        // reset waits for stopped, which keeps cleaned false until that round has really ended.
        ++sequence;
        run.cancel();
        if (cleaned || launchedRound == 0L) reset(); else resetAfterCleanup = true;
    }

    static void close() {
        ++sequence;
        run.cancel();
        if (cleaned || launchedRound == 0L) reset();
        else {
            resetAfterCleanup = true;
            // Unlike normalStart, close also asks the running simulator to stop, which should lead
            // to the stopped callback that finishes the reset.
            if (BedwarsSim.running()) BedwarsSim.stop();
        }
        Minecraft.func_71410_x().func_147108_a(parent);
    }

    private static void reset() {
        grantedRound = 0L; launchedRound = 0L; scope = 0L;
        cleaned = true; resetAfterCleanup = false;
        ownerWorld = null; ownerPlayer = null; jumpDown = false; extraJumpUsed = false;
    }

    /**
     * result 0 cancels the run, 1 counts as a win, and any other value as a loss; a win moves the
     * run to CHOOSING or VICTORY.
     */
    static void result(long token, final int result) {
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (!owns(token)) return;
            // Applied on the client thread, not the simulator thread.
            if (result == 0) run.cancel(); else run.finishRound(result == 1);
        });
    }

    static void stopped(long token) {
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (!owns(token)) return;
            cleaned = true;
            // A newer normal start or a changed world resets instead of
            // reopening the card screen.
            if (resetAfterCleanup || Minecraft.func_71410_x().field_71441_e != ownerWorld) {
                reset();
            } else {
                // Reopening the screen lets the player pick a card or see the final status.
                Minecraft.func_71410_x().func_147108_a(new RogueDraftScreen(parent));
            }
        });
    }

    /**
     * Accepts only the player whose UUID was captured at start, only while that player is in a
     * training world and the run is PLAYING.
     */
    static boolean validStart(long token, EntityPlayerMP player) {
        return owns(token) && run.status() == RogueDraftRun.Status.PLAYING
                && player != null && player.func_110124_au().equals(ownerPlayer)
                && TrainingWorld.isTrainingWorld(player.field_70170_p);
    }

    /** Once per round. */
    static void loadout(long token, EntityPlayerMP player) {
        // A repeat call with the same token is ignored; each new round has a new token and gets
        // the items again.
        if (!validStart(token, player) || grantedRound == token) return;
        grantedRound = token;
        if (run.has(RogueDraftRun.Card.IRON))
            player.field_71071_by.func_70441_a(new ItemStack(Items.field_151042_j, 32));
        if (run.has(RogueDraftRun.Card.GOLD))
            player.field_71071_by.func_70441_a(new ItemStack(Items.field_151043_k, 8));
        player.field_71069_bz.func_75142_b();
    }

    static void serverTick(long token, EntityPlayerMP player, long serverTicks, boolean alive) {
        // Runs every 40 server ticks. Each effect lasts 65 ticks, so it overlaps the next refresh
        // by 25 ticks and does not lapse while the player is alive.
        if (!alive || serverTicks % 40L != 0L || !validStart(token, player)) return;
        if (run.has(RogueDraftRun.Card.REGEN))
            player.func_70690_d(new PotionEffect(Potion.field_76428_l.field_76415_H, 65, 0));
        if (run.has(RogueDraftRun.Card.SPEED))
            player.func_70690_d(new PotionEffect(Potion.field_76424_c.field_76415_H, 65, 0));
        if (run.has(RogueDraftRun.Card.GUARD))
            player.func_70690_d(new PotionEffect(Potion.field_76429_m.field_76415_H, 65, 0));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // The START phase only samples grounding, so the END phase can tell a jump that left the
        // ground this tick from a press made in mid-air.
        if (e.phase == TickEvent.Phase.START) {
            groundedAtTickStart = mc.field_71439_g != null && mc.field_71439_g.field_70122_E;
            return;
        }
        if (scope == 0L) return;
        if (ownerWorld != null && mc.field_71441_e != ownerWorld) {
            // Leaving or changing the world ends the run.
            run.cancel();
            reset();
        } else if (mc.field_71439_g != null && BedwarsSim.running()
            && run.has(RogueDraftRun.Card.DOUBLE_JUMP)
            && run.status() == RogueDraftRun.Status.PLAYING && mc.field_71462_r == null) {
            boolean down = mc.field_71474_y.field_74314_A.func_151470_d();
            // Touching the ground restores the extra jump.
            if (mc.field_71439_g.field_70122_E) extraJumpUsed = false;
            // Fires only on the press edge, when the player was airborne both at tick start and
            // now, the extra jump is unused and field_75100_b is false.
            if (down && !jumpDown && !groundedAtTickStart && !mc.field_71439_g.field_70122_E
                    && !extraJumpUsed && !mc.field_71439_g.field_71075_bZ.field_75100_b) {
                extraJumpUsed = true;
                // Captured so the server task acts only if the same round is still current when it
                // runs.
                final long token = launchedRound;
                // The task is skipped when func_71401_C() is null. validStart is checked again
                // inside it, because the run may have changed before the task runs.
                if (mc.func_71401_C() != null) mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = BedwarsSim.player();
                    if (validStart(token, p) && BedwarsSim.playerAlive() && !p.field_70122_E) {
                        // After the motion change, an S12PacketEntityVelocity built from p is sent
                        // on p's connection.
                        p.field_70181_x = 0.48D; p.field_70143_R = 0.0F; p.field_70133_I = true;
                        p.field_71135_a.func_147359_a(
                                new S12PacketEntityVelocity(p));
                    }
                });
            }
            // Stored after the check, so holding the key cannot trigger again until it is
            // released.
            jumpDown = down;
        }
    }
}
