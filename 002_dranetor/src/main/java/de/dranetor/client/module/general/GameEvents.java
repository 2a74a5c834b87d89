/*
 * Loads event definitions from JSON resources listed in index.json, keeps per-player progress for
 * each event in its own data file, and turns finished rounds, training drills, honor confirmations
 * and advent doors into points, levels and rewards. all() parses the definitions once, caches them
 * and sorts them by start. data() loads the progress object for an id, caches it, and resets the
 * daily counters when the Berlin calendar day changes while the event runs. Each scoring entry
 * point changes that cached object and then calls finish(), which grants unlocked rewards, writes
 * the file and hands the chat lines to the Minecraft instance. Community-goal contributions and
 * totals are exchanged with a server on daemon threads and kept in two volatile fields.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.menu.CustomThemes;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Das EVENT-SYSTEM. Ein Event ist reine Daten: ein JSON-Blatt unter
 * assets/bwclient/events/&lt;id&gt;.json, registriert in index.json. Der Code für
 * Punkte, Aufgaben und Belohnungen lebt genau einmal hier.
 */
public final class GameEvents {

    /**
     * Every start, end, countdown and calendar-day computation reads local times in this zone, so
     * day boundaries follow Berlin time whatever the machine's zone is.
     */
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /** Vorgespulte Zeit für Tests. 0 = echte Zeit. */
    public static long debugNow = 0L;

    /** Eine geparste Event-Definition (assets/bwclient/events/…). */
    public static final class Def {
        /** Stabile Kennung; trägt auch den Speicher-Namen (event_&lt;id&gt;.json). */
        public final String id;
        /** Start/Ende in Europe/Berlin (End-exklusiv = letzter
         *  anzeigbarer Zeitpunkt ist end-1). */
        public final long start, end;
        /** Akzent-Farben (ARGB) */
        public final int color, color2;
        /** Die rohe Event-Definition */
        final JsonObject o;
        /**
         * Filled in the constructor in JSON order; task(d) rotates through this list by event day.
         */
        public final List<Task> tasks = new ArrayList<Task>();
        /**
         * Pass rewards in JSON order; rewardAt returns the first one with a matching level, and
         * grant walks all of them.
         */
        public final List<Reward> rewards = new ArrayList<Reward>();
        /**
         * Door.day is the door's index in the advent "doors" array, so day 0 opens on adventFrom
         * itself.
         */
        public final List<Door> doors = new ArrayList<Door>();
        /**
         * levels 0 means the event has no pass, and level() then always returns 0; perLevel
         * defaults to 10 points per level.
         */
        public final int levels, perLevel;
        /**
         * Null when the definition has no "advent" block; doorOpenable checks this, doorDate does
         * not.
         */
        public final java.time.LocalDate adventFrom;
        /**
         * Zero when the matching block is missing; the countdown and community code treat 0 as
         * "not configured".
         */
        public final long countdownFrom, countdownAt, communityGoal;

        /**
         * Throws if "id" is missing or a time, date or color string is malformed; all() catches
         * that per file, so only this definition is skipped. Missing start and end fall back to
         * the same default, which gives an empty window in which running() is false.
         */
        Def(JsonObject o) {
            this.o = o;
            this.id = o.get("id").getAsString();
            this.start = time(str(o, "start", "2000-01-01T00:00"));
            this.end = time(str(o, "end", "2000-01-01T00:00"));
            this.color = color(str(o, "color", "#7DD3FC"));
            this.color2 = color(str(o, "color2", "#1E3A8A"));
            if (o.has("tasks")) {
                for (JsonElement e : o.getAsJsonArray("tasks")) tasks.add(new Task(e.getAsJsonObject()));
            }
            // A missing "pass" block becomes an empty object, so the defaults below apply.
            JsonObject pass = o.has("pass") ? o.getAsJsonObject("pass") : new JsonObject();
            this.levels = pass.has("levels") ? pass.get("levels").getAsInt() : 0;
            this.perLevel = pass.has("perLevel") ? pass.get("perLevel").getAsInt() : 10;
            if (pass.has("rewards")) {
                for (JsonElement e : pass.getAsJsonArray("rewards")) rewards.add(new Reward(e.getAsJsonObject()));
            }
            if (o.has("advent")) {
                JsonObject adv = o.getAsJsonObject("advent");
                this.adventFrom = java.time.LocalDate.parse(str(adv, "from", "2000-01-01"));
                int i = 0;
                for (JsonElement e : adv.getAsJsonArray("doors")) doors.add(new Door(i++, e.getAsJsonObject()));
            } else adventFrom = null;
            if (o.has("countdown")) {
                JsonObject cd = o.getAsJsonObject("countdown");
                this.countdownFrom = time(str(cd, "from", "2000-01-01T00:00"));
                this.countdownAt = time(str(cd, "at", "2000-01-01T00:00"));
            } else { countdownFrom = 0; countdownAt = 0; }
            this.communityGoal = o.has("community")
                ? o.getAsJsonObject("community").get("goal").getAsLong() : 0L;
        }

