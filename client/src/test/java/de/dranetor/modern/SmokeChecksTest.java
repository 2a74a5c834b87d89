package de.dranetor.modern;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project's own in-game checks, each run the way the program starts it; each must reach its OK line. */
class SmokeChecksTest {
    /** Starts the client in its own JVM with the check's properties, feeds it console lines, returns all it printed. */
    static String start(Path runDir, String input, String... properties) throws Exception {
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Dascend.smokeTest=true", "-Dascend.quietTest=true"));
        for (String property : properties) command.add("-Dascend." + property + "=true");
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), ClientStart.class.getName(), runDir.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (var in = process.getOutputStream()) { in.write(input.getBytes(StandardCharsets.UTF_8)); }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output;
    }

    @Test
    void everyPaletteInBothModesAndSizesFitsAndTheMenuStillWorks(@TempDir Path runDir) throws Exception {
        // The title screen's first frame marks the start screen ready; the check stops the client when done.
        String output = start(runDir, "render\ntick 1000\n", "themeOnly");
        assertTrue(output.contains("ASCEND_THEMES_TEST_OK") && !output.contains("error:"), output);
    }

    @Test
    void theTrainingWorldRunsEveryDrillCountsResultsAndClosesCleanly(@TempDir Path runDir) throws Exception {
        // The check requires the non-training files unchanged; a calendar event that is live on the day credits training to the
        // events file, so the events module is off here.
        java.nio.file.Files.createDirectories(runDir.resolve("config/ascend-1.21.11"));
        java.nio.file.Files.writeString(runDir.resolve("config/ascend-1.21.11/settings.json"), "{\"modules\":{\"events\":{\"enabled\":false}}}");
        String output = start(runDir, "render\ntick 6000\n", "trainingOnly");
        assertTrue(output.contains("ASCEND_TRAINING_TEST_OK") && !output.contains("error:"), output);
    }

    /** The in-world checks that the program reaches only behind a check that needs the game's server or mixins: run on the shared
     * client in a created world, one client tick and one call of the check at a time, until it reports OK (returns true). */
    static boolean inWorld(java.util.function.BiPredicate<class_310, AscendClient> check, java.util.function.BiConsumer<class_310, AscendClient> setup) {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            mc.method_41735().method_41895("smoke", (class_1940) null, null, null, null);
            setup.accept(mc, client);
            for (int i = 0; i < 1000; i++) {
                mc.tick();
                if (check.test(mc, client)) return true;
            }
            return false;
        } finally {
            mc.method_18096(null, false, true);
        }
    }

    @Test
    void completionScreensFitTheSmallWindowAndHudProfilesRoundTrip() {
        assertTrue(inWorld(CompletionSmokeTest::tick, (mc, client) -> { }));
    }

    @Test
    void aWonRoundShowsInTheInsightsAndStrategyScreens() {
        assertTrue(inWorld(InsightsSmokeTest::tick, (mc, client) -> {
            TestClient.bedwarsRound("Speedway");
            client.roundTitle("VICTORY!");
        }));
    }
}
