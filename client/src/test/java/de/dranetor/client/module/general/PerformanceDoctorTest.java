/*
 * Runs the perfdoktor module's performance check from start to end. A button starts a measurement,
 * and ticks drive it to its end. A fixed sample of slow frame rates then produces suggestions, and
 * buttons apply all of them and undo them again. result() and press() reach the module's
 * InfoSetting and ButtonSetting by id through Console.setting.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;
import org.junit.jupiter.api.Test;

class PerformanceDoctorTest {
    private static List<String> result(Module m) {
        return ((InfoSetting) (Object) Console.setting(m, "result")).lines();
    }

    private static void press(Module m, String id) {
        ((ButtonSetting) (Object) Console.setting(m, id)).press();
    }

    @Test
    void measuresFifteenSecondsThenAppliesItsSuggestionsAndUndoesThem() {
        Minecraft mc = TestGame.get();
        GameSettings s = mc.field_71474_y;
        Module m = Console.module("perfdoktor");
        press(m, "check");
        // After 299 ticks the measurement is still running and its first line still names 15. The
        // 300th tick ends it, and the first line turns into the result with the average FPS after
        // Ø.
        Console.run("tick 299");
        assertTrue(result(m).get(0).contains("15"), result(m).toString());
        Console.run("tick");
        assertTrue(result(m).get(0).matches("§.. §f\\S+ §8\\(Ø \\d+ FPS\\)"), result(m).get(0));
        // These three settings get values that the slow sample must change: after applyAll, 16
        // becomes 10, true becomes false and 0 becomes 2.
        s.field_151451_c = 16;
        s.field_74347_j = true;
        s.field_74362_aa = 0;
        // the measurement of a slow PC: 40 to 50 frames per second
        PerformanceDoctor.debugFinish(new int[] {40, 45, 50});
        assertTrue(result(m).stream().anyMatch(l -> l.startsWith("§7• ") && l.contains("16 → 10")), result(m).toString());
        press(m, "applyAll");
        assertEquals(10, s.field_151451_c);
        assertFalse(s.field_74347_j);
        assertEquals(2, s.field_74362_aa);
        // undo must restore all three original values and leave BACKUP empty.
        press(m, "undo");
        assertEquals(16, s.field_151451_c);
        assertTrue(s.field_74347_j);
        assertEquals(0, s.field_74362_aa);
        assertEquals("", PerformanceDoctor.BACKUP.get());
    }
}
