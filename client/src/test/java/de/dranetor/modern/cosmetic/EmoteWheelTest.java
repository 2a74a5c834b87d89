/*
 * Picks the third emote on the EmoteWheelScreen by its label and checks the round trip. The wheel
 * closes, clip 2 plays while method_31044 reports field_26665, and stopPlayback clears the
 * snapshot and brings back field_26664.
 */
package de.dranetor.modern.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.EmoteWheelScreen;

import net.minecraft.class_11908;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_5498;

import org.junit.jupiter.api.Test;

class EmoteWheelTest {
    @Test
    void anEmoteChosenOnTheWheelPlaysInThirdPersonUntilStopped() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            mc.method_41735().method_41895("emotes", (class_1940) null, null, null, null);
            // Setting field_26664 first makes the change to field_26665 and back observable.
            mc.field_1690.method_31043(class_5498.field_26664);
            mc.method_1507(new EmoteWheelScreen(client, null));
            // Emotes.NAMES[2] ties the pressed button to the clip index 2 checked below.
            mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_25369().getString().equals(Emotes.NAMES[2])).findFirst().orElseThrow()
                    .method_25306(new class_11908(257, 0, 0));
            // Once an emote is chosen, no screen is left open.
            assertNull(mc.field_1755);
            assertEquals(2, client.emotes().snapshot(false).clip());
            assertEquals(class_5498.field_26665, mc.field_1690.method_31044());
            client.emotes().stopPlayback();
            assertNull(client.emotes().snapshot(false));
            assertEquals(class_5498.field_26664, mc.field_1690.method_31044());
        } finally {
            // This runs in finally, so the state set up before the wheel is undone even if an
            // assertion fails.
            mc.method_18096(null, false, true);
        }
    }
}
