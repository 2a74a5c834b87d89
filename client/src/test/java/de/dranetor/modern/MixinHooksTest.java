/*
 * Exercises client behaviour that only the mixin hooks reach, in a world joined as "Gegner" before
 * each test and left after it. line feeds console lines to ClientStart and sends every text a
 * frame draws into the same stream as the console output, so a test searches a single list of
 * lines in the order they came. Tests toggle modules through the shared registry and put back
 * keybinds, printers and enabled flags when done.
 */
package de.dranetor.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.cosmetic.CosmeticLayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_1144;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that only the client's mixins reach, given their input by console lines of the start, in a joined world. */
class MixinHooksTest {
    private AscendClient client;

    @BeforeEach
    void join() {
        // TestClient caches the client, so this returns the same instance for every test.
        client = TestClient.get();
        line("join localhost Gegner");
    }

    @AfterEach
    void leave() {
        line("leave");
    }

    /** The console lines' output, with the text each frame draws. */
    private static List<String> line(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One stream receives both console output and drawn text, keeping their relative order.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        var printer = class_332.printer;
        class_332.printer = out::println;
        try {
            for (String line : lines) ClientStart.line(line, out);
        } finally {
            class_332.printer = printer;
        }
        // The captured UTF-8 bytes are split into lines for the assertions.
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void aModulesBoundKeyTogglesItInTheWorld() {
        var coords = client.registry().get("coords");
        // The test sets 88 so that the "key X" line below toggles coords.
        coords.keybind.set(88);
        boolean before = coords.isEnabled();
        line("key X");
        assertEquals(!before, coords.isEnabled());
        // With a screen open the key goes to the screen.
        line("/ascend", "tick", "key X");
        assertEquals(!before, coords.isEnabled());
        // Reset so that X presses in later tests leave coords alone.
        coords.keybind.set(0);
    }

    @Test
    void clicksInTheWorldCountInTheCpsHud() {
        // Cleared so that only the three clicks of this test are counted.
        client.clicks().clear();
        List<String> frame = line("click", "click", "click", "tick", "render");
        assertTrue(frame.stream().anyMatch(text -> text.endsWith("CPS  3 | 0")), frame::toString);
    }

    @Test
    void aVictoryTitleEndsTheRound() {
        TestClient.bedwarsRound("Ruins");
        assertTrue(client.roundRunning());
        line("title VICTORY!");
        assertFalse(client.roundRunning());
    }

    @Test
    void timePacketsGiveTheTpsHudAValue() {
        client.utility().enabled.set(true);
        client.registry().get("servertps").enabled.set(true);
        // Accepts 20.0 or 19.5 to 19.9 after a "(x,y) " position prefix.
        Predicate<List<String>> full = frame -> frame.stream().anyMatch(text -> text.matches("\\(\\d+,\\d+\\) TPS ≈ (20\\.0|19\\.[5-9]) · aus Zeitpaketen"));
        List<String> frame = line("tick", "time 20", "tick", "render");
        // A pause of this busy machine (other processes, a collection) can hold the last packet back: then the clock runs once more.
        // A packet a few milliseconds late reads as 19.9, still the server's 20.
        if (!full.test(frame)) frame = line("time 20", "tick", "render");
        assertTrue(full.test(frame), frame::toString);
        // The training world's own server sends its time every 20 ticks, as the game's does.
        line("leave", "/train sparring", "click Trainingswelt");
        frame = line("run 2", "render");
        // Retried once with one more run, for the same reason as the retry above.
        if (!full.test(frame)) frame = line("run 1", "render");
        assertTrue(full.test(frame), frame::toString);
        client.registry().get("servertps").enabled.set(false);
    }

    @Test
    void inThirdPersonTheOwnAppearanceReachesTheCosmeticLayer() {
        // A render in the default view must not count a player frame.
        long frames = CosmeticLayer.renderedPlayerFrames;
        line("render");
        assertEquals(frames, CosmeticLayer.renderedPlayerFrames);
        // F5 changes the view and one frame is rendered; two more presses bring the view back
        // before the next tick, so exactly one frame is counted.
        line("key F5", "tick", "render", "key F5", "key F5", "tick");
        assertEquals(frames + 1, CosmeticLayer.renderedPlayerFrames);
    }

    @Test
    void theSoundFilterKeepsAmbientSoundsFromPlaying() {
        client.registry().get("soundfilter").enabled.set(true);
        var printer = class_1144.printer;
        List<String> played = new ArrayList<>();
        class_1144.printer = played::add;
        try {
            // Both ambient sounds are filtered; of the two hurt sounds only the first plays at
            // once, so the size is 1 before the ticks.
            line("sound ambient.cave ambient", "sound entity.player.hurt", "sound ambient.cave ambient 2", "sound entity.player.hurt master 2");
            assertEquals(1, played.size());
            // After two ticks the second hurt sound has played too, which gives the two entries
            // asserted below.
            line("tick 2");
        } finally {
            class_1144.printer = printer;
            client.registry().get("soundfilter").enabled.set(false);
        }
        assertEquals(List.of("[sound] minecraft:entity.player.hurt", "[sound] minecraft:entity.player.hurt"), played);
    }

    @Test
    void theOverlayTogglesHideThePortalWaterFireAndPumpkinOverlays() {
        client.utility().enabled.set(true);
        List<String> overlays = List.of("[overlay] water", "[overlay] fire", "[overlay] portal", "[overlay] textures/misc/pumpkinblur.png");
        // The state lines and the helmet bring all four overlays on; each must be drawn before the
        // hide modules are tried.
        assertTrue(line("state portal 1", "state water on", "state fire 20", "equip Tester head field_17519", "render").containsAll(overlays));
        List<String> hide = List.of("noportaloverlay", "nowateroverlay", "nofireoverlay", "nopumpkin");
        hide.forEach(id -> client.registry().get(id).enabled.set(true));
        try {
            // With all four hide modules on, none of the overlays may appear in the frame.
            assertFalse(line("render").stream().anyMatch(overlays::contains));
        } finally {
            hide.forEach(id -> client.registry().get(id).enabled.set(false));
        }
    }

    @Test
    void zoomNarrowsTheFieldOfViewWhileItsKeyIsHeld() {
        client.utility().enabled.set(true);
        client.registry().get("zoom").enabled.set(true);
        // While C is held, exactly one frame line is expected, with the narrowed view.
        assertEquals(new ArrayList<>(List.of("[frame] fov 23.3")), line("hold C 1").stream().filter(text -> text.startsWith("[frame]")).toList());
        // After release the next render draws the normal field of view again.
        assertTrue(line("render").contains("[frame] fov 70.0"));
        client.registry().get("zoom").enabled.set(false);
    }
}
