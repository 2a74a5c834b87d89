/*
 * Drives GagState with explicit millisecond times and no clock. Three sun clicks within one second
 * trigger the sun, whose sunset value is 1 at 4 s and 0 at 10 s after the trigger. The coffee gag
 * fires once a menu has stayed open for COFFEE_MS without a close, and only once per opening.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GagStateTest {
    @Test
    void sunSetsAfterThreeQuickClicksAndCoffeeRunsOutOncePerOpenMenu() {
        GagState g = new GagState();
        // Clicks at 0, 500 and 1000 ms: only the third returns true, and sunAt then holds 1000.
        assertFalse(g.sunClick(0));
        assertFalse(g.sunClick(500));
        assertTrue(g.sunClick(1000));
        assertEquals(1f, GagState.sunset(g.sunAt, 1000 + 4000), 1e-6);
        assertEquals(0f, GagState.sunset(g.sunAt, 1000 + 10_000), 1e-6);
        g.open(0);
        // One millisecond short of COFFEE_MS after opening, so nothing fires yet.
        assertFalse(g.coffee(true, GagState.COFFEE_MS - 1));
        // Closing the menu starts the unbroken time over.
        g.close();
        g.open(GagState.COFFEE_MS);
        assertFalse(g.coffee(true, GagState.COFFEE_MS + 1000));
        // Opened at COFFEE_MS, it fires a full COFFEE_MS later at 2 × COFFEE_MS; at 3 × it stays
        // false because it already fired during this opening.
        assertTrue(g.coffee(true, 2 * GagState.COFFEE_MS));
        assertFalse(g.coffee(true, 3 * GagState.COFFEE_MS));
        assertTrue(g.coffeeAtTriggered());
    }
}
