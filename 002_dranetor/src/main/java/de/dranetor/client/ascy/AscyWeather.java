/*
 * Keeps a small stored record of a chosen place and its latest current weather, and turns it into
 * a weather category and a reaction key for Ascy. setCity and clearCity write the place, and
 * menuTick drives fetchIfNeeded. That method starts a background thread that queries open-meteo
 * and hands the values back through the Minecraft instance, where they are written only if
 * cityRevision still matches. search runs the place lookup on its own thread and reports through
 * the callback. Every reader takes the class lock and goes through the lazily loaded data object,
 * and debugForce overrides the readers for offline tests.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Ascys wetter aus echten daten. zwei internetzugriffe:
 *
 * 1) wetter: open-meteo.com (ohne api-key), nur mit hinterlegter stadt
 *    und eingeschaltetem wetter-modul.
 * 2) staedtesuche: nur wenn der spieler selbst eine stadt sucht.
 */
public final class AscyWeather {

    /** wetterkategorien. */
    public static final int NONE = 0, CLEAR = 1, CLOUDY = 2, FOG = 3,
            RAIN = 4, SNOW = 5, THUNDER = 6;

    /** abstand zweier automatischer abrufe fuer denselben ort. */
    private static final long INTERVAL_MS = 30L * 60L * 1000L;

    /**
     * In-memory copy of ascy_wetter.json. It stays null until the first data() call, which is why
     * methods call data() once and then use data directly within the same locked method.
     */
    private static JsonObject data;
    /**
     * True while a weather thread runs. It is set under the class lock and cleared in that
     * thread's finally block, so fetchIfNeeded never starts a second thread while one is running.
     */
    private static volatile boolean fetching;
    /** aenderungszaehler des ortes; antworten zu einem aelteren ort werden verworfen. */
    private static volatile long cityRevision;

    // test-override ohne internet (AscyWeatherTest). <0 = inaktiv.
    private static volatile int debugForce = -1;
    /**
     * Read only while debugForce is 0 or more. debugReset leaves both values untouched.
     */
    private static volatile double debugTemp = 18;
    private static volatile boolean debugDay = true;

    private AscyWeather() { }

    private static File file() { return ClientConfig.dataFile("ascy_wetter.json"); }

