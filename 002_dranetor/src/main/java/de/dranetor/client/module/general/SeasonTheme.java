/*
 * Loads per-season theme data from bundled JSON resources and tracks the player's mission progress
 * for the current season in one data file. of() parses and caches a Theme with its Mission list,
 * and current() picks the theme for the season Ranked reports. afterRound() is fed finished
 * rounds. It adds to each unfinished mission's counter in the shared progress object, writes it
 * through save() and shows toasts when a mission or the whole season is completed. Progress,
 * announcement state and completion flags all live in that one lazily loaded JsonObject, which the
 * synchronized static methods share under the class lock.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saison-Thema: Name, Akzentfarbe, Ascy-Skin, Ladebild und Missionen einer
 * Saison, gelesen aus /assets/bwclient/saisons/&lt;n&gt;.json.
 */
public final class SeasonTheme {
    private SeasonTheme() {
    }

    /**
     * One mission of a season: check names the round counter that afterRound adds up, and goal is
     * the value at which progress counts as done.
     */
    public static final class Mission {
        public String id;
        public String de;
        public String en;
        public String check;
        public int goal; // Zielwert der Mission
        /**
         * Picks the English or German text by the current language setting.
         */
        public String text() {
            return Lang.english() ? en : de;
        }
    }

    /**
     * Parsed season theme; the string fields start empty, so a theme never holds null there even
     * before of() fills them.
     */
    public static final class Theme {
        public int number;
        public String name = "";
        public String nameEn = "";
        public String accent = "";
        public String ascySkin = "";
        public String loadingImage = "";
        public final List<Mission> missions = new ArrayList<>();
        /**
         * Falls back to the German name when the English one is empty; for example, English active
         * with nameEn "" gives name.
         */
        public String title() {
            return Lang.english() && !nameEn.isEmpty() ? nameEn : name;
        }
    }

