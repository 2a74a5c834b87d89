/*
 * Plays a Bedwars round on "Ruins" through chat messages and a "VICTORY!" title, then opens the
 * rounds screen with "/ascend runden". It checks that the drawn text shows the map and the round's
 * counters. Text is captured by swapping class_332.printer for a list collector during one render,
 * and press clicks the first button whose label contains a given text.
 */
package de.dranetor.modern.game;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.MatchStatsScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

class MatchStatsTest {
    @Test
    void aWonRoundIsListedWithItsCountersInTheRoundsScreen() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            TestClient.bedwarsRound("Ruins", "Gegner");
            // One final kill and one bed must give "1 K / 0 T / 1 FK / 0 FT / 1 Betten", so the
            // final kill counts as both a kill and a final kill.
            TestClient.receive("Gegner was killed by Tester. FINAL KILL!");
            TestClient.receive("BED DESTRUCTION > Blue Bed was destroyed by Tester!");
            client.roundTitle("VICTORY!");
            // Cleared so the command below is what leads to the MatchStatsScreen asserted after
            // one tick.
            mc.method_1507(null);
            ClientCommandManager.execute("/ascend runden");
            mc.tick();
            assertInstanceOf(MatchStatsScreen.class, mc.field_1755);
            press(mc, "Runden");
            // "Ruins" matches the entry of the round just played by its label.
            press(mc, "Ruins");
            List<String> drawn = new ArrayList<>();
            var printer = class_332.printer;
            class_332.printer = drawn::add;
            // The old printer is put back in finally, so a failing render does not leave the
            // collector in place.
            try { mc.render(0, 0); } finally { class_332.printer = printer; }
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith("Karte: Ruins · ")), drawn::toString);
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith("1 K / 0 T / 1 FK / 0 FT / 1 Betten")), drawn::toString);
        } finally {
            // This runs in finally, so the state set up for the round does not leak into later
            // tests.
            mc.method_18096(null, false, true);
        }
    }

    /**
     * Matches by contains, not by whole label, and orElseThrow fails the test when no button
     * matches.
     */
    private static void press(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().contains(label)).findFirst().orElseThrow()
                .method_25306(new class_11908(257, 0, 0));
    }
}
