/*
 * Drives the shared client from TestClient with ClientStart console lines that stand for server
 * input and player actions, such as joins, sidebar, chat, slots, clicks and ticks. The tests then
 * check coach history, drawn HUD text or module positions. Drawn text is captured by pointing
 * class_332.printer at a list for the duration and restoring it in finally, and HUDs turned on for
 * a test are turned off again. leave() runs "leave" after every test so the next one starts
 * outside a world. The client, its registry and its coach store are shared across tests, so only
 * deltas are asserted where earlier tests may have added data.
 */
package de.dranetor.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.core.HudModule;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs whose input is what the server sends and what the player does, given by console lines of the start. */
class ConsoleInputTest {
    /**
     * One client for the whole test run; every instance of this class gets the same object.
     */
    private final AscendClient client = TestClient.get();

    private static void line(String... lines) {
        // Console output is thrown away; these tests look only at client state and captured drawn
        // text.
        PrintStream out = new PrintStream(PrintStream.nullOutputStream());
        for (String line : lines) ClientStart.line(line, out);
    }

    /** The text drawn while the console lines run, with the utility module and these of its HUDs on. */
    private List<String> drawn(List<String> huds, String... lines) {
        // The utility module is left on afterwards; only the listed HUDs are switched off again.
        client.utility().enabled.set(true);
        List<String> drawn = new ArrayList<>();
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        huds.forEach(id -> client.registry().get(id).enabled.set(true));
        try {
            line(lines);
        } finally {
            class_332.printer = printer;
            huds.forEach(id -> client.registry().get(id).enabled.set(false));
        }
        return drawn;
    }

    @AfterEach
    void leave() {
        line("leave");
    }

    @Test
    void theCoachGradesAFightOfAttacksAndDamageInARound() {
        // The size before the round is kept so the check counts only the entry this round adds,
        // whatever earlier tests stored.
        var history = client.coach().store().history(client.coach().owner());
        int before = history.size();
        line("join localhost Bob", "sidebar BED WARS|R Red: ✓ YOU|B Blue: ✓|Map: Ruins", "receive Protect your bed and destroy the enemy beds.",
            "entity Bob 0 0 2 180 0", "tick");
        // Three swings, each followed by Bob taking damage and 12 ticks, give the fight's given
        // count of 3.
        for (int i = 0; i < 3; i++) line("click", "damage Bob Tester", "tick 12");
        // One hit taken back and Bob's kill message end the fight, giving taken 1 and outcome WIN.
        line("damage Tester Bob", "receive Bob was killed by Tester.", "tick");
        history = client.coach().store().history(client.coach().owner());
        assertEquals(before + 1, history.size());
        // getFirst is expected to be the round just played, so the history must list the newest
        // entry first.
        assertEquals(3, history.getFirst().data.fight.given);
        assertEquals(1, history.getFirst().data.fight.taken);
        assertEquals("WIN", history.getFirst().data.fight.outcome);
    }

    @Test
    void hoveringADamagedSwordInTheInventoryShowsItsDurability() {
        client.registry().get("utility").enabled.set(true);
        client.registry().get("bettertooltips").enabled.set(true);
        List<String> drawn = new ArrayList<>();
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try {
            // The expected "210 / 250" is 250 less the 40 given for slot 0.
            line("join localhost", "slot 0 field_8371 1 40", "key E", "tick", "hover 350 300", "render");
        } finally {
            class_332.printer = printer;
            client.registry().get("bettertooltips").enabled.set(false);
        }
        // Each drawn text is prefixed with its position as "(x,y) ".
        assertTrue(drawn.contains("(362,298) Haltbarkeit 210 / 250"), drawn::toString);
    }

