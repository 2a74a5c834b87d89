/*
 * Runs a scripted walk-through of the skill drills one index at a time: step(mc, g) performs the
 * action for index g and returns how many ticks to wait. Each drill follows the same pattern:
 * start it through SkillDrills.debugStart, then request a screenshot through the shared shot
 * field. Next it acts on the player through server(), then logs a result from
 * TrainingDrills.debugBest or SkillDrills.debugState, and often calls SkillDrills.stop. Player
 * changes are queued through server(), which finds the player by UUID on the server object, while
 * polling steps read the client player directly. The static loop and lastState fields carry
 * progress across repeated calls of a polling step, so drills that poll reset them in their start
 * step.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.general.fake.FakePlayer;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;

/** Schaltet die Skill-Drills nacheinander durch und dokumentiert jeden. */
public final class SkillTest {

    /** Angeforderter Screenshot-Name. */
    public static String shot;
    /**
     * Counts calls of the current polling step, with a different limit per drill (2400, 240, 200,
     * 120, 300); steps that hand over to another polling step set it back to 0 first.
     */
    private static int loop;
    /**
     * Last state string seen by a polling step, so that a state is logged only when it changes; it
     * is set back to "" when the backfire and pearl drills start.
     */
    private static String lastState = "";

    private SkillTest() {}

