/*
 * Shows a "new season" card with the theme's title in its accent colour, an intro text and one row
 * per mission showing its goal. The card's height grows with the number of missions. Leaving by
 * the Continue button, Escape or Return first calls SeasonTheme.markAnnounced and then returns to
 * the parent screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.SeasonTheme;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** "New season" card listing the season's theme missions; closing it marks the season as announced. */
public final class SeasonStartScreen extends GuiScreen {
    private static final int BG = 0xFF0B1220;
    private static final int CARD = 0xFF121C2E;
    private final GuiScreen parent;
    private final SeasonTheme.Theme theme;
    private final long openedAt = System.currentTimeMillis();
    private int px, py, pw, ph;

    public SeasonStartScreen(GuiScreen parent, SeasonTheme.Theme theme) {
        this.parent = parent;
        this.theme = theme;
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Parses theme.accent as hex RGB and forces full alpha. Any parse failure, including a missing
     * value, falls back to a fixed blue.
     */
    private int accent() {
        try {
            return 0xFF000000 | Integer.parseInt(theme.accent, 16);
        } catch (Exception e) {
            return 0xFF22B8E6;
        }
    }

    @Override
    public void func_73866_w_() {
        pw = Math.min(field_146294_l - 20, 460);
        // The height is the header, one 16-pixel row per mission and the footer, capped to fit the
        // screen.
        ph = Math.min(field_146295_m - 16, 60 + theme.missions.size() * 16 + 90);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw / 2 - 60, py + ph - 32, 120, 20, tr("Weiter", "Continue")));
    }

    private void close() {
        SeasonTheme.markAnnounced();
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) close();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Other keys are not passed to the superclass, so the card can only be left through
        // close(), which marks the announcement.
        if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) close();
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        float fade = Math.min(1f, (System.currentTimeMillis() - openedAt) / 250f);
        int acc = accent();
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 120);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, acc);
        Render.text("§8" + tr("NEUE SAISON", "NEW SEASON"), px + 16, py + 14, 0xFFFFFFFF, false);
        Render.textScaledShadow("§l" + theme.title(), px + 16, py + 26, 1.5f, acc);
        Render.text("§7" + tr("Saison ", "Season ") + theme.number + tr(
                " hat begonnen. Zusätzlich zum Ranked-Fortschritt gibt es sechs",
                " has started. Besides your ranked progress there are six") + ' '
                + tr("Saison-Missionen – kosmetisch, verfallen nicht,",
                "season missions – cosmetic, never expire,") + ' '
                + tr("keine Eile.", "no rush."), px + 16, py + 50, 0xFFFFFFFF, false);
        float ly = py + 70;
        // Every mission row shows a progress of 0 against its goal, right-aligned inside the card.
        for (SeasonTheme.Mission m : theme.missions) {
            Render.rounded(px + 16, ly, pw - 32, 14, 4, CARD);
            Render.text("§f" + m.text(), px + 24, ly + 3, 0xFFFFFFFF, false);
            String goal = "0 / " + m.goal;
            Render.text("§7" + goal, px + pw - 16 - Render.width(goal), ly + 3, 0xFFFFFFFF, false);
            ly += 16;
        }
        super.func_73863_a(mx, my, pt);
    }
}
