/*
 * Checks ServerTps: 20 ticks per second gives 20.0, and after world time runs backwards, 10 ticks
 * in one second give 10.0.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerTpsTest {
    @Test
    void ticksOverTimeAndNewWorld() {
        long s = 1_000_000_000L;
        ServerTps.onTime(1000, 0);
        ServerTps.onTime(1020, s);
        ServerTps.onTime(1040, 2 * s);
        assertEquals(20.0, ServerTps.tps(), 1e-9);
        // Time running backwards is a new world: only the following intervals count.
        ServerTps.onTime(5, 3 * s);
        ServerTps.onTime(15, 4 * s);
        assertEquals(10.0, ServerTps.tps(), 1e-9);
    }
}
