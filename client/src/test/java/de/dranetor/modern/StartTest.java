/*
 * Launches the client in a separate JVM through ClientStart with the current class path and a
 * temporary run folder. It scripts a short session over stdin: render the title screen, click
 * Ascend, render, run /rival list, quit. It then checks the exit code, that no exceptions appear,
 * the drawn labels at their positions, the chat reply, the "Stopped" line and the settings file
 * written on quit.
 */
package de.dranetor.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.launch.ClientStart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Fabric part as a user does, through the start class in its own JVM, and feeds it console lines. */
class StartTest {
    @Test
    void titleButtonsScreenCommandAndSaveOnQuit(@TempDir Path runDir) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ClientStart.class.getName(), runDir.toString())
                .redirectErrorStream(true).start();
        try (var input = process.getOutputStream()) {
            // "quit" ends the client, so the output stream closes and the read below can return.
            input.write("render\nclick Ascend\nrender\n/rival list\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        // Output is read first, so this wait only bounds the exit after the stream has closed.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), String.join("\n", lines));
        assertFalse(lines.stream().anyMatch(line -> line.contains("Exception") || line.startsWith("error")), String.join("\n", lines));
        // The title screen at 854 wide: the client's two buttons in the top right corner.
        assertTrue(lines.contains("(783,12) Ascend") && lines.contains("(691,12) Ascy"), String.join("\n", lines));
        // Clicking "Ascend" opened the Ascend screen, which the next frame drew.
        assertTrue(lines.contains("(103,48) Module suchen"), String.join("\n", lines));
        // The reply to "/rival list", printed with a "[chat]" prefix.
        assertTrue(lines.contains("[chat] [Ascend] Top Nemesis"), String.join("\n", lines));
        assertTrue(lines.contains("Stopped"), String.join("\n", lines));
        // Nothing before the quit writes the config; the client-stopping event does.
        assertTrue(Files.readString(runDir.resolve("config/ascend-1.21.11/settings.json")).contains("\"fps\""));
    }
}
