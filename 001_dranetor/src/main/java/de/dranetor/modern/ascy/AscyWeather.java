/*
 * Keeps one weather location in a JsonStore file, fetches current conditions for it on a single
 * daemon worker thread, and hands results back through the main executor. menuTick and search both
 * record the epoch counter before queuing work. city(City), invalidate, enabledChanged,
 * importLegacy and close each bump the counter, so replies that arrive later are dropped. The
 * worker task only calls fetch and parse; busy, searching, conditions, status and the stored cache
 * change only in the public methods and in tasks posted to main. A forecast request goes out at
 * most once per thirty minutes, scheduled through next on the injected clock, and lastFetch
 * carries that schedule across restarts.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Weather lookup; persists only the configured location and a short weather cache. */
public final class AscyWeather implements AutoCloseable {
    public record City(String label, double latitude, double longitude) {
        public City {
            // Rejects non-finite or out-of-range coordinates and labels over 200 characters, then
            // rounds; 52.5167 becomes 525.167, rounds to 525 and is stored as 52.5.
            if (label.length() > 200 || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
                throw new IllegalArgumentException("Ungültiger Ort");
            // Coordinates are stored rounded to one decimal place.
            latitude = Math.round(latitude * 10) / 10.0;
            longitude = Math.round(longitude * 10) / 10.0;
        }
    }
    public record Conditions(int category, double temperature, boolean day) {
        /**
         * Only weather codes outside every other range of category() give 1, for example 0; warm
         * also needs a temperature strictly above 25 and daylight.
         */
        public boolean warm() {return category == 1 && temperature > 25 && day;}
    }
    /**
     * The two-argument constructor supplies an HTTP implementation, and callers can inject a stub
     * instead; search and menuTick swallow any exception it throws.
     */
    @FunctionalInterface public interface Fetch {JsonObject get(URI uri) throws Exception;}

    private final JsonStore store;
    private final Fetch fetch;
    private final LongSupplier clock;
    private final Executor main;
    /**
     * A single worker means at most one request runs at a time; as a daemon it never keeps the JVM
     * alive, and close interrupts it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {Thread t = new Thread(r, "ascend-modern-weather"); t.setDaemon(true); return t;});
    /**
     * next is the clock value before which menuTick won't fetch; 0 makes the next eligible tick
     * fetch at once.
     */
    private long epoch, next;
    /**
     * busy guards the one forecast request and searching the one geocoding request; closed is
     * never reset.
     */
    private boolean busy, closed, searching;
    private Conditions conditions;
    private String status = "Wetter aus";

