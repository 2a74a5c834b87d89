package de.dranetor.client.module.general;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Eigene Musik & Effekte - prozedural berechnete Stimmen (Kick, Clap, Hats,
 * Bass, Pad, Arpeggio, Keys, Streicher, Pauke), geschrieben als klassische
 * 16-bit-Stereo-RIFF-.wav.
 *
 *  - eigener BPM je Stil
 *  - Impact-Effekte (Wind + Dong) an frei wählbaren Zeitpunkten
 *  - Sidechain-Ducking: rund um jede eingemischte Stimme wird die Musik
 *    gedimmt, die Stimme selbst liegt leicht angehoben darüber
 * Stil -1 = keine Musik, nur Impacts und Stimmen.
 */
public final class VideoMusic
{
    private VideoMusic() {}

    /** Stil-Namen für den UI-Dialog (Index = Style in {@link #write}). */
    public static final String[] STYLES = {"Hype", "Chill", "Episch"};

    private static final int RATE = 44100;

    /** Akkordschleife Am - F - C - G (MIDI-Noten). */
    private static final int[][] CHORDS = {
        {57, 60, 64}, {53, 57, 60}, {48, 52, 55}, {55, 59, 62}
    };

    /** Sekunden pro Beat für den jeweiligen Stil (Hype 128, Chill 84,
     *  Episch 70 BPM). */
    public static double beatSeconds(int style)
    {
        // Any style other than 1 or 2, including -1, uses 128 BPM. For example, 60 / 128 gives
        // 0.46875 s per beat.
        return 60.0 / (style == 1 ? 84 : style == 2 ? 70 : 128);
    }

    /** Erzeugt die Musik-Spur als .wav (stereo). Stil 0 = Hype, 1 = Chill,
     *  2 = Episch, -1 = keine Musik. An den Zeitpunkten in {@code impacts}
     *  (Sekunden) werden Impact-Effekte gesetzt. */
    public static void write(File wav, int style, double seconds, List<Double> impacts) throws IOException
    {
        write(wav, style, seconds, impacts, null);
    }

    /** Wie {@link #write(File,int,double,List)}, aber mit Voice-over-Stimmen:
     *  jedes Element ist {Startzeit in Sekunden (Double), WAV-Datei (File)}. */
    public static void write(File wav, int style, double seconds, List<Double> impacts,
            List<Object[]> voices) throws IOException
    {
        // Lengths under one second are raised to one second, and the sample count is truncated.
        // For example, 10 s gives 441000 frames.
        int n = (int) (Math.max(1, seconds) * RATE);
        float[] l = new float[n];
        float[] r = new float[n];
        // The seed is fixed per style, so equal inputs give an identical file. Impacts draw from
        // the same generator after the style does, so changing how many random calls a style makes
        // also changes the impact noise.
        Random rnd = new Random(7 + Math.max(0, style));

        switch (style) {
            case 1 -> chill(l, r, rnd);
            case 2 -> epic(l, r, rnd);
            case -1 -> {}
            default -> hype(l, r, rnd);
        }

        // Stimmen einlesen (nicht lesbare Dateien werden übersprungen - die
        // Musik darf daran nicht scheitern) und als Sidechain-Trigger einplanen
        List<float[]> vs = new java.util.ArrayList<>();
        List<Integer> vat = new java.util.ArrayList<>();
        if (voices != null)
        {
            for (Object[] v : voices)
            {
                // Element layout is {Double start seconds, File}. A null result means the voice is
                // skipped, along with its ducking.
                float[] pcm = readWav((File) v[1]);
                if (pcm != null)
                {
                    vs.add(pcm);
                    // A negative start is allowed; the part before zero is dropped when mixing.
                    vat.add((int) (((Double) v[0]) * RATE));
                }
            }
        }
        // Sidechain: rund um jede Stimme wird die Musik mit 0,3 s Rampe auf
        // 30 % gedimmt
        if (!vs.isEmpty())
        {
            // The gain is the minimum over all voices, so overlapping voices never dim the music
            // below 30 %.
            float[] duck = new float[n];
            java.util.Arrays.fill(duck, 1f);
            int ramp = (int) (RATE * 0.3);
            for (int k = 0; k < vs.size(); k++)
            {
                int a = vat.get(k), b = a + vs.get(k).length;
                for (int i = Math.max(0, a - ramp); i < Math.min(n, b + ramp); i++)
                {
                    // The gain falls linearly from 1 at a - ramp (13230 samples) to 0.3 at a,
                    // holds there, then rises back to 1 at b + ramp.
                    float g = i < a ? 1f - 0.7f * (i - (a - ramp)) / ramp
                        : i > b ? 0.3f + 0.7f * (i - b) / ramp : 0.3f;
                    duck[i] = Math.min(duck[i], g);
                }
            }
            // Ducking runs before impacts and voices are added, so only the music bed is dimmed.
            for (int i = 0; i < n; i++)
            {
                l[i] *= duck[i];
                r[i] *= duck[i];
            }
        }

        // Impact-Effekte (Wind + Dong) über die Spur
        if (impacts != null)
        {
            for (double at : impacts) impact(l, r, at, rnd);
        }

        // Voice-over obendrauf - leicht angehoben, damit es vor dem Bett sitzt
        for (int k = 0; k < vs.size(); k++)
        {
            float[] pcm = vs.get(k);
            int a = vat.get(k);
            // The boost is applied before finish(), whose saturation and normalization act on the
            // full mix.
            final float boost = 1.4f;
            for (int i = 0; i < pcm.length && a + i < n; i++)
            {
                if (a + i < 0) continue;
                l[a + i] += pcm[i] * boost;
                r[a + i] += pcm[i] * boost;
            }
        }

        // This runs last, so the fades and normalization also cover impacts and voices.
        finish(l, r);
        save(wav, l, r);
    }

