/*
 * Runs the Ascy weather lookup end to end against WebServices. It searches for "berl", picks the
 * first city, then reads its current conditions and status line, with tickUntil pumping client
 * ticks until each asynchronous answer appears.
 */
package de.dranetor.modern.ascy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import de.dranetor.modern.TestClient;

import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import webservices.WebServices;

/** Ascy's real weather: a searched city and its current weather from the replacement of Open-Meteo. */
class AscyWeatherServiceTest {
    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 seconds, ticking between polls. If the
     * value never appears it returns null, and the caller fails on getFirst or an assertion.
     */
    private static <T> T tickUntil(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400 && value.get() == null; i++) {
            Thread.sleep(25);
            class_310.method_1551().tick();
        }
        return value.get();
    }

    @Test
    void theWeatherOfASearchedCity() throws Exception {
        WebServices.ensure();
        AscyModule ascy = TestClient.get().ascy();
        ascy.weatherOn.set(true);
        CompletableFuture<List<AscyWeather.City>> found = new CompletableFuture<>();
        // The search completes this future, so tickUntil can wait on getNow(null).
        ascy.weather.search("berl", ascy.weatherOn::on, found::complete);
        AscyWeather.City berlin = tickUntil(() -> found.getNow(null)).getFirst();
        assertEquals("Berlin, Deutschland", berlin.label());
        ascy.weather.city(berlin);
        ascy.weather.menuTick(true, true);
        AscyWeather.Conditions now = tickUntil(() -> ascy.weather.conditions(true));
        // code 61 (rain) is category 4
        assertEquals(4, now.category());
        assertEquals(4.2, now.temperature());
        // The 4.2 degrees must appear in the status line as "4 °C".
        assertEquals("Wetter: 4 °C", ascy.weather.status());
    }
}
