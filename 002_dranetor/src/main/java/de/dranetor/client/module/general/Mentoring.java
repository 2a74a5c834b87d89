/*
 * Keeps the client's copy of the player's mentoring state and sends mentoring actions to a remote
 * server. Every request goes through async on its own daemon thread, and its answer is handled on
 * that thread: state answers go through apply, action answers go through result, which sets notice
 * and forces a reload. The screen and hub read the volatile fields through the getters. Goal
 * counts from the server are compared with the counts saved in a local JSON file, so each
 * achievement, badge and toast fires only when a count rises.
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
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Mentoring: find a mentor or offer yourself as one. The module shows the
 *  state the server reports, relays the actions and polls the server in the
 *  background; the server answers failures with an error code that this
 *  class maps to German/English text. Reaching a shared goal unlocks a badge
 *  and an achievement. */
public final class Mentoring {

    // eligibility gates
    public static final int MIN_ROUNDS = 500;
    public static final int MIN_TIER   = 3;

    /**
     * The code shown does not read NEWBIE_MAX, and newbie status comes from the server's "newbie"
     * flag instead.
     */
    public static final int NEWBIE_MAX = 50;
    /**
     * Used only as the denominator in the hub line, for example "2/3"; the server decides when a
     * mentor is full.
     */
    public static final int MAX_MENTEES = 3;
    /** wins together with the mentor needed for the shared goal */
    public static final int GOAL = 5;

    /** focus areas: id, German name, English name */
    public static final String[][] FOCUS = {
        { "bridge",   "Brücken",            "Bridging" },
        { "pvp",      "Kämpfen",            "PvP" },
        { "defense",  "Bett-Verteidigung",  "Bed defense" },
        { "rush",     "Rushen",              "Rushing" },
        { "economy",  "Ressourcen",          "Economy" },
        { "endgame",  "Endgame",             "Endgame" }
    };
    /**
     * Same layout as FOCUS: column 0 is the id, column 1 is the German label and column 2 is the
     * English label.
     */
    public static final String[][] REASONS = {
        { "unfriendly", "Unfreundlich",     "Unfriendly" },
        { "cheating",   "Schummeln",        "Cheating" },
        { "spam",       "Spam",             "Spam" },
        { "other",      "Etwas anderes",    "Something else" }
    };

    /** one mentor, mentee or request entry as the server sends it */
    public static final class Link {
        /**
         * Fields keep these defaults when the server leaves out the matching keys, so name and
         * focus are never null.
         */
        public String  name = "", focus = "";       // focus: ids, comma-joined
        public int     wins, mentees;
        public boolean done;                        // shared goal reached
        public boolean online;
    }

    /**
     * Every field is volatile because background threads write it in apply and the render thread
     * reads it. Lists are swapped for new ones and never changed in place.
     */
    private static volatile boolean known, eligible, newbie, banned, listed;
    private static volatile int rounds;
    /**
     * Reset to -1 whenever a state answer has no "tier" key.
     */
    private static volatile int tier = -1;          // -1 = unbekannt
    /**
     * The current answer's "focus" replaces this value, and the value falls back to "" when the
     * key is missing.
     */
    private static volatile String focus = "";      // ids, comma-joined, "" = none
    private static volatile String outgoing = "";   // open request target, "" = none
    private static volatile Link mentor;
    private static volatile List<Link> mentees = Collections.emptyList();
    private static volatile List<Link> requests = Collections.emptyList();
    private static volatile List<Link> available = Collections.emptyList();  // the Mentoren-Liste
    /**
     * Time of the last poll in milliseconds; refresh compares it with the polling interval.
     */
    private static volatile long fetchedAt;
    /**
     * Set by action results and by connection failures; the screen shows it until clearNotice
     * empties it.
     */
    private static volatile String notice = "";

    public static boolean known()     { return known; }
    public static boolean eligible()  { return eligible; }
    public static boolean newbie()    { return newbie; }
    public static boolean banned()    { return banned; }
    public static boolean listed()    { return listed; }
    public static int     rounds()    { return rounds; }
    public static int     tier()      { return tier; }
    public static String  focus()     { return focus; }
    public static String  outgoing()  { return outgoing; }
    public static Link    mentor()    { return mentor; }
    public static List<Link> mentees()    { return mentees; }
    public static List<Link> requests()   { return requests; }
    public static List<Link> available()  { return available; }
    public static String  notice()    { return notice; }
    public static void clearNotice()  { notice = ""; }

