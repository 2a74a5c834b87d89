package de.dranetor.client.module.general;

/** Reine Mapping-Funktion für Timezone und Mondphase. */
public final class SkyClock {
    private SkyClock() {}

    /** @return deterministische Minecraft-Overworldzeit in 0..191999 Ticks */
    public static long ticks(long epochMillis, int utcOffsetSeconds) {
        // Local seconds, so local midnight maps to clock 0.
        long seconds = Math.floorDiv(epochMillis, 1000) + utcOffsetSeconds;
        /* Ein echter Tag der Lokalzeit entspricht einem Minecraft-Tag. */
        long clock = Math.floorMod(seconds, 86_400) * 24_000 / 86_400;

        /* Referenz-Neumond 2000-01-06 18:14 UTC, Zyklus 29,530588853 Tage. */
        double lunarDays = (epochMillis - 947_182_440_000L) / 86_400_000.0;
        int phase = (int) Math.round(lunarDays / 29.530588853 * 8.0);
        // Eight days of 24000 ticks, one per moon phase. Local noon gives 12000, minus 6000, so
        // 6000.
        return Math.floorMod(phase + 4, 8) * 24_000L
                + Math.floorMod(clock - 6_000L, 24_000L);
    }
}