        /**
         * Falls back from English to German to the id, while German mode never uses the English
         * text; a missing name object also yields the id, because str accepts a null object.
         */
        public String name() {
            JsonObject n = o.getAsJsonObject("name");
            return Lang.english() ? str(n, "en", str(n, "de", id)) : str(n, "de", id);
        }
        /** Untertitel – leer = keine Zeile */
        public String subtitle() {
            // An empty string means no subtitle line is shown; unlike name(), English mode does
            // not fall back to German.
            if (!o.has("subtitle")) return "";
            JsonObject n = o.getAsJsonObject("subtitle");
            return Lang.english() ? str(n, "en", "") : str(n, "de", "");
        }
        /** Alt-Kennung (z. B. "halloween"); leer = Laufzeit-Event */
        public String legacy() { return str(o, "legacy", ""); }
        /** Deko-Kennung – leer = keine */
        public String deco() { return str(o, "deco", ""); }
        public String icon() { return str(o, "icon", "star"); }
        public String badge() { return str(o, "badge", ""); }

        /**
         * Returning a fresh empty object when "points" is missing lets pt, ptD and pts use their
         * defaults without null checks.
         */
        JsonObject points() { return o.has("points") ? o.getAsJsonObject("points") : new JsonObject(); }
        /**
         * Every point value read through here has its default at the call site, e.g. pt("bed", 2),
         * so the defaults in howTo, afterRound and checkTask must stay in step.
         */
        int pt(String k, int def) { JsonObject p = points(); return p.has(k) ? p.get(k).getAsInt() : def; }
        double ptD(String k, double def) { JsonObject p = points(); return p.has(k) ? p.get(k).getAsDouble() : def; }

        /** "3 Punkte" mit passender Einheit (one_de/one_en) */
        public String pts(int n) {
            JsonObject p = points();
            boolean en = Lang.english();
            String one = str(p, en ? "one_en" : "one_de", en ? "point" : "Punkt");
            String many = str(p, en ? "en" : "de", en ? "points" : "Punkte");
            // Example: in English without "one_en", n = 1 gives "1 point" and n = 3 gives "3
            // points"; zero and negative values use the plural.
            return n + " " + (n == 1 ? one : many);
        }

        /**
         * A missing pass name gives a translated "Event pass"; a name object without the current
         * language's key gives "Pass".
         */
        public String passName() {
            JsonObject p = o.has("pass") ? o.getAsJsonObject("pass") : new JsonObject();
            if (!p.has("name")) return Lang.tr("Event-Pass", "Event pass");
            JsonObject n = p.getAsJsonObject("name");
            return Lang.english() ? str(n, "en", "Pass") : str(n, "de", "Pass");
        }

        /** Das gemeinsame Community-Ziel als Text (oder "") */
        public String communityText() {
            if (!o.has("community")) return "";
            JsonObject c = o.getAsJsonObject("community");
            return Lang.english() ? str(c, "en", "") : str(c, "de", "");
        }
        /**
         * Defaults to "beds" when the community block has no metric; afterRound maps beds, finals
         * and wins, and counts 1 per round for any other metric.
         */
        String communityMetric() { return o.has("community")
            ? str(o.getAsJsonObject("community"), "metric", "beds") : ""; }
        /** Name des Countdowns (oder "") */
        public String countdownName() {
            if (!o.has("countdown")) return "";
            JsonObject c = o.getAsJsonObject("countdown");
            return Lang.english() ? str(c, "en", "") : str(c, "de", "");
        }

        /**
         * Linear search that returns null when no reward sits on that level, which finish() shows
         * as a bare level line.
         */
        public Reward rewardAt(int lvl) {
            for (Reward r : rewards) if (r.level == lvl) return r;
            return null;
        }

        /** Die Wege zum Punktesammeln, mit den JSON-Werten */
        public List<String[]> howTo() {
            // Each entry is {action label, "+value"} and uses the same keys and defaults as
            // afterRound, afterTraining and checkTask.
            List<String[]> l = new ArrayList<String[]>(); // {Aktion, Wert}
            l.add(new String[]{Lang.tr("Runde gespielt", "Game played"), "+" + pt("round", 1)});
            l.add(new String[]{Lang.tr("Bett zerstört", "Bed broken"), "+" + pt("bed", 2)});
            l.add(new String[]{"Final Kill", "+" + pt("final", 1)});
            l.add(new String[]{Lang.tr("Sieg", "Win"), "+" + pt("win", 4)});
            l.add(new String[]{Lang.tr("Tagesaufgabe", "Daily task"), "+" + pt("daily", 5)});
            l.add(new String[]{Lang.tr("Übung im Training", "Training drill"), "+" + pt("training", 1)});
            return l;
        }
    }