    /**
     * Chooses the English or German text each time it is called, so strings follow a language
     * change made at runtime.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    public static String focusName(String id) {
        for (String[] f : FOCUS) if (f[0].equals(id)) return Lang.english() ? f[2] : f[1];
        // An id that matches no FOCUS row comes back unchanged.
        return id;
    }

    public static String focusNames(String csv) {
        List<String> l = new ArrayList<>();
        // Blank entries are skipped, so "pvp, ,rush" in English gives "PvP, Rushing", and "" gives
        // "".
        for (String f : csv.split(",")) if (!f.trim().isEmpty()) l.add(focusName(f.trim()));
        return String.join(", ", l);
    }

    /** the hub's status line */
    public static String hubLine() {
        // Calling this may start a throttled background poll, but the text uses the current
        // fields, so a new answer only shows on a later call.
        refresh(false);
        // Checks run in priority order: unknown state, open requests, own mentor, own mentees,
        // newbie and then eligibility.
        if (!known)             return tr("Neulingen helfen oder Hilfe finden", "Help newcomers or find help");
        // Pluralises by count: 1 gives "1 new request", and 2 gives "2 new requests" or "2 neue
        // Anfragen".
        if (!requests.isEmpty()) return requests.size() + tr(" neue Anfrage", " new request")
                                       + (requests.size() == 1 ? "" : (Lang.english() ? "s" : "n"));
        // Wins are capped at GOAL, so 7 wins show as "5/5".
        if (mentor != null)     return tr("Mentor: ", "Mentor: ") + mentor.name + " · "
                                       + Math.min(mentor.wins, GOAL) + "/" + GOAL + tr(" Siege", " wins");
        if (!mentees.isEmpty()) return mentees.size() + "/" + MAX_MENTEES + tr(" Schützlinge", " protégés");
        if (newbie)             return tr("Such dir einen Mentor", "Find a mentor");
        return eligible         ? tr("Werde Mentor", "Become a mentor")
                                : tr("Ab 500 Runden + Platin Mentor werden", "Mentor from 500 games + Platinum");
    }

    // ---- server plumbing ----

    private static String server() {
        String s = FriendsOnline.SERVER.get().trim();
        // An empty or whitespace-only setting falls back to the built-in server address.
        return s.isEmpty() ? "https://mentor-server.example" : s;
    }

    private static JsonObject body() {
        JsonObject b = new JsonObject();
        b.addProperty("uuid",   FriendsOnline.myUuid(Minecraft.func_71410_x()));
        b.addProperty("token",  FriendsOnline.TOKEN.get());
        StatsBook.Book book = StatsBook.get();
        // Sends 0 rounds while no stats book is loaded.
        b.addProperty("rounds", book == null ? 0 : book.all.rounds);
        b.addProperty("elo",    Ranked.currentRating());
        return b;
    }

