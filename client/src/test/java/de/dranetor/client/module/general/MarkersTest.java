/*
 * Exercises the markers module end to end in German. A death at a known position must save a
 * "Letzter Tod" waypoint, which the world render labels with a distance. A chat line with
 * coordinates must get a clickable button that opens the waypoint editor. The death comes from
 * calling func_70606_j with 0 for one tick and then with 20. The screen, the death setting, the
 * module and the language are reset in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.WaypointEditScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import org.junit.jupiter.api.Test;

class MarkersTest {
    @Test
    void deathPointIsSavedAndChatCoordinatesOfferAWaypoint() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("markers").setEnabled(true);
        Markers.DEATH.set(true);
        try {
            ConsoleRun.run("join localhost", "tick");
            // The x of 12.5 set here is the value the saved point must carry.
            mc.field_71439_g.func_70080_a(12.5, 70, -3.5, 0, 0);
            mc.field_71439_g.func_70606_j(0.0F);
            // One tick at 0 is enough for the death to be seen; the value is put back right after
            // so the rest of the test runs with a living player.
            ConsoleRun.run("tick");
            mc.field_71439_g.func_70606_j(20.0F);
            List<WaypointStore.Point> points = Markers.points();
            assertEquals(1, points.size());
            assertEquals("Letzter Tod", points.get(0).name);
            assertEquals(12.5, points.get(0).x);
            // The world pass draws the waypoint's label with its distance.
            List<String> drawn;
            try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
                drawn = ConsoleRun.run("render");
            }
            // Any whole-number distance is accepted, for example "Letzter Tod · 58m".
            assertTrue(drawn.stream().anyMatch(line -> line.matches(".*: Letzter Tod · \\d+m")), String.join("\n", drawn));
            // Coordinates in the chat get a button that opens the waypoint editor with them.
            assertEquals(List.of("Alex: base at 100, 64, -200 [Ziel merken]"), ConsoleRun.run("receive Alex: base at 100, 64, -200"));
            mc.func_147108_a(new GuiChat());
            // The click needs a chat screen open, and the tick that follows lets the click open
            // the editor before the check.
            ConsoleRun.clickOn("[Ziel merken]");
            ConsoleRun.run("tick");
            assertTrue(mc.field_71462_r instanceof WaypointEditScreen, String.valueOf(mc.field_71462_r));
        } finally {
            mc.func_147108_a(null);
            Markers.DEATH.set(false);
            ModuleManager.byId("markers").setEnabled(false);
            Lang.force(null);
        }
    }
}
