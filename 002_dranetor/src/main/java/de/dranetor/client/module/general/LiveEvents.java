/*
 * Keeps the server's current live event in static volatile fields and the player's earned event
 * badges in a local JSON file. refresh() posts the player's uuid to the server on a daemon thread
 * at most every five minutes, and apply() copies the reply into the fields that the getters and
 * hubLine() read. submit() sends a puzzle guess, while afterRound() and confirmParticipation()
 * handle the other event types; all three end in grantBadge(). grantBadge() adds one badge per
 * event id, saves the list and shows a toast. The debug methods fill the same fields by hand and
 * set debugForce so later refreshes don't replace them.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Live-Events vom Server (Spaß-Turnier, gemeinsames Ziel, Ascy-Jagd). */
public final class LiveEvents {

    public static final String TOURNAMENT = "tournament", COMMUNITYGOAL = "communitygoal", ASCYHUNT = "ascyhunt";

    private LiveEvents() {
    }

    /**
     * Written by background threads in apply() and submit() and read from the game thread, hence
     * volatile; an empty string means no data.
     */
    private static volatile String id = "", type = "", titleDe = "", titleEn = "", textDe = "", textEn = "";
    private static volatile String start = "", end = "";
    /**
     * known turns true after the first successful reply, active mirrors the server flag, and
     * solved marks the current event as done.
     */
    private static volatile boolean known, active, solved;
    /**
     * Time in ms of the last refresh attempt; zero lets the first call fetch at once.
     */
    private static volatile long fetchedAt;
    /** Blockiert das Nachladen, damit die Testdaten erhalten bleiben. */
    public static volatile boolean debugForce;
    /** Letztes Jagd-Ergebnis: 0 offen, 1 richtig, 2 daneben. */
    private static volatile int lastResult;

    public static String type() {
        return type;
    }

    public static String id() {
        return id;
    }

    public static String title() {
        return Lang.english() ? titleEn : titleDe;
    }

    public static String text() {
        return Lang.english() ? textEn : textDe;
    }

    public static boolean known() {
        return known;
    }

    public static boolean solved() {
        return solved;
    }

    public static int lastResult() {
        return lastResult;
    }

    public static boolean active() {
        // Returns the cached state; the first call only starts the fetch, so it reports false
        // until the reply arrives.
        refresh();
        return known && active;
    }

    /** Laufzeit als lesbarer Bereich, z.B. "01.07. – 28.07." / "1 Jul – 28 Jul". */
    public static String dateRange() {
        try {
            DateTimeFormatter in = DateTimeFormatter.ISO_LOCAL_DATE;
            // English gives the day and a short month name; German gives dd.MM. with a trailing
            // dot.
            DateTimeFormatter out = DateTimeFormatter.ofPattern(
                    Lang.english() ? "d MMM" : "dd.MM.", Lang.english() ? Locale.ENGLISH : Locale.GERMANY);
            // start and end must be ISO dates; empty or malformed values make parse throw, and the
            // method then returns an empty string.
            LocalDate s = LocalDate.parse(start, in), e = LocalDate.parse(end, in);
            return s.format(out) + " – " + e.format(out);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Zeile für die Einstiegsseite – leer, wenn kein Event läuft. */
    public static String hubLine() {
        refresh();
        // active() refreshes too, but the five-minute check lets only one request through.
        if (!active()) return "";
        return dateRange() + " · " + (ASCYHUNT.equals(type) ? tr("Rätsel im Discord", "Puzzle in Discord")
                : COMMUNITYGOAL.equals(type) ? tr("Gemeinsames Ziel", "Shared goal")
                : tr("Spaß-Turnier", "Fun tournament"));
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Event nachladen – höchstens alle 5 Minuten, im Hintergrund. */
    public static void refresh() {
        // fetchedAt is set before the request starts, so a failed or slow request also waits the
        // full five minutes.
        if (debugForce || System.currentTimeMillis() - fetchedAt < 300_000) return;
        fetchedAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.func_71410_x();
        // A blank SERVER setting falls back to the built-in address.
        String server = FriendsOnline.SERVER.get().trim().isEmpty() ? "https://events.example"
                : FriendsOnline.SERVER.get().trim();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/liveevent", body);
                // Only a reply with ok set to true changes state; other replies and errors leave
                // the last known event in place.
                if (r.has("ok") && r.get("ok").getAsBoolean()) apply(r);
            } catch (Exception e) {
                BwLog.LOG.info("Live-Event nicht geladen: " + e);
            }
        }, "Ascend-LiveEvents");
        t.setDaemon(true);
        t.start();
    }