    /** background POST on a daemon thread */
    private static void async(String op, JsonObject b, Consumer<JsonObject> done) {
        // The callback only runs after a successful post, so a failed request never changes state
        // or triggers a reload.
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server(), "/api/mentor/" + op, b);
                       // done.accept sits inside the try, so an exception from the callback (for
                       // example a JSON key of the wrong type) is also logged and reported as "not
                       // reachable".
                       done.accept(r);
            } catch (Exception e) {
                BwLog.LOG.info("Mentoren (" + op + ") nicht erreichbar: " + e);
                notice = tr("Server gerade nicht erreichbar.", "Server not reachable right now.");
            }
        }, "Ascend-Mentoring");
        t.setDaemon(true); t.start();
    }

    /** polls the state every 5 min, or every 20 s while the screen is open;
     *  the mentor list is only fetched while open. Does nothing in debug mode. */
    public static void refresh(boolean open) {
        // Intervals are 20000 ms while the screen is open and 300000 ms otherwise. Once debugForce
        // is set, this always returns early, including for reload.
        if (debugForce || System.currentTimeMillis() - fetchedAt < (open ? 20000 : 300000)) return;
        // The timestamp is set before the request finishes, so a failed poll still waits the full
        // interval before trying again.
        fetchedAt = System.currentTimeMillis();
        // An answer without a true "ok" is ignored, and the fields keep their last values.
        async("state", body(), r -> { if (r.has("ok") && r.get("ok").getAsBoolean()) apply(r); });
        // The state and list requests run on separate threads, so they can finish in either order.
        if (open) async("list", body(), r -> { if (r.has("mentors")) available = links(r.getAsJsonArray("mentors")); });
    }

    /** forced reload after an action, so the screen shows the new state */
    private static void reload() { fetchedAt = 0; refresh(true); }

    /**
     * Every element must be a JSON object, or getAsJsonObject throws and async catches it.
     */
    private static List<Link> links(JsonArray a) {
        List<Link> l = new ArrayList<>();
        for (JsonElement e : a) l.add(link(e.getAsJsonObject()));
        return l;
    }

    private static Link link(JsonObject o) {
        Link k  = new Link();
             k.name   = o.has("name")   ? o.get("name").getAsString() : "";
             k.focus  = o.has("focus")  ? o.get("focus").getAsString() : "";
             k.wins   = o.has("wins")   ? o.get("wins").getAsInt()     : 0;
             k.mentees= o.has("mentees")? o.get("mentees").getAsInt()  : 0;
             k.done   = o.has("done")   && o.get("done").getAsBoolean();
             k.online = o.has("online") && o.get("online").getAsBoolean();
        return k;
    }

    /** writes one server state into the fields */
    static void apply(JsonObject r) {
        // A key that is missing resets its field to the default, so an answer without "mentor"
        // clears the mentor and an answer without "requests" empties the list.
        rounds   = r.has("rounds")   ? r.get("rounds").getAsInt() : 0;
        tier     = r.has("tier")     ? r.get("tier").getAsInt()   : -1;
        eligible = r.has("eligible") && r.get("eligible").getAsBoolean();
        newbie   = r.has("newbie")   && r.get("newbie").getAsBoolean();
        banned   = r.has("banned")   && r.get("banned").getAsBoolean();
        listed   = r.has("listed")   && r.get("listed").getAsBoolean();
        focus    = r.has("focus")    ? r.get("focus").getAsString() : "";
        mentor   = r.has("mentor")   ? link(r.getAsJsonObject("mentor")) : null;
        mentees  = r.has("mentees")  ? links(r.getAsJsonArray("mentees")) : Collections.emptyList();
        requests = r.has("requests") ? links(r.getAsJsonArray("requests")) : Collections.emptyList();
        outgoing = r.has("outgoing") ? r.get("outgoing").getAsString() : "";
        // Set only after all fields are written, but a reader may still see some fields old and
        // some new during the update.
        known = true;
        // Goal counts default to 0, and reward returns early unless a count is above the stored
        // one.
        reward(r.has("mentorGoals") ? r.get("mentorGoals").getAsInt() : 0,
               r.has("menteeGoals") ? r.get("menteeGoals").getAsInt() : 0);
    }

    private static Consumer<JsonObject> result(String okText) {
        return r -> {
            // Both outcomes end in reload, so the screen gets fresh state even after an error.
            boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
            // A missing "error" key maps to the generic failure text through the default branch.
            notice = ok ? okText : error(r.has("error") ? r.get("error").getAsString() : "");
            reload();
        };
    }

    /** maps the server's error codes to text */
    static String error(String code) {
        // Any code not listed, including "", gives the generic "That didn't work." text.
        switch (code) {
            case "requirements": return tr("Dafür brauchst du 500 Runden und mindestens Platin.", "You need 500 games and at least Platinum.");
            case "banned":       return tr("Du kannst gerade kein Mentor sein.", "You can't be a mentor right now.");
            case "notnew":       return tr("Mentoren sind für Neulinge unter 50 Runden.", "Mentors are for newcomers under 50 games.");
            case "hasmentor":    return tr("Du hast schon einen Mentor.", "You already have a mentor.");
            case "pending":      return tr("Du hast schon eine offene Anfrage.", "You already have an open request.");
            case "full":         return tr("Dieser Mentor hat gerade keinen Platz frei.", "This mentor has no free spot right now.");
            case "limit":        return tr("Für heute hast du genug gemeldet. Danke!", "You've reported enough for today. Thanks!");
            default:             return tr("Das hat nicht geklappt.", "That didn't work.");
        }
    }

    // ---- actions ----

    public static void register(List<String> focusIds) {
        JsonObject b = body();
                   // Focus ids are sent comma-joined with no spaces; an empty list sends "".
                   b.addProperty("focus", String.join(",", focusIds));
        async("register", b, result(tr("Du stehst jetzt in der Mentoren-Liste.", "You're now on the mentor list.")));
    }

    public static void unregister() {
        async("unregister", body(), result(tr("Du stehst nicht mehr in der Liste. Deine Schützlinge bleiben.",
                                      "You're off the list. Your protégés stay.")));
    }

    public static void request(String name) {
        JsonObject b = body();
                   b.addProperty("name", name);
        async("request", b, result(tr("Anfrage an ", "Request sent to ") + name + tr(" geschickt.", ".")));
    }

    public static void cancel() {
        async("cancel", body(), result(tr("Anfrage zurückgezogen.", "Request withdrawn.")));
    }

    public static void answer(String name, boolean accept) {
        JsonObject b = body();
                   b.addProperty("name", name);
                   b.addProperty("accept", accept);
        async("answer", b, result(accept ? name + tr(" ist jetzt dein Schützling.", " is now your protégé.")
                                         : tr("Anfrage abgelehnt.", "Request declined.")));
    }

    public static void end(String name) {
        JsonObject b = body();
                   b.addProperty("name", name);
        async("end", b, result(tr("Verbindung mit ", "Link with ") + name + tr(" beendet.", " ended.")));
    }

    public static void report(String name, String reason) {
        JsonObject b = body();
                   b.addProperty("name", name);
                   b.addProperty("reason", reason);
        async("report", b, result(tr("Danke, Mara schaut sich das an.", "Thanks, Mara will take a look.")));
    }

    /** adds a valid player name to the friends list unless it is already there */
    public static boolean addFriend(String name) {
        // The name must be 1 to 16 letters, digits or underscores, so null, "" and "a-b" are
        // rejected.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}") || Friends.isFriend(name)) return false;
        String cur = Friends.NAMES.get().trim();
        // Runs a second, case-insensitive check against the saved string, so "ab_1" is rejected
        // when "Ab_1" is already stored.
        for (String f : cur.split(",")) if (f.trim().equalsIgnoreCase(name)) return false;
        // An empty list becomes "Ab_1", and "Xy" becomes "Xy, Ab_1".
        Friends.NAMES.set(cur.isEmpty() ? name : cur + ", " + name);
        return true;
    }

    public static boolean isFriend(String name) {
        // Compares case-insensitively and ignores spaces around each comma-separated entry.
        for (String f : Friends.NAMES.get().split(","))
            if (f.trim().equalsIgnoreCase(name)) return true;
        return false;
    }

    // ---- shared goal ----

    /** reports a won, non-simulated round played together with the mentor;
     *  the server decides whether it counts toward the shared goal. */
    public static void afterRound(AiCoach.RoundLog r) {
        // The volatile mentor is read once, so a state update arriving meanwhile cannot change the
        // mentor partway through the checks.
        Link m = mentor;

        // Simulated rounds, lost rounds, solo rounds and rounds where the goal is already done are
        // never reported.
        if (r == null || r.sim || !r.won() || m == null || m.done || r.mates.isEmpty()) return;

        boolean together = false;
        // The player counts as playing together if any teammate's name matches the mentor's,
        // ignoring case.
        for (String mate : r.mates) together |= mate.equalsIgnoreCase(m.name);
        if (!together) return;

        JsonObject b = body();
        JsonArray mates = new JsonArray();
        // The whole team list is sent, not only the mentor, so the server can do its own check.
        for (String mate : r.mates) mates.add(new JsonPrimitive(mate));
        b.add("mates", mates);

        async("win", b, resp -> {
            // Returns without a toast or reload when "counted" is missing or false; an answer
            // without "wins" then throws inside async.
            if (!resp.has("counted") || !resp.get("counted").getAsBoolean()) return;
            int w = resp.get("wins").getAsInt();
            // The toast is built inside a lambda handed to the client instance rather than called
            // directly from the worker thread.
            Minecraft.func_71410_x().func_152344_a(() -> ToastHud.notice(
                    tr("Sieg mit deinem Mentor: ", "Win with your mentor: ") + Math.min(w, GOAL) + "/" + GOAL,
                    0xFFA855F7));
            reload();
        });
    }

    // ---- achievements ----
    // The reached goal counts are stored locally, so each reward (achievement,
    // badge, toast) is granted only when a count rises above the stored one.

    private static File file() { return ClientConfig.dataFile("mentoring.json"); }

    /**
     * Returns {mentorGoals, menteeGoals}; a missing or unreadable file gives {0, 0}.
     */
    private static int[] localGoals() {
        try {
            File f = file();
            if (f.isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
                return new int[]{ o.has("mentorGoals") ? o.get("mentorGoals").getAsInt() : 0,
                                  o.has("menteeGoals") ? o.get("menteeGoals").getAsInt() : 0 };
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Mentoren-Stand nicht lesbar: " + e);
        }
        return new int[2];
    }

    /**
     * Reads the file again on every call, with no caching.
     */
    public static boolean mentorGoalDone()  { return localGoals()[0] >= 1; }
    public static boolean menteeGoalDone()  { return localGoals()[1] >= 1; }

    /**
     * Synchronized so that two state answers arriving together cannot both read the old counts and
     * grant the same reward twice.
     */
    private static synchronized void reward(int mentorGoals, int menteeGoals) {
        int[] have = localGoals();
        // A server count equal to or below the stored one does nothing, so repeated polls stay
        // silent.
        if (mentorGoals <= have[0] && menteeGoals <= have[1]) return;

        JsonObject o = new JsonObject();
                   // Taking the maximum means a lower server count never lowers the stored value;
                   // have {2,0} with server {1,1} stores {2,1}.
                   o.addProperty("mentorGoals", Math.max(have[0], mentorGoals));
                   o.addProperty("menteeGoals", Math.max(have[1], menteeGoals));
        // A failed write is only logged, and the rewards below are still granted, so they may fire
        // again after a restart.
        try { JsonFiles.writeAtomic(file(), o.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Mentoren-Stand nicht gespeichert", e); }

        // When both counts rise at once, a single toast is shown, and it names the protégé.
        boolean asMentor = mentorGoals > have[0];

        Minecraft.func_71410_x().func_152344_a(() -> {
            // Achievement counters and checks run inside a lambda passed to the client instance,
            // not on the worker thread.
            Erfolge.max("mentor_goals",  Math.max(have[0], mentorGoals));
            Erfolge.max("mentee_goals",  Math.max(have[1], menteeGoals));
            Erfolge.check(false);
            Career.checkBadges();
            ToastHud.notice(asMentor
                    ? tr("Gemeinsames Ziel mit deinem Schützling geschafft!", "Shared goal reached with your protégé!")
                    : tr("Gemeinsames Ziel mit deinem Mentor geschafft!",     "Shared goal reached with your mentor!"),
                    0xFFF2C14E);
        });
    }

    // ---- debug ----
    // Forcing 'apply' with a canned answer drives the same bookkeeping as a
    // live server response (including reward()) and stops the polling.

    public static volatile boolean debugForce;

    public static void debugApply(String json) {
        // Setting this flag here blocks all later polling, because the shown code never clears it.
        debugForce = true;
        apply(new JsonParser().parse(json).getAsJsonObject());
    }

    public static void debugAvailable(String json) {
        debugForce = true;
        // Replaces the mentor list directly, with no server request.
        available = links(new JsonParser().parse(json).getAsJsonArray());
    }

    /** current achievement + badge state */
    public static boolean[] debugRewards() {
        // Each flag stays false when no achievement with that id exists.
        boolean e1 = false, e2 = false;
        for (Erfolge.Def d : Erfolge.all()) {
            if (d.id.equals("mentor1"))     e1 = Erfolge.unlocked(d);
            if (d.id.equals("schuetzling1")) e2 = Erfolge.unlocked(d);
        }
        // Order: mentor achievement, mentee achievement, mentor badge, mentee badge.
        return new boolean[]{ e1, e2, Career.has("mentor"), Career.has("schuetzling") };
    }

    public static void debugReset() {
        // Deleting the file makes localGoals return {0, 0}, so the next apply with goal counts
        // above zero grants the rewards again.
        file().delete();
        // Each achievement is locked again together with the counter name that reward feeds.
        Erfolge.debugLock("mentor1",     "mentor_goals");
        Erfolge.debugLock("schuetzling1","mentee_goals");
        Career.obj("badges").remove("mentor");
        Career.obj("badges").remove("schuetzling");
    }

    /**
     * Private, so all access goes through the static members.
     */
    private Mentoring() {}
}
