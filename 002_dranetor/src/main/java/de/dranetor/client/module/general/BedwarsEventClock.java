/*
 * Estimates when the current Bedwars round began by reading scoreboard countdowns, so callers can
 * get the elapsed round time and generator tiers. Each call to observe passes the world, whether
 * Bedwars is active, the scoreboard lines and a millisecond timestamp. It matches the first
 * recognizable upgrade or late-game countdown and works back to a start time from that event's
 * offset in TIMES. elapsed reads the shared start field, and the tier helpers turn an elapsed
 * value into tier 1 to 3.
 */
package de.dranetor.client.module.general;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Derives the elapsed round time from Bedwars scoreboard countdown lines. */
final class BedwarsEventClock {
    /**
     * Scheduled offsets in seconds, ascending, indexed by event: 0 diamond II, 1 emerald II, 2
     * diamond III, 3 emerald III, 4 bed loss, 5 sudden death, 6 game end.
     */
    static final int[] TIMES = {360, 720, 1080, 1440, 1800, 2400, 3000};
    private static final Pattern LINE = Pattern.compile("^(Diamond|Diamant(?:en)?|Emerald|Smaragd(?:e)?)\\s+(II|III)(?:\\s+in\\s*:?[ ]*|\\s*:[ ]*)(\\d{1,2}):([0-5]\\d)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern LATE = Pattern.compile("^(Bed Gone|Beds? Destroy(?:ed|uction)|Betten weg|Bettenzerst\u00f6rung|Sudden Death|Pl\u00f6tzlicher Tod|Game End|Spielende)(?:\\s+in\\s*:?[ ]*|\\s*:[ ]*)(\\d{1,2}):([0-5]\\d)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private Object world;
    private long start = -1;
    private long observedAt;

    void observe(Object currentWorld, boolean bedwars, List<String> lines, long now) {
        if (world != currentWorld || !bedwars || currentWorld == null) {
            world = currentWorld;
            start = -1;
        }
        if (!bedwars || currentWorld == null) return;
        for (String line : lines) {
            // Formatting codes are stripped first so the anchored patterns can match the plain
            // text.
            String plain = line.replaceAll("\u00a7[0-9A-FK-ORa-fk-or]", "").trim();
            int event;
            int left;
            Matcher match = LINE.matcher(plain);
            if (match.matches()) {
                boolean diamond = match.group(1).regionMatches(true, 0, "Dia", 0, 3);
                event = (diamond ? 0 : 1) + ("III".equalsIgnoreCase(match.group(2)) ? 2 : 0);
                left = seconds(match, 3);
            } else {
                match = LATE.matcher(plain);
                if (!match.matches()) continue;
                String name = match.group(1);
                event = name.equalsIgnoreCase("Game End") || name.equalsIgnoreCase("Spielende") ? 6 : name.equalsIgnoreCase("Sudden Death") || name.equalsIgnoreCase("Pl\u00f6tzlicher Tod") ? 5 : 4;
                left = seconds(match, 2);
            }
            // Length of this event's countdown window; for emerald II this is 720 - 360 = 360 s,
            // so a reading above 6:00 is skipped.
            int duration = TIMES[event] - (event == 0 ? 0 : TIMES[event - 1]);
            if (left > duration) continue;
            // A reading of Diamond III with 5:00 left gives event 2, TIMES 1080 and left 300, so
            // start = now - 780000 ms and elapsed then reports 780 s.
            long candidate = now - (long) (TIMES[event] - left) * 1000L;
            // A small tolerance keeps the clock from jumping on every countdown update.
            if (start < 0 || Math.abs(candidate - start) > 1500L) start = candidate;
            observedAt = now;
            return;
        }
        // If no line has matched for more than 2 s, start is cleared and elapsed returns -1.
        if (now - observedAt > 2000L) start = -1;
    }

    private static int seconds(Matcher match, int group) {
        return Integer.parseInt(match.group(group)) * 60 + Integer.parseInt(match.group(group + 1));
    }

    int elapsed(long now) { return start < 0 ? -1 : (int) Math.max(0, (now - start) / 1000L); }
    /**
     * Reaching 1080 s gives tier 3 and reaching 360 s gives tier 2; emeraldTier uses 1440 s and
     * 720 s.
     */
    static int diamondTier(int elapsed) { return elapsed >= TIMES[2] ? 3 : elapsed >= TIMES[0] ? 2 : 1; }
    static int emeraldTier(int elapsed) { return elapsed >= TIMES[3] ? 3 : elapsed >= TIMES[1] ? 2 : 1; }
}
