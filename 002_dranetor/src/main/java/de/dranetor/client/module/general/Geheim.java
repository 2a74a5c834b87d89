/*
 * Keeps the progress of Ascy's hidden extras and answers the client's checks about them. Two JSON
 * objects drive everything: content(), read once from the jar, and data(), the progress file
 * loaded on first use, which also bumps the start counter. Every change goes through synchronized
 * helpers and is written back at once with save(). Visitor and dialog state for the current run
 * lives only in static fields. All calendar checks use Berlin time.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyBrain;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Ascys Geheimnisse: Tagebuchseiten, sieben Siegel, Rätsel, Besucher, Gags und die kleinen
 * Geschichten (Dialog zum 100. Start, 1. April, Abspann zum Saisonwechsel).
 *
 * <p>Der Fortschritt liegt in {@code geheim.json} im Datenordner (Seiten, Siegel, Starts, erster
 * Start, …), im selben Format, das der Fabric-Teil übernimmt. Die Inhalte – Texte, Morse-Code und
 * die Prüfsummen der Lösungen – kommen aus {@code /assets/bwclient/geheim/easter_eggs.json}; Lösungen
 * werden nur als SHA-256 verglichen. Fehlt die Datei, bleibt alles stumm: keine Texte, keine
 * Geschichten, kein Rätsel löst sich.
 */
public final class Geheim {

    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final String CONTENT_PATH = "/assets/bwclient/geheim/easter_eggs.json";
    /** Pages 1–11 are found in the client; page 12 opens with the seventh seal. */
    private static final int PAGES = 12, SEALS = 7;
    /**
     * One shared generator serves the visitor roll, the random line picks and the tooltip notes.
     */
    private static final Random RNG = new Random();

    /**
     * Cached by content(); after a missing or broken resource it is an empty object, never null,
     * so lookups just yield empty values.
     */
    private static JsonObject content;
    /**
     * Null until data() first runs; debugReset replaces it with a fresh object.
     */
    private static JsonObject data;
    /** Set when the progress file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    // Session state.
    private static boolean dialogOffered, forceDialog, visitorRolled, visitor, visitorGone;
    /**
     * -1 until the first visible check after the roll stamps the time; reset by debugForceVisitor
     * and debugReset.
     */
    private static long visitorAt = -1L;
    private static int voids;

    private Geheim() {}

    // ---------------------------------------------------------------- Daten

    /** The content sheet from the jar; empty when it is not there. */
    static synchronized JsonObject content() {
        if (content == null) {
            // content is set to an empty object before parsing, so a failure leaves it empty
            // rather than null and the resource is not read again this run.
            content = new JsonObject();
            try (InputStream in = Geheim.class.getResourceAsStream(CONTENT_PATH)) {
                // A missing resource makes getResourceAsStream return null, and the empty object
                // stays.
                if (in != null) content = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                BwLog.LOG.warn("Geheim-Inhalte nicht lesbar: " + e);
            }
        }
        return content;
    }

    private static File file() {
        return ClientConfig.dataFile("geheim.json");
    }

    /** Progress; the first load of a client run counts one start. */
    private static synchronized JsonObject data() {
        if (data == null) {
            data = new JsonObject();
            try {
                File f = file();
                // A missing file is no error: data stays empty and unreadable stays false, so the
                // save below creates the file.
                if (f.isFile()) data = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
            } catch (Exception e) {
                // A broken file is left on disk untouched because save() returns early; the run
                // goes on with empty progress in memory.
                unreadable = true;
                BwLog.LOG.warn("Geheim-Fortschritt nicht lesbar: " + e);
            }
            if (!data.has("ersterStart")) data.addProperty("ersterStart", System.currentTimeMillis());
            // num() calls data(), which now finds data non-null and returns it, so there is no
            // loop; a stored 99 becomes 100, and the count stops at Integer.MAX_VALUE.
            data.addProperty("starts", (long) Math.min(Integer.MAX_VALUE, num("starts") + 1));
            save();
        }
        return data;
    }

