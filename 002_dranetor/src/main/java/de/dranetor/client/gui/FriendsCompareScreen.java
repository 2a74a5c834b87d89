/*
 * Draws a panel that either compares the player's saved round stats with up to five friends or
 * ranks training drills among mutual friends. In the stats view, each frame pulls data from
 * FriendsOnline, marks the best value in each row and records a clickable rectangle for each
 * friend name; the click handler turns a hit into a HeadToHeadScreen. In the records view, a
 * DrillBoard request is started once and polled in the tick handler. Its result is filtered and
 * sorted into drillRows, which the arrow buttons page through. The remaining top buttons open
 * AscendWeb pages.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.DrillBoard;
import de.dranetor.client.module.general.FriendsOnline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * "Mit Freunden vergleichen": shows you and your friends side by side in a few rows,
 * or the training records among mutual friends.
 */
public final class FriendsCompareScreen extends GuiScreen {
    /**
     * Entries are read by index and cast: [3] must be a boxed Integer and [4] a Boolean, so
     * drawing and fmt depend on this order and these types.
     */
    private static final Object[][] ROWS = {
            // key, German, English, direction (1 = higher is better, -1 = lower is better, 0 = neutral), shown as time
            {"rounds", "Runden", "Rounds", 0, false},
            {"win", "Siegquote", "Win rate", 1, false},
            {"finals", "Finals pro Runde", "Finals per round", 1, false},
            {"kills", "Kills pro Runde", "Kills per round", 1, false},
            {"score", "Bewertung", "Grade", 1, false},
            {"rush", "Rush nach", "Rush after", 0, true},
            {"armor", "Kettenr\u00fcstung nach", "Chain armour after", -1, true}
    };

    private final GuiScreen parent;
    private boolean drills;
    /**
     * Non-null from the start of a fetch until the tick handler has consumed its result.
     */
    private CompletableFuture<JsonObject> drillRequest;
    private final List<JsonObject> drillRows = new ArrayList<>();
    /**
     * Index into drillRows, moved cyclically by the arrow buttons and reset to 0 on each load.
     */
    private int drillSelection;
    /**
     * Drawn only while drillRows is empty, so after a load it holds the message for a list the
     * filter left empty.
     */
    private String drillStatus = "";
    private int px, py, pw, ph;

    public FriendsCompareScreen(GuiScreen parent) { this.parent = parent; }
    public FriendsCompareScreen(GuiScreen parent, boolean drills) {
        this.parent = parent; this.drills = drills;
    }

    /** Loads the records among mutual friends in the background. */
    private void loadDrills() {
        // Clearing rows and selection first keeps drawDrills from indexing an old list while the
        // new request runs.
        drillRows.clear(); drillSelection = 0;
        drillStatus = tr("Lade Trainingsrekorde \u2026", "Loading training records \u2026");
        drillRequest = DrillBoard.rankings();
    }

