/*
 * Draws buttons in the client's own style: a one-pixel border, a fill and a centred label. Before
 * each draw it refreshes the palette through AscendClient.get() when that returns a client, so
 * colours follow the current theme. Labels that are too wide are cut short and end with an
 * ellipsis.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Button whose colours follow the currently selected theme palette. */
public final class AscendButton extends class_4185 {
    public AscendButton(int x, int y, int width, int height, class_2561 label, class_4185.class_4241 pressed) {
        super(x, y, width, height, label, pressed, field_40754);
    }

    @Override
    protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
        AscendClient client = AscendClient.get();
        // Refreshes the palette on every draw so a theme change is picked up without recreating
        // buttons; skipped when no client instance is available.
        if (client != null) client.preferences().updatePalette();
        // Focus takes precedence over hover in the border colour; hover also switches the inner
        // fill to bg2.
        int border = method_25370() ? MenuTheme.soft : method_49606() ? MenuTheme.acc : MenuTheme.line;
        graphics.method_25294(method_46426(), method_46427(), method_46426() + method_25368(),
                method_46427() + method_25364(), border);
        graphics.method_25294(method_46426() + 1, method_46427() + 1, method_46426() + method_25368() - 1,
                method_46427() + method_25364() - 1, method_49606() ? MenuTheme.bg2 : MenuTheme.bg1);
        class_327 font = class_310.method_1551().field_1772;
        String text = method_25369().getString();
        // Only labels wider than the button minus 12 px are cut; they are trimmed to width minus
        // 20 px and then get "…", e.g. a 100 px button cuts any label over 88 px back to 80 px.
        if (font.method_1727(text) > method_25368() - 12)
            text = font.method_27523(text, Math.max(0, method_25368() - 20)) + "…";
        graphics.method_25300(font, text, method_46426() + method_25368() / 2,
                method_46427() + (method_25364() - 8) / 2,
                field_22763 ? MenuTheme.TEXT : MenuTheme.muted);
    }
}
