/*
 * Synthesizes a stereo 16-bit WAV background track at 44.1 kHz. write fills two float buffers with
 * one of three generators, or leaves them silent, then ducks them under optional voice clips, adds
 * impacts and mixes the voices in. finish then limits, fades and normalizes the buffers, and save
 * writes them out. Each generator keeps oscillator phases and one-pole filter states as locals
 * across its sample loop, and derives beat, bar and chord from each sample's time. The Random
 * seeded from the style is used first by the generator and then by the impacts, so the same inputs
 * give the same file and any change in call order changes the noise.
 */
package de.dranetor.client.module.general;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Hintergrundtrack für den Video-Export — komplett synthetisiert, die Stimmung ist wählbar:
 * Hype, Chill, Episch. Deterministisch: feste Seeds, ein Video klingt immer gleich.
 *
 * <p>Optional werden Sprecher-WAVs über den Mix gelegt (die Musik duckt sich in Sprechmomenten)
 * und kurze Impacts (Riser + Boom) an vorgegebenen Zeitpunkten eingefügt.</p>
 */
public final class VideoMusic
{
    /** Anzeigenamen der Stimmungen, in Modus-Reihenfolge (Modus {@code i} = {@code STYLES[i]}). */
    public static final String[] STYLES = { "Hype", "Chill", "Episch" };

    /**
     * Serves as both the output rate and the rate that readWav resamples voices to. The header
     * that save writes assumes this value.
     */
    private static final int RATE = 44100;
    /** Akkordfolge als MIDI-Noten. */
    private static final int[][] CHORDS = { { 57, 60, 64 }, { 53, 57, 60 }, { 48, 52, 55 }, { 55, 59, 62 } };

    private VideoMusic() { }

    /** Dauer eines Beats in Sekunden, je Stil ein fester Wert. */
    public static double beatSeconds(final int style)
    {
        // Style 1 gives 84 BPM (about 0.714 s per beat) and style 2 gives 70 BPM (about 0.857 s).
        // Every other value, including 0 and -1, falls through to 128 BPM, which is 0.46875 s.
        return 60.0 / (style == 1 ? 84 : style == 2 ? 70 : 128);
    }

    private static double note(final double midi)
    {
        // Equal temperament with MIDI 69 at 440 Hz, so note 57 gives 220 Hz and note 33 gives 55
        // Hz.
        return 440.0 * Math.pow(2, (midi - 69) / 12.0);
    }

    /**
     * Schreibt die komplette WAV-Musik. {@code style}: 0 Hype, 1 Chill, 2 Episch, -1 Stumm.
     */
    public static void write(final File wav, final int style, final double seconds,
                             final List<Double> impacts) throws IOException
    {
        // Passing null for voices skips both the ducking and the voice mix.
        write(wav, style, seconds, impacts, null);
    }

