/*
 * Shows a snapshot of remembered ender chest items in a 27-slot grid of 9 columns and 3 rows,
 * inside a fixed 160-tall window with a Back button. The remembered time is shown above the grid.
 * Contents are read once at init, so changes made while the screen is open appear only after it is
 * re-initialised. The Back button and Escape return to the parent screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.EnderChestMemory;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;

/**
 * Shows the remembered ender chest contents as a 9x3 slot grid.
 */
public final class EnderChestScreen extends GuiScreen {

    private final GuiScreen parent;
    private ItemStack[] items;
    private int x;
    private int y;
    private int w;

    public EnderChestScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // The drawing loop reads 27 entries, so this array must have at least 27 slots. Null
        // entries are drawn as empty slots.
        items = EnderChestMemory.contents();
        w = Math.min(360, field_146294_l - 24);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - 160) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 12, y + 127, w - 24, 20, Lang.tr("Zurück", "Back")));
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 160, 12, 245);
        Theme.title(Lang.tr("Enderchest-Erinnerung", "Ender chest memory"), x + 12, y + 12, 1.3F);
        Render.text(field_146289_q.func_78269_a(EnderChestMemory.timestamp(), w - 24), x + 12, y + 34, 0xFFB3BFD1, false);

        // Nine 20px slot strides make a 180px-wide grid, which is centered inside the window.
        int left = x + (w - 180) / 2;
        ItemStack hover = null;
        RenderHelper.func_74520_c();
        for (int i = 0; i < 27; i++) {
            int bx = left + i % 9 * 20;
            int by = y + 53 + i / 9 * 22;
            Render.rect(bx - 1, by - 1, 18, 18, Theme.card());
            if (items[i] == null) continue;
            field_146296_j.func_180450_b(items[i], bx, by);
            field_146296_j.func_180453_a(field_146289_q, items[i], bx, by, null);
            // Remembers the stack under the cursor so its tooltip is drawn after the buttons and
            // appears on top.
            if (mx >= bx && mx < bx + 18 && my >= by && my < by + 18) hover = items[i];
        }
        RenderHelper.func_74518_a();
        super.func_73863_a(mx, my, partialTicks);
        if (hover != null) func_146285_a(hover, mx, my);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Every button press returns to the parent, since Back is the only button.
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape goes back to the parent screen instead of the default handling.
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else super.func_73869_a(c, key);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
