/*
 * Picks a hat style through the hats slot and expects the hats module to switch on and the choice
 * to stick. It saves the state as an outfit, clears the slot, and expects applying the outfit to
 * bring the style back. Cleanup deletes the outfit and clears the slot, and the outfit name must
 * then be gone from the list.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import org.junit.jupiter.api.Test;

class WardrobeTest {
    @Test
    void choosingAStyleWearsItAndAnOutfitBringsItBack() {
        TestGame.get();
        // orElseThrow fails the test at once if no slot belongs to the hats module.
        Wardrobe.Slot hats = Wardrobe.slots().stream().filter(s -> s.moduleId.equals("hats")).findFirst().orElseThrow();
        int topHat = java.util.Arrays.asList(hats.options()).indexOf("Zylinder");
        try {
            hats.select(topHat);
            assertTrue(ModuleManager.byId("hats").isEnabled());
            assertEquals(topHat, hats.selected());
            // saveOutfit returns the name it stored under, which here must be the given name
            // unchanged.
            assertEquals("Garderobe-Test", Wardrobe.saveOutfit("Garderobe-Test"));
            // -1 clears the slot, which must also switch the hats module off.
            hats.select(-1);
            assertFalse(ModuleManager.byId("hats").isEnabled());
            Wardrobe.applyOutfit("Garderobe-Test");
            assertEquals(topHat, hats.selected());
        } finally {
            Wardrobe.deleteOutfit("Garderobe-Test");
            hats.select(-1);
        }
        // Checked after the finally block, so it confirms that deleteOutfit removed the name.
        assertFalse(Wardrobe.outfitNames().contains("Garderobe-Test"));
    }
}
