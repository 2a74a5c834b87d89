/*
 * Shows one recorded round (A) beside a comparison round (B). A statistics table on the left marks
 * the better value of each rated metric in green, and a plot on the right draws both movement
 * paths. The constructor loads A and finds the partner through RoundCompare.partner for the
 * current mode. Clicking a chip changes mode and reloads B through load(). Each frame drawChips
 * rebuilds chipHits, which the mouse handler then tests, so hit areas always match the last drawn
 * frame. Both paths share one scale only when the rounds have the same non-empty map name;
 * otherwise each path is scaled on its own.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RoundCompare;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.input.Keyboard;

/** Runde gegen Runde legen: Kennzahlen paarweise ausgerichtet und farblich abgesetzt – das Besserere leuchtet
 *  grün, Abweichungen sind sofort sichtbar. Rechts beide Wege übereinandergelegt; liegen sie auf derselben Map
 *  auf demselben Maßstab, erkennt man die unterschiedliche Spielweise auf einen Blick. */
public final class CompareScreen extends GuiScreen {

    /** Farbe A (dein Weg) und B (Vergleich). */
    private static final int A = 0xFF60A5FA, B = 0xFFFB923C, BETTER = 0xFF4ADE80;

    /**
     * Screen to return to on Back or Escape.
     */
    private final GuiScreen parent;
    /**
     * Id of round A; RoundCompare.of and partner are both keyed by it.
     */
    private final long id;
    /** Womit wird verglichen: 0 = Runde davor, 1 = beste Runde auf dieser Map, 2 = deine beste Runde. */
    private int mode = 1;
    /**
     * Panel rectangle, recomputed on every layout pass.
     */
    private int px, py, pw, ph;
    /**
     * round is null when A can't be read, and other is null when no partner exists for the current
     * mode; the drawing code checks both.
     */
    private RoundCompare.Stats round, other;
    /**
     * One entry per chip, holding {x, y, width, height, mode index}.
     */
    private final List<float[]> chipHits = new ArrayList<>();

