/*
 * Lists every event from GameEvents.all() as a 44 px row with a status label on the right, and
 * opens a detail screen for the clicked row. Click handling and drawing both place rows through
 * rowY with the same 38 px-high box, so the two must change together. The rows are neither
 * scrolled nor clipped, so the list has to fit in the panel.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.GameEvents;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Event-Kalender: alle Events mit Status – laufend, als Nächstes, demnächst,
 * vorbei. Klick auf einen Eintrag öffnet seine Detailseite.
 */
public final class EventCalendarScreen extends GuiScreen {

    private final GuiScreen parent;
    private int px, py, pw, ph;

    public EventCalendarScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 480x300 and centred on the screen.
        pw = Math.min(field_146294_l - 20, 480);
        ph = Math.min(field_146295_m - 16, 300);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    /** Obere Kante der Zeile i (Zeilenhöhe 44). */
    private float rowY(int i) { return py + 44 + i * 44; }

    /** Klick auf einen Event-Eintrag öffnet seine Detailseite. */
    @Override protected void func_73864_a(int mx, int my, int btn) throws IOException {
        super.func_73864_a(mx, my, btn);
        List<GameEvents.Def> all = GameEvents.all();
        for (int i = 0; i < all.size(); i++) {
            float y = rowY(i);
            // The hit box has inclusive edges and is 38 px tall, leaving a 6 px gap before the
            // next row. For example, row 2 spans py + 132 to py + 170.
            if (mx >= px + 12 && mx <= px + pw - 12 && my >= y && my <= y + 38)
                open(all.get(i));
        }
    }

    /** Öffnet die Detailseite eines Events; Halloween hat einen eigenen Screen. */
    private void open(GameEvents.Def d) {
        // The legacy key halloween routes to its own screen, and every detail screen gets this
        // calendar as parent so going back returns here.
        if ("halloween".equals(d.legacy()))
            field_146297_k.func_147108_a(new HalloweenScreen(this));
        else
            field_146297_k.func_147108_a(new GameEventScreen(this, d));
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA03060C);
        Theme.window(px, py, pw, ph, 12, 245);
        Theme.title(tr("Event-Kalender", "Event calendar"), px + 14, py + 12, 1.4f);

        List<GameEvents.Def> all = GameEvents.all();
        // The next event is fetched once per frame and compared to each row by reference.
        GameEvents.Def next = GameEvents.next();
        for (int i = 0; i < all.size(); i++) {
            GameEvents.Def d = all.get(i);
            float y = rowY(i);
            boolean hov = mx >= px + 12 && mx <= px + pw - 12 && my >= y && my <= y + 38;
            boolean run = GameEvents.running(d), over = GameEvents.over(d);
            Theme.box(px + 12, y, pw - 24, 38, 8, hov ? Theme.cardHover() : Theme.card());
            // Finished events get a grey bar instead of their own colour.
            Render.rounded(px + 12, y + 6, 3, 26, 1.5f, over ? 0xFF334155 : d.color);
            Render.text("\u00a7l" + (over ? "\u00a77" : "\u00a7f") + d.name(), px + 24, y + 8, -1, false);
            // The subtitle is appended only when it is non-empty, and the whole line is trimmed to
            // pw - 50 px.
            String sub = "\u00a77" + GameEvents.range(d) + (d.subtitle().isEmpty() ? "" : " \u00a78\u00b7 " + d.subtitle());
            Render.text(Render.font().func_78269_a(sub, pw - 50), px + 24, y + 22, -1, false);
            // The status checks running first, then over, then whether the row is the next event,
            // and otherwise shows coming; only running rows show the days left.
            String state = run ? "\u00a7g\u25cf " + tr("Läuft", "Live") + " \u00a77\u00b7 "
                    + tr("noch ", "") + GameEvents.daysLeft(d) + tr(" Tage", " days left")
                    : over ? "\u00a78" + tr("Vorbei", "Over")
                    : d == next ? "\u00a7b" + tr("Als Nächstes", "Up next")
                    : "\u00a77" + tr("Demnächst", "Coming");
            // The status text is right-aligned 22 px inside the panel edge.
            Render.text(state, px + pw - 22 - Render.width(state), y + 8, -1, false);
        }
        Render.text("\u00a78" + tr("Neue Events kommen mit Updates dazu.", "New events arrive with updates."),
                px + 14, py + ph - 18, -1, false);
        // The back button is drawn after the rows so it stays visible on top.
        super.func_73863_a(mx, my, pt);
    }

}
