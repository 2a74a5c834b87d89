/*
 * Checks /ascend from chat with no Ascend server. Help must list the version subcommand, and /as
 * must answer like /ascend. wer without a name must answer with its usage, and rang and profil
 * must answer with the Ascend prefix. Each special-rank subcommand must get exactly one refusal
 * line in either language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;

import org.junit.jupiter.api.Test;

/** /ascend (alias /as): help, version, own rank and profile link without the Ascend server; rank-only commands are refused. */
class StaffCommandsTest {
    @Test
    void everyoneGetsHelpVersionRankAndProfile() {
        List<String> help = Console.chat("/ascend");
        assertTrue(help.stream().anyMatch(l -> l.startsWith(" /ascend version")), help.toString());
        // The prefix contains a fixed version number, so this assertion must change whenever the
        // client's version does.
        assertTrue(Console.chat("/as version").get(0).startsWith("» [Ascend] 9.47.319 · "));
        assertEquals(List.of("» [Ascend] /ascend wer <Spieler>"), Console.chat("/ascend wer"));
        assertTrue(Console.chat("/ascend rang").get(0).startsWith("» [Ascend] "));
        assertTrue(Console.chat("/ascend profil").get(0).startsWith("» [Ascend] "));
    }

    @Test
    void commandsOfASpecialRankAreRefusedWithoutIt() {
        // The bug subcommand is given extra words, to show that arguments do not get past the rank
        // check.
        for (String sub : List.of("bug it crashed", "beta", "online", "creator")) {
            List<String> chat = Console.chat("/ascend " + sub);
            assertEquals(1, chat.size(), sub);
            assertTrue(chat.get(0).contains("Sonder-Rang") || chat.get(0).contains("special rank"), chat.toString());
        }
    }
}
