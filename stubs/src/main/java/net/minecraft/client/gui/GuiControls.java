// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiControls: the key binding screen, a button "<binding>: <key>" for each
// binding; a clicked binding takes the next key pressed (Escape unbinds it) and the options are saved. Escape returns to the screen
// it came from.
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;

public class GuiControls extends GuiScreen {
    private final GuiScreen parentScreen;
    private final GameSettings options;
    /** The binding that takes the next key, or null. */
    public KeyBinding field_146491_f;

    public GuiControls(GuiScreen parentScreen, GameSettings options) {
        this.parentScreen = parentScreen;
        this.options = options;
    }

    @Override
    public void func_73866_w_() {
        KeyBinding[] bindings = options.field_74324_K;
        // Each binding gets a plain button in two columns; Minecraft instead lists the bindings by
        // category in a scrolling list, with Reset All and Done buttons.
        for (int i = 0; i < bindings.length; i++)
            field_146292_n.add(new GuiButton(i, field_146294_l / 2 - 155 + i % 2 * 160, 18 + i / 2 * 12, 150, 11, ""));
        labels();
    }

    private void labels() {
        for (GuiButton button : field_146292_n) {
            KeyBinding binding = options.field_74324_K[button.field_146127_k];
            String label = I18n.func_135052_a(binding.func_151464_g()) + ": " + GameSettings.func_74298_c(binding.func_151463_i());
            button.field_146126_j = binding == field_146491_f ? "> " + label + " <" : label;
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        field_146491_f = options.field_74324_K[button.field_146127_k];
        labels();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (field_146491_f != null) {
            options.func_151440_a(field_146491_f, keyCode == 1 ? 0 : keyCode);
            field_146491_f = null;
            KeyBinding.func_74508_b();
            labels();
        } else if (keyCode == 1) field_146297_k.func_147108_a(parentScreen);
    }
}