    /**
     * Loads the file on first use. A missing file, or one that fails to read or parse, gives an
     * empty object, which hasCity then reports as no place.
     */
    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                File f = file();
                data = f.isFile()
                        ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()),
                                StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) {
                data = new JsonObject();
            }
        }
        return data;
    }

    private static synchronized void save() {
        try {
            // The whole object is serialized on each save. A failure is only logged, so memory and
            // file can differ until the next successful save.
            JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ascy-Wetter nicht gespeichert", e);
        }
    }

    // --- ort {lat, lon, label} ---

    public static synchronized boolean hasCity() { return data().has("lat"); }

    public static synchronized String city() {
        // Empty string when no label is stored, for example right after clearCity.
        return data().has("label") ? data.get("label").getAsString() : "";
    }

    /**
     * Coordinates are rounded to one decimal. For example, 52.5167 becomes Math.round(525.167) =
     * 525, so 52.5, and -13.45 gives Math.round(-134.5) = -134, so -13.4.
     */
    public static synchronized void setCity(double lat, double lon, String label) {
        // jede aenderung des ortes macht noch laufende antworten ungueltig.
        cityRevision++;
        // lat/lon auf eine nachkommastelle gerundet.
        data().addProperty("lat", Math.round(lat * 10) / 10.0);
        data().addProperty("lon", Math.round(lon * 10) / 10.0);
        data().addProperty("label", label);
        data.addProperty("lastFetch", 0L); // naechster check darf sofort
        // Removing code and utcOffset makes category() return NONE and freshForecast() return
        // false until a fetch for the new place succeeds. temp, day and forecastAt stay until
        // then.
        data.remove("code");
        data.remove("utcOffset");
        save();
    }

    public static synchronized void clearCity() {
        // jede ortsbezogene antwort wird ungueltig, sobald alle ortsangaben geloescht sind.
        cityRevision++;
        // Dropping the whole object also removes lat, so hasCity() is false and fetchIfNeeded
        // returns before doing anything.
        data = new JsonObject(); // vergessen: keine ortsspur auf platte
        save();
    }

    // --- wetterabruf ---

    /** wird im menue-tick gerufen; abruf nur bei eingeschaltetem modul. */
    public static void menuTick() { fetchIfNeeded(AscyModule.WEATHER_ON.on()); }

    public static synchronized void fetchIfNeeded(boolean enabled) {
        // The test override and a disabled module stop everything. Without a place there is
        // nothing to ask for, and a running fetch must end before another can start.
        if (debugForce >= 0 || !enabled || !hasCity() || fetching) return;
        long last = data().has("lastFetch") ? data.get("lastFetch").getAsLong() : 0L;
        // Attempts are at least thirty minutes apart. After setCity, lastFetch is 0, so the next
        // tick fetches at once; a fetch at time t is followed by one at the first tick at or after
        // t + 30 min.
        if (System.currentTimeMillis() - last < INTERVAL_MS) return;
        fetching = true;
        // Revision and coordinates are captured under the lock, so the thread works on one
        // consistent place and never reads data itself.
        final long revision = cityRevision;
        final double lat = data.get("lat").getAsDouble(), lon = data.get("lon").getAsDouble();
        Thread t = new Thread(() -> {
            try {
                String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lat
                        + "&longitude=" + lon + "&current_weather=true&timezone=auto";
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(8000);
                String body = readAll(c.getInputStream());
                JsonObject o = new JsonParser().parse(body).getAsJsonObject();
                JsonObject cw = o.getAsJsonObject("current_weather");
                // Every field is read before anything is scheduled. A missing or mistyped field
                // throws here and takes the failure path, so no partial data is written.
                final int utcOffset = o.get("utc_offset_seconds").getAsInt();
                final int code = cw.get("weathercode").getAsInt();
                final double temp = cw.get("temperature").getAsDouble();
                final boolean day = cw.get("is_day").getAsInt() != 0;
                // The write goes into a callback handed to the Minecraft instance, the same route
                // search uses to reach the Minecraft thread. The callback takes the class lock
                // again because readers on other threads hold it too.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    synchronized (AscyWeather.class) {
                        if (revision != cityRevision) return; // antwort zu einem geaenderten ort
                        data().addProperty("code", code);
                        data.addProperty("temp", temp);
                        data.addProperty("day", day);
                        data.addProperty("utcOffset", utcOffset);
                        // forecastAt drives the two-hour freshness check and lastFetch drives the
                        // thirty-minute interval. Here both get the current time.
                        data.addProperty("forecastAt", System.currentTimeMillis());
                        data.addProperty("lastFetch", System.currentTimeMillis());
                        save();
                    }
                });
            } catch (Exception e) {
                // kein internet, server weg -- ascy lebt weiter, nur ohne wetter.
                BwLog.LOG.info("Ascy-Wetter nicht abrufbar (kein Internet?): " + e);
                synchronized (AscyWeather.class) {
                    // Setting lastFetch on failure makes the next attempt wait the full interval
                    // instead of retrying every tick. The update is skipped when the place changed
                    // meanwhile, so the 0 that setCity wrote survives.
                    if (revision == cityRevision) { data().addProperty("lastFetch", System.currentTimeMillis()); save(); }
                }
            } finally {
                // Cleared as soon as the thread ends, which can happen before the scheduled write
                // has run.
                fetching = false;
            }
        }, "Ascy-Wetter");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads until read returns -1 and decodes the whole body as UTF-8 in one go. This keeps
     * multi-byte characters intact when they are split across 4096-byte chunks.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // --- staedtesuche (nur auf nutzeraktion) ---

    /**
     * Sucht Staedte. {@code onResult} wird im Minecraft-Thread aufgerufen.
     */
    public static void search(String query, Consumer<List<Object[]>> onResult) {
        // Blank or one-character queries are answered at once with an empty list, on the calling
        // thread and not through the Minecraft instance.
        if (query == null || query.trim().length() < 2) {
            onResult.accept(new ArrayList<>());
            return;
        }
        Thread t = new Thread(() -> {
            List<Object[]> out = new ArrayList<>();
            try {
                // count=6 limits the service to six results. The trimmed query is URL-encoded
                // because it is free user text.
                String url = "https://geocoding-api.open-meteo.com/v1/search?count=6&language=de&format=json&name="
                        + URLEncoder.encode(query.trim(), "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(8000);
                JsonObject o = new JsonParser().parse(readAll(c.getInputStream())).getAsJsonObject();
                if (o.has("results")) {
                    JsonArray arr = o.getAsJsonArray("results");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject r = arr.get(i).getAsJsonObject();
                        String name = r.get("name").getAsString();
                        String country = r.has("country") ? r.get("country").getAsString() : "";
                        String admin = r.has("admin1") ? r.get("admin1").getAsString() : "";
                        // admin1 is dropped when it is empty or equal to the name. For example,
                        // name Springfield with admin1 Springfield and no country gives just
                        // Springfield.
                        String label = name
                                + (admin.isEmpty() || admin.equals(name) ? "" : ", " + admin)
                                + (country.isEmpty() ? "" : ", " + country);
                        // Each entry is {label, latitude, longitude} as String, Double, Double.
                        // Callers must unpack it in that order, which differs from setCity's
                        // argument order.
                        out.add(new Object[]{label, r.get("latitude").getAsDouble(),
                                r.get("longitude").getAsDouble()});
                    }
                }
            } catch (Exception e) {
                // The callback still runs after any failure, with whatever entries were collected
                // before the exception, possibly none.
                BwLog.LOG.info("Stadtsuche fehlgeschlagen (kein Internet?): " + e);
            }
            Minecraft.func_71410_x().func_152344_a(() -> onResult.accept(out));
        }, "Ascy-Stadtsuche");
        t.setDaemon(true);
        t.start();
    }

    // --- interpretation (nur wirksam, wenn aktiviert UND ein wetter da ist) ---

    /** das modul darf wirken (immer auch im test-override). */
    public static boolean active() {
        // Under the override the module is active even when it is switched off and no place is
        // set. Otherwise a stored code is also needed, because category() is NONE without one.
        return debugForce >= 0 || (AscyModule.WEATHER_ON.on() && hasCity() && category() != NONE);
    }

    /** aktuelle wetterkategorie; NONE solange nichts gemeldet wurde. */
    public static synchronized int category() {
        if (debugForce >= 0) return debugForce;
        if (!data().has("code")) return NONE;
        // Example: code 61 lies in 51 to 67 and gives RAIN, 2 gives CLOUDY, and 0 gives CLEAR.
        return category(data.get("code").getAsInt());
    }

    /** WMO-wettercode -> wetterkategorie. */
    private static int category(int code) {
        // Ranges are checked from the top and the first match wins. Codes outside every listed
        // range, such as 4 to 44, fall through to CLEAR.
        if (code >= 95) return THUNDER;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return SNOW;
        if (code == 45 || code == 48) return FOG;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return RAIN;
        if (code >= 1 && code <= 3) return CLOUDY;
        return CLEAR;
    }

    public static synchronized double tempC() {
        if (debugForce >= 0) return debugTemp;
        // Returns 15.0 until a temperature has been fetched.
        return data().has("temp") ? data.get("temp").getAsDouble() : 15.0;
    }

    /** vorhersage mit code und zeitzone, hoechstens zwei stunden alt (im test-override immer). */
    public static synchronized boolean freshForecast() {
        // The age limit is 7,200,000 ms. A forecast stored 119 minutes ago counts, and one exactly
        // 120 minutes old does not.
        return debugForce >= 0
                || (data().has("code") && data.has("utcOffset") && data.has("forecastAt")
                        && System.currentTimeMillis() - data.get("forecastAt").getAsLong() < 2L * 60L * 60L * 1000L);
    }

    public static synchronized int utcOffsetSeconds() {
        // Returns 0 seconds when no fetch has stored an offset.
        return data().has("utcOffset") ? data.get("utcOffset").getAsInt() : 0;
    }

    /** tag laut letztem abruf; ohne angabe gilt tag. */
    public static synchronized boolean isDay() {
        return debugForce >= 0
                ? debugDay
                : (!data().has("day") || data.get("day").getAsBoolean());
    }

    /** klarer himmel, ueber 25 grad und tag. */
    public static boolean warmSunny() {
        // The temperature must be strictly above 25, so 25.0 fails. CLOUDY never counts as warm
        // and sunny.
        return active() && category() == CLEAR && tempC() > 25 && isDay();
    }

    /** schluessel fuer ascys wetterreaktion; leer wenn keine. */
    public static String situation() {
        if (!active()) return "";
        switch (category()) {
            case THUNDER: return "wetter_gewitter";
            case SNOW:    return "wetter_schnee";
            case FOG:     return "wetter_nebel";
            case RAIN:    return "wetter_regen";
            // Reached for CLEAR and CLOUDY, and for NONE only under the override. A cloudy day
            // gives an empty key, while a cloudy or clear night gives wetter_nacht.
            default:
                if (warmSunny()) return "wetter_sonnig";
                if (!isDay()) return "wetter_nacht";
                return "";
        }
    }

    /** test-override ohne internet: kategorie, temperatur und tag fest. */
    public static void debugForce(int category, double temp, boolean day) {
        // The three values are written one after another, so another thread can briefly see the
        // new category with the old temperature or day flag.
        debugForce = category;
        debugTemp = temp;
        debugDay = day;
    }

    /**
     * Only the category is reset. debugTemp and debugDay keep their values but are ignored while
     * debugForce is negative.
     */
    public static void debugReset() { debugForce = -1; }
}
