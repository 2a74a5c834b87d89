/*
 * Holds the friend group's weekly leaderboard fetched from the friends server, and builds the
 * uploads of the player's own rounds. fetch posts uuid, token and the stored consent state to
 * /api/board, and adds per-week totals from weeks() only when that consent shares. It parses the
 * reply into a Board, then hands it to a task on the Minecraft instance that checks server,
 * account and consent again before storing it with its owner and server and announcing changes
 * through changed(). board() hides a stored board from any other account or server. Consent lives
 * in a WeeklyConsent file that is reopened whenever its path changes.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Woechentliche Bestenliste der Freundesgruppe. Eigene Rundenwerte werden
 * nur mit gespeicherter Freigabe pro Server und Konto mitgeschickt.
 */
public final class FriendsBoard {

    public static final class Row {
        public String name;
        public int rounds, wins, kills, finals, beds;
        /** Verbesserung gegenueber der Vorwoche; MIN_VALUE = kein Wert */
        public int improvement = Integer.MIN_VALUE;
        /**
         * Category indexes follow CAT_DE and CAT_EN: 0 wins, 1 finals, 2 beds, 3 improvement. Any
         * other index falls back to wins.
         */
        public int value(int cat) {
            switch (cat) {
                case 1: return finals;
                case 2: return beds;
                case 3: return improvement;
                default: return wins;
            }
        }
    }

    public static final class Board {
        public String week = "";
        public String lastWeek = "";
        public long ends, serverNow, fetchedAt;
        public boolean enabled = true;
        public final List<String> awards = new ArrayList<>();
        public final List<Row> players = new ArrayList<>();
        public final List<Row> last = new ArrayList<>();

        /**
         * Sorts a copy, so the board's own lists keep their order. Rows go by higher value first,
         * then by more rounds, then by name ignoring case. In category 3, rows without an
         * improvement hold MIN_VALUE and end up last.
         */
        public List<Row> ranked(List<Row> rows, int cat) {
            List<Row> l = new ArrayList<>(rows);
            l.sort((a, b) -> a.value(cat) != b.value(cat)
                    ? Integer.compare(b.value(cat), a.value(cat))
                    : a.rounds != b.rounds ? b.rounds - a.rounds
                    : a.name.compareToIgnoreCase(b.name));
            return l;
        }
        /**
         * Remaining milliseconds on the server's clock: the server time at fetch plus the local
         * time elapsed since then, subtracted from ends and clamped at 0. Example: ends 10000,
         * serverNow 4000, fetched 1000 ms ago gives 5000.
         */
        public long left() { return Math.max(0L, ends - (serverNow + (System.currentTimeMillis() - fetchedAt))); }
    }

    /**
     * Index order matches Row.value.
     */
    public static final String[] CAT_DE = {"Siege", "Final Kills", "Betten", "Verbesserung"};
    public static final String[] CAT_EN = {"Wins", "Final kills", "Beds", "Improvement"};
    /** Kategorie-Index fuer die Verbesserung gegenueber der Vorwoche */
    public static final int IMPROVEMENT = 3;

    /**
     * Cached together with the file it was opened for, so preferences() can tell when it must
     * reopen.
     */
    private static WeeklyConsent preferences;
    private static File preferencesFile;

    private FriendsBoard() {}
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Aktuelle Bestenliste, nur fuer das Konto und den Server, fuer die sie
     *  abgerufen wurde; ohne Besitzer (Testdaten) immer sichtbar. */
    public static Board board() {
        // An empty owner marks a board set by debugBoard, which is shown for any account and
        // server.
        if (!owner.isEmpty()
                && (!owner.equals(FriendsOnline.myUuid(Minecraft.func_71410_x()))
                || !boardServer.equals(FriendsOnline.serverAddress()))) return null;
        return board;
    }
    /**
     * volatile, so the values written inside fetch's scheduled task are visible to threads that
     * later read them.
     */
    private static volatile Board board;
    private static volatile String owner = "";
    private static volatile String boardServer = "";

    /** Freigabeschalter strikt pro Freundesserver-Konto speichern. */
    private static synchronized WeeklyConsent preferences() {
        // Without a config directory there is no store; callers then treat the choice as UNSET or
        // do nothing.
        if (ClientConfig.dir() == null) return null;
        File file = ClientConfig.dataFile("friend-week-consent.json");
        // A changed path creates a fresh WeeklyConsent, so choices never carry over between data
        // files.
        if (!file.equals(preferencesFile)) {
            preferencesFile = file;
            preferences = new WeeklyConsent(file);
        }
        return preferences;
    }

