/*
 * Tests the clips module together with the real replay. Pressing the clip key in a round plays a
 * sound and marks the recording, and leaving the server saves a JSON metadata file next to a
 * non-empty .ascr recording, with the clip among its marks. A second test binds the clip key to a
 * mouse button and checks that the how-to box names it.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The clip key marks the real replay that records the game; leaving the server saves the recording with the clip. */
class AscendClipsTest {
    @Test
    void clipKeyMarksTheRecordingThatLeavingSaves() throws Exception {
        TestGame.get();
        ModuleManager.byId("echtreplay").setEnabled(true);
        ModuleManager.byId("clips").setEnabled(true);
        File dir = ClientConfig.dataFile("replays-echt");
        try {
            ConsoleRun.roundStart();
            // Within a round, a kill line followed by F9 produces exactly one random.orb sound.
            assertEquals(List.of("random.orb"), ConsoleRun.sounds(() -> ConsoleRun.run("receive Alex was killed by Player.", "key F9")));
            ConsoleRun.roundEnd();
            ConsoleRun.run("join localhost");
            File meta = null;
            // Polls up to 50 times at 100 ms, about five seconds, because the files appear only
            // after leaving the server.
            for (int i = 0; i < 50 && meta == null; i++) {
                Thread.sleep(100);
                File[] found = dir.listFiles((d, name) -> name.endsWith(".json"));
                if (found != null && found.length > 0) meta = found[0];
            }
            assertTrue(meta != null && new File(dir, meta.getName().replace(".json", ".ascr")).length() > 0);
            JsonObject info = new JsonParser().parse(JsonFiles.read(meta)).getAsJsonObject();
            // The first mark is an array whose second element is "C" for the clip.
            assertEquals("C", info.getAsJsonArray("marks").get(0).getAsJsonArray().get(1).getAsString(), info.toString());
        } finally {
            ModuleManager.byId("clips").setEnabled(false);
            ModuleManager.byId("echtreplay").setEnabled(false);
        }
    }

    @Test
    void aClipKeyOnAMouseButtonIsNamedInTheHowToBox() {
        TestGame.get();
        Lang.force(false);
        int key = AscendClips.KEY.func_151463_i();
        // A negative key code stands for a mouse button; the assertion expects -100 to be shown as
        // Button 1.
        AscendClips.KEY.func_151462_b(-100);
        try {
            InfoSetting how = (InfoSetting) ModuleManager.byId("clips").settings().stream()
                    .filter(s -> s.id.equals("how")).findFirst().orElseThrow();
            // German is forced, so the first line of the how-to box starts with "Taste".
            assertTrue(how.lines().get(0).startsWith("§7Taste §fButton 1§7 speichert die letzten "), how.lines().get(0));
        } finally {
            AscendClips.KEY.func_151462_b(key);
            Lang.force(null);
        }
    }
}
