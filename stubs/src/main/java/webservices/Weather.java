// Part of the replacement for the public web services (see WebServices): Open-Meteo's place search and current weather, from the
// table of places and their weather in places.json. Day or night is worked out from the sun's position at the place.
package webservices;

import java.text.Normalizer;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import webservices.Listener.Reply;
import webservices.Listener.Request;

/**
 * Answers Open-Meteo's place search and current-weather calls from the place table, which is
 * loaded once into DATA. The search filters that table and orders it by population. The forecast
 * takes the nearest place, using a flat distance with the longitude difference scaled by the
 * cosine of the latitude. day() sets is_day from an approximate sunrise-to-sunset window around
 * the solar noon of the longitude.
 */
final class Weather {
    private static final JsonObject DATA = WebServices.json("places.json");

    private Weather() {}

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).strip();
    }

    /** /v1/search?name=&count=: the places whose name starts with the name (ignoring case and accents), the largest first. */
    static Reply geocoding(Request r) {
        if (!r.path().equals("/v1/search")) return Reply.status(404);
        String name = plain(r.query().getOrDefault("name", ""));
        int count = Integer.parseInt(r.query().getOrDefault("count", "10"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : DATA.getAsJsonArray("places"))
            if (name.length() >= 2 && plain(e.getAsJsonObject().get("name").getAsString()).startsWith(name)) found.add(e.getAsJsonObject());
        found.sort(Comparator.comparingLong(p -> -p.get("population").getAsLong()));
        JsonObject body = new JsonObject();
        if (!found.isEmpty()) {
            JsonArray results = new JsonArray();
            for (JsonObject p : found.subList(0, Math.min(count, found.size()))) {
                JsonObject place = p.deepCopy();
                place.remove("weather");
                results.add(place);
            }
            body.add("results", results);
        }
        // A fixed figure, whereas Open-Meteo reports how long it actually took to build the reply.
        body.addProperty("generationtime_ms", 0.2);
        return Reply.json(200, body);
    }

    /**
     * /v1/forecast?latitude=&longitude=: the weather of the nearest place in the table, with either current_weather=true (the
     * old form) or current=<variables>; timezone=auto takes the place's zone, another name that zone, none GMT.
     */
    static Reply forecast(Request r) {
        if (!r.path().equals("/v1/forecast")) return Reply.status(404);
        double lat = Double.parseDouble(r.query().get("latitude")), lon = Double.parseDouble(r.query().get("longitude"));
        JsonObject place = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : DATA.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double dy = p.get("latitude").getAsDouble() - lat, dx = (p.get("longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; place = p; }
        }
        String tz = r.query().getOrDefault("timezone", "GMT");
        ZoneId zone = ZoneId.of(tz.equals("auto") ? place.get("timezone").getAsString() : tz);
        ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
        now = now.minusMinutes(now.getMinute() % 15);
        JsonObject w = place.getAsJsonObject("weather"), body = new JsonObject(), current = new JsonObject();
        // Echoes the requested coordinates, whereas Open-Meteo returns those of the grid cell it
        // used.
        body.addProperty("latitude", lat);
        body.addProperty("longitude", lon);
        body.addProperty("generationtime_ms", 0.1);
        body.addProperty("utc_offset_seconds", now.getOffset().getTotalSeconds());
        body.addProperty("timezone", zone.getId());
        current.addProperty("time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")));
        current.addProperty("interval", 900);
        int day = day(lat, lon, now) ? 1 : 0;
        if ("true".equals(r.query().get("current_weather"))) {
            current.add("temperature", w.get("temperature"));
            current.add("windspeed", w.get("windspeed"));
            current.add("winddirection", w.get("winddirection"));
            current.addProperty("is_day", day);
            current.add("weathercode", w.get("weather_code"));
            body.add("current_weather", current);
        }
        if (r.query().containsKey("current")) {
            for (String variable : r.query().get("current").split(",")) switch (variable) {
                case "temperature_2m" -> current.add(variable, w.get("temperature"));
                case "is_day" -> current.addProperty(variable, day);
                case "weather_code" -> current.add(variable, w.get("weather_code"));
                case "wind_speed_10m" -> current.add(variable, w.get("windspeed"));
                case "wind_direction_10m" -> current.add(variable, w.get("winddirection"));
                default -> {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", true);
                    error.addProperty("reason", "Cannot initialize WeatherVariable from invalid String value " + variable);
                    return Reply.json(400, error);
                }
            }
            body.add("current", current);
        }
        return Reply.json(200, body);
    }

    /** Whether the sun is up: the day's half-length from the sun's declination and the latitude, around the solar noon of the longitude. */
    static boolean day(double lat, double lon, ZonedDateTime time) {
        ZonedDateTime utc = time.withZoneSameInstant(ZoneId.of("UTC"));
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + utc.getDayOfYear()) / 365.0);
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
        double hours = utc.getHour() + utc.getMinute() / 60.0, fromNoon = Math.abs(((hours - (12 - lon / 15)) % 24 + 36) % 24 - 12);
        return fromNoon < halfDay;
    }
}
