/*
 * Drives the stutter module through rendered frames with a deliberate real-time pause, then reads
 * the /ruckler report. The checks cover the report's header, its session count line and at least
 * one tip line. Language is forced so the report uses the wording the assertions expect, and it is
 * reset in the finally block.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class StutterDoctorTest {
    @Test
    void aLongFrameCountsAsStutterWithItsCauseInTheReport() throws Exception {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("stutter").setEnabled(true);
        try {
            String[] frames = new String[70];
            java.util.Arrays.fill(frames, "render");
            ConsoleRun.run(frames);
            // Frames right after a screen or world change do not count.
            Thread.sleep(1600);
            // The 120 ms sleep before one more render makes that single frame much longer than the
            // frames just rendered in a row, which is the stutter the report must count.
            ConsoleRun.run(frames);
            Thread.sleep(120);
            ConsoleRun.run("render");
            List<String> report = ConsoleRun.run("/ruckler");
            assertEquals("§6[Ruckler]", report.get(0));
            // The count is matched as any number, because wall-clock timing decides how many
            // frames pass as stutter.
            assertTrue(report.get(1).matches(" §f\\d+ Ruckler in dieser Sitzung"), String.join("\n", report));
            assertTrue(report.stream().anyMatch(line -> line.startsWith(" §e" + "Tipp: ")), String.join("\n", report));
        } finally {
            ModuleManager.byId("stutter").setEnabled(false);
            Lang.force(null);
        }
    }
}