    private static void apply(JsonObject r) {
        known = true;
        active = r.has("active") && r.get("active").getAsBoolean();
        // An inactive reply clears only id; type, titles and dates keep their old values, and the
        // badge paths check id before granting.
        if (!active) {
            id = "";
            return;
        }
        String newId = r.get("id").getAsString();
        // A new id resets the guess result, while the same id keeps it across refreshes.
        if (!newId.equals(id)) lastResult = 0; // neues Rätsel startet offen
        id = newId;
        type = r.get("type").getAsString();
        titleDe = r.get("de").getAsString();
        // Missing English texts fall back to the German ones; missing dates become empty strings,
        // for which dateRange() returns an empty string.
        titleEn = r.has("en") ? r.get("en").getAsString() : titleDe;
        textDe = r.has("text_de") ? r.get("text_de").getAsString() : "";
        textEn = r.has("text_en") ? r.get("text_en").getAsString() : textDe;
        start = r.has("start") ? r.get("start").getAsString() : "";
        end = r.has("end") ? r.get("end").getAsString() : "";
        solved = r.has("solved") && r.get("solved").getAsBoolean();
    }

    /** Testdaten einspielen – alle Anzeigen prüfbar, ohne Neustart. */
    public static void debugApply(String id, String type, String start, String end, boolean solved) {
        // Blocks later refresh() calls so the test values below stay in place.
        debugForce = true;
        JsonObject r = new JsonObject();
        r.addProperty("ok", true);
        r.addProperty("active", true);
        r.addProperty("id", id);
        r.addProperty("type", type);
        r.addProperty("de", "Test-Event");
        r.addProperty("en", "Test event");
        r.addProperty("text_de", "Testtext für das Live-Event.");
        r.addProperty("text_en", "Test text for the live event.");
        r.addProperty("start", start);
        r.addProperty("end", end);
        r.addProperty("solved", solved);
        apply(r);
    }

    /** Testdaten: aktuell kein Event. */
    public static void debugInactive() {
        debugForce = true;
        known = true;
        active = false;
        id = "";
    }

