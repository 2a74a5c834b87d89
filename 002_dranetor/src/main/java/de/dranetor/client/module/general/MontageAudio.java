/*
 * Turns per-frame game audio into one 48 kHz stereo 16-bit WAV track that keeps pace with the
 * montage video, and builds the FFmpeg filter graph that mixes it with music. Call frame once per
 * output video frame, in order. It resamples the source recording at the given speed, fades over
 * cuts, and tracks loudness statistics. close then writes the final WAV header, and gain turns the
 * statistics into a volume factor for mix. An output file is created only once some frame has a
 * source with audio.
 */
package de.dranetor.client.module.general;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Streams game audio into a WAV track for the montage and builds the FFmpeg audio filter. */
final class MontageAudio implements Closeable {
    static final int RATE = 48_000;
    private final File file;
    private final int fps;
    private RandomAccessFile output;
    private RandomAccessFile input;
    private File source;
    /**
     * Output video frames handled so far; it is used to find each frame's sample boundary.
     */
    private long frames;
    private long samples;
    /**
     * Counts only the frames whose source had an audio file.
     */
    private long sourceFrames;
    private boolean audible;
    private double energy;
    private long levelSamples;
    private int peak;
    private byte[] read = new byte[0];
    private final byte[] block;
    /**
     * Source time in ms at which the next frame would continue seamlessly. It is NaN when there is
     * no preceding source audio.
     */
    private double previousEnd = Double.NaN;

    MontageAudio(final File file, final int fps) {
        this.file = file;
        this.fps = fps;
        // One spare sample frame lets the buffer hold a rounded-up count, at 4 bytes per stereo
        // sample.
        block = new byte[(RATE / fps + 1) * 4];
    }