    /**
     * The UUID is read from the client player before the closure is handed to srv.func_152344_a.
     * Inside the closure the player is looked up by that UUID, and task runs only if the lookup is
     * non-null, so a missing player skips the action without any message.
     */
    private static void server(Minecraft mc, Consumer<EntityPlayerMP> task) {
        MinecraftServer srv = mc.func_71401_C();
        UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null)
                task.accept(sp);
        });
    }

    /**
     * Every line goes to BwLog.LOG at info level with the prefix "SKILL ".
     */
    private static void log(String s) {
        BwLog.LOG.info("SKILL " + s);
    }

    /**
     * Sets field_70143_R to 0 before moving the player through field_71135_a.func_147364_a; the
     * fixed-position moves in steps 2, 3, 7, 8, 11 and 13 go through here.
     */
    private static void tp(EntityPlayerMP sp, double x, double y, double z, float yaw,
        float pitch) {
        sp.field_70143_R = 0f;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
    }

    /** Einen Schritt abarbeiten, Wartezeit in Ticks zurückgeben. */
    public static int step(Minecraft mc, int g) {
        // Without a client player or server object nothing is done and 20 ticks are returned.
        if (mc.field_71439_g == null || mc.func_71401_C() == null)
            return 20;
        // The anchor is read once per call into locals, which the lambdas below can capture
        // because they are effectively final; offsets such as ax + .5 aim at block centres.
        int ax = SkillDrills.debugX(), ay = SkillDrills.debugY(), az = SkillDrills.debugZ();
        switch (g) {
            // Bladder Pillar
            case 0:
                // Drill starts wait 80 ticks here; Block-PvP waits 60 and the pearl drill 40
                // before the screenshot request.
                SkillDrills.debugStart(SkillDrills.Ex.BPILLAR);
                return 80;
            case 1:
                // Only records the requested screenshot name; nothing in this class clears it
                // again.
                shot = "skill_bpillar";
                return 10;
            case 2:
                // debugCounts(6, 0) is set before the player is placed 4 blocks above the anchor
                // at yaw -90, pitch 60.
                SkillDrills.debugCounts(6, 0);
                server(mc, sp -> tp(sp, ax + .5, ay + 4, az + .5, -90f, 60f));
                return 5;
            case 3:
                // Same x and z as step 2 but 28 blocks higher (ay + 32 instead of ay + 4),
                // followed by 30 ticks before the result is read.
                server(mc, sp -> tp(sp, ax + .5, ay + 32, az + .5, -90f, 60f));
                return 30;
            case 4:
                log("Ergebnis Bladder Pillar: " + TrainingDrills.debugBest("bladderpillar"));
                return 20;
            // Head Hitter
            case 5:
                SkillDrills.debugStart(SkillDrills.Ex.HEADHIT);
                return 80;
            case 6:
                shot = "skill_headhitter";
                return 10;
            case 7:
                SkillDrills.debugCounts(0, 3);
                // Head Hitter moves the player along x from anchor + 3.5 to anchor + 41.5 at ay +
                // 1, a 38-block jump between steps 7 and 8.
                server(mc, sp -> tp(sp, ax + 3.5, ay + 1, az + .5, -90f, 10f));
                return 5;
            case 8:
                server(mc, sp -> tp(sp, ax + 41.5, ay + 1, az + .5, -90f, 10f));
                return 30;
            case 9:
                log("Ergebnis Head Hitter: " + TrainingDrills.debugBest("headhitter"));
                return 20;
            // Kurven-Parcours
            case 10:
                SkillDrills.debugStart(SkillDrills.Ex.CURVE);
                return 80;
            case 11:
                // Sets field_75100_b and field_75101_c, calls func_71016_p, then teleports to (ax
                // + 14, ay + 22, az - 14) for the screenshot in step 12; step 13 clears both flags
                // in the same order.
                server(mc, sp -> {
                    sp.field_71075_bZ.field_75100_b = true;
                    sp.field_71075_bZ.field_75101_c = true;
                    sp.func_71016_p();
                    tp(sp, ax + 14, ay + 22, az - 14, -45f, 50f);
                });
                return 25;
            case 12:
                shot = "skill_kurve";
                return 10;
            case 13:
                server(mc, sp -> {
                    sp.field_71075_bZ.field_75100_b = false;
                    sp.field_71075_bZ.field_75101_c = false;
                    sp.func_71016_p();
                    // Only end[0] and end[2] get the anchor added, while end[1] is used as an
                    // absolute y; for example end = {20, 70, 5} with anchor (100, 64, 200) lands
                    // at (120.5, 71, 205.5).
                    int[] end = SkillDrills.debugCurveEnd();
                    tp(sp, ax + end[0] + .5, end[1] + 1, az + end[2] + .5, -90f, 10f);
                });
                return 40;
            case 14:
                log("Ergebnis Kurven-Parcours: " + TrainingDrills.debugBest("kurvenbridge"));
                return 20;
            // Rückwärts-Feuerball
            case 15:
                SkillDrills.debugStart(SkillDrills.Ex.BACKFB);
                loop = 0;
                lastState = "";
                return 80;
            case 16:
                shot = "skill_backfb";
                return 10;
            case 17: {
                // Stand beobachten, nur bei Änderung melden
                String st = SkillDrills.debugState();
                // Ends when the state starts with "-" or after 2400 calls; because of the
                // short-circuit, loop only grows on calls where the state does not start with "-".
                if (st.startsWith("-") || ++loop > 2400) {
                    log("Ergebnis Rückwärts-Feuerball: "
                        + TrainingDrills.debugBest("backfireball") + " | " + st);
                    return 20;
                }
                // Every changed state is remembered, but only states containing "/" are written to
                // the log.
                if (!st.equals(lastState)) {
                    lastState = st;
                    if (st.contains("/"))
                        log("Stand " + st);
                }
                // A throw is tried on every 40th call (loop 40, 80, ...) and only while
                // field_70122_E of the client player is true; a miss waits for the next multiple
                // of 40.
                if (loop % 40 == 0 && mc.field_71439_g.field_70122_E) {
                    server(mc, sp -> {
                        // All three rotation fields are set to yaw 90 and pitch 70 right before
                        // debugThrow receives the player.
                        sp.field_70759_as = 90f;
                        sp.field_70177_z = 90f;
                        sp.field_70125_A = 70f;
                        SkillDrills.debugThrow(sp);
                    });
                }
                // Returns -2 instead of a tick count while this drill is still running.
                return -2;
            }
            // Doppel-Feuerball
            case 18:
                SkillDrills.debugStart(SkillDrills.Ex.DOUBLEFB);
                return 80;
            case 19:
                shot = "skill_doublefb";
                return 10;
            case 20:
                // The double-fireball drill is only started, photographed and stopped; no result
                // is logged.
                SkillDrills.stop();
                return 40;
            // Rückstoß
            case 21:
                SkillDrills.debugStart(SkillDrills.Ex.KBDISP);
                return 80;
            case 22:
                shot = "skill_kbdisp";
                return 10;
            case 23:
                // Step 24 logs the state 50 ticks after this straight hit at yaw -90 and then does
                // the sideways hit at yaw 0, so each log line reports the hit from the step before
                // it.
                server(mc, sp -> hit(sp, ax, ay, az, -90f));
                return 50;
            case 24:
                log("Gerader Sprint-Treffer: " + SkillDrills.debugState());
                server(mc, sp -> hit(sp, ax, ay, az, 0f));
                return 50;
            case 25:
                log("Seitlicher Flick-Treffer: " + SkillDrills.debugState());
                SkillDrills.stop();
                return 40;
            // Zestap
            case 26:
                SkillDrills.debugStart(SkillDrills.Ex.ZESTAP);
                loop = 0;
                return 80;
            case 27:
                shot = "skill_zestap";
                // Only 2 ticks pass before polling starts, unlike the 10 of most screenshot steps.
                return 2;
            case 28:
                // Ends after 240 calls; with an attack attempt on every 8th call, that is at most
                // 30 attempts.
                if (++loop > 240) {
                    log("Zestap: " + SkillDrills.debugState());
                    SkillDrills.stop();
                    return 40;
                }
                if (loop % 8 == 0)
                    server(mc, sp -> {
                        FakePlayer b = SkillDrills.debugBot();
                        // The attack needs a bot and a func_70032_d value below 3.2; otherwise
                        // that call does nothing.
                        if (b != null && sp.func_70032_d(b) < 3.2)
                            sp.func_71059_n(b);
                    });
                return -2;
            // Bogen-Combo
            case 29:
                SkillDrills.debugStart(SkillDrills.Ex.BOWCOMBO);
                return 80;
            case 30:
                shot = "skill_bowcombo";
                return 10;
            case 31:
                // Two arrow hits 14 ticks apart, the first one with a launch, then 100 ticks
                // before step 33 logs the state.
                server(mc, sp -> arrow(sp, true));
                return 14;
            case 32:
                server(mc, sp -> arrow(sp, false));
                return 100;
            case 33:
                log("Bogen-Combo: " + SkillDrills.debugState());
                SkillDrills.stop();
                return 40;
            // Wolle-Hotkeys
            case 34:
                SkillDrills.debugStart(SkillDrills.Ex.WOOLKEYS);
                return 80;
            case 35:
                shot = "skill_woolkeys";
                return 10;
            case 36:
                server(mc, sp -> {
                    // Calls debugWool once with false, then 20 times with true, all inside one
                    // queued task.
                    WorldServer w = (WorldServer) sp.field_70170_p;
                    SkillDrills.debugWool(w, false);
                    for (int i = 0; i < 20; i++)
                        SkillDrills.debugWool(w, true);
                });
                return 20;
            case 37:
                log("Ergebnis Wolle-Hotkeys: " + TrainingDrills.debugBest("woolkeys"));
                return 20;
            // Explosiv
            case 38:
                SkillDrills.debugStart(SkillDrills.Ex.EXPLOSIVE);
                return 80;
            case 39:
                shot = "skill_explosiv";
                return 10;
            case 40:
                server(mc, sp -> {
                    // The server-side count taken before the throw is the baseline for the two
                    // later counts.
                    log("Vorher: " + count((WorldServer) sp.field_70170_p, ax, ay, az));
                    sp.field_70759_as = -90f;
                    sp.field_70177_z = -90f;
                    sp.field_70125_A = 8f;
                    // The player is put 5.5 blocks toward negative x from the anchor with
                    // func_70634_a, facing yaw -90 at pitch 8, before debugThrow.
                    sp.func_70634_a(ax - 5.5, ay + 1, az + .5);
                    SkillDrills.debugThrow(sp);
                });
                return 40;
            case 41:
                server(mc, sp -> {
                    WorldServer w = (WorldServer) sp.field_70170_p;
                    log("Nach Feuerball: " + count(w, ax, ay, az));
                    // The block two toward negative x and one above the anchor is removed with
                    // func_175698_g, and a primed TNT entity is built at its centre with
                    // field_70516_a set to 10 before func_72838_d adds it.
                    BlockPos glass = new BlockPos(ax - 2, ay + 1, az);
                    w.func_175698_g(glass);
                    EntityTNTPrimed t =
                        new EntityTNTPrimed(w, glass.func_177958_n() + .5, glass.func_177956_o(),
                            glass.func_177952_p() + .5, null);
                    t.field_70516_a = 10;
                    w.func_72838_d(t);
                });
                return 40;
            case 42:
                // Counted 40 ticks after the TNT spawn; this is the third figure after "Vorher"
                // and "Nach Feuerball".
                server(mc, sp -> log("Nach TNT: " + count((WorldServer) sp.field_70170_p, ax, ay, az)));
                return 10;
            case 43:
                shot = "skill_explosiv_nach";
                return 10;
            case 44:
                SkillDrills.stop();
                return 40;
            // Perlen-Feuerball
            case 45:
                SkillDrills.debugStart(SkillDrills.Ex.PEARLFB);
                // Resets loop and lastState like step 15 does; the screenshot step after it waits
                // only 1 tick.
                loop = 0;
                lastState = "";
                return 40;
            case 46:
                shot = "skill_pearlfb";
                return 1;
            case 47: {
                // Warten, bis der Spieler fällt
                String st = SkillDrills.debugState();
                // Each new state is logged together with the client player's height relative to
                // debugY, rounded.
                if (!st.equals(lastState)) {
                    lastState = st;
                    log("Perle Stand " + st + " | Y "
                        + Math.round(mc.field_71439_g.field_70163_u - SkillDrills.debugY()));
                }
                // Waits until the client y is more than 0.5 below debugY (below 63.5 for an anchor
                // at 64) or 200 calls have passed; then pitch -90 is set and an EntityEnderPearl
                // is spawned for the player.
                if (mc.field_71439_g.field_70163_u < SkillDrills.debugY() - .5 || ++loop > 200) {
                    log("Perle: fällt bei Y "
                        + Math.round(mc.field_71439_g.field_70163_u - SkillDrills.debugY())
                        + " (Schleife " + loop + ")");
                    server(mc, sp -> {
                        sp.field_70125_A = -90f;
                        sp.field_70170_p.func_72838_d(new EntityEnderPearl(sp.field_70170_p, sp));
                    });
                    // Reset so that step 49 counts its own 120-call limit from zero.
                    loop = 0;
                    return 3;
                }
                return -2;
            }
            case 48:
                server(mc, sp -> {
                    sp.field_70125_A = -90f;
                    // Pitch -90 is set again before debugThrow, 3 ticks after the pearl.
                    SkillDrills.debugThrow(sp);
                });
                return 2;
            case 49:
                // Stops waiting on "tele true" or after 120 calls, then spawns an EntityEgg at
                // pitch 90 and waits 120 ticks; until then every 10th call logs the relative
                // height.
                if (SkillDrills.debugState().contains("tele true") || ++loop >= 120) {
                    log("Nach Perle + Feuerball: " + SkillDrills.debugState());
                    server(mc, sp -> {
                        sp.field_70125_A = 90f;
                        sp.field_70170_p.func_72838_d(new EntityEgg(sp.field_70170_p, sp));
                    });
                    return 120;
                }
                if (loop % 10 == 0)
                    log("Perle fliegt: Spieler-Y "
                        + Math.round(mc.field_71439_g.field_70163_u - SkillDrills.debugY())
                        + " | " + SkillDrills.debugState());
                return -2;
            case 50:
                log("Perlen-Feuerball-Clutch: " + SkillDrills.debugState());
                SkillDrills.stop();
                return 40;
            // Block-PvP
            case 51:
                SkillDrills.debugStart(SkillDrills.Ex.BLOCKPVP);
                loop = 0;
                return 60;
            case 52: // zwei Blöcke übereinander setzen
                server(mc, sp -> {
                    // Selecting index 1 matches the stack from func_70301_a(1) passed to both
                    // func_180236_a calls, on floor and floor.func_177984_a(), each with UP and
                    // (.5, 1, .5); the selection goes back to 0 afterwards.
                    sp.field_71071_by.field_70461_c = 1;
                    BlockPos floor = new BlockPos(ax + 3, ay, az);
                    sp.field_71134_c.func_180236_a(sp, sp.field_70170_p,
                        sp.field_71071_by.func_70301_a(1), floor, EnumFacing.UP, .5f, 1f, .5f);
                    sp.field_71134_c.func_180236_a(sp, sp.field_70170_p,
                        sp.field_71071_by.func_70301_a(1), floor.func_177984_a(), EnumFacing.UP, .5f,
                        1f, .5f);
                    sp.field_71071_by.field_70461_c = 0;
                });
                return 30;
            case 53:
                shot = "skill_blockpvp";
                return 2;
            case 54:
                // Round one ends on "Versuche 1" or after 300 calls; loop is reset so round two
                // gets its own 300-call limit.
                if (SkillDrills.debugState().contains("Versuche 1") || ++loop > 300) {
                    log("Block-PvP Runde 1 (Säule + erster Treffer): " + SkillDrills.debugState());
                    loop = 0;
                    return 80;
                }
                // On each polling call, when func_70032_d is below 6, the player is moved to the
                // bot's x - 1.2 and z + 1.6 and then attacks it.
                server(mc, sp -> {
                    FakePlayer b = SkillDrills.debugBot();
                    if (b != null && sp.func_70032_d(b) < 6f) {
                        sp.func_70634_a(b.field_70165_t - 1.2, ay + 1, b.field_70161_v + 1.6);
                        sp.func_71059_n(b);
                    }
                });
                return -2;
            case 55:
                // Round two only waits, without attacking, for "Versuche 2" or 300 calls.
                if (SkillDrills.debugState().contains("Versuche 2") || ++loop > 300) {
                    log("Block-PvP Runde 2 (passiv): " + SkillDrills.debugState());
                    SkillDrills.stop();
                    return 40;
                }
                return -2;
            default:
                // -1 is returned for any index outside 0 to 55.
                return -1;
        }
    }

    /**
     * Does nothing without a bot; otherwise it puts the player 2.6 blocks toward negative x from
     * the bot at the anchor's z centre, calls func_70031_b(true), sets the yaw and attacks once.
     */
    private static void hit(EntityPlayerMP sp, int ax, int ay, int az, float yaw) {
        FakePlayer b = SkillDrills.debugBot();
        if (b == null)
            return;
        sp.func_70634_a(b.field_70165_t - 2.6, ay + 1, az + .5);
        sp.func_70031_b(true);
        sp.field_70177_z = yaw;
        sp.func_71059_n(b);
    }

    private static void arrow(EntityPlayerMP sp, boolean first) {
        FakePlayer b = SkillDrills.debugBot();
        if (b == null)
            return;
        // The arrow is never added to the world; it only serves to build the damage source for the
        // 2-point hit, and b.field_70172_ad is zeroed right before that hit.
        EntityArrow a = new EntityArrow(sp.field_70170_p, sp, 1f);
        b.field_70172_ad = 0;
        b.func_70097_a(DamageSource.func_76353_a(a, sp), 2f);
        if (first) { // erster Pfeil schleudert den Gegner hoch
            b.field_70159_w = .7;
            b.field_70181_x = .35;
            b.field_70133_I = true;
        }
        // Locale.ROOT keeps a decimal point whatever the default locale is; for example, 3.25
        // above debugY prints "3.3".
        log((first ? "Pfeil 1" : "Pfeil 2") + " Gegner-Y "
            + String.format(java.util.Locale.ROOT, "%.1f",
                b.field_70163_u - SkillDrills.debugY()));
    }

    /**
     * Scans a 10 × 9 × 5 box (x -4..5, z -4..4, y 1..5 above the anchor), 450 positions, and
     * tallies four block kinds by identity comparison.
     */
    private static String count(WorldServer w, int ax, int ay, int az) {
        int wool = 0, glass = 0, end = 0, bed = 0;
        for (int x = -4; x <= 5; x++)
            for (int z = -4; z <= 4; z++)
                for (int y = 1; y <= 5; y++) {
                    Block b = w.func_180495_p(new BlockPos(ax + x, ay + y, az + z))
                        .func_177230_c();
                    wool += b == Blocks.field_150325_L ? 1 : 0;
                    glass += b == Blocks.field_150359_w ? 1 : 0;
                    end += b == Blocks.field_150377_bs ? 1 : 0;
                    bed += b == Blocks.field_150324_C ? 1 : 0;
                }
        return "Wolle " + wool + " Glas " + glass + " Endstein " + end + " Bett " + bed;
    }
}
