/*
 * Text input bound to a TextSetting's draft, with the setting name drawn in the left third of the
 * given width and the field filling the other two thirds. Each edit writes the draft, notifies the
 * setting and recolours the text according to isDraftValid. Pressing Enter while focused calls
 * setting.enter() instead of reaching the field's normal handling.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.TextSetting;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/** Text input with its label drawn to the left. */
public final class SettingTextField extends class_342 {

    private final TextSetting setting;
    private final int labelWidth;

    public SettingTextField(int x, int y, int width, TextSetting setting) {
        // With a width of 300, the field starts at x + 100 and is 200 wide, and the label takes
        // the 100 pixels before it.
        super(class_310.method_1551().field_1772, x + width / 3, y, width - width / 3, 22,
                class_2561.method_43470(setting.name));
        this.setting = setting;
        labelWidth = width / 3;
        method_1880(setting.maxLength());
        method_1852(setting.draft);
        method_47404(class_2561.method_43470(setting.placeholder()));
        if (setting.isMasked()) {
            // Masked settings show one asterisk per character, so the shown length matches the
            // real text without revealing it.
            method_73210((value, cursor) ->
                    class_5481.method_30747("*".repeat(value.length()), class_2583.field_24360));
        }
        method_1863(value -> {
            setting.draft = value;
            setting.onDraftChanged();
            // Valid drafts use the theme text colour; invalid ones use the fixed colour constant.
            method_1868(setting.isDraftValid() ? MenuTheme.TEXT : 0xFFFF5555);
        });
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Both Enter keys are consumed only while this field has focus. Other keys, and presses
        // while unfocused, go to the normal field handling.
        if (method_25370() && (event.comp_4795() == GLFW.GLFW_KEY_ENTER ||
                event.comp_4795() == GLFW.GLFW_KEY_KP_ENTER)) {
            setting.enter();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_48579(class_332 g, int mx, int my, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        // The label is drawn to the left of the field's own x and trimmed to the label width minus
        // 6, leaving a small gap before the field.
        g.method_51433(font, font.method_27523(setting.name, labelWidth - 6), method_46426() - labelWidth,
                method_46427() + 7, MenuTheme.DESC, false);
        super.method_48579(g, mx, my, delta);
    }
}