    static WeeklyConsent.Choice consent(String server, String uuid) {
        try {
            WeeklyConsent saved = preferences();
            // An empty server address, a missing store or a failed read all count as UNSET.
            return saved != null && !server.isEmpty() ? saved.get(server, uuid) : WeeklyConsent.Choice.UNSET;
        } catch (IOException unavailable) {
            return WeeklyConsent.Choice.UNSET;
        }
    }

    static boolean sharingForCurrentAccount() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.func_110432_I() != null
                && consent(FriendsOnline.serverAddress(), FriendsOnline.myUuid(mc)).shares();
    }

    static void chooseForCurrentAccount(boolean enabled) {
        Minecraft mc = Minecraft.func_71410_x();
        String server = FriendsOnline.serverAddress();
        WeeklyConsent saved = preferences();
        // Returns silently without a session, a server address or a store. After a successful
        // save, the board is dropped and a refresh is requested, so the next fetch sends the new
        // choice.
        if (mc == null || mc.func_110432_I() == null || server.isEmpty() || saved == null) return;
        try {
            saved.choose(server, FriendsOnline.myUuid(mc), enabled);
            board = null;
            FriendsOnline.refreshNow();
        } catch (IOException unavailable) {
            BwLog.LOG.warn("Wochenfreigabe nicht gespeichert", unavailable);
        }
    }

    /** Eigene Runden der letzten 15 Tage als Upload: ohne Simulationen und
     *  geteilte Runden, hoechstens 400 */
    static JsonArray payload() {
        JsonArray a = new JsonArray();
        long now = System.currentTimeMillis();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // The entry id serves as the round's time in milliseconds. The window is 15 × 24 ×
            // 3600 × 1000 = 1296000000 ms. Once 400 objects are collected, the loop stops, so
            // which rounds make it in depends on the order RoundArchive.list returns.
            if (e.sim || !e.sharedBy.isEmpty() || now - e.id > 15L * 24 * 3600 * 1000) continue;
            if (a.size() >= 400) break;
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("won", e.won);
            o.addProperty("kills", e.kills);
            o.addProperty("finals", e.finals);
            o.addProperty("beds", e.beds);
            a.add(o);
        }
        return a;
    }

    /** Eigene Runden pro ISO-Woche (Zeitzone Berlin) der letzten fuenf
     *  Wochen und der laufenden Woche, Werte je Runde gedeckelt. */
    static JsonObject weeks(List<RoundArchive.Entry> entries, String uuid, long now) {
        JsonObject out = new JsonObject();
        java.time.ZoneId berlin = java.time.ZoneId.of("Europe/Berlin");
        java.time.ZonedDateTime end = java.time.Instant.ofEpochMilli(now).atZone(berlin);
        java.time.LocalDate monday = end.toLocalDate()
                .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
        // earliest is midnight of the Monday five weeks before the current week's Monday, in
        // Berlin time. A call during a week's middle therefore covers that week plus the five full
        // weeks before it, so the result has at most six keys.
        long earliest = monday.minusWeeks(5).atStartOfDay(berlin).toInstant().toEpochMilli();
        // Keys are the four-digit week-based year, "-W" and a two-digit week number. By ISO rules,
        // days at the turn of the year can fall into a week of the neighbouring year.
        java.time.format.DateTimeFormatter isoWeek =
                new java.time.format.DateTimeFormatterBuilder()
                        .appendValue(java.time.temporal.IsoFields.WEEK_BASED_YEAR, 4)
                        .appendLiteral("-W")
                        .appendValue(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
                        .toFormatter(Locale.ROOT);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (RoundArchive.Entry game : entries) {
            // A round's end time is its start id plus socialEndSec seconds; for example, id plus
            // 600 s lands 600000 ms later.
            long finished = game.id + 1000L * game.socialEndSec;
            // Skips simulated, aborted, crashed and shared rounds, rounds owned by another uuid,
            // and rounds under 30 s. It also skips rounds ending outside the window or in the
            // future, and any id already counted.
            if (game.sim || game.abrupt || game.crashed || !game.sharedBy.isEmpty()
                    || !uuid.equals(game.socialOwner)
                    || game.socialEndSec < 30
                    || finished < earliest || finished > now
                    || !seen.add(game.id)) continue;
            String week = isoWeek.format(
                    java.time.Instant.ofEpochMilli(finished).atZone(berlin));
            JsonObject row = out.has(week) ? out.getAsJsonObject(week) : new JsonObject();
            if (!out.has(week)) out.add(week, row);
            increment(row, "rounds", 1);
            increment(row, "wins", game.won ? 1 : 0);
            // Per-round caps keep outliers down: at most 150 kills, 28 finals and 7 beds. Seconds
            // are not capped.
            increment(row, "kills", Math.min(150, game.kills));
            increment(row, "finals", Math.min(28, game.finals));
            increment(row, "beds", Math.min(7, game.beds));
            increment(row, "seconds", game.socialEndSec);
        }
        return out;
    }

    private static void increment(JsonObject row, String key, int amount) {
        // A negative amount is clamped to 0, so a total only grows; an existing 3 plus -2 stays 3.
        row.addProperty(key, Math.max(0, amount)
                + (row.has(key) ? row.get(key).getAsInt() : 0));
    }

    private static List<Row> rows(JsonArray a) {
        List<Row> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonObject o = el.getAsJsonObject();
            Row r = new Row();
            // name, rounds, wins, kills, finals and beds are required; if one is missing, Gson
            // returns null and the exception ends fetch through its catch. improvement is
            // optional, and a missing or null value keeps MIN_VALUE.
            r.name = o.get("name").getAsString();
            r.rounds = o.get("rounds").getAsInt();
            r.wins = o.get("wins").getAsInt();
            r.kills = o.get("kills").getAsInt();
            r.finals = o.get("finals").getAsInt();
            r.beds = o.get("beds").getAsInt();
            if (o.has("improvement") && !o.get("improvement").isJsonNull())
                r.improvement = o.get("improvement").getAsInt();
            out.add(r);
        }
        return out;
    }

    static void fetch(String server, String uuid, String token, WeeklyConsent.Choice runtimeChoice) {
        // Drops the call if the server, account or stored consent no longer match what the caller
        // captured.
        if (!server.equals(FriendsOnline.serverAddress())
                || !uuid.equals(FriendsOnline.myUuid(Minecraft.func_71410_x()))
                || runtimeChoice != consent(server, uuid)) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("uuid", uuid);
            body.addProperty("token", token);
            // UNSET sends no enabled field, ALLOW_PENDING additionally sends optIn, and only a
            // sharing choice attaches the weekly totals.
            if (runtimeChoice != WeeklyConsent.Choice.UNSET)
                body.addProperty("enabled", runtimeChoice.shares());
            if (runtimeChoice == WeeklyConsent.Choice.ALLOW_PENDING)
                body.addProperty("optIn", true);
            if (runtimeChoice.shares())
                // Eigene Wochenwerte nur mit Freigabe mitschicken
                body.add("weeks", weeks(RoundArchive.list(),
                        uuid, System.currentTimeMillis()));
            JsonObject r = FriendsOnline.post(server, "/api/board", body);
            // A reply that is not ok, or that lacks enabled, leaves the current board unchanged.
            if (!r.has("ok") || !r.get("ok").getAsBoolean()) return;
            Board nb = new Board();
            if (!r.has("enabled")) return;
            // week, lastWeek, ends, now, players and last are required; if one is missing, the
            // parse fails and the fetch is only logged.
            nb.week = r.get("week").getAsString();
            nb.enabled = r.has("enabled") && r.get("enabled").getAsBoolean();
            if (r.has("awards"))
                for (JsonElement el : r.getAsJsonArray("awards"))
                    nb.awards.add(el.getAsString());
            nb.lastWeek = r.get("lastWeek").getAsString();
            nb.ends = r.get("ends").getAsLong();
            nb.serverNow = r.get("now").getAsLong();
            // Local fetch time paired with serverNow lets left() count down without asking the
            // server again.
            nb.fetchedAt = System.currentTimeMillis();
            nb.players.addAll(rows(r.getAsJsonArray("players")));
            nb.last.addAll(rows(r.getAsJsonArray("last")));
            Minecraft.func_71410_x().func_152344_a(() -> {
                // Repeats the checks because the account, server or consent may change while the
                // request is in flight.
                if (!server.equals(FriendsOnline.serverAddress())
                        || !uuid.equals(FriendsOnline.myUuid(Minecraft.func_71410_x()))
                        || runtimeChoice != consent(server, uuid)) return;
                WeeklyConsent saved = preferences();
                if (saved != null) {
                    try {
                        // Records the server's enabled answer for this choice; a failed write is
                        // logged and the board is still applied.
                        saved.acknowledge(server, uuid, runtimeChoice, nb.enabled);
                    } catch (IOException unavailable) {
                        BwLog.LOG.warn("Wochenfreigabe nicht aktualisiert", unavailable);
                    }
                }
                // Read through board() before owner and server change, so old is null when the
                // previous board belonged to another account or server, which suppresses the
                // overtake notice.
                Board old = board();
                owner = uuid;
                boardServer = server;
                board = nb;
                // Meldungen nur, wenn die Rangliste freigegeben ist
                if (nb.enabled) changed(old, nb);
            });
        } catch (Exception e) {
            // Network errors and malformed replies alike are only logged at info level; the
            // previous board stays.
            BwLog.LOG.info("Rangliste nicht abrufbar: " + e);
        }
    }

    private static String me() {
        // The name that rankOf compares with row names.
        return Minecraft.func_71410_x().func_110432_I().func_111285_a();
    }
    private static int rankOf(Board b, List<Row> rows, int cat, String name) {
        List<Row> l = b.ranked(rows, cat);
        // Ranks are 1-based and names match ignoring case; -1 means the name is absent.
        for (int i = 0; i < l.size(); i++) if (l.get(i).name.equalsIgnoreCase(name)) return i + 1;
        return -1;
    }

    /** Nach jedem Abruf: Vorwochen-Sieger & Überholen erkennen */
    static void changed(Board old, Board nb) {
        Minecraft mc = Minecraft.func_71410_x();
        // Vorwoche nach Verbesserung sortieren, nur Spieler mit Wert
        List<Row> played = nb.ranked(nb.last, FriendsBoard.IMPROVEMENT);
        played.removeIf(r -> r.improvement == Integer.MIN_VALUE);
        // Needs at least two players with an improvement value. BOARD_SEEN holds the last
        // announced lastWeek and is saved before any message, so each previous week is announced
        // once.
        if (played.size() >= 2 && !nb.lastWeek.equals(FriendsOnline.BOARD_SEEN.get())) {
            FriendsOnline.BOARD_SEEN.set(nb.lastWeek);
            ClientConfig.save();
            Row win = played.get(0);
            // Produces text such as "Last week: Name · improvement 12 %".
            String msg = tr("Vorwoche: ", "Last week: ") + win.name + " \u00b7 "
                    + tr("Verbesserung ", "improvement ") + win.improvement + " %";
            ToastHud.notice("\u2605 " + msg, 0xFFFACC15);
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(SignalText.component("\u00a76\u00a7l\u2605 \u00a7e" + msg
                        + " \u00a77(" + tr("Rangliste: Sozial \u2192 Freunde online",
                        "Leaderboard: Social \u2192 Friends online") + ")"));
                mc.field_71439_g.func_85030_a("random.levelup", 0.8f, 1.0f);
            }
            if (FriendsOnline.BOARD_VOICE.on()) Jarvis.say(msg, true);
        }
        // The challenge is checked on every applied board, even the first one of a week.
        FriendsChallenge.check(nb);
        // Overtakes are only compared within the same week and against a board this account
        // already had.
        if (old == null || !old.week.equals(nb.week)) return;

        // Ueberholt man jemanden bei den Siegen?
        int was = rankOf(old, old.players, 0, me());
        int now = rankOf(nb, nb.players, 0, me());
        if (was > 0 && now > 0 && now < was) {
            // now is a 1-based rank, so index now is the row one place behind. Example: moving
            // from rank 3 to rank 2 reads index 2, the new rank 3.
            Row over = nb.ranked(nb.players, 0).get(now); // jetzt direkt hinter mir
            String msg = tr("Du hast " + over.name + " \u00fcberholt \u2013 Platz " + now
                            + " bei den Siegen dieser Woche",
                    "You passed " + over.name + " \u2013 rank " + now + " in wins this week");
            ToastHud.notice("\u25b2 " + msg, 0xFF22C55E);
            if (FriendsOnline.BOARD_VOICE.on()) Jarvis.say(msg, true);
        }
    }

    // --- Anzeigen ---
    /** Auszeichnungen, neueste zuerst. */
    static List<String> awards() {
        Board b = board();
        // Without a board, or with no awards, a single dash entry is shown.
        if (b == null || b.awards.isEmpty()) return Collections.singletonList("\u2013");
        List<String> out = new ArrayList<>();
        for (int i = b.awards.size() - 1; i >= 0; i--)
            out.add("\u00a76\u2605 \u00a7f" + b.awards.get(i));
        return out;
    }

    /** HUD: Rang der Woche + Challenge-Fortschritt */
    static List<String> hudLine() {
        Board b = board();
        // Empty with fewer than two players. The rank line appears only when the player's own name
        // is found, and displayed progress is capped at the target.
        if (b == null || b.players.size() < 2) return Collections.emptyList();
        int r = rankOf(b, b.players, 0, me());
        List<String> out = new ArrayList<>();
        if (r > 0)
            out.add("\u00a76\u2605 \u00a77" + tr("Woche: Platz ", "Week: rank ")
                    + "\u00a7f" + r + "\u00a77/" + b.players.size());
        FriendsChallenge.Challenge c = FriendsChallenge.of(b);
        if (c != null)
            out.add((c.done() ? "\u00a7g\u2714 " : "\u00a7d\u25c6 ") + "\u00a77"
                    + tr("Challenge ", "Challenge ") + "\u00a7f"
                    + Math.min(c.progress, c.target) + "\u00a77/" + c.target + " " + c.name);
        return out;
    }

    /** Setzt eine Test-Bestenliste ohne Konto- und Serverbindung. */
    public static void debugBoard(Board b) { owner = ""; board = b; }
}