    /** Wie oben, mit Sprechern: {@code voices} = {@code {Startsekunde, WAV-Datei}}-Paare. */
    public static void write(final File wav, final int style, final double seconds,
                             final List<Double> impacts, final List<Object[]> voices) throws IOException
    {
        // The track is at least one second long, and the cast truncates, so 2.5 s gives 110250
        // samples per channel.
        final int n = (int) (Math.max(1, seconds) * RATE);
        final float[] l = new float[n];
        final float[] r = new float[n];
        // Hype and silence both get seed 7, because -1 is clamped to 0. Chill gets 8 and Episch
        // gets 9.
        final Random rnd = new Random(7 + Math.max(0, style));

        switch (style)
        {
            case -1 -> { /* stumm, nur die Impacts */ }
            case 1  -> chill(l, r, rnd);
            case 2  -> epic(l, r, rnd);
            // Covers style 0 and any unknown value.
            default -> hype(l, r, rnd);
        }

        // Alle Stimmen vorladen und als Ducking-Hüllkurve auf den Track legen.
        final List<float[]> vs = new ArrayList<>();
        final List<Integer> vat = new ArrayList<>();
        if (voices != null)
            for (final Object[] v : voices)
            {
                // Each pair must hold a Double start time and a File. readWav returns null for a
                // file it cannot use, and that voice is then dropped.
                final float[] pcm = readWav((File) v[1]);
                if (pcm != null) { vs.add(pcm); vat.add((int) ((double) v[0] * RATE)); }
            }
        if (!vs.isEmpty())
        {
            final float[] duck = new float[n];
            Arrays.fill(duck, 1f);
            // The ramp is 13230 samples, which is 0.3 s.
            final int ramp = RATE * 3 / 10;
            for (int k = 0; k < vs.size(); k++)
            {
                final int a = vat.get(k);
                final int b = a + vs.get(k).length;
                for (int i = Math.max(0, a - ramp); i < Math.min(n, b + ramp); i++)
                {
                    // Gain falls linearly from 1 to 0.30 across the ramp before a voice, stays at
                    // 0.30 while the voice plays, and rises back to 1 afterwards. For example, i =
                    // a - ramp/2 gives 0.65. Taking the minimum keeps the deepest dip where voices
                    // overlap.
                    final float g = i < a ? 1f - 0.70f * (i - (a - ramp)) / (float) ramp
                                  : i > b ? 0.30f + 0.70f * (i - b) / (float) ramp : 0.30f;
                    duck[i] = Math.min(duck[i], g);
                }
            }
            // Ducking runs before the impacts and voices are added, so those keep their full
            // level.
            for (int i = 0; i < n; i++) { l[i] *= duck[i]; r[i] *= duck[i]; }
        }
        // Impacts draw noise from the same rnd after the generator has used it.
        if (impacts != null) for (final double at : impacts) impact(l, r, at, rnd);
        for (int k = 0; k < vs.size(); k++)
        {
            final float[] pcm = vs.get(k);
            final int a = vat.get(k);
            // Voices are added to both channels at gain 1.4. Samples that fall before 0 or past
            // the end of the buffer are skipped.
            for (int i = 0; i < pcm.length && a + i < n; i++)
                if (a + i >= 0) { l[a + i] += pcm[i] * 1.4f; r[a + i] += pcm[i] * 1.4f; }
        }

        // Limiting and normalization act on the sum, so the voice-to-music balance is fixed by the
        // gains above.
        finish(l, r);
        save(wav, l, r);
    }

    /* ===== Die drei Stimmungen ===== */

