/*
 * Picks the next bot level from practice history so it climbs or drops by one only after three
 * finished games at one level. label maps a level from 0 to 3 to its tier name.
 */
package de.dranetor.client.module.general;

import java.util.List;

/** Deterministic completed-history difficulty policy; it cannot exceed bundled levels. */
public final class AdaptiveBotDifficulty {
    public static final int INITIAL = 1, MAX = 3;
    private AdaptiveBotDifficulty() { }

    public static int next(List<ReplayPracticeHistory.Entry> entries) {
        int level = INITIAL, count = 0, wins = 0;
        // Scans newest first, skipping entries without a level or not completed. It stops at a
        // level change or after three matches. If the three newest finished games at level 1
        // include two wins or survivals, next returns 2, otherwise 0. With fewer than three, the
        // level is kept.
        for (int i = entries.size() - 1; i >= 0; i--) {
            ReplayPracticeHistory.Entry e = entries.get(i);
            if (e.botLevel == null || !e.completed()) continue;
            if (count == 0) level = e.botLevel;
            if (e.botLevel != level) break;
            if (e.end == ReplayPracticeReview.End.WIN || e.end == ReplayPracticeReview.End.SURVIVED) wins++;
            if (++count == 3) break;
        }
        if (count < 3) return level;
        return Math.max(0, Math.min(MAX, level + (wins >= 2 ? 1 : -1)));
    }

    public static String label(int level, boolean en) {
        String[] tiers = en ? new String[]{"Bronze", "Silver", "Gold", "Diamond"}
                : new String[]{"Bronze", "Silber", "Gold", "Diamant"};
        // Valid only for 0 to MAX, the range next produces.
        return tiers[level];
    }
}
