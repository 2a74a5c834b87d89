/*
 * Runs a scripted check of the "winterzauber2026" event in steps, using GameEvents.debugNow to pin
 * the clock to chosen times. The caller passes an increasing progress counter to step and waits
 * the returned amount before the next call. Step 0 does all the logic checks at once (points,
 * rounds, honour task, level, doors) and writes each result to BwLog. The later even steps open
 * one event view each, and the odd steps after them put a picture name into shot. Any progress
 * past 15 resets debugNow to 0, clears the screen and returns -1.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyScreen;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.AdventScreen;
import de.dranetor.client.gui.EventCalendarScreen;
import de.dranetor.client.gui.GameEventScreen;
import de.dranetor.client.gui.HubScreen;
import de.dranetor.client.gui.menu.ModMenu;

import net.minecraft.client.Minecraft;

/**
 * Spielt das Winterzauber-Event mit festgelegten Zeitpunkten
 * (`GameEvents.debugNow`) durch, schreibt die Ergebnisse ins Log und
 * nimmt Bilder der Event-Ansichten auf.
 */
public final class EventTest {
    private EventTest() {
    }

    /**
     * Holds the picture name set by the latest odd step; nothing in this class sets it back to
     * null.
     */
    public static String shot;

    /**
     * Turns ISO text into the long time value that step writes into GameEvents.debugNow; the
     * default case writes 0 back into that field.
     */
    private static long at(String iso) {
        return GameEvents.time(iso);
    }

    /** Liefert die Wartezeit bis zum nächsten Schritt. -1 beendet. */
    public static int step(Minecraft mc, int progress) {
        // Looked up on every call, although only step 0 and step 2 use it.
        GameEvents.Def wz = GameEvents.byId("winterzauber2026");

        switch (progress) {
            case 0:
                BwLog.LOG.info("EVENT Dateien: " + GameEvents.all().size()
                        + ", Gruselwoche läuft (echte Zeit): " + Halloween.active()
                        + ", Kalender-Eintrag läuft: "
                        + GameEvents.running(GameEvents.byId("gruselwoche2026"))
                        + ", current = " + (GameEvents.current() == null ? "-"
                                : GameEvents.current().id));
                // 14.12.
                GameEvents.debugNow = at("2026-12-14T12:00");
                // Logs current and next at a fixed time before the tested days, before any points
                // are changed.
                BwLog.LOG.info("EVENT 14.12.: current = " + (GameEvents.current() == null
                        ? "-" : GameEvents.current().id)
                        + ", next = " + (GameEvents.next() == null ? "-" : GameEvents.next().id));
                // 15.12.: Punkte zurücksetzen, sieben Runden simulieren
                GameEvents.debugNow = at("2026-12-15T10:00");
                // Sets the points to 0 so that the seven rounds below start from a known total.
                GameEvents.debugSet(wz.id, 0);
                StringBuilder days = new StringBuilder(
                        "EVENT Tag 1 (" + GameEvents.task(wz).name() + "): ");
                // The first argument alternates by i: i = 0, 2, 4, 6 pass true and i = 1, 3, 5
                // pass false, so four rounds use true and three use false.
                for (int i = 0; i < 7; i++) {
                    days.append(GameEvents.debugRound(i % 2 == 0, 1, 2, false)).append(" | ");
                }
                BwLog.LOG.info(days.toString());
                // 16.12.: eine Runde im Simulator
                GameEvents.debugNow = at("2026-12-16T10:00");
                BwLog.LOG.info("EVENT Tag 2 Simulator: "
                        + GameEvents.debugRound(true, 2, 1, true)
                        + " (Aufgabe " + GameEvents.task(wz).name() + ")");
                // 17.12.: Ehrensache bestätigen
                GameEvents.debugNow = at("2026-12-17T10:00");
                GameEvents.confirmHonor(wz);
                BwLog.LOG.info("EVENT Tag 3 Ehrensache: " + GameEvents.points(wz)
                        + " Punkte, erledigt " + GameEvents.taskDone(wz));
                // 20.12.: Stufe, Mütze, Titel, Abzeichen
                GameEvents.debugNow = at("2026-12-20T15:00");
                // Setting 30 points lets one log line check the level, the hat grant, the title
                // and the badge field together.
                GameEvents.debugSet(wz.id, 30);
                BwLog.LOG.info("EVENT Stufe " + GameEvents.level(wz)
                        + ", Mütze " + AscyState.owns("wintermuetze")
                        + ", Titel " + GameEvents.title(wz)
                        + ", Abzeichen-Feld \"" + GameEvents.participated() + "\"");
                // Opens only the doors whose day field is below 4; the others stay closed for the
                // check below.
                for (GameEvents.Door d : wz.doors) {
                    if (d.day < 4) {
                        GameEvents.openDoor(wz, d);
                    }
                }
                // get(9) is the tenth door in the list, so wz.doors needs at least ten entries.
                BwLog.LOG.info("EVENT Türchen 10 (24.12.) jetzt offen? "
                        + GameEvents.doorOpenable(wz, wz.doors.get(9)));
                // The wait of 30 gives the screen time to appear before step 1 names the picture.
                mc.func_147108_a(new GameEventScreen(null, wz));
                return 30;
            case 1:
                shot = "event_seite";
                return 5;
            case 2:
                mc.func_147108_a(new AdventScreen(null, wz));
                return 30;
            case 3:
                shot = "event_advent";
                return 5;
            case 4:
                mc.func_147108_a(new EventCalendarScreen(null));
                return 30;
            case 5:
                shot = "event_kalender";
                return 5;
            case 6:
                mc.func_147108_a(ModMenu.debug("start", 0, null, null));
                // The debug mouse position is set only after the menu screen has been handed to
                // mc.
                ModMenu.debugMx = 5;
                ModMenu.debugMy = 5;
                return 40;
            case 7:
                shot = "event_menue";
                return 5;
            case 8: // Mütze freischalten, dann die Ascy-Ansicht
                // The hat is granted before AscyScreen is created, so the screen is built with the
                // hat already owned.
                AscyState.grant("wintermuetze");
                mc.func_147108_a(new AscyScreen(null));
                return 40;
            case 9:
                shot = "event_ascy";
                return 5;
            case 10: // 31.12. 23:58:30
                // The clock is set shortly before the turn of the year and the start menu opened,
                // so the picture at step 11 shows the countdown.
                GameEvents.debugNow = at("2026-12-31T23:58:30");
                mc.func_147108_a(ModMenu.debug("start", 0, null, null));
                return 40;
            case 11:
                shot = "event_countdown";
                return 5;
            case 12: // kurz nach Mitternacht
                // Only the clock moves here; the start menu from step 10 stays open, and the
                // longer wait of 60 gives the screen time to change.
                GameEvents.debugNow = at("2027-01-01T00:00:40");
                return 60;
            case 13:
                shot = "event_feuerwerk";
                return 5;
            case 14:
                mc.func_147108_a(new HubScreen(null));
                return 40;
            case 15:
                shot = "event_hub";
                return 5;
            default:
                // Reached for every progress above 15: debugNow goes back to 0, mc.func_147108_a
                // gets null, and -1 ends the run.
                GameEvents.debugNow = 0;
                mc.func_147108_a(null);
                return -1;
        }
    }
}