    /** Hype: Four-on-the-floor mit Atmen, Air-Pump-Pad und Rave-Hook. */
    private static void hype(float[] l, float[] r, Random rnd)
    {
        double beat = beatSeconds(0);
        int n = l.length;
        double bassPh = 0, lpB = 0, arpPh = 0, lpPadL = 0, lpPadR = 0, hpHat = 0;
        double[] padPh = new double[9];
        for (int i = 0; i < n; i++)
        {
            double t = i / (double) RATE;
            // The position is measured in beats. At 128 BPM, t = 1 s gives b ≈ 2.13, so beatI = 2
            // and bar = 0.
            double b = t / beat;
            int beatI = (int) b;
            int bar = beatI / 4;
            double inBeat = (b - beatI) * beat;
            // Chords change every bar and repeat every four bars.
            int[] ch = CHORDS[bar % 4];
            boolean intro = bar < 4;

            double kick = 0, duck = 1;
            // The intro covers bars 0–3. The kick already starts at bar 2, while the clap and bass
            // wait for bar 4.
            if (!intro || bar >= 2)
            {
                double f = 45 + 110 * Math.exp(-inBeat * 30);
                kick = Math.sin(2 * Math.PI * f * inBeat) * Math.exp(-inBeat * 9) * 0.9;
                // Air-Pump: kurzes Atmen direkt nach dem Kick
                duck = 0.35 + 0.65 * Math.min(1, inBeat / (beat * 0.55));
            }
            double clap = 0;
            // An odd beatI means beats 2 and 4 of each bar.
            if (!intro && beatI % 2 == 1)
            {
                clap = (rnd.nextDouble() * 2 - 1) * Math.exp(-inBeat * 22) * 0.35;
            }
            // This is the number of seconds since the current eighth note started.
            double half = (b * 2 - Math.floor(b * 2)) * beat / 2;
            double noise = rnd.nextDouble() * 2 - 1;
            // This is a one-pole lowpass, so noise minus hpHat is a highpass.
            hpHat += 0.6 * (noise - hpHat);
            double hat = ((int) (b * 2)) % 2 == 1 && bar >= 1
                ? (noise - hpHat) * Math.exp(-half * 55) * 0.22 : 0;
            // Bass setzt erst nach dem Intro (4 Takte) ein
            double bf = note(ch[0] - 24);
            // The phase stays in [0, 1), so the saw runs from -1 to 1.
            bassPh = (bassPh + bf / RATE) % 1;
            double saw = 2 * bassPh - 1;
            lpB += 0.08 * (saw - lpB);
            double bass = intro ? 0 : lpB * 0.5 * Math.exp(-half * 4) * duck;

            // Air-Pump-Pad: Akkordtöne eine Oktave höher als je drei leicht
            // verstimmte Sägezähne, tiefpassgefiltert und im Stereo verteilt
            double padL = 0, padR = 0;
            for (int k = 0; k < 3; k++)
            {
                for (int d = 0; d < 3; d++)
                {
                    // Detune is ±0.4 %: d = 0 gives ×0.996, and d = 2 gives ×1.004.
                    double f = note(ch[k] + 12) * (1 + (d - 1) * 0.004);
                    padPh[k * 3 + d] = (padPh[k * 3 + d] + f / RATE) % 1;
                    double s = 2 * padPh[k * 3 + d] - 1;
                    if (d == 0) padL += s;
                    else if (d == 2) padR += s;
                    else { padL += s * 0.5; padR += s * 0.5; }
                }
            }
            lpPadL += 0.05 * (padL - lpPadL);
            lpPadR += 0.05 * (padR - lpPadR);
            // The pad fades in over the first 2 s.
            double padAmp = 0.06 * duck * Math.min(1, t / 2);

            // Rave-Hook ab Bar 8: kurze Motiv-Figur über den Akkord
            double arp = 0;
            if (bar >= 8)
            {
                // step counts sixteenth notes. The last two of every eight jump up an octave,
                // while the note cycles through the three chord tones.
                int step = (int) (b * 4);
                double sub = (b * 4 - step) * beat / 4;
                int up = step % 8 >= 6 ? 12 : 0;
                double f = note(ch[step % 3] + 24 + up);
                arpPh = (arpPh + f / RATE) % 1;
                // This is a square wave with a fresh decay on every sixteenth.
                arp = (arpPh < 0.5 ? 1 : -1) * Math.exp(-sub * 18) * 0.05;
            }

            double mono = (kick + clap + bass);
            // Hat and hook are 20 % quieter on the left, which places them slightly right.
            l[i] = (float) (mono + hat * 0.8 + lpPadL * padAmp + arp * 0.8);
            r[i] = (float) (mono + hat + lpPadR * padAmp + arp);
        }
    }

