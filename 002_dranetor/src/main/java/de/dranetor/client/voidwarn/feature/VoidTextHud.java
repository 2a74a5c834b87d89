/*
 * Shows the warning string that WarningOverlay publishes through currentText() as a positionable
 * HUD element, with anchor values 0.5f, 1.0f and offset 0, -82 given to HudElement. In preview it
 * uses the fixed SAMPLE string, so it has a size while no warning is active. It renders only when
 * both config flags are set, the func_74319_N setting is false, and a text exists.
 */
package de.dranetor.client.voidwarn.feature;

import com.google.gson.JsonObject;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.voidwarn.config.ModConfig;

import net.minecraft.client.Minecraft;

/**
 * HUD-Element "Void-Warnung: Text", das den Warntext der Overlays frei
 * positionierbar anzeigt.
 */
public final class VoidTextHud extends HudElement {

    private static final String SAMPLE = "\u00a7c\u00a7l\u26a0 VOID HINTER DIR";

    public VoidTextHud() {
        super("voidwarn", "Void-Warnung: Text", 0.5f, 1.0f, 0, -82);
    }

    /** Alte Standard-Positionen auf die aktuelle Vorgabe zurücksetzen. */
    @Override
    public void fromJson(JsonObject obj) {
        super.fromJson(obj);
        // This runs after super.fromJson, so fx, fy, ox and oy hold the loaded values. A saved
        // position of 0.5/0.5 with offset (0, 30) or (0, 34) is reset, and the 0.001 tolerance
        // absorbs float rounding.
        if (Math.abs(fx - 0.5f) < 0.001f && Math.abs(fy - 0.5f) < 0.001f
                && ox == 0 && (oy == 30 || oy == 34)) {
            reset();
        }
    }

    private String text(boolean preview) {
        return preview ? SAMPLE : WarningOverlay.currentText();
    }

    @Override
    public boolean shouldRender() {
        return ModConfig.enabled && ModConfig.showText
                && !Minecraft.func_71410_x().field_71474_y.field_74319_N
                && text(false) != null;
    }

    @Override
    public boolean isEditable() {
        // Unlike shouldRender, this does not need a current text, so the element can be placed
        // while no warning is shown.
        return ModConfig.enabled && ModConfig.showText;
    }

    @Override
    public int width(boolean preview) {
        String t = text(preview);
        // Without a text the width is 0.
        return t == null ? 0 : Render.widthGame(t);
    }

    @Override
    public int height(boolean preview) {
        // The height is always the font height, whatever the text.
        return Minecraft.func_71410_x().field_71466_p.field_78288_b;
    }

    @Override
    public void render(float ex, float ey, boolean preview) {
        String t = text(preview);
        if (t != null) {
            Render.textGame(t, ex, ey, Render.opaque(0xFFFFFF), true);
        }
    }
}