    private static void hype(final float[] l, final float[] r, final Random rnd)
    {
        final double beat = beatSeconds(0);
        final int n = l.length;
        // Phases wrap in [0,1). The lp* variables are one-pole lowpass states that carry over from
        // one sample to the next.
        double bassPh = 0, lpB = 0, arpPh = 0, lpHat = 0;
        final double[] padPh = new double[9];
        double lpPadL = 0, lpPadR = 0;
        for (int i = 0; i < n; i++)
        {
            final double t = i / (double) RATE;
            final double b = t / beat;
            // b counts beats, a bar is four beats, and inBeat is the seconds since the current
            // beat started. The chord steps once per bar through the four entries, and the first
            // four bars count as intro.
            final int beatI = (int) b;
            final int bar = beatI / 4;
            final double inBeat = (b - beatI) * beat;
            final int[] ch = CHORDS[bar % 4];
            final boolean intro = bar < 4;

            double kick = 0;
            double duck = 1;
            // The kick starts at bar 2, because bars 0 and 1 are both intro and below 2.
            if (!intro || bar >= 2)
            {
                // The kick pitch sweeps from 155 Hz at the beat onset down toward 45 Hz.
                final double f = 45 + 110 * Math.exp(-inBeat * 30);
                kick = Math.sin(2 * Math.PI * f * inBeat) * Math.exp(-inBeat * 9) * 0.90;
                // Sidechain gain is 0.35 at each beat onset and climbs back to 1 after 55% of a
                // beat, about 0.258 s.
                duck = 0.35 + 0.65 * Math.min(1, inBeat / (beat * 0.55));
            }
            double clap = 0;
            // The clap falls on odd beats after the intro. It draws a random number only on those
            // samples, which shifts the rnd sequence for everything that follows.
            if (!intro && beatI % 2 == 1)
                clap = (rnd.nextDouble() * 2 - 1) * Math.exp(-inBeat * 22) * 0.35;

            // Seconds since the current eighth note started.
            final double half = (b * 2 - Math.floor(b * 2)) * beat / 2;
            final double noise = rnd.nextDouble() * 2 - 1;
            // Subtracting the lowpassed noise leaves its bright part. The hat plays only on
            // off-beat eighths from bar 1 on.
            lpHat += 0.6 * (noise - lpHat);
            final double hat = (int) (b * 2) % 2 == 1 && bar >= 1
                             ? (noise - lpHat) * Math.exp(-half * 55) * 0.22 : 0;

            // The bass sits two octaves below the chord root, so root 57 plays at 55 Hz.
            final double bf = note(ch[0] - 24);
            bassPh = (bassPh + bf / RATE) % 1;
            final double saw = 2 * bassPh - 1;
            // The 0.08 lowpass softens the saw. The bass enters at bar 4, pumps with duck and
            // decays within each eighth.
            lpB += 0.08 * (saw - lpB);
            final double bass = intro ? 0 : lpB * 0.50 * Math.exp(-half * 4) * duck;

            double padL = 0, padR = 0;
            // Nine saws: the three chord tones an octave up, each detuned by -0.4%, 0 and +0.4%.
            // The flat copy goes left, the sharp copy right, and the centre copy is split between
            // both.
            for (int k = 0; k < 3; k++)
                for (int d = 0; d < 3; d++)
                {
                    final int idx = k * 3 + d;
                    final double f = note(ch[k] + 12) * (1 + (d - 1) * 0.004);
                    padPh[idx] = (padPh[idx] + f / RATE) % 1;
                    final double s = 2 * padPh[idx] - 1;
                    if (d == 0) padL += s;
                    else if (d == 2) padR += s;
                    else { padL += s * 0.5; padR += s * 0.5; }
                }
            lpPadL += 0.05 * (padL - lpPadL);
            lpPadR += 0.05 * (padR - lpPadR);
            // The pad fades in over the first two seconds.
            final double padAmp = 0.060 * duck * Math.min(1, t / 2.0);

            double arp = 0;
            // From bar 8, a square-wave arpeggio steps through the chord tones in sixteenths.
            // Steps 6 and 7 of every eight are an octave higher, and each step decays.
            if (bar >= 8)
            {
                final int step = (int) (b * 4);
                final double sub = (b * 4 - step) * beat / 4;
                final double f = note(ch[step % 3] + 24 + (step % 8 >= 6 ? 12 : 0));
                arpPh = (arpPh + f / RATE) % 1;
                arp = (arpPh < 0.5 ? 1 : -1) * Math.exp(-sub * 18) * 0.05;
            }

            final double mono = kick + clap + bass;
            // Hat and arp sit slightly right because the left channel gets 0.8 of their level.
            l[i] = (float) (mono + hat * 0.8 + lpPadL * padAmp + arp * 0.8);
            r[i] = (float) (mono + hat * 1.0 + lpPadR * padAmp + arp * 1.0);
        }
    }

