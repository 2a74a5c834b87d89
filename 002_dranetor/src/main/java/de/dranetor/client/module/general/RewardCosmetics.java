/*
 * Holds the reward ids of each category and answers questions about them: which slot type an id
 * belongs to, how many frames a cape has, and whether a timed effect is still running. VictoryGate
 * stops a victory from being celebrated more than once.
 */
package de.dranetor.client.module.general;

/** Reine Freischaltlisten. */
public final class RewardCosmetics {
    public static final String[] KILLS = {"streak3", "kills10game", "absender"};
    public static final String[] FINALS = {"final1"};
    public static final String[] BEDS = {"bed1", "bed3game", "feuerwerk", "konter"};
    public static final String[] VICTORIES = {"win1", "comeback", "squad", "barfuss", "podest", "zuschauer", "neujahr"};
    public static final String[] CAPES = {"win100", "verteidiger", "final250", "alle_ueberleben",
            "speedbridge", "golem", "allrounder", "eventpass", "kino", "garderobe", "einladung", "mentor"};
    private RewardCosmetics() {}

    /**
     * Linear search that returns -1 when the id is absent, including for a null id.
     */
    public static int index(String[] ids, String id) {
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(id)) return i;
        return -1;
    }

    /**
     * The first list that contains the id decides the type; an unknown id gives "".
     */
    public static String type(String id) {
        if (index(KILLS, id) >= 0) return "effekt_kill";
        if (index(FINALS, id) >= 0) return "effekt_final";
        if (index(BEDS, id) >= 0) return "effekt_bett";
        if (index(VICTORIES, id) >= 0) return "sieg_feier";
        if (index(CAPES, id) >= 0) return "cape";
        return "";
    }

    public static boolean previewType(String type) {
        return ProfileRewardCatalog.supports(type) || "cape".equals(type)
                || "effekt_kill".equals(type) || "effekt_final".equals(type)
                || "effekt_bett".equals(type) || "sieg_feier".equals(type);
    }

    /**
     * Returns 0 for ids that are not capes, 1 for the two static capes and 8 for the rest.
     * RewardCapes sizes its caches with this value.
     */
    public static int capeFrames(String id) {
        if (index(CAPES, id) < 0) return 0;
        return "final250".equals(id) || "mentor".equals(id) ? 1 : 8;
    }

    public static String sound(String id) { return "belohnung_" + id; }

    /** Feiert nur neue Rundennummern; ohne Nummer sperrt es drei Sekunden lang. */
    public static final class VictoryGate {
        private long round = Long.MIN_VALUE;
        private long lastAt = Long.MIN_VALUE;
        public boolean accept(long key, long now) {
            // Keyless example: accept(0, 10_000) is true, accept(0, 12_000) is false and accept(0,
            // 13_000) is true. A keyed accept also sets lastAt, so a keyless call within 3 s after
            // it is rejected.
            if (key > 0 ? key == round : lastAt != Long.MIN_VALUE && now - lastAt < 3_000L) return false;
            // A keyless call stores its key of 0 or less in round, so the next positive key always
            // passes.
            round = key; lastAt = now; return true;
        }
        public void reset() { lastAt = round = Long.MIN_VALUE; }
    }

    /**
     * A negative start means the effect never started. The window is half-open: with start 1000
     * and duration 1800 it is true up to 2799 and false at 2800.
     */
    public static boolean active(long start, long now, long duration) {
        return start >= 0 && now >= start && now - start < duration;
    }
}
