/*
 * Keeps the current clan season standings in static state for the game's screens and refreshes
 * them from /api/clanseason. refresh throttles requests and posts on a daemon thread, and apply
 * parses the answer and replaces the fields. The getters read those fields from other threads,
 * which is why every field is volatile. Lists and arrays are built completely before they are
 * assigned, so a reader never sees a half-filled league. debugApply feeds a JSON string through
 * the same apply and sets debugForce, which stops later refreshes from fetching.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Die Clan-Saison-Tabelle, wie sie im Spiel gebraucht wird.
 *
 * Holt von {@code /api/clanseason} den Stand der laufenden Saison: alle drei Ligen, den
 * eigenen Clan darin, die Saison-Farbe und die Laufzeit.
 */
public final class ClanSeason {

    private ClanSeason() {}

    /**
     * This order fixes the league index used by league, myLeagueIndex, lastWinner, leagueName and
     * leagueShort: 0 is small, 1 medium, 2 large.
     */
    public static final String[] LEAGUES = { "small", "medium", "large" };

    /** Eine Zeile der Tabelle. */
    public static final class Row {
        public String tag = "";
        public String name = "";
        public String crest = "";
        public int pts;
        public int size;
        public int place;
    }

    /**
     * Stays false until the first apply, and hubLine shows a generic line while it is false.
     */
    private static volatile boolean known;
    private static volatile int season;
    private static volatile String color = "#A855F7";
    private static volatile String start = "";
    private static volatile String end = "";

    private static volatile List<List<Row>> leagues = Collections.emptyList();
    private static volatile String[] lastWinners = new String[3];
    private static volatile int lastSeason;

    private static volatile String myTag = "";
    private static volatile String myName = "";
    private static volatile String myLeague = "";
    private static volatile String myCrest = "";
    private static volatile int myPlace, myPts, mySize;
    private static volatile int me, meCounted;

    /**
     * Starts at zero, so the first refresh always fetches.
     */
    private static volatile long fetchedAt;

    private static String tr(String german, String en) { return Lang.english() ? en : german; }

    public static boolean known() { return known; }
    public static int season() { return season; }

    /** Die Saison-Farbe als 0xAARRGGBB. */
    public static int color() {
        try {
            // Drops the leading '#'. Example: "#A855F7" gives 0xA855F7, which becomes 0xFFA855F7
            // with full alpha.
            String hex = color.substring(1);
            int rgb = Integer.parseInt(hex, 16);
            return 0xFF000000 | rgb;
        } catch (RuntimeException e) {
            // Reached for an empty colour, which str returns for a missing key, or for text that
            // doesn't parse as a hex int.
            return 0xFFA859F7;
        }
    }

    public static List<Row> league(int i) {
        // Reads the reference once so the size check and the get use the same list even if apply
        // swaps it in between. Before the first apply, every index yields an empty list.
        List<List<Row>> l = leagues;
        return i >= 0 && i < l.size() ? l.get(i) : Collections.<Row>emptyList();
    }

    public static boolean hasClan() { return !myTag.isEmpty(); }
    public static String myTag() { return myTag; }
    public static String myName() { return myName; }
    public static String myCrest() { return myCrest; }
    public static int myPlace() { return myPlace; }
    public static int myPts() { return myPts; }
    public static int mySize() { return mySize; }
    public static int me() { return me; }
    public static int meCounted() { return meCounted; }

    public static int myLeagueIndex() {
        // An unknown or empty league string also returns 0, so without hasClan a caller can't tell
        // the small league from no clan.
        for (int i = 0; i < LEAGUES.length; i++) if (LEAGUES[i].equals(myLeague)) return i;
        return 0;
    }

    public static int lastSeason() { return lastSeason; }
    public static String lastWinner(int league) {
        String[] w = lastWinners;
        // Entries stay null until an answer with a "last" block has been applied. Null entries and
        // out-of-range indexes both give "".
        return league >= 0 && league < w.length && w[league] != null ? w[league] : "";
    }

    public static String leagueName(int l) {
        // Any index other than 0 or 1 gets the large-league label.
        return l == 0 ? tr("bis 5 Mitglieder", "up to 5 members")
                : l == 1 ? tr("bis 15 Mitglieder", "up to 15 members") : tr("ab 16 Mitgliedern", "16+ members");
    }

    public static String leagueShort(int l) {
        return l == 0 ? tr("Klein", "Small") : l == 1 ? tr("Mittel", "Medium") : tr("Groß", "Large");
    }

