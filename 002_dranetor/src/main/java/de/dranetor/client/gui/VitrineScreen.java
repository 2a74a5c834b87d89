/*
 * Shows a centred panel with the number of destroyed beds from StatsBook.now().all.beds, laid out
 * as ten trophy tiles in two rows of five. From 1000 beds an extra wide tile appears beneath them.
 * Init computes the layout into px, py, pw and ph, and the draw method reuses it. The Back button
 * (id 0) and key code 1 both return to the screen passed to the constructor.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.StatsBook;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Trophäen-Vitrine: je 100 zerstörte Betten ein Pokal, ab 1000 der große Pokal. */
public final class VitrineScreen extends GuiScreen {
    /**
     * One colour per trophy tile; its ten entries match the ten tiles, so PALETTE[i] stays in
     * range in the loop below.
     */
    private static final int[] PALETTE = {0xFFEF4444, 0xFF3B82F6, 0xFF22C55E, 0xFFF59E0B, 0xFFA855F7,
            0xFFEC4899, 0xFF14B8A6, 0xFF64748B, 0xFFF97316, 0xFF06B6D4};
    /**
     * Picks the English text when Lang.english() is true, otherwise the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private final GuiScreen parent;
    private int px, py, pw, ph;

    public VitrineScreen(GuiScreen parent) { this.parent = parent; }

    public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is at most 460 × 300 and leaves at least 10 px on each side and 8 px above and
        // below on small screens.
        pw = Math.min(field_146294_l - 20, 460);
        ph = Math.min(field_146295_m - 16, 300);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Id 0 is the value checked in func_146284_a to return to parent.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20,
                tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 0xF8);
        Render.textScaledShadow("§l" + tr("Taros Vitrine", "Taro's cabinet"), px + 14, py + 12, 1.3f, -1);
        int beds = StatsBook.now().all.beds;
        Render.text("§7" + beds + " " + tr("zerstörte Betten", "beds destroyed"), px + 14, py + 34, -1, false);
        // Zehn Pokale: je 100 Betten; darunter der große Pokal ab 1000.
        int trophies = Math.min(10, beds / 100);
        // The lit count is beds / 100 capped at 10; 437 beds, for example, light tiles 0 to 3,
        // labelled 100 to 400, and the rest show ???. Columns are (pw - 40) / 5 wide, which is 84
        // px at full width, and rows are 78 px apart.
        float gx = px + 20, gy = py + 56, cell = (pw - 40) / 5f;
        for (int i = 0; i < 10; i++) {
            float x = gx + (i % 5) * cell, y = gy + (i / 5) * 78;
            boolean on = i < trophies;
            Theme.box(x, y, cell - 10, 70, 8, Theme.card());
            if (on) {
                Render.rounded(x + cell / 2 - 16, y + 14, 32, 32, 6, PALETTE[i]);
            } else {
                Render.rounded(x + cell / 2 - 16, y + 14, 32, 32, 6, 0x30FFFFFF); // noch gesperrt
            }
            String label = on ? String.valueOf((i + 1) * 100) : "???";
            Render.text((on ? "§f" : "§8") + label, x + cell / 2 - 10 - Render.width(label) / 2, y + 54, -1, false);
        }
        if (beds >= 1000) {
            // 156 equals two rows of 78 px, so the wide tile starts 10 px below the second row.
            float gyBig = gy + 156 + 10;
            Theme.box(gx, gyBig, pw - 40, 50, 10, Theme.card());
            Render.rounded(gx + 18, gyBig + 9, 32, 32, 6, 0xFFF2C14E);
            Render.text("§6§l" + tr("Der große Pokal – 1000+ Betten", "The grand trophy – 1000+ beds"), gx + 60, gyBig + 20, -1, false);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