    /** Chill: Lo-fi-Downtempo, Swing-Hats, Schallplatten-Knistern, weiche
     *  Keys und warme Sub-Basswelle. */
    private static void chill(float[] l, float[] r, Random rnd)
    {
        double beat = beatSeconds(1);
        int n = l.length;
        double lpN = 0, bassPh = 0;
        double[] keyPh = new double[3];
        for (int i = 0; i < n; i++)
        {
            double t = i / (double) RATE;
            double b = t / beat;
            int beatI = (int) b;
            int bar = beatI / 4;
            double inBeat = (b - beatI) * beat;
            double inBar = (b - bar * 4) * beat;
            // Here a chord lasts two bars, so the loop spans eight bars.
            int[] ch = CHORDS[(bar / 2) % 4];

            // weicher Kick auf 1 & 3
            double kick = 0;
            if (beatI % 4 == 0 || beatI % 4 == 2)
            {
                double f = 50 + 60 * Math.exp(-inBeat * 25);
                kick = Math.sin(2 * Math.PI * f * inBeat) * Math.exp(-inBeat * 8) * 0.7;
            }
            // Snare + Hat mit Swing auf den Off-Acht
            double noise = rnd.nextDouble() * 2 - 1;
            // lpN serves as the lowpassed snare body, and noise minus lpN is the hat.
            lpN += 0.3 * (noise - lpN);
            double snare = beatI % 2 == 1
                ? (lpN * 0.6 + Math.sin(2 * Math.PI * 190 * inBeat) * 0.3) * Math.exp(-inBeat * 16) * 0.35 : 0;
            double eighth = b * 2;
            int e = (int) eighth;
            // Odd eighths start 18 % of an eighth late. Until then ein is clamped to 0, which
            // holds the envelope at 1.
            double swingOff = (e % 2 == 1) ? 0.18 : 0;
            double ein = Math.max(0, eighth - e - swingOff) * beat / 2;
            double hat = (noise - lpN) * Math.exp(-ein * 70) * 0.10;

            // Keys: Dreiklang aus Sinus + Oktave, Hüllkurve alle zwei Beats
            // neu angeschlagen, leichtes Tremolo
            double keys = 0;
            // The envelope restarts every two beats within the bar.
            double env = Math.exp(-((inBar % (beat * 2))) * 1.4);
            for (int k = 0; k < 3; k++)
            {
                double f = note(ch[k] + 12);
                keyPh[k] = (keyPh[k] + f / RATE) % 1;
                keys += Math.sin(2 * Math.PI * keyPh[k]) + 0.25 * Math.sin(2 * Math.PI * 2 * keyPh[k]);
            }
            // This is a 5 Hz tremolo of ±15 %.
            double swirl = 1 + 0.15 * Math.sin(2 * Math.PI * t * 5);
            keys *= 0.07 * env * swirl;

            // warmer Sub-Bass mit kurzem Einschwingen zu Taktbeginn
            bassPh = (bassPh + note(ch[0] - 12) / RATE) % 1;
            // The bass reaches full level 1/8 s into each bar.
            double bass = Math.sin(2 * Math.PI * bassPh) * 0.28
                * Math.min(1, inBar * 8);

            // Plattenknistern
            double crackle = rnd.nextDouble() < 0.0008 ? (rnd.nextDouble() * 2 - 1) * 0.25 : 0;

            double mono = kick + snare + bass + crackle;
            // Keys etwas nach links, Hats etwas nach rechts
            l[i] = (float) (mono + hat * 0.7 + keys * 1.1);
            r[i] = (float) (mono + hat + keys * 0.9);
        }
    }

