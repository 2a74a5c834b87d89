/*
 * Plays a SkyWars round through Console and checks swranked at three points. Mid-round, the HUD
 * line shows kills, players left and Elo. The winner line must post a result message and empty the
 * HUD. Finally, the round must be saved to skywars-ranked.json with its won flag and map.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class SkyWarsRankedTest {
    @Test
    void ratesAFinishedRoundFromTheSidebarAndTheWinnerLine() throws Exception {
        Minecraft mc = TestGame.get();
        Module m = Console.module("swranked");
        m.setEnabled(true);
        ClientModule.HUD_DOCK.set(false);
        File games = ClientConfig.dataFile("skywars-ranked.json");
        try {
            Console.run("sidebar SKYWARS|Players left: 12|Kills: 0|Map: Aquarius|Mode: Insane", "tick 10");
            Console.run("sidebar SKYWARS|Players left: 3|Kills: 2|Map: Aquarius|Mode: Insane");
            Thread.sleep(60); // the sidebar is read again after 50 ms
            Console.run("tick 10");
            List<String> hud = Console.hud(m);
            // Kills 2 and "3 left" come from the second sidebar. Elo shows 1000 with a positive
            // gain in brackets, and either language's word for "left" is accepted.
            assertTrue(hud.size() == 1 && hud.get(0).matches("SkyWars 2 Kills · 3 (übrig|left) · 1000 Elo \\(\\+\\d+\\)"), hud.toString());
            mc.field_71441_e.func_96441_U().func_96519_k(mc.field_71441_e.func_96441_U().func_96518_b("sidebar"));
            Thread.sleep(60);
            List<String> chat = Console.chat("receive Winner - [MVP+] Player", "tick 80");
            String result = chat.stream().filter(s -> s.startsWith("» [SkyWars-Ranked]")).findFirst().orElse(chat.toString());
            // Expects placement 1/5 and a four-digit Elo starting with 1. The message is found by
            // its prefix; if it is missing, the whole chat becomes the failure text.
            assertTrue(result.matches("» \\[SkyWars-Ranked] (Win|Sieg) · 2 Kills · \\+\\d+ Elo → .+ \\(1\\d{3}\\) · (placement|Platzierung) 1/5"), result);
            assertEquals(List.of(), Console.hud(m));
            // The file may not exist right after the round, so the test polls up to 50 × 50 ms
            // before parsing its first game.
            for (int i = 0; i < 50 && !games.isFile(); i++) Thread.sleep(50);
            JsonObject game = new JsonParser().parse(JsonFiles.read(games)).getAsJsonObject().getAsJsonArray("games").get(0).getAsJsonObject();
            assertTrue(game.get("won").getAsBoolean());
            assertEquals("Aquarius", game.get("map").getAsString());
        } finally {
            ClientModule.HUD_DOCK.reset();
            m.setEnabled(false);
        }
    }
}
