/*
 * Plays a local WAV so that it lines up with a delayed start time. Each play() raises a generation
 * counter through stop() and starts a daemon thread. That thread checks the file, opens a Clip and
 * installs it only while its generation is current and the supplied condition holds, then waits
 * for the start time and begins playback. A later stop() or play() raises the generation again, so
 * an older thread sees that it is outdated at its next locked check and returns or closes its
 * clip.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/** Plays a local WAV file in time with the rhythm minigame. */
final class RhythmCourseMusic {
    private Clip clip; private long generation;

    synchronized void stop() {
        // Invalidates every running play thread before closing the current clip.
        generation++;
        if (clip != null) { clip.stop(); clip.close(); clip = null; }
    }

    void play(File file, BooleanSupplier active, long delayNanos) {
        stop();
        final long own;
        // Generation owned by this call; the thread compares against it under the same lock.
        synchronized (this) { own = generation; }
        long playAt = System.nanoTime() + delayNanos;
        Thread t = new Thread(() -> {
            Clip local = null;
            try {
                // Limits: a regular file of at most 64 MiB ending in .wav, mono or stereo, at most
                // 96 kHz and a known length of at most 600 seconds; anything else returns
                // silently.
                if (!file.isFile() || file.length() > 64L * 1048576L
                        || !file.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return;
                try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                    AudioFormat f = in.getFormat();
                    if (f.getChannels() < 1 || f.getChannels() > 2 || f.getSampleRate() > 96000
                            || in.getFrameLength() < 0 || in.getFrameLength() / f.getSampleRate() > 600) return;
                    local = AudioSystem.getClip(); local.open(in);
                }
                synchronized (this) {
                    if (own != generation || !active.getAsBoolean()) { local.close(); return; }
                    clip = local;
                    // Lowers output by 12 dB where the line supports master gain.
                    if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
                        ((FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN)).setValue(-12f);
                }
                while (System.nanoTime() < playAt) {
                    synchronized (this) {
                        if (own != generation || !active.getAsBoolean()) return;
                    }
                    // Sleeps in slices of 1–25 ms, so a stop() or an inactive condition is noticed
                    // within about 25 ms.
                    Thread.sleep(Math.min(25, Math.max(1, (playAt - System.nanoTime()) / 1_000_000)));
                }
                synchronized (this) {
                    // Re-check after the sleep so a stopped or inactive cue stays silent.
                    if (own == generation && active.getAsBoolean()) {
                        // Starts late playback at the matching position: a thread that wakes 40 ms
                        // after playAt seeks to 40,000 µs, and a clip shorter than the lateness is
                        // not started.
                        long offsetMicros = Math.max(0, (System.nanoTime() - playAt) / 1_000L);
                        if (offsetMicros < clip.getMicrosecondLength()) {
                            clip.setMicrosecondPosition(offsetMicros); clip.start();
                        }
                    }
                }
            } catch (Exception e) {
                BwLog.LOG.info("Local rhythm WAV unavailable: " + e.getClass().getSimpleName());
            } finally {
                synchronized (this) {
                    // Close a clip that was never handed over or is no longer current.
                    if (local != null && (clip != local || own != generation || !active.getAsBoolean())) local.close();
                }
            }
        }, "Ascend-Rhythm-WAV");
        t.setDaemon(true); t.start();
    }
}