    @Override public void func_73876_c() {
        // Polled each tick, so drillRows and drillStatus are changed only from this handler.
        if (drillRequest != null && drillRequest.isDone()) {
            try {
                JsonObject result = drillRequest.join();
                // A null result is treated as the feature being switched off and produces a prompt
                // to enable it.
                if (result == null) {
                    drillStatus = tr("Freunde-Server und \u201eMeine Werte teilen\u201c einschalten.",
                            "Enable the friends server and \u2018Share my stats\u2019.");
                } else if (result.has("drills")) {
                    // Duel and weekly keys are left out.
                    for (JsonElement e : result.getAsJsonArray("drills")) {
                        JsonObject row = e.getAsJsonObject();
                        String k = row.get("key").getAsString();
                        if (!k.startsWith("duel") && !k.startsWith("wochepkt")) drillRows.add(row);
                    }
                    // Sorting by key gives the arrow buttons a fixed order, so the same set of
                    // drills shows the same n/total positions after every reload.
                    drillRows.sort((a, b) -> a.get("key").getAsString()
                            .compareTo(b.get("key").getAsString()));
                    // Set even when rows were added; it becomes visible only if nothing passed the
                    // filter.
                    drillStatus = tr("Noch keine gemeinsame \u00dcbung mit einem gegenseitigen Freund.",
                            "No shared drill with a mutual friend yet.");
                }
            } catch (Exception error) {
                // Reached when the future completed with an exception or when an entry lacks the
                // expected fields, since join and the Gson getters throw.
                drillStatus = tr("Rangliste nicht erreichbar. Bitte erneut laden.",
                        "Ranking unavailable. Please try reloading.");
            }
            // Cleared in every branch, so the result is applied exactly once and a later load can
            // start.
            drillRequest = null;
        }
    }
    /**
     * Filled on each stats-table draw with an x, y, width, height rectangle per friend name,
     * parallel to hitNames; the click handler reads both lists by the same index.
     */
    private final List<float[]> nameHits = new ArrayList<>();
    private final List<String> hitNames = new ArrayList<>();
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is at most 640 by 300, with at least 10 px around it. For example, a 500-wide
        // window gives pw 480, which is below 540 and so places Scrims under the title.
        pw = Math.min(field_146294_l - 20, 640);
        ph = Math.min(field_146295_m - 20, 300);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(3, px + pw - 300, py + 6, 66, 20, tr("Finden", "Find")));
        field_146292_n.add(new RoundButton(2, px + pw - 228, py + 6, 72, 20, tr("Duelle", "Challenges")));
        // On narrow windows the Scrims button moves below the title.
        if (pw >= 540) {
            field_146292_n.add(new RoundButton(4, px + pw - 372, py + 6, 66, 20, "Scrims"));
        } else {
            field_146292_n.add(new RoundButton(4, px + 14, py + 24, 66, 12, "Scrims"));
        }
        field_146292_n.add(new RoundButton(1, px + pw - 150, py + 6, 66, 20, tr("Teams", "Teams")));
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zur\u00fcck", "Back")));
        // The label names the other view, because pressing this button switches to it.
        field_146292_n.add(new RoundButton(5, px + 14, py + ph - 28, 142, 20, drills
                ? tr("Rundenwerte", "Game stats") : tr("Trainingsrekorde", "Training records")));
        if (drills) {
            field_146292_n.add(new RoundButton(6, px + 162, py + ph - 28, 40, 20, "\u2039"));
            field_146292_n.add(new RoundButton(7, px + 208, py + ph - 28, 40, 20, "\u203a"));
            field_146292_n.add(new RoundButton(8, px + pw - 120, py + ph - 28, 106, 20,
                    tr("Neu laden", "Reload")));
            // Fetches only on the first entry into the records view. A rebuild after a resize, or
            // a later switch back, finds rows or a status already present and reuses them.
            if (drillRequest == null && drillRows.isEmpty() && drillStatus.isEmpty()) loadDrills();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Id 5 toggles the view and clears the name rectangles; the records view never refreshes
        // them, so old ones could otherwise still open a head-to-head.
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) AscendWeb.openTeams();
        else if (button.field_146127_k == 2) AscendWeb.openChallenges();
        else if (button.field_146127_k == 3) AscendWeb.openFinder();
        else if (button.field_146127_k == 4) AscendWeb.openScrims();
        else if (button.field_146127_k == 5) { drills = !drills; nameHits.clear(); hitNames.clear(); func_73866_w_(); }
        else if ((button.field_146127_k == 6 || button.field_146127_k == 7) && !drillRows.isEmpty()) {
            // Adding size - 1 steps back with wrap-around. For example, with 4 drills, button 6
            // moves from 0 to 3 and button 7 moves from 3 to 0.
            drillSelection = (drillSelection + (button.field_146127_k == 6 ? drillRows.size() - 1 : 1))
                    % drillRows.size();
        } else if (button.field_146127_k == 8) {
            // When DrillBoard reports it is unavailable, Reload opens the menu for the
            // friendsonline module instead.
            if (DrillBoard.available()) loadDrills();
            else field_146297_k.func_147108_a(ModMenu.forModule("friendsonline"));
        }
    }

    @Override
    protected void func_73869_a(char ch, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73864_a(int mx, int my, int btn) throws IOException {
        super.func_73864_a(mx, my, btn);
        // The name rectangles are checked after button handling, and the first match opens
        // HeadToHeadScreen with this screen as parent.
        for (int i = 0; i < nameHits.size(); i++) {
            float[] r = nameHits.get(i);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                field_146297_k.func_147108_a(new HeadToHeadScreen(this, hitNames.get(i)));
                return;
            }
        }
    }

    /** Formats one value the way a human reads it. A negative value means: no data for this person. */
    private static String fmt(Object[] row, double v) {
        // val returns -1 for a missing person or key, and that case shows a dash.
        if (v < 0) return "\u2013";
        // Time rows: for example, 125.4 rounds to 125 s and prints as 2:05.
        if ((Boolean) row[4]) {
            int s = (int) Math.round(v);
            return s / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", s % 60);
        }
        // For example, 66.6 prints as 67 %.
        if ("win".equals(row[0])) return Math.round(v) + " %";
        if ("finals".equals(row[0]) || "kills".equals(row[0]))
            return String.format(java.util.Locale.ROOT, "%.1f", v).replace('.', Lang.english() ? '.' : ',');
        return String.valueOf(Math.round(v));
    }

    private static double val(JsonObject o, String k) {
        // The -1 sentinel covers both a null person and an absent key; fmt and the best-value
        // search treat any negative value as no data.
        return o != null && o.has(k) ? o.get(k).getAsDouble() : -1;
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("\u00a7l" + (drills ? tr("Freundesrekorde", "Friends\u2019 records")
                        : tr("Mit Freunden vergleichen", "Compare with friends")),
                px + 14, py + 12, 0xFFF4F6FB, false);
        // The records view returns early, so the stats table and the name rectangles are not
        // rebuilt in that mode.
        if (drills) { drawDrills(); super.func_73863_a(mx, my, pt); return; }

        // Columns: you first, then up to five friends with the most rounds.
        List<String> names = new ArrayList<>();
        List<JsonObject> cols = new ArrayList<>();
        names.add(tr("Du", "You")); cols.add(FriendsOnline.myStats());
        List<Map.Entry<String, JsonObject>> fs = new ArrayList<>(FriendsOnline.friendStats().entrySet());
        // Sorts by rounds, highest first; friends without a rounds value get -1 and sort last, so
        // the five-friend limit cuts them first.
        fs.sort((a, b) -> Double.compare(val(b.getValue(), "rounds"), val(a.getValue(), "rounds")));
        for (int i = 0; i < Math.min(5, fs.size()); i++) {
            names.add(fs.get(i).getKey()); cols.add(fs.get(i).getValue());
        }

        // Your column is still kept when your own stats are null, and each of its rows then shows
        // a dash.
        if (cols.get(0) == null)
            Render.text("\u00a77" + tr("F\u00fcr den Vergleich brauchst du mindestens 3 gespeicherte Runden.",
                    "You need at least 3 saved rounds to compare."), px + 14, py + 40, 0xFFFFFFFF, false);
        if (names.size() == 1) {
            Render.text("\u00a77" + tr("Noch keine Werte von Freunden \u2013 sie brauchen Ascend 5.49+ mit demselben Freunde-Server",
                    "No values from friends yet \u2013 they need Ascend 5.49+ with the same friends server"),
                    px + 14, py + 54, 0xFFFFFFFF, false);
            Render.text("\u00a78" + tr("und m\u00fcssen dich als Freund eingetragen haben (wie du sie).",
                    "and must have added you as a friend (like you did)."), px + 14, py + 66, 0xFFFFFFFF, false);
        }

        // Column widths scale with the number of people shown.
        float x0 = px + 14;
        float label = 150;
        // For example, pw 640 with six people gives (640 - 28 - 150) / 6 = 77, while two people
        // give 231, capped to 90.
        float colW = Math.min(90, (pw - 28 - label) / Math.max(1, names.size()));
        // The table starts lower, at py + 90, whenever a hint is drawn above it.
        float y = names.size() == 1 || cols.get(0) == null ? py + 90 : py + 44;
        Theme.box(x0, y - 8, pw - 28, ROWS.length * 18 + 30, 8, Theme.card());

        // Friend names are clickable and open the head-to-head of you versus that friend.
        nameHits.clear(); hitNames.clear();
        for (int c = 0; c < names.size(); c++) {
            String n = Render.trim(names.get(c), (int) colW - 6);
            float nx = x0 + label + c * colW;
            // Only friend columns (c > 0) get hover styling and a hit rectangle; your own name
            // cannot be clicked.
            boolean hov = c > 0 && mx >= nx - 2 && mx < nx + Render.width("\u00a7l" + n) + 2
                    && my >= y - 2 && my < y + 10;
            Render.text((c == 0 ? "\u00a7b\u00a7l" : hov ? "\u00a7e\u00a7l\u00a7n" : "\u00a7f\u00a7l") + n,
                    nx, y, -1, false);
            if (c > 0) {
                // The rectangle extends 2 px beyond the bold name on each side and is 12 px high,
                // matching the hover test.
                nameHits.add(new float[]{nx - 2, y - 2, Render.width("\u00a7l" + n) + 4, 12});
                hitNames.add(names.get(c));
            }
        }
        y += 18;
        for (Object[] row : ROWS) {
            int dir = (Integer) row[3];
            // Find the best value so it can be marked.
            double best = Double.NaN;
            for (JsonObject o : cols) {
                double v = val(o, (String) row[0]);
                // Direction picks the comparison. For a -1 row with values 300, 240 and -1, best
                // is 240. Neutral rows leave best as NaN, so nothing is marked.
                if (v >= 0 && dir != 0 && (Double.isNaN(best) || (dir > 0 ? v > best : v < best))) best = v;
            }
            Render.text("\u00a77" + (Lang.english() ? row[2] : row[1]), x0 + 8, y, -1, false);
            for (int c = 0; c < cols.size(); c++) {
                double v = val(cols.get(c), (String) row[0]);
                // Tied values are all marked, and a lone column is never marked because there is
                // nothing to compare it with.
                boolean top = v >= 0 && !Double.isNaN(best) && v == best && cols.size() > 1;
                Render.text((top ? "\u00a7g\u25b2 " : "\u00a7f") + fmt(row, v),
                        x0 + label + c * colW, y, -1, false);
            }
            y += 18;
        }
        Render.text("\u00a78" + tr("Gr\u00fcn = Bester in der Gruppe \u00b7 Werte aus den gespeicherten Hypixel-Runden \u00b7 Rush und R\u00fcstung aus den Aufnahmen",
                        "Green = best in the group \u00b7 values from saved Hypixel rounds \u00b7 rush and armour from recordings"),
                px + 14, py + ph - 44, -1, false);
        if (names.size() > 1)
            Render.text("\u00a77" + tr("Klick auf einen Namen: Kopf an Kopf", "Click a name: head to head"), px + 14, py + ph - 58, -1, false);
        super.func_73863_a(mx, my, pt);
    }

    /** Draws the ranking of the currently selected drill. */
    private void drawDrills() {
        // With no rows, the status is wrapped at 14 px per line; this covers the loading,
        // disabled, error and no-shared-drill messages.
        if (drillRows.isEmpty()) {
            int ly = py + 58;
            for (String l : Render.wrap(drillStatus, pw - 28)) {
                Render.text(l, px + 14, ly, 0xFFB3BFD1, false);
                ly += 14;
            }
            return;
        }
        JsonObject drill = drillRows.get(drillSelection);
        Render.text(Render.trim(DrillBoard.title(drill.get("key").getAsString()), pw - 28),
                px + 14, py + 45, 0xFFF4F6FB, false);
        Render.text((drillSelection + 1) + "/" + drillRows.size()
                        + tr(" \u00b7 Nur gegenseitige Freunde", " \u00b7 Mutual friends only"),
                px + 14, py + 61, 0xFFB3BFD1, false);
        // When lower is set, the value prints with two decimals and an s suffix; otherwise it is
        // rounded to a whole number.
        boolean lower = drill.get("lower").getAsBoolean();
        int rank = 0;
        for (JsonElement element : drill.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            int ry = py + 82 + rank * 20;
            // Stops before the button strip: with ph 300, 82 + 20 * rank + 18 stays within 264 up
            // to rank 8, so nine entries fit.
            if (ry + 18 > py + ph - 36) break;
            // The player's own entry gets the highlighted card and the label You instead of a
            // name.
            Style.card(px + 14, ry, pw - 28, 18, row.get("me").getAsBoolean() ? 1f : 0f);
            String name = row.get("me").getAsBoolean() ? tr("Du", "You") : row.get("name").getAsString();
            Render.text((rank + 1) + ". " + name, px + 22, ry + 5, 0xFFF4F6FB, false);
            double value = row.get("value").getAsDouble();
            String shown = lower ? String.format(java.util.Locale.ROOT, "%.2f s", value)
                    : String.valueOf(Math.round(value));
            Render.text(shown, px + pw - 22 - Render.width(shown), ry + 5, 0xFFB3BFD1, false);
            rank++;
        }
    }
}
