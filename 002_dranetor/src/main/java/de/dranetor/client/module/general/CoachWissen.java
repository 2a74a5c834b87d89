/*
 * Keeps the coaching knowledge as one JSON object, read lazily from the bundled resource and
 * overlaid with prices cached from the last wiki refresh. Every reader goes through data(), which
 * rebuilds the object only after it has been cleared. refresh() runs on a daemon thread: it
 * fetches the page, extracts prices checked against the known currencies, writes the cache file,
 * then clears and reloads the object under the class lock so the new overlay is applied. Price
 * lookup, prompt text, keywords, death categories, names and tips all read from that same object.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The coaching knowledge behind Jarvis and the AI coach: shop prices (solo/doubles and the
 * four-team modes), team upgrades, traps and modes, a verified tip and a name per kind of death,
 * and which knowledge belongs to which kind. It ships with the client and is refreshed weekly
 * from the Hypixel wiki, so the tips follow price changes; a refreshed price is only taken when
 * it keeps the currency the client knows.
 */
public final class CoachWissen {
    /**
     * Classpath resource holding the shipped tables; without it the knowledge starts as an empty
     * object.
     */
    private static final String BUNDLED = "/assets/bwclient/coach/wissen.json";
    /** The wiki page with the shop tables, as raw wikitext. */
    static final String WIKI = "https://wiki.hypixel.net/api.php?action=parse&page=Bed_Wars&prop=wikitext&format=json";
    /**
     * One week in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
     */
    static final long WEEK = 7L * 24 * 3_600_000L;
    /**
     * One to three digits, optional spaces, a currency and an optional plural s, in any case: "24
     * Irons" yields "24" and "Iron". A longer number matches only its last three digits, so "1000
     * iron" reads as 0 and is then dropped by the 1..64 range check in parse().
     */
    private static final Pattern PRICE = Pattern.compile("(\\d{1,3})\\s*(iron|gold|diamond|emerald)s?", Pattern.CASE_INSENSITIVE);

    /**
     * Null until the first data() call and again briefly during a refresh; apply() edits its
     * tables in place.
     */
    private static JsonObject data;
    /**
     * Time of the cached wiki fetch in milliseconds, 0 while no cache has been read, so the first
     * init() without a cache always starts a refresh.
     */
    private static long fetched;
    /**
     * How many cached prices matched a known item; shown in the status line.
     */
    private static int fromWiki;
    private static volatile boolean busy;
    /**
     * Outcome of the last refresh only; a later success clears it.
     */
    private static volatile boolean failed;

    private CoachWissen() {}

    private static File cache() { return ClientConfig.dataFile("coach-wissen.json"); }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Loads the knowledge and starts the weekly refresh when it is due. */
    public static void init() {
        // data() must run first so that fetched is read from the cache before its age is checked.
        data();
        if (System.currentTimeMillis() - fetched > WEEK) refresh(null);
    }

    /** The bundled knowledge with the refreshed prices laid over it. */
    static synchronized JsonObject data() {
        if (data != null) return data;
        // Starts as an empty object, so a missing or unreadable resource still leaves an object
        // and every lookup falls back to its default.
        data = new JsonObject();
        try (InputStream in = CoachWissen.class.getResourceAsStream(BUNDLED)) {
            if (in != null) data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            BwLog.LOG.warn("Coach-Wissen nicht lesbar: " + e);
        }
        // The cache is read in its own try, so a broken or incomplete cache file still leaves the
        // bundled tables usable.
        try {
            File f = cache();
            if (f.isFile()) {
                JsonObject c = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
                fetched = c.get("fetched").getAsLong();
                fromWiki = apply(data, c.getAsJsonObject("prices"));
            }
        } catch (Exception e) {
            BwLog.LOG.info("Coach-Wissen-Stand nicht lesbar: " + e);
        }
        return data;
    }

