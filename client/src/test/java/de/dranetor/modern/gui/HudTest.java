/*
 * Checks the HUD through the texts class_332.printer receives while a frame is drawn. It covers
 * live FPS, CPS and key lines with the memory module toggled, an FPS value near 20 after a
 * scripted 1.5-second run through ClientStart, and an fps module dragged in HudEditorScreen whose
 * new place lands in settings.json. Each test restores the keys, module flags or layout it
 * changed.
 */
package de.dranetor.modern.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.core.HudModule;

import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1940;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HudTest {
    /** One frame in a world; the texts drawn. */
    static List<String> frame(class_310 mc) {
        List<String> drawn = new ArrayList<>();
        // Saved so the previous printer comes back even if render throws.
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try { mc.render(0, 0); } finally { class_332.printer = printer; }
        return drawn;
    }

    @Test
    void inAWorldTheEnabledModulesShowLiveValues() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        mc.method_41735().method_41895("hud", (class_1940) null, null, null, null);
        HudModule memory = (HudModule) client.registry().get("memory");
        try {
            memory.enabled.set(false);
            // W is held and mouse button 0 pressed once before the tick, giving the CPS and key
            // lines their values.
            class_304.onKey(GLFW.GLFW_KEY_W, true);
            client.clicks().press(0);
            mc.tick();
            List<String> drawn = frame(mc);
            // Each line is a label, two spaces, then the value, as in "… FPS  60".
            assertTrue(drawn.stream().anyMatch(line -> line.matches(".* FPS  \\d+")), drawn::toString);
            // The single press on button 0 must show as "1 | 0".
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith(" CPS  1 | 0")), drawn::toString);
            // Only W is held, so the other three places show "·".
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith(" Tasten  W · · · ")), drawn::toString);
            assertFalse(drawn.stream().anyMatch(line -> line.contains("RAM")), drawn::toString);
            memory.enabled.set(true);
            // With memory off no line mentions RAM, and turning it on must add one on the next
            // frame.
            assertTrue(frame(mc).stream().anyMatch(line -> line.contains(" RAM  ")));
        } finally {
            // Releases W and disables memory again, so later tests see neither.
            class_304.onKey(GLFW.GLFW_KEY_W, false);
            memory.enabled.set(false);
            mc.method_18096(null, false, true);
        }
    }

    @Test
    void theFpsHudCountsTheFramesOfTheLastSecond() {
        TestClient.get();
        List<String> drawn = new ArrayList<>();
        var printer = class_332.printer;
        class_332.printer = drawn::add;
        try {
            // Each string is one script command for ClientStart.line. Its output goes to a null
            // stream, and only the drawn texts are kept.
            for (String line : List.of("join localhost", "run 1.5", "render", "leave")) ClientStart.line(line, new PrintStream(PrintStream.nullOutputStream()));
        } finally {
            class_332.printer = printer;
        }
        // The loop draws 20 frames a second; the HUD's value is read at its last tick.
        assertTrue(drawn.stream().anyMatch(line -> line.matches(".* FPS  (1[89]|2[01])")), drawn::toString);
    }

    @Test
    void aModuleDraggedInTheEditorKeepsItsPlaceInTheSettingsFile() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        HudModule fps = (HudModule) client.registry().get("fps");
        // The layout is kept as JSON before the drag, then restored and saved in finally, so
        // settings.json gets its old values back.
        JsonObject before = fps.layout.toJson();
        HudEditorScreen editor = new HudEditorScreen(client, null);
        mc.method_1507(editor);
        try {
            var box = editor.bounds(fps);
            // The press lands 3 units inside the fps box and must be accepted.
            assertTrue(editor.method_25402(mouse(box.x() + 3, box.y() + 3), false));
            // The move and the release both target 55% × 50% of the screen, so a 400 × 200 editor
            // puts them at (220, 100).
            editor.method_25403(mouse(editor.field_22789 * .55, editor.field_22790 * .5), 100, 80);
            editor.method_25406(mouse(editor.field_22789 * .55, editor.field_22790 * .5));
            // method_25419 runs before the file is read, and the file must then hold the new
            // place.
            editor.method_25419();
            JsonObject saved = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir()
                    .resolve("ascend-1.21.11/settings.json"))).getAsJsonObject().getAsJsonObject("hud").getAsJsonObject("fps");
            // fx and fy are read as fractions of the screen, so a drop near 0.55 × 0.5 must end
            // above 0.4 and 0.3 despite the grab offset.
            assertTrue(saved.get("fx").getAsFloat() > .4f && saved.get("fy").getAsFloat() > .3f, saved::toString);
        } finally {
            fps.layout.fromJson(before);
            client.config().save();
        }
    }

    private static class_11909 mouse(double x, double y) { return new class_11909(x, y, new class_11910(0, 0)); }
}
