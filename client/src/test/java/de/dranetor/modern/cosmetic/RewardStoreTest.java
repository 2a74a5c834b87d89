/*
 * Checks unlocks driven by reported counters. "aufsteiger" stays locked at ranked_tier 3 and
 * unlocks at 4. The "win100" cape can only be equipped after 100 wins, then shows up among the
 * wardrobe models and loads with 8 cape frames.
 */
package de.dranetor.modern.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

import org.junit.jupiter.api.Test;

class RewardStoreTest {
    @Test
    void theAscendantThemeUnlocksFromTheDiamondTierOn() throws Exception {
        RewardStore rewards = TestClient.get().rewards();
        rewards.report("ranked_tier", 3);
        assertFalse(rewards.unlocked("aufsteiger"));
        rewards.report("ranked_tier", 4);
        assertTrue(rewards.unlocked("aufsteiger"));
    }

    @Test
    void theUnlockedCapeRewardIsWornWithItsModelAndFrames() throws Exception {
        AscendClient client = TestClient.get();
        // Equipping before the unlock must fail, which needs the wins count below 100 at this
        // point.
        assertFalse(client.rewards().equip("cape", "win100"));
        client.rewards().report("wins", 100);
        assertTrue(client.rewards().equip("cape", "win100"));
        client.wardrobe().enable("capes", true);
        assertEquals("win100", client.rewards().active("cape"));
        // The reward cape's model path, which the wardrobe appearance must list and CosmeticLayer
        // must load.
        String model = "studio/Client-Cape-Reward-win100-cape";
        assertTrue(client.wardrobe().appearance().models().stream().anyMatch(m -> m.model().equals(model)));
        CosmeticLayer.clear();
        // The empty class_11659 receives the queued work without drawing, so only the loading
        // counters are checked.
        CosmeticLayer.renderAttached(model, new class_4587(), new class_11659() {}, new class_10055(), 0, -1);
        assertEquals(0, CosmeticLayer.failures());
        // This reward cape loads 8 frames, while the role cape in CosmeticLayerTest loads 1.
        assertEquals(8, CosmeticLayer.loadedCapeFrames());
        CosmeticLayer.clear();
    }
}
