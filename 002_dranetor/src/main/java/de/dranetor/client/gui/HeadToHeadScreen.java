/*
 * A screen comparing the local player's stats with one named player's. `initGui` computes the
 * panel and counts archived rounds shared with the player once; resizes call it again but keep
 * that count. Every frame reads both stat objects from `FriendsOnline`, formats each `ROWS` entry,
 * and marks the better side according to the row's direction. It then shows the duel record from
 * `DuelLink`, or a loading line while it is null. The Back button or one key returns to the parent
 * screen.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.DuelLink;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.RoundArchive;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * "Kopf an Kopf": you against one player. Each row of the shared stats shows both values and
 * marks the better one; below are the duel record from the friends server and the saved rounds
 * in which both of you played.
 */
public final class HeadToHeadScreen extends GuiScreen {
    /** key, German, English, direction (1 higher is better, -1 lower, 0 neutral), shown as time. */
    private static final Object[][] ROWS = {
            {"rounds", "Runden", "Rounds", 0, false},
            {"win", "Siegquote", "Win rate", 1, false},
            {"finals", "Finals pro Runde", "Finals per round", 1, false},
            {"kills", "Kills pro Runde", "Kills per round", 1, false},
            {"score", "Bewertung", "Grade", 1, false},
            {"rush", "Rush nach", "Rush after", 0, true},
            {"armor", "Kettenrüstung nach", "Chain armour after", -1, true},
            {"streak", "Beste Serie", "Best streak", 1, false},
            {"rating", "Wertung", "Rating", 1, false}
    };

    private final GuiScreen parent;
    private final String name;
    /**
     * The panel is recomputed on every init: at most 460×300 with at least 10 px margin, centred.
     */
    private int px, py, pw, ph;
    /** Rounds in the archive with both players, and how many of them were won. */
    private int together = -1, togetherWon;

    public HeadToHeadScreen(GuiScreen parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        pw = Math.min(field_146294_l - 20, 460);
        ph = Math.min(field_146295_m - 20, 300);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück", "Back")));
        // -1 means not yet counted. Init runs again on resize, so the archive is scanned only once
        // per screen.
        if (together < 0) countRounds();
    }

    /** Counts the archived rounds that list this player, case-insensitively. */
    private void countRounds() {
        together = 0;
        togetherWon = 0;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Simulated rounds are skipped. The `break` keeps a name listed twice from counting
            // the same round twice.
            if (e.sim) continue;
            for (String p : e.players)
                if (p.equalsIgnoreCase(name)) {
                    together++;
                    if (e.won) togetherWon++;
                    break;
                }
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Button id 0 is the Back button created in init.
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    /** Stats of the player, looked up case-insensitively among the friends' values. */
    private JsonObject theirs() {
        // The first case-insensitive match wins; null means the player shares no stats.
        for (Map.Entry<String, JsonObject> e : FriendsOnline.friendStats().entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private static double val(JsonObject o, String k) {
        // A missing object or key gives -1, which `fmt` shows as a dash and the comparison treats
        // as no value.
        return o != null && o.has(k) ? o.get(k).getAsDouble() : -1;
    }

    private static String fmt(Object[] row, double v) {
        // Negative values mean missing, so they show as a dash.
        if (v < 0) return "–";
        if ((Boolean) row[4]) {
            int s = (int) Math.round(v);
            // Time rows are seconds shown as m:ss; for example, 125.4 becomes 125, which shows as
            // "2:05".
            return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
        }
        // Win rate is rounded to a whole percent; 57.6 shows as "58 %".
        if ("win".equals(row[0])) return Math.round(v) + " %";
        if ("finals".equals(row[0]) || "kills".equals(row[0]))
            return String.format(Locale.ROOT, "%.1f", v).replace('.', Lang.english() ? '.' : ',');
        return String.valueOf(Math.round(v));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("§l" + tr("Kopf an Kopf", "Head to head"), px + 14, py + 12, 0xFFF4F6FB, false);
        JsonObject mine = FriendsOnline.myStats(), other = theirs();
        // The label column is 170 px and the rest is split into two value columns; for example, pw
        // 460 gives (460 − 28 − 170) / 2 = 131 px each.
        float x0 = px + 14, label = 170, col = (pw - 28 - label) / 2f;
        float y = py + 40;
        Render.text("§b§l" + tr("Du", "You"), x0 + label, y, -1, false);
        // The name is trimmed to its column minus 6 px so it cannot run past the panel.
        Render.text("§f§l" + Render.trim(name, (int) col - 6), x0 + label + col, y, -1, false);
        y += 18;
        for (Object[] row : ROWS) {
            double a = val(mine, (String) row[0]), b = val(other, (String) row[0]);
            int dir = (Integer) row[3];
            // The better side gets the mark; equal values and neutral rows get none.
            int better = dir == 0 || a < 0 || b < 0 || a == b ? 0 : (a > b) == (dir > 0) ? 1 : 2;
            Render.text("§7" + (Lang.english() ? row[2] : row[1]), x0 + 8, y, -1, false);
            Render.text((better == 1 ? "§g▲ " : "§f") + fmt(row, a), x0 + label, y, -1, false);
            Render.text((better == 2 ? "§g▲ " : "§f") + fmt(row, b), x0 + label + col, y, -1, false);
            y += 16;
        }
        // Without the other player's stats, a hint explains why their column shows dashes.
        if (other == null)
            Render.text("§8" + tr("Keine Werte – nur Freunde mit demselben Freunde-Server teilen sie.",
                    "No values – only friends on the same friends server share them."), x0, y + 2, -1, false);
        y += 18;
        // Null while loading; otherwise indices 0–1 are the duel tally and 2–3 the two Elo values.
        int[] duel = DuelLink.h2h(name);
        String duels = duel == null ? "§7" + tr("Duell-Bilanz wird geladen …", "Loading duel record …")
                : "§f" + duel[0] + " §7: §f" + duel[1] + " §8· §7Elo §f" + duel[2] + " §7: §f" + duel[3];
        Render.text("§7" + tr("Duelle: ", "Duels: ") + duels, x0, y, -1, false);
        y += 14;
        // `Math.max` hides the -1 sentinel, and the win count appears only when there were shared
        // rounds.
        Render.text("§7" + tr("Gemeinsame Runden: ", "Rounds together: ") + "§f" + Math.max(0, together)
                + (together > 0 ? " §8· §7" + tr("davon gewonnen: ", "won: ") + "§f" + togetherWon : ""), x0, y, -1, false);
        super.func_73863_a(mx, my, pt);
    }
}
