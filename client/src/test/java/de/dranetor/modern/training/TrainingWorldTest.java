/*
 * Drives the training worlds through ClientStart.line. A /train line opens a drill, and lines such
 * as entity, hold, use, tick and click steer the player. The tests then check the run's status and
 * its saved result. line swaps class_332.printer for a list, so a test can see what frames drew
 * while its lines ran, and restores the old printer even on failure. open starts a drill and waits
 * until it runs. leave runs after every test so that the next one starts outside a training world.
 */
package de.dranetor.modern.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrainingWorldTest {
    private final AscendClient client = TestClient.get();
    private final class_310 mc = class_310.method_1551();

    /** Console lines of the start; returns the text the frames among them drew. */
    private static List<String> line(String... lines) {
        List<String> drawn = new ArrayList<>();
        // The old printer is kept and put back in finally, so drawing after this call goes where
        // it went before.
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try {
            // Each line's own output goes to a null stream, so only text drawn by frames is
            // collected.
            for (String line : lines) ClientStart.line(line, new PrintStream(PrintStream.nullOutputStream()));
        } finally {
            class_332.printer = printer;
        }
        return drawn;
    }

    /** The drill's training world opens from the console and its run starts. */
    private void open(String drill) throws InterruptedException {
        // Two lines: the /train command for the drill, then a click on Trainingswelt.
        line("/train " + drill, "click Trainingswelt");
        assertTrue(TestClient.tickUntil(() -> client.training().running()), client.training().status());
    }

    @AfterEach
    void leave() {
        // leave is called only while field_1687 is set. After the sparring test, which has already
        // left and asserted field_1687 null, it is skipped.
        if (mc.field_1687 != null) client.training().leave();
        mc.tick(); // the module lets go of the left world
    }

    @Test
    void theTrainingWorldRunsADrillWhoseBotFightsAndItsResultIsCounted() throws Exception {
        // Starts the same way as open, but through ClientCommandManager.execute and
        // TestClient.press instead of console lines.
        ClientCommandManager.execute("/train sparring");
        TestClient.press("Trainingswelt");
        // The integrated server adopts the world on its first tick, builds the arena and spawns the bot on the client.
        assertTrue(TestClient.tickUntil(() -> client.training().running()), client.training().status());
        // The server returned by method_1576 must be the one the training module owns.
        assertTrue(mc.method_1576() != null && client.training().owns(mc.method_1576()));
        assertTrue(mc.field_1687.method_18456().stream().anyMatch(p -> p != mc.field_1724 && p.method_5477().getString().equals("Trainingspartner")));
        // Once the bot walks into the crosshair, a click hits it on the server.
        assertTrue(TestClient.tickUntil(() -> mc.field_1765 instanceof class_3966));
        // A single click, so the result below must count exactly one hit.
        line("click");
        // The bot walks up to the player, who stands still, and hits until the player's lethal hit ends the run as lost.
        assertTrue(TestClient.tickUntil(() -> !client.training().running()), client.training().status());
        mc.tick(); // the result is saved on the client's thread
        // getFirst takes the result this run saved for the owner. It must be a lost SPARRING run
        // with one hit and some damage taken.
        TrainingRules.Result result = client.training().store.history(client.training().owner()).getFirst();
        assertEquals("SPARRING", result.drill());
        assertFalse(result.success());
        assertEquals(1, result.hits());
        assertTrue(result.taken() > 0, result.toString());
        client.training().leave();
        assertTrue(mc.method_1576() == null && mc.field_1687 == null);
    }

    @Test
    void aTowerOfBlocksPlacedWhileJumpingReachesTheTowerDrillsGoal() throws Exception {
        open("tower");
        // Places the player at 2.5 81 0.5 with the angles -90 and 90 before building starts.
        line("entity Tester 2.5 81 0.5 -90 90");
        // Each jump: at its top the held wool goes under the feet, and the player lands on it.
        for (int i = 0; i < 12; i++) line("hold SPACE 1", "tick 3", "use", "tick 8");
        assertTrue(TestClient.tickUntil(() -> !client.training().running()), client.training().status());
        assertEquals("Geschafft: Turm bauen · Übung geschafft", client.training().status());
    }

    @Test
    void aPlayerWhoFallsOffTheBridgeIsPutBackOnTheStartPlatform() throws Exception {
        open("straight");
        // Moves the player to 10 81 10, away from the bridge, which ends the run. After 40 more
        // ticks, method_23318 must be back at 81 or above.
        line("entity Tester 10 81 10");
        assertTrue(TestClient.tickUntil(() -> !client.training().running()), client.training().status());
        line("tick 40");
        assertTrue(mc.field_1724.method_23318() >= 81, mc.field_1724.method_23318() + " " + client.training().status());
    }

    @Test
    void theTrapsWallsHoldThePlayerUntilHeBreaksThemWithTheBreakTimeShown() throws Exception {
        // Switched on so that the break time gets drawn, and off again in finally even if the test
        // fails.
        client.registry().get("breaktime").enabled.set(true);
        try {
            open("trap");
            line("hold W 20");
            // After 20 ticks of W, method_23317 is still below 1 and the run is still going, which
            // means the walls held.
            assertTrue(mc.field_1724.method_23317() < 1 && client.training().running(), client.training().status());
            // The text drawn during "use left 10" must include the Vanilla-Schätzung estimate.
            assertTrue(line("use left 10").stream().anyMatch(text -> text.contains("Vanilla-Schätzung · ")));
            // The order is: keep breaking, move the player to the second spot, wait one tick,
            // break for 25, then walk out with 50 ticks of W.
            line("use left 15", "entity Tester 0.5 81 0.5 -90 45", "tick", "use left 25", "hold W 50");
            assertEquals("Geschafft: Fallen-Ausbruch · Übung geschafft", client.training().status());
        } finally {
            client.registry().get("breaktime").enabled.set(false);
        }
    }
}
