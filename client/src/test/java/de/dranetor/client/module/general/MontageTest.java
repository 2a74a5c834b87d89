/*
 * Records a real round with a kill and a clip key press, waits for the recording to be saved, then
 * renders a montage with no music and the Film look. The result is checked three ways: the "Video
 * saved" notification, FilmWorld's private state read by reflection, and one frame decoded with
 * ffmpeg. The music and look choices are saved first and restored in finally, along with the
 * modules and the language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.NotificationHistory;

import java.io.File;

import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.junit.jupiter.api.Test;

class MontageTest {
    @Test
    void aMontageWithTheFilmLookIsWrittenWithItsEffects() throws Exception {
        TestGame.get();
        Lang.force(true);
        ModuleManager.byId("echtreplay").setEnabled(true);
        ModuleManager.byId("clips").setEnabled(true);
        int music = VideoRender.music, look = MontageEffects.choice;
        try {
            int before = EchtReplay.list().size();
            // A recorded round with a kill; the records keep wall-clock times, so the scene around it lasts seconds.
            ConsoleRun.roundStart();
            // One second of sleep per pass spreads the five passes over about five seconds of
            // wall-clock time, which the recorded times depend on; the kill and F9 come in the
            // fourth pass.
            for (int i = 0; i < 5; i++, Thread.sleep(1000)) {
                if (i == 3) ConsoleRun.run("receive Steve was killed by Player.", "key F9");
                ConsoleRun.run("tick 20");
            }
            ConsoleRun.roundEnd();
            ConsoleRun.run("join localhost");
            // Waits up to 300 × 100 ms = 30 s for the replay list to grow past its size before the
            // round.
            for (int i = 0; i < 300 && EchtReplay.list().size() == before; i++) Thread.sleep(100);
            // The montage screen's choices: no music, the Film look; then "Render montage".
            VideoRender.music = 0;
            MontageEffects.choice = MontageEffects.FILM;
            // Only the montage start is asserted here; the argument 5 is passed as it stands.
            assertTrue(EchtReplayPlayer.startMontage(5));
            String saved = null;
            FilmWorld film = null;
            // Up to 600 passes of 10 rendered frames each. The FilmWorld is taken the first time a
            // render is current, since it is only reached through VideoRender.current().
            for (int i = 0; i < 600 && saved == null; i++) {
                ConsoleRun.run("render 10");
                if (film == null && VideoRender.current() != null) film = ReflectionHelper.getPrivateValue(VideoRender.class, VideoRender.current(), "filmWorld");
                for (NotificationHistory.Entry e : NotificationHistory.entries())
                    if (e.text.startsWith("Video saved: ")) saved = e.text.substring("Video saved: ".length());
            }
            assertNotNull(saved);
            // The Film grade loaded its chain, found NativePov in its first pass, and graded every frame.
            assertNotNull(ReflectionHelper.getPrivateValue(FilmWorld.class, film, "nativePov"), "no Film grade chain with NativePov");
            assertFalse(ReflectionHelper.<Boolean, FilmWorld>getPrivateValue(FilmWorld.class, film, "gradeFailed"));
            // A frame of the video: the Film look's black bars above and below the graded picture.
            Process decode = new ProcessBuilder(VideoRender.ffmpeg(), "-v", "error", "-ss", "1.5", "-i",
                    new File(VideoRender.videoDir(), saved).getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
            byte[] frame = decode.getInputStream().readAllBytes();
            // A gray raw 1920×1080 frame is 2,073,600 bytes; any other length means the decode or
            // the size is wrong.
            assertEquals(1920 * 1080, frame.length);
            // A pixel sits at row × 1920 + column. Row 70 in the middle column 960 lies in the top
            // bar and must be 0, while row 540 is the picture centre and must be brighter.
            assertEquals(0, frame[70 * 1920 + 960]);
            assertTrue(frame[540 * 1920 + 960] > 0, "no grade in the picture");
        } finally {
            VideoRender.music = music;
            MontageEffects.choice = look;
            ModuleManager.byId("clips").setEnabled(false);
            ModuleManager.byId("echtreplay").setEnabled(false);
            Lang.force(null);
        }
    }
}
