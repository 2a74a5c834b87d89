/*
 * Searches for a city for the weather display and stores the chosen one. A query of at least two
 * characters is handed to AscyWeather.search, whose callback replaces the result list, clears the
 * busy flag and sets the status. Each frame draws the rows that fall inside the list area and
 * registers a click area for each visible row. Choosing a row passes its name and two Double
 * values to AscyWeather.setCity and returns to the parent, while Escape and Cancel go back without
 * changing the city.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWeather;
import de.dranetor.client.gui.menu.ThemeKit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/** Stadt für das Wetter suchen und wählen. */
public final class WeatherCityScreen extends CustomMenus.Base {

    private final GuiScreen parent;
    private GuiTextField search;
    /**
     * Each entry is {name String, Double, Double}, as the casts in choose and draw expect;
     * volatile because the search callback writes it and the draw loop reads it.
     */
    private volatile List<Object[]> results = new ArrayList<>();
    private volatile boolean busy;
    private String status = "";

    public WeatherCityScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override public boolean func_73868_f() {
        return false;
    }

    /**
     * Panel width is at most 360, and on narrower screens it stays 10 px short of each edge.
     */
    private int pw() {
        return Math.min(field_146294_l - 20, 360);
    }

    private int px() {
        return (field_146294_l - pw()) / 2;
    }

    @Override public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // The search field is 90 px narrower than the panel, leaving room for the Search button at
        // px + pw - 70.
        search = new RoundButton.Field(0, field_146289_q, px() + 10, 56, pw() - 90, 16);
        search.func_146203_f(60);
        search.func_146195_b(true);
    }

    @Override public void func_146281_b() {
        super.func_146281_b();
        // Key repeat, switched on at init, is switched off again on close.
        Keyboard.enableRepeatEvents(false);
    }

    private void search() {
        String q = search.func_146179_b();
        // Length is checked after trimming, so " a " is rejected, but the untrimmed text is what
        // gets sent.
        if (q.trim().length() < 2)
        {
            status = tr("Mindestens 2 Zeichen eingeben.", "Enter at least 2 characters.");
            return;
        }
        busy = true;
        status = tr("Suche …", "Searching …");
        // The callback may arrive later; until then busy keeps the searching text at the top of
        // the list.
        AscyWeather.search(q, r -> {
            results = r;
            busy = false;
            // An empty result becomes a "nothing found" message; otherwise the status is cleared.
            status = r.isEmpty() ? tr("Nichts gefunden.", "Nothing found.") : "";
        });
    }

    private void choose(Object[] r) {
        AscyWeather.setCity((Double) r[1], (Double) r[2], (String) r[0]);
        field_146297_k.func_147108_a(parent);
    }

    @Override
    void draw() {
        background(field_146297_k.field_71441_e != null);
        int px = px();
        int pw = pw();
        if (ThemeKit.on())
            ThemeKit.frame(px, 6, pw, field_146295_m - 12, 0);
        else
            Render.glass(px, 6, pw, field_146295_m - 12, 8, Theme.bg());
        Render.text("§l" + tr("Stadt für das Wetter", "City for the weather"), px + 10, 14, 0xFFFFFFFF, true);
        Render.textScaled("§7" + tr("Für das Wetter wird deine Stadt an Open-Meteo geschickt. Gespeichert wird nur Breite/Länge, grob gerundet.",
                "Your city is sent to Open-Meteo for the weather. Only latitude/longitude is stored, roughly rounded."),
                px + 10, 32, 0.8f, 0xFFC9D2E0, true);
        search.func_146194_f();
        if (search.func_146179_b().isEmpty() && !search.func_146206_l())
            Render.text("§8" + tr("Stadt eingeben …", "Enter a city …"), search.field_146209_f + 4, search.field_146210_g + 4, 0xFFFFFFFF, false);
        button(tr("Suchen", "Search"), px + pw - 70, 56, 60, 16, true, this::search);
        // The list area runs from y 80 to 30 px above the bottom; rows are 22 px including a 2 px
        // gap and are laid out from the top without scrolling.
        int top = 80;
        int bottom = field_146295_m - 30;
        int rowH = 22;
        // The scissor clips a row that crosses the bottom edge.
        Render.pushScissor(px, top, pw, bottom - top);
        int y = top;
        for (Object[] r : results) {
            // Rows wholly below the area get neither drawing nor a click area. With height 240 the
            // area ends at 210, so rows at 80 to 168 and the clipped one at 190 are shown, and the
            // next row at 212 is not.
            if (y + rowH > top && y < bottom) {
                boolean hov = mouseX >= px + 8 && mouseX < px + pw - 8 && mouseY >= y && mouseY < y + rowH - 2;
                Render.rounded(px + 8, y, pw - 16, rowH - 2, 5, hov ? Theme.cardHover() : Theme.card());
                Render.text("§f" + Render.trim((String) r[0], pw - 30), px + 14, y + 5, 0xFFFFFFFF, false);
                Object[] rr = r;
                // The click area matches the drawn card and is registered while drawing, so only
                // rows drawn in this frame can be chosen.
                buttons.add(new Object[]{(float) (px + 8), (float) y, (float) (pw - 16), (float) (rowH - 2), (Runnable) () -> choose(rr)});
            }
            y += rowH;
        }
        Render.popScissor();
        // While busy the status sits at the list top; otherwise a non-empty status shows in yellow
        // above the bottom bar.
        if (busy)
            Render.text("§7" + status, px + 10, top + 4, 0xFFFFFFFF, false);
        else if (!status.isEmpty())
            Render.text("§e" + status, px + 10, field_146295_m - 48, 0xFFFFFFFF, false);
        button(tr("Abbrechen", "Cancel"), px + pw - 70, field_146295_m - 26, 60, 16, false, () -> field_146297_k.func_147108_a(parent));
        if (AscyWeather.hasCity())
            Render.text("§8" + tr("Aktuell: ", "Current: ") + AscyWeather.city(), px + 10, field_146295_m - 26, 0xFFFFFFFF, false);
    }

    @Override public void func_73876_c() {
        // Updates the search field each tick, which keeps its cursor blinking.
        search.func_146178_a();
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE)
        {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // Enter or keypad Enter starts a search only while the field has focus; any other key is
        // passed to the field.
        if (search.func_146206_l() && (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER))
        {
            search();
            return;
        }
        search.func_146201_a(c, key);
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The field takes the click before the base class handles it.
        search.func_146192_a(mx, my, button);
        super.func_73864_a(mx, my, button);
    }
}
