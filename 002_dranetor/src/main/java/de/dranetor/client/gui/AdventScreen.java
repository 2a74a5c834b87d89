/*
 * An advent calendar screen for one GameEvents.Def, with its doors laid out in 8 columns and as
 * many rows as needed, each tile placed by cell(). A click on a tile calls GameEvents.openDoor. A
 * fresh open plays a sound and shows the door's text in the bottom strip for 12 seconds, and
 * clicking a door that is already open shows its text again. Tiles are coloured by opened,
 * openable and hover state, with a tooltip under the mouse. When no text is showing, the bottom
 * strip shows how many doors are open.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.GameEvents;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.input.Keyboard;

/**
 * Adventskalender: ein Türchen pro Tag, verpasste lassen sich später öffnen.
 */
public final class AdventScreen extends GuiScreen {

    private final GuiScreen parent;
    private final GameEvents.Def ev;
    /**
     * Panel bounds set in init; cell() and all drawing depend on them, so they must be computed
     * before any click or render.
     */
    private int px, py, pw, ph;
    /**
     * The most recently shown door text; lastAt controls the 12-second display in the bottom
     * strip.
     */
    private String last;
    private long lastAt;

    public AdventScreen(GuiScreen parent, GameEvents.Def ev) {
        this.parent = parent;
        this.ev = ev;
    }