    @Test
    void aFolderPathTypedIntoTheAscyScreenIsImported() throws Exception {
        // The folder name contains a space and is typed in two parts, parent path, then "/", then
        // the name, so the screen must join the typed pieces into one path.
        Path folder = Files.createDirectories(Files.createTempDirectory("ascy").resolve("Alte Daten"));
        List<String> drawn = new ArrayList<>();
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try {
            // "leave" first, so the clicks start from the title screen rather than a world.
            line("leave", "click Ascy", "tick", "click Pflege", "click Ascy-Belohnungen", "click Abenteuer", "click Sammlung", "hover 400 100",
                "click", "type " + folder.getParent(), "key /", "type Alte Daten", "click Fortschritt übernehmen · vorher sichern", "render");
        } finally {
            class_332.printer = printer;
        }
        // The full folder path must be drawn at this position, which shows the typed pieces were
        // joined.
        assertTrue(drawn.contains("(296,98) " + folder), drawn::toString);
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(" Übernommen · 1.8.9-Dateien unverändert")), drawn::toString);
    }

    @Test
    void holdingTheRightButtonDrawsTheHeldBowAndShowsItsCharge() {
        client.registry().get("bowcharge").enabled.set(true);
        List<String> drawn = new ArrayList<>();
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try {
            line("join localhost", "slot 0 field_8102", "use 10");
        } finally {
            class_332.printer = printer;
            client.registry().get("bowcharge").enabled.set(false);
        }
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(" Bogen · 42 %")), drawn::toString);
    }

    @Test
    void aDragInTheHudEditorMovesAnElement() {
        HudModule fps = (HudModule) client.registry().get("fps");
        // The old position is kept; the drag below goes right and down, so fx must grow and both
        // values must change.
        float x = fps.layout.fx, y = fps.layout.fy;
        line("join localhost", "/ascend", "tick", "click HUD", "tick", "render", "drag 10 15 200 150", "key ESCAPE", "tick");
        assertNotEquals(x, fps.layout.fx);
        assertNotEquals(y, fps.layout.fy);
        assertTrue(fps.layout.fx > x);
    }

    @Test
    void swordPickaxeAndWoolInTheHotbarSatisfyTheHotbarCheckAndTheBlockCounter() {
        List<String> drawn = drawn(List.of("hotbarcheck", "blockcounter"), "join localhost", "slot 0 field_8091", "slot 1 field_8403",
            "slot 2 field_19044 64", "tick 5", "render");
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(") Schwert ✓ · Blöcke ✓ · Spitzhacke ✓")), drawn::toString);
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(") Wolle 64")), drawn::toString);
    }

    @Test
    void anEffectFromTheServerCountsDownInThePotionsHudUntilItEnds() {
        List<String> drawn = drawn(List.of("potions"), "join localhost", "effect speed 30 1", "effect invisibility -1",
            "tick 20", "render");
        // A 30 s effect shows 0:29 after 20 ticks, and amplifier 1 is drawn as level 2; the -1
        // duration is drawn as ∞.
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(") effect.minecraft.speed 2 · 0:29")), drawn::toString);
        // The HUD takes its values every 5 ticks.
        drawn = drawn(List.of("potions"), "tick 585", "render");
        assertTrue(drawn.stream().noneMatch(text -> text.contains("speed")), drawn::toString);
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(") effect.minecraft.invisibility 1 · ∞")), drawn::toString);
    }

    @Test
    void thePrimedTntsFuseCountsDownInTheTntHudUntilItIsGone() {
        List<String> drawn = drawn(List.of("tnttimer"), "join localhost", "entity tnt 2 64 2", "tick 20", "render");
        // The HUD takes its values every 5 ticks.
        assertTrue(drawn.stream().anyMatch(text -> text.matches(".*\\) TNT · 3\\.[0-2] s")), drawn::toString);
        // 85 ticks after spawning, the TNT must no longer be drawn at all.
        drawn = drawn(List.of("tnttimer"), "tick 65", "render");
        assertTrue(drawn.stream().noneMatch(text -> text.contains("TNT")), drawn::toString);
    }

    @Test
    void theServersTeamsGiveTheBedCompassAndTheRoundCoachYourTeamAndTheEnemy() {
        // Only Tester's team is set so far, and there is no bed in loaded chunks, so the compass
        // draws its fallback text.
        List<String> drawn = drawn(List.of("bedcompass"), "join localhost Bob", "team Red R Tester", "tick 5", "render");
        assertTrue(drawn.stream().anyMatch(text -> text.endsWith(") Kein passendes Bett in geladenen Chunks")), drawn::toString);
        // The round starts with Bob on the other team two blocks away and 64 of field_19044 in
        // slot 0.
        line("sidebar BED WARS|R Red: ✓ YOU|B Blue: ✓|Map: Ruins", "receive Protect your bed and destroy the enemy beds.",
            "slot 0 field_19044 64", "team Blue B Bob", "entity Bob 2 0 0", "run 1.2");
        var tips = client.strategy().tips().stream().map(tip -> tip.key()).toList();
        // With the enemy this close and the hotbar stocked, the coach must give the "near" tip and
        // not the "blocks" one.
        assertTrue(tips.contains("near") && !tips.contains("blocks"), tips::toString);
    }
}
