/*
 * Shows one HUD line with the rival summary from RivalHud, and uses a fixed sample line in preview
 * so the element still has content and size while no live text exists.
 */
package de.dranetor.client.rivalen.feature;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.rivalen.config.ModConfig;

import net.minecraft.client.Minecraft;

/** HUD-Zeile der Rivalen-Bilanz. */
public final class RivalHudElement extends HudElement {

    private static final String SAMPLE = "§cNemesis §a2§7:§c7 §8| §7nutzt oft Feuerkugeln";

    public RivalHudElement() {
        super("rivalen", "Rivalen: Bilanz", 0.5f, 0.5f, 0, 34);
    }

    /**
     * Preview always yields SAMPLE; otherwise the live text, which may be null, and then width is
     * 0 and render draws nothing.
     */
    private String text(boolean preview) {
        return preview ? SAMPLE : RivalHud.get().text();
    }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        return !mc.field_71474_y.field_74319_N && mc.field_71462_r == null && text(false) != null;
    }

    @Override
    public boolean isEditable() {
        // Editing is offered only while both config flags are on, whether or not live text
        // currently exists.
        return ModConfig.enabled && ModConfig.showHud;
    }

    @Override
    public int width(boolean preview) {
        String t = text(preview);
        return t == null ? 0 : Render.widthGame(t);
    }

    @Override
    public int height(boolean preview) {
        return Minecraft.func_71410_x().field_71466_p.field_78288_b;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        String t = text(preview);
        if (t != null) {
            Render.textGame(t, x, y, Render.opaque(0xFFFFFF), true);
        }
    }
}