    /** Eine Tagesaufgabe des Events */
    public static final class Task {
        /**
         * metric names a key of the daily "sum" object that checkTask compares with target, or
         * "honor" for tasks the player confirms by click.
         */
        public final String key, metric;
        final String nameDe, nameEn, textDe, textEn;
        public final int target;
        Task(JsonObject o) {
            this.key = str(o, "key", "");
            this.metric = str(o, "metric", "rounds");
            // Name and text fall back from English to German to the key (or to empty text), so a
            // task with only a key still displays.
            this.nameDe = str(o, "de", key); this.nameEn = str(o, "en", nameDe);
            this.textDe = str(o, "text_de", ""); this.textEn = str(o, "text_en", textDe);
            // Defaults to 1, so a task without a target completes on the first counted unit of its
            // metric.
            this.target = o.has("target") ? o.get("target").getAsInt() : 1;
        }
        public String name() { return Lang.english() ? nameEn : nameDe; }
        public String text() { return Lang.english() ? textEn : textDe; }
        /** Ehrenwort-Aufgaben bestätigt der Spieler selbst per Klick */
        public boolean honor() { return metric.equals("honor"); }
    }

    /** Eine Stufe im Pass */
    public static final class Reward {
        public final int level;
        public final String type;
        final JsonObject o;
        Reward(JsonObject o) {
            // "level" is required; type defaults to "text", which grant() passes over because it
            // acts only on "ascy" and "theme".
            this.o = o; this.level = o.get("level").getAsInt(); this.type = str(o, "type", "text");
        }
        public String text() {
            return Lang.english() ? str(o, "en", str(o, "de", "")) : str(o, "de", "");
        }
        /**
         * Used by GameEvents.title for "title" rewards; English falls back to the German title.
         */
        String title() {
            return Lang.english() ? str(o, "title_en", str(o, "title_de", "")) : str(o, "title_de", "");
        }
    }

    /** Eine Tür im Adventskalender */
    public static final class Door {
        public final int day;
        final JsonObject o;
        /**
         * day is the position in the doors array, not a calendar date.
         */
        Door(int day, JsonObject o) { this.day = day; this.o = o; }
        /**
         * Defaults to "points"; openDoor handles "points", "ascyfood" and "ascy", and for any
         * other type it only returns the text.
         */
        public String type() { return str(o, "type", "points"); }
        public String text() {
            return Lang.english() ? str(o, "en", str(o, "de", "")) : str(o, "de", "");
        }
    }

    /**
     * Null-tolerant lookup: a null object, a missing key and a JSON null all yield def, which lets
     * callers pass optional sub-objects directly.
     */
    private static String str(JsonObject o, String k, String def) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    /**
     * Parses an ISO local date-time such as "2000-01-01T00:00" as Berlin time and returns epoch
     * milliseconds; malformed input throws.
     */
    static long time(String s) {
        return LocalDateTime.parse(s).atZone(BERLIN).toInstant().toEpochMilli();
    }
    /** "#7DD3FC" -> ARGB-Int */
    private static int color(String hex) {
        // The alpha byte is forced to 0xFF, e.g. "#7DD3FC" becomes 0xFF7DD3FC; an eight-digit
        // string exceeds parseInt's range and throws.
        return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
    }

    // ======================== Liste & Suche ========================

    private static List<Def> defs;

    /** Alle registrierten Events (Start-Reihenfolge) */
    public static synchronized List<Def> all() {
        // Loads lazily on the first call; synchronized so concurrent first callers cannot build
        // the list twice. The cached list is returned directly and never rebuilt.
        if (defs == null) {
            List<Def> list = new ArrayList<Def>();
            // If index.json is missing, the stream is null, the reader throws, and the outer catch
            // leaves an empty list, so all() then returns no events.
            try (InputStream in = GameEvents.class.getResourceAsStream("/assets/bwclient/events/index.json")) {
                for (JsonElement e
                        : new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    // einzeln: ein kaputtes Blatt darf die anderen Events nicht mitreißen
                    try (InputStream one = GameEvents.class.getResourceAsStream(
                            "/assets/bwclient/events/" + e.getAsString() + ".json")) {
                        // Each definition file is named by its index entry; a failure here only
                        // logs and skips that one id.
                        list.add(new Def(new JsonParser().parse(new InputStreamReader(one, StandardCharsets.UTF_8))
                            .getAsJsonObject()));
                    } catch (Exception ex) { BwLog.LOG.warn("Event " + e + " nicht geladen: " + ex); }
                }
            } catch (Exception e) { BwLog.LOG.warn("Event-Liste nicht geladen: " + e); }
            // Sorting by start lets next() return the first future event by scanning in order.
            Collections.sort(list, new java.util.Comparator<Def>() {
                public int compare(Def a, Def b) { return Long.compare(a.start, b.start); }
            });
            defs = list;
        }
        return defs;
    }

    /**
     * Returns null when no definition has this id.
     */
    public static Def byId(String id) {
        for (Def d : all()) if (d.id.equals(id)) return d;
        return null;
    }

    /**
     * Any positive debugNow replaces the clock for every time check in this class, including daily
     * resets and door dates; the community throttle uses the real clock.
     */
    public static long now() {
        return debugNow > 0L ? debugNow : System.currentTimeMillis();
    }

    /**
     * Tells whether d is inside its window; for the "halloween" legacy id the answer comes from
     * Halloween.active() rather than from start and end.
     */
    public static boolean running(Def d) {
        // Alt-Events regiert ihr altes Modul selbst,
        // nur Laufzeit-Events folgen dem Kalender-Fenster
        if ("halloween".equals(d.legacy())) return Halloween.active();
        long t = now();
        // End is exclusive: at exactly d.end the event is no longer running.
        return t >= d.start && t < d.end;
    }

