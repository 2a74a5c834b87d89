/*
 * Keeps a per-month JSON tally of real rounds, wins, kills, finals, beds, reached goals and
 * training bests while the monthly opt-in is on, and turns it into the "monthly" block of the web
 * upload. The counters live in one lazily loaded object. data() resets it whenever the Berlin
 * calendar month differs from the stored one, so round(), goal() and best() each read it, bump a
 * field and write the whole file back through save(). The server's crown flag arrives through
 * fromBeat() together with the session and server it was fetched for. crown() and privacy() honour
 * it only while enabled() holds and context() still matches the current account and friends
 * server. All file and counter access runs under the class lock.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * Fortschritt für „Spieler des Monats“: zählt, solange du mitmachst ({@link AscendWeb#MONTHLY}),
 * deine echten Runden, geschaffte Wochen- und Coach-Ziele und neue Trainings-Bestwerte des
 * laufenden Monats und schickt sie mit dem Web-Profil. Die Auszeichnung selbst vergibt der Server;
 * seine Antwort gilt nur für das Konto und den Server, für die sie kam.
 */
public final class MonthlyProgress {

    /** New monthly rounds the server wants before a player can be chosen. */
    public static final int MIN_ROUNDS = 30;
    /**
     * Month borders are taken in this zone, so a round just after local midnight on the first
     * already counts to the new month.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /**
     * Lazily loaded counters: the month key, rounds, wins, kills, finals, beds, bests and a goals
     * array of distinct keys. Null until the first data() call.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;
    /** Account object and friends server the last honours reply belonged to. */
    private static Object honourSession;
    /**
     * Together with honourSession this is the context a crown was granted for; honoursContext()
     * compares both against the current ones.
     */
    private static String honourServer;
    /**
     * Volatile because crown() reads it without the lock. It is only set to true while enabled(),
     * and toggle() and privacy() clear it.
     */
    private static volatile boolean crown;

    private MonthlyProgress() {}

    private static File file() {
        return ClientConfig.dataFile("monatsfortschritt.json");
    }

    /**
     * Year-month text of the Berlin calendar month that contains millis; data() compares it with
     * the stored "month" key.
     */
    static String month(long millis) {
        return YearMonth.from(java.time.Instant.ofEpochMilli(millis).atZone(BERLIN)).toString();
    }

    /** This month's counters; a new month starts from zero. */
    private static synchronized JsonObject data() {
        // The file is read at most once per run. A missing file leaves the empty object; a failed
        // parse also leaves it empty but sets unreadable, so nothing overwrites the file.
        if (data == null) {
            data = new JsonObject();
            try {
                File f = file();
                if (f.isFile()) data = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
            } catch (Exception e) {
                BwLog.LOG.warn("Monatsfortschritt nicht lesbar: " + e);
                unreadable = true;
            }
        }
        String now = month(System.currentTimeMillis());
        // A missing or different month key discards every counter, so the first call in a new
        // month starts at zero. The same branch gives a freshly created or unreadable-file object
        // its month and an empty goals array.
        if (!data.has("month") || !now.equals(data.get("month").getAsString())) {
            data = new JsonObject();
            data.addProperty("month", now);
            data.add("goals", new JsonArray());
        }
        return data;
    }

    private static synchronized void save() {
        // After a failed read the in-memory counters still grow but are never written, so the
        // unreadable file stays as it was.
        if (unreadable) return;
        try {
            // Goes through data(), so a month rollover since the last call writes the fresh month;
            // the whole object is written each time.
            JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Monatsfortschritt nicht gespeichert: " + e);
        }
    }

    private static void inc(JsonObject o, String key, int by) {
        // Missing keys count from 0, e.g. inc(o, "kills", 3) on an object without "kills" stores
        // 3.
        o.addProperty(key, (o.has(key) ? o.get(key).getAsInt() : 0) + by);
    }

    /** Opted in: public profile and the monthly award switch. */
    public static boolean enabled() {
        return AscendWeb.PUBLIC.on() && AscendWeb.MONTHLY.on();
    }

