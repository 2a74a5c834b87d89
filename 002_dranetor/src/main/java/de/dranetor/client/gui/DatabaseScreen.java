/*
 * Draws one panel that summarises the recorded rounds: a row of counter cards, a scrollable list
 * of recognised maps, and a side box of lines taken from RecordingDatabase.learned(). Layout is
 * computed in func_73866_w_, which runs again on every resize and also starts
 * RecordingDatabase.refresh(). Each frame, func_73863_a fetches RecordingDatabase.maps(), which is
 * null while reading, and passes it to the draw helpers, which show placeholders in that case. The
 * helpers share the mouse and hover fields: hover is cleared at the start of each frame, set by
 * whichever card or row is under the cursor, and drawn last as a tooltip.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RecordingDatabase;
import de.dranetor.client.module.general.RoundArchive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Overview of the recorded rounds: summary cards, the table of recognised maps and what the bots
 * learn from the recordings.
 */
public final class DatabaseScreen extends GuiScreen {

    /**
     * Screen reopened by the Back button and by Escape.
     */
    private final GuiScreen parent;

    /**
     * Panel rectangle, recomputed by func_73866_w_ so it follows the window size.
     */
    private int px, py, pw, ph;
    private int lw;                   // width of the map list column
    /**
     * Vertical bounds of the scrollable map list. Rows outside these bounds are clipped.
     */
    private int listTop, listBottom;
    /**
     * Scroll offset in pixels, where one row is 27 px. drawMaps sets maxScroll each frame, and the
     * wheel handler clamps against the last value it set.
     */
    private int scroll, maxScroll;

    /**
     * Tooltip for the current frame, or null when nothing is hovered.
     */
    private String hover;
    private int mouseX, mouseY;

    public DatabaseScreen(GuiScreen parent) {
        this.parent = parent;
    }

    /**
     * Returns the English text when Lang.english() is set, otherwise the German one.
     */
    private static String tr(String deText, String en) {
        return Lang.english() ? en : deText;
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void func_73866_w_() {
        // The panel keeps a 10 px margin and is capped at 900 px wide, and the map column takes 56
        // % of it. For example, a 500 px window gives pw 480, px 10 and lw 268.
        pw = Math.min(field_146294_l - 20, 900);
        ph = field_146295_m - 20;
        px = (field_146294_l - pw) / 2;
        py = 10;
        lw = (int) (pw * 0.56f);

        // Below the 32 px title strip the list leaves 44 px for the 40 px card row and its gap,
        // then 30 px for the heading and column labels. With py 10 this gives listTop 116.
        listTop = py + 32 + 44 + 30;
        listBottom = py + ph - 8;

        // Clearing first stops buttons from piling up, because this method runs again on every
        // resize.
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 3, 70, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, px + pw - 78 - 114, py + 3, 110, 20,
                "\u00A7b" + tr("Neu auswerten", "Re-analyse")));

