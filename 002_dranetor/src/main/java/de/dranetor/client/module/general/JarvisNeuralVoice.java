/*
 * Speaks sentences through the Piper program and Java Sound. speak() checks that the voice is
 * ready, trims the queue and starts a daemon worker when none is alive. run() then takes jobs one
 * by one and ends after 30 idle seconds. For each job, say() has Piper write a temporary WAV,
 * play() reads it as 16-bit mono, and process() adds gain and hall before playback. PENDING and
 * worker are shared between callers and the worker thread.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The neural voices of Jarvis: Piper turns each sentence into a WAV file with the chosen voice
 * model, which is then played here. Sentences are spoken one after another on a worker thread.
 * Voices with the Jarvis effect get a short hall; the others can be pitched a little deeper.
 */
final class JarvisNeuralVoice {
    /** At most this many sentences wait; older ones are dropped when Jarvis talks faster. */
    static final int QUEUE = 8;

    /**
     * Each job holds text, voice, volume, rate and deep flag in that order, matching the casts in
     * run().
     */
    private static final LinkedBlockingQueue<Object[]> PENDING = new LinkedBlockingQueue<>();
    private static Thread worker;

    private JarvisNeuralVoice() {}

    /**
     * Queues one sentence. Returns false when the voice or Piper is not installed yet, so the
     * caller falls back to the Windows voice and starts the download.
     */
    static synchronized boolean speak(String text, JarvisVoices.Voice voice, int volume, int rate, boolean deep) {
        // Nothing is queued when this returns false.
        if (voice == null || text == null || text.trim().isEmpty() || !JarvisSetup.voiceReady(voice)) return false;
        while (PENDING.size() >= QUEUE) PENDING.poll();
        // Before this the oldest jobs were dropped until fewer than QUEUE waited, so a ninth
        // waiting sentence pushes out the first. Line breaks become spaces, so the text reaches
        // Piper as one line.
        PENDING.add(new Object[] {text.replaceAll("[\\r\\n]+", " ").trim(), voice, volume, rate, deep});
        // A worker that ended after idling is replaced by a new thread here.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(JarvisNeuralVoice::run, "BwClient-JarvisNeural");
            worker.setDaemon(true);
            worker.start();
        }
        return true;
    }

    private static void run() {
        while (true) {
            Object[] job;
            try {
                // Waits up to 30 s for a job; an interrupt ends the worker.
                job = PENDING.poll(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // An idle worker ends; the next sentence starts a new one.
            if (job == null) return;
            try {
                // A failing sentence is only logged, so the worker goes on with the next one.
                say((String) job[0], (JarvisVoices.Voice) job[1], (Integer) job[2], (Integer) job[3], (Boolean) job[4]);
            } catch (Exception e) {
                BwLog.LOG.warn("Jarvis-Stimme: " + e);
            }
        }
    }

    private static void say(String text, JarvisVoices.Voice v, int volume, int rate, boolean deep) throws Exception {
        // The temporary file is deleted in finally, whether Piper or playback fails.
        File wav = File.createTempFile("ascend-jarvis-", ".wav");
        try {
            // The tempo setting -5..5 maps to a speed of 0.6..1.4; Piper takes its inverse as
            // length scale.
            double speed = Math.max(0.6, Math.min(2.0, 1.0 + rate * 0.08));
            List<String> cmd = new ArrayList<>();
            cmd.add(JarvisSetup.piperExe().getAbsolutePath());
            cmd.add("--model"); cmd.add(v.model().getAbsolutePath());
            cmd.add("--config"); cmd.add(v.config().getAbsolutePath());
            cmd.add("--output_file"); cmd.add(wav.getAbsolutePath());
            // Locale.ROOT keeps a dot as decimal sign. Rate 5 gives speed 1.4 and length scale
            // 0.71; rate -5 gives 0.6 and 1.67.
            cmd.add("--length_scale"); cmd.add(String.format(Locale.ROOT, "%.2f", 1.0 / speed));
            // The speaker number is passed only when the voice has one, that is when it is 0 or
            // more.
            if (v.speaker >= 0) { cmd.add("--speaker"); cmd.add(Integer.toString(v.speaker)); }
            // Runs in Piper's folder, and its merged output is discarded, so a full pipe cannot
            // stall the process.
            Process p = new ProcessBuilder(cmd).directory(JarvisSetup.piperExe().getParentFile())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Closing stdin after the one line tells Piper the input has ended.
            try (OutputStream in = p.getOutputStream()) {
                in.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Waits up to 30 s; a timeout or a nonzero exit kills the process and throws, which
            // run() logs.
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IllegalStateException("Piper failed");
            }
            // Deep pitch applies only to voices without the effect, and hall only to voices with
            // it.
            play(wav, volume, !v.effect && deep, v.effect);
        } finally {
            wav.delete();
        }
    }

    /** Plays 16-bit PCM with gain, optional deeper pitch and optional hall. */
    private static void play(File wav, int volume, boolean deep, boolean hall) throws Exception {
        short[] samples;
        AudioFormat f;
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat src = raw.getFormat();
            // Target format is 16-bit signed mono, little-endian, at the source's sample rate.
            f = new AudioFormat(src.getSampleRate(), 16, 1, true, false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(f, raw)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = pcm.read(b)) > 0; ) buf.write(b, 0, n);
                byte[] bytes = buf.toByteArray();
                samples = new short[bytes.length / 2];
                // Low byte unsigned, high byte signed and shifted, e.g. bytes 0xFF, 0xFF give -1.
                for (int i = 0; i < samples.length; i++)
                    samples[i] = (short) ((bytes[2 * i] & 255) | bytes[2 * i + 1] << 8);
            }
        }
        // volume is a percentage, so 100 leaves the level unchanged.
        float[] out = process(samples, f.getSampleRate(), volume / 100f, hall);
        // Playing at 92 % of the sample rate lowers the voice by about a semitone and a half.
        AudioFormat play = new AudioFormat(deep ? f.getSampleRate() * 0.92f : f.getSampleRate(), 16, 1, true, false);
        // Gain and hall can exceed 16 bits, so samples are rounded, clamped and written low byte
        // first.
        byte[] pcm = new byte[out.length * 2];
        for (int i = 0; i < out.length; i++) {
            int s = Math.max(-32768, Math.min(32767, Math.round(out[i])));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // drain blocks until all audio has played, so sentences follow strictly one after another;
        // the lowered rate also makes each sentence about 9 % longer.
        SourceDataLine line = AudioSystem.getSourceDataLine(play);
        line.open(play);
        line.start();
        line.write(pcm, 0, pcm.length);
        line.drain();
        line.close();
    }

    /**
     * Gain and hall. The hall adds three fading echoes at 47, 89 and 131 ms and a tail of the
     * same length, so the voice rings out instead of being cut.
     */
    static float[] process(short[] in, float rate, float gain, boolean hall) {
        // At 22050 Hz the taps are 1036, 1962 and 2889 samples.
        int[] taps = hall ? new int[] {Math.round(rate * 0.047f), Math.round(rate * 0.089f), Math.round(rate * 0.131f)} : new int[0];
        float[] decay = {0.42f, 0.27f, 0.16f};
        // The tail equals the last tap, so the final echo of the last input sample still fits into
        // out.
        int tail = taps.length == 0 ? 0 : taps[taps.length - 1];
        float[] out = new float[in.length + tail];
        for (int i = 0; i < out.length; i++) {
            float s = i < in.length ? in[i] : 0f;
            for (int k = 0; k < taps.length; k++) {
                int j = i - taps[k];
                // Echoes are taken only from the input, never from earlier output, so the hall
                // does not feed back.
                if (j >= 0 && j < in.length) s += in[j] * decay[k];
            }
            // With all echoes in phase the sum can reach 1.85 times the input; the factor 0.72
            // brings that to about 1.33 before gain, and play() clamps the rest.
            out[i] = s * gain * (hall ? 0.72f : 1f);
        }
        return out;
    }
}
