/*
 * Runs each FightModes mode and then each ObjectiveFights lesson in turn, driven by a progress
 * counter and the wait that step returns. Every mode or lesson takes four steps: set up the
 * partner and start it, turn the view to the bot and name a picture in shot, wait, then log the
 * state and stop. Until a player and an integrated server exist, step only returns 20. After the
 * last lesson it returns -1.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

/**
 * Startet nacheinander jeden Kampfmodus und jede Lektion mit Trainingsbot,
 * nimmt ein Bild auf und schreibt den Zustand ins Log.
 */
public final class FightTest {
    private FightTest() {
    }

    public static String shot;

    /** Liefert die Wartezeit bis zum nächsten Schritt. -1 beendet. */
    public static int step(Minecraft mc, int progress) {
        // Returns 20 with no other effect.
        if (mc.field_71439_g == null || mc.func_71401_C() == null) {
            return 20; // wartet auf eine Einzelspielerwelt
        }
        FightModes.Mode[] all = FightModes.Mode.values();
        // Four steps per mode: progress 9 gives mode 2, phase 1.
        int mode = progress / 4;
        int phase = progress % 4;
        if (mode >= all.length) {
            // Once all modes are done, the same progress continues as a lesson index, with the
            // same phase.
            return objective(mc, mode - all.length, phase); // dann die Lektionen
        }
        FightModes.Mode kampf = all[mode];

        switch (phase) {
            case 0: // Trainingspartner setzen, dann starten
                TrainingPartner.debugSetup("Stark");
                FightModes.begin(kampf);
                return 30;
            case 1: // Kamera auf den Bot richten
                if (FightModes.debugBot() != null) {
                    // The bot is looked up again through mc.field_71441_e using its func_145782_y
                    // value; if that lookup gives null, the view is not turned.
                    Entity bot = mc.field_71441_e.func_73045_a(FightModes.debugBot().func_145782_y());
                    if (bot != null) {
                        double dx = bot.field_70165_t - mc.field_71439_g.field_70165_t;
                        double dz = bot.field_70161_v - mc.field_71439_g.field_70161_v;
                        // The yaw is atan2(dz, dx) in degrees minus 90: a bot straight along +z
                        // gives 90 - 90 = 0, and the pitch is fixed at 10.
                        mc.field_71439_g.field_70177_z = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                        mc.field_71439_g.field_70125_A = 10F;
                    }
                }
                // The picture name is the lowercased enum constant name with a fixed prefix.
                shot = "kampfmodus_" + kampf.name().toLowerCase();
                return 5;
            case 2:
                return 400;
            default:
                // Logs the mode's name field, which can differ from the enum constant used in the
                // picture name.
                BwLog.LOG.info("KAMPFMODI " + kampf.name + ": " + FightModes.debugState());
                FightModes.stop();
                return 40;
        }
    }

    private static int objective(Minecraft mc, int lesson, int phase) {
        ObjectiveFights.Mode[] all = ObjectiveFights.Mode.values();
        if (lesson >= all.length) {
            // Ends the whole run after the last lesson.
            return -1;
        }
        ObjectiveFights.Mode kampf = all[lesson];
        switch (phase) {
            case 0:
                TrainingPartner.debugSetup("Stark");
                ObjectiveFights.begin(kampf);
                return 30;
            case 1: // immer zum Bot schauen, damit er im Bild ist
                if (ObjectiveFights.debugBot() != null) {
                    Entity bot = mc.field_71441_e.func_73045_a(ObjectiveFights.debugBot().func_145782_y());
                    if (bot != null) {
                        double dx = bot.field_70165_t - mc.field_71439_g.field_70165_t;
                        double dz = bot.field_70161_v - mc.field_71439_g.field_70161_v;
                        mc.field_71439_g.field_70177_z = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                        mc.field_71439_g.field_70125_A = 10F;
                    }
                }
                shot = "kampfmodus_" + kampf.name().toLowerCase();
                return 5;
            case 2: // Ressourcen- und Bettbrücken-Lektion bekommen mehr Zeit
                // The RESOURCE and BEDBRIDGE lessons wait 600 instead of 400.
                return (kampf == ObjectiveFights.Mode.RESOURCE
                        || kampf == ObjectiveFights.Mode.BEDBRIDGE) ? 600 : 400;
            default:
                BwLog.LOG.info("KAMPFMODI " + kampf.name + ": " + ObjectiveFights.debugState());
                ObjectiveFights.stop();
                return 40;
        }
    }
}