        // Start the count right away
        RecordingDatabase.refresh();
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Button id 0 goes back and id 1 starts a full rebuild of the database.
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) RecordingDatabase.rebuild();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape.
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // Each wheel notch scrolls one 27 px row, against the sign of the wheel delta, and the
        // result is clamped to 0..maxScroll.
        if (w != 0) scroll = Math.max(0, Math.min(maxScroll, scroll - Integer.signum(w) * 27));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        func_146276_q_();
        Style.frame(px, py, pw, ph, 26f);

        String title = "\u00A7l" + tr("Datenbank deiner Runden", "Your round database");
        Render.text(title, px + 10, py + 9, -1, true);

        // The progress text goes right after the title and only appears while the database is
        // still reading.
        if (RecordingDatabase.busy()) {
            String progress = RecordingDatabase.progress();
            Render.text("\u00A7e" + tr("Wird eingelesen …", "Reading …")
                            + (progress.isEmpty() ? "" : " \u00A77" + progress),
                    px + 18 + Render.width(title), py + 9, -1, false);
        }

        RecordingDatabase.Db db = RecordingDatabase.maps();
        // Storing the mouse and clearing hover before the helpers run means a tooltip shows only
        // if a helper sets one this frame.
        mouseX = mx; mouseY = my; hover = null;

        drawCards(db, px + 8, py + 32, pw - 16, 40);
        drawMaps(db, mx, my);
        // The learned box sits right of the map column, from py+82 down to 8 px above the panel
        // bottom.
        drawLearned(px + lw + 12, py + 82, pw - lw - 20, py + ph - 8 - (py + 82));

        super.func_73863_a(mx, my, pt);
        // Drawing the tooltip after super keeps it above the buttons.
        if (hover != null) func_146283_a(Collections.singletonList(SignalText.nativeText(hover)), mx, my);
    }

    private void drawCards(RecordingDatabase.Db db, int x, int y, int w, int h) {
        // Simulator entries are counted in sim. Other entries count as real only when sharedBy is
        // empty, so shared entries fall in neither count.
        int real = 0;
        int sim = 0;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (e.sim) sim++;
            else if (e.sharedBy.isEmpty()) real++;
        }

        // Cards that need the database show "…" until maps() returns data. The round and simulator
        // counts come from RoundArchive and are always available.
        String[][] cards = {
                {String.valueOf(real), tr("Runden", "rounds")},
                {db == null ? "…" : String.valueOf(db.usable), tr("mit 3D-Karte", "with 3D map")},
                {db == null ? "…" : String.valueOf(db.named), tr("mit Namen", "with name")},
                {db == null ? "…" : String.valueOf(db.pristine), tr("vom Beginn", "from start")},
                {db == null ? "…" : String.valueOf(db.maps.size()), tr("Maps", "maps")},
                {db == null ? "…" : String.valueOf(playable(db)), tr("spielbar", "playable")},
                {db == null ? "…" : String.format(java.util.Locale.ROOT, "%.1f MB",
                        db.bytes / (1024.0 * 1024.0)), tr("Speicher", "storage")},
                {String.valueOf(sim), tr("Simulator", "simulator")},
        };

        // tips[i] is the tooltip for cards[i], so both arrays must keep the same length and order.
        String[] tips = {
                tr("Echte Runden in der Rundenzentrale", "Real rounds in the round center"),
                tr("Aufnahmen mit Karte und anderen Spielern (Hypixel)", "Recordings with map and other players (Hypixel)"),
                tr("Aufnahmen, die den Map-Namen kennen (seit 5.11)", "Recordings that know the map name (since 5.11)"),
                tr("Aufnahmen mit der Map vom Rundenbeginn (ohne gebaute Brücken)", "Recordings with the map from the round start (no built bridges)"),
                tr("Verschiedene Maps erkannt", "Different maps found"),
                tr("Davon im Simulator spielbar", "Of these playable in the simulator"),
                tr("Speicher aller Aufnahmen", "Storage of all recordings"),
                tr("Simulator-Runden: getrennt gespeichert, zählen nicht zur Datenbank", "Simulator rounds: stored separately, not part of the database"),
        };

        int n = cards.length;
        int gap = 4;
        // With w 464 and 8 cards separated by 4 px gaps, cw = (464 − 28) / 8 = 54.
        int cw = (w - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            int cx = x + i * (cw + gap);
            Render.rounded(cx, y, cw, h, 6f, 0x40000000);
            Render.textScaled("\u00A7f\u00A7l" + cards[i][0], cx + 6, y + 6, 1.5f, -1);

            String label = cards[i][1];
            while (Render.width(label) > cw - 10 && label.length() > 4) label = label.substring(0, label.length() - 2);
            Render.text("\u00A77" + label + (label.equals(cards[i][1]) ? "" : "…"), cx + 6, y + h - 12, -1, false);

            if (mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + h) hover = tips[i];
        }
    }

    /**
     * Counts maps with built set, the same flag that marks a row "playable" in the list.
     */
    private static int playable(RecordingDatabase.Db db) {
        int n = 0;
        for (RecordingDatabase.DbMap m : db.maps) if (m.built) n++;
        return n;
    }

    private void drawMaps(RecordingDatabase.Db db, int mx, int my) {
        int x = px + 8;
        int w = lw - 8;
        Render.text("\u00A7f\u00A7l" + tr("Maps", "Maps")
                        + " \u00A78\u00B7 \u00A77" + tr("Runden je Map – mehr Runden = genauerer Nachbau",
                        "rounds per map – more rounds = more accurate rebuild"),
                x, listTop - 24, -1, false);

        // Columns
        int cRounds = x + w - 150;
        int cStart = x + w - 110;
        int cState = x + w - 70;
        Render.text("\u00A78" + tr("Runden", "Rounds"), cRounds - 10, listTop - 11, -1, false);
        Render.text("\u00A78" + tr("Beginn", "Start"), cStart - 6, listTop - 11, -1, false);
        Render.text("\u00A78" + tr("Simulator", "Simulator"), cState - 4, listTop - 11, -1, false);

        // These early returns happen before the scissor is pushed and leave scroll and maxScroll
        // unchanged.
        if (db == null) {
            Render.text("\u00A77" + tr("Aufnahmen werden eingelesen …", "Reading recordings …"),
                    x + 4, listTop + 6, -1, false);
            return;
        }
        if (db.maps.isEmpty()) {
            Render.text("\u00A77" + tr("Noch keine Map erkannt – spiel ein paar Runden auf Hypixel.",
                            "No map found yet – play a few rounds on Hypixel."),
                    x + 4, listTop + 6, -1, false);
            return;
        }

        List<RecordingDatabase.DbMap> maps = db.maps;
        // Content height minus visible height. For 20 maps, content is 540 px; with 366 px
        // visible, maxScroll = 174. If everything fits, maxScroll is 0.
        maxScroll = Math.max(0, maps.size() * 27 - (listBottom - listTop));
        // Clamping again here handles a list that shrank since the last frame.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // The scissor confines rows to the list area. It must be popped after the loop.
        Render.pushScissor(x, listTop, w, listBottom - listTop);
        int y = listTop - scroll;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.", java.util.Locale.ROOT);
        for (RecordingDatabase.DbMap m : maps) {
            // Only rows that are at least partly visible are drawn. y > listTop−27 means the row's
            // bottom edge is below listTop.
            if (y > listTop - 27 && y < listBottom) {
                // Hover bounds are limited to the visible list area and leave out the 2 px gap, so
                // a half-hidden row does not react outside the clip.
                boolean hov = mx >= x && mx < x + w && my >= Math.max(y, listTop)
                        && my < Math.min(y + 27 - 2, listBottom);
                Render.rounded(x, y, w, 24f, 5f, hov ? 0x30FFFFFF : 0x18FFFFFF);

                // Depth bar: how much the rebuild has to work with
                float fill = Math.min(1f, m.rounds / 10f);
                Render.rounded(x + 3, y + 27 - 6, Math.max(2, (w - 6) * fill), 2f, 1f,
                        m.built ? 0xFF4ADE80 : 0xFFF59E0B);   // green = playable, warm = not yet

                String name = m.name;
                // The name is shortened two characters at a time until it fits before the rounds
                // column with 30 px to spare, keeping at least 6 characters.
                while (Render.width(name) > cRounds - x - 30 && name.length() > 6)
                    name = name.substring(0, name.length() - 2);
                Render.text("\u00A7f" + name + (name.equals(m.name) ? "" : "…"), x + 6, y + 2, -1, false);
                // m.last is turned into a Date and shown as day and month only. The team count is
                // added only when it is positive.
                Render.text("\u00A78" + tr("zuletzt ", "last ") + df.format(new Date(m.last))
                        + (m.teams > 0 ? " \u00B7 " + m.teams + tr(" Teams", " teams") : ""), x + 6, y + 12, -1, false);

                Render.centered("\u00A7f" + m.rounds, cRounds, y + 8, -1);
                Render.centered((m.pristine > 0 ? "\u00A7g" : "\u00A78") + m.pristine, cStart, y + 8, -1);

                if (m.built) {
                    Render.text("\u00A7g\u2714 " + tr("spielbar", "playable"), cState - 4, y + 8, -1, false);
                } else {
                    Render.text("\u00A76\u2716 " + tr("noch nicht", "not yet"), cState - 4, y + 8, -1, false);
                    // Unplayable maps explain the reason from RecordingDatabase.why(m.note).
                    if (hov) hover = RecordingDatabase.why(m.note) + " – "
                            + tr("weitere Runden auf dieser Map helfen", "more rounds on this map help");
                }
                // For playable maps the tooltip says whether any round from the start exists
                // (pristine > 0) or only end-of-round recordings.
                if (hov && m.built) hover = m.pristine == 0
                        ? tr("Aufnahmen nur vom Rundenende: gebaute Brücken werden herausgerechnet", "only end-of-round recordings: built bridges are filtered out")
                        : m.pristine + tr(" Runden mit der Map vom Rundenbeginn", " rounds with the map from the round start");
            }
            y += 27;
        }
        Render.popScissor();

        if (maxScroll > 0) {
            float h = listBottom - listTop;
            // The thumb length follows the visible share of the list: with 366 px visible and 540
            // px of content it is 366·366/540 ≈ 248 px. The offset then slides it from top to
            // bottom as scroll goes from 0 to maxScroll.
            float bar = h * h / (maps.size() * 27);
            Render.rect(x + w + 1, listTop + (h - bar) * scroll / maxScroll, 2, bar, 0x80FFFFFF);
        }
    }

    private void drawLearned(int x, int y, int w, int h) {
        Render.rounded(x, y, w, h, 6f, 0x30000000);
        int ty = y + 8;
        Render.text("\u00A7f\u00A7l" + tr("Das lernen die Bots daraus", "What the bots learn from it"), x + 8, ty, -1, false);
        ty += 16;
        for (String line : RecordingDatabase.learned()) {
            // The space check runs once per learned line, before its wrapped parts are drawn.
            if (ty > y + h - 12) break;
            // A line starting with "#" is a heading: the marker is removed, it gets 4 px extra
            // space above, and it is not wrapped.
            if (line.startsWith("#")) {
                ty += 4;
                Render.text("\u00A7b" + line.substring(1), x + 8, ty, -1, false);
                ty += 12;
                continue;
            }
            for (String part : wrap(line, w - 20)) {
                Render.text(part, x + 12, ty, -1, false);
                ty += 11;
            }
        }

        ty += 8;
        // The collecting tip appears only when at least 40 px remain in the box.
        if (ty < y + h - 40) {
            Render.text("\u00A7b" + tr("Tipp zum Sammeln", "Tip for collecting"), x + 8, ty, -1, false);
            ty += 12;
            for (String part : wrap("\u00A77" + tr("Sei schon in der Warte-Lobby, wenn die Runde startet, und stell die Sichtweite hoch – dann wird die ganze Map vom Rundenbeginn aufgenommen.",
                    "Be in the waiting lobby when the round starts and turn up your render distance – then the whole map is recorded from the start."), w - 20)) {
                Render.text(part, x + 12, ty, -1, false);
                ty += 10;
            }
        }
    }

    /**
     * Greedy word wrap by pixel width, splitting on single spaces. A line is broken only when it
     * already holds a word, so one word wider than w still gets a line of its own.
     */
    private static List<String> wrap(String s, int w) {
        List<String> out = new ArrayList<>();
        String color = "";
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (Render.width(next) > w && line.length() > 0) {
                out.add(line.toString());
                // Keep the section color on wrapped lines
                String l = line.toString();
                int c = l.lastIndexOf('\u00A7');
                // Copies the last section sign and its code character onto the next line. For
                // example, "§7a" wrapping before "b" gives "§7b". A line with no usable code keeps
                // the previous color.
                color = c >= 0 && c + 1 < l.length() ? l.substring(c, c + 2) : color;
                line = new StringBuilder(color + word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