    /** Switches taking part on or off; off also makes the next upload drop the awards. */
    public static void toggle() {
        // enabled() needs both switches, so turning on also switches the public profile on, while
        // turning off clears only MONTHLY and leaves PUBLIC as it was.
        boolean on = !enabled();
        if (on) AscendWeb.PUBLIC.set(true);
        AscendWeb.MONTHLY.set(on);
        // Drops the crown at once, so crown() is false before any new reply arrives.
        if (!on) crown = false;
        ClientConfig.save();
        // After opting out, the next upload carries optIn false and no counters, as upload()
        // shows.
        AscendWeb.requestUpload();
    }

    /** A finished round; counts only real rounds while taking part. */
    static synchronized void round(AiCoach.RoundLog r) {
        // Simulated rounds and rounds played while opted out are never counted.
        if (!enabled() || r.sim) return;
        JsonObject d = data();
        inc(d, "rounds", 1);
        // A loss adds 0, which still creates the wins key after the first round.
        inc(d, "wins", r.won ? 1 : 0);
        inc(d, "kills", r.kills);
        inc(d, "finals", r.finals);
        inc(d, "beds", r.beds);
        save();
    }

    /** A weekly or coach goal reached; each key counts once a month. */
    static synchronized void goal(String key) {
        if (!enabled()) return;
        JsonArray goals = data().getAsJsonArray("goals");
        // A linear scan keeps the goals array free of duplicates; upload() sends only its size.
        for (JsonElement e : goals) if (e.getAsString().equals(key)) return;
        goals.add(new JsonPrimitive(key));
        save();
    }

    /** A new training best; the first value of a drill is no improvement yet. */
    static synchronized void best(String key, Double old, double value, boolean lowerBetter) {
        // Counts only strict improvements over an existing best. With lowerBetter, 9.8 after 10.0
        // counts and 10.0 again does not; old == null is a drill's first value.
        if (!enabled() || old == null || (lowerBetter ? value >= old : value <= old)) return;
        inc(data(), "bests", 1);
        save();
    }

    /** The "monthly" part of the web upload. */
    public static synchronized JsonObject upload() {
        JsonObject o = new JsonObject();
        // optIn is always sent, so the server also learns that the player opted out.
        o.addProperty("optIn", enabled());
        if (!enabled()) return o;
        JsonObject d = data();
        o.addProperty("month", d.get("month").getAsString());
        // Counters that were never touched go out as 0.
        for (String k : new String[] {"rounds", "wins", "kills", "finals", "beds", "bests"})
            o.addProperty(k, d.has(k) ? d.get(k).getAsInt() : 0);
        o.addProperty("goals", d.getAsJsonArray("goals").size());
        // eligible is true from MIN_ROUNDS rounds this month on: 30 rounds qualify, 29 do not.
        o.addProperty("eligible", o.get("rounds").getAsInt() >= MIN_ROUNDS);
        return o;
    }

    /** Whether a reply sent for this account and server still fits the current ones. */
    public static boolean context(Object session, String server) {
        Minecraft mc = Minecraft.func_71410_x();
        // The session is compared by identity, so a different account object never matches. The
        // server address uses Objects.equals, so two null addresses match.
        return session != null && session == mc.func_110432_I() && Objects.equals(server, FriendsOnline.serverAddress());
    }

    /** Takes over the monthly honours of a heartbeat reply. */
    public static synchronized void fromBeat(JsonObject r, Object session, String server) {
        // Session and server are stored even when the reply has no monthCrown field, so an
        // existing crown then counts for this new context.
        honourSession = session;
        honourServer = server;
        // A crown in the reply is ignored while not opted in.
        if (r.has("monthCrown")) crown = enabled() && r.get("monthCrown").getAsBoolean();
    }

    /** The shown monthly honours belong to this account and server, and taking part is on. */
    public static boolean honoursContext() {
        // A null honourSession means no reply has been taken yet, so no honours are shown.
        return enabled() && honourSession != null && context(honourSession, honourServer);
    }

    /** Drops the honours as soon as the account, the server or the choice changes. */
    public static synchronized void privacy() {
        // Clears the flag for good rather than hiding it; going back to the earlier account shows
        // no crown until a new reply.
        if (crown && !honoursContext()) crown = false;
    }

    /** You are player of the month: Ascy wears the crown. */
    public static boolean crown() {
        // The context is checked again on every read, so a flag from another account or server
        // never shows, even before privacy() runs.
        return crown && honoursContext();
    }
}
