/*
 * Runs a staged self-test of fake players, one stage per call of step. Each call returns a
 * positive number once a stage is done, -2 while its precondition is not yet met and -1 after the
 * last stage. Stages 0 to 11 must run in order because each reads what the one before stored in
 * the static fields: the two bots, the baseline position and tick, and the pass counters. World
 * and bot changes are queued onto the integrated server through server(), while the client side
 * only turns the local player's view and sets shot.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Automatischer Test der Fake Players in einer lokalen Welt auf dem Integrated Server.
 * <p>
 * Auf einer Steinplattform in Hoehe 200 laeuft ein Bot geradeaus, sprintet, springt, wird von
 * einem zweiten Bot mit einem Schwert geschlagen, faellt zehn Bloecke, schleicht an einer Kante
 * und setzt einen Block. Zum Schluss wird geprueft, ob der Bot im Client sichtbar ist.
 * Vergleichswerte des echten Spielers: 0,216 Bl./Tick gehen, 0,281 sprinten, Sprunghoehe 1,25.
 * Jedes Ergebnis und die Bilanz gehen ins Log; {@link #shot} fordert ein Bildschirmfoto an.
 */
final class FakePlayerTest {
    private FakePlayerTest() {
    }

    /**
     * ascend is the bot under test; enemy is the second bot, spawned in stage 5. Both stay null
     * until spawned, so later stages rely on stages 1 and 5 having run on the server.
     */
    private static FakePlayer ascend, enemy;
    /**
     * Baseline position taken when a measurement starts; a later stage subtracts it from the bot's
     * current value.
     */
    private static double startX, startY;
    private static int startTick;
    /**
     * Only ever incremented, so the tally covers every check() since the class was loaded.
     */
    private static int passed, total;
    static String shot;

    /**
     * total counts every call and passed only the successful ones. The markers "OK    " and
     * "FEHLER" are both six characters long, so the names line up in the log.
     */
    private static void check(String what, boolean ok, String detail) {
        total++;
        if (ok) {
            passed++;
        }
        BwLog.LOG.info("FAKEPLAYER " + (ok ? "OK    " : "FEHLER") + " " + what + ": " + detail);
    }

    /**
     * If there is no integrated server the task is dropped without a trace, and the check() inside
     * it never adds to total.
     */
    private static void server(Minecraft mc, Runnable task) {
        IntegratedServer server = mc.func_71401_C();
        if (server != null) {
            server.func_152344_a(task); // im Server-Thread ausfuehren
        }
    }