    /** Das laufende Laufzeit-Event (null = keines);
     *  Alt-Events werden von ihren eigenen Modulen betreut */
    public static Def current() {
        // Returns the earliest-starting running event without a legacy id; if windows overlap,
        // later ones are ignored.
        for (Def d : all()) if (d.legacy().isEmpty() && running(d)) return d;
        return null;
    }

    /** Das nächste kommende Event */
    public static Def next() {
        long t = now();
        // Legacy events are included here, unlike in current().
        for (Def d : all()) if (d.start > t) return d;
        return null;
    }

    /** Vorbei? Alt-Events folgen ihrem eigenen Modul */
    public static boolean over(Def d) {
        if ("halloween".equals(d.legacy())) return Halloween.over();
        // Non-legacy events are over from end onward, matching running()'s exclusive end.
        return now() >= d.end;
    }

    /** Ganze Tage bis zum Ende (für "noch X Tage") */
    public static int daysLeft(Def d) {
        if ("halloween".equals(d.legacy())) return Halloween.daysLeft();
        // Rounds partial days up, e.g. 36 hours left gives ceil(1.5) = 2; after the end it clamps
        // to 0.
        return (int) Math.max(0, Math.ceil((d.end - now()) / 86_400_000.0));
    }

    /** Event-Tag fürs Tagesziel (0 = erster Tag) */
    public static int day(Def d) {
        // Counts whole 24-hour blocks since the start time, not Berlin midnights, e.g. 36 hours
        // after start gives day 1; before the start it clamps to 0.
        return (int) Math.max(0, (now() - d.start) / 86_400_000L);
    }

