/*
 * Draws a fixed 90×20 panel with the value from FocusTracker.get().focus() as a percentage and a
 * bar. The text and bar are green from 65, amber from 40 and red below 40. flash() stores a
 * timestamp, and for the next 3 s the background alternates every 250 ms. The preview shows a
 * fixed 72%.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.FocusModule;

import net.minecraft.client.Minecraft;

/** HUD: Fokus-Prozent mit Balken, plus kurzer Warn-Blitz. */
public final class FocusHud extends HudElement {

    private static final int W = 90;
    /**
     * Shared timestamp set by flash() and read by render; it is 0 until the first flash.
     */
    private static long flashAt;

    public FocusHud() {
        super("focus", "Fokus-Anzeige", 0.08f, 0.25f, 0, 0);
    }

    /** Kurzer Warn-Blitz. */
    static void flash() { flashAt = System.currentTimeMillis(); }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        // Also hidden while mc.field_74330_P is set, and shown only when Bedwars.isBedwars holds.
        return FocusModule.ENABLED.on() && FocusModule.HUD.on() && mc.field_71462_r == null
                && !mc.field_71474_y.field_74330_P && Bedwars.isBedwars(mc);
    }

    @Override
    public boolean isEditable() { return FocusModule.ENABLED.on() && FocusModule.HUD.on(); }

    @Override public boolean hasBackground() { return true; }
    @Override public int width(boolean preview) { return W; }
    @Override public int height(boolean preview) { return 20; }

    @Override
    public void render(float x, float y, boolean preview) {
        int f = preview ? 72 : FocusTracker.get().focus();
        // For example, 72 is good, 50 is warn and 39 is bad.
        int col = f >= 65 ? SignalColors.good() : f >= 40 ? SignalColors.warn() : SignalColors.bad();
        boolean flashing = !preview && System.currentTimeMillis() - flashAt < 3000
                && System.currentTimeMillis() / 250 % 2 == 0;

        panel(x, y, W, 20, Theme.r(5), bg(flashing ? 0xFF3A2A10 : 0xFF0E0E13, 160));
        Render.text("§lFokus", x + 6, y + 3, 0xFFFFFFFF, true);
        String v = f + "%";
        Render.text(v, x + W - 6 - Render.width(v), y + 3, col, true);
        // Fokus-Balken
        Render.rounded(x + 6, y + 13, W - 12, 3, 1.5f, 0xFF34343E);
        // The bar fills the 78 px track proportionally, so 72% is about 56 px; a minimum of 3 px
        // keeps a stub visible at 0.
        Render.rounded(x + 6, y + 13, Math.max(3, (W - 12) * f / 100f), 3, 1.5f, col);
    }
}