    public CompareScreen(GuiScreen parent, long id) {
        this.parent = parent;
        this.id = id;
        this.round = RoundCompare.of(id);
        // Gibt es keine beste Runde auf dieser Map, wird mit der Runde davor verglichen.
        if (RoundCompare.partner(id, 1) < 0) mode = 0;
        load();
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    private void load() {
        // partner yields a round id for the given mode, or a negative value when there is none.
        long p = RoundCompare.partner(id, mode);
        other = p < 0 ? null : RoundCompare.of(p);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // Panel is at most 720×380 with a 10 px margin per side, centred; e.g. an 854 px wide
        // screen gives pw 720 and px 67.
        pw = Math.min(field_146294_l - 20, 720);
        ph = Math.min(field_146295_m - 20, 380);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Button id 0 is the only button and is handled in the action callback.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück", "Back")));
    }

    @Override protected void func_146284_a(GuiButton btn) {
        if (btn.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73864_a(int mx, int my, int b) throws IOException {
        // super runs first so the Back button still reacts; then the chips are tested.
        super.func_73864_a(mx, my, b);
        for (float[] h : chipHits)
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3] && mode != (int) h[4]) {
                mode = (int) h[4];
                load();
                return;
            }
    }

    private static String mmss(int sec) {
        // Negative seconds mean "not recorded" and show a dash; e.g. 125 becomes "2:05".
        return sec < 0 ? "–" : (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    private static String title(RoundCompare.Stats s) {
        // The round id is read as epoch milliseconds and formatted in the default time zone; an
        // empty map name falls back to a generic label.
        return (s.map.isEmpty() ? tr("Runde", "Round") : s.map) + " · "
                + new SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT).format(new Date(s.id));
    }

    @Override public void func_73863_a(int mx, int my, float part) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Render.text("§l" + tr("Runden vergleichen", "Compare rounds"), px + 14, py + 12, 0xFFF4F6FB, false);
        drawChips(mx, my);

        // Only a missing A blocks the whole view; a missing B is handled inside table().
        if (round == null) {
            Render.text("§h" + tr("Diese Runde ist nicht lesbar.", "This round can't be read."),
                    px + 14, py + 50, 0xFFFFFFFF, false);
            super.func_73863_a(mx, my, part);
            return;
        }

        float top = py + 50;
        // Table takes 52 % of the panel width. With pw 720 that is tw 374.4, so the table is 360.4
        // wide and the map 321.6.
        float tw = pw * 0.52f;
        table(px + 14, top, tw - 14, ph - 64);
        map(px + tw + 10, top, pw - tw - 24, ph - 64);

        super.func_73863_a(mx, my, part);
    }

    private void drawChips(int mx, int my) {
        // Cleared before redrawing so clicks never hit positions from an older layout.
        chipHits.clear();
        String[] names = {tr("Runde davor", "Previous round"), tr("Beste auf dieser Map", "Best on this map"),
                tr("Deine beste Runde", "Your best round")};
        float x = px + 14, y = py + 28;
        Render.text("§8" + tr("vergleichen mit:", "compare with:"), x, y + 4.5f, 0xFFFFFFFF, false);
        // Chips start 8 px after the measured label text.
        x += Render.width(tr("vergleichen mit:", "compare with:")) + 8;
        for (int i = 0; i < names.length; i++) {
            // 8 px padding on each side of the chip label.
            float w = Render.width(names[i]) + 16;
            boolean sel = i == mode;
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + 16;
            Theme.box(x, y, w, 16, 8, sel ? Theme.accent() : hov ? Theme.cardHover() : Theme.card());
            Render.text(names[i], x + 8, y + 4.5f, sel ? 0xFFFFFFFF : 0xFFB4BCCB, false);
            // The mode index is stored as a float in slot 4 and cast back on click.
            chipHits.add(new float[] {x, y, w, 16, i});
            x += w + 5;
        }
    }

    /** Eine Vergleichszeile: Name, A, B – optional mit "besser"-Hervorhebung in Grün. */
    private float row(float x, float y, float w, String name, String va, String vb, double na, double nb, int betterWhen) {
        // Same 46 % and 74 % columns as the header in table(), so values sit under A and B.
        float c1 = x + w * 0.46f, c2 = x + w * 0.74f;
        // Eine Hervorhebung nur, wenn sich die Werte wirklich unterscheiden – und nicht bei nicht bewerteten Werten.
        boolean known = na >= 0 && nb >= 0 && betterWhen != 0 && na != nb;
        // betterWhen > 0 means higher wins and < 0 means lower wins; e.g. deaths 2 vs 4 with -1
        // turns A's value green.
        boolean aWins = known && (betterWhen > 0 ? na > nb : na < nb);
        Render.text("§7" + name, x + 8, y, 0xFFFFFFFF, false);
        Render.text(va, c1, y, known && aWins ? BETTER : 0xFFF4F6FB, false);
        Render.text(vb, c2, y, known && !aWins ? BETTER : 0xFFF4F6FB, false);
        // Returns the y of the next row, using a 13 px line height.
        return y + 13;
    }

    private void table(float x, float y, float w, float h) {
        Theme.box(x, y, w, h, 8, Theme.card());
        float c1 = x + w * 0.46f, c2 = x + w * 0.74f;
        // Kopfzeile mit den Seitenfarben.
        Render.circle(c1 - 6, y + 11.5f, 3, A);
        Render.text("§lA", c1, y + 8, 0xFFF4F6FB, false);
        Render.circle(c2 - 6, y + 11.5f, 3, B);
        Render.text("§lB", c2, y + 8, 0xFFF4F6FB, false);
        // A's caption always sits near the bottom, even without a partner.
        Render.text("§8A: " + Render.trim(title(round), (int) (w - 30)), x + 8, y + h - 26, 0xFFFFFFFF, false);
        // Without B only the message is drawn; the rows and B's caption are skipped.
        if (other == null) {
            Render.text("§7" + tr("Keine passende Runde zum Vergleichen.", "No round to compare with."),
                    x + 8, y + 30, 0xFFFFFFFF, false);
            return;
        }
        Render.text("§8B: " + Render.trim(title(other), (int) (w - 30)), x + 8, y + h - 14, 0xFFFFFFFF, false);
        float ry = y + 26;
        // Weight 0 for result, duration, leave time and bed time shows the values with no
        // highlight.
        ry = row(x, ry, w, tr("Ergebnis", "Result"),
                round.won ? "§g" + tr("Sieg", "Win") : "§h" + tr("Niederlage", "Loss"),
                other.won ? "§g" + tr("Sieg", "Win") : "§h" + tr("Niederlage", "Loss"), 0, 0, 0);
        ry = row(x, ry, w, tr("Bewertung", "Grade"), String.valueOf(round.score), String.valueOf(other.score),
                round.score, other.score, 1);
        ry = row(x, ry, w, tr("Dauer", "Duration"), mmss(round.duration), mmss(other.duration), 0, 0, 0);
        ry = row(x, ry, w, "Kills", String.valueOf(round.kills), String.valueOf(other.kills), round.kills, other.kills, 1);
        ry = row(x, ry, w, "Final Kills", String.valueOf(round.finals), String.valueOf(other.finals), round.finals, other.finals, 1);
        ry = row(x, ry, w, tr("Betten", "Beds"), String.valueOf(round.beds), String.valueOf(other.beds), round.beds, other.beds, 1);
        ry = row(x, ry, w, tr("Tode", "Deaths"), String.valueOf(round.deaths), String.valueOf(other.deaths), round.deaths, other.deaths, -1);
        // Zeitpunkte: ein späterer erster Tod ist besser, frühere Ausrüstung ebenso.
        ry = row(x, ry, w, tr("Erster Tod", "First death"), mmss(round.firstDeath), mmss(other.firstDeath),
                round.firstDeath < 0 ? 99999 : round.firstDeath, other.firstDeath < 0 ? 99999 : other.firstDeath, 1);
        // An item never obtained has a negative time and counts as unknown in row(), so it gets no
        // highlight.
        ry = row(x, ry, w, tr("Kettenrüstung", "Chain armour"), mmss(round.armorAt), mmss(other.armorAt),
                round.armorAt, other.armorAt, -1);
        ry = row(x, ry, w, tr("Steinschwert", "Stone sword"), mmss(round.swordAt), mmss(other.swordAt),
                round.swordAt, other.swordAt, -1);
        ry = row(x, ry, w, tr("Insel verlassen", "Left island"), mmss(round.leaveAt), mmss(other.leaveAt), 0, 0, 0);
        ry = row(x, ry, w, tr("Zeit am Bett", "Time at bed"),
                round.basePct < 0 ? "–" : round.basePct + " %", other.basePct < 0 ? "–" : other.basePct + " %", 0, 0, 0);
        // Eine Erkenntnis, nicht noch eine Zeile: konkret und ehrlich.
        String hint = hint();
        // Hint is drawn 6 px below the last row and trimmed to the card width.
        if (hint != null) Render.text("§e" + Render.trim(hint, (int) w - 16), x + 8, ry + 6, 0xFFFFFFFF, false);
    }

    /** Der erste deutliche Unterschied (Rüstung, erster Tod, Zeit am Bett) als Satz.
     *  Null, wenn es keinen nennenswerten Unterschied gibt. */
    private String hint() {
        // Checks run in order (armour ≥ 30 s, first death ≥ 60 s, bed time ≥ 25 points), and only
        // the first that applies is returned. E.g. armour at 150 vs 200 gives "Armour in A 0:50
        // earlier than in B".
        if (round.armorAt >= 0 && other.armorAt >= 0 && Math.abs(round.armorAt - other.armorAt) >= 30)
            return tr("Rüstung in A " + mmss(Math.abs(round.armorAt - other.armorAt))
                            + (round.armorAt < other.armorAt ? " früher" : " später") + " als in B",
                    "Armour in A " + mmss(Math.abs(round.armorAt - other.armorAt))
                            + (round.armorAt < other.armorAt ? " earlier" : " later") + " than in B");
        // Needs both rounds to have a death; a round without one is skipped here.
        if (round.firstDeath >= 0 && other.firstDeath >= 0 && Math.abs(round.firstDeath - other.firstDeath) >= 60)
            return tr("Erster Tod in A " + mmss(Math.abs(round.firstDeath - other.firstDeath))
                            + (round.firstDeath < other.firstDeath ? " früher" : " später"),
                    "First death in A " + mmss(Math.abs(round.firstDeath - other.firstDeath))
                            + (round.firstDeath < other.firstDeath ? " earlier" : " later"));
        // basePct is compared in percentage points; negative means unknown.
        if (round.basePct >= 0 && other.basePct >= 0 && Math.abs(round.basePct - other.basePct) >= 25)
            return tr("In A " + (round.basePct > other.basePct ? "viel mehr" : "viel weniger") + " Zeit am eigenen Bett",
                    "In A " + (round.basePct > other.basePct ? "much more" : "much less") + " time at your bed");
        return null;
    }

    private void map(float x, float y, float w, float h) {
        // Dark panel background under both paths.
        Render.rounded(x, y, w, h, 8, 0xFF0A1220);
        // Nur wenn beide Runden auf derselben Map gespielt wurden, lohnt die Deckung der Wege.
        boolean same = other != null && !round.map.isEmpty() && round.map.equalsIgnoreCase(other.map);
        Render.text("§7" + (same ? tr("Deine Wege (gleiche Map)", "Your paths (same map)") : tr("Deine Wege", "Your paths")),
                x + 8, y + 6, 0xFFFFFFFF, false);
        // Gemeinsame Skalierung, damit ein Marsch zum Bett auf beiden Karten gleich lang aussieht.
        float[] box = bounds(round, null);
        // On the same map the box covers both paths, so both use the same scale and centre.
        if (same) box = bounds(round, other);
        // The scissor clips paths to the panel; finally ensures it is popped even if drawing
        // throws.
        Render.pushScissor(x, y, w, h);
        try {
            path(round, box, x, y + 14, w, h - 14, A);
            // On different maps B gets its own box and fills the panel independently.
            if (other != null) path(other, same ? box : bounds(other, null), x, y + 14, w, h - 14, B);
        } finally {
            Render.popScissor();
        }
    }

    /** Rechteck über beide Wege – Grundlage für einen gemeinsamen Maßstab und sinnvolle Zentrierung. */
    private static float[] bounds(RoundCompare.Stats s, RoundCompare.Stats t) {
        // Starts inverted so the first point sets every bound; if there are no points it stays
        // inverted, which path() detects via box[0] > box[2].
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // t may be null when only one path is measured.
        for (RoundCompare.Stats u : new RoundCompare.Stats[] {s, t}) {
            if (u == null) continue;
            for (float[] p : u.path) {
                r[0] = Math.min(r[0], p[0]);
                r[1] = Math.min(r[1], p[1]);
                r[2] = Math.max(r[2], p[0]);
                r[3] = Math.max(r[3], p[1]);
            }
        }
        return r;
    }

    private static void path(RoundCompare.Stats s, float[] box, float x, float y, float w, float h, int col) {
        // With fewer than two points or an empty box, nothing is drawn, including the bed and
        // death marks.
        if (s.path.size() < 2 || box[0] > box[2]) return;
        // Selber Faktor für X und Z und eingepasste Skala: die Form der Runde bleibt erhalten.
        float span = Math.max(20, Math.max(box[2] - box[0], box[3] - box[1]));
        // E.g. a box 100×40 in a 300×200 area gives span 100 and sc = min(284, 184) / 100 = 1.84.
        float sc = Math.min(w - 16, h - 16) / span;
        // Box centre maps to the area centre.
        float cx = (box[0] + box[2]) / 2, cz = (box[1] + box[3]) / 2;
        float ox = x + w / 2, oz = y + h / 2;
        float lx = 0, lz = 0;
        for (int i = 0; i < s.path.size(); i++) {
            float[] p = s.path.get(i);
            float ex = ox + (p[0] - cx) * sc, ez = oz + (p[1] - cz) * sc;
            // Points more than 40 screen px apart are not connected.
            if (i > 0 && Math.hypot(ex - lx, ez - lz) < 40) Render.line(lx, lz, ex, ez, 1.5f, Render.withAlpha(col, 200));
            lx = ex;
            lz = ez;
        }
        // Bett als kleines Rechteck, Tode als Kreuze.
        if (s.bed != null) Render.rounded(ox + (s.bed[0] - cx) * sc - 3, oz + (s.bed[1] - cz) * sc - 2, 6, 4, 1, col);
        for (float[] d : s.deathAt) {
            float dx = ox + (d[0] - cx) * sc, dz = oz + (d[1] - cz) * sc;
            // Each death is a red X 5 px across.
            Render.line(dx - 2.5f, dz - 2.5f, dx + 2.5f, dz + 2.5f, 1.5f, 0xFFEF4444);
            Render.line(dx - 2.5f, dz + 2.5f, dx + 2.5f, dz - 2.5f, 1.5f, 0xFFEF4444);
        }
    }
}
