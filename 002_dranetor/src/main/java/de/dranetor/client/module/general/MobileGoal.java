/*
 * Computes a goal's progress from sealed rounds plus the running one: for "wins" it counts rounds
 * whose third value is positive and whose end is at or after start, for "minutes" it sums the
 * milliseconds played since start and reports whole minutes, and any other metric yields 0.
 */
package de.dranetor.client.module.general;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MobileGoal {
    // Fortschritt eines Handy-Ziels aus versiegelten Runden und der laufenden Runde.
    private MobileGoal() {}

    public static long progress(String metric, long start, List<long[]> rounds, long roundStart, long now, boolean active) {
        long total = 0L;
        Set<Long> seen = new HashSet<>();
        for (long[] round : rounds) {
            // Doppelte Kopien derselben Runde werden nur einmal gezählt.
            if (round.length < 3 || round[0] <= 0L || round[0] > now || !seen.add(Long.valueOf(round[0]))) continue;
            // The duration in seconds is clamped to 0..21600 and the end is capped at now; e.g.
            // round start 1_000_000 ms, 90 s and goal start 1_030_000 give end 1_090_000, so
            // 60_000 ms, or 1 minute, is added.
            long end = Math.min(now, round[0] + Math.max(0L, Math.min(21_600L, round[1])) * 1000L);
            if ("wins".equals(metric)) {
                if (end >= start && round[2] > 0L) total++;
            } else if ("minutes".equals(metric)) total += Math.max(0L, end - Math.max(start, round[0]));
        }
        // The running round counts only when no sealed round has the same start.
        if ("minutes".equals(metric) && active && roundStart > 0L && roundStart <= now && !seen.contains(Long.valueOf(roundStart))) {
            total += Math.max(0L, now - Math.max(start, roundStart));
        }
        // Minuten werden ganzzahlig gemeldet.
        return "minutes".equals(metric) ? total / 60_000L : total;
    }
}
