/*
 * Shows the player's locally recorded round statistics in three tabs: a text summary, a bar chart
 * of win rate per day and a per-map breakdown. Each time method_25426 runs, it fetches a fresh
 * summary from client.analytics(), turns the active tab into text lines wrapped to the panel
 * width, and recreates every button. Tab and arrow buttons only change tab or page and then call
 * method_41843, so the layout is always rebuilt with the new state. The owner returned by
 * client.analytics() is captured at construction and checked every tick, and the screen closes
 * once it changes.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.game.StatsInsights;
import de.dranetor.modern.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class AnalyticsScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Owner seen at construction; method_25393 compares it with the current owner so the screen
     * never keeps showing another owner's numbers.
     */
    private final String owner;
    /**
     * Replaced on every method_25426 run, so switching tab or page also refreshes the statistics.
     */
    private StatsInsights.Summary data;
    private int x, w, page, tab, rows;
    /**
     * Pre-wrapped text rows for tabs 0 and 2; left empty on tab 1, whose chart is drawn directly
     * from data.
     */
    private List<class_5481> lines = List.of();

    public AnalyticsScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Entwicklung & Maps"));
        this.client = client;
        this.back = back;
        this.owner = client.analytics().owner();
    }

    private void button(int bx, int y, int width, String label, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 22, class_2561.method_43470(label), b -> run.run()));
    }

    @Override
    protected void method_25426() {
        // Panel width is capped at 680 px and otherwise leaves 12 px on each side; rows uses the
        // same 13 px line step as the render loop, e.g. a height of 400 gives (400 - 150) / 13 =
        // 19 rows, and at least 1.
        w = Math.min(680, field_22789 - 24);
        x = (field_22789 - w) / 2;
        rows = Math.max(1, (field_22790 - 150) / 13);
        data = client.analytics().summary();
        String[] tabs = {"Entwicklung", "Siegtrend", "Maps"};
        for (int i = 0; i < tabs.length; i++) {
            int at = i;
            // Left edges are x + 12 + i * (w - 20) / 3 and the width is (w - 32) / 3; with w = 680
            // that gives offsets 12, 232 and 452 with 216 px buttons. Each lambda copies i into at
            // so it keeps its own tab index.
            button(x + 12 + i * (w - 20) / 3, 42, (w - 32) / tabs.length, tabs[i], () -> {
                tab = at; page = 0; method_41843(); });
        }
        List<String> text = new ArrayList<>();
        if (tab == 0) {
            text.add(data.rounds() + " vollständige Runden im lokalen Verlauf · "
                    + data.excluded() + " Teilrunden/Abbrüche ausgeklammert");
            // With no complete rounds the percentage is replaced by a message instead of
            // formatting percent(); Locale.ROOT keeps the decimal point independent of the system
            // locale.
            text.add(data.wins() + " Siege · " + (data.rounds() == 0 ? "Siegquote unbekannt"
                    : String.format(Locale.ROOT, "%.1f %% Siege", data.percent())));
            text.add("Kills / Tode: " + data.kills() + ":" + data.deaths() + " · K/D "
                    + StatsInsights.ratio(data.kills(), data.deaths()));
            text.add("Finals / finale Tode: " + data.finals() + ":" + data.finalDeaths()
                    + " · FKDR " + StatsInsights.ratio(data.finals(), data.finalDeaths()));
            text.add(data.beds() + " Betten · " + data.hits() + " bestätigte Treffer · beste Combo "
                    + data.bestCombo());
            text.add("Klicks mit Spielerziel: " + data.aimed() + " / " + data.clicks() + " · Zielquote "
                    + (data.clicks() == 0 ? "—" : String.format(Locale.ROOT, "%.1f %%", data.aimed() * 100.0 / data.clicks())));
            // data.seconds() is multiplied by 1000 because ReplaySession.format is given
            // milliseconds.
            text.add("Erfasste Spielzeit: " + ReplaySession.format(data.seconds() * 1000L));
            text.add("Diese Auswertung nutzt höchstens die letzten 200 lokalen Runden. "
                    + "Die Gesamtansicht führt ältere Summen weiter.");
        } else if (tab == 2) {
            // The note is added but the loop still runs, so an empty map list gives the note plus
            // the closing sample-size remark.
            if (data.maps().isEmpty()) text.add("Noch keine vollständigen Runden mit bekannter Karte.");
            for (StatsInsights.MapRow map : data.maps()) {
                text.add(map.name() + " · " + map.mode() + " · " + map.rounds() + " Runden · "
                        + String.format(Locale.ROOT, "%.0f %% Siege", map.percent()));
                text.add(map.beds() + " Betten · " + map.finals() + " Finals · " + map.deaths()
                        + " Tode · Ø " + map.seconds() / map.rounds() + " s");
            }
            text.add("Kleine Stichproben und unterschiedliche Teamgrößen sind getrennt zu beurteilen.");
        }
        List<class_5481> wrapped = new ArrayList<>();
        // Each logical line can become several display rows, because wrapping is done at w - 28 px
        // before paging.
        for (String s : text) wrapped.addAll(field_22793.method_1728(class_2561.method_43470(s), w - 28));
        lines = List.copyOf(wrapped);
        // Highest page index is (lines - 1) / rows, e.g. 45 lines at 19 rows gives page 0 to 2.
        // This clamp is also what keeps the arrows in range: they step page without bounds and
        // rely on this rebuild to pull it back. With no lines the bound is 0.
        page = Math.clamp(page, 0, Math.max(0, (lines.size() - 1) / rows));
        button(x + 12, field_22790 - 36, 40, "←", () -> { page--; method_41843(); });
        button(x + 58, field_22790 - 36, 40, "→", () -> { page++; method_41843(); });
        // The middle button takes all the width between the arrows and the back button (w - 232).
        button(x + 108, field_22790 - 36, w - 232, "Runden & Kämpfe", client::openStatistics);
        button(x + w - 112, field_22790 - 36, 100, "Zurück", this::method_25419);
    }

    @Override
    public void method_25393() {
        // Checked every tick, so a change of analytics owner closes the screen back to its parent.
        if (!owner.equals(client.analytics().owner())) method_25419();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        graphics.method_51433(field_22793, "Entwicklung & Maps", x + 12, 24, MenuTheme.TEXT, false);
        // Tab 1 draws only the chart and skips the wrapped lines; other tabs show the rows of the
        // current page, starting at page * rows.
        if (tab == 1) chart(graphics);
        else for (int i = 0; i < rows && page * rows + i < lines.size(); i++)
            graphics.method_51430(field_22793, lines.get(page * rows + i), x + 14, 82 + i * 13, MenuTheme.TEXT, false);
        graphics.method_51433(field_22793, "Eigene lokale Beobachtungen · kein Online-Upload",
                x + 12, field_22790 - 56, MenuTheme.DESC, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    private void chart(class_332 graphics) {
        List<StatsInsights.Day> days = data.days();
        if (days.isEmpty()) {
            graphics.method_51433(field_22793, "Noch keine vollständigen Runden für einen Trend.",
                    x + 12, 84, MenuTheme.DESC, false);
            return;
        }
        int bottom = field_22790 - 94, top = 88, h = Math.max(20, bottom - top);
        // Bars share w - 70 px but are never narrower than 4 px; bar height is h * percent / 100
        // rounded, e.g. h = 218 and 50 % gives 109 px, drawn upward from bottom.
        int bw = Math.max(4, (w - 70) / days.size());
        graphics.method_51433(field_22793, "Siegquote je beobachtetem Spieltag · 0–100 %", x + 12, 74, MenuTheme.TEXT, false);
        graphics.method_25294(x + 42, top, x + w - 15, bottom, MenuTheme.bg1);
        for (int i = 0; i < days.size(); i++) {
            StatsInsights.Day day = days.get(i);
            int bx = x + 46 + i * bw, bar = (int) Math.round(h * day.percent() / 100.0);
            graphics.method_25294(bx, bottom - bar, bx + bw - 3, bottom, MenuTheme.acc);
            // Labels every step-th day, where step is (days + 4) / 5 and at least 1, so about five
            // labels appear; e.g. 12 days gives step 3 and labels at 0, 3, 6 and 9.
            if (i % Math.max(1, (days.size() + 4) / 5) == 0)
                graphics.method_51433(field_22793, day.date().substring(8) + "." + day.date().substring(5, 7),
                        bx, bottom + 6, MenuTheme.DESC, false);
        }
        graphics.method_51433(field_22793, "100", x + 12, top, MenuTheme.DESC, false);
        graphics.method_51433(field_22793, "0", x + 28, bottom - 9, MenuTheme.DESC, false);
    }

    @Override
    public void method_25419() { field_22787.method_1507(back); }

    @Override
    public boolean method_25421() { return false; }
}
