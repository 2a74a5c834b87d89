// Stand-in for the current Minecraft's net.minecraft.class_309 (intermediary name): the keyboard handler: the window's key and character
// events go to the open screen, else to the key bindings (a mixin target), F3 shows or hides the debug HUD; it holds the clipboard text.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private String clipboard = "";

    /**
     * The text only stays in this field, while Minecraft hands it to the system clipboard through
     * GLFW.
     */
    public void method_1455(String text) { clipboard = text; }
    public String method_1460() { return clipboard; }

    /** A key event of the window (GLFW action 1 press, 2 repeat, 0 release): a press goes to the open screen, else to the key
     * bindings; a release always lets the bindings go. */
    public void method_1466(long window, int action, class_11908 key) {
        class_310 mc = class_310.method_1551();
        if (window != mc.method_22683().method_4490()) return;
        if (action == 0) class_304.onKey(key.comp_4795(), false);
        else if (mc.field_1755 != null) mc.field_1755.method_25404(key);
        else {
            if (action == 1 && key.comp_4795() == GLFW.GLFW_KEY_F3) mc.method_53526().toggle();
            class_304.onKey(key.comp_4795(), true);
        }
    }

    /** A character typed in the window: to the open screen. */
    public void method_1457(long window, class_11905 input) {
        class_310 mc = class_310.method_1551();
        if (window == mc.method_22683().method_4490() && mc.field_1755 != null) mc.field_1755.method_25400(input);
    }
}