    /** Lays prices {item: [small, big]} over the tables; returns how many were taken. */
    private static int apply(JsonObject d, JsonObject prices) {
        // Each entry overwrites columns 0 and 1 of the matching row in place; names with no row in
        // shop or upgrades are skipped and not counted. For example {"Wool": ["4 iron", "16
        // iron"]} changes one row and returns 1.
        int n = 0;
        if (prices == null) return 0;
        for (Map.Entry<String, JsonElement> e : prices.entrySet()) {
            JsonArray row = row(d, e.getKey());
            if (row == null) continue;
            JsonArray p = e.getValue().getAsJsonArray();
            row.set(0, p.get(0));
            row.set(1, p.get(1));
            n++;
        }
        return n;
    }

    private static JsonArray row(JsonObject d, String item) {
        // Matching ignores case and searches shop before upgrades. The live array is returned, so
        // writes through it change data itself.
        for (String table : new String[] {"shop", "upgrades"}) {
            if (!d.has(table)) continue;
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(table).entrySet())
                if (e.getKey().equalsIgnoreCase(item)) return e.getValue().getAsJsonArray();
        }
        return null;
    }

    /** Status line for the Jarvis settings. */
    public static String status() {
        // data() is called first so that fetched and fromWiki are loaded. The checks then run in a
        // fixed order: busy, then failed, then never fetched, then the normal status with the date
        // in day.month.year form.
        data();
        if (busy) return tr("Wird aus dem Wiki aktualisiert …", "Updating from the wiki …");
        String since = fetched > 0 ? new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(fetched)) : "";
        if (failed) return tr("Wiki nicht erreichbar – ", "Wiki unreachable – ")
                + (since.isEmpty() ? tr("eingebautes Wissen aktiv", "built-in knowledge active") : tr("Stand ", "as of ") + since);
        if (since.isEmpty()) return tr("Eingebautes Wissen · noch nicht aus dem Wiki aktualisiert",
                "Built-in knowledge · not updated from the wiki yet");
        return tr("Stand ", "As of ") + since + " · " + fromWiki + tr(" Preise aus dem Wiki", " prices from the wiki");
    }

    /**
     * Fetches the wiki page in the background and takes every price it finds for a known item.
     * {@code done} (may be null) gets the new status on the worker thread.
     */
    public static void refresh(Consumer<String> done) {
        // A call made while a refresh is running returns at once and never calls its done
        // callback.
        if (busy) return;
        busy = true;
        Thread t = new Thread(() -> {
            try {
                String text = fetch(WIKI);
                JsonObject page = new JsonParser().parse(text).getAsJsonObject();
                // MediaWiki's parse response carries the page source under parse.wikitext["*"].
                String wikitext = page.getAsJsonObject("parse").getAsJsonObject("wikitext").get("*").getAsString();
                // The currencies are checked against data(), which already carries the previous
                // overlay.
                JsonObject prices = parse(data(), wikitext);
                JsonObject c = new JsonObject();
                c.addProperty("fetched", System.currentTimeMillis());
                c.add("prices", prices);
                // The cache must be written before the reload, because data() reads the overlay
                // only from this file.
                JsonFiles.writeAtomic(cache(), c.toString());
                // This is the same lock as the synchronized data(), so other readers wait instead
                // of seeing the object half rebuilt.
                synchronized (CoachWissen.class) {
                    data = null;
                    data();
                }
                failed = false;
            } catch (Exception e) {
                failed = true;
                BwLog.LOG.info("Coach-Wissen nicht aktualisiert: " + e);
            } finally {
                // busy is cleared before the callback, so done receives the finished status rather
                // than the updating line.
                busy = false;
            }
            // The callback runs on the worker thread, after failures too.
            if (done != null) done.accept(status());
        }, "Ascend-CoachWissen");
        // As a daemon thread, a hanging fetch does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the prices of the known items from wikitext: after the item's name, the first one or
     * two prices of the form "24 Iron" in its table row. A price counts only with the currency the
     * item already has, so a misread row cannot turn iron into emeralds.
     */
    static JsonObject parse(JsonObject d, String wikitext) {
        JsonObject out = new JsonObject();
        String lower = wikitext.toLowerCase(Locale.ROOT);
        for (String table : new String[] {"shop", "upgrades"}) {
            if (!d.has(table)) continue;
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(table).entrySet()) {
                JsonArray known = e.getValue().getAsJsonArray();
                String currency = currency(known.get(0).getAsString());
                // Takes the first occurrence of the item name anywhere on the page, found
                // case-insensitively; items whose known price has no currency are skipped.
                int at = lower.indexOf(e.getKey().toLowerCase(Locale.ROOT));
                if (currency.isEmpty() || at < 0) continue;
                // The row ends at the next table row separator.
                int end = lower.indexOf("|-", at);
                // Without a row separator after the name, the row is capped at the next 400
                // characters.
                String rowText = wikitext.substring(at, end < 0 ? Math.min(wikitext.length(), at + 400) : end);
                Matcher m = PRICE.matcher(rowText);
                List<String> found = new ArrayList<>();
                // Keeps at most two prices. Those in another currency or outside 1..64 are
                // skipped. A row reading "4 Iron ... 16 Iron" gives ["4 iron", "16 iron"], with
                // the currency written in lowercase.
                while (m.find() && found.size() < 2) {
                    int n = Integer.parseInt(m.group(1));
                    if (!m.group(2).equalsIgnoreCase(currency) || n < 1 || n > 64) continue;
                    found.add(n + " " + currency);
                }
                if (found.isEmpty()) continue;
                JsonArray p = new JsonArray();
                p.add(new com.google.gson.JsonPrimitive(found.get(0)));
                // A row with only one price uses it for both columns.
                p.add(new com.google.gson.JsonPrimitive(found.size() > 1 ? found.get(1) : found.get(0)));
                out.add(e.getKey(), p);
            }
        }
        return out;
    }

    private static String currency(String price) {
        Matcher m = PRICE.matcher(price);
        // First currency named in a stored price, in lowercase, e.g. "24 Iron" gives "iron"; a
        // price without one gives "", and parse() then skips the item.
        return m.find() ? m.group(2).toLowerCase(Locale.ROOT) : "";
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Limits of 5 s to connect and 15 s per read; a timeout throws, and refresh() then marks
        // the update as failed.
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "Ascend-Client");
        if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                // Bodies over 4 MiB are refused before they are buffered in full.
                if (out.size() + n > 4 * 1024 * 1024) throw new IllegalStateException("Page too large");
                out.write(b, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Price of a shop item or team upgrade, e.g. "24 iron"; {@code big} picks the four-team
     * column. Unknown items give {@code fallback}.
     */
    public static String price(String item, boolean big, String fallback) {
        JsonArray row = row(data(), item);
        if (row == null) return fallback;
        // Column 1 holds the four-team price, column 0 the solo/doubles price; an empty cell also
        // yields the fallback.
        String p = row.get(big ? 1 : 0).getAsString();
        return p.isEmpty() ? fallback : p;
    }

    /** The knowledge as prompt text, at most {@code max} characters. */
    public static String forPrompt(int max) {
        StringBuilder s = new StringBuilder(" Current Bed Wars knowledge (prices solo/doubles | four teams): ");
        for (String line : lines()) s.append(line).append("; ");
        // The result is cut at max characters, so the trailing text can be lost mid-line.
        return cut(s.toString(), max);
    }

    /** The knowledge lines that mention one of the keywords, as prompt text of at most {@code max} characters. */
    public static String relevant(String[] keywords, int max) {
        StringBuilder s = new StringBuilder();
        for (String line : lines()) {
            String l = line.toLowerCase(Locale.ROOT);
            for (String k : keywords)
                if (l.contains(k.toLowerCase(Locale.ROOT))) { s.append(line).append("; "); break; }
        }
        // With no matching line, the header is left out too and the result is "".
        return s.length() == 0 ? "" : cut("\nRelevant current knowledge: " + s, max);
    }

    private static String cut(String s, int max) {
        // A negative max gives "" rather than throwing; the cut can fall in the middle of a word.
        return s.length() <= max ? s : s.substring(0, Math.max(0, max));
    }

    /** One line per item, upgrade, trap and mode. */
    private static List<String> lines() {
        JsonObject d = data();
        List<String> out = new ArrayList<>();
        for (String table : new String[] {"shop", "upgrades"}) {
            if (!d.has(table)) continue;
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(table).entrySet()) {
                JsonArray r = e.getValue().getAsJsonArray();
                String small = r.get(0).getAsString(), big = r.get(1).getAsString();
                String what = r.size() > 2 ? r.get(2).getAsString() : "";
                // A row ["4 iron", "16 iron", "block"] under "Wool" gives "Wool (block): 4 iron |
                // 16 iron". When both prices are equal only one is shown, and an empty small price
                // leaves out the price part.
                out.add(e.getKey() + (what.isEmpty() ? "" : " (" + what + ")")
                        + (small.isEmpty() ? "" : ": " + small + (big.equals(small) ? "" : " | " + big)));
            }
        }
        // traps and modes are plain string arrays, each entry becoming one prefixed line.
        for (String list : new String[] {"traps", "modes"})
            if (d.has(list)) for (JsonElement e : d.getAsJsonArray(list))
                out.add((list.equals("traps") ? "Trap: " : "Mode: ") + e.getAsString());
        return out;
    }

    /** The keywords of a death category's knowledge. */
    public static String[] keywords(String category) {
        JsonObject d = data();
        // An unknown category or a missing table gives an empty array, so relevant() then returns
        // "".
        if (!d.has("keywords") || !d.getAsJsonObject("keywords").has(category)) return new String[0];
        JsonArray a = d.getAsJsonObject("keywords").getAsJsonArray(category);
        String[] out = new String[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsString();
        return out;
    }

    /**
     * Kind of a death, checked in this order: void, fireball or TNT, bow, dying with resources,
     * outnumbered (two or more enemies near), final death, else a lost fight. {@code sec} is the
     * time of the death (negative when unknown).
     */
    public static String category(String cause, boolean finalDeath, float sec, int near, boolean rich) {
        // The cause is matched on English and German substrings; "explo" catches any explosion
        // wording. Because cause checks come first, a void death with resources still counts as
        // "void".
        String c = cause == null ? "" : cause.toLowerCase(Locale.ROOT);
        if (c.contains("void") || c.contains("leere")) return "void";
        if (c.contains("fireball") || c.contains("feuerball") || c.contains("tnt") || c.contains("explo")) return "fireball";
        if (c.contains("bow") || c.contains("bogen") || c.contains("arrow") || c.contains("pfeil")) return "bow";
        if (rich) return "hoard";
        if (near >= 2) return "outnumbered";
        if (finalDeath) return "final";
        return "fight";
    }

    /** Display name of a category in the client language. */
    public static String categoryName(String category) {
        // Unknown categories show the generic name in the client language.
        return local("names", category, tr("Fehler", "Mistake"));
    }

    /** The verified tip of a category in the client language. */
    public static String tipFor(String category) {
        // Falls back to the "fight" tip, then to "" when neither exists.
        return local("tips", category, local("tips", "fight", ""));
    }

    private static String local(String table, String key, String fallback) {
        JsonObject d = data();
        if (key == null || !d.has(table) || !d.getAsJsonObject(table).has(key)) return fallback;
        JsonArray pair = d.getAsJsonObject(table).getAsJsonArray(key);
        // Each entry is a [German, English] pair.
        return pair.get(Lang.english() ? 1 : 0).getAsString();
    }
}