    /**
     * Holds a result for every season number asked for, including null for a missing or unreadable
     * file, so a failing season is looked up only once.
     */
    private static final Map<Integer, Theme> CACHE = new HashMap<>();
    /**
     * Progress object loaded lazily by data() and shared by every progress method; null means not
     * loaded yet.
     */
    private static com.google.gson.JsonObject data;
    /** Set when the progress file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    private static String tr(String german, String en) {
        return Lang.tr(german, en);
    }

    /** Lädt das Thema einer Saison (gecacht); unbekannte Saison → null. */
    public static synchronized Theme of(int number) {
        // Uses containsKey rather than get() != null, because a cached null must also end the
        // lookup without touching the resource again.
        if (CACHE.containsKey(number)) return CACHE.get(number);
        Theme t = null;
        try (java.io.InputStream in = SeasonTheme.class.getResourceAsStream(
                "/assets/bwclient/saisons/" + number + ".json")) {
            if (in != null) {
                // The key name and every mission field are required. A missing one throws, the
                // catch below logs it, and the whole theme becomes null rather than a partial one.
                com.google.gson.JsonObject o = new com.google.gson.JsonParser()
                        .parse(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                t = new Theme();
                t.number = number;
                t.name = o.get("name").getAsString();
                // Optional keys: name_en falls back to the German name, the others to an empty
                // string.
                t.nameEn = o.has("name_en") ? o.get("name_en").getAsString() : t.name;
                t.accent = o.has("accent") ? o.get("accent").getAsString() : "";
                t.ascySkin = o.has("ascySkin") ? o.get("ascySkin").getAsString() : "";
                t.loadingImage = o.has("loadingImage") ? o.get("loadingImage").getAsString() : "";
                if (o.has("missionen")) {
                    for (com.google.gson.JsonElement e : o.getAsJsonArray("missionen")) {
                        com.google.gson.JsonObject m = e.getAsJsonObject();
                        Mission mi = new Mission();
                        mi.id = m.get("id").getAsString();
                        mi.de = m.get("de").getAsString();
                        mi.en = m.get("en").getAsString();
                        mi.check = m.get("check").getAsString();
                        mi.goal = m.get("ziel").getAsInt();
                        t.missions.add(mi);
                    }
                }
            }
        } catch (Exception ex) {
            BwLog.LOG.warn("Saison-Thema " + number + " unlesbar: " + ex);
            t = null;
        }
        // Cached even when null, so debugLoad has to remove the entry before a changed file is
        // read again.
        CACHE.put(number, t);
        return t;
    }

    public static Theme current() {
        // Null when Ranked has no state, which every caller below treats as no current season.
        Ranked.State s = Ranked.get();
        return s == null ? null : of(s.current().number);
    }

    // =========================================================================
    //  Fortschritt aus beendeten Partien, gespeichert pro Saison.
    // =========================================================================

    private static java.io.File file() {
        return ClientConfig.dataFile("saison-thema.json");
    }

    /**
     * A missing or unparsable file starts as an empty object. An unparsable file is never written
     * over.
     */
    private static synchronized com.google.gson.JsonObject data() {
        // Loaded once; after debugReset sets data to null, the file is read again on the next
        // call.
        if (data == null) {
            try {
                data = file().isFile()
                        ? new com.google.gson.JsonParser().parse(de.dranetor.client.core.JsonFiles.read(file())).getAsJsonObject()
                        : new com.google.gson.JsonObject();
            } catch (Exception e) {
                data = new com.google.gson.JsonObject();
                // Makes save() skip writing so the unparsable contents stay on disk; progress from
                // this session then lives only in memory.
                unreadable = true;
            }
        }
        return data;
    }

    private static synchronized void save() {
        if (unreadable) return;
        try {
            // Writes the whole object each time. A failure only logs, leaving in-memory progress
            // ahead of the file until the next successful save.
            de.dranetor.client.core.JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Saison-Thema: nicht gespeichert: " + e);
        }
    }

    /** Wurde die aktuelle Saison noch nicht angekündigt? */
    public static synchronized boolean pendingAnnounce() {
        Theme t = current();
        if (t == null) return false;
        // A missing key reads as -1, so a season never announced is pending; for example,
        // announced 3 with current season 4 gives true until markAnnounced stores 4.
        int last = data().has("announced") ? data().get("announced").getAsInt() : -1;
        return last != t.number;
    }

    public static synchronized void markAnnounced() {
        Theme t = current();
        if (t != null) {
            // Stores the season number and saves at once so the announcement survives a restart.
            data().addProperty("announced", t.number);
            save();
        }
    }

    private static synchronized com.google.gson.JsonObject missionData(int season) {
        // Progress per season lives under m plus the number, e.g. season 5 under m5, so a new
        // season starts from zero without clearing the old one.
        String key = "m" + season;
        // Creates the entry only in memory; it reaches the file with the next save().
        if (!data().has(key)) data().add(key, new com.google.gson.JsonObject());
        return data().getAsJsonObject(key);
    }

    /** Erreichter Stand einer Mission in der AKTUELLEN Saison. */
    public static synchronized int progress(Mission m) {
        Theme t = current();
        if (t == null) return 0;
        com.google.gson.JsonObject d = missionData(t.number);
        // A mission with no stored value counts as 0; this reads the current season's entry
        // whatever season the Mission came from.
        return d.has(m.id) ? d.get(m.id).getAsInt() : 0;
    }

    public static boolean done(Mission m) {
        // True once stored progress reaches goal; afterRound stores at most goal, so a finished
        // mission reads exactly goal.
        return progress(m) >= m.goal;
    }

    public static int doneCount() {
        Theme t = current();
        if (t == null) return 0;
        int n = 0;
        // Counts against the current theme, so the result is 0 when no season is active.
        for (Mission m : t.missions) if (done(m)) n++;
        return n;
    }

    /**
     * Wertet eine beendete, nicht simulierte Partie für die Missionen der
     * aktuellen Saison aus.
     */
    synchronized static void afterRound(AiCoach.RoundLog r) {
        Theme t = current();
        // Simulated rounds and a null log leave progress unchanged.
        if (t == null || r == null || r.sim) return;
        com.google.gson.JsonObject d = missionData(t.number);
        boolean changed = false;
        for (Mission m : t.missions) {
            int before = d.has(m.id) ? d.get(m.id).getAsInt() : 0;
            // Finished missions are skipped, so their stored value stays at goal and their
            // completion toast never repeats.
            if (before >= m.goal) continue;
            int add;
            // Each check maps to one number from the round. wins adds 1 for a won round, and
            // nodeath adds 1 for a won round only with no recorded deaths. finals, beds and kills
            // add their counts, and any other check adds 1 per round played.
            switch (m.check) {
                case "wins":   add = r.won() ? 1 : 0; break;
                case "finals": add = r.finals; break;
                case "beds":   add = r.beds; break;
                case "kills":  add = r.kills; break;
                case "nodeath": add = r.won() && r.deaths.isEmpty() ? 1 : 0; break;
                default: add = 1; break;
            }
            if (add > 0) {
                // Capped at goal: goal 10, before 8 and a round with 5 kills stores 10, not 13.
                int after = Math.min(m.goal, before + add);
                d.addProperty(m.id, after);
                changed = true;
                // True only on the round that crosses the goal, so each mission toasts once.
                if (after >= m.goal && before < m.goal) {
                    BwLog.LOG.info("Saison-Mission geschafft: " + m.id);
                    ToastHud.notice(tr("Saison-Missionen: ", "Season missions: ")
                            + doneCount() + "/" + t.missions.size(), 0xFF38BDF8);
                }
            }
        }
        // Written once for all missions changed in this round rather than per mission.
        if (changed) save();
        // The allDone plus season number flag, e.g. allDone5, makes the final toast appear only
        // once per season even though this check runs after every evaluated round.
        if (doneCount() >= t.missions.size() && !data().has("allDone" + t.number)) {
            data().addProperty("allDone" + t.number, true);
            save();
            ToastHud.notice(tr("Alle Saison-Missionen von ", "All season missions of ")
                    + t.title() + tr(" geschafft!", " done!"), 0xFF22C55E);
        }
    }

    // =========================================================================
    //  Debug: Thema einer Saison neu laden (am Cache vorbei) und gespeicherten
    //  Fortschritt löschen.
    // =========================================================================

    public static String debugLoad(int number) {
        // Drops the cached entry, including a cached null, so of() reads the resource again.
        CACHE.remove(number);
        Theme t = of(number);
        // A missing file and a file that failed to parse both return keine Datei, since of() gives
        // null for both.
        return t == null ? "keine Datei"
                : t.name + " / " + t.nameEn + " · " + t.accent
                + " · Ascy: " + t.ascySkin + " · " + t.missions.size() + " Missionen";
    }

    public static void debugReset() {
        // With data and unreadable cleared, the next data() call reads the file again. The file is
        // deleted by then, so progress, announcement and completion flags all restart empty.
        data = null;
        unreadable = false;
        file().delete();
    }
}