    /** Episch: weite Streicherflächen, tiefer Drone und Pauken-Downbeat. */
    private static void epic(float[] l, float[] r, Random rnd)
    {
        double beat = beatSeconds(2);
        int n = l.length;
        double[] ph = new double[9];
        double lpL = 0, lpR = 0, dronePh = 0;
        for (int i = 0; i < n; i++)
        {
            double t = i / (double) RATE;
            double b = t / beat;
            int beatI = (int) b;
            int bar = beatI / 4;
            double inBar = (b - bar * 4) * beat;
            int[] ch = CHORDS[bar % 4];

            // Streicher: pro Akkordton drei leicht verstimmte Sägezähne mit
            // langsamem Vibrato, links/rechts verteilt
            double sL = 0, sR = 0;
            for (int k = 0; k < 3; k++)
            {
                for (int d = 0; d < 3; d++)
                {
                    // The root keeps its pitch, and the other tones sound an octave higher.
                    // Vibrato is 5.5 Hz at ±0.2 %, and its phase is offset per tone by k.
                    double f = note(ch[k] + (k == 0 ? 0 : 12))
                        * (1 + (d - 1) * 0.003) * (1 + 0.002 * Math.sin(2 * Math.PI * 5.5 * t + k));
                    ph[k * 3 + d] = (ph[k * 3 + d] + f / RATE) % 1;
                    double s = 2 * ph[k * 3 + d] - 1;
                    // d = 0 is left only, d = 2 is right only, and d = 1 goes to both.
                    if (d != 2) sL += s;
                    if (d != 0) sR += s;
                }
            }
            lpL += 0.035 * (sL - lpL);
            lpR += 0.035 * (sR - lpR);
            // Anschwellen pro Takt und Einblenden über die ersten 3 s
            double swell = 0.07 * Math.min(1, inBar / 1.2) * Math.min(1, t / 3);

            // tiefer Drone auf dem Grundton + Pauken-Downbeat
            dronePh = (dronePh + note(ch[0] - 24) / RATE) % 1;
            // The drone sits two octaves below the chord root.
            double drone = Math.sin(2 * Math.PI * dronePh) * 0.22;
            double timp = 0;
            // Timpani start at bar 2; bars 0 and 1 carry only drone and strings.
            if (bar >= 2)
            {
                double hit = inBar;
                // jeder 4. Takt bekommt auf Beat 4 einen zweiten Schlag
                if (bar % 4 == 3 && inBar > beat * 3) hit = inBar - beat * 3;
                double f = 55 + 40 * Math.exp(-hit * 12);
                timp = (Math.sin(2 * Math.PI * f * hit) * Math.exp(-hit * 3.5) * 0.6
                    + (rnd.nextDouble() * 2 - 1) * Math.exp(-hit * 40) * 0.15);
            }

            double mono = drone + timp;
            l[i] = (float) (mono + lpL * swell);
            r[i] = (float) (mono + lpR * swell);
        }
    }