    /** Chill: 84 BPM, weiche Keys, Swing-Hats, Schallplatten-Knistern. */
    private static void chill(final float[] l, final float[] r, final Random rnd)
    {
        final double beat = beatSeconds(1);
        final int n = l.length;
        double lpN = 0, bassPh = 0;
        final double[] keyPh = new double[3];
        for (int i = 0; i < n; i++)
        {
            final double t = i / (double) RATE;
            final double b = t / beat;
            final int beatI = (int) b;
            final int bar = beatI / 4;
            final double inBeat = (b - beatI) * beat;
            // Seconds since the bar started.
            final double inBar = (b - bar * 4) * beat;
            // The chord changes every two bars.
            final int[] ch = CHORDS[(bar / 2) % 4];

            double kick = 0;
            // The kick falls on beats 1 and 3 of each bar.
            if (beatI % 4 == 0 || beatI % 4 == 2)
            {
                final double f = 50 + 60 * Math.exp(-inBeat * 25);
                kick = Math.sin(2 * Math.PI * f * inBeat) * Math.exp(-inBeat * 8) * 0.70;
            }

            final double noise = rnd.nextDouble() * 2 - 1;
            // The snare on beats 2 and 4 uses the lowpassed noise plus a 190 Hz tone. The hat uses
            // the high-passed remainder.
            lpN += 0.30 * (noise - lpN);
            double snare = 0;
            if (beatI % 2 == 1)
                snare = (lpN * 0.6 + Math.sin(2 * Math.PI * 190 * inBeat) * 0.3)
                      * Math.exp(-inBeat * 16) * 0.35;

            final double eighth = b * 2;
            final int e = (int) eighth;
            // Odd eighths are shifted 18% of an eighth later. Before that shifted onset, ein is
            // held at 0.
            final double swingOff = e % 2 == 1 ? 0.18 : 0;
            final double ein = Math.max(0, eighth - e - swingOff) * beat / 2;
            final double hat = (noise - lpN) * Math.exp(-ein * 70) * 0.10;

            double keys = 0;
            // The key envelope restarts every two beats, on beats 1 and 3.
            final double env = Math.exp(-(inBar % (beat * 2)) * 1.4);
            for (int k = 0; k < 3; k++)
            {
                final double f = note(ch[k] + 12);
                keyPh[k] = (keyPh[k] + f / RATE) % 1;
                // Each key is a sine plus its second harmonic at a quarter of its level.
                keys += Math.sin(2 * Math.PI * keyPh[k]) + 0.25 * Math.sin(4 * Math.PI * keyPh[k]);
            }
            // sin(10πt) is a 5 Hz tremolo of ±15%.
            keys *= 0.07 * env * (1 + 0.15 * Math.sin(10 * Math.PI * t));

            bassPh = (bassPh + note(ch[0] - 12) / RATE) % 1;
            // The bass is one octave below the root and ramps in over 1/8 s at each bar start.
            final double bass = Math.sin(2 * Math.PI * bassPh) * 0.28 * Math.min(1, inBar * 8);

            // A probability of 0.0008 per sample gives about 35 clicks per second at 44100 Hz. The
            // second random draw happens only on a click.
            final double crackle = rnd.nextDouble() < 0.0008
                                 ? (rnd.nextDouble() * 2 - 1) * 0.25 : 0;
            final double mono = kick + snare + bass + crackle;
            l[i] = (float) (mono + hat * 0.7 + keys * 1.1);
            r[i] = (float) (mono + hat * 1.0 + keys * 0.9);
        }
    }

    /** Episch: 70 BPM, Pad-Swell, Tiefton-Drone und Timpani. */
    private static void epic(final float[] l, final float[] r, final Random rnd)
    {
        final double beat = beatSeconds(2);
        final int n = l.length;
        final double[] ph = new double[9];
        double lpL = 0, lpR = 0, dronePh = 0;
        for (int i = 0; i < n; i++)
        {
            final double t = i / (double) RATE;
            final double b = t / beat;
            final int beatI = (int) b;
            final int bar = beatI / 4;
            final double inBar = (b - bar * 4) * beat;
            final int[] ch = CHORDS[bar % 4];

            double sL = 0, sR = 0;
            for (int k = 0; k < 3; k++)
                for (int d = 0; d < 3; d++)
                {
                    final int idx = k * 3 + d;
                    // The root keeps its pitch and the other two tones go up an octave. Each is
                    // detuned by ±0.3% and given a 0.2% vibrato at 5.5 Hz, offset in phase by k.
                    final double f = note(ch[k] + (k == 0 ? 0 : 12)) * (1 + (d - 1) * 0.003)
                                   * (1 + 0.002 * Math.sin(11 * Math.PI * t + k));
                    ph[idx] = (ph[idx] + f / RATE) % 1;
                    final double s = 2 * ph[idx] - 1;
                    // The left channel takes the flat and centre copies, the right channel the
                    // centre and sharp copies.
                    if (d != 2) sL += s;
                    if (d != 0) sR += s;
                }
            lpL += 0.035 * (sL - lpL);
            lpR += 0.035 * (sR - lpR);
            // The swell ramps over 1.2 s in every bar, on top of a 3 s fade-in for the whole
            // track.
            final double swell = Math.min(1, inBar / 1.2) * 0.070 * Math.min(1, t / 3.0);

            // The drone sits two octaves below the root.
            dronePh = (dronePh + note(ch[0] - 24) / RATE) % 1;
            final double drone = Math.sin(2 * Math.PI * dronePh) * 0.22;

            double timp = 0;
            if (bar >= 2)
            {
                double hit = inBar;
                // Timpani strike at each bar start from bar 2 on. In every fourth bar, hit
                // restarts at beat 4 for a second stroke.
                if (bar % 4 == 3 && inBar > beat * 3) hit = inBar - beat * 3;
                final double f = 55 + 40 * Math.exp(-hit * 12);
                timp = Math.sin(2 * Math.PI * f * hit) * Math.exp(-hit * 3.5) * 0.60
                     + (rnd.nextDouble() * 2 - 1) * Math.exp(-hit * 40) * 0.15;
            }

            final double mono = drone + timp;
            l[i] = (float) (mono + lpL * swell);
            r[i] = (float) (mono + lpR * swell);
        }
    }

