/*
 * Checks the German sniperwarn message with GAMES set to 2. The helper game joins localhost, fills
 * the tab list, shows the Bed Wars sidebar for 200 ticks, and returns only chat lines containing
 * "Sniper". Alex seen in two games in a row triggers the warning in the second game, and the first
 * game alone gives nothing. GAMES, the module and the language are put back in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class SniperWarnTest {
    @Test
    void warnsOfAPlayerInEveryOneOfTheLastGames() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("sniperwarn").setEnabled(true);
        SniperWarn.GAMES.set(2.0);
        try {
            assertEquals(List.of(), game("Alex", "Steve"));
            assertEquals(List.of("§8» §d§l◉ Möglicher Stream-Sniper: §fAlex §7war in deinen letzten 2 Runden"), game("Alex", "Notch"));
        } finally {
            SniperWarn.GAMES.set(3.0);
            ModuleManager.byId("sniperwarn").setEnabled(false);
            Lang.force(null);
        }
    }

    /** A Bed Wars game with these players in the tab list, 10 s long; the warnings the chat showed. */
    private static List<String> game(String... players) {
        ConsoleRun.run("join localhost");
        ConsoleRun.tab(players);
        ConsoleRun.sidebar(ConsoleRun.BEDWARS);
        List<String> shown = ConsoleRun.run("tick 200").stream().filter(line -> line.contains("Sniper")).toList();
        // Clearing the sidebar after the ticks lets the next call count as a separate game.
        ConsoleRun.sidebar("");
        return shown;
    }
}
