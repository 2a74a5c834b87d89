package de.dranetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.dranetor.client.core.PovCorePlugin;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start in a JVM of its own with the coremod: each of its transformers patches the game's classes that the game then runs. */
class CoremodStartTest {
    @Test
    void everyTransformerPatchesItsTargetsAndTheFrameAndScreenshotRunThem(@TempDir Path gameDir) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfml.coreMods.load=" + PovCorePlugin.class.getName(), "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "--gameDir", gameDir.toString()).redirectErrorStream(true).start();
        try (var input = process.getOutputStream()) {
            input.write("join mc.example.net Alex\nrender\ntick 5\nkey F2\nrender\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        String all = String.join("\n", lines);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), all);
        assertFalse(lines.stream().anyMatch(line -> line.contains(" ERROR ") || line.contains("failed")), all);
        // The Lunar font guard patches only under that other client, by its own check.
        for (String transformer : new PovCorePlugin().getASMTransformerClass())
            assertEquals(!transformer.endsWith(".LunarFontTransformer"),
                    all.contains(transformer.substring(transformer.lastIndexOf('.') + 1) + " patched "), transformer);
        // The frame passes the replay capture's taps and the render hooks; the screenshot key writes through the rank frame's hook.
        assertTrue(all.contains("[Ascend Capture] world-before-post taps=1 before-hud taps=1"), all);
        assertTrue(all.contains("[Ascend Render] net.minecraft.client.renderer.RenderGlobal hooks=3"), all);
        assertTrue(lines.contains("[chat] screenshot.success"), all);
        try (var shots = Files.list(gameDir.resolve("screenshots"))) {
            assertEquals(1, shots.filter(shot -> shot.toString().endsWith(".png")).count());
        }
    }
}
