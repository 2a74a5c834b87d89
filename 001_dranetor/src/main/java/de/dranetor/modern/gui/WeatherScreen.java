/*
 * Lets the user turn real weather on, search for a city by name, pick one of the results or delete
 * the stored city. Search runs asynchronously and answers through a callback. The search counter
 * is bumped on typing, toggling, deleting and closing, so a late answer is dropped unless its
 * request number is still current and this screen is still shown. Accepted results go into cities
 * and become buttons on the next rebuild.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyModule;
import de.dranetor.modern.ascy.AscyWeather;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class WeatherScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private String query = "";
    private String status = "";
    private List<AscyWeather.City> cities = List.of();
    // request counter; bumping it discards pending search results
    private long search;

    public WeatherScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Ascy-Wetter"));
        this.client = client;
        this.back = back;
    }

    private AscendButton button(int y, String text, Runnable action) {
        return method_37063(new AscendButton(18, y, field_22789 - 36, 20,
            class_2561.method_43470(text), b -> action.run()));
    }

    @Override protected void method_25426() {
        AscyModule ascy = client.ascy();
        // Toggling invalidates any pending search and clears shown results.
        button(48, ascy.weatherOn.on() ? "Echtes Wetter: An" : "Echtes Wetter einschalten", () -> {
            ascy.weatherOn.set(!ascy.weatherOn.on());
            search++;
            cities = List.of();
            method_41843();
        });
        class_342 field = method_37063(new class_342(field_22793, 18, 74,
            Math.max(100, field_22789 - 132), 20, class_2561.method_43470("Stadt")));
        field.method_1880(100);
        field.method_1852(query);
        field.method_47404(class_2561.method_43470("Stadt suchen"));
        field.method_1863(value -> { query = value; search++; });
        method_37063(new AscendButton(field_22789 - 108, 74, 90, 20, class_2561.method_43470("Suchen"), b -> {
            // The request number is taken before calling search, so a later edit makes this answer
            // stale.
            long request = ++search;
            status = "Suche l\u00e4uft";
            ascy.weather.search(query, ascy.weatherOn::on, found -> {
                if (field_22787.field_1755 == this && request == search) {
                    cities = found;
                    status = found.isEmpty() ? "Keine Orte gefunden" : "Ort ausw\u00e4hlen";
                    method_41843();
                }
            });
        })).field_22763 = ascy.weatherOn.on();
        // Up to six result rows of 23 px that fit above the bottom buttons; a height of 300 gives
        // 137 / 23 = 5.
        int capacity = Math.max(0, Math.min(6, (field_22790 - 163) / 23));
        for (int i = 0; i < Math.min(capacity, cities.size()); i++) {
            AscyWeather.City city = cities.get(i);
            button(100 + i * 23, city.label(), () -> {
                // Saving a city clears the result list; a failure keeps it and reports the error.
                try { ascy.weather.city(city); status = "Ort gespeichert"; cities = List.of(); }
                catch (Exception failure) { status = "Ort nicht gespeichert"; }
                method_41843();
            });
        }
        button(field_22790 - 58, "Gespeicherten Ort l\u00f6schen", () -> {
            // Passing null deletes the stored city; pending results are invalidated as well.
            try { ascy.weather.city(null); cities = List.of(); search++; status = "Ort gel\u00f6scht"; }
            catch (Exception failure) { status = "Ort nicht gespeichert"; }
            method_41843();
        });
        button(field_22790 - 32, "Fertig", this::method_25419);
    }

    @Override public void method_25394(class_332 g, int x, int y, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_51433(field_22793, "Ascy-Wetter \u00b7 Open-Meteo", 18, 16, MenuTheme.TEXT, false);
        g.method_51433(field_22793, field_22793.method_27523(
            "Nur deine gew\u00e4hlte Stadt; keine GPS-/IP-Ortung. Abfrage alle 30 Minuten im Men\u00fc.",
            field_22789 - 36), 18, 30, MenuTheme.DESC, false);
        // The line above the bottom buttons shows the status, or the stored city when there is
        // none.
        String current = client.ascy().weather.city() == null
            ? "Kein Ort gespeichert" : client.ascy().weather.city().label();
        g.method_51433(field_22793, field_22793.method_27523(
            status.isEmpty() ? current : status, field_22789 - 36),
            18, field_22790 - 73, MenuTheme.acc, false);
        super.method_25394(g, x, y, delta);
    }

    /**
     * Closing invalidates a pending search so its callback does not rebuild this screen.
     */
    @Override public void method_25419() { search++; field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