    private static synchronized void save() {
        if (unreadable) return;
        try {
            // The whole progress object is serialised on every save, never a single key.
            JsonFiles.writeAtomic(file(), data.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Geheim-Fortschritt nicht gespeichert: " + e);
        }
    }

    private static double num(String key) {
        JsonElement e = data().get(key);
        // Missing keys and non-numbers read as 0, so counters start from zero without setup.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    private static boolean flag(String key) {
        JsonElement e = data().get(key);
        // Only a JSON boolean true counts; a string "true" or a number reads as false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static synchronized void setFlag(String key) {
        data().addProperty(key, true);
        save();
    }

    /** Whole numbers 1..max of a stored list; anything else is dropped. */
    private static TreeSet<Integer> ids(String key, int max) {
        TreeSet<Integer> out = new TreeSet<>();
        JsonElement e = data().get(key);
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement v : e.getAsJsonArray()) {
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) continue;
            double n = v.getAsDouble();
            // Only whole numbers in range survive: 3.0 stays as 3, while 2.5, 0 and 13 with max 12
            // are dropped; the TreeSet also sorts and removes duplicates.
            if (n == Math.rint(n) && n >= 1 && n <= max) out.add((int) n);
        }
        return out;
    }

    /** Adds an id; false if it was there already. */
    private static synchronized boolean add(String key, int id, int max) {
        TreeSet<Integer> set = ids(key, max);
        if (!set.add(id)) return false;
        // The list is rebuilt from the cleaned set, so each add also drops invalid or duplicate
        // entries already in the file.
        JsonArray a = new JsonArray();
        for (int v : set) a.add(new com.google.gson.JsonPrimitive(v));
        // With the seventh distinct seal stored, add recurses for page 12; that call targets
        // "seiten", so it cannot recurse again, and it just returns false if page 12 is already
        // there.
        data().add(key, a);
        // The seventh seal also opens the last page.
        if (key.equals("siegel") && ids("siegel", SEALS).size() == SEALS) add("seiten", PAGES, PAGES);
        save();
        return true;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Any primitive comes back in its string form; a missing key, a null object or a
        // non-primitive gives "".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Like array(), this returns a fresh empty value instead of null, so lookups chain, as in
        // object(object(content(), "gags"), key).
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** German or English text of an entry; English falls back to German. */
    private static String local(JsonObject o) {
        String en = text(o, "en");
        // An empty English text falls back to German; with both empty the result is "".
        return Lang.english() && !en.isEmpty() ? en : text(o, "de");
    }

    private static ZonedDateTime now() {
        // Midnight, 1 April, Friday 13th, the birthday and the community start all use Berlin
        // time, whatever the system zone.
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(BERLIN);
    }

    private static long firstStart() {
        data();
        return (long) num("ersterStart");
    }

    // ---------------------------------------------------------------- Tagebuch

    /** A diary page. */
    public static final class Page {
        public final int nr;
        private final JsonObject o;

        Page(int nr, JsonObject o) {
            this.nr = nr;
            this.o = o;
        }

        public String text() {
            return local(o);
        }
    }

    /** All diary pages of the content sheet. Reading them with pages 1–11 found breaks seal 5. */
    public static List<Page> pages() {
        List<Page> out = new ArrayList<>();
        // Entries without "nr" are skipped; the rest keep sheet order and are returned whether
        // found or not, with duplicate numbers kept.
        for (JsonElement e : array(content(), "tagebuch"))
            if (e.isJsonObject() && e.getAsJsonObject().has("nr"))
                out.add(new Page(e.getAsJsonObject().get("nr").getAsInt(), e.getAsJsonObject()));
        TreeSet<Integer> found = ids("seiten", PAGES);
        boolean all = true;
        // Only pages 1–11 are checked, so page 12 is not needed for seal 5; the check runs on
        // every call, but breakSeal is not called again once seal 5 is set.
        for (int i = 1; i <= 11; i++) all &= found.contains(i);
        if (all && !sealBroken(5)) breakSeal(5);
        return out;
    }

    public static boolean pageFound(int nr) {
        return ids("seiten", PAGES).contains(nr);
    }

    public static boolean anyPageFound() {
        return !ids("seiten", PAGES).isEmpty();
    }

    /** Finds page 1–11; page 12 comes only with the seals. */
    public static void findPage(int nr) {
        debugEi(nr);
    }

    /** Finds a page; true if it was new. */
    public static boolean debugEi(int nr) {
        // Numbers outside 1–11, including 12, return false without touching the file, as does an
        // already found page.
        return nr >= 1 && nr <= 11 && add("seiten", nr, PAGES);
    }

    // ---------------------------------------------------------------- Siegel

    /** A seal of the sealed book. */
    public static final class Seal {
        public final int nr;

        Seal(int nr) {
            this.nr = nr;
        }

        public String name() {
            // The entry is looked up by nr on each call; a missing entry or an empty text falls
            // back to the numbered default name.
            for (JsonElement e : array(content(), "siegel"))
                if (e.isJsonObject() && e.getAsJsonObject().has("nr") && e.getAsJsonObject().get("nr").getAsInt() == nr) {
                    String n = local(e.getAsJsonObject());
                    if (!n.isEmpty()) return n;
                }
            return Lang.tr("Siegel ", "Seal ") + nr;
        }
    }

    public static List<Seal> seals() {
        List<Seal> out = new ArrayList<>();
        // Always all seven, broken or not; the state comes from sealBroken.
        for (int i = 1; i <= SEALS; i++) out.add(new Seal(i));
        return out;
    }

    public static boolean sealBroken(int nr) {
        return ids("siegel", SEALS).contains(nr);
    }

    /** Breaks seal 1–7; true if it was not broken yet. */
    public static boolean breakSeal(int nr) {
        return nr >= 1 && nr <= SEALS && add("siegel", nr, SEALS);
    }

    public static boolean anySealBroken() {
        return !ids("siegel", SEALS).isEmpty();
    }

    public static boolean allSealsBroken() {
        return ids("siegel", SEALS).size() == SEALS;
    }

    /** Title for the player card once the book is open. */
    public static String title() {
        return allSealsBroken() ? Lang.tr("Siegelbrecher", "Seal breaker") : "";
    }

    // ---------------------------------------------------------------- Rätsel

    static String sha(String input) {
        try {
            StringBuilder sb = new StringBuilder();
            // The answer is trimmed and lower-cased with Locale.ROOT before hashing, then written
            // as 64 lower-case hex digits.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(input.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is an algorithm every Java SE runtime must provide, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Compares an answer with the stored checksum; case and outer spaces don't matter. */
    private static boolean solves(String input, String which) {
        String want = text(object(content(), "loesungen_sha256"), which);
        // The 100-character cap is checked before hashing, and a missing checksum never matches,
        // so nothing solves while the sheet lacks it.
        return input != null && input.length() <= 100 && !want.isEmpty() && sha(input).equals(want);
    }

    /** The word the antenna blinks in Morse. */
    public static boolean checkMorse(String s) {
        return solves(s, "morse");
    }

    /** The backwards riddle. */
    public static boolean checkRueckwaerts(String s) {
        return solves(s, "rueckwaerts");
    }

    private static LocalDate communityStart() {
        try {
            // A missing or non-ISO date in the sheet makes parse throw, and a fixed fallback day
            // is used instead.
            return LocalDate.parse(text(object(content(), "community"), "start"));
        } catch (Exception e) {
            return LocalDate.of(2026, 12, 1);
        }
    }

    /** The community riddle (seal 7) is open from its start day. */
    public static boolean communityStarted() {
        // Open on the start day itself, since only the days before it are excluded.
        return !now().toLocalDate().isBefore(communityStart());
    }

    public static boolean checkCommunity(String s) {
        return communityStarted() && solves(s, "community");
    }

    /** Each player holds one of nine parts of the community riddle, chosen by the account. */
    public static String communityHint() {
        if (!communityStarted()) return Lang.tr("Gemeinschaftsrätsel ab ", "Community riddle from ") + communityStart();
        String id = FriendsOnline.myUuid(Minecraft.func_71410_x());
        // An id without hyphens is split into 8-4-4-4-12 groups; one that already has hyphens does
        // not match \w and passes through unchanged.
        UUID uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        // Masking the sign bit keeps the remainder in 0–8, and the same account always gets the
        // same part; order then maps the part to a letter index, e.g. part 0 uses
        // letters[order[0]], that is letters[1].
        int part = (uuid.hashCode() & 0x7fffffff) % 9;
        char[] letters = {'B', 'S', 'T', 'E', 'T', 'R', 'T', 'E', 'N'};
        int[] order = {1, 6, 3, 5, 8, 0, 7, 2, 4};
        return Lang.tr("Teil ", "Part ") + (part + 1) + Lang.tr(" von 9: „", " of 9: “") + letters[order[part]]
                + Lang.tr("“. Die anderen haben andere Spieler.", "”. Other players hold the rest.");
    }

    /**
     * Antenna light {@code elapsed} ms into the Morse code: 1 on, 0 off, -1 when it is over. A dot
     * is lit 180 ms, a dash 540 ms, each followed by 180 ms dark; a space is 540 ms dark.
     */
    public static float morseLum(long elapsed) {
        String code = text(object(content(), "morse"), "code");
        long t = 0L;
        for (char c : code.toCharArray()) {
            // Spaces and dashes take 540 ms, anything else 180 ms. For ".-", the dot is lit 0–179,
            // dark 180–359, the dash lit 360–899, dark 900–1079, and from 1080 the result is -1.
            // An empty code returns -1 at once.
            long on = c == ' ' || c == '-' ? 540L : 180L;
            if (elapsed < t + on) return c == ' ' ? 0f : 1f;
            t += on;
            if (c != ' ') {
                if (elapsed < t + 180L) return 0f;
                t += 180L;
            }
        }
        return -1f;
    }

    /** The moon glows from the backwards riddle on. */
    public static void glowMoon() {
        setFlag("mondLeuchtet");
    }

    public static boolean moonGlowing() {
        return flag("mondLeuchtet");
    }

    // ---------------------------------------------------------------- Besucher

    /** Rolled once a run: after 20 starts a 1-in-500 chance; it stays 60 s or until clicked. */
    public static boolean visitorVisible() {
        if (!visitorRolled) {
            visitorRolled = true;
            // The roll happens once a run, on the first call; visitor stays true if
            // debugForceVisitor set it. From start 21 on, nextInt(500) == 0 succeeds about once in
            // 500 runs.
            visitor = visitor || num("starts") > 20 && RNG.nextInt(500) == 0;
        }
        if (!visitor || visitorGone) return false;
        long now = System.currentTimeMillis();
        // The 60 s count starts at the first call that finds the visitor, not at client start;
        // after that the visitor is gone even if never clicked.
        if (visitorAt < 0) visitorAt = now;
        return now - visitorAt < 60_000L;
    }

    /** Clicking the visitor finds page 10. */
    public static void dismissVisitor() {
        // Only a visible visitor counts, so a click after the 60 s does nothing; page 10 goes
        // through add directly, past the 1–11 check in debugEi.
        if (!visitorVisible()) return;
        visitorGone = true;
        setFlag("besucherGesehen");
        add("seiten", 10, PAGES);
    }

    public static void debugForceVisitor() {
        visitorRolled = true;
        visitor = true;
        visitorGone = false;
        visitorAt = -1L;
    }

    // ---------------------------------------------------------------- Alter und Tage

    /** Ascy is old a year after the first start. */
    public static boolean isOldAscy() {
        // Counts 365 days of 86 400 000 ms each in wall-clock milliseconds, not calendar years.
        return System.currentTimeMillis() - firstStart() >= 365L * 86_400_000L;
    }

    /** "/client geheim alt [0]": first start now, or 400 days ago. */
    public static synchronized void debugAge(boolean young) {
        data().addProperty("ersterStart", System.currentTimeMillis() - (young ? 0L : 400L * 86_400_000L));
        save();
    }

    public static boolean isFriday13() {
        LocalDate d = now().toLocalDate();
        return d.getDayOfMonth() == 13 && d.getDayOfWeek() == DayOfWeek.FRIDAY;
    }

    /** Anniversary of the first start, from the year after it on. */
    public static boolean isBirthday() {
        LocalDate first = Instant.ofEpochMilli(firstStart()).atZone(BERLIN).toLocalDate();
        LocalDate d = now().toLocalDate();
        // Requires a later year, so the day of the first start itself never counts.
        return d.getYear() > first.getYear() && d.getMonthValue() == first.getMonthValue() && d.getDayOfMonth() == first.getDayOfMonth();
    }

    /** True once per day and gag; the key holds the date. */
    private static boolean oncePerDay(String gag) {
        // The key is the gag name followed by the ISO date, so each day a gag fires adds one more
        // flag to the progress file, and none is ever removed.
        String key = gag + now().toLocalDate();
        if (flag(key)) return false;
        setFlag(key);
        return true;
    }

    public static boolean maybeMidnight() {
        ZonedDateTime t = now();
        // Only during the minute 00:00 Berlin time; the first check in that minute wins, and later
        // ones that day return false.
        return t.getHour() == 0 && t.getMinute() == 0 && oncePerDay("mitternacht");
    }

    public static boolean maybeBirthday() {
        return isBirthday() && oncePerDay("geburtstag");
    }

    /** On Friday the 13th Ascy says its line once. */
    public static void maybeFriday13Line(AscyBrain brain) {
        // The empty-gag check comes before oncePerDay, so a sheet without the line does not use up
        // the day's flag.
        if (!isFriday13() || gag("freitag13").isEmpty() || !oncePerDay("freitag13")) return;
        brain.say(gag("freitag13"), 5000L);
    }

    /** Line of a gag from the content sheet; "" if there is none. */
    public static String gag(String key) {
        return local(object(object(content(), "gags"), key));
    }

    private static String pick(String key) {
        List<String> lines = new ArrayList<>();
        for (JsonElement e : array(content(), key)) if (e.isJsonObject()) lines.add(local(e.getAsJsonObject()));
        lines.removeIf(String::isEmpty);
        // Empty texts are dropped before the pick, so "" comes only when no entry has text.
        return lines.isEmpty() ? "" : lines.get(RNG.nextInt(lines.size()));
    }

    /** A memory of the old Ascy. */
    public static String altLine() {
        return pick("alt");
    }

    /** What Ascy dreams of when left alone. */
    public static String dreamLine() {
        return pick("traeume");
    }

    /** Now and then a note for a long-hovered tooltip; null = nothing this time. */
    public static String maybeTodoTooltip() {
        // About one call in 20 tries a note; an empty pick also gives null.
        String s = RNG.nextInt(20) == 0 ? pick("todo") : "";
        return s.isEmpty() ? null : s;
    }

    // ---------------------------------------------------------------- Runde

    /** Three beds in one round earn the crown next to the bed count. */
    public static boolean crownVisible() {
        BedwarsModules.RoundStats s = BedwarsModules.RoundStats.INSTANCE;
        // Reads the current round's bed count, so the crown disappears once s.running() is false.
        return s.running() && s.beds >= 3;
    }

    /** Counts every bed destroyed, for the status line. */
    public static synchronized void bedDestroyed() {
        // A lifetime counter stored as a long; only debugReset clears it.
        data().addProperty("betten", (long) num("betten") + 1);
        save();
    }

    /** Start of a round: only void deaths of this round count. */
    public static void resetVoidCount() {
        voids = 0;
    }

    /** The third void death of a round gets Ascy's void gag in chat. */
    public static void voidDeathThisRound() {
        // Only exactly the third death fires; later ones stay silent until resetVoidCount sets the
        // count back to 0.
        if (++voids != 3) return;
        String line = gag("void");
        Minecraft mc = Minecraft.func_71410_x();
        // Skipped without a player or without the gag text; the line is sent through
        // mc.field_71439_g.func_145747_a.
        if (!line.isEmpty() && mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§d[Ascy] §f" + line));
    }

    // ---------------------------------------------------------------- Geschichten

    /** Dialog rows: text lines, and after which line which choice row comes. */
    private static List<JsonObject> dialogRows() {
        List<JsonObject> rows = new ArrayList<>();
        // Rows whose "wer" is "wahl" are choices and all others are text lines; their order in the
        // sheet decides after which line each choice comes.
        for (JsonElement e : array(content(), "dialog_100")) if (e.isJsonObject()) rows.add(e.getAsJsonObject());
        return rows;
    }

    private static List<JsonObject> dialogTexts() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : dialogRows()) if (!"wahl".equals(text(r, "wer"))) out.add(r);
        return out;
    }

    private static List<JsonObject> dialogChoices() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : dialogRows()) if ("wahl".equals(text(r, "wer"))) out.add(r);
        return out;
    }

    /** Due at the 100th start, or the 101st when it was closed early; once a run. */
    public static boolean shouldShowDialog100() {
        // Seal 6 is broken only by reading to the end, so after that the dialog is never offered
        // again.
        if (dialogOffered || sealBroken(6) || dialogTexts().isEmpty()) return false;
        int starts = (int) num("starts");
        // Start 100 offers it, and start 101 only if it was closed early at 100; forceDialog
        // bypasses the count once and is cleared here.
        if (forceDialog || starts == 100 || starts == 101 && flag("dialog100Weggeklickt")) {
            dialogOffered = true;
            forceDialog = false;
            return true;
        }
        return false;
    }

    public static void debugForceDialog100() {
        forceDialog = true;
        dialogOffered = false;
    }

    public static int dialog100Lines() {
        return dialogTexts().size();
    }

    public static String dialog100Line(int i) {
        List<JsonObject> t = dialogTexts();
        return i < 0 || i >= t.size() ? "" : local(t.get(i));
    }

    /** Index of the choice that follows text line {@code line}, or -1. */
    public static int dialog100WahlAfter(int line) {
        int text = -1, choice = -1;
        for (JsonObject r : dialogRows()) {
            if ("wahl".equals(text(r, "wer"))) {
                choice++;
                if (text == line) return choice;
            } else if (++text > line) return -1;
        }
        return -1;
    }

    /** Label {@code k} (0 or 1) of choice {@code wahl}. */
    public static String dialog100Choice(int wahl, int k) {
        List<JsonObject> c = dialogChoices();
        if (wahl < 0 || wahl >= c.size()) return "";
        // English labels are used only if the choice row has an "en" array, even if that array
        // holds fewer labels than "de".
        JsonArray labels = array(c.get(wahl), Lang.english() && c.get(wahl).has("en") ? "en" : "de");
        return k >= 0 && k < labels.size() ? labels.get(k).getAsString() : "";
    }

    /** Read to the end: seal 6. */
    public static synchronized void finishDialog100() {
        // Clearing the flag keeps start 101 from offering the dialog again, before seal 6 closes
        // it for good.
        data().addProperty("dialog100Weggeklickt", false);
        save();
        breakSeal(6);
    }

    /** Closed early: offered once more at the next start. */
    public static synchronized void skipDialog100() {
        data().addProperty("dialog100Weggeklickt", true);
        save();
    }

    private static JsonObject april() {
        JsonObject a = object(content(), "april");
        return object(a, Lang.english() && a.has("en") ? "en" : "de");
    }

    /** On 1 April (Berlin), once a year. */
    public static boolean shouldShowApril() {
        LocalDate d = now().toLocalDate();
        // aprilJahr holds the last year it was shown, so 1 April offers it once a year until
        // markAprilShown; an empty text suppresses it.
        return d.getMonthValue() == 4 && d.getDayOfMonth() == 1 && (int) num("aprilJahr") != d.getYear()
                && !aprilText().isEmpty();
    }

    public static synchronized void markAprilShown() {
        data().addProperty("aprilJahr", now().getYear());
        save();
    }

    public static String aprilTitel() { return text(april(), "titel"); }
    public static String aprilText() { return text(april(), "text"); }
    public static String aprilDanach() { return text(april(), "danach"); }

    public static String aprilKnopf() {
        String k = text(april(), "knopf");
        return k.isEmpty() ? Lang.tr("Weiter", "Next") : k;
    }

    /** Credits at a season change; the first run only remembers the season. */
    public static synchronized boolean shouldShowAbspann() {
        // The very first call only stores the season, so a fresh install gets no credits;
        // afterwards any different season number, higher or lower, counts as a change.
        int season = Ranked.currentSeason();
        if (!data().has("abspannSaison")) {
            data.addProperty("abspannSaison", season);
            save();
            return false;
        }
        // Only the German credit list is checked, even when English would be shown.
        return (int) num("abspannSaison") != season && !array(object(content(), "abspann"), "de").isEmpty();
    }

    public static synchronized void markAbspannShown() {
        data().addProperty("abspannSaison", Ranked.currentSeason());
        save();
    }

    /** Credit lines with the player, the season and the season's numbers filled in. */
    public static List<String> abspannZeilen() {
        JsonObject a = object(content(), "abspann");
        JsonArray lines = array(a, Lang.english() && a.has("en") ? "en" : "de");
        List<String> out = new ArrayList<>();
        Ranked.State s = Ranked.get();
        // The second-to-last season in the state is taken as the one just ended; with fewer than
        // two seasons, those placeholders stay unfilled.
        Ranked.Season prev = s == null || s.seasons.size() < 2 ? null : s.seasons.get(s.seasons.size() - 2);
        String player = Minecraft.func_71410_x().func_110432_I().func_111285_a();
        for (JsonElement e : lines) {
            // {season} becomes one less than the current season, never below 0.
            String t = e.getAsString().replace("{player}", player)
                    .replace("{season}", String.valueOf(Math.max(0, Ranked.currentSeason() - 1)));
            if (prev != null) t = t.replace("{rounds}", String.valueOf(prev.rounds)).replace("{wins}", String.valueOf(prev.wins))
                    .replace("{rank}", Ranked.rankName(prev.peak));
            // Any placeholder still left, such as {rounds}, {wins} or {rank} without a previous
            // season, becomes "…".
            out.add(t.replaceAll("\\{[^}]+\\}", "…"));
        }
        return Collections.unmodifiableList(out);
    }

    // ---------------------------------------------------------------- Test-Hebel

    public static synchronized void debugReset() {
        // Replaces all progress, starting the count at 1 and the first start now; the visitor and
        // dialog flags reset too, but voids keeps its count.
        data = new JsonObject();
        data.addProperty("ersterStart", System.currentTimeMillis());
        data.addProperty("starts", 1);
        save();
        dialogOffered = forceDialog = visitorRolled = visitor = visitorGone = false;
        visitorAt = -1L;
    }

    public static String debugStatus() {
        // The last part reads "fehlen" when the content sheet is empty, i.e. the resource was
        // missing or unreadable.
        data();
        return "Seiten " + ids("seiten", PAGES).size() + "/" + PAGES + " · Siegel " + ids("siegel", SEALS).size() + "/" + SEALS
                + " · Starts " + (long) num("starts") + " · alt " + isOldAscy() + " · Betten " + (long) num("betten")
                + " · Inhalte " + (content().entrySet().isEmpty() ? "fehlen" : "da");
    }
}
