package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.CommunityGoalScreen;

import net.minecraft.client.Minecraft;

/** Automatische Abnahme des Wochenziels: simuliert die Zustände offen,
 *  erreicht ohne Beteiligung und erreicht mit Beteiligung, prüft Hub-Zeile
 *  und Abzeichen und öffnet den Ziel-Bildschirm für Screenshots. */
public final class CommunityGoalTest {

    private CommunityGoalTest() { }

    /**
     * Screenshot name. It is set one step after a screen opens, so the screen has had 10 ticks to
     * draw.
     */
    public static String shot;

    /** @return Pausen (Ticks) bis zum nächsten Schritt, -1 für Ende. */
    public static int step(final Minecraft mc, final int g) {
        // Without a player, wait 20 ticks.
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0: // unfertig: Fortschritt, kein Abzeichen
                // debugApply also sets debugForce, so no real fetch overwrites the simulated goals
                // that follow.
                CommunityGoal.debugApply("weeklytest1", "beds", 10000, 6400, false);
                if (CommunityGoal.reached())
                    BwLog.LOG.info("Wochenziel-Test: FEHLER, bei 6400/10000 gilt das Ziel schon als erreicht");
                // The hub line must hold no time-pressure words in either language.
                if (CommunityGoal.hubLine().contains("Stunden") || CommunityGoal.hubLine().contains("Noch")
                        || CommunityGoal.hubLine().contains("hours"))
                    BwLog.LOG.info("Wochenziel-Test: FEHLER, Zeitdruck-Sprache in der Hub-Zeile: "
                            + CommunityGoal.hubLine());
                return 5;
            case 1: // Ziel-Bildschirm offen (noch nicht erreicht)
                mc.func_147108_a(new CommunityGoalScreen(null));
                return 10;
            case 2:
                shot = "communityziel_offen"; return 5;
            case 3: // erreicht, aber nicht beteiligt ⇒ kein Abzeichen
                mc.func_147108_a(null);
                // Each case uses its own goal id, so the lastCredited of one case cannot block the
                // next.
                CommunityGoal.debugApply("weeklytest2", "wins", 500, 500, false);
                if (Career.has("communityziel"))
                    BwLog.LOG.info("Wochenziel-Test: FEHLER, Abzeichen schon vergeben, obwohl 'eligible' false war");
                return 5;
            case 4: // erreicht + beteiligt ⇒ Abzeichen "communityziel"
                CommunityGoal.debugApply("weeklytest3", "wins", 500, 520, true);
                if (!Career.has("communityziel"))
                    BwLog.LOG.info("Wochenziel-Test: FEHLER, Abzeichen 'communityziel' nach Erreichen+Teilnahme nicht vergeben");
                if (!CommunityGoal.helpedOnce())
                    BwLog.LOG.info("Wochenziel-Test: FEHLER, helpedOnce() liefert false nach erfolgreicher Teilnahme");
                return 5;
            case 5: // danach: Bildschirm zeigt "erreicht"
                // Same id as the previous case with a higher total. lastCredited already matches,
                // so no second grant or toast follows.
                CommunityGoal.debugApply("weeklytest3", "wins", 500, 540, true);
                mc.func_147108_a(new CommunityGoalScreen(null));
                return 10;
            case 6:
                shot = "communityziel_erreicht"; return 5;
            case 7:
                mc.func_147108_a(null);
                return -1;
            default:
                return -1;
        }
    }
}
