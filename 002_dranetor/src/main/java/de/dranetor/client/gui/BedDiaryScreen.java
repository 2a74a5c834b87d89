/*
 * Shows the bed diary one page at a time. Each layout reloads the pages from BedDiary.open and
 * clamps the current index; buttons() rebuilds the navigation row for that index, and drawing
 * renders the page's date, wrapped text, counter and favourite heart. The arrow buttons and the
 * left/right keys move between pages, while two more buttons pass the current page to
 * BedDiary.favorite or BedDiary.share.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BedDiary;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Blättert durch die Seiten des Bett-Tagebuchs. */
public final class BedDiaryScreen extends GuiScreen {
    private final GuiScreen parent;
    private List<BedDiary.Page> pages;
    private int x, y, w, h, page;

    public BedDiaryScreen(GuiScreen parent) {
        this.parent = parent;
    }

    public void func_73866_w_() {
        pages = BedDiary.open();
        // This clamps the index when the list has shrunk since the last layout, e.g. index 5 with
        // three pages becomes 2; an empty list yields 0, which is why page accesses check isEmpty
        // first.
        page = Math.max(0, Math.min(page, pages.size() - 1));
        w = Math.min(field_146294_l - 16, 410);
        h = Math.min(field_146295_m - 14, 238);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        buttons();
    }

    private void buttons() {
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + w - 76, y + 8, 68, 20,
            tr("Zurück", "Back")));
        // With no pages only Back exists, so the page-based actions below never run on an empty
        // list.
        if (pages.isEmpty()) return;
        int by = y + h - 29;
        GuiButton newer = new RoundButton(1, x + 10, by, 24, 20, "<");
        GuiButton older = new RoundButton(2, x + 38, by, 24, 20, ">");
        // "<" steps towards index 0 and is disabled there, and ">" is disabled on the last page,
        // which keeps the click handler's ±1 change in range.
        newer.field_146124_l = page > 0;
        older.field_146124_l = page + 1 < pages.size();
        field_146292_n.add(newer);
        field_146292_n.add(older);
        // The label is empty because the heart icon is drawn over this button after the buttons
        // are rendered.
        field_146292_n.add(new RoundButton(3, x + 68, by, 22, 20, ""));
        field_146292_n.add(new RoundButton(4, x + w - 123, by, 115, 20,
            tr("Als Karte teilen", "Share as card")));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1 || button.field_146127_k == 2) {
            page += button.field_146127_k == 1 ? -1 : 1;
            buttons();
        } else if (button.field_146127_k == 3) BedDiary.favorite(pages.get(page));
        else if (button.field_146127_k == 4) BedDiary.share(pages.get(page));
    }

    /**
     * The arrow keys repeat the bounds checks themselves because they bypass the disabled buttons.
     */
    protected void func_73869_a(char character, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else if (key == Keyboard.KEY_LEFT && page > 0) {
            page--;
            buttons();
        } else if (key == Keyboard.KEY_RIGHT && page + 1 < pages.size()) {
            page++;
            buttons();
        }
    }

    public boolean func_73868_f() {
        return false;
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12, 248);
        Icons.draw("book", x + 12, y + 13, 10, Theme.accent());
        Theme.title(tr("Bett-Tagebuch", "Bed Diary"), x + 28, y + 12, 1.2f);
        Theme.box(x + 10, y + 38, w - 20, h - 76, 8, 0xFFF2E3C6);
        if (pages.isEmpty()) {
            Render.text(tr("Hier schreibt dein Bett nach der ersten Runde.",
                "Your bed writes here after the first game."),
                x + 22, y + 54, 0xFF53392D, false);
        } else {
            BedDiary.Page entry = pages.get(page);
            Render.text(entry.date(), x + 22, y + 51, 0xFF644B3D, false);
            Render.rect(x + 22, y + 66, w - 44, 1, 0xFFB89C7A);
            int ty = y + 77;
            for (String line : Render.wrap(entry.text(Lang.english()), w - 44)) {
                Render.text(line, x + 22, ty, 0xFF402C26, false);
                ty += 12;
            }
            Render.text((page + 1) + " / " + pages.size(),
                x + 98, y + h - 23, 0xFFB3BFD1, false);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // This is drawn after super, so the heart sits on top of button 3; its colour reads the
        // page's favourite flag every frame, so favouriting needs no button rebuild.
        if (!pages.isEmpty()) {
            Icons.draw("heart", x + 74, y + h - 23, 10,
                pages.get(page).favorite ? 0xFFFF6D88 : 0xFFB3BFD1);
        }
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }
}
