/*
 * Keeps the saved progress of a hidden puzzle journal in a JsonStore file named geheim.json, while
 * fixed texts, solution hashes and templates are read once from a bundled JSON resource. Diary
 * pages (1 to 12) and seals (1 to 7) are saved as sorted integer arrays. Solving puzzles, breaking
 * seals, clicking the visitor and finishing the hundred-start dialog add to these arrays, and
 * owning all seven seals also unlocks page 12. Calling start before the visitor roll and the story
 * checks lets them see the raised start counter. Session flags live only in the instance, so each
 * new instance begins a fresh session.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

/** Tagebuch, Siegel, Gemeinschaftsrätsel, Besucher und Geschichten von Ascy. */
public final class AscyJournal
{
    /**
     * Loaded when the class is initialised; a missing resource fails requireNonNull and an
     * IOException is rethrown unchecked, so either one makes class initialisation fail.
     */
    private static final JsonObject CONTENT = load();
    private static JsonObject load()
    {
        try (InputStream in = AscyJournal.class.getResourceAsStream("/assets/bwclient/geheim/easter_eggs.json"))
        {
            return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private final JsonStore store;
    /**
     * Per-instance session flags that are never saved; started keeps start from counting twice in
     * one session.
     */
    private boolean started, dialogOffered, visitorRolled, visitor, dismissed;
    /**
     * -1 means the visitor has not been shown yet; otherwise it holds the time of first display.
     */
    private long visitorAt = -1L;
    private final Random random;

    public AscyJournal(Path directory)
    {
        this(directory, new Random());
    }

    /**
     * Lets the visitor roll use a given Random, so its outcome can be fixed.
     */
    public AscyJournal(Path directory, Random random)
    {
        this.random = random;
        this.store = new JsonStore(directory.resolve("geheim.json"), AscyJournal::validate);
    }

    /**
     * Throws when the list fields are not arrays or the counters are not finite, non-negative
     * whole numbers, and when starts is larger than Integer.MAX_VALUE. If number returns the NaN
     * fallback, isFinite rejects it.
     */
    private static void validate(JsonObject d)
    {
        for (String k : List.of("seiten", "siegel"))
            if (d.has(k) && !d.get(k).isJsonArray()) throw new IllegalArgumentException("Ungültiges Tagebuch");
        for (String k : List.of("starts", "ersterStart", "aprilJahr", "abspannSaison"))
            if (d.has(k))
            {
                double n = JsonStore.number(d, k, Double.NaN);
                if (!Double.isFinite(n) || n < 0D || n != Math.rint(n) || k.equals("starts") && n > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("Ungültiger Geschichtsfortschritt");
            }
    }

    /**
     * Runs at most once per instance. ersterStart is written only if it is absent, so the first
     * start time is never overwritten, and starts is capped at Integer.MAX_VALUE.
     */
    public void start(long now) throws IOException
    {
        if (started) return;
        store.update(d ->
        {
            if (!d.has("ersterStart")) d.addProperty("ersterStart", now);
            d.addProperty("starts", Math.min(Integer.MAX_VALUE, JsonStore.number(d, "starts", 0D) + 1D));
        });
        started = true;
    }

    /**
     * Reads a stored id array leniently: non-numbers, fractions and values outside 1..max are
     * skipped, and duplicates collapse. For example, [1, 2.5, "3", 8, 1] with max 7 gives {1}.
     */
    private static Set<Integer> ids(JsonObject d, String key, int max)
    {
        var out = new HashSet<Integer>();
        if (!d.has(key) || !d.get(key).isJsonArray()) return out;

        for (var raw : d.getAsJsonArray(key))
        {
            if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber())
            {
                double n = raw.getAsDouble();
                if (n == Math.rint(n) && n >= 1D && n <= max) out.add((int) n);
            }
        }
        return out;
    }

    public boolean cosmos()
    {
        // True only when all seven seals are owned.
        return ids(store.snapshot(), "siegel", 7).size() == 7;
    }

    public boolean old(long now, boolean young)
    {
        // A missing ersterStart falls back to now, which gives a difference of 0 and so false;
        // 31,536,000,000 ms is 365 days.
        double first = JsonStore.number(store.snapshot(), "ersterStart", now);
        return !young && first > 0D && now - first >= 31_536_000_000L;
    }

    public boolean friday(LocalDate day)
    {
        return day.getDayOfMonth() == 13 && day.getDayOfWeek() == DayOfWeek.FRIDAY;
    }

    public List<String> pages()
    {
        // Only page numbers listed in the content are shown; any that are not found appear as
        // "???".
        Set<Integer> found = ids(store.snapshot(), "seiten", 12);
        var out = new java.util.ArrayList<String>();

        for (var raw : CONTENT.getAsJsonArray("tagebuch"))
        {
            var page = raw.getAsJsonObject();
            int nr = page.get("nr").getAsInt();
            out.add(found.contains(nr) ? nr + " · " + JsonStore.text(page, "de", "") : nr + " · ???");
        }
        return List.copyOf(out);
    }

    /**
     * If id is already present, nothing is rewritten. Otherwise the array is rebuilt in sorted
     * order from the filtered ids, which also drops invalid entries. The range of id itself is not
     * checked here, so callers check it.
     */
    private static void add(JsonObject d, String key, int id)
    {
        Set<Integer> current = ids(d, key, key.equals("siegel") ? 7 : 12);
        if (!current.add(id)) return;

        var values = new JsonArray();
        current.stream().sorted().forEach(values::add);
        d.add(key, values);
    }

    public boolean pageFound(int id)
    {
        return ids(store.snapshot(), "seiten", 12).contains(id);
    }

    public void page(int id) throws IOException
    {
        // Only pages 1 to 11 can be added directly; page 12 comes from completing the seals.
        if (id < 1 || id > 11) return;
        store.update(d -> add(d, "seiten", id));
    }

    public boolean solve(String input, LocalDate day) throws IOException
    {
        // Long input is rejected before hashing.
        if (input.length() > 100) return false;

        // The input is normalised by trimming and lower-casing it in the root locale, then hashed
        // as UTF-8 and turned into lowercase hex so it can be compared with the stored hashes.
        String hash = HexFormat.of().formatHex(JsonStore.sha(input.strip().toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)));
        JsonObject solutions = JsonStore.object(CONTENT, "loesungen_sha256");
        // The first match wins: the morse hash gives seal 1, the rueckwaerts hash gives seal 3,
        // and the community hash gives seal 7, but the community hash counts only from the
        // community start day.
        int seal = hash.equals(JsonStore.text(solutions, "morse", "")) ? 1
                : hash.equals(JsonStore.text(solutions, "rueckwaerts", "")) ? 3 :
                !day.isBefore(LocalDate.parse(JsonStore.text(JsonStore.object(CONTENT, "community"), "start",
                        "2026-12-01"))) && hash.equals(JsonStore.text(solutions, "community", "")) ? 7 : 0;
        if (seal == 0) return false;

        store.update(d ->
        {
            add(d, "siegel", seal);
            // Seal 1 also unlocks page 11; the seven-seal check runs after the new seal has been
            // added.
            if (seal == 1) add(d, "seiten", 11);
            if (ids(d, "siegel", 7).size() == 7) add(d, "seiten", 12);
        });
        return true;
    }

    public boolean morseSolved()
    {
        return ids(store.snapshot(), "siegel", 7).contains(1);
    }

    public boolean seal(int nr)
    {
        return ids(store.snapshot(), "siegel", 7).contains(nr);
    }

    public void breakSeal(int nr) throws IOException
    {
        if (nr < 1 || nr > 7) return;
        store.update(d ->
        {
            add(d, "siegel", nr);
            if (ids(d, "siegel", 7).size() == 7) add(d, "seiten", 12);
        });
    }

    public void readDiary() throws IOException
    {
        // Breaks seal 5 once all pages from 1 to 11 have been found; page 12 is not needed.
        if (ids(store.snapshot(), "seiten", 12).containsAll(IntStream.rangeClosed(1, 11).boxed().toList()))
            breakSeal(5);
    }

    /** Jeder Spieler erhält abhängig von seiner UUID einen von neun Teilen des Rätsels. */
    public String community(UUID uuid, LocalDate day)
    {
        JsonObject c = JsonStore.object(CONTENT, "community");
        if (day.isBefore(LocalDate.parse(JsonStore.text(c, "start", "2026-12-01"))))
            return "Gemeinschaftsrätsel ab 01.12.2026";

        // Clearing the sign bit keeps the remainder in 0..8. For example, a hashCode of -5 becomes
        // 2147483643, and 2147483643 % 9 = 6, which gives "Teil 7 von 9" with letters[order[6]].
        int part = (uuid.hashCode() & 0x7fff_ffff) % 9;
        char[] letters = {'B', 'S', 'T', 'E', 'T', 'R', 'T', 'E', 'N'};
        // Ordnet jedem Teil einen der Buchstaben zu.
        int[] order = {1, 6, 3, 5, 8, 0, 7, 2, 4};
        return "Teil " + (part + 1) + " von 9: „" + letters[order[part]] + "“. Die anderen haben andere Spieler.";
    }

    public boolean visitor(long now)
    {
        // The roll happens once per instance and uses the starts value at that moment. It needs
        // more than 20 starts, then a 1 in 500 chance.
        if (!visitorRolled)
        {
            visitorRolled = true;
            visitor = JsonStore.number(store.snapshot(), "starts", 0D) > 20D && random.nextInt(500) == 0;
        }
        if (!visitor || dismissed) return false;
        // The visitor stays visible for 60 s from the first call that shows it, or until it is
        // dismissed.
        if (visitorAt < 0L) visitorAt = now;
        return now - visitorAt < 60_000L;
    }

    public void visitorClicked(long now) throws IOException
    {
        // Clicks count only while the visitor is visible; the click saves page 10 and hides the
        // visitor for the rest of the session.
        if (!visitor(now)) return;

        store.update(d ->
        {
            d.addProperty("besucherGesehen", true);
            add(d, "seiten", 10);
        });
        dismissed = true;
    }

    public static int season(long now)
    {
        long epoch = LocalDate.of(2026, 10, 5).atStartOfDay(java.time.ZoneId.of("Europe/Berlin"))
                .toInstant().toEpochMilli();
        // Returns 0 before midnight Berlin time on the fixed day, then 1 plus the number of whole
        // 28-day periods (2,419,200,000 ms). For example, 30 days later gives 2.
        return now < epoch ? 0 : 1 + (int) ((now - epoch) / 2_419_200_000L);
    }

    public enum StoryType { DIALOG100, APRIL, CREDITS }
    /**
     * List.copyOf makes the choices unmodifiable and rejects null entries.
     */
    public record Step(String text, List<String> choices) { public Step { choices = List.copyOf(choices); } }

    /**
     * An inner class, so it writes through the enclosing journal's store.
     */
    public final class Story
    {
        public final StoryType type;
        private final List<Step> steps;
        private int cursor;
        private boolean finished, closed;

        private Story(StoryType type, List<Step> steps)
        {
            this.type = type;
            this.steps = List.copyOf(steps);
        }

        /**
         * The cursor is clamped so that a finished story keeps returning its last step.
         */
        public Step step() { return steps.get(Math.min(cursor, steps.size() - 1)); }
        public int position() { return cursor; }
        public boolean finished() { return finished; }

        public void advance(int choice) throws IOException
        {
            if (closed || finished) return;
            // When the step offers choices, only a valid index advances it; which choice was taken
            // is not recorded.
            if (!step().choices.isEmpty() && (choice < 0 || choice >= step().choices.size())) return;
            // With three steps, two calls move the cursor from 0 to 2, and the third call finishes
            // the story.
            if (cursor + 1 < steps.size()) { cursor++; return; }

            if (type == StoryType.DIALOG100)
                AscyJournal.this.store.update(d ->
                {
                    // Completing the dialog clears the earlier dismissal and grants seal 6, plus
                    // page 12 if all seven seals are now owned.
                    d.addProperty("dialog100Weggeklickt", false);
                    add(d, "siegel", 6);
                    if (ids(d, "siegel", 7).size() == 7) add(d, "seiten", 12);
                });
            finished = true;
        }

        public void close() throws IOException
        {
            if (closed) return;
            // Vorzeitig geschlossen: der Dialog wird beim nächsten Start noch einmal angeboten.
            if (type == StoryType.DIALOG100 && !finished)
                AscyJournal.this.store.update(d -> d.addProperty("dialog100Weggeklickt", true));
            // Once closed, advance does nothing; closing after the story has finished writes
            // nothing.
            closed = true;
        }
    }

    /**
     * The checks run in priority order: dialog, then April, then credits. This method can write to
     * the store.
     */
    public StoryType pending(long now) throws IOException
    {
        JsonObject d = store.snapshot();
        int starts = JsonStore.integer(d, "starts", 0, 0, Integer.MAX_VALUE);
        LocalDate day = Instant.ofEpochMilli(now).atZone(java.time.ZoneId.of("Europe/Berlin")).toLocalDate();
        // The dialog is offered once per session while seal 6 is missing: at exactly 100 starts,
        // or at 101 if it was dismissed at 100. It is not offered after that.
        if (!dialogOffered && !seal(6) && (starts == 100 || starts == 101 && JsonStore.bool(d, "dialog100Weggeklickt")))
            return StoryType.DIALOG100;
        // April is offered on the first of April when that year has not yet been recorded.
        if (day.getMonthValue() == 4 && day.getDayOfMonth() == 1 && JsonStore.number(d, "aprilJahr", 0D) != day.getYear())
            return StoryType.APRIL;

        int season = season(now);
        if (!d.has("abspannSaison"))
        {
            // Beim ersten Mal wird die aktuelle Saison nur gemerkt, ohne Abspann.
            store.update(next -> next.addProperty("abspannSaison", season));
            return null;
        }
        // Credits are shown when the saved season differs from the current one.
        return JsonStore.number(d, "abspannSaison", season) != season ? StoryType.CREDITS : null;
    }

    public Story open(StoryType type, long now, String player, Map<String, String> stats) throws IOException
    {
        // A story opens only if it is the one pending right now, so a caller cannot force one; the
        // pending call can also save the first credit season.
        if (type == null || pending(now) != type) return null;
        List<Step> steps = new java.util.ArrayList<>();

        if (type == StoryType.DIALOG100)
        {
            // Marking the dialog as offered stops pending from offering it again in this session.
            dialogOffered = true;
            for (var raw : CONTENT.getAsJsonArray("dialog_100"))
            {
                var row = raw.getAsJsonObject();
                // Rows marked as a choice become a step with a fixed prompt and the row's texts as
                // choices.
                if (JsonStore.text(row, "wer", "").equals("wahl"))
                {
                    var choices = new java.util.ArrayList<String>();
                    for (var text : row.getAsJsonArray("de")) choices.add(text.getAsString());
                    steps.add(new Step("Ascy wartet auf deine Antwort.", choices));
                }
                else steps.add(new Step(JsonStore.text(row, "de", ""), List.of()));
            }
        }
        else if (type == StoryType.APRIL)
        {
            int year = Instant.ofEpochMilli(now).atZone(java.time.ZoneId.of("Europe/Berlin")).getYear();
            // The year is saved when the story opens, so April is offered only once per year, even
            // if it is closed early.
            store.update(d -> d.addProperty("aprilJahr", year));
            JsonObject april = JsonStore.object(JsonStore.object(CONTENT, "april"), "de");
            steps.add(new Step(JsonStore.text(april, "titel", "") + "\n" + JsonStore.text(april, "text", ""),
                    List.of(JsonStore.text(april, "knopf", "Ascy, mach was!"))));
            steps.add(new Step(JsonStore.text(april, "danach", ""), List.of()));
        }
        else
        {
            // Saving the current season makes pending return null for credits until the next
            // season.
            store.update(d -> d.addProperty("abspannSaison", season(now)));
            for (var raw : JsonStore.object(CONTENT, "abspann").getAsJsonArray("de"))
            {
                String text = raw.getAsString().replace("{player}", player).replace("{season}", String.valueOf(season(now)));
                // Any stats key can fill a placeholder. For example, "{player} won {wins} in
                // {mode}" with player P and wins=3 becomes "P won 3 in …".
                for (var e : stats.entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
                // Nicht ersetzte Platzhalter werden zu Auslassungspunkten.
                steps.add(new Step(text.replaceAll("\\{[^}]+\\}", "…"), List.of()));
            }
        }

        // Content with no rows gives no story.
        return steps.isEmpty() ? null : new Story(type, steps);
    }

    public String greeting(long now) throws IOException
    {
        var time = Instant.ofEpochMilli(now).atZone(java.time.ZoneId.of("Europe/Berlin"));
        LocalDate day = time.toLocalDate();
        JsonObject d = store.snapshot();
        // If the first start is missing, the birthday falls in the current year, so the birthday
        // gag cannot apply.
        long first = (long) JsonStore.number(d, "ersterStart", now);
        LocalDate birthday = Instant.ofEpochMilli(first).atZone(java.time.ZoneId.of("Europe/Berlin")).toLocalDate();
        // Priority is Friday the 13th, then the yearly return of the first-start day in a later
        // year, then the minute 00:00. A first start on 29 February therefore matches only in leap
        // years.
        String gag = friday(day) ? "freitag13"
                : day.getYear() > birthday.getYear() && day.getMonthValue() == birthday.getMonthValue() &&
                day.getDayOfMonth() == birthday.getDayOfMonth() ? "geburtstag"
                : time.getHour() == 0 && time.getMinute() == 0 ? "mitternacht" : "";
        if (gag.isEmpty()) return "";

        // The key is the gag name followed by the ISO day, so each gag is greeted at most once per
        // day.
        String key = gag + day;
        if (JsonStore.bool(d, key)) return "";
        store.update(next -> next.addProperty(key, true));
        return JsonStore.text(JsonStore.object(JsonStore.object(CONTENT, "gags"), gag), "de", "");
    }

    /** 1 für an, 0 für aus, -1 wenn der Code vollständig abgespielt ist. */
    public float morse(long elapsed)
    {
        // Elapsed milliseconds map onto the code. A dash is on for 540 ms, and any other non-space
        // is on for 180 ms. Each non-space is followed by a 180 ms gap, while a space is a 540 ms
        // pause.
        String code = JsonStore.text(JsonStore.object(CONTENT, "morse"), "code", "");
        long t = 0L;
        for (char c : code.toCharArray())
        {
            long on = c == ' ' ? 540L : c == '-' ? 540L : 180L;
            // For ".-", the light is on from 0 to 180, off until 360, on until 900 and off until
            // 1080, and the method returns -1 from 1080 on.
            if (elapsed < t + on) return c == ' ' ? 0F : 1F;
            t += on;
            if (c != ' ')
            {
                if (elapsed < t + 180L) return 0F;
                t += 180L;
            }
        }
        return -1F;
    }

    public void importLegacy(Path directory) throws IOException
    {
        Path source = directory.resolve("geheim.json");
        // The import is skipped when no regular file exists there.
        if (Files.isRegularFile(source)) store.importLegacy(source);
    }
}