    public AscyWeather(Path directory, Executor main) {
        this(directory, main, System::nanoTime, new Fetch() {
            // Five-second connect timeout, no redirect following, and each request also gets an
            // eight-second overall timeout.
            private final HttpClient http = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
            @Override public JsonObject get(URI uri) throws Exception {
                HttpResponse<java.io.InputStream> response = http.send(HttpRequest.newBuilder(uri).timeout(java.time.Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                try(java.io.InputStream body = response.body()) {
                    // Reading one byte past the limit tells a 65,536-byte body, which is accepted,
                    // from a longer one, which is rejected just like any status other than 200.
                    byte[] bytes = body.readNBytes(65_537);
                    if(response.statusCode() != 200 || bytes.length > 65_536) throw new java.io.IOException("Wetter nicht verfügbar");
                    return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        });
    }

    public AscyWeather(Path directory, Executor main, LongSupplier clock, Fetch fetch) {
        // The load callback builds a City from the stored fields only so that its constructor
        // throws on a bad location; a lat without lon reads as NaN and raises
        // IllegalArgumentException.
        this.store = new JsonStore(directory.resolve("ascy_wetter.json"), data -> {
            if(data.has("lat")) new City(JsonStore.text(data, "label", ""), JsonStore.number(data, "lat", Double.NaN), JsonStore.number(data, "lon", Double.NaN));
        });
        this.main = main; this.clock = clock; this.fetch = fetch;
        JsonObject data = store.snapshot();
        // age is wall-clock milliseconds since the last fetch and is restored only within [0, 30
        // min); age 600,000 leaves 1,200,000 ms, so next becomes now plus 1.2e12 clock units,
        // matching nanoTime.
        double age = System.currentTimeMillis() - JsonStore.number(data, "lastFetch", 0);
        if(age >= 0 && age < 1_800_000) {
            next = clock.getAsLong() + (long)((1_800_000 - age) * 1_000_000);
            try {
                // Cached weather is rebuilt only for a non-negative code and a temperature inside
                // parse()'s -100..70 range; a runtime error leaves conditions null while next
                // stays set.
                int code = JsonStore.integer(data, "code", -1, 0, 99);
                double temp = JsonStore.number(data, "temp", Double.NaN);
                if(code >= 0 && Double.isFinite(temp) && temp >= -100 && temp <= 70) conditions = new Conditions(category(code), temp, JsonStore.bool(data, "day"));
            } catch(RuntimeException ignored) {}
        }
    }

    /**
     * Reads the store afresh on each call and returns null when no lat is stored.
     */
    public City city() {JsonObject d = store.snapshot(); return d.has("lat") ? new City(JsonStore.text(d, "label", ""), JsonStore.number(d, "lat", 0), JsonStore.number(d, "lon", 0)) : null;}
    /**
     * Old cached weather and lastFetch are removed along with the location so no stale forecast is
     * restored for the new place; null only clears. invalidate then makes the next tick fetch
     * immediately.
     */
    public void city(City city) throws IOException {store.update(d -> {for(String k : List.of("lat", "lon", "label", "code", "temp", "day", "lastFetch")) d.remove(k); if(city != null) {d.addProperty("lat", city.latitude()); d.addProperty("lon", city.longitude()); d.addProperty("label", city.label());}}); invalidate();}
    public void invalidate() {epoch++; conditions = null; next = 0; status = "Noch kein Wetter";}
    /**
     * Only discards in-flight replies; conditions and the schedule stay as they are.
     */
    public void enabledChanged() {epoch++;}
    public Conditions conditions(boolean enabled) {return enabled ? conditions : null;}
    public String status() {return status;}

    public void search(String query, BooleanSupplier enabled, Consumer<List<City>> result) {
        // Answers at once with an empty list when closed, busy searching, disabled, or the
        // stripped query is shorter than 2 or the raw one longer than 100; otherwise the callback
        // comes later on main, or never if the epoch changed or enabled went false.
        if(closed || searching || !enabled.getAsBoolean() || query.strip().length() < 2 || query.length() > 100) {result.accept(List.of()); return;}
        long requested = epoch; searching = true;
        URI uri = URI.create("https://geocoding-api.open-meteo.com/v1/search?count=6&language=de&format=json&name=" + java.net.URLEncoder.encode(query.strip(), StandardCharsets.UTF_8));
        io.execute(() -> {
            List<City> cities = new ArrayList<>();
            try {
                JsonObject response = fetch.get(uri);
                // Entries are read until six are collected or one fails; a failing entry, such as
                // one without latitude, ends the loop but keeps cities already added.
                if(response.has("results") && response.get("results").isJsonArray()) for(var element : response.getAsJsonArray("results")) {
                    if(cities.size() >= 6) break; JsonObject c = element.getAsJsonObject(); String name = JsonStore.text(c, "name", ""), admin = JsonStore.text(c, "admin1", ""), country = JsonStore.text(c, "country", "");
                    // name Berlin, admin1 Berlin, country Deutschland yields "Berlin,
                    // Deutschland", because an admin1 equal to the name is skipped.
                    cities.add(new City(name + (admin.isEmpty() || admin.equals(name) ? "" : ", " + admin) + (country.isEmpty() ? "" : ", " + country), JsonStore.number(c, "latitude", Double.NaN), JsonStore.number(c, "longitude", Double.NaN)));
                }
            } catch(Exception ignored) {}
            // searching is cleared even when the result is dropped, so a later search can start.
            List<City> found = List.copyOf(cities); main.execute(() -> {searching = false; if(!closed && requested == epoch && enabled.getAsBoolean()) result.accept(found);});
        });
    }

    public void menuTick(boolean enabled, boolean menu) {
        // Fetches only when open, enabled, in the menu, idle and due.
        if(closed || !enabled || !menu || busy || clock.getAsLong() < next) return;
        // next moves thirty minutes ahead (1.8e12 nanoseconds) before the request, so a failed
        // fetch also waits a full interval.
        City city = city(); if(city == null) return; long requested = epoch; busy = true; next = clock.getAsLong() + 1_800_000_000_000L; status = "Wetter wird geladen";
        // lastFetch is stamped before the request as well, so a restart after a failed fetch won't
        // refetch inside the window; a write error is ignored.
        try {store.update(d -> d.addProperty("lastFetch", System.currentTimeMillis()));} catch(IOException ignored) {}
        URI uri = URI.create("https://api.open-meteo.com/v1/forecast?latitude=" + city.latitude() + "&longitude=" + city.longitude() + "&current=temperature_2m,is_day,weather_code");
        // parse failures leave value null; the raw code is read separately because Conditions
        // keeps only the category and the constructor needs the code to rebuild the cache.
        io.execute(() -> {Conditions value = null; int code = -1; try {JsonObject json = fetch.get(uri); value = parse(json); code = JsonStore.integer(JsonStore.object(json, "current"), "weather_code", -1, 0, 99);} catch(Exception ignored) {}
            Conditions answer = value; int wmo = code;
            // busy is cleared first so even a discarded reply frees the next tick; a null answer
            // replaces earlier conditions.
            main.execute(() -> {busy = false; if(closed || requested != epoch) return; conditions = answer; status = answer == null ? "Wetter nicht erreichbar" : "Wetter: " + Math.round(answer.temperature()) + " °C";
                // code, temp and day are always removed and rewritten only for a successful
                // answer; a failed write is noted in the status.
                try {store.update(d -> {d.addProperty("lastFetch", System.currentTimeMillis()); d.remove("code"); d.remove("temp"); d.remove("day"); if(answer != null) {d.addProperty("code", wmo); d.addProperty("temp", answer.temperature()); d.addProperty("day", answer.day());}});} catch(IOException ignored) {status += " · lokal nicht gespeichert";}});
        });
    }

    public static Conditions parse(JsonObject json) {
        // Needs a finite temperature in -100..70 plus non-negative code and is_day reads;
        // otherwise it throws IllegalArgumentException, which menuTick turns into a null answer.
        JsonObject current = JsonStore.object(json, "current"); double temperature = JsonStore.number(current, "temperature_2m", Double.NaN); int code = JsonStore.integer(current, "weather_code", -1, 0, 99), day = JsonStore.integer(current, "is_day", -1, 0, 1);
        if(!Double.isFinite(temperature) || temperature < -100 || temperature > 70 || code < 0 || day < 0) throw new IllegalArgumentException("Ungültige Wetterdaten");
        return new Conditions(category(code), temperature, day == 1);
    }

    public static int category(int code) {
        // The first matching range wins: 96 gives 6, 73 and 85 give 5, 45 gives 3, 61 and 81 give
        // 4, 2 gives 2, and 0 or 90 fall through to 1.
        if(code >= 95) return 6; if(code >= 71 && code <= 77 || code >= 85 && code <= 86) return 5; if(code == 45 || code == 48) return 3; if(code >= 51 && code <= 67 || code >= 80 && code <= 82) return 4; if(code >= 1 && code <= 3) return 2; return 1;
    }

    public void importLegacy(Path directory) throws IOException {
        Path file = directory.resolve("ascy_wetter.json");
        // Only a regular file is imported; invalidate then forces a fresh fetch and drops
        // in-flight replies.
        if(Files.isRegularFile(file)) {store.importLegacy(file); invalidate();}
    }

    /**
     * invalidate bumps the epoch so queued main callbacks discard their results, and shutdownNow
     * interrupts a running request.
     */
    @Override public void close() {closed = true; invalidate(); io.shutdownNow();}
}
