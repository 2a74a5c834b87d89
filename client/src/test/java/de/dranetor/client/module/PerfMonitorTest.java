/*
 * Draws two frames with the clock HUD element on and the dock off, then reads the perfmonitor
 * costs lines. The first line gives FPS and RAM use, and one line must give the clock's cost in
 * microseconds. The settings are put back before reading, because the costs come from the frames
 * already drawn.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.InfoSetting;

import org.junit.jupiter.api.Test;

class PerfMonitorTest {
    @Test
    void listsWhatEachDrawnHudElementCostsPerFrame() {
        Module clock = Console.module("clock");
        clock.setEnabled(true);
        ClientModule.HUD_DOCK.set(false);
        try {
            Console.run("render", "render");
        } finally {
            ClientModule.HUD_DOCK.reset();
            clock.setEnabled(false);
        }
        List<String> lines = ((InfoSetting) (Object) Console.setting(Console.module("perfmonitor"), "costs")).lines();
        assertTrue(lines.get(0).matches("§7FPS §f\\d+ §7· RAM §f\\d+/\\d+ MB"), lines.get(0));
        assertTrue(lines.stream().anyMatch(s -> s.matches("§.\\s*\\d+ µs §fclock")), lines.toString());
    }
}
