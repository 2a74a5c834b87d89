/*
 * Sets the remembered changelog version to an older value, runs one tick at player tick count 79,
 * and expects 9.47.319 as the last seen version. That value must appear both in memory and in
 * settings.json under modules.changelog.settings.lastVersion. The previous value is put back in
 * finally.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import com.google.gson.JsonParser;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class ChangelogTest {
    @Test
    void remembersTheVersionSeenAfterAnUpdateAndSavesIt() throws Exception {
        Minecraft mc = TestGame.get();
        String before = Changelog.LAST.get();
        Changelog.LAST.set("9.46.0");
        try {
            mc.field_71439_g.field_70173_aa = 79;
            Console.run("tick");
            assertEquals("9.47.319", Changelog.lastSeenVersion());
            File settings = new File(ClientConfig.dir(), "settings.json");
            // No save call runs in this test, so the value must already be on disk after the tick;
            // the version check writes the settings itself.
            assertEquals("9.47.319", new JsonParser().parse(JsonFiles.read(settings)).getAsJsonObject().getAsJsonObject("modules")
                    .getAsJsonObject("changelog").getAsJsonObject("settings").get("lastVersion").getAsString());
        } finally {
            Changelog.LAST.set(before);
        }
    }
}
