/*
 * Checks the grid helpers: a world coordinate maps to a pixel index, the upper bound of the grid
 * lies outside it, and light levels fall into legend bands.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class WorldGridTest {
    @Test
    void mapPixelsMatchTheScanAndLightFallsIntoLegendBands() {
        // The map scan puts index 2 of a 64 grid around x 100 at block 70.
        assertEquals(2, WorldGrid.pixel(70.9, 100, 64));
        // Consistent with a grid starting at centre minus half the size: -32 around 0 is index 0,
        // and around 100 the grid starts at 68, so 70.9 gives 70 - 68 = 2.
        assertEquals(0, WorldGrid.pixel(-32.0, 0, 64));
        // Index 64 falls outside a 64-wide grid, whose indexes run from 0 to 63.
        assertFalse(WorldGrid.inside(64, 0, 64));
        // Bands change at 8 and 12: level 7 is band 0, 8 is band 1 and 12 is band 2.
        assertEquals(0, WorldGrid.lightBand(7));
        assertEquals(1, WorldGrid.lightBand(8));
        assertEquals(2, WorldGrid.lightBand(12));
    }
}