    /** Lädt ein 16-bit-PCM-WAV (beliebig viele Kanäle) als mono-Mix bei
     *  {@value #RATE} Hz (linear resampelt) - fehlerhafte oder andere
     *  Dateien ergeben {@code null}. */
    static float[] readWav(File f)
    {
        try
        {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // These defaults apply when no "fmt " chunk appears before "data".
            int ch = 1, rate = 22050, bits = 16, dataAt = -1, dataLen = 0;
            // The 12-byte RIFF/WAVE header is skipped without being checked.
            int pos = 12;
            while (pos + 8 <= b.length)
            {
                String id = new String(b, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
                int len = bb.getInt(pos + 4);
                if (id.equals("fmt "))
                {
                    ch = bb.getShort(pos + 10);
                    rate = bb.getInt(pos + 12);
                    bits = bb.getShort(pos + 22);
                }
                else if (id.equals("data"))
                {
                    dataAt = pos + 8;
                    // A negative length, or one past the end of the file, means reading up to the
                    // end of the file.
                    dataLen = Math.min(len < 0 ? b.length : len, b.length - dataAt);
                    break;
                }
                // Chunks are padded to an even length.
                pos += 8 + len + (len & 1);
            }
            // Only 16-bit samples are accepted; other depths return null.
            if (dataAt < 0 || bits != 16 || ch < 1) return null;
            // A trailing partial frame is dropped.
            int frames = dataLen / (2 * ch);
            float[] mono = new float[frames];
            for (int i = 0; i < frames; i++)
            {
                float s = 0;
                for (int c = 0; c < ch; c++) s += bb.getShort(dataAt + (i * ch + c) * 2) / 32768f;
                mono[i] = s / ch;
            }
            // auf die Zielrate resampeln
            int outN = (int) ((long) frames * RATE / rate);
            float[] out = new float[outN];
            for (int i = 0; i < outN; i++)
            {
                double src = (double) i * rate / RATE;
                int a = (int) src;
                float fr = (float) (src - a);
                // This is linear interpolation. At the end, the last frame is held, and positions
                // past it read 0.
                out[i] = a + 1 < frames ? mono[a] * (1 - fr) + mono[a + 1] * fr
                    : (a < frames ? mono[a] : 0);
            }
            return out;
        }
        catch (Exception e)
        {
            // Any failure, including reads beyond the buffer, yields null rather than an
            // exception.
            return null;
        }
    }

    /** MIDI-Note → Hz (A4 = 440). */
    private static double note(double midi)
    {
        // For example, 57 gives 220 Hz, and 45 gives 110 Hz.
        return 440 * Math.pow(2, (midi - 69) / 12);
    }

    /** Impact-Effekt: anschwellendes, gefiltertes Rauschen bis zum Zeitpunkt
     *  {@code at}, danach ein tiefer Schlag mit Rauschanschlag. */
    private static void impact(float[] l, float[] r, double at, Random rnd)
    {
        // Impacts partly or wholly outside the track are clipped by the loop bounds.
        int c = (int) (at * RATE);
        // 1. Wind: 0,7 s anschwellendes Rauschen, Filter öffnet sich zum Einschlag
        double pre = RATE * 0.7;
        double lp = 0;
        for (int i = Math.max(0, c - (int) pre); i < Math.min(l.length, c); i++)
        {
            // u runs from 0 at the start of the wind to 1 at the hit; its square shapes the level.
            double u = 1 - (c - i) / pre;
            double noise = rnd.nextDouble() * 2 - 1;
            // The filter coefficient rises from 0.02 to 0.52, so the sound gets brighter toward
            // the hit.
            lp += (0.02 + 0.5 * u * u) * (noise - lp);
            double v = lp * u * u * 0.35;
            l[i] += (float) v;
            r[i] += (float) v;
        }
        // 2. Dong: tiefer Schlag (fallende Subtiefe + Rauschanschlag), 1,6 s
        for (int i = Math.max(0, c); i < Math.min(l.length, c + 70560); i++)
        {
            double x = (i - c) / (double) RATE;
            // The pitch falls from 112 Hz toward 42 Hz.
            double f = 42 + 70 * Math.exp(-x * 14);
            double v = Math.sin(2 * Math.PI * f * x) * Math.exp(-x * 2.6) * 0.85
                + (rnd.nextDouble() * 2 - 1) * Math.exp(-x * 30) * 0.3;
            l[i] += (float) v;
            r[i] += (float) v;
        }
    }

    private static void finish(float[] l, float[] r)
    {
        int n = l.length;
        // The fade-in lasts 1 s and the fade-out 2 s, both capped at the track length.
        int fin = Math.min(n, RATE), fout = Math.min(n, RATE * 2);
        for (int i = 0; i < n; i++)
        {
            double g = 1;
            if (i < fin) g *= i / (double) fin;            // weiches Einblenden (Bett)
            if (i > n - fout) g *= (n - i) / (double) fout; // weiches Ausblenden
            // leichte Sättigung statt rohem Clip
            l[i] = (float) Math.tanh(l[i] * 1.2) * (float) g;
            r[i] = (float) Math.tanh(r[i] * 1.2) * (float) g;
        }
        // Peak-Normalisierung: das Bett bleibt hörbar, aber es schreit nicht
        // durch die Sprache (Ziel ca. -1 dB)
        float peak = 1.0E-6f;
        for (int i = 0; i < n; i++)
        {
            peak = Math.max(peak, Math.max(Math.abs(l[i]), Math.abs(r[i])));
        }
        // 0.89 is about -1 dBFS. Quiet mixes are scaled up as well.
        float k = 0.89f / peak;
        for (int i = 0; i < n; i++)
        {
            l[i] *= k;
            r[i] *= k;
        }
    }

    /** Schreibt eine 16-bit-Stereo-PCM-WAV. */
    private static void save(File f, float[] l, float[] r) throws IOException
    {
        int n = l.length;
        // Each frame is 4 bytes: two channels of 2 bytes each.
        int data = n * 4;
        try (java.io.DataOutputStream o = new java.io.DataOutputStream(
            new java.io.BufferedOutputStream(new java.io.FileOutputStream(f), 65536)))
        {
            // DataOutputStream writes big-endian, so every number is byte-reversed to get RIFF
            // little-endian.
            o.writeBytes("RIFF");
            // The RIFF size counts everything after these first 8 bytes, so it is 36 header bytes
            // plus data.
            o.writeInt(Integer.reverseBytes(36 + data));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeShort(Short.reverseBytes((short) 1));      // PCM
            o.writeShort(Short.reverseBytes((short) 2));      // stereo
            o.writeInt(Integer.reverseBytes(RATE));
            // These are the byte rate, then the block alignment of 4 bytes per frame.
            o.writeInt(Integer.reverseBytes(RATE * 4));
            o.writeShort(Short.reverseBytes((short) 4));
            o.writeShort(Short.reverseBytes((short) 16));
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(data));
            for (int i = 0; i < n; i++)
            {
                // Values are clamped to [-1, 1] before scaling, so the short cast never wraps.
                o.writeShort(Short.reverseBytes((short) Math.round(
                    Math.max(-1, Math.min(1, l[i])) * 32767)));
                o.writeShort(Short.reverseBytes((short) Math.round(
                    Math.max(-1, Math.min(1, r[i])) * 32767)));
            }
        }
    }
}
