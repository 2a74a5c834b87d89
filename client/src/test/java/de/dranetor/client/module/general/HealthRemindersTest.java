/*
 * Checks the eye-break and drink reminder modules by setting the active play time their Reminder
 * has counted, then running a tick through ConsoleRun and comparing the chat lines it prints. The
 * helper played reaches the private timer field and Reminder.activeMs by reflection, so the tests
 * need not wait in real time.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Eye breaks and drink reminders after a stretch of active play time. */
class HealthRemindersTest {
    @Test
    void eyeBreakWaitsForTheEndOfTheRoundThenReminds() throws Exception {
        TestGame.get();
        Lang.force(false);
        Module eyes = ModuleManager.byId("eyebreak");
        eyes.setEnabled(true);
        try {
            // With a round under way the eye break is held back, so 20 minutes alone print nothing
            // on the next tick.
            ConsoleRun.roundStart();
            played(eyes, 20);
            assertEquals(List.of(), ConsoleRun.run("tick"));
            // The round is over (the sidebar goes).
            ConsoleRun.sidebar("");
            List<String> played = ConsoleRun.sounds(() -> assertEquals(List.of("§8» §b§l◉ Augen-Pause: §fSchau 20 Sekunden auf etwas weit Entferntes und blinzle ein paar Mal."),
                    ConsoleRun.run("tick")));
            // Besides the chat line the reminder plays the harp note once.
            assertEquals(List.of("note.harp"), played);
        } finally {
            eyes.setEnabled(false);
            Lang.force(null);
        }
    }

    @Test
    void everySecondDrinkReminderIsAStretch() throws Exception {
        TestGame.get();
        Lang.force(false);
        Module drink = ModuleManager.byId("hydrate");
        drink.setEnabled(true);
        try {
            played(drink, 45);
            // After 45 minutes the first reminder is to drink.
            assertEquals(List.of("§8» §3§l◆ Trink-Erinnerung: §fZeit für ein Glas Wasser!"), ConsoleRun.run("tick"));
            played(drink, 45);
            // Another 45 minutes bring the stretch break, so the two alternate.
            assertEquals(List.of("§8» §3§l◆ Bewegungs-Pause: §fKurz aufstehen, Handgelenke und Schultern lockern."), ConsoleRun.run("tick"));
        } finally {
            drink.setEnabled(false);
            Lang.force(null);
        }
    }

    /** The module's reminder has counted this many minutes of active play (the clock moved on). */
    private static void played(Module module, int minutes) throws Exception {
        // Each reminder module keeps its Reminder in a private field named timer; renaming that
        // field breaks this helper.
        Field timer = module.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        Field active = Reminder.class.getDeclaredField("activeMs");
        active.setAccessible(true);
        // The multiplication is done in long because of 60_000L, e.g. 45 minutes give 2,700,000
        // ms.
        active.setLong(timer.get(module), minutes * 60_000L);
    }
}
