package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Gemeinsame Logik des „Ressourcen-Regen"-Minispiels und der übrigen Arcade-Spiele:
 * Rekorde und Wochenwerte (lokal und vom Server), tägliche Belohnung über AscyState,
 * Freunde-Wochenrangliste.
 */
public final class RessourcenRegen {
    /** Ab diesem Score gibt es die Diamant-Belohnung (statt Futter). */
    public static final int DIAMOND_FROM = 500;
    /** Tägliches Belohnungslimit. */
    public static final int REWARDS_PER_DAY = 3;
    /** Punkte der 4 Futter-Mengen. */
    public static final int[] POINTS = {1, 3, 8, 15};

    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /** Aktuelle ISO-Woche, Format YYYYWW (Zeitzone Berlin). */
    public static int week() {
        // Berlin time sets the week and day boundaries, so resets happen at midnight there
        // whatever the machine's time zone is.
        LocalDate d = LocalDate.now(BERLIN);
        // The week-based year is used instead of the calendar year, so days around New Year stay
        // in their ISO week. Week 5 of year Y becomes Y*100+5.
        return d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    private static File file() { return ClientConfig.dataFile("ressourcen_regen.json"); }
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;

    /**
     * The week and day resets run on every call, not only on the first load. A session that runs
     * past midnight or into a new week therefore still rolls over. The reset values reach disk
     * only with the next save.
     */
    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                File f = file();
                // A missing file starts as an empty object. An unreadable or non-object file also
                // becomes an empty object, but it is never written over.
                data = f.isFile()
                        ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) { data = new JsonObject(); unreadable = true; }
        }
        // Wochen-Rücksetzer (Best UND Bruecke/Bett/Sprung) + Tages-Belohnungszähler
        if (!data.has("week") || data.get("week").getAsInt() != week()) {
            data.addProperty("week", week());
            // Only weekly values are zeroed here. The all-time "best" keys survive the week
            // change.
            data.addProperty("weekBest", 0);
            for (String game : new String[]{"bruecke", "bett", "sprung"}) {
                data.addProperty("week_" + game, 0);
            }
        }
        long today = LocalDate.now(BERLIN).toEpochDay();
        // The reward counter is per Berlin calendar day and is shared by all modes and all arcade
        // games.
        if (!data.has("rewardDay") || data.get("rewardDay").getAsLong() != today) {
            data.addProperty("rewardDay", today);
            data.addProperty("rewards", 0);
        }
        return data;
    }

    private static synchronized void save() {
        if (unreadable) return;
        try { Files.write(file().toPath(), data().toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { BwLog.LOG.warn("Ressourcen-Regen: nicht gespeichert: " + e); }
    }

    private static int num(String k) { JsonObject d = data(); return d.has(k) ? d.get(k).getAsInt() : 0; }
    public static synchronized int best() {
        // The server's all-time value can only raise the local one. It counts only while
        // remoteCurrent holds.
        return Math.max(num("best"), remote(remoteBest, "regen")); // Aggregat über alle Modi
    }
    public static synchronized int weekBest() { return weekBestOf("regen"); }
    public static synchronized int rewardsLeft() { return Math.max(0, REWARDS_PER_DAY - num("rewards")); }

    /** Ergebnis einer Runde: Rekord? welcher Belohnungs-Typ? */
    public static final class Result {
        public int score; public boolean record;
        public int food = -1; // -1 keine (Limit), sonst Belohnungs-Typ
    }

    // ===== Modi: jeder mit eigenem Bestwert, gemeinsames Tageslimit =====
    public static final int CLASSIC = 0;
    public static final int TIME = 1;
    public static final int CHAOS = 2;
    public static final String[] MODE_KEYS = {"klassisch", "zeit", "chaos"};

    /** Klassisch nutzt historisch den alten Schlüssel "best" (Rekord bleibt). */
    public static synchronized int best(int mode) {
        // Until classic has its own key, the old "best" key holds its record.
        return mode == CLASSIC && !data().has("best_klassisch") ? num("best") : num("best_" + MODE_KEYS[mode]);
    }

    public static Result finish(int score) { return finish(score, CLASSIC); }

    public static synchronized Result finish(int score, int mode) {
        Result r = new Result();
        r.score = score;
        JsonObject d = data();
        d.addProperty("games", num("games") + 1);
        // The record flag must be taken before the best keys are written below. Otherwise it could
        // never be true.
        r.record = score > best(mode);
        d.addProperty("best_" + MODE_KEYS[mode], Math.max(score, best(mode)));
        // Before another mode raises "best", classic keeps its record under its own key.
        if (mode != CLASSIC && !d.has("best_klassisch")) d.addProperty("best_klassisch", best(CLASSIC));
        // Aggregat über alle Modi
        d.addProperty("best", Math.max(score, num("best")));
        d.addProperty("weekBest", Math.max(score, num("weekBest")));
        // Futter (niedrige Scores) bzw. Diamant (ab DIAMOND_FROM) — im Tageslimit
        if (score > 0 && num("rewards") < REWARDS_PER_DAY) {
            if (score >= DIAMOND_FROM) r.food = 2;          // DIAMANT
            else                       r.food = 0;          // FUTTER (Typ 0)
            d.addProperty("rewards", num("rewards") + 1);
        }
        save();
        // The reward is granted only after saving, so the counted reward is already on disk.
        if (r.food >= 0) AscyState.reward(r.food, 1); // Futter/Diamant
        Erfolge.report("regen_score", num("best"));
        if (score > 0) BingoProgress.mark("spielhalle");
        return r;
    }

    // ===== Arcade-Uebergreifend: BRUECKE / BETT / SPRUNG =====
    // je Spiel lokaler Bestwert + eigener Wochen-Bestwert ("week_<spiel>") —
    // fuer die Freunde-Liste im Hub.

    public static synchronized int bestOf(String game) {
        return Math.max(num("best_" + game), remote(remoteBest, game));
    }

    /** Arcade-Ergebnis speichern: Rekord, Woche, Bingo, Diamant/Futter im Tageslimit. */
    public static synchronized Result finishGame(String game, int score, int diamondFrom) {
        Result r = new Result();
        r.score = score;
        JsonObject d = data();
        d.addProperty("games", num("games") + 1);
        // Unlike bestOf, this record check looks only at the local best.
        r.record = score > num("best_" + game);
        d.addProperty("best_" + game, Math.max(score, num("best_" + game)));
        d.addProperty("week_" + game, Math.max(score, num("week_" + game)));
        if (score > 0) BingoProgress.mark("spielhalle");
        if (score > 0 && num("rewards") < REWARDS_PER_DAY) {
            r.food = score >= diamondFrom ? 2 : 0;        // Diamant ab Schwelle, sonst Futter
            d.addProperty("rewards", num("rewards") + 1);
        }
        save();
        if (r.food >= 0) AscyState.reward(r.food, 1);
        return r;
    }

    /** Profil/Ranking-Stats (nur wenn oeffentlich; Wochenwerte aller Arcade-Spiele). */
    static synchronized void addStats(JsonObject o) {
        // Nothing is added unless the profile is public, so the fields are absent rather than
        // zero.
        if (!AscendWeb.PUBLIC.on()) return;
        o.addProperty("arcade_w", week());
        for (String game : new String[]{"bruecke", "bett", "sprung"}) {
            o.addProperty("arcade_" + game, num("week_" + game));
        }
        // Altes Feld "regen" bleibt
        o.addProperty("regen", num("weekBest"));
        // "regenw" carries the week, so readers can drop stale "regen" values, as friendsWeek
        // does.
        o.addProperty("regenw", week());
    }

    // ===== Freunde-Wochenwerte — kommen mit der Server-Antwort (received) =====
    // remoteBest = allzeit-bester Score pro Spiel.
    private static String remoteServer = "";
    private static int remoteWeek;
    private static final Map<String, Integer> remoteScores = new HashMap<>();
    private static final Map<String, Integer> remoteBest = new HashMap<>();
    /** gegenseitige Freunde: Name → Stats-Objekt. */
    private static final Map<String, JsonObject> remoteFriends = new LinkedHashMap<>();
    private static net.minecraft.util.Session remoteSession;

    private static boolean remoteCurrent() {
        // Server values count only for the same session object and the same trimmed server as when
        // they arrived. Switching account or server hides them until the next response.
        return FriendsOnline.ON.on()
                && remoteSession == Minecraft.func_71410_x().func_110432_I()
                && remoteServer.equals(FriendsOnline.SERVER.get().trim());
    }

    private static int remote(Map<String, Integer> values, String game) {
        return remoteCurrent() && values.containsKey(game) ? values.get(game) : 0;
    }

    /** Server-Antwort kam an: Freundes-Stats und eigene Arcade-Werte übernehmen. */
    public static synchronized void received(JsonObject response) {
        // Every response fully replaces the previous remote state.
        remoteScores.clear();
        remoteBest.clear();
        remoteFriends.clear(); // nur gegenseitige Freunde
        remoteSession = Minecraft.func_71410_x().func_110432_I();
        remoteServer = FriendsOnline.SERVER.get().trim();
        remoteWeek = 0;
        try {
            // Stats nur der gültigen gegenseitigen Freunde übernehmen.
            if (response.has("friends")) {
                for (JsonElement v : response.getAsJsonArray("friends")) {
                    JsonObject f = v.getAsJsonObject();
                    String n = f.get("name").getAsString();
                    // At most 200 friends are kept. Each must be mutual, have a stats object and a
                    // name of 1 to 16 letters, digits or underscores.
                    if (remoteFriends.size() < 200 && n.matches("[A-Za-z0-9_]{1,16}")
                            && f.has("mutual") && f.get("mutual").getAsBoolean()
                            && f.has("stats")) {
                        remoteFriends.put(n, f.getAsJsonObject("stats"));
                    }
                }
            }
        } catch (Exception ignored) {
            // One malformed friend entry drops the whole list instead of leaving a partial one.
            remoteFriends.clear();
        }
        try {
            JsonObject arcade = response.getAsJsonObject("arcade");
            // remoteWeek stays 0 here, so weekBestOf ignores server week values.
            if (arcade == null) return; // Server ohne Spielhallen-Board: kein Wochenwert
            remoteWeek = arcade.get("week").getAsInt();
            for (String g : new String[]{"regen", "bruecke", "bett", "sprung"}) {
                JsonObject scores = arcade.getAsJsonObject("scores");
                JsonObject best = arcade.getAsJsonObject("best");
                // Server values are clamped to 0..100000. A game missing from the answer reads as
                // 0 in remote.
                if (scores != null && scores.has(g)) remoteScores.put(g, Math.max(0, Math.min(100000, scores.get(g).getAsInt())));
                if (best != null && best.has(g)) remoteBest.put(g, Math.max(0, Math.min(100000, best.get(g).getAsInt())));
            }
        } catch (Exception ignored) { // defekte Arcade-Daten: Freundesliste bleibt nutzbar.
            remoteScores.clear();
            remoteBest.clear();
            remoteWeek = 0;
        }
    }

    /** Eigener Wochenwert (max lokal/Server) je Spiel. */
    public static synchronized int weekBestOf(String game) {
        int local = game.equals("regen") ? num("weekBest") : num("week_" + game);
        // Server week scores count only when their week equals the current one.
        return Math.max(local, remoteWeek == week() ? remote(remoteScores, game) : 0);
    }

    /** „Deine Freunde"-Wochenrangliste je Spiel:
     *  {name, score, self} absteigend, Gleichstand alphabetisch. Ohne Verbindung nur der eigene Eintrag. */
    public static synchronized List<Object[]> friendsWeek(String game) {
        List<Object[]> out = new ArrayList<>();
        // The own entry is always added, even without a connection, and it is sorted along with
        // the others.
        out.add(new Object[]{Minecraft.func_71410_x().func_110432_I().func_111285_a(),
                weekBestOf(game), true});
        int w = week();
        if (!remoteCurrent()) return out;
        for (Map.Entry<String, JsonObject> e : remoteFriends.entrySet()) {
            try {
                JsonObject o = e.getValue();
                String key = game.equals("regen") ? "regen" : "arcade_" + game;
                String weekKey = game.equals("regen") ? "regenw" : "arcade_w";
                // Friends whose stats belong to another week are left out instead of showing an
                // old score.
                if (o.has(key) && o.has(weekKey) && o.get(weekKey).getAsInt() == w)
                    out.add(new Object[]{e.getKey(), Math.max(0, o.get(key).getAsInt()), false});
            } catch (Exception ignored) {} // defekter Eintrag fehlt nur, zerstört die Liste nicht.
        }
        // Highest score comes first. Ties are ordered by name, ignoring case.
        out.sort((a, b) -> {
            int cmp = Integer.compare((Integer) b[1], (Integer) a[1]);
            return cmp != 0 ? cmp : ((String) a[0]).compareToIgnoreCase((String) b[0]);
        });
        return out;
    }

    /** Regen-Kompatibilität für ältere Aufrufer. */
    public static List<Object[]> friendsWeek() {
        return friendsWeek("regen");
    }

    /** Hub-Zeile. */
    public static String hubLine() {
        int b = best();
        // A best of 0 shows the intro text instead of a record.
        return b == 0 ? tr("4 Minispiele mit Ascy", "4 minigames with Ascy")
                : tr("Rekord ", "Best ") + b + (rewardsLeft() > 0 ? " \u00b7 " + rewardsLeft() + tr("\u00d7 Futter heute", "\u00d7 food today") : "");
    }

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    private RessourcenRegen() {}
}
