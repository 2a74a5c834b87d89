/*
 * The first test enables the round summary and the round report, keeping their earlier states to
 * restore afterwards. It plays a scripted round with three teams and a sidebar, and checks the
 * summary HUD's live kills, beds and deaths. It then leaves the round and waits, checking that the
 * report posts exactly one round line. The second test unticks two report checkboxes and checks
 * RoundReport.show per line kind, before and after resetting them.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;

import org.junit.jupiter.api.Test;

/** Runden-Bilanz (roundsummary) with the round report (rundenbericht) that collects it after the round. */
class RoundSummaryTest {
    @Test
    void theRoundIsCountedLiveAndReportedOnceAfterTheRound() throws InterruptedException {
        Module summary = Console.module("roundsummary"), report = Console.module("rundenbericht");
        // Both states are put back as found, not simply switched off.
        boolean summaryOn = summary.isEnabled(), reportOn = report.isEnabled();
        summary.setEnabled(true);
        report.setEnabled(true);
        try {
            playAndEnd(summary);
        } finally {
            summary.setEnabled(summaryOn);
            report.setEnabled(reportOn);
        }
    }

    private static void playAndEnd(Module summary) throws InterruptedException {
        // Bob and Alice join with the player, so the team prefixes below can name them.
        Console.run("join localhost Bob Alice", "tick");
        Console.team("§cR ", "Player");
        Console.team("§9B ", "Bob");
        Console.team("§aG ", "Alice");
        // The sidebar lines are separated by "|"; this one marks Red as your team and Green with
        // one player.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✗|Green: 1", "tick");
        // Two kills, one of them final, one death and one bed destroyed.
        Console.run("receive Bob was killed by Player. FINAL KILL!", "receive Alice was killed by Player.",
                "receive Player was killed by Alice.", "receive BED DESTRUCTION > Green Bed was destroyed by Player!");
        // strip drops the padding around the HUD's lines before they are compared.
        assertEquals(List.of("Kills 2 (2 final)", "Betten 1", "Tode 1"), Console.hud(summary).stream().map(String::strip).toList());

        // A line while the round is still running must not produce a report line starting with "»
        // ".
        assertTrue(Console.chat("receive 1st Killer - Player - 2").stream().noneMatch(l -> l.startsWith("» ")), "the report waits for the round's end");
        // Rejoining localhost ends the round. The report follows about 2 s later, hence the 2.1 s
        // wait before the tick that collects chat.
        Console.run("join localhost", "tick");
        Thread.sleep(2100);
        List<String> chat = Console.chat("tick");
        List<String> round = chat.stream().filter(l -> l.contains("2 Kills")).toList();
        assertEquals(1, round.size(), chat.toString());
        // The regex accepts German or English words and any duration from 0:00 to 0:09.
        assertTrue(round.get(0).matches(".*0:0\\d\\s+2 Kills\\s+2 Finals\\s+1 (Bett|bed)\\s+1 (Tod|death)\\s+\\(K/D 2\\.0\\).*"), round.get(0));
    }

    @Test
    void theReportsCheckboxesChooseItsLines() {
        Module report = Console.module("rundenbericht");
        Console.setting(report, "other").set(false);
        Console.setting(report, "ranked").set(false);
        try {
            // With both off, the "runde" and "ranked" lines are hidden while "coach" and "xp" stay
            // shown.
            assertTrue(!RoundReport.show.test("runde") && !RoundReport.show.test("ranked"));
            assertTrue(RoundReport.show.test("coach") && RoundReport.show.test("xp"));
        } finally {
            Console.setting(report, "other").reset();
            Console.setting(report, "ranked").reset();
        }
        // Resetting the two settings shows both line kinds again.
        assertTrue(RoundReport.show.test("runde") && RoundReport.show.test("ranked"));
    }
}
