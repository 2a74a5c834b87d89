/*
 * Checks that swranked leaves a stored history file untouched after a round ends. The file is
 * written with a single entry holding only "t" and "won", a SkyWars sidebar and winner line play a
 * round, and afterwards the file must read exactly as written. The 60 ms and 500 ms sleeps give
 * the sidebar reread and any later write time to happen before the comparison. The file is deleted
 * in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Its own class, so the unreadable history is the first one this game loads. */
class SkyWarsRankedHistoryTest {
    @Test
    void aFinishedRoundKeepsAnUnreadableHistory() throws Exception {
        Minecraft mc = TestGame.get();
        Module m = Console.module("swranked");
        m.setEnabled(true);
        File games = ClientConfig.dataFile("skywars-ranked.json");
        String stored = "{\"games\":[{\"t\":1,\"won\":true}]}";
        JsonFiles.writeAtomic(games, stored);
        try {
            Console.run("sidebar SKYWARS|Players left: 12|Kills: 1", "tick 10");
            mc.field_71441_e.func_96441_U().func_96519_k(mc.field_71441_e.func_96441_U().func_96518_b("sidebar"));
            Thread.sleep(60);
            Console.run("receive Winner - Player", "tick 80");
            Thread.sleep(500);
            assertEquals(stored, JsonFiles.read(games));
        } finally {
            games.delete();
            m.setEnabled(false);
        }
    }
}
