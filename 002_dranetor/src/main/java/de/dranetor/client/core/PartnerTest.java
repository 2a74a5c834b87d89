/*
 * Scripted self-test of the training partner: the caller passes step index g and gets an int back,
 * with -1 once the steps run out. Steps 0–2 fight the beginner bot and store its mean view error.
 * Steps 3–5 repeat this against the hacker bot and log OK only if the hacker's error is under half
 * the beginner's. Steps 6–8 open the module menu, set a screenshot name and close the screen. Each
 * setup step resets loops, which fight() advances on every call, and the two accuracies are kept
 * in static fields between steps.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.general.TrainingPartner;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.PartnerBrain;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;

/** Selbsttest des Trainingspartners: lässt einen Anfänger und einen Hacker gegen dich kämpfen und prüft,
 * ob der Hacker genauer zielt als der Anfänger. */
final class PartnerTest {
    /**
     * Name left for other package code; it is set in step 7 and at the hacker fight's fifteenth
     * loop, and nothing here clears it.
     */
    static String shot;
    /**
     * Calls to fight() since the current bot was started; it drives the strafe pattern and the
     * return value.
     */
    private static int loops;
    private static double accBeginner;
    private static double accHacker;

    private PartnerTest() {
    }

    private static void info(String message) {
        BwLog.LOG.info("PARTNER " + message);
    }

    static int step(Minecraft mc, int g) {
        switch (g) {
            case 0 -> {
                // Without a player or an integrated server, the bot is not set up and 20 is
                // returned.
                if (mc.field_71439_g == null || mc.func_71401_C() == null) return 20;
                TrainingPartner.debugSetup("Anfänger");
                TrainingPartner.start();
                loops = 0;
                return 60;
            }
            case 1 -> {
                return fight(mc, 0);
            }
            case 2 -> {
                accBeginner = accuracy();
                info("Anfänger: " + TrainingPartner.debugScore() + String.format(Locale.ROOT,
                        ", Blick im Schnitt %.1f° neben dir", accBeginner));
                TrainingPartner.stop();
                return 40;
            }
            case 3 -> {
                TrainingPartner.debugSetup("Hacker");
                TrainingPartner.start();
                loops = 0;
                return 60;
            }
            case 4 -> {
                return fight(mc, 1);
            }
            case 5 -> {
                accHacker = accuracy();
                info("Hacker: " + TrainingPartner.debugScore() + String.format(Locale.ROOT,
                        ", Blick im Schnitt %.1f° neben dir", accHacker));
                // Der Hacker muss mindestens doppelt so genau zielen wie der Anfänger
                boolean ok = accHacker < accBeginner * 0.5;
                // With a beginner error of 12°, the hacker needs less than 6°. If neither bot
                // produced samples, both values are 99, so 99 < 49.5 fails and FEHLER is logged.
                info((ok ? "OK" : "FEHLER") + String.format(Locale.ROOT, " Hacker zielt genauer: %.1f° gegen %.1f°",
                        accHacker, accBeginner));
                // Releases both strafe keys that fight() left pressed; otherwise the avatar keeps
                // walking after the test.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74370_x.func_151463_i(), false);
                KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
                TrainingPartner.stop();
                return 40;
            }
            case 6 -> {
                mc.func_147108_a(ModMenu.forModuleFrom("trainingspartner", null));
                return 30;
            }
            case 7 -> {
                shot = "partner_menue";
                return 10;
            }
            case 8 -> {
                mc.func_147108_a(null);
                return 5;
            }
            default -> {
                return -1;
            }
        }
    }

    /** Mittlere Blickabweichung des Bots in Grad, 99 ohne Messwerte. */
    private static double accuracy() {
        FakePlayer bot = TrainingPartner.debugBot();
        PartnerBrain b = bot == null ? null : (PartnerBrain) bot.brain;
        // Returns 99 when there is no bot, no brain or no sample, which also avoids dividing by
        // zero.
        return b != null && b.debugErrN != 0 ? b.debugErrSum / b.debugErrN : 99.0;
    }

    /** Dreht deinen Avatar auf den Bot, schlägt in Reichweite zu und läuft dabei seitlich hin und her. */
    private static int fight(Minecraft mc, int dificulty) {
        FakePlayer bot = TrainingPartner.debugBot();
        // The bot is looked up by entity ID in the client world, so null means the client doesn't
        // see it; the first loop logs that case as FEHLER.
        Entity target = bot == null ? null : mc.field_71441_e.func_73045_a(bot.func_145782_y());
        if (target != null) {
            double dx = target.field_70165_t - mc.field_71439_g.field_70165_t;
            double dz = target.field_70161_v - mc.field_71439_g.field_70161_v;
            // Yaw is atan2 minus 90°: a bot straight along +Z (dx 0, dz 1) gives 90 − 90 = 0.
            // Pitch is fixed at 5.
            mc.field_71439_g.field_70177_z = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            mc.field_71439_g.field_70125_A = 5;
            // The avatar swings and attacks only when the bot is closer than 3 blocks; otherwise
            // it just turns and strafes.
            if (mc.field_71439_g.func_70032_d(target) < 3) {
                mc.field_71439_g.func_71038_i();
                mc.field_71442_b.func_78764_a(mc.field_71439_g, target);
            }
        }
        // Abwechselnd je zwei Durchläufe nach links und nach rechts laufen
        boolean strafe = loops / 2 % 2 == 0;
        // loops 0–1 press this key, 2–3 the other one and 4–5 this one again, so each call holds
        // exactly one of the two.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74370_x.func_151463_i(), strafe);
        KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), !strafe);
        if (loops == 0) info((target != null ? "OK" : "FEHLER") + " Bot im Client sichtbar ("
                + (dificulty == 0 ? "Anfänger" : "Hacker") + ")");
        loops++;
        if (loops == 15 && dificulty == 1) shot = "partner_kampf";
        // loops is incremented before this check, so calls 1 to 29 return -10 and the thirtieth
        // and later calls return 10.
        return loops < 30 ? -10 : 10;
    }
}
