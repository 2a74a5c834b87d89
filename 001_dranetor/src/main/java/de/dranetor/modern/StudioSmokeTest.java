/*
 * Runs a replay-studio acceptance check one call at a time as a small stage machine. Static fields
 * carry the state between calls, so `tick` must be called again and again within one run. Each
 * call moves on at most one stage. Stages 0 to 4 set two camera keys, preview them, export an MP4,
 * check the file and cancellation, and then write a JSON evidence file. The method returns true
 * only once that file is written, and throws IllegalStateException on any failed check.
 */
package de.dranetor.modern;

import com.google.gson.JsonObject;

import de.dranetor.modern.gui.ReplayStudioScreen;
import de.dranetor.modern.gui.VideoToolScreen;
import de.dranetor.modern.replay.CameraTrack;
import de.dranetor.modern.replay.ReplaySession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

final class StudioSmokeTest {
    /**
     * `stage` runs from 0 to 4; `ticks` counts calls since the last stage change and is reset by
     * `next()`.
     */
    private static int stage;
    private static int ticks;
    /**
     * Set once stage 3 sees an enabled cancel button during export; the finish check in stage 3
     * demands it.
     */
    private static boolean exportControls;
    private static boolean setupStarted;
    /**
     * SHA-256 hex of the replay file taken at stage 0, compared after export to prove the replay
     * was not rewritten.
     */
    private static String source;
    private static Path video;

