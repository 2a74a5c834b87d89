/*
 * End-to-end test of a user's start: it writes a settings file, launches Main in a child JVM with
 * the coremod, sends one script on standard input and, after the child exits, checks its output
 * and the saved settings. The script joins a server, opens the menu with RSHIFT, turns on FPS
 * through the HUD tab, closes the menu, opens it again with /client and receives a chat line
 * before quitting. No step waits on earlier output, so all output is read once the input is
 * closed.
 */
package de.dranetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the 1.8.9 part as a user does, through the start class in its own JVM with the coremod, and feeds it console lines. */
class StartTest {
    @Test
    void phasesMenuHudCommandsAndSaveOnQuit(@TempDir Path gameDir) throws Exception {
        // The classic menu and the game's font for menu and HUD: the stand-in shows only text drawn with the game's font.
        Path settings = gameDir.resolve("config/ascend/settings.json");
        Files.createDirectories(settings.getParent());
        // FPS starts off in the file, so the final check that it is on proves both the click in
        // the menu and the save on quit.
        Files.writeString(settings, "{\"modules\":{\"client\":{\"settings\":{\"menuLayout\":\"Klassisch\",\"fontMenu\":\"Minecraft\","
                + "\"fontHud\":\"Minecraft\",\"hudVersion\":11}},\"fps\":{\"enabled\":false}}}");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfml.coreMods.load=de.dranetor.client.core.PovCorePlugin", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "--gameDir", gameDir.toString()).redirectErrorStream(true).start();
        // quit is the last line, so every earlier step has run before the game shuts down; closing
        // the input ends the script.
        try (var input = process.getOutputStream()) {
            input.write(("join mc.example.net Alex\nkey RSHIFT\nrender\nclick HUD\nclick FPS-Anzeige\nkey ESCAPE\nrender\n"
                    + "/client\nrender\nreceive Hello\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the child closes its output, so the whole log is present
        // before any assertion runs.
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        String all = String.join("\n", lines);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), all);
        assertFalse(lines.stream().anyMatch(line -> line.contains(" ERROR ") || line.contains("failed")), all);
        // The coremod's transformers ran in front of the game's classes.
        assertTrue(all.contains("FontWidthTransformer patched net.minecraft.client.gui.FontRenderer"), all);
        assertTrue(all.contains("PreInitialization: files written: config/ascend/modules-index.json"), all);
        // The command list is checked only by its count and its first three names, in that order.
        assertTrue(all.contains("Initialization: 15 client commands: /ascend /client /coach"), all);
        // The menu key and /client open the menu, whose frame shows its tabs.
        assertEquals(2, lines.stream().filter(line -> line.equals("[frame] screen de.dranetor.client.gui.ClickGui")).count(), all);
        // The menu's frame must draw the FPS module's label, which the script then clicks.
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(": FPS-Anzeige")), all);
        // With FPS turned on in the menu and the menu closed, the HUD shows its line.
        int hud = lines.indexOf("[frame] no screen");
        // Only lines from the first frame without a screen onward count, and hud > 0 also requires
        // that line to exist; the dots allow any character where the colour codes stand, e.g.
        // "12,30: §7FPS §r60".
        assertTrue(hud > 0 && lines.subList(hud, lines.size()).stream().anyMatch(line -> line.matches("\\d+,\\d+: .7FPS .r\\d+")), all);
        assertTrue(lines.contains("[chat] Hello"), all);
        // The game's shutdown saved the client's settings.
        assertTrue(JsonParser.parseString(Files.readString(settings)).getAsJsonObject().getAsJsonObject("modules")
                .getAsJsonObject("fps").get("enabled").getAsBoolean(), all);
    }
}
