/*
 * Turns the word filter on with the second language forced and feeds chat lines through the
 * console. A listed word standing alone hides the line's message behind a placeholder and keeps
 * the sender, while the same letters inside a word pass. With the placeholder off, such a line
 * vanishes entirely.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class WordFilterTest {
    @Test
    void hidesChatLinesWithListedWords() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("wordfilter").setEnabled(true);
        try {
            // A listed word standing alone is replaced, the sender kept; inside a word it stays.
            assertEquals(List.of("§8Steve: [ausgeblendet]", "Alex: what a breeze"),
                    ConsoleRun.run("receive Steve: gg EZ", "receive Alex: what a breeze"));
            WordFilter.PLACEHOLDER.set(false);
            // Without the placeholder, the console run returns no line at all.
            assertEquals(List.of(), ConsoleRun.run("receive Steve: trash team"));
        } finally {
            // Restores the placeholder, the module and the language for later tests.
            WordFilter.PLACEHOLDER.set(true);
            ModuleManager.byId("wordfilter").setEnabled(false);
            Lang.force(null);
        }
    }
}
