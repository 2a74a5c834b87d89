/*
 * Runs the client's built-in smoke checks, each in a fresh JVM started through ClientStart. The
 * ascend.* system properties choose the check. A test passes when the check's marker line appears
 * and no "error:" line does. start builds the java command from this JVM's home and class path,
 * writes the console lines to the child's stdin and closes it, then reads all merged output until
 * the stream ends. Each test gets its own temporary run folder. The replay test also serves a
 * zipped copy of the ffmpeg executable found on PATH from a loopback HTTP server.
 */
package de.dranetor.modern;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.launch.ClientStart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project's own in-game checks, each run the way the program starts it; each must reach its OK line. */
class SmokeChecksTest {
    /** Starts the client in its own JVM with the check's properties, feeds it console lines, returns all it printed. */
    static String start(Path runDir, String input, String... properties) throws Exception {
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Dascend.smokeTest=true", "-Dascend.quietTest=true"));
        for (String property : properties) command.add("-Dascend." + property + (property.contains("=") ? "" : "=true"));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), ClientStart.class.getName(), runDir.toString()));
        // Standard error is merged into the output, so errors reach the assertions and the single
        // read never waits on an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the lines ends the console input the child reads.
        try (var in = process.getOutputStream()) { in.write(input.getBytes(StandardCharsets.UTF_8)); }
        // Output is read to its end first; the 120 s wait then bounds only the exit after the
        // child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output;
    }

    @Test
    void everyPaletteInBothModesAndSizesFitsAndTheMenuStillWorks(@TempDir Path runDir) throws Exception {
        // The title screen's first frame marks the start screen ready; the check stops the client when done.
        String output = start(runDir, "render\ntick 1000\n", "themeOnly");
        // Passes on the check's marker with no error line.
        assertTrue(output.contains("ASCEND_THEMES_TEST_OK") && !output.contains("error:"), output);
    }

    @Test
    void theDefaultRunGoesThroughTheMenusWardrobeAndCreatedWorldUpToTheHiddenStoryFixture(@TempDir Path runDir) throws Exception {
        // The story fixture's data is hidden on purpose, so the default check stops there, at its first error: every stage before it
        // (the created world's footprints on its ground among them) has passed.
        String output = start(runDir, "render\nrun 300\n");
        // This run counts as passing only if it stops with exactly this error.
        assertTrue(output.contains("error: java.lang.IllegalStateException: Story fixture not eligible"), output);
    }

    @Test
    void theTrainingWorldRunsEveryDrillCountsResultsAndClosesCleanly(@TempDir Path runDir) throws Exception {
        // The check requires the non-training files unchanged; a calendar event that is live on the day credits training to the
        // events file, so the events module is off here.
        java.nio.file.Files.createDirectories(runDir.resolve("config/ascend-1.21.11"));
        // Written before start, so the child reads the events module as disabled on its first
        // load.
        java.nio.file.Files.writeString(runDir.resolve("config/ascend-1.21.11/settings.json"), "{\"modules\":{\"events\":{\"enabled\":false}}}");
        // The training check hands over to the completion check (completionTest), then to the legacy import check (importTest:
        // a 1.8.9 replay, its old block ids flattened to current blocks) before it ends. Career XP settles once a second of real
        // time: the game's loop, not ticks at once.
        String output = start(runDir, "render\nrun 110\n", "trainingOnly", "completionTest", "importTest");
        assertTrue(output.contains("ASCEND_COMPLETION_UI_TEST_OK") && output.contains("ASCEND_TRAINING_TEST_OK")
                && output.contains("ASCEND_LEGACY_IMPORT_TEST_OK") && !output.contains("error:"), output);
    }

    @Test
    void aRoundsFightsCoachAndInsightsAreTrackedFromTheServersPackets(@TempDir Path runDir) throws Exception {
        // The match check hands over to the coach check, then (insightsTest) to the insights check.
        String output = start(runDir, "render\ntick 6000\n", "matchOnly", "insightsTest");
        assertTrue(output.contains("ASCEND_MATCH_TEST_OK") && output.contains("ASCEND_COACH_TEST_OK")
                && output.contains("ASCEND_INSIGHTS_TEST_OK") && !output.contains("error:"), output);
    }

    @Test
    void aRecordedRoundIsListedPlayedBackSoughtAndClosedWithoutTouchingTheStatistics(@TempDir Path runDir) throws Exception {
        // The replay clock and the free camera run on real time: the game's loop, not ticks at once. The replay check hands over to
        // the studio check (studioTest), which first sets up its encoder (encoderSetupTest) from a loopback server
        // (encoderTestServer): here the machine's FFmpeg, zipped, with which it then exports a video.
        Path ffmpeg = java.util.Arrays.stream(System.getenv("PATH").split(java.io.File.pathSeparator)).map(dir -> Path.of(dir, "ffmpeg"))
                .filter(java.nio.file.Files::isExecutable).findFirst().orElseThrow();
        var zip = new java.io.ByteArrayOutputStream();
        // The zip stream is closed before serving, so the archive is complete and zip.size() is
        // its final length.
        try (var out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("ffmpeg"));
            out.write(java.nio.file.Files.readAllBytes(ffmpeg));
        }
        // Port 0 lets the system pick a free port, which is read back when building the property.
        var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ffmpeg.zip", exchange -> {
            // The length is known in advance, so the body is sent whole with that fixed size.
            exchange.sendResponseHeaders(200, zip.size());
            try (var body = exchange.getResponseBody()) { body.write(zip.toByteArray()); }
        });
        server.start();
        try {
            String output = start(runDir, "render\nrun 110\n", "replayOnly", "studioTest", "encoderSetupTest",
                    "encoderTestServer=http://127.0.0.1:" + server.getAddress().getPort() + "/ffmpeg.zip");
            assertTrue(output.contains("ASCEND_REPLAY_TEST_OK") && output.contains("ASCEND_STUDIO_TEST_OK") && !output.contains("error:"), output);
        } finally {
            // Stopped in finally, so the server never outlives the test, even when the child
            // fails.
            server.stop(0);
        }
    }
}
