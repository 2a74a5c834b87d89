/*
 * Presses four keys in a world and checks the screen each one leads to: right shift gives the
 * AscendScreen, B the EmoteWheelScreen, the grave accent the JarvisScreen and K the CoachScreen.
 */
package de.dranetor.modern.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.dranetor.modern.TestClient;

import net.minecraft.class_1940;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyBindingsTest {
    @Test
    void theClientKeysOpenTheirScreensInAWorld() {
        TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            mc.method_41735().method_41895("keys", (class_1940) null, null, null, null);
            press(mc, GLFW.GLFW_KEY_RIGHT_SHIFT);
            assertInstanceOf(AscendScreen.class, mc.field_1755);
            // Cleared between presses so each key starts from the same point.
            mc.method_1507(null);
            press(mc, GLFW.GLFW_KEY_B);
            assertInstanceOf(EmoteWheelScreen.class, mc.field_1755);
            mc.method_1507(null);
            press(mc, GLFW.GLFW_KEY_GRAVE_ACCENT);
            assertInstanceOf(JarvisScreen.class, mc.field_1755);
            mc.method_1507(null);
            press(mc, GLFW.GLFW_KEY_K);
            assertInstanceOf(CoachScreen.class, mc.field_1755);
        } finally {
            // This runs in finally, so the state set up by method_41895 does not reach later
            // tests.
            mc.method_18096(null, false, true);
        }
    }

    private static void press(class_310 mc, int key) {
        // Down and up both come before the tick, so the press must be noticed even though the key
        // is already released when the tick runs.
        class_304.onKey(key, true);
        class_304.onKey(key, false);
        mc.tick();
    }
}
