/*
 * Checks the daily play time counter of PlayLimit against a prepared spielzeit.json entry for
 * today, with a 15-minute limit and the HUD on. The first tick only reads the stored time. Later
 * ticks about a second apart add the real seconds played. The warning at 80 % of the limit shows
 * once, and from then on the HUD time turns yellow.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlayLimitTest {
    @Test
    void playTimeCountsAndWarnsAtEightyPercentOfTheLimit() throws Exception {
        TestGame.get();
        Lang.force(false);
        PlayLimit module = (PlayLimit) ModuleManager.byId("playlimit");
        TextHud hud = (TextHud) module.hudElements().get(0);
        // Played today so far: 11:54 of a 15-minute limit.
        Files.writeString(ClientConfig.dataFile("spielzeit.json").toPath(), "{\"" + NewHelp.today() + "\":714}");
        // 15 minutes is 900 s, and 80 % of it is 720 s, six seconds after the 714 s already
        // stored. The warning then says about 3 minutes, the 180 s left.
        PlayLimit.LIMIT.set(15.0);
        PlayLimit.HUD.set(true);
        module.setEnabled(true);
        try {
            // Each second in the game counts; the first measurement of the day warns of nothing yet.
            assertEquals(List.of(), ConsoleRun.run("tick"));
            // 714 s shows as 0:11, whole minutes only; at 720 s it becomes §e0:12.
            assertEquals("§7Heute §f0:11 §7/ 0:15", hud.lines(false).get(0));
            List<String> shown = List.of();
            // Up to 8 ticks about 1050 ms apart, stopping at the first tick that shows anything;
            // about six are needed to pass 720 s.
            for (int i = 0; i < 8 && shown.isEmpty(); i++) {
                Thread.sleep(1050);
                shown = ConsoleRun.run("tick");
            }
            assertEquals(List.of("§8» §e⌛ Noch etwa 3 Minuten bis zu deinem Tageslimit."), shown);
            assertEquals(List.of("§7Heute §e0:12 §7/ 0:15"), hud.lines(false));
        } finally {
            module.setEnabled(false);
            PlayLimit.HUD.set(false);
            PlayLimit.LIMIT.set(120.0);
            Lang.force(null);
        }
    }
}
