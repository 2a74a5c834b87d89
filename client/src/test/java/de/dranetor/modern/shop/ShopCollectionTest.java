/*
 * Creates a world and answers the shop client's request from a test server. It checks that the
 * confirmed items are worn and that the club item drops out once the club time runs out. The
 * selection is cleared and the world left in finally.
 */
package de.dranetor.modern.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.util.List;

import net.minecraft.class_1940;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class ShopCollectionTest {
    @Test
    void theConfirmedCollectionIsWornAndClubItemsEndWithTheClub() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        mc.method_41735().method_41895("shop", (class_1940) null, null, null, null);
        // The shop server confirms a bought pair of wings and, for 1.5 s of club time, a hat.
        try (var server = TestClient.server((path, body) -> {
            // The handler returns null for every other path.
            if (!path.equals("/api/shop/client")) return null;
            long now = System.currentTimeMillis();
            // The reply echoes the uuid sent in the request body, keeps the confirmation valid for
            // 60 s and ends the club 1.5 s from now. One item is permanent and one is not.
            return "{\"ok\":true,\"protocol\":1,\"uuid\":\"" + JsonParser.parseString(body).getAsJsonObject().get("uuid").getAsString()
                + "\",\"serverTime\":" + now + ",\"validUntil\":" + (now + 60_000) + ",\"clubActive\":true,\"clubUntil\":" + (now + 1_500)
                + ",\"items\":[{\"id\":\"orbit-wings\",\"permanent\":true},{\"id\":\"arrow-crown\",\"permanent\":false}]}";
        })) {
            assertTrue(TestClient.tickUntil(() -> client.shop().status().equals("Sammlung bestätigt · Club aktiv")), client.shop().status());
            client.openShop();
            TestClient.press("Orbit-Flügel");
            TestClient.press("Pfeilkrone");
            // Both pressed items are active while the club runs.
            assertEquals(List.of("orbit-wings", "arrow-crown"), client.shop().active());
            assertTrue(client.wardrobe().appearance().models().stream().anyMatch(m -> m.model().endsWith("Atelier-Shop-Pfeilkrone")));
            // Sleeping 1.6 s passes the 1.5 s club end.
            Thread.sleep(1_600);
            // Only the permanent item stays, and the status loses its club part.
            assertEquals(List.of("orbit-wings"), client.shop().active());
            assertEquals("Sammlung bestätigt", client.shop().status());
        } finally {
            client.shop().clearSelection();
            mc.method_18096(null, false, true);
        }
    }
}
