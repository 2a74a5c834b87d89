/*
 * Reads HUD lines of the clock and speed modules through shown(), which enables the module and
 * turns HUD_DOCK off for one read, then restores both. The clock must show a time in the default
 * format, and after a switch to the 12-hour format it must show AM or PM plus a second line with
 * the date. For speed, the player's previous position is set 0.25 blocks behind on x. The display
 * is then read in blocks per second and in km/h, and the position is put back afterwards.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.entity.EntityPlayerSP;
import org.junit.jupiter.api.Test;

class ClockAndSpeedTest {
    /**
     * was is restored in finally, so a module that was already enabled stays enabled after
     * repeated reads.
     */
    private static List<String> shown(Module m) {
        boolean was = m.isEnabled();
        m.setEnabled(true);
        ClientModule.HUD_DOCK.set(false);
        try {
            return Console.hud(m);
        } finally {
            ClientModule.HUD_DOCK.reset();
            m.setEnabled(was);
        }
    }

    @Test
    void clockShowsTheTimeInTheChosenFormatAndTheDate() {
        Module m = Console.module("clock");
        assertTrue(shown(m).get(0).matches("Uhr \\d\\d:\\d\\d"), shown(m).toString());
        Console.setting(m, "format").set("2:05 PM");
        Console.setting(m, "date").set(true);
        try {
            List<String> lines = shown(m);
            assertTrue(lines.get(0).matches("Uhr \\d{1,2}:\\d\\d [AP]M"), lines.toString());
            assertTrue(lines.get(1).matches("Datum \\S+, \\d\\d\\.\\d\\d\\."), lines.toString());
        } finally {
            Console.setting(m, "format").reset();
            Console.setting(m, "date").reset();
        }
    }

    @Test
    void speedShowsBlocksPerSecondOrKilometresPerHour() {
        EntityPlayerSP p = TestGame.get().field_71439_g;
        Module m = Console.module("speed");
        double x = p.field_70165_t;
        // The previous x is 0.25 behind and the previous z equals the current z, so each tick
        // moves 0.25 blocks. At 20 ticks per second that is 0.25 × 20 = 5.00 b/s, and 5 × 3.6 =
        // 18.00 km/h.
        p.field_70142_S = x - 0.25;
        p.field_70136_U = p.field_70161_v;
        List<String> lines = List.of();
        // Eighty reads give the shown speed time to settle on the steady movement before the
        // comparison. The same loop in finally lets it settle back after x is restored.
        for (int i = 0; i < 80; i++) lines = shown(m);
        // The decimal comma matches the German labels of the lines.
        assertEquals(List.of("Tempo 5,00 b/s"), lines);
        Console.setting(m, "unit").set("km/h");
        try {
            assertEquals(List.of("Tempo 18,00 km/h"), shown(m));
        } finally {
            Console.setting(m, "unit").reset();
            p.field_70142_S = x;
            for (int i = 0; i < 80; i++) shown(m);
        }
    }
}
