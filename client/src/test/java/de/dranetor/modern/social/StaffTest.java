/*
 * Runs the staff flow from start to finish against a local server from TestClient.server. The
 * server's handler records each request body under its path, with any query cut off. It answers
 * the heartbeat with role mod, the warning with a count and the report with ok. Enabling friends
 * starts the heartbeat, and the staff menu is opened only once the staff access reports role mod.
 * After that, buttons are pressed by label, text goes in through type, and each step waits for its
 * request to arrive and busy to clear. The finally block switches friends off and calls
 * method_1507(null), so later tests start from the same state.
 */
package de.dranetor.modern.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

/** The staff menu and the tester report, open to the role that the friends heartbeat confirms. */
class StaffTest {
    /**
     * Fills the class_342 children of field_1755 in the order method_25396 lists them, so
     * values[i] goes to the i-th field. On the warn form that makes "Griefer" the target and "Spam
     * im Chat" the text. More values than fields throws IndexOutOfBoundsException.
     */
    private static void type(String... values) {
        List<class_342> fields = class_310.method_1551().field_1755.method_25396().stream().filter(class_342.class::isInstance)
            .map(class_342.class::cast).toList();
        for (int i = 0; i < values.length; i++) fields.get(i).method_1852(values[i]);
    }

    @Test
    void aModeratorWarnsAPlayerAndSendsATesterReport() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        Map<String, String> sent = new ConcurrentHashMap<>();
        try (var server = TestClient.server((path, body) -> {
            // The query is cut off so that the map key and the switch agree, e.g. /api/beat?x=1 is
            // stored as /api/beat. A later request to the same path overwrites the earlier body.
            sent.put(path.replaceAll("\\?.*", ""), body);
            return switch (path.replaceAll("\\?.*", "")) {
                case "/api/beat" -> "{\"ok\":true,\"friends\":[],\"role\":\"mod\"}";
                case "/api/staff/warn" -> "{\"ok\":true,\"name\":\"Griefer\",\"count\":2}";
                case "/api/report" -> "{\"ok\":true}";
                default -> null;
            };
        })) {
            client.friends().enabled.set(true);
            // Fails here if the heartbeat reply never sets the role, rather than at a later button
            // press.
            assertTrue(TestClient.tickUntil(() -> client.staff().access().role().equals("mod")));
            client.openStaff();
            TestClient.press("Spieler verwarnen");
            type("Griefer", "Spam im Chat");
            TestClient.press("Änderung prüfen");
            TestClient.press("Änderung absenden");
            // Waits for both conditions: the request has reached the handler and the client is no
            // longer busy, so the body read below is final.
            assertTrue(TestClient.tickUntil(() -> sent.containsKey("/api/staff/warn") && !client.staff().busy()));
            assertTrue(sent.get("/api/staff/warn").contains("\"target\":\"Griefer\""));
            assertTrue(sent.get("/api/staff/warn").contains("\"text\":\"Spam im Chat\""));

            TestClient.press("Zur Staff-Übersicht");
            TestClient.press("Tester-Meldung");
            type("Das Menü flackert");
            TestClient.press("Vorschau öffnen");
            TestClient.press("Bericht senden");
            assertTrue(TestClient.tickUntil(() -> sent.containsKey("/api/report") && !client.staff().busy()));
            // The report body must match exactly: the [TESTER] prefix, the friendly version of the
            // bwclient container, the Minecraft version, a blank line and then the typed text. For
            // example, a version of 1.0 gives "[TESTER] Ascend 1.0 · Minecraft 1.21.11\n\nDas Menü
            // flackert".
            assertEquals("[TESTER] Ascend " + net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("bwclient").orElseThrow()
                .getMetadata().getVersion().getFriendlyString() + " · Minecraft 1.21.11\n\nDas Menü flackert", sent.get("/api/report"));
            // Once the report is out, this requires a class_4185 labelled "Bericht senden" whose
            // field_22763 is false.
            assertTrue(mc.field_1755.method_25396().stream().anyMatch(b -> b instanceof class_4185 button
                && button.method_25369().getString().equals("Bericht senden") && !button.field_22763));
        } finally {
            client.friends().enabled.set(false);
            mc.method_1507(null);
        }
    }
}