    private static final int COLS = 8;

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // The panel is capped at 560 by 320, with margins of at least 10 px at the sides and 8 px
        // at the top and bottom.
        pw = Math.min(field_146294_l - 20, 560);
        ph = Math.min(field_146295_m - 16, 320);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Id 0 is the only button, handled in func_146284_a.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    /** Kachel-Position mit variabler Zeilenzahl, damit alle Türchen ins Panel passen. */
    private float[] cell(int i) {
        // Ceiling division: 24 doors give 3 rows and 25 give 4; tiles shrink in height so every
        // row fits.
        int rows = (ev.doors.size() + COLS - 1) / COLS;
        float gx = px + 14, gy = py + 52;
        float gw = pw - 28, gh = ph - 52 - 46;
        // With pw = 560 the grid width is 532, so each tile is (532 - 42) / 8 = 61.25 px wide.
        float cw = (gw - (COLS - 1) * 6f) / COLS;
        float ch = (gh - (rows - 1) * 6f) / rows;
        // Column is i % 8 and row is i / 8, so index 9 lands in column 1, row 1.
        return new float[]{gx + (i % COLS) * (cw + 6), gy + (i / COLS) * (ch + 6), cw, ch};
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Calls super first so the Back button is handled.
        super.func_73864_a(mx, my, button);
        for (GameEvents.Door d : ev.doors) {
            // d.day is used as a 0-based tile index; the label shows day + 1.
            float[] c = cell(d.day);
            if (mx >= c[0] && mx <= c[0] + c[2] && my >= c[1] && my <= c[1] + c[3]) {
                // A null result means nothing opened now; only a door that is already open then
                // shows its text again, and locked doors do nothing.
                String t = GameEvents.openDoor(ev, d);
                if (t != null) {
                    last = t;
                    lastAt = System.currentTimeMillis();
                    field_146297_k.field_71439_g.func_85030_a("random.levelup", 0.5f, 1.6f);
                } else if (GameEvents.doorOpened(ev, d)) {
                    last = d.text(); // bereits auf -> Text nochmal zeigen
                    lastAt = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xaa03060c);
        Render.shadow(px, py, pw, ph, 12, 16, 120);
        Render.rounded(px, py, pw, ph, 12, 0xff0b1220);
        Render.rounded(px, py, pw, 3, 1.5f, ev.color);
        Render.textScaledShadow("\u00a7l" + tr("Adventskalender", "Advent calendar"), px + 14, py + 12, 1.4f, 0xffffffff);
        Render.text("\u00a77" + tr("Ein Türchen pro Tag – verpasste kannst du später öffnen.",
                "One door a day – you can open missed ones later."), px + 14, py + 32, 0xffffffff, false);

        DateTimeFormatter f = DateTimeFormatter.ofPattern(Lang.english() ? "d MMM" : "dd.MM.",
                Lang.english() ? java.util.Locale.ENGLISH : java.util.Locale.GERMANY);
        String hover = null;
        for (GameEvents.Door d : ev.doors) {
            float[] c = cell(d.day);
            boolean opened = GameEvents.doorOpened(ev, d);
            boolean can = GameEvents.doorOpenable(ev, d);
            boolean hov = mx >= c[0] && mx <= c[0] + c[2] && my >= c[1] && my <= c[1] + c[3];

            // Opened tiles are dark green, openable ones blue or the event colour on hover, and
            // locked ones dark grey.
            int bg = opened ? 0xff10261c
                    : can ? (hov ? ev.color : 0xff1e3a5f) : 0xff111827;
            Render.rounded(c[0], c[1], c[2], c[3], 8, bg);
            if (can && !opened) {
                Render.rounded(c[0] + 2, c[1] + 2, c[2] - 4, 3, 1.5f, hov ? 0xffffffff : ev.color); // Streifen für öffenbare Türchen
            }
            String num = (opened ? "\u00a7g" : can ? (hov ? "\u00a70" : "\u00a7f") : "\u00a78") + "\u00a7l" + (d.day + 1);
            // Width * 0.75 is half the width at 1.5 scale, which centres the number: text 12 px
            // wide starts 9 px left of centre.
            Render.textScaledShadow(num, c[0] + c[2] / 2f - Render.width(num) * 0.75f * 1f,
                    c[1] + c[3] / 2f - 9, 1.5f, 0xffffffff);
            // Datum unten in der Kachel
            String date = GameEvents.doorDate(ev, d).format(f);
            Render.textCentered((opened ? "\u00a72" : can ? "\u00a77" : "\u00a78") + date,
                    c[0] + c[2] / 2f, c[1] + c[3] - 12, 0xffffffff);

            // The tooltip shows the door text if open, a click hint if openable, otherwise the
            // date it unlocks.
            if (hov) hover = opened ? "\u00a7g\u2714 \u00a7f" + d.text()
                    : can ? "\u00a7e" + tr("Klick zum Öffnen", "Click to open")
                    : "\u00a77" + tr("Ab ", "From ") + date;
        }

        // Unterer Bereich: zuletzt geöffnetes Türchen, sonst Verlaufszähler
        if (last != null && System.currentTimeMillis() - lastAt < 12000) {
            // Wrapped to the strip width, with at most two lines shown.
            java.util.List<String> l = Render.font().func_78271_c(last, pw - 40);
            Render.rounded(px + 14, py + ph - 40, pw - 28, 28, 8, 0xff13243a);
            for (int i = 0; i < Math.min(2, l.size()); i++) {
                Render.text("\u00a7f" + l.get(i), px + 24, py + ph - 35 + i * 11, 0xffffffff, false);
            }
        } else {
            int n = 0;
            // Counts opened doors for the "n/total" line.
            for (GameEvents.Door d : ev.doors) n += GameEvents.doorOpened(ev, d) ? 1 : 0;
            Render.text("\u00a77" + n + "/" + ev.doors.size() + tr(" Türchen geöffnet", " doors opened"),
                    px + 14, py + ph - 30, 0xffffffff, false);
        }

        // Buttons are drawn after the tiles but before the tooltip, so the tooltip stays on top.
        super.func_73863_a(mx, my, pt);
        if (hover != null) {
            // Tooltip background width is capped at 320 px.
            float w = Math.min(Render.width(hover) + 12, 320);
            Render.rounded(mx + 8, my - 18, w, 14, 4, 0xf0070b14);
            Render.text(hover, mx + 14, my - 15, 0xffffffff, false);
        }
    }
}
