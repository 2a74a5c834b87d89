/*
 * Binds a vanilla slider to a SliderSetting. The slider's 0-to-1 position maps linearly onto the
 * setting's min-to-max range, and the label shows the setting's name with its formatted value.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;

/** Compact numeric range slider bound to a slider setting. */
public final class SettingSlider extends class_357 {

    private final SliderSetting setting;

    public SettingSlider(int x, int y, int width, SliderSetting setting) {
        // The starting position is the setting's fraction clamped into 0 to 1. The message starts
        // empty and is filled by method_25346 just below.
        super(x, y, width, 22, class_2561.method_43473(), Math.max(0, Math.min(1, setting.fraction())));
        this.setting = setting;
        method_25346();
    }

    @Override
    protected void method_25346() {
        method_25355(class_2561.method_43470(setting.name + ": " + setting.display()));
    }

    @Override
    protected void method_25344() {
        // Maps the position back into the setting's range. For example, min 0, max 200 and
        // position 0.25 give 50, which is passed to setClamped.
        setting.setClamped(setting.min + field_22753 * (setting.max - setting.min));
    }

    @Override
    public void method_48579(class_332 g, int mx, int my, float delta) {
        g.method_25294(method_46426(), method_46427(), method_55442(), method_55443(),
                method_25370() ? MenuTheme.soft : MenuTheme.line);
        g.method_25294(method_46426() + 1, method_46427() + 1, method_55442() - 1, method_55443() - 1, MenuTheme.bg1);
        // End of the progress bar, inset 4 pixels on each side. On a slider 100 wide at position
        // 0.5 it ends at x + 4 + round(92 × 0.5) = x + 50.
        int knob = method_46426() + 4 + Math.round((method_25368() - 8) * (float) field_22753);
        g.method_25294(method_46426() + 4, method_55443() - 4, knob, method_55443() - 2, MenuTheme.acc);
        // The label is centred and drawn in the muted colour when the widget is inactive.
        g.method_27534(class_310.method_1551().field_1772,
                method_25369(), method_46426() + method_25368() / 2, method_46427() + 7,
                field_22763 ? MenuTheme.TEXT : MenuTheme.muted);
    }
}
