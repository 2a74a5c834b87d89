/*
 * Converts 16-bit PCM samples to and from one-byte µ-law codes and clamps mixed sums back into
 * short range. It also maps a distance to a gain and rate-limits packets. Only Budget keeps state
 * between calls.
 */
package de.dranetor.client.module.general;

public final class VoiceCodec
{
    /** Abtastrate (Hz) und Samples pro Paket; kodiert wird µ-Law mit 8 Bit
     * pro Sample. */
    public static final int RATE = 16000;
    public static final int SAMPLES = 1280;

    private VoiceCodec() {}

    public static byte encode(short input)
    {
        int sample = input;
        int sign = (sample & 0x8000) >> 8;
        if (sign != 0) sample = -sample;
        // Capping at 32635 keeps the sample plus the 0x84 bias within 15 bits, so the exponent
        // search below stays valid.
        sample = Math.min(sample, 32635) + 0x84;
        int exponent = 7;
        // Finds the highest set bit from 14 down to 8. For example, 1000+132=1132 has bit 10
        // highest, giving exponent 3.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; exponent--, mask >>= 1) {}
        return (byte) ~(sign | exponent << 4 | (sample >> (exponent + 3)) & 0x0F);
    }

    public static short decode(byte input)
    {
        int sample = ~input;
        int value = ((sample & 0x0F) << 3) + 0x84;
        value <<= (sample & 0x70) >> 4;
        return (short) ((sample & 0x80) != 0 ? 0x84 - value : value - 0x84);
    }

    public static short clamp(int input)
    {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, input));
    }

    public static float attenuation(double distance, double range)
    {
        // Gain is 1 up to distance 3, then falls linearly. For example, range 20 and distance 11.5
        // gives 8.5/17 = 0.5.
        return (float) Math.max(0.0, Math.min(1.0, (range - Math.max(0.0, distance)) / Math.max(1.0, range - 3.0)));
    }

    /** Lokales Ratenlimit gegen Flooding: höchstens 16 Pakete pro Sekunde;
     * ältere oder wiederholte Audio-Sequenzen werden verworfen. */
    public static final class Budget
    {
        private long window;
        private int count;
        private long lastSequence = -1;

        public boolean accept(long now, long sequence, boolean audio)
        {
            if (now < window || now - window >= 1000L) { window = now; count = 0; }
            // The count rises before the sequence check, so rejected packets still use up the
            // per-second budget.
            if (++count > 16 || audio && sequence <= lastSequence) return false;
            if (audio) lastSequence = sequence;
            return true;
        }
    }
}
