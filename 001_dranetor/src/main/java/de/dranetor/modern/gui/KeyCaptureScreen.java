/*
 * Waits for one key press, writes it into the given ModuleKeySetting and returns to the parent
 * screen. Escape leaves without changing anything, and Delete or Backspace store 0 for no key.
 * Right Shift is ignored so it cannot be bound. Codes outside 32 to 348 are also ignored, and the
 * screen stays open for another press.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.core.ModuleKeySetting;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class KeyCaptureScreen extends class_437 {
    private final class_437 parent;
    private final ModuleKeySetting setting;

    public KeyCaptureScreen(class_437 parent, ModuleKeySetting setting) {
        super(class_2561.method_43470(setting.name));
        this.parent = parent;
        this.setting = setting;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // GLFW key codes: 256 Escape, 344 right Shift, 261 Delete, 259 Backspace, 32..348 bindable range
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Returning true without closing keeps the screen waiting for a different key.
        if (event.comp_4795() == GLFW.GLFW_KEY_RIGHT_SHIFT) return true;
        if (event.comp_4795() == GLFW.GLFW_KEY_DELETE || event.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) {
            setting.set(0);
        } else {
            // Codes such as GLFW_KEY_UNKNOWN (-1) fall below the range and are swallowed here.
            if (event.comp_4795() < 32 || event.comp_4795() > 348) return true;
            setting.set(event.comp_4795());
        }
        method_25419();
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        graphics.method_25300(field_22793, "Taste drücken", field_22789 / 2, field_22790 / 2 - 20, MenuTheme.TEXT);
        graphics.method_25300(field_22793, "Entf: keine Taste · Esc: abbrechen", field_22789 / 2, field_22790 / 2, MenuTheme.DESC);
        graphics.method_25300(field_22793, "Rechts-Shift bleibt für das Ascend-Menü reserviert", field_22789 / 2, field_22790 / 2 + 16, MenuTheme.muted);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
