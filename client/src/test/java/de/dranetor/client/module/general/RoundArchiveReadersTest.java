/*
 * Two modules read archived rounds in the background: weekly goals counts the week's rounds, and
 * the stats page shows a map card at round start. Since their HUD lines can lag behind the
 * archive, both tests poll through waited, up to 30 times at 100 ms. Each test switches its module
 * off and frees the language in a finally block.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Weekly goals and the statistics page's map card, which read the archived rounds. */
class RoundArchiveReadersTest {
    @Test
    void weeklyGoalsCountTheArchivedRoundsOfTheWeek() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("weeklygoals").setEnabled(true);
        TextHud hud = (TextHud) ModuleManager.byId("weeklygoals").hudElements().get(0);
        try {
            // The archive's own count: the HUD sums in the background, so its first lines may not count them yet.
            int rounds = RoundArchive.list().size();
            ConsoleRun.archivedRound("Alex was killed by Player. FINAL KILL!");
            List<String> lines = hud.lines(false);
            // Stops as soon as the count reaches one more than before, or after about 3 s of
            // polling.
            for (int i = 0; i < 30 && rounds(lines) != rounds + 1; i++) lines = waited(hud);
            assertEquals(rounds + 1, rounds(lines), String.join("\n", lines));
        } finally {
            ModuleManager.byId("weeklygoals").setEnabled(false);
            Lang.force(null);
        }
    }

    @Test
    void mapCardShowsYourRecordOnTheMapAtRoundStart() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("statspage").setEnabled(true);
        TextHud card = (TextHud) ModuleManager.byId("statspage").hudElements().get(0);
        try {
            ConsoleRun.archivedRound();
            // The card appears only after round start; 45 ticks give it time.
            ConsoleRun.roundStart();
            ConsoleRun.run("tick 45");
            List<String> lines = card.lines(false);
            // The card's lines stay empty until the background reading has finished.
            for (int i = 0; i < 30 && lines.isEmpty(); i++) lines = waited(card);
            // The first line is the round's map name in bold.
            assertEquals("§lLighthouse", lines.get(0), String.join("\n", lines));
            assertTrue(card.shouldRender());
        } finally {
            // Ends the round even if an assertion fails, so the next test does not start inside
            // one.
            ConsoleRun.roundEnd();
            ModuleManager.byId("statspage").setEnabled(false);
            Lang.force(null);
        }
    }

    /** The rounds the weekly goals count so far ("Runden n/30"). */
    private static int rounds(List<String> lines) {
        // With no such line the count is read as 0. Worked example: "§7Runden §f3§8/30" skips the
        // 11 characters of "§7Runden §f" and reads up to "§8", giving 3.
        String line = lines.stream().filter(l -> l.startsWith("§7Runden §f")).findFirst().orElse("§7Runden §f0§8");
        return Integer.parseInt(line.substring(11, line.indexOf("§8")));
    }

    /** The lines again after the background reading had a moment. */
    private static List<String> waited(TextHud hud) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns the lines without waiting.
            Thread.currentThread().interrupt();
        }
        return hud.lines(false);
    }
}
