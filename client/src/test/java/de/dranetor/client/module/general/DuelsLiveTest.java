/*
 * Drives the duels tracker through scripted chat lines and checks three results of one pass: the
 * result line it prints for each duel, its HUD line, and the JSON history it writes off the test
 * thread. The history file is deleted first so its entry count starts at zero. The opponent check
 * and HUD docking are switched off for the run and reset in the finally block, so later tests see
 * their values again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.Console;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.module.ClientModule;

import org.junit.jupiter.api.Test;

class DuelsLiveTest {
    @Test
    void countsWonAndLostDuelsWithTheStreakAndLogsEachDuel() throws Exception {
        DuelsLive m = Console.module("duelslive");
        m.setEnabled(true);
        Console.setting(m, "oppCheck").set(false);
        ClientModule.HUD_DOCK.set(false);
        File log = ClientConfig.dataFile("duels-verlauf.json");
        log.delete();
        try {
            // The first duel is won by the player and the second lost; the third finish line names
            // only other players, so it must produce no result line, which is why exactly two are
            // expected.
            List<String> chat = Console.chat("receive Sumo Duel", "receive Opponent: [MVP+] Bob",
                    "receive Player WINNER!  [MVP+] Bob", "receive Opponent: Ali", "receive [VIP] Ali WINNER!  Player",
                    "receive Opponent: Cy", "receive Cy WINNER!  Dee");
            List<String> results = chat.stream().filter(s -> s.startsWith("» [Duels]")).toList();
            assertEquals(2, results.size(), chat.toString());
            // The language isn't forced here, so both wordings pass; the session counter reads
            // wins / losses, 1 / 0 after the first duel and 1 / 1 after the second.
            assertTrue(results.get(0).matches("» \\[Duels] (Win|Sieg) \\(Sumo Duel\\) · (session|Sitzung) 1 / 0"), results.get(0));
            assertTrue(results.get(1).matches("» \\[Duels] (Loss|Niederlage) \\(Sumo Duel\\) · (session|Sitzung) 1 / 1"), results.get(1));
            assertEquals(List.of("Duels 1 / 1"), Console.hud(m));
            // The history is written in the background: poll up to 50 × 50 ms = 2.5 s until the
            // file exists and holds both entries.
            for (int i = 0; i < 50 && (!log.isFile() || new JsonParser().parse(JsonFiles.read(log)).getAsJsonArray().size() < 2); i++)
                Thread.sleep(50);
            JsonArray duels = new JsonParser().parse(JsonFiles.read(log)).getAsJsonArray();
            assertEquals(2, duels.size());
            JsonObject first = duels.get(0).getAsJsonObject();
            // The mode is stored as the duel title lowercased with an underscore, "Sumo Duel" →
            // "sumo_duel", and the opponent without the rank prefix seen in chat.
            assertEquals("sumo_duel", first.get("mode").getAsString());
            assertEquals("Bob", first.get("opp").getAsString());
            assertTrue(first.get("won").getAsBoolean());
        } finally {
            ClientModule.HUD_DOCK.reset();
            Console.setting(m, "oppCheck").reset();
            m.setEnabled(false);
        }
    }
}
