/*
 * Checks that pressing the first food's button on an AscyScreen takes one unit of food 0 from the
 * live Ascy state and that a fresh AscyState read from the config directory shows the same count.
 */
package de.dranetor.modern.ascy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.AscyScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

class AscyCareTest {
    @Test
    void feedingAscyFromTheScreenUsesOneFoodAndIsStored() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // Read first so the check is a delta, since earlier tests may already have changed the
        // stock.
        int before = client.ascy().state.food(0);
        mc.method_1507(new AscyScreen(client, null));
        try {
            // The button is found by a label starting with the first food name followed by " ·",
            // and orElseThrow fails the test if no label matches.
            mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_25369().getString().startsWith(AscyState.FOOD_NAMES[0] + " ·")).findFirst().orElseThrow()
                    .method_25306(new class_11908(257, 0, 0));
            assertEquals(before - 1, client.ascy().state.food(0));
            // A new AscyState built from the config directory shows that the decrement was written
            // to disk.
            assertEquals(before - 1, new AscyState(FabricLoader.getInstance().getConfigDir().resolve("ascend-1.21.11")).food(0));
        } finally {
            // This runs in finally, so later tests start from the same point even when an
            // assertion fails.
            mc.method_1507(null);
        }
    }
}
