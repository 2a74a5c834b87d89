/*
 * Runs a scripted self-check of the lesson screen and lesson completion, one step per call. The
 * caller passes step number g and gets back the wait before the next step, or -1 at the end. The
 * steps open AkademieScreen, set shot to labels, complete one lesson and then all of them, and log
 * OK or FEHLER. The completions are saved like real ones.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import net.minecraft.client.Minecraft;

/** Selbsttest der Akademie: eine Lektion abhaken, alle abhaken, den Titel
 * erleben. Jeder Schritt gibt die Wartezeit bis zum nächsten zurück, -1 am Ende. */
public final class AkademieTest {
    private AkademieTest() {}

    public static String shot;

    public static int step(Minecraft mc, int g) {
        // Does nothing and returns 20 while mc.field_71439_g is null, so the same step can be
        // asked for again.
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0:
                mc.func_147108_a(new de.dranetor.client.gui.AkademieScreen(null));
                return 20;
            case 1:
                shot = "akademie_liste"; return 5;
            case 2: { // eine Lektion
                Akademie.complete("bett");
                // Holds only if no other id was stored before this step, since doneCount must be
                // exactly 1.
                boolean okOne = Akademie.isDone("bett") && Akademie.doneCount() == 1
                        && !Akademie.allDone();
                BwLog.LOG.info("Akademie-Test eine Lektion: " + (okOne ? "OK" : "FEHLER"));
                mc.func_147108_a(new de.dranetor.client.gui.AkademieScreen(null));
                return 15;
            }
            case 3:
                shot = "akademie_fortschritt"; return 5;
            case 4: { // alle abhaken
                // Lessons already done are skipped by complete(), so only the remaining ones count
                // and announce.
                for (Akademie.Lesson l : Akademie.lessons()) Akademie.complete(l.id);
                boolean okAll = Akademie.allDone()
                        && Akademie.doneCount() == Akademie.lessons().size();
                BwLog.LOG.info("Akademie-Test alle Lektionen / Absolvent: "
                        + (okAll ? "OK" : "FEHLER"));
                mc.func_147108_a(new de.dranetor.client.gui.AkademieScreen(null));
                return 15;
            }
            case 5:
                shot = "akademie_absolvent"; return 5;
            case 6:
                mc.func_147108_a(null);
                return -1;
            default: return -1;
        }
    }
}
