/*
 * Classifies reward ids into five types by looking them up in fixed id arrays, and answers per-id
 * questions other code asks while drawing and playing rewards: how many animation frames an id
 * has, which frame to show at a given time, and which sound sample it maps to. The type check in
 * type() comes first in frames() and feeds the drawing paths, and index() is shared by every
 * lookup.
 */
package de.dranetor.client.module.general;

public final class ProfileRewardCatalog {
    public static final String[] BANNERS = {
        "first_game", "bedsafe", "teiler", "rundgang", "schatz", "solo",
        "dreier", "vierer", "inselbauer", "ziel_erreicht", "turnier", "cape", "friend"
    };
    public static final String[] FRAMES = {
        "profil", "upgrades", "clan_held", "frueh_dia", "doppel_mode", "drill_gold",
        "kd_up", "platziert", "replay", "fotograf_auge", "hud", "angeber"
    };
    public static final String[] SOUNDS = {
        "setup10", "clutch", "combo", "fallen", "kaufrausch", "sim25", "ruhepol",
        "plaudertasche", "spielhalle", "ehrenwort", "konami", "rueckwaertsgang",
        "soundpack_kristall", "soundpack_galaxie"
    };
    public static final String[] CROSSHAIRS = {
        "start", "tnt", "blitzfinal", "fernschuss", "holzweg", "duell", "coach1",
        "zielwasser", "feinschliff", "gg"
    };
    public static final String[] LOADING = {
        "void", "maps20", "kartenkundig", "saison", "highlights", "redesign",
        "wochenende", "selbst"
    };

    private ProfileRewardCatalog() { }

    /**
     * Linear search that returns the first matching position, or -1 when the id is absent or null.
     */
    public static int index(String[] ids, String id) {
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(id)) return i;
        return -1;
    }

    /**
     * Arrays are checked in this order and the first hit wins; an unknown id gives the empty
     * string, which callers use as "not a reward".
     */
    public static String type(String id) {
        if (index(BANNERS, id) >= 0) return "banner";
        if (index(FRAMES, id) >= 0) return "rahmen";
        if (index(SOUNDS, id) >= 0) return "sound";
        if (index(CROSSHAIRS, id) >= 0) return "fadenkreuz";
        if (index(LOADING, id) >= 0) return "ladebild";
        return "";
    }

    public static boolean supports(String type) {
        return "banner".equals(type) || "rahmen".equals(type) || "sound".equals(type)
            || "fadenkreuz".equals(type) || "ladebild".equals(type);
    }

    public static boolean secret(String id) { return "konami".equals(id) || "rueckwaertsgang".equals(id) || "selbst".equals(id); }
    public static boolean gold(String id) {
        return "upgrades".equals(id) || "clan_held".equals(id) || "frueh_dia".equals(id)
            || "drill_gold".equals(id) || "fernschuss".equals(id) || "holzweg".equals(id)
            || "zielwasser".equals(id) || "spielhalle".equals(id);
    }

    // Listed rewards are static images; all others are animated sheets of eight frames.
    public static int frames(String id) {
        // Unknown ids have no frames at all, so frame() below also yields 0 for them.
        if (type(id).isEmpty()) return 0;
        // Ids found in the space-separated list count as static; for example "cape" gives 1, while
        // "tnt" gives 8.
        return "first_game teiler inselbauer cape friend profil platziert angeber start coach1 feinschliff void highlights redesign setup10 fallen".contains(id) && !id.isEmpty() ? 1 : 8;
    }

    public static int frame(String id, long millis, boolean motion) {
        // Cycles through eight 200 ms frames every 1600 ms; for example millis 3450 gives 3450 mod
        // 1600 = 250, and 250 / 200 = frame 1. Static art and motion off both stay on frame 0.
        return motion && frames(id) > 1 ? (int)(Math.floorMod(millis, 1600) / 200) : 0;
    }

    public static String sample(String id) {
        // Sound ids map to "profil_" + id, so "clutch" becomes "profil_clutch"; the soundpack_ ids
        // and every non-sound id give "".
        return index(SOUNDS, id) >= 0 && !id.startsWith("soundpack_") ? "profil_" + id : "";
    }
}