    void frame(final PovCapture.Source s, final double time, final double speed) throws IOException {
        // Rounding the cumulative boundary keeps the total in sync with no drift. At 144 fps this
        // gives 333 or 334 samples per frame.
        final long end = Math.round((double) ((frames + 1L) * RATE) / fps);
        final int count = (int) (end - samples);
        Arrays.fill(block, (byte) 0);
        final File next = s == null ? null : s.audio;
        if (next != null) {
            sourceFrames++;
            // A jump of more than 80 ms from the expected continuation counts as a cut, just like
            // a change of file.
            final boolean cut = !next.equals(source) || Double.isNaN(previousEnd)
                    || Math.abs(time - previousEnd) > 80;
            if (cut) taperTail();
            if (!next.equals(source)) {
                if (input != null) input.close();
                input = null;
                source = null;
                final RandomAccessFile candidate = new RandomAccessFile(next, "r");
                final byte[] header = new byte[44];
                candidate.readFully(header);
                // Only a canonical 44-byte header is accepted: PCM, 2 channels, RATE Hz, 16 bits,
                // with the data chunk directly at offset 36.
                if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")
                        || le(header, 20, 2) != 1 || le(header, 22, 2) != 2
                        || le(header, 24, 4) != RATE || le(header, 34, 2) != 16
                        || !new String(header, 36, 4, "US-ASCII").equals("data")) {
                    candidate.close();
                    throw new IOException("Unsupported game audio WAV");
                }
                input = candidate;
                source = next;
            }

            // audioFrom is subtracted to get milliseconds into the recording, which are then
            // scaled to a fractional sample index.
            final double position = (time - s.audioFrom) * RATE / 1_000.0;
            final double step = Math.max(0.05, Math.min(8.0, speed));
            final long first = (long) Math.floor(position);
            // Two extra samples cover the rounding and the right-hand neighbour used in
            // interpolation.
            final int needed = (int) Math.ceil(count * step) + 2;
            if (read.length < needed * 4) read = new byte[needed * 4];
            Arrays.fill(read, 0, needed * 4, (byte) 0);
            // Samples that fall before the file start or past its end are not read and stay zero,
            // so they play as silence.
            final long available = Math.max(0L, (input.length() - 44L) / 4L);
            final long start = Math.max(0L, first);
            final long stop = Math.min(available, first + needed);
            if (stop > start) {
                input.seek(44 + start * 4);
                input.readFully(read, (int) (start - first) * 4, (int) (stop - start) * 4);
            }
            for (int i = 0; i < count; i++) {
                // Linear interpolation between neighbouring samples resamples the audio at the
                // clamped speed.
                final double at = position - first + i * step;
                final int base = (int) at;
                final double frac = at - base;
                // After a cut the first 96 samples (2 ms) fade in.
                final double fade = cut ? Math.min(1.0, i / 96.0) : 1.0;
                for (int channel = 0; channel < 2; channel++) {
                    final int x = sample(read, base * 4 + channel * 2);
                    final int y = sample(read, (base + 1) * 4 + channel * 2);
                    final int value = (int) Math.round((x + (y - x) * frac) * fade);
                    final int idx = i * 4 + channel * 2;
                    block[idx] = (byte) value;
                    block[idx + 1] = (byte) (value >> 8);
                    // Any sample with magnitude 8 or more marks the track as audible for result.
                    if (Math.abs(value) >= 8) audible = true;
                    energy += (double) value * value;
                    levelSamples++;
                    peak = Math.max(peak, Math.abs(value));
                }
            }
            // Advances by the source time this frame used: count samples times step, converted to
            // ms.
            previousEnd = time + count * step * 1_000 / RATE;
            if (output == null) {
                output = new RandomAccessFile(file, "rw");
                // Space for the header and all earlier frames is reserved, so this frame's data
                // lands at its correct time position.
                output.setLength(44 + samples * 4L);
                output.seek(44 + samples * 4L);
            }
        } else {
            // Fade out the previous material instead of cutting it off; reset the continuity marker too.
            if (!Double.isNaN(previousEnd)) taperTail();
            previousEnd = Double.NaN;
        }
        // Once output exists, silent frames are written as zeroed blocks, which keeps the timeline
        // aligned.
        if (output != null) output.write(block, 0, count * 4);
        samples = end;
        frames++;
    }

    private static int sample(final byte[] bytes, final int i) {
        // Decodes a signed little-endian 16-bit sample.
        return (short) (bytes[i] & 255 | bytes[i + 1] << 8);
    }

    /**
     * Reads back the last up to 96 written samples and ramps them linearly to zero, so a cut does
     * not click.
     */
    private void taperTail() throws IOException {
        if (output == null || samples == 0) return;
        final int count = (int) Math.min(96, samples);
        final byte[] tail = new byte[count * 4];
        final long end = output.getFilePointer();
        output.seek(end - tail.length);
        output.readFully(tail);
        for (int i = 0; i < count; i++) for (int c = 0; c < 2; c++) {
            final int at = i * 4 + c * 2;
            final int value = (int) Math.round((double) sample(tail, at) * (count - 1 - i) / count);
            tail[at] = (byte) value;
            tail[at + 1] = (byte) (value >> 8);
        }
        output.seek(end - tail.length);
        output.write(tail);
    }

    private static int le(final byte[] bytes, final int at, final int count) {
        int n = 0;
        for (int i = 0; i < count; i++) n |= (bytes[at + i] & 255) << i * 8;
        return n;
    }

    private static void little(final RandomAccessFile f, final long value, final int count) throws IOException {
        for (int i = 0; i < count; i++) f.write((int) (value >> i * 8) & 255);
    }

    @Override public void close() throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }
        if (output == null) return;
        try {
            output.seek(0);
            output.writeBytes("RIFF");
            // The RIFF size is 36 header bytes after this field plus the data bytes.
            little(output, 36 + samples * 4L, 4);
            output.writeBytes("WAVEfmt ");
            little(output, 16L, 4);
            little(output, 1L, 2);
            little(output, 2L, 2);
            little(output, RATE, 4);
            // Byte rate is RATE times 4 bytes per stereo 16-bit sample frame, and the block align
            // below is those 4 bytes.
            little(output, RATE * 4L, 4);
            little(output, 4L, 2);
            little(output, 16L, 2);
            output.writeBytes("data");
            little(output, samples * 4L, 4);
        } finally {
            output.close();
            output = null;
        }
    }

    /**
     * Returns 1.15 when nothing was measured.
     */
    double gain() {
        if (peak == 0 || levelSamples == 0) return 1.15;
        final double rms = Math.sqrt(energy / levelSamples) / 32_768.0;
        // Takes the smaller of two gains: one lifts the peak to 0.68 of full scale, one lifts RMS
        // to 0.05. For example, a half-scale peak gives 1.36, and an RMS of 0.025 gives 2.0, so
        // the result is 1.36, within 0.25 to 3.45.
        return Math.max(0.25, Math.min(3.45, Math.min(0.68 / (peak / 32_768.0), 0.05 / rms)));
    }

    long sourceFrames() { return sourceFrames; }
    /**
     * A file with only near-silence is treated as no track.
     */
    File result() { return audible && file.isFile() ? file : null; }
    void discard() { try { close(); } catch (final IOException ignored) { } file.delete(); }

    static String mix(final boolean music, final boolean game, final double seconds) {
        return mix(music, game, seconds, 1.15);
    }
    static String mix(final boolean music, final boolean game, final double seconds, final double gain) {
        return mix(music, game, seconds, gain, Collections.emptyList());
    }

    static String mix(final boolean music, final boolean game, final double seconds, final double gain,
                      final List<Double> cues) {
        final String gameGain = String.format(Locale.ROOT, "%.6f", Math.max(0.25, Math.min(3.45, gain)));
        // A limiter runs on every path. With game audio, loudness is normalised to -16 LUFS and
        // the output is resampled to RATE.
        final String finish = ",alimiter=limit=0.891:level=0:latency=1"
                + (game ? ",loudnorm=I=-16:TP=-1.5:LRA=9,aresample=" + RATE : "") + "[out]";
        final String fade = String.format(Locale.ROOT, "afade=t=in:d=0.6,afade=t=out:st=%.6f:d=1.2",
                Math.max(0.0, seconds - 1.2));
        // When cues are given, music volume dips by up to 34% along the pulse expression built
        // from them.
        final String duck = cues.isEmpty() ? "" : ",volume='1-0.34*" + MontageEffects.pulse(cues, "t", 0.23) + "':eval=frame";
        // With both inputs, music comes from input 1 and game from input 2. One copy of the game
        // audio keys a sidechain compressor that ducks the music, then both are summed without
        // normalisation.
        if (music && game) return "[1:a]aformat=sample_rates=" + RATE + ":channel_layouts=stereo,volume=0.28,"
                + fade + duck + "[music];[2:a]aformat=sample_rates=" + RATE
                + ":channel_layouts=stereo,volume=" + gameGain
                + ",asplit=2[game][key];[music][key]sidechaincompress=threshold=0.04:ratio=3:attack=5:release=180:makeup=1:mix=0.65[ducked];"
                + "[game][ducked]amix=inputs=2:duration=longest:normalize=0" + finish;
        // With one input, input 1 is either the game track, at its gain, or the music, at 0.65
        // with fades.
        return "[1:a]aformat=sample_rates=" + RATE + ":channel_layouts=stereo,volume="
                + (game ? gameGain : "0.65," + fade) + finish;
    }
}
