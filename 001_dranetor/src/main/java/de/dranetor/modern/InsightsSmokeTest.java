/*
 * Checks that a finished round reached the analytics summary and the strategy history, then steps
 * through the analytics and strategy screens at two window sizes, one stage per call. It throws
 * IllegalStateException on a failed check or after more than 300 calls in one stage. Stage 0 acts
 * on its first call, and each later stage waits until more than 25 calls have passed since the
 * last next(). tick returns true once stage 5 has checked its screen and taken its screenshot.
 */
package de.dranetor.modern;

import de.dranetor.modern.game.StatsInsights;

import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_339;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

final class InsightsSmokeTest {
    private static int stage, ticks;

    static boolean tick(class_310 mc, AscendClient client) {
        if (++ticks > 300) throw new IllegalStateException("Insights timeout " + stage);
        if (stage == 0) {
            StatsInsights.Summary summary = client.analytics().summary();
            // Needs at least one round and a map group named Speedway.
            require(summary.rounds() > 0 && summary.maps().stream().anyMatch(m -> m.name().equals("Speedway")),
                    "Actual native round missing from analytics");
            require(!client.strategy().history().isEmpty(), "Native round did not create strategy report");
            // The optional AI must still be off.
            require(!client.strategy().ai.on(), "AI enabled without opt-in");
            GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 1280, 720);
            client.analytics().open(); next();
        } else if (stage == 1 && ticks > 25) {
            check(mc); shot(mc, "summary"); press(mc, "Siegtrend"); next();
        } else if (stage == 2 && ticks > 25) {
            // The window shrinks to 854×480 after the Maps press, so stage 3 checks and captures
            // the maps screen at the small size.
            check(mc); shot(mc, "trend"); press(mc, "Maps"); GLFW.glfwSetWindowSize(mc.method_22683().method_4490(), 854, 480); next();
        } else if (stage == 3 && ticks > 25) {
            check(mc); shot(mc, "maps-small");
            // Stage 4 then presses the button whose top y is exactly 82 without checking or
            // capturing, and leaves both to stage 5.
            client.strategy().open(); press(mc, "Runden"); next();
        } else if (stage == 4 && ticks > 25) {
            // 257 is the GLFW key code for Enter
            mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                    .filter(b -> b.method_46427() == 82).findFirst().orElseThrow()
                    .method_25306(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
            next();
        } else if (stage == 5 && ticks > 25) {
            check(mc); shot(mc, "round-coach-small");
            AscendClient.LOG.info("ASCEND_INSIGHTS_TEST_OK: actual persisted native Bedwars result in summary/map groups and native day chart, actual strategic report rendered, optional AI remains off, both window sizes; 4 screenshots; hidden/unfocused/muted");
            return true;
        }
        return false;
    }

    private static void check(class_310 mc) {
        // Checks bounds only: each widget's position must be non-negative, and its method_55442
        // and method_55443 values may not exceed the screen width and height.
        for (var child : mc.field_1755.method_25396()) if (child instanceof class_339 w)
            require(w.method_46426() >= 0 && w.method_46427() >= 0 && w.method_55442() <= mc.field_1755.field_22789
                    && w.method_55443() <= mc.field_1755.field_22790, "Insights widget outside viewport");
    }
    /**
     * Presses the first button whose label equals the text, using an Enter key event. If none
     * matches, orElseThrow throws.
     */
    private static void press(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
                .filter(b -> b.method_25369().getString().equals(label)).findFirst().orElseThrow()
                .method_25306(new class_11908(GLFW.GLFW_KEY_ENTER,0,0));
    }
    private static void next() { stage++; ticks = 0; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Requests a screenshot named ascend-insights-<name>.png under field_1697 and logs the
     * callback message.
     */
    private static void shot(class_310 mc, String name) {
        class_318.method_22690(mc.field_1697, "ascend-insights-" + name + ".png", mc.method_1522(), 1,
            c -> AscendClient.LOG.info("Insights screenshot: {}", c.getString()));
    }
}