    /* ===== Sprecher-WAV laden ===== */

    /**
     * Liest eine PCM-16-Bit-WAV (beliebige Rate/Kanäle) und wandelt auf RATE/mono.
     *
     * @return Mono-Samples bei {@link #RATE}, null bei Fehler oder nicht unterstütztem Format
     */
    static float[] readWav(final File f)
    {
        try
        {
            final byte[] b = Files.readAllBytes(f.toPath());
            // Der "data"-Chunk muss nicht an Offset 44 beginnen — alle Chunks durchlaufen und
            // erst bei "data" stoppen.
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // These defaults apply if no fmt chunk comes before the data chunk.
            int ch = 1, rate = 22050, bits = 16, dataAt = -1, dataLen = 0;
            // Starting at 12 skips the RIFF id, the RIFF size and the WAVE tag.
            for (int pos = 12; pos + 8 <= b.length; )
            {
                final String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
                final int len = bb.getInt(pos + 4);
                if (id.equals("fmt "))
                {
                    // Counted from the chunk id, fmt holds the channel count at +10, the sample
                    // rate at +12 and bits per sample at +22.
                    ch = bb.getShort(pos + 10);
                    rate = bb.getInt(pos + 12);
                    bits = bb.getShort(pos + 22);
                }
                else if (id.equals("data"))
                {
                    dataAt = pos + 8;
                    // A negative length, such as an unsigned size above 2 GB, or a truncated file
                    // is clamped to the bytes actually present.
                    dataLen = Math.min(len < 0 ? b.length : len, b.length - dataAt);
                    break;
                }
                // A chunk with len 5 advances pos by 14, because odd lengths carry a pad byte.
                pos += 8 + len + (len & 1); // Chunks sind auf gerade Längen gepadded
            }
            if (dataAt < 0 || bits != 16 || ch < 1) return null;
            // A trailing partial frame is dropped.
            final int frames = dataLen / (2 * ch);
            final float[] mono = new float[frames];
            for (int i = 0; i < frames; i++)
            {
                float s = 0;
                // Channels are averaged and scaled to the range [-1, 1).
                for (int c = 0; c < ch; c++) s += bb.getShort(dataAt + (i * ch + c) * 2) / 32768f;
                mono[i] = s / ch;
            }
            // Linear auf RATE resamplen
            final int outN = (int) (frames * (long) RATE / rate);
            final float[] out = new float[outN];
            for (int i = 0; i < outN; i++)
            {
                final double src = i * (double) rate / RATE;
                final int a = (int) src;
                final float fr = (float) (src - a);
                // Each output sample blends the two nearest input samples. The last sample has no
                // right neighbour and repeats itself.
                out[i] = a + 1 < frames ? mono[a] * (1 - fr) + mono[a + 1] * fr : (a < frames ? mono[a] : 0);
            }
            return out;
        }
        catch (final Exception e)
        {
            // Any exception, such as an unreadable file, a rate of 0 dividing by zero, or an index
            // past the buffer, yields null, and write skips that voice.
            return null; // best effort
        }
    }

