/*
 * Shows two centred lines with the running fight's combo and hits given and taken, read from
 * FightTracker.get().current() each time they are measured or drawn. The element only renders
 * while that fight exists, field_71439_g is set and field_71462_r is null. width() takes the wider
 * of the two lines, and render() centres each line inside that width. Preview mode uses the sample
 * values 3, 5 and 2 instead of a fight.
 */
package de.dranetor.client.coach.hud;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.fight.Fight;
import de.dranetor.client.coach.fight.FightTracker;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

/**
 * Kampf-HUD mit zwei Live-Zeilen: Combo und Treffer (gegeben/erhalten) des laufenden Kampfs.
 */
public final class CoachHud extends HudElement {

    public CoachHud() {
        super("coach", "Kampf-Coach: Combo", 0.5f, 0.5f, 0, 12);
    }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        return ModConfig.enabled && ModConfig.showHud && mc.field_71439_g != null
                && mc.field_71462_r == null && FightTracker.get().current() != null;
    }

    @Override
    public boolean isEditable() {
        return ModConfig.enabled && ModConfig.showHud;
    }

    private String[] lines(boolean preview) {
        // In preview no fight is read, and a null fight falls back to the sample counts.
        Fight f = preview ? null : FightTracker.get().current();
        int combo = f == null ? 3 : f.combo;
        int given = f == null ? 5 : f.hitsGiven;
        int taken = f == null ? 2 : f.hitsTaken;
        // A combo of 3 or more gets a different colour code than smaller combos.
        return new String[]{
                (combo >= 3 ? "§6" : "§7") + "Combo " + combo,
                "§g\u25B2 " + given + "§8:§h\u25BC " + taken
        };
    }

    @Override
    public int width(boolean preview) {
        FontRenderer fr = Minecraft.func_71410_x().field_71466_p;
        int w = 0;
        for (String l : lines(preview)) {
            w = Math.max(w, Render.widthGame(l));
        }
        return w;
    }

    @Override
    public int height(boolean preview) {
        // Two rows of field_78288_b plus a 1 px gap, the same offset render uses for the second
        // line.
        return Minecraft.func_71410_x().field_71466_p.field_78288_b * 2 + 1;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        FontRenderer fr = Minecraft.func_71410_x().field_71466_p;
        String[] l = lines(preview);
        // cx is the centre of the element; each line starts half its own width to the left of it.
        float cx = x + width(preview) / 2f;
        Render.textGame(l[0], cx - Render.widthGame(l[0]) / 2f, y, Render.opaque(0xFFFFFF), true);
        Render.textGame(l[1], cx - Render.widthGame(l[1]) / 2f, y + fr.field_78288_b + 1, Render.opaque(0xFFFFFF), true);
    }
}