    /** Ascy-Jagd: Lösung einreichen – am Server wird das Wort geprüft, nie hier. */
    public static void submit(String guess) {
        // Needs an event id and a non-blank guess; the guess is trimmed before sending.
        if (id.isEmpty() || guess == null || guess.trim().isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        String server = FriendsOnline.SERVER.get().trim().isEmpty() ? "https://events.example"
                : FriendsOnline.SERVER.get().trim();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        // Unlike the refresh request, this one sends the TOKEN setting along with the uuid.
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("id", id);
        body.addProperty("guess", guess.trim());
        // Captured before the thread starts, so the badge names the event the guess was made for
        // even if a refresh changes the fields in the meantime.
        String myId = id, myTitle = title(), myRange = dateRange();
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/liveevent/solve", body);
                boolean correct = r.has("correct") && r.get("correct").getAsBoolean();
                // A reply without correct set to true counts as wrong; a failed request leaves
                // lastResult as it was.
                lastResult = correct ? 1 : 2;
                if (correct) {
                    solved = true;
                    grantBadge(myId, myTitle, myRange);
                }
            } catch (Exception e) {
                BwLog.LOG.info("Ascy-Jagd nicht geprüft: " + e);
            }
        }, "Ascend-LiveEvents");
        t.setDaemon(true);
        t.start();
    }

    /** Testdaten: Ergebnis ohne Server zeigen. */
    public static void debugSubmit(boolean correct) {
        lastResult = correct ? 1 : 2;
        if (correct) {
            solved = true;
            grantBadge(id, title(), dateRange());
        }
    }

    /** Gemeinsames Ziel: zählt als mitgemacht, wer eine echte Runde spielt. */
    public static void afterRound(AiCoach.RoundLog r) {
        // Skips simulated rounds and rounds without a known active event; only the community-goal
        // type grants a badge here.
        if (r == null || r.sim || !known || !active || id.isEmpty()) return;
        if (COMMUNITYGOAL.equals(type)) grantBadge(id, title(), dateRange());
    }

    /** Spaß-Turnier: Teilnahme bestätigen und Abzeichen vergeben. */
    public static synchronized void confirmParticipation() {
        // Only for the tournament type; grantBadge() ignores repeat calls for the same id.
        if (id.isEmpty() || !TOURNAMENT.equals(type)) return;
        grantBadge(id, title(), dateRange());
    }

    // ---------------- Abzeichen ----------------

    private static final class Badge {
        /**
         * date holds the text from dateRange() at the time of the grant.
         */
        String id, title, date;
    }

    private static final List<Badge> BADGES = new ArrayList<>();
    /**
     * loaded and unreadable are read and written only inside the synchronized methods, under the
     * class lock.
     */
    private static boolean loaded;
    /** Set when the file exists but cannot be read; saveLocal() then leaves the file as it is. */
    private static boolean unreadable;

    private static File file() {
        return ClientConfig.dataFile("liveevents.json");
    }

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a failed read is not retried. Badges added before an error stay
        // in the list, but the unreadable file is never written over.
        loaded = true;
        try {
            if (!file().isFile()) return;
            // The file is a JSON array of objects with id, title and date; a missing field or a
            // wrong shape throws and sets unreadable.
            for (JsonElement e : new JsonParser().parse(JsonFiles.read(file())).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Badge b = new Badge();
                b.id = o.get("id").getAsString();
                b.title = o.get("title").getAsString();
                b.date = o.get("date").getAsString();
                BADGES.add(b);
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Event-Abzeichen nicht lesbar: " + e);
            unreadable = true;
        }
    }

    private static synchronized void saveLocal() {
        if (unreadable) return;
        JsonArray a = new JsonArray();
        for (Badge b : BADGES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id);
            o.addProperty("title", b.title);
            o.addProperty("date", b.date);
            a.add(o);
        }
        try {
            // Rewrites the whole list on each call; a write error is logged and the badges stay in
            // memory.
            JsonFiles.writeAtomic(file(), a.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Event-Abzeichen nicht gespeichert", e);
        }
    }

    private static synchronized void grantBadge(String id, String title, String date) {
        load();
        // One badge per event id: a repeat grant returns before saving or showing anything.
        for (Badge b : BADGES)
            if (b.id.equals(id)) return;
        Badge b = new Badge();
        b.id = id;
        b.title = title;
        b.date = date;
        BADGES.add(b);
        saveLocal();
        // The toast and sound are handed to the client as a scheduled task, because grantBadge()
        // can run on the background thread started by submit().
        Minecraft.func_71410_x().func_152344_a(() -> {
            ToastHud.notice(Lang.tr("Event-Abzeichen erhalten: ", "Event badge earned: ") + title, 0xFFF2C14E);
            if (Minecraft.func_71410_x().field_71439_g != null)
                Minecraft.func_71410_x().field_71439_g.func_85030_a("random.levelup", 0.6f, 1.1f);
        });
    }

    public static List<String> badgeLines() {
        // Loads on first use, so stored badges show even before any grant in this session.
        load();
        List<String> l = new ArrayList<>();
        for (Badge b : BADGES) l.add(b.title + " · " + b.date);
        return l;
    }

    /** Abzeichen zurücksetzen, damit der Gewinn-Toast erneut kommt. */
    public static synchronized void debugResetBadges() {
        BADGES.clear();
        // loaded stays true so the old file is not read back, and unreadable is cleared so the
        // empty list overwrites the file.
        loaded = true;
        unreadable = false;
        saveLocal();
    }
}