    /**
     * Unlike server() this does not check for null, so call it only inside a server task, where
     * the server exists.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Locale.ROOT keeps the decimal point a '.' on any system locale, e.g. 0.2166 becomes "0.217".
     */
    private static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }

    /** Eine Teststufe; -2 heisst: Bedingung noch nicht erfuellt, -1: Test beendet. */
    static int step(Minecraft mc, int stage) {
        switch (stage) {
            case 0: // lokale Welt anlegen, falls noch keine laeuft
                // Starts the world only when field_71441_e is null or func_71356_B() is false;
                // otherwise the test goes straight on in the running world.
                if (mc.field_71441_e == null || !mc.func_71356_B()) {
                    mc.func_71371_a("bwfaketest", "bwfaketest", new WorldSettings(3L,
                            WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c));
                    return 40;
                }
                return 1;
            case 1: // Steinplattform auf Hoehe 200, Luft darueber, Mittag, Bot spawnen
                // Returns -2 until the local player exists, its field_70173_aa has reached 60 and
                // a server is present.
                if (mc.field_71439_g == null || mc.field_71439_g.field_70173_aa < 60 || mc.func_71401_C() == null) {
                    return -2;
                }
                // Centre of the player's block column, e.g. 12.7 becomes 12.5, so every platform
                // block lines up on whole coordinates.
                double px = Math.floor(mc.field_71439_g.field_70165_t) + 0.5;
                double py = 201.0;
                double pz = Math.floor(mc.field_71439_g.field_70161_v) + 0.5;
                // The name is read on the client thread so the server task can look up the
                // matching server-side player.
                String me = mc.field_71439_g.func_70005_c_();
                server(mc, () -> {
                    // The bots move along +x, so the stone layer at y=200 runs 60 blocks that way
                    // (x -4..60, z -2..8). Three seconds of walking (about 13 blocks) plus three
                    // of sprinting (about 17) fit on it.
                    for (int x = -4; x <= 60; x++) {
                        for (int z = -2; z <= 8; z++) {
                            world(mc).func_175656_a(new BlockPos(px + x, 200.0, pz + z),
                                    Blocks.field_150348_b.func_176223_P());
                            // Fourteen air layers (201..214) leave room for the jump and for the
                            // ten-block lift in stage 7, whose peak is about 211 plus the bot's
                            // height.
                            for (int y = 0; y < 14; y++) {
                                world(mc).func_175698_g(new BlockPos(px + x, 201.0 + y, pz + z));
                            }
                        }
                    }
                    EntityPlayerMP self = mc.func_71401_C().func_71203_ab().func_152612_a(me);
                    if (self != null) {
                        self.func_70634_a(px, 201.0, pz); // auf die Plattform setzen
                    }
                    world(mc).func_72877_b(6000L);
                    // The bot appears 2 blocks along +x and 4 along +z from the player, with yaw
                    // -90.
                    ascend = FakePlayers.spawn(world(mc), "AscendBot", px + 2.0, py, pz + 4.0, -90.0f);
                    startX = ascend.field_70165_t;
                });
                mc.field_71439_g.field_70177_z = -40.0f;
                mc.field_71439_g.field_70125_A = 10.0f;
                return 20;
            case 2: // 3 s geradeaus gehen
                server(mc, () -> {
                    // The baseline and the start of walking are set in the same server task, so
                    // the tick difference covers exactly the time spent moving.
                    startX = ascend.field_70165_t;
                    startTick = ascend.field_70173_aa;
                    ascend.actions.forward = 1.0f;
                });
                return 60;
            case 3: { // gemessene Gehgeschwindigkeit, danach sprinten
                server(mc, () -> {
                    // Speed is distance over ticks; Math.max(1, ...) avoids dividing by zero if no
                    // tick has passed. Example: 13.0 blocks in 60 ticks gives 0.217, which lies
                    // inside 0.200..0.225.
                    double speed = (ascend.field_70165_t - startX) / Math.max(1, ascend.field_70173_aa - startTick);
                    check("Gehen", speed > 0.200 && speed < 0.225,
                            fmt(speed) + " Bl./Tick (Spieler: 0,216)");
                    startX = ascend.field_70165_t;
                    startTick = ascend.field_70173_aa;
                    // forward is still 1.0 from stage 2, so this only adds sprinting.
                    ascend.actions.sprint = true;
                });
                return 60;
            }
            case 4: { // gemessene Sprintgeschwindigkeit, danach Sprung aus dem Stand
                server(mc, () -> {
                    // Example: 16.9 blocks in 60 ticks gives 0.282, inside 0.260..0.295.
                    double speed = (ascend.field_70165_t - startX) / Math.max(1, ascend.field_70173_aa - startTick);
                    check("Sprinten", speed > 0.260 && speed < 0.295,
                            fmt(speed) + " Bl./Tick (Spieler: 0,281)");
                    ascend.actions.stopAll();
                    startY = ascend.field_70163_u;
                    // Stage 5 reads debugMaxY as the peak of the jump, so it must start from the
                    // current height.
                    ascend.debugMaxY = ascend.field_70163_u; // Debug-Spalte: Gipfel des Sprungs
                    ascend.actions.once(ActionPack.Type.JUMP);
                });
                return 30;
            }
            case 5: { // Sprunghoehe pruefen, Gegner hinstellen
                server(mc, () -> {
                    // Example: a peak 1.252 above startY passes the 1.15..1.3 window.
                    double height = ascend.debugMaxY - startY;
                    check("Sprunghöhe", height > 1.15 && height < 1.3,
                            fmt(height) + " Bl. (Spieler: 1,25)");
                    // The enemy stands 2.5 blocks on the -x side facing +x, so its hit pushes
                    // ascend along +x. Stage 7 measures the knockback on that axis.
                    enemy = FakePlayers.spawn(world(mc), "Gegner",
                            ascend.field_70165_t - 2.5, ascend.field_70163_u, ascend.field_70161_v, -90.0f);
                    enemy.func_70062_b(0, new ItemStack(Items.field_151048_u)); // Schwert in die Hand
                });
                return 10;
            }
            case 6: // Gegner schlaegt, sobald der Bot ruhig am Boden steht
                // Runs on the client thread and reads ascend directly. It waits with -2 until
                // field_70122_E is set and field_70159_w is within 0.01 of zero, so leftover
                // motion from the jump does not count as knockback.
                if (!ascend.field_70122_E || Math.abs(ascend.field_70159_w) > 0.01) {
                    return -2;
                }
                server(mc, () -> {
                    startX = ascend.field_70165_t;
                    // Aims at a point 1.2 above the bot's feet.
                    enemy.actions.lookAt(ascend.field_70165_t, ascend.field_70163_u + 1.2, ascend.field_70161_v);
                    enemy.actions.once(ActionPack.Type.ATTACK);
                    // Diagnostic line only; it does not count toward the tally.
                    BwLog.LOG.info(String.format(java.util.Locale.ROOT,
                            "FAKEPLAYER Info Schlag: Abstand %.2f, Höhe A %.2f B %.2f, Blick %.1f/%.1f, A am Boden %b",
                            ascend.func_70032_d(enemy), ascend.field_70163_u, enemy.field_70163_u,
                            enemy.field_70177_z, enemy.field_70125_A, ascend.field_70122_E));
                });
                return 15;
            case 7: { // Treffer und Rueckstoss pruefen, dann zehn Bloecke fallen lassen
                server(mc, () -> {
                    // Movement along x since stage 6 took startX; it must exceed 0.6 blocks.
                    double push = ascend.field_70165_t - startX;
                    // Passes only with exactly one hit and health below 20.
                    check("Treffer", enemy.actions.hits == 1 && ascend.func_110143_aJ() < 20.0f,
                            "Treffer " + enemy.actions.hits + ", Leben " + fmt(ascend.func_110143_aJ()));
                    check("Rückstoß", push > 0.6, fmt(push) + " Bl. weggestoßen (ohne Übernahme: 0)");
                    // Health is refilled so stage 8 measures the fall damage from a full 20.
                    ascend.func_70606_j(20.0f); // Leben auffuellen
                    startY = ascend.field_70163_u;
                    // startY keeps the ground height from before the lift; stages 8 and 9 measure
                    // from it.
                    ascend.func_70634_a(ascend.field_70165_t, ascend.field_70163_u + 10.0, ascend.field_70161_v);
                    ascend.field_70143_R = 0.0f; // Fallstrecke zuruecksetzen
                });
                return 50;
            }
            case 8: { // Fallschaden pruefen, dann schleichend von einer Saeule laufen
                server(mc, () -> {
                    // Health must end strictly between 0 and 15. The expected 13 is 20 minus 7 for
                    // a ten-block drop.
                    check("Fallschaden", ascend.func_110143_aJ() < 15.0f && ascend.func_110143_aJ() > 0.0f,
                            "Leben nach 10 Blöcken: " + fmt(ascend.func_110143_aJ())
                                    + " (erwartet 13)");
                    ascend.func_70606_j(20.0f);
                    BlockPos below = new BlockPos(ascend.field_70165_t + 3.0, startY,
                            ascend.field_70161_v);
                    // The stones fill startY..startY+2, so the top of the column lies 3 above the
                    // ground and the bot is placed on it at the block centre.
                    for (int i = 0; i < 3; i++) { // Saeule aus drei Bloecken
                        world(mc).func_175656_a(below.func_177981_b(i), Blocks.field_150348_b.func_176223_P());
                    }
                    ascend.func_70634_a(below.func_177958_n() + 0.5, startY + 3.0, below.func_177952_p() + 0.5);
                    ascend.actions.look(-90.0f, 0.0f);
                    ascend.actions.sneak = true; // an der Kante schleichen
                    ascend.actions.forward = 1.0f;
                });
                return 50;
            }
            case 9: { // an der Kante gehalten?
                server(mc, () -> {
                    // Passes only if the bot is still more than 2.9 above the ground, that is, on
                    // top of the column.
                    check("Schleichen an der Kante", ascend.field_70163_u > startY + 2.9,
                            "Höhe " + fmt(ascend.field_70163_u - startY) + " über Boden (oben = 3)");
                    ascend.actions.stopAll();
                    // sechs Bloecke zurueck auf den Boden, mittig im Block
                    ascend.func_70634_a(Math.floor(ascend.field_70165_t) + 0.5 - 6.0, startY, ascend.field_70161_v);
                    ascend.func_70062_b(0, new ItemStack(Blocks.field_150325_L, 64));
                    // Yaw -90 with pitch 60 aims forward and down at the floor for the USE action.
                    ascend.actions.look(-90.0f, 60.0f);
                    ascend.actions.once(ActionPack.Type.USE); // Wolle setzen
                });
                return 10;
            }
            case 10: // Block gesetzt?
                // Passes only if exactly one block was placed.
                server(mc, () -> check("Block setzen", ascend.actions.placed == 1,
                        "gesetzt: " + ascend.actions.placed));
                return 10;
            case 11: { // im Client sichtbar und in der Spielerliste? Kamera auf den Bot richten, Foto
                StringBuilder seen = new StringBuilder();
                EntityPlayer near = null;
                // Collects every player in the client world except the local one. near ends up as
                // the last one listed, not the closest.
                for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
                    if (p != mc.field_71439_g) {
                        seen.append(p.func_70005_c_()).append(String
                                .format(java.util.Locale.ROOT, "(%.1f m) ", p.func_70032_d(mc.field_71439_g)));
                        near = p;
                    }
                }
                // Needs another player in the client world and an entry named "AscendBot" returned
                // by func_175104_a.
                check("Im Client sichtbar", near != null
                                && mc.func_147114_u().func_175104_a("AscendBot") != null,
                        seen.length() == 0 ? "keine" : seen.toString().trim());
                if (near != null) { // Client auf den Bot richten
                    double dx = near.field_70165_t - mc.field_71439_g.field_70165_t;
                    double dz = near.field_70161_v - mc.field_71439_g.field_70161_v;
                    // Yaw is atan2(dz, dx) in degrees minus 90. Example: a bot straight along +z
                    // (dx 0, dz 5) gives 90 - 90 = 0.
                    mc.field_71439_g.field_70177_z = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                    mc.field_71439_g.field_70125_A = 8.0f;
                }
                shot = "fakeplayer";
                return 10;
            }
            default:
                // Any stage number above 11 removes the fake players on the server and logs
                // passed/total.
                server(mc, FakePlayers::removeAll);
                BwLog.LOG.info("FAKEPLAYER BILANZ " + passed + "/" + total + " OK");
                return -1;
        }
    }
}
