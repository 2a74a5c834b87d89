/*
 * Checks the /ki and /ueben answers when there is no lobby rating, no round history and no known
 * map. The language is not forced, so the answers are accepted in German or English. /ai is used
 * as an alias of /ki.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;

import org.junit.jupiter.api.Test;

/** /ki (alias /ai) and /ueben: the coach's answers without a lobby rating, round history or a known map. */
class AiToolsTest {
    @Test
    void kiAnswersHelpAndWhatItLacks() {
        // Rejoining localhost first leaves no lobby data for the command to use.
        Console.run("join localhost", "tick");
        List<String> help = Console.chat("/ki");
        // The help text has exactly seven lines, and its first line names the command.
        assertEquals(7, help.size(), help.toString());
        assertTrue(help.get(0).startsWith("/ki – "), help.toString());
        List<String> lobby = Console.chat("/ai lobby");
        assertTrue(lobby.get(0).startsWith("Keine Lobby-Daten") || lobby.get(0).startsWith("No lobby data"), lobby.toString());
    }

    @Test
    void uebenWithoutARoundOnAKnownMapSaysSo() {
        List<String> chat = Console.chat("/ueben");
        assertTrue(chat.get(0).equals("Keine Runde auf einer Map, die der Simulator kennt.")
                || chat.get(0).equals("No round on a map the simulator knows."), chat.toString());
    }
}
