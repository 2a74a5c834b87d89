/*
 * Checks that the timer's text HUD renders only while a countdown runs. The command is called
 * directly with stop, then with a minute count and a label, then with stop again.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimerTest {
    @Test
    void hudShowsRunningTimerOnly() {
        TestGame.get();
        Timer timer = (Timer) ModuleManager.byId("timer");
        timer.setEnabled(true);
        TextHud hud = (TextHud) timer.hudElements().get(0);
        Timer.Command command = new Timer.Command();
        // Stops any timer left from earlier, so the first check starts with nothing running.
        command.func_71515_b(null, new String[]{"stop"});
        assertFalse(hud.shouldRender());
        command.func_71515_b(null, new String[]{"5", "Tee"});
        assertTrue(hud.shouldRender());
        List<String> lines = hud.lines(false);
        assertEquals(1, lines.size());
        // Both 4:59 and 5:00 are accepted because the clock may tick over between starting and
        // reading; the 5 given to the command is minutes.
        assertTrue(lines.get(0).matches("§e⏱ §f(4:59|5:00) §7Tee"), lines.get(0));
        command.func_71515_b(null, new String[]{"stop"});
        assertFalse(hud.shouldRender());
    }
}
