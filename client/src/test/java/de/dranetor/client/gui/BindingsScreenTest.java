/*
 * Starts the game twice as separate java processes on one temporary game folder. Each run is
 * driven by console commands written to standard input, and its printed output is read back. The
 * first run binds a key in the controls and must write it to options.txt. The second run sets
 * nothing and must open WardrobeScreen with that key.
 */
package de.dranetor.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The key overview leads to the game's controls; a key set there is kept in options.txt and bound at the next start. */
class BindingsScreenTest {
    /**
     * Uses the same JVM and classpath as the test. Input is closed after writing, so the game sees
     * the commands followed by end of input. The wait is at most 60 seconds, and the output serves
     * as the failure message.
     */
    private static String start(Path gameDir, String input) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--gameDir", gameDir.toString()).start();
        try (var in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    @Test
    void aKeySetInTheControlsIsBoundAfterARestart(@TempDir Path gameDir) throws Exception {
        Path settings = gameDir.resolve("config/ascend/settings.json");
        Files.createDirectories(settings.getParent());
        // Seeds the client settings with the classic layout and Minecraft fonts before the first
        // start, so the labels clicked and searched for are drawn as written.
        Files.writeString(settings, "{\"modules\":{\"client\":{\"settings\":{\"menuLayout\":\"Klassisch\",\"fontMenu\":\"Minecraft\","
                + "\"fontHud\":\"Minecraft\",\"hudVersion\":11}}}}");
        String first = start(gameDir, "join mc.example.net Alex\nkey O\ntick\nrender\nkey F7\nkey RETURN\n"
                + "click Garderobe (Cosmetics): NONE\nkey O\nrender\nquit\n");
        assertTrue(first.contains("[frame] no screen") && first.contains(": Garderobe (Cosmetics): O"), first);
        // 24 is LWJGL's key code for O, the key bound in the first run.
        assertTrue(Files.readAllLines(gameDir.resolve("options.txt")).contains("key_Garderobe (Cosmetics):24"));
        String second = start(gameDir, "join mc.example.net Alex\nkey O\ntick\nrender\nquit\n");
        assertTrue(second.contains("[frame] screen de.dranetor.client.gui.WardrobeScreen"), second);
    }
}
