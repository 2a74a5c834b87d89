/*
 * Checks startup timing. After the client starts, StartupStats.last gives a total and a second
 * value no larger than it. The same total is stored in startup-stats.json and at the end of
 * history. fpsboost's startInfo lines show the second value in ms.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.Console;
import de.dranetor.client.setting.InfoSetting;

import org.junit.jupiter.api.Test;

class StartupStatsTest {
    @Test
    void theStartIsTimedUpToTheFirstMenuKeptAndShown() throws Exception {
        Console.run();
        long[] last = StartupStats.last();
        // Entry 0 must be positive, and entry 1 must lie within 0 to entry 0.
        assertTrue(last[0] > 0 && last[1] >= 0 && last[1] <= last[0], last[0] + " " + last[1]);
        JsonObject stored = new JsonParser().parse(JsonFiles.read(ClientConfig.dataFile("startup-stats.json"))).getAsJsonObject();
        assertEquals(last[0], stored.getAsJsonArray("last").get(0).getAsLong());
        assertEquals(last[0], StartupStats.history()[StartupStats.history().length - 1]);
        assertEquals(3, StartupStats.slowest(3).size());
        List<String> shown = ((InfoSetting) (Object) Console.setting(Console.module("fpsboost"), "startInfo")).lines();
        assertTrue(shown.get(0).contains(" " + last[1] + " ms)"), shown.toString());
    }
}
