/*
 * Builds a centred panel of buttons for picking a training-island variant, one button per entry of
 * IslandVariant.values(), and hands the clicked one to TrainingWorld.selectVariant. func_73866_w_
 * lays out the grid from the current size and rebuilds the button list. func_146284_a reacts to
 * the reserved ids: 1 turns the page, 2 closes, and 10 and up select a variant. Each frame,
 * func_73863_a finds the hovered variant button and prints that variant's title and description
 * under the grid.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Small picker for the training-island variant. */
final class IslandVariantScreen extends GuiScreen {
    /**
     * Cached once. A button id minus 10 is used directly as an index here, so ids and array order
     * must stay in step.
     */
    private static final IslandVariant[] VARIANTS = IslandVariant.values();
    private static final int HEIGHT = 228;

    private final GuiScreen parent;
    private int panelWidth;
    private int columns;
    private int page;
    private IslandVariant hovered;

    IslandVariantScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String german, String english) {
        return Lang.english() ? english : german;
    }

    @Override
    public void func_73866_w_() {
        // Two columns when field_146294_l is at least 390, otherwise one. For example, 400 gives
        // columns 2 and panelWidth min(384, 388) = 384, while 300 gives columns 1 and panelWidth
        // 288.
        columns = field_146294_l >= 390 ? 2 : 1;
        panelWidth = Math.min(384, field_146294_l - 12);
        int left = (field_146294_l - panelWidth) / 2;
        int top = (field_146295_m - HEIGHT) / 2;
        int perPage = columns * 6;
        int start = page * perPage;
        // If a resize lowers perPage so the stored page would start past the last variant, the
        // page falls back to 0 and no empty page is shown.
        if (start >= VARIANTS.length) {
            page = 0;
            start = 0;
        }
        // The panel width minus 13 px of padding on each side and 6 px gaps between columns,
        // shared out evenly. With 384 and two columns that is (384-26-6)/2 = 176. With 288 and one
        // column it is 262.
        int width = (panelWidth - 26 - (columns - 1) * 6) / columns;
        field_146292_n.clear();
        for (int i = 0; i < perPage && start + i < VARIANTS.length; i++) {
            IslandVariant variant = VARIANTS[start + i];
            int x = left + 13 + i % columns * (width + 6);
            int y = top + 48 + i / columns * 21;
            String mark = variant == TrainingWorld.variant() ? "\u2713 " : "";
            String label = mark + variant.shortTitle() + " \u00b7 " + variant.focusTitle();
            // Ids start at 10 so they never clash with the page button (1) or the close button
            // (2). Labels are trimmed 10 px short of the button width.
            field_146292_n.add(new RoundButton(10 + start + i, x, y, width, 19, Render.trim(label, width - 10)));
        }
        // The page button only exists in the one-column layout. It toggles between page 0 and page
        // 1.
        if (columns == 1) {
            field_146292_n.add(new RoundButton(1, left + 13, top + 197, 85, 19,
                    page == 0 ? tr("Weiter \u203a", "Next \u203a") : tr("\u2039 Zur\u00fcck", "\u2039 Previous")));
        }
        field_146292_n.add(new RoundButton(2, left + panelWidth - 99, top + 197, 86, 19, tr("Schlie\u00dfen", "Close")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 1) {
            // Flips between 0 and 1, then rebuilds the buttons so the grid and the toggle's label
            // match the new page.
            page = 1 - page;
            func_73866_w_();
        } else if (button.field_146127_k == 2) {
            field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k >= 10) {
            TrainingWorld.selectVariant(VARIANTS[button.field_146127_k - 10]);
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        } else {
            super.func_73869_a(typed, key);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73863_a(int mx, int my, float t) {
        int left = (field_146294_l - panelWidth) / 2;
        int top = (field_146295_m - HEIGHT) / 2;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(left, top, panelWidth, HEIGHT, 12, 245);
        Theme.title(tr("Trainingsinsel wechseln", "Switch training island"), left + 13, top + 10, 1.25f);
        Render.text(tr("Aktiv  ", "Active  ") + TrainingWorld.variant().title(), left + 13, top + 31, 0xFFB3BFD1, false);
        hovered = null;
        for (GuiButton button : field_146292_n) {
            // The hit test uses half-open ranges, so a pixel on a shared edge counts for one
            // button only. Only variant buttons (id 10 and up) are checked.
            if (button.field_146127_k >= 10 && mx >= button.field_146128_h && mx < button.field_146128_h + button.field_146120_f
                    && my >= button.field_146129_i && my < button.field_146129_i + button.field_146121_g) {
                hovered = VARIANTS[button.field_146127_k - 10];
                break;
            }
        }
        // Show the hovered island's title and description, trimmed to the panel width.
        if (hovered != null) {
            String detail = hovered.title() + " \u00b7 " + hovered.description();
            Render.text(Render.trim(detail, panelWidth - 26), left + 13, top + 179, 0xFFB3BFD1, false);
        }
        super.func_73863_a(mx, my, t);
    }
}
