/*
 * Three players in the tab list post chat with star levels 320, 410 and 270 in a Bed Wars waiting
 * lobby. After 40 ticks the lobby module must announce one rating from their average, Schwer at
 * level 2. It must stay silent for the next 40 ticks.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.extra.LobbyRating;

import org.junit.jupiter.api.Test;

class LobbyModuleTest {
    @Test
    void theWaitingLobbyIsRatedFromThePlayersStarsAndAnnouncedOnce() {
        Console.run("join localhost", "tick");
        Console.module("lobby").setEnabled(true);
        String[] names = {"Ann_a", "Ben_b", "Cid_c"};
        // The last digit of each UUID is the loop index, giving the three players distinct ids.
        for (int i = 0; i < names.length; i++) Console.tab(0, UUID.fromString("4f1e2d3c-0b0a-4908-8706-05040302010" + i), names[i]);
        // The stars are read from the chat prefixes: (320 + 410 + 270) / 3 = 333.3, shown as Ø
        // 333✫.
        Console.run("sidebar BED WARS|Players: 4/8|Map: Lighthouse", "receive [320✫] Ann_a: hi", "receive [410✫] Ben_b: hey",
                "receive [270✫] Cid_c: gl");
        try {
            List<String> chat = Console.chat("tick 40");
            assertEquals(List.of("[Lobby] Einschätzung: Schwer (nur Stern: Ø 333✫)"),
                    chat.stream().filter(l -> l.startsWith("[Lobby]")).toList(), chat.toString());
            assertEquals(2, LobbyRating.get().current().level);
            // A second 40 ticks in the same lobby must bring no further rating.
            assertTrue(Console.chat("tick 40").stream().noneMatch(l -> l.startsWith("[Lobby]")), "announced once per lobby");
        } finally {
            Console.module("lobby").setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