    /* ===== Impact: Spannungsriser (0.7 s) + Boom (1.6 s) ===== */
    private static void impact(final float[] l, final float[] r, final double at, final Random rnd)
    {
        // Sample index of the boom. The riser ends here.
        final int c = (int) (at * RATE);
        double lp = 0;
        final int pre = (int) (0.7 * RATE);
        for (int i = Math.max(0, c - pre); i < Math.min(l.length, c); i++)
        {
            final double u = 1 - (c - i) / (0.7 * RATE);
            final double noise = rnd.nextDouble() * 2 - 1;
            // As u rises from 0 to 1 over 0.7 s, the filter coefficient grows from 0.02 to 0.52,
            // so the noise brightens while its level rises with u².
            lp += (0.02 + 0.50 * u * u) * (noise - lp);
            final double v = lp * u * u * 0.35;
            l[i] += (float) v;
            r[i] += (float) v;
        }
        final int post = (int) (1.6 * RATE);
        // Both parts are clipped to the buffer, so an impact near either end is cut short.
        for (int i = Math.max(0, c); i < Math.min(l.length, c + post); i++)
        {
            final double x = (i - c) / (double) RATE;
            // The boom pitch sweeps from 112 Hz down toward 42 Hz, with a short noise click at its
            // start.
            final double f = 42 + 70 * Math.exp(-x * 14);
            final double v = Math.sin(2 * Math.PI * f * x) * Math.exp(-x * 2.6) * 0.85
                           + (rnd.nextDouble() * 2 - 1) * Math.exp(-x * 30) * 0.30;
            l[i] += (float) v;
            r[i] += (float) v;
        }
    }

    /* ===== Abmischung: weicher tanh-Limiter, Ein-/Ausblenden, Normalisierung ===== */
    private static void finish(final float[] l, final float[] r)
    {
        final int n = l.length;
        // Fade-in lasts 1 s and fade-out 2 s, each capped at the track length. A one-second track
        // fades out across its whole length.
        final int fin = Math.min(n, RATE);
        final int fout = Math.min(n, RATE * 2);
        for (int i = 0; i < n; i++)
        {
            double g = 1.0;
            if (i < fin) g *= (double) i / fin;
            if (i > n - fout) g *= (double) (n - i) / fout;
            // tanh with a drive of 1.2 acts as a soft limiter.
            l[i] = (float) Math.tanh(l[i] * 1.2) * (float) g;
            r[i] = (float) Math.tanh(r[i] * 1.2) * (float) g;
        }
        // The small floor keeps a silent track from dividing by zero.
        float peak = 1e-6f;
        for (int i = 0; i < n; i++)
            peak = Math.max(peak, Math.max(Math.abs(l[i]), Math.abs(r[i])));
        // Scales the track so its loudest sample reaches 0.89.
        final float k = 0.89f / peak;
        for (int i = 0; i < n; i++) { l[i] *= k; r[i] *= k; }
    }

    private static void save(final File f, final float[] l, final float[] r) throws IOException
    {
        final int n = l.length;
        // Each frame takes 4 bytes: two channels of 16 bits each.
        final int data = n * 4;
        try (var out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f), 65536)))
        {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so reverseBytes turns each field into the
            // little-endian order WAV uses. The RIFF size is 36 header bytes plus the data.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // The fmt fields are PCM format 1, two channels, RATE, a byte rate of RATE × 4, a
            // block align of 4 and 16 bits.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * 4));
            out.writeShort(Short.reverseBytes((short) 4));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            for (int i = 0; i < n; i++)
            {
                // Each sample is clamped to [-1, 1], scaled to 32767 and written left before right
                // within each frame.
                out.writeShort(Short.reverseBytes((short) Math.round(Math.max(-1, Math.min(1, l[i])) * 32767)));
                out.writeShort(Short.reverseBytes((short) Math.round(Math.max(-1, Math.min(1, r[i])) * 32767)));
            }
        }
    }
}