    /** Laufzeit der Saison, etwa „8.8. – 6.11.“. */
    public static String dateRange() {
        try {
            DateTimeFormatter out = DateTimeFormatter.ofPattern(
                    Lang.english() ? "d MMM" : "d.M.", Lang.english() ? Locale.ENGLISH : Locale.GERMANY);
            // start and end must be ISO dates. Empty or malformed values throw, and the method
            // returns "".
            return LocalDate.parse(start).format(out) + " – " + LocalDate.parse(end).format(out);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Eine Zeile für den Hub: wo der eigene Clan steht, oder dass die Saison läuft. */
    public static String hubLine() {
        // Starts at most one background fetch every ten minutes and returns the current state at
        // once, so fetched data shows on a later call.
        refresh(false);
        if (!known) return tr("Clans im Saison-Vergleich", "Clans in the season standings");
        if (hasClan()) {
            return myPlace > 0
                    ? myTag + " · " + tr("Platz ", "place ") + myPlace + " · " + myPts + tr(" Punkte", " points")
                    : myTag + " · " + tr("noch keine Punkte", "no points yet");
        }
        return tr("Saison ", "Season ") + season + " · " + dateRange();
    }

    /** Holt den Stand im Hintergrund (beim Öffnen höchstens minütlich, sonst alle zehn Minuten). */
    public static void refresh(boolean open) {
        // Mit Debug-Daten wird gar nicht nachgeladen, damit sie nicht überschrieben werden.
        long age = System.currentTimeMillis() - fetchedAt;
        // Example: with open = true, a fetch 30 s ago returns here while one 90 s ago goes on.
        // With open = false the limit is 600 s.
        if (debugForce || age < (open ? 60_000 : 600_000)) return;
        // Set before the request, so a failed or rejected request also waits out the full
        // interval.
        fetchedAt = System.currentTimeMillis();

        // A blank server setting falls back to a fixed default address, and unlike ClanGoal and
        // ClanWar no empty-token check stops the request.
        final String server = FriendsOnline.SERVER.get().trim().isEmpty()
                ? "https://server.example" : FriendsOnline.SERVER.get().trim();
        // The body is built on the calling thread, and only the post and apply run on the daemon
        // thread.
        final JsonObject b = new JsonObject();
        b.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
        b.addProperty("token", FriendsOnline.TOKEN.get());

        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/clanseason", b);
                // An answer without ok = true leaves all state as it was.
                if (!r.has("ok") || !r.get("ok").getAsBoolean()) return;
                apply(r);
            } catch (Exception e) {
                BwLog.LOG.info("Clan-Saison nicht geladen: " + e);
            }
        }, "Ascend-ClanSeason");
        t.setDaemon(true);
        t.start();
    }

    private static String str(JsonObject o, String k) {
        // Primitives come back as their text, objects and arrays as JSON text, and missing or null
        // keys as "".
        return o.has(k) && !o.get(k).isJsonNull()
                ? (o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString()) : "";
    }

    private static int num(JsonObject o, String k) {
        // A missing or null key gives 0, and a non-numeric value throws out of apply.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    /** Übernimmt eine fertige Antwort – vom Netz wie aus der Debug-Vorlage. */
    static void apply(JsonObject r) {
        season = num(r, "season");
        color = str(r, "color");
        start = str(r, "start");
        end = str(r, "end");

        // Always produces three lists, one per LEAGUES key in that order, with an empty list where
        // the answer lacks the key.
        List<List<Row>> ls = new ArrayList<List<Row>>();
        JsonObject lo = r.has("leagues") ? r.getAsJsonObject("leagues") : new JsonObject();
        for (String key : LEAGUES) {
            List<Row> rows = new ArrayList<Row>();
            if (lo.has(key)) {
                for (JsonElement e : lo.getAsJsonArray(key)) {
                    JsonObject o = e.getAsJsonObject();
                    Row row = new Row();
                    row.tag = str(o, "tag");
                    row.name = str(o, "name");
                    // The crest is kept as raw JSON text, and only when it is an object. Anything
                    // else becomes "".
                    row.crest = o.has("crest") && o.get("crest").isJsonObject() ? o.get("crest").toString() : "";
                    row.pts = num(o, "pts");
                    row.size = num(o, "size");
                    row.place = num(o, "place");
                    rows.add(row);
                }
            }
            ls.add(rows);
        }
        leagues = ls;

        String[] w = new String[3];
        // Reset first, so an answer without "last" clears the previous winners and season number.
        lastSeason = 0;
        if (r.has("last") && r.get("last").isJsonObject()) {
            JsonObject last = r.getAsJsonObject("last");
            lastSeason = num(last, "season");
            JsonObject ll = last.has("leagues") ? last.getAsJsonObject("leagues") : new JsonObject();
            for (int i = 0; i < LEAGUES.length; i++) {
                JsonArray a = ll.has(LEAGUES[i]) ? ll.getAsJsonArray(LEAGUES[i]) : new JsonArray();
                // Each winner is the first entry of that league's array, so the server's order
                // decides it.
                w[i] = a.size() > 0 ? str(a.get(0).getAsJsonObject(), "name") : "";
            }
        }
        lastWinners = w;

        if (r.has("mine") && r.get("mine").isJsonObject()) {
            JsonObject m = r.getAsJsonObject("mine");
            myTag = str(m, "tag");
            myName = str(m, "name");
            myLeague = str(m, "league");
            myPlace = num(m, "place");
            myPts = num(m, "pts");
            mySize = num(m, "size");
            me = num(m, "me");
            meCounted = num(m, "meCounted");
            myCrest = m.has("crest") && m.get("crest").isJsonObject() ? m.get("crest").toString() : "";
        } else {
            // No "mine" object means no clan. Clearing myTag turns hasClan false.
            myTag = ""; myName = ""; myLeague = ""; myCrest = "";
            myPlace = 0; myPts = 0; mySize = 0; me = 0; meCounted = 0;
        }
        // Set only after all other fields have been written.
        known = true;
    }

    /** Gesetzt, sobald Debug-Daten übernommen sind; dann wird nicht mehr vom Server geholt. */
    public static volatile boolean debugForce;

    public static void debugApply(String json) {
        // Set before parsing, so it stays set even when the JSON is invalid and parse throws to
        // the caller.
        debugForce = true;
        apply(new JsonParser().parse(json).getAsJsonObject());
    }
}