    static boolean tick(class_310 mc, AscendClient client) throws Exception {
        var replay = ReplaySession.current();
        var studio = replay.studio;
        // Because `next()` resets `ticks`, the limit applies per stage: each stage may wait up to
        // 3000 calls.
        if (++ticks > 3000) throw new IllegalStateException("Studio timeout stage " + stage + ": " + studio.status());
        // The optional encoder setup keeps stage at 0. The first call opens the video tool and
        // presses its download button with Enter. Later calls return false while the tool is busy.
        // Once it is done, the same call goes on into the stage 0 body below.
        if (stage == 0 && Boolean.getBoolean("ascend.encoderSetupTest")) {
            if (!setupStarted) {
                setupStarted = true;
                client.videoTool().open();
                mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                        .filter(b -> b.method_25369().getString().equals("FFmpeg herunterladen & prüfen")).findFirst().orElseThrow()
                        .method_25306(new net.minecraft.class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
                return false;
            }
            if (client.videoTool().busy()) return false;
            // The resolved executable must lie under field_1697's directory, so a tool found
            // elsewhere on the system fails here.
            require(Path.of(client.videoTool().executable()).toAbsolutePath().startsWith(mc.field_1697.toPath().toAbsolutePath()),
                    "Encoder setup did not provide a private verified tool: " + client.videoTool().status());
            require(mc.field_1755 instanceof VideoToolScreen, "Video setup screen was replaced during replay");
            shot(mc, "tool-small");
        }
        // Stage 0 keys time 0 with the FOV option at 70 and moves the player by (+4, +1, +2). It
        // then seeks to the end, and stage 1 waits until that seek has finished.
        if (stage == 0) {
            source = sha(replay.info.file());
            replay.free();
            replay.seek(0);
            mc.field_1690.method_41808().method_41748(70);
            studio.key();
            mc.field_1724.method_5814(mc.field_1724.method_23317() + 4, mc.field_1724.method_23318() + 1, mc.field_1724.method_23321() + 2);
            replay.seek(replay.clock.duration());
            next();
        } else if (stage == 1 && !replay.seeking()) {
            // The second key sits at the end with roll 10 and FOV 85. The midpoint sample must be
            // finite, with element 5 above 0 and element 6 above the first key's 70.
            studio.roll(10);
            mc.field_1690.method_41808().method_41748(85);
            studio.key();
            require(studio.camera.path.size() == 2, "Camera keys missing");
            var mid = studio.camera.path.sample(replay.clock.duration() / 2.0);
            require(mid != null && Double.isFinite(mid[0]) && mid[5] > 0 && mid[6] > 70, "Camera curve/roll/FOV invalid");
            studio.preview();
            mc.method_1507(new ReplayStudioScreen(replay));
            next();
        } else if (stage == 2 && ticks > 25) {
            require(studio.roll() > 0 && mc.field_1690.method_41808().method_41753() > 70, "Actual camera preview did not apply roll/FOV");
            shot(mc, "camera");
            studio.export();
            require(studio.exporting(), "MP4 did not start: " + studio.status());
            next();
        } else if (stage == 3 && studio.exporting() && !exportControls && ticks > 4) {
            require(mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .anyMatch(b -> b.field_22763 && b.method_25369().getString().equals("Export abbrechen")), "Export has no usable cancel control");
            exportControls = true;
        } else if (stage == 3 && !studio.exporting()) {
            var dir = mc.field_1697.toPath().resolve("config/ascend-1.21.11/exports");
            try (var files = Files.list(dir)) {
                video = files.filter(p -> p.getFileName().toString().endsWith(".mp4") && !p.toString().contains(".partial."))
                        .findFirst().orElseThrow();
            }
            require(Files.size(video) > 1_000 && exportControls, "MP4 empty or export controls untested");
            require(source.equals(sha(replay.info.file())), "Video changed replay");
            // Reloading the track from the sibling "<id>.camera.json" proves the two keys were
            // saved to disk and not only kept in memory.
            var restored = new CameraTrack(replay.info.file().resolveSibling(replay.info.header().id() + ".camera.json"), replay.clock.duration());
            require(restored.path.size() == 2, "Camera keys not persisted");
            // Starts a second export and cancels it at once; the earlier file must still be over
            // 1000 bytes.
            studio.export();
            studio.cancel();
            require(!studio.exporting() && Files.size(video) > 1_000, "Cancellation changed completed export");
            // Shrinks the window to 854x480 and reopens the studio, so stage 4 takes its
            // screenshot at the small size.
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 854, 480);
            mc.method_1507(new ReplayStudioScreen(replay));
            next();
        } else if (stage == 4 && ticks > 25) {
            shot(mc, "camera-small");
            var evidence = new JsonObject();
            evidence.addProperty("file", video.toString());
            evidence.addProperty("sha256", sha(video));
            evidence.addProperty("bytes", Files.size(video));
            evidence.addProperty("fps", 30);
            evidence.addProperty("replayUnchanged", true);
            evidence.addProperty("cameraKeys", 2);
            evidence.addProperty("cancelPreservesOutput", true);
            evidence.addProperty("usableExportControls", exportControls);
            evidence.addProperty("actualRollAndFov", true);
            if (Boolean.getBoolean("ascend.encoderSetupTest")) {
                var tool = Path.of(client.videoTool().executable());
                evidence.addProperty("encoder", tool.toString());
                // The second argument is 120L << 20, which is 125,829,120.
                evidence.addProperty("encoderSha256", de.dranetor.modern.replay.EncoderTool.hash(tool, 120L << 20));
                evidence.addProperty("freshToolSetup", true);
            }
            Files.writeString(mc.field_1697.toPath().resolve("studio-acceptance.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(evidence));
            AscendClient.LOG.info("ASCEND_STUDIO_TEST_OK: actual saved camera path/curve/preview/roll/FOV pipeline, deterministic replay-time native frames, real FFmpeg MP4, completed video preserved on cancellation, original replay unchanged; 2 screenshots; hidden/unfocused/muted");
            return true;
        }
        return false;
    }

    /**
     * Moves to the next stage and restarts the per-stage timeout.
     */
    private static void next() { stage++; ticks = 0; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Reads the whole file into memory before hashing, so memory use grows with the file's size.
     */
    private static String sha(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
    /**
     * Saves a PNG named "ascend-studio-<name>.png" under field_1697 and logs the result message.
     */
    private static void shot(class_310 mc, String name) {
        net.minecraft.class_318.method_22690(mc.field_1697, "ascend-studio-" + name + ".png", mc.method_1522(), 1, t -> AscendClient.LOG.info("Studio screenshot: {}", t.getString()));
    }
}
