/*
 * Daily goals, achievements and personal bests react to rounds that round history saves. With only
 * a finals goal, set to today's finals plus 4, three rounds of one final each bring it to one
 * short. A fourth round then reaches the goal, unlocks the finals achievement and sets a new best.
 * The chat lines of those rounds are collected and checked for all three notices, and the goals
 * header must turn to completed. The settings go to fixed defaults and the four modules off in a
 * finally block.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Daily goals, round achievements and personal bests, which all read the saved round history. */
class RoundGoalsTest {
    /**
     * These four are switched on and off together.
     */
    private static final String[] MODULES = {"roundhistory", "dailygoals", "achievements", "personalbests"};

    @Test
    void finishedRoundsCountTowardsGoalsAchievementsAndBests() {
        TestGame.get();
        Lang.force(false);
        for (String id : MODULES) ModuleManager.byId(id).setEnabled(true);
        // Only a goal for finals.
        DailyGoals.WINS.set(0.0);
        DailyGoals.BEDS.set(0.0);
        // Index 1 holds the finals already counted today. Example: today 2 gives a goal of 6, the
        // line reads 5/6 after three rounds, and the fourth round reaches 6.
        int today = DailyGoals.today()[1];
        DailyGoals.FINALS.set(today + 4.0);
        TextHud goals = (TextHud) ModuleManager.byId("dailygoals").hudElements().get(0);
        try {
            // The watchers note what the history already holds.
            ConsoleRun.run("tick 40");
            List<String> shown = new ArrayList<>();
            // Three rounds with one final each leave the goal one short.
            for (int i = 0; i < 3; i++) shown.addAll(round(1));
            assertTrue(goals.lines(false).get(1).startsWith("§7Finals §f" + (today + 3) + "/" + (today + 4) + " "), String.join("\n", goals.lines(false)));
            // The most finals in any round so far (other rounds of this game included), then one more.
            int best = RoundHistory.history().stream().mapToInt(o -> NewHelp.i(o, "f")).max().orElse(1);
            // Worked example: on an empty history best is 1, so the round has 3 finals and the
            // line reads "3 (vorher 1)". With a best of 5 it has 6 finals.
            shown.addAll(round(Math.max(3, best + 1)));
            assertTrue(shown.contains("§8» §6§l★ Tagesziel geschafft: §f" + (today + 4) + " Final Kills!"), String.join("\n", shown));
            // Only the start is checked, since the rest of the achievement line is not fixed here.
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("§8» §6§l✦ Erfolg freigeschaltet: §e§lFinal-Jäger")), String.join("\n", shown));
            assertTrue(shown.contains("§8» §e§l♛ Neuer Bestwert §7– Finals in einer Runde: §f" + Math.max(3, best + 1) + " §7(vorher " + best + ")"),
                    String.join("\n", shown));
            assertEquals("§g§lTagesziele geschafft!", goals.lines(false).get(0));
        } finally {
            // Sets 3, 3 and 10 rather than the values in place before the test.
            DailyGoals.WINS.set(3.0);
            DailyGoals.BEDS.set(3.0);
            DailyGoals.FINALS.set(10.0);
            for (String id : MODULES) ModuleManager.byId(id).setEnabled(false);
            Lang.force(null);
        }
    }

    /** A Bed Wars round in which you make this many final kills; what the chat showed up to 2 s after its end. */
    private static List<String> round(int finals) {
        ConsoleRun.roundStart();
        // The victims alternate between Alex and Steve.
        for (int i = 0; i < finals; i++) ConsoleRun.run("receive " + (i % 2 == 0 ? "Alex" : "Steve") + " was killed by Player. FINAL KILL!");
        // roundEnd returns the chat lines shown after the round's end.
        return ConsoleRun.roundEnd();
    }
}
