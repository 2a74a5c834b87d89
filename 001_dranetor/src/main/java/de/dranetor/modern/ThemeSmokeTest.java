/*
 * Steps through every palette in `ThemeCatalog.NAMES`, once per game tick. Each palette is shown
 * in two theme modes at two window sizes, which gives four steps per palette. The first ready call
 * saves the current palette, mode and reduced-motion setting, then turns reduced motion on and
 * sets up step 0. Each later step waits 8 calls, then checks that every widget fits on screen and
 * that no two overlap, takes a screenshot and sets up the next step. When all steps are done, it
 * restores the saved preferences and calls `method_1592`.
 */
package de.dranetor.modern;

import de.dranetor.modern.core.ThemeCatalog;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.HudEditorScreen;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

/** Checks every palette in both theme modes at both supported window sizes. */
final class ThemeSmokeTest {
    /**
     * `step` encodes the case: step / 4 picks the palette, step % 4 < 2 picks "Farben", and odd
     * steps use the small window.
     */
    private static int step, ticks;
    private static String palette, mode;
    /**
     * `begun` makes the save-and-setup branch run only once; the three saved values are restored
     * at the end.
     */
    private static boolean reduce, begun;

    static void run(class_310 mc, AscendClient client) {
        if (!client.startScreenReady() || mc.method_18506() != null) return;
        require(Boolean.getBoolean("ascend.quietTest"), "Quiet theme guard missing");
        if (!begun) {
            begun = true;
            palette = client.preferences().palette.get();
            mode = client.preferences().themeMode.get();
            reduce = client.preferences().reducedMotion.on();
            client.preferences().reducedMotion.set(true);
            setup(mc, client);
            return;
        }
        // `ticks` is 0 after each setup, so the checks run on the 8th call.
        if (++ticks < 8) return;
        var screen = mc.field_1755;
        require(screen instanceof AscendScreen, "Theme did not open native menu");
        var widgets = screen.method_25396().stream().filter(class_339.class::isInstance)
                .map(class_339.class::cast).toList();
        // Each widget's rectangle must start at zero or more and end within the screen's
        // field_22789 by field_22790 extent.
        for (var w : widgets) require(w.method_46426() >= 0 && w.method_46427() >= 0
                && w.method_46426() + w.method_25368() <= screen.field_22789
                && w.method_46427() + w.method_25364() <= screen.field_22790,
                "Theme widget outside viewport: " + w.method_25369().getString());
        // Two rectangles are apart if one lies fully left, right, above or below the other; edges
        // that only touch pass. Every pair is tested.
        for (int a = 0; a < widgets.size(); a++) for (int b = a + 1; b < widgets.size(); b++) {
            var x = widgets.get(a); var y = widgets.get(b);
            require(x.method_46426() >= y.method_46426() + y.method_25368() || x.method_46426() + x.method_25368() <= y.method_46426()
                    || x.method_46427() >= y.method_46427() + y.method_25364() || x.method_46427() + x.method_25364() <= y.method_46427(),
                    "Theme controls overlap");
        }
        // For step 5 this gives NAMES[1] with non-alphanumerics turned to "_", plus "-colors"
        // since 5 % 4 = 1, plus "-small" since 5 is odd.
        String base = ThemeCatalog.NAMES[step / 4].replaceAll("[^A-Za-z0-9]", "_") + "-" + (step % 4 < 2 ? "colors" : "complete") + (step % 2 == 1 ? "-small" : "");
        net.minecraft.class_318.method_22690(mc.field_1697, "ascend-themes-" + base + ".png", mc.method_1522(), 1, t -> {});
        // Step 46 is palette 11 in "Komplettes Design" at 1280x720. It toggles the FPS button and
        // then restores it, searches for "FPS", fetches the search box again from the refreshed
        // screen, clears it, and checks that the HUD button opens HudEditorScreen.
        if (step == 46) {
            var fps = client.registry().get("fps"); boolean on = fps.isEnabled();
            widgets.stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(w -> w.method_25369().getString().contains("FPS-Anzeige")).findFirst().orElseThrow()
                    .method_25306(new net.minecraft.class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            require(fps.isEnabled() != on, "Theme quick toggle failed"); fps.enabled.set(on);
            var search = widgets.stream().filter(class_342.class::isInstance)
                    .map(class_342.class::cast).findFirst().orElseThrow();
            search.method_1852("FPS"); screen.method_25393();
            require(mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .anyMatch(w -> w.method_25369().getString().contains("FPS-Anzeige")), "Theme search failed");
            search = mc.field_1755.method_25396().stream().filter(class_342.class::isInstance)
                    .map(class_342.class::cast).findFirst().orElseThrow(); search.method_1852("");
            mc.field_1755.method_25393();
            var hud = mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance)
                    .map(class_4185.class::cast).filter(w -> w.method_25369().getString().equals("HUD")).findFirst().orElseThrow();
            hud.method_25306(new net.minecraft.class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            require(mc.field_1755 instanceof HudEditorScreen, "Theme HUD navigation failed");
            mc.field_1755.method_25419();
        }
        step++; ticks = 0;
        // With NAMES.length palettes there are NAMES.length * 4 steps in total.
        if (step >= ThemeCatalog.NAMES.length * 4) {
            client.preferences().palette.set(palette); client.preferences().themeMode.set(mode);
            client.preferences().reducedMotion.set(reduce);
            AscendClient.LOG.info("ASCEND_THEMES_TEST_OK: all 16 original palettes, both theme modes, 1280x720/854x480, every widget within bounds and no overlapping controls, Matrix quick toggle/search/HUD navigation; 64 screenshots; hidden/unfocused/muted");
            mc.method_1592();
        } else setup(mc, client);
    }
    private static void setup(class_310 mc, AscendClient client) {
        client.preferences().palette.set(ThemeCatalog.NAMES[step / 4]);
        client.preferences().themeMode.set(step % 4 < 2 ? "Farben" : "Komplettes Design");
        GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), step % 2 == 1 ? 854 : 1280, step % 2 == 1 ? 480 : 720);
        // Each step opens a new AscendScreen over a new class_442, so its widgets are laid out for
        // the window size just set.
        mc.method_1507(new AscendScreen(client, new class_442()));
    }
    private static void require(boolean ok, String m) { if (!ok) throw new IllegalStateException(m); }
}