    /** "01.10. – 31.12." als Zeitraum-Text */
    public static String range(Def d) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern(Lang.english() ? "d MMM" : "dd.MM.",
            Lang.english() ? java.util.Locale.ENGLISH : java.util.Locale.GERMANY);
        // Shows end - 1 because end is exclusive, so an end at midnight displays the previous day.
        return Instant.ofEpochMilli(d.start).atZone(BERLIN).format(f)
            + " \u2013 " + Instant.ofEpochMilli(d.end - 1).atZone(BERLIN).format(f);
    }

    // ======================== Speicher je Event ========================

    /** event_&lt;id&gt;.json: { points, day, rounds, training, progress, done, advent:[],
     *  sum:{...}, capInfo } */
    private static final Map<String, JsonObject> DATA = new HashMap<String, JsonObject>();
    /** Ids of events whose file exists but cannot be read; save leaves those files as they are. */
    private static final java.util.Set<String> UNREADABLE = new java.util.HashSet<String>();

    private static File file(Def d) {
        return ClientConfig.dataFile("event_" + d.id + ".json");
    }

    /**
     * ISO date string (yyyy-MM-dd) of now() in Berlin; data() and afterRound compare it with
     * stored values to detect a new day.
     */
    private static String today() {
        return Instant.ofEpochMilli(now()).atZone(BERLIN).toLocalDate().toString();
    }

    /** lädt bei Bedarf; setzt den Tagesstand zurück, sobald während des Events ein neuer Tag angebrochen ist */
    static synchronized JsonObject data(Def d) {
        // Loaded objects stay cached for the life of the process; later calls never re-read the
        // file.
        JsonObject o = DATA.get(d.id);
        if (o == null) {
            try {
                File f = file(d);
                o = f.isFile()
                    ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        .getAsJsonObject()
                    : new JsonObject();
            } catch (Exception e) { o = new JsonObject(); UNREADABLE.add(d.id); }
            // Ensures that points and advent exist for every later reader, even for a new or
            // unreadable file.
            if (!o.has("points")) o.addProperty("points", 0);
            if (!o.has("advent")) o.add("advent", new JsonArray());
            DATA.put(d.id, o);
        }
        // Resets only while the event runs, so outside its window the stored day counters are
        // kept; because this check runs on every call, the first access after Berlin midnight
        // starts a fresh day.
        if (running(d) && (!o.has("day") || !o.get("day").getAsString().equals(today()))) {
            o.addProperty("day", today());
            o.addProperty("rounds", 0);
            o.addProperty("training", 0);
            o.addProperty("progress", 0);
            o.addProperty("done", false);
            // sum collects the day's totals that task metrics read; it is created only here, so
            // code that reads "sum" relies on this having run for a running event.
            o.add("sum", new JsonObject());
        }
        return o;
    }

    private static synchronized void save(Def d) {
        // Calling data() first applies any pending day reset before writing.
        JsonObject o = data(d);
        if (UNREADABLE.contains(d.id)) return;
        try {
            // Writes the whole cached object as compact JSON, replacing the file.
            Files.write(file(d).toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { BwLog.LOG.warn("Event " + d.id + " nicht gespeichert", e); }
    }

    /**
     * Missing keys count as 0, e.g. rounds and training before the first reset.
     */
    private static int num(Def d, String k) {
        JsonObject o = data(d);
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    // ======================== Stand lesen ========================

    public static int points(Def d) { return num(d, "points"); }

    public static int level(Def d) {
        // Example: 47 points with perLevel 10 and 40 levels gives min(40, 4) = 4; points beyond
        // the last level do not raise it further.
        return d.levels == 0 ? 0 : Math.min(d.levels, points(d) / d.perLevel);
    }

    /**
     * Level 0 is always unlocked.
     */
    public static boolean unlocked(Def d, int lvl) { return level(d) >= lvl; }

    /** heutige Aufgabe (rotiert durch die Liste) */
    public static Task task(Def d) {
        // Rotates by event day, e.g. three tasks on day 4 give index 4 % 3 = 1; returns null when
        // the event has no tasks.
        return d.tasks.isEmpty() ? null : d.tasks.get(day(d) % d.tasks.size());
    }

    public static int taskProgress(Def d) {
        Task t = task(d);
        // Capped at the target so the display never exceeds it.
        return t == null ? 0 : Math.min(t.target, num(d, "progress"));
    }

    public static boolean taskDone(Def d) {
        JsonObject o = data(d);
        return o.has("done") && o.get("done").getAsBoolean();
    }

    public static int roundsToday(Def d) { return num(d, "rounds"); }

    /** Titel der letzten freigeschalteten Titel-Belohnung (oder "") */
    public static String title(Def d) {
        String t = "";
        // Later matching rewards overwrite earlier ones, so the last unlocked title in list order
        // wins.
        for (Reward r : d.rewards) if (r.type.equals("title") && unlocked(d, r.level)) t = r.title();
        return t;
    }

    // ======================== Punkte sammeln ========================

    /** Rundenende: positive Punkte aus dem Report. Jede Runde bringt etwas –
     *  auch das Mitspielen (round) und ein Sieg. */
    static synchronized void afterRound(AiCoach.RoundLog r) {
        Def d = current();
        // Only a running non-legacy event collects points; the method does nothing when none runs
        // or the log is null.
        if (r == null || d == null) return;
        JsonObject o = data(d);
        // The level before the changes lets finish() announce each newly reached level.
        int before = level(d);
        List<String> lines = new ArrayList<String>();
        int max = d.pt("maxRoundsPerDay", 5);
        int got = 0;
        // Once rounds reaches the daily cap, no round points are given, but the day's sums below
        // are still updated and can still complete the task.
        if (roundsToday(d) < max) {
            // Example with the defaults: 2 beds, 3 finals and a win give 1 + 2×2 + 3×1 + 4 = 12
            // points.
            got = d.pt("round", 1)
                + d.pt("bed", 2) * r.beds
                + d.pt("final", 1) * r.finals
                + (r.won ? d.pt("win", 4) : 0);
            // Simulator rounds are scaled, e.g. 12 × 0.5 = 6, but never fall below 1.
            if (r.sim) got = Math.max(1, (int) Math.round(got * d.ptD("simFactor", 0.5)));
            // roundsToday is read again in the message so it shows the new count, e.g. "(3/5
            // today)".
            o.addProperty("rounds", roundsToday(d) + 1);
            lines.add((r.sim ? Lang.tr("Simulator: ", "Simulator: ") : Lang.tr("Runde: ", "Game: "))
                + "§b+" + d.pts(got) + " §8(" + roundsToday(d) + "/" + max + Lang.tr(" heute", " today") + ")");
        } else if (!o.has("capInfo") || !o.get("capInfo").getAsString().equals(today())) {
            o.addProperty("capInfo", today());
            lines.add("§7" + Lang.tr("Heute zählen keine weiteren Runden mehr – morgen geht's weiter.",
                "No more games count today – see you tomorrow."));
        }
        // sum was created by data()'s daily reset, which has run because current() only returns
        // running events.
        JsonObject sum = o.getAsJsonObject("sum");
        add(sum, "beds", r.beds);
        add(sum, "finals", r.finals);
        add(sum, "wins", r.won ? 1 : 0);
        add(sum, "rounds", 1);
        add(sum, "kills", r.kills);
        // gemeinsame Runde mit einem Freund? (KEINE Simulator-Runde)
        boolean friend = false;
        // A single mate who is a friend makes the whole round a friend round.
        for (String m : r.mates) friend |= Friends.isFriend(m);
        add(sum, "friendRounds", friend && !r.sim ? 1 : 0);
        // bridge keeps the day's best value instead of a sum.
        sum.addProperty("bridge", Math.max(sum.has("bridge") ? sum.get("bridge").getAsInt() : 0, r.bestBridge));
        // checkTask runs after the sums are updated, so this round already counts toward today's
        // task.
        got += checkTask(d, lines);
        // Round points and a possible task bonus are added together in one write.
        o.addProperty("points", points(d) + got);
        // automatische Beiträge zum Gemeinschaftsziel (Simulator zählt nicht)
        if (!r.sim) community(d, d.communityMetric().equals("beds") ? r.beds
            : d.communityMetric().equals("finals") ? r.finals
            : d.communityMetric().equals("wins") ? (r.won ? 1 : 0) : 1);
        finish(d, before, lines);
    }

    /** Trainings-Übung gezählt */
    static synchronized void afterTraining() {
        Def d = current();
        if (d == null) return;
        JsonObject o = data(d);
        int before = level(d);
        List<String> lines = new ArrayList<String>();
        // The sum counts every drill, even beyond the daily cap, so training tasks can still
        // complete.
        add(o.getAsJsonObject("sum"), "training", 1);
        int got = 0;
        // Points are given only for the first maxTrainingPerDay drills of the day (default 3).
        if (num(d, "training") < d.pt("maxTrainingPerDay", 3)) {
            o.addProperty("training", num(d, "training") + 1);
            got = d.pt("training", 1);
            lines.add(Lang.tr("Training: ", "Training: ") + "§b+" + d.pts(got));
        }
        got += checkTask(d, lines);
        o.addProperty("points", points(d) + got);
        finish(d, before, lines);
    }

    private static void add(JsonObject o, String k, int v) {
        // Missing keys start at 0, and adding 0 still creates the key.
        o.addProperty(k, (o.has(k) ? o.get(k).getAsInt() : 0) + v);
    }

    /** Aktualisiert den Aufgaben-Fortschritt; gibt den Tagesbonus zurück, wenn sie gerade erfüllt wurde */
    private static int checkTask(Def d, List<String> lines) {
        Task t = task(d);
        JsonObject o = data(d);
        // Returns 0 once the task is done, so the daily bonus is paid at most once per day; honor
        // tasks are completed only through confirmHonor.
        if (t == null || taskDone(d) || t.honor()) return 0; // Ehrenwort-Aufgaben: Klick
        JsonObject sum = o.getAsJsonObject("sum");
        // Metric keys that are missing from today's sum count as 0.
        int v = sum.has(t.metric) ? sum.get(t.metric).getAsInt() : 0;
        // progress is stored capped at the target for display.
        o.addProperty("progress", Math.min(v, t.target));
        if (v >= t.target) {
            o.addProperty("done", true);
            lines.add("§g✔ " + t.name() + " §b+" + d.pts(d.pt("daily", 5)));
            // The bonus is returned rather than added here, so the caller adds it together with
            // its other points.
            return d.pt("daily", 5);
        }
        return 0;
    }

    /** Ehrenwort-Aufgabe per Klick als erledigt bestätigen */
    public static synchronized void confirmHonor(Def d) {
        Task t = task(d);
        // Requires a running event and an honor task that is not yet done; otherwise nothing
        // changes.
        if (t == null || !t.honor() || taskDone(d) || !running(d)) return;
        int before = level(d);
        JsonObject o = data(d);
        // Setting progress to the target makes the display show the task as full.
        o.addProperty("progress", t.target);
        o.addProperty("done", true);
        o.addProperty("points", points(d) + d.pt("daily", 5));
        List<String> lines = new ArrayList<String>();
        lines.add("§g✔ " + t.name() + " §b+" + d.pts(d.pt("daily", 5)));
        finish(d, before, lines);
    }

    /** Stufen vergeben, speichern, Meldungen zeigen */
    private static void finish(Def d, int before, List<String> lines) {
        // Rewards are granted before saving on every finish, so reaching a level also applies its
        // ascy or theme reward.
        grant(d);
        save(d);
        // Comparing with before yields one line per level passed, e.g. before 3 and after 5
        // announce levels 4 and 5 with their reward text.
        int after = level(d);
        // lines, before and after are captured by the Runnable, and the messages are sent only
        // when the Minecraft instance runs it.
        final String tag = "§8» §b[" + d.name() + "] §r";
        // The Runnable is handed to the Minecraft instance instead of running here; the progress
        // is already saved by then.
        Minecraft.func_71410_x().func_152344_a(new Runnable() { public void run() {
            Minecraft mc = Minecraft.func_71410_x();
            // Without field_71439_g nothing is shown, but the progress stays saved.
            if (mc.field_71439_g == null) return;
            for (String l : lines) RoundReport.send("event", tag, SignalText.component("§f" + l));
            for (int l = before + 1; l <= after; l++) {
                Reward rw = d.rewardAt(l);
                RoundReport.send("event", tag, SignalText.component("§e" + Lang.tr("Stufe ", "Level ") + l
                    + (rw == null ? "" : " §7– §f" + rw.text())));
            }
            // The sound only plays when at least one level was gained.
            if (after > before) mc.field_71439_g
                .func_85030_a("random.levelup", 0.6F, 1.1F);
        }});
    }

    /** vergibt alle erreichten, typgerechten Belohnungen */
    static void grant(Def d) {
        // Grants every unlocked reward each time, not just new ones, so AscyState.grant and
        // CustomThemes.ensure are called repeatedly for the same reward.
        for (Reward r : d.rewards) {
            if (!unlocked(d, r.level)) continue;
            // A failing reward is logged and skipped so that the others are still granted.
            try {
                switch (r.type) {
                    case "ascy": AscyState.grant(str(r.o, "id", "")); break;
                    case "theme": CustomThemes.ensure(str(r.o, "name", d.name()), str(r.o, "base", "Frost"),
                        r.o.has("hue1") ? r.o.get("hue1").getAsInt() : 200,
                        r.o.has("hue2") ? r.o.get("hue2").getAsInt() : 190,
                        r.o.has("bgHue") ? r.o.get("bgHue").getAsInt() : 220,
                        r.o.has("dark") ? r.o.get("dark").getAsInt() : 20); break;
                }
            } catch (RuntimeException e) { BwLog.LOG.warn("Event-Belohnung " + r.type + " nicht vergeben: " + e); }
        }
    }

    /** Alle bereits gesammelten Event-Belohnungen erneut vergeben */
    public static void grantOnStart() {
        // Re-grants rewards at start for every non-legacy event with any points, including events
        // that have ended.
        for (Def d : all()) if (d.legacy().isEmpty() && points(d) > 0) grant(d);
    }

    // ======================== Teilnahme-Abzeichen ========================

    /** Komma-Liste der Abzeichen aller bespielten Events */
    public static String participated() {
        // Builds a comma-separated list of badge ids, empty when nothing was played.
        StringBuilder sb = new StringBuilder();
        // Halloween zählt über seine Kürbisse, die übrigen Alt-Events gar nicht
        if (Halloween.pumpkins() > 0) sb.append("halloween");
        // An event counts as played once it has any points; events without a badge are skipped.
        for (Def d : all()) if (d.legacy().isEmpty() && !d.badge().isEmpty() && points(d) > 0)
            sb.append(sb.length() == 0 ? "" : ",").append(d.badge());
        return sb.toString();
    }

    // ======================== Adventskalender-Türen ========================

    /** darf diese Tür geöffnet werden? (Kalendertag Berlin erreicht, Event nicht vorbei) */
    public static boolean doorOpenable(Def d, Door door) {
        // With no advent block, no door is openable.
        if (d.adventFrom == null) return false;
        java.time.LocalDate day = d.adventFrom.plusDays(door.day);
        // A door opens from the Berlin calendar day adventFrom + day onward, e.g. door 3 three
        // days after adventFrom, and stays openable until the event is over.
        return !java.time.Instant.ofEpochMilli(now()).atZone(BERLIN).toLocalDate().isBefore(day)
            && !over(d);
    }

    /**
     * Assumes adventFrom is set, so call it only for events with an advent block.
     */
    public static java.time.LocalDate doorDate(Def d, Door door) {
        return d.adventFrom.plusDays(door.day);
    }

    /**
     * Opened doors are stored as their day index in the advent array.
     */
    public static boolean doorOpened(Def d, Door door) {
        for (JsonElement e : data(d).getAsJsonArray("advent"))
            if (e.getAsInt() == door.day) return true;
        return false;
    }

    /** öffnet die Tür und gibt ihren Text zurück (null = nicht möglich) */
    public static synchronized String openDoor(Def d, Door door) {
        // Returns null when it is too early, the event is over or the door is already open,
        // leaving the state untouched.
        if (!doorOpenable(d, door) || doorOpened(d, door)) return null;
        JsonObject o = data(d);
        int before = level(d);
        // The door is recorded before its reward, so it counts as opened even if the reward call
        // fails.
        o.getAsJsonArray("advent").add(new JsonPrimitive(door.day));
        String text = door.text();
        switch (door.type()) {
            case "points": {
                // Defaults to 3 points when the door has no "n".
                int n = door.o.has("n") ? door.o.get("n").getAsInt() : 3;
                o.addProperty("points", points(d) + n);
                // The points text is appended after a space, or stands alone when the door has no
                // text.
                text += (text.isEmpty() ? "" : " ") + "+" + d.pts(n);
            } break;
            case "ascyfood": {
                // Defaults to kind 1 and count 2; what a kind means is decided by AscyState.
                int kind = door.o.has("kind") ? door.o.get("kind").getAsInt() : 1;
                int n = door.o.has("n") ? door.o.get("n").getAsInt() : 2;
                AscyState.giveFood(kind, n);
            } break;
            case "ascy": AscyState.grant(str(door.o, "id", "")); break;
        }
        // Called with no lines, so only level-ups are announced, while the door text goes back to
        // the caller.
        finish(d, before, new ArrayList<String>());
        return text;
    }

    // ======================== Countdown & Gemeinschaftsziel ========================

    /** Restsekunden bis zum Countdown-Ende (-1 = kein Countdown gerade) */
    public static long countdownSeconds(Def d) {
        long t = now();
        // Returns -1 when there is no countdown or the time lies outside the window from
        // countdownFrom until two minutes after countdownAt.
        if (d == null || d.countdownAt == 0 || t < d.countdownFrom
            || t > d.countdownAt + 120_000) return -1;
        // Clamps to 0 after the target, so during the two-minute tail it reports 0 seconds.
        return Math.max(0, (d.countdownAt - t) / 1000);
    }

    /** Countdown gerade abgelaufen (zwei Minuten lang Feuerwerk)? */
    public static boolean fireworks(Def d) {
        long t = now();
        // True for the 120 000 ms after countdownAt, the same tail in which countdownSeconds
        // returns 0.
        return d != null && d.countdownAt > 0 && t >= d.countdownAt
            && t <= d.countdownAt + 120_000;
    }

    /**
     * Holds -1 until a server reply has delivered a total; a single value shared by all events,
     * not kept per id.
     */
    private static volatile long communityTotal = -1;
    /**
     * Real-clock time of the last fetched total or started fetch; it also serves as the throttle
     * for communityTotal.
     */
    private static volatile long communityFetched = 0;

    /** meldet meinen Beitrag (im Hintergrund) und aktualisiert den Stand */
    private static void community(Def d, int n) {
        // No request is sent when there is no goal or nothing to add.
        if (d.communityGoal <= 0 || n <= 0) return;
        final Minecraft mc = Minecraft.func_71410_x();
        // A blank configured server falls back to a built-in default address.
        final String server = FriendsOnline.SERVER.get().trim().isEmpty()
            ? "https://ascend.example" : FriendsOnline.SERVER.get().trim();
        final JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("event", d.id);
        // Each report is capped at 20, e.g. 25 beds in one round are sent as 20.
        body.addProperty("n", Math.min(n, 20));
        // The request runs on a daemon thread, so the caller never waits for the network and the
        // thread cannot keep the client alive.
        Thread t = new Thread(new Runnable() { public void run() {
            try { JsonObject r = FriendsOnline.post(server, "/api/event/add", body);
                // A successful report also refreshes the total and its timestamp, which postpones
                // the next periodic fetch.
                if (r.has("total")) { communityTotal = r.get("total").getAsLong(); communityFetched = System.currentTimeMillis(); }
            } catch (Exception e) { BwLog.LOG.info("Community-Ziel nicht gemeldet: " + e); }
        }}, "Ascend-Community");
        t.setDaemon(true); t.start();
    }

    /** letzter bekannter Gesamtstand; lädt nach spätestens 5 min im Hintergrund nach */
    public static long communityTotal(Def d) {
        // Fetches at most once per five minutes (300 000 ms) and returns the last known total at
        // once, which is -1 until any reply has arrived.
        if (d.communityGoal > 0 && System.currentTimeMillis() - communityFetched > 300_000) {
            // The timestamp is set before the request starts, so calls within the next five
            // minutes start no further threads, even if this request fails.
            communityFetched = System.currentTimeMillis(); // Sperre – keine Flut
            final String server = FriendsOnline.SERVER.get().trim().isEmpty()
                ? "https://ascend.example" : FriendsOnline.SERVER.get().trim();
            final JsonObject body = new JsonObject();
            body.addProperty("event", d.id);
            Thread t = new Thread(new Runnable() { public void run() {
                try { JsonObject r = FriendsOnline.post(server, "/api/event/total", body);
                    if (r.has("total")) communityTotal = r.get("total").getAsLong();
                } catch (Exception e) { BwLog.LOG.info("Community-Ziel nicht geladen: " + e); }
            }}, "Ascend-Community");
            t.setDaemon(true); t.start();
        }
        return communityTotal;
    }

    // ======================== Anzeige ========================

    /** Status-Text mit Resttagen */
    public static String banner(Def d) {
        int n = daysLeft(d);
        // Example in English: "Name · 1 day left"; in German "Tag" or "Tage" is appended.
        return d.name() + Lang.tr(" · noch ", " · ") + n
            + (Lang.english() ? (n == 1 ? " day left" : " days left") : (n == 1 ? " Tag" : " Tage"));
    }

    /** Zeile im Pass ("Stufe 4/40 · 47 Punkte · ✔ Aufgabe") */
    public static String hubLine(Def d) {
        Task t = task(d);
        // Example: "Level 4/40 · 47 points · ✔ task name"; the task part is left out when the
        // event has no tasks.
        return Lang.tr("Stufe ", "Level ") + level(d) + "/" + d.levels
            + " · " + d.pts(points(d))
            + (t == null ? "" : " · " + (taskDone(d) ? "✔ " : "") + t.name());
    }

    // ======================== Test-Hebel ========================

    public static void debugSet(String id, int pts) {
        Def d = byId(id);
        // Sets the points directly, then grants and saves; unknown ids do nothing.
        if (d != null) { data(d).addProperty("points", pts); grant(d); save(d); }
    }

    /** Probe-Runde fürs Event mit echten Chat-Meldungen. sim = Simulator-Runde.
     *  Gibt den neuen Stand als Text zurück. */
    public static String debugRound(boolean won, int finals, int beds, boolean sim) {
        // Builds a RoundLog with a fixed 600-second duration and feeds it through the normal
        // afterRound path, so caps, tasks and community reporting all apply.
        AiCoach.RoundLog r = new AiCoach.RoundLog();
        r.won = won; r.finals = finals; r.beds = beds; r.sim = sim; r.durationSec = 600;
        afterRound(r);
        Def d = current();
        // Reads current() again after the round and returns "kein Event" when none is running.
        return d == null ? "kein Event"
            : points(d) + " Punkte, Stufe " + level(d) + ", heute " + roundsToday(d)
            + " Runden, Aufgabe " + taskProgress(d) + (taskDone(d) ? " ✔" : "");
    }
}
