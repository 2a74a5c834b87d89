/*
 * Presents clan data from client.clans() in four tabs: the player's own clan goal and three league
 * standings filtered by the keys small, medium and large. method_25426 builds every text line for
 * the current tab, wraps it to the panel width and stores it in lines, and method_25394 draws one
 * page of rows from that list. Laden enables and reloads the clan data. method_25393 calls
 * method_41843 once the deadline set at the end of method_25426 passes, so the content is built
 * again about once a second and picks up new data and the busy flag.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.social.ClanData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class ClanScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private int x, w, page, tab, rows;
    private long refresh;
    private List<class_5481> lines = List.of();
    public ClanScreen(AscendClient client, class_437 back) { super(class_2561.method_43470("Clans & Wochenziele")); this.client = client; this.back = back; }
    private void button(int bx, int y, int width, String name, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 22, class_2561.method_43470(name), b -> run.run()));
    }
    @Override protected void method_25426() {
        // The panel is at most 660 pixels wide and centred, and x and w are kept as fields because
        // method_25394 draws its background from them.
        w = Math.min(660, field_22789 - 24);
        x = (field_22789 - w) / 2;
        // Counts the 13-pixel text rows that fit, at least one; field_22790 = 300 gives (300 -
        // 170) / 13 = 10.
        rows = Math.max(1, (field_22790 - 170) / 13);
        String[] labels = {"Mein Clan", "Kleine Clans", "Mittlere Clans", "Große Clans"};
        for (int i = 0; i < 4; i++) {
            int n = i;
            // The tab buttons split w - 20 into quarters, and switching tab resets page to 0 so
            // the new list starts at its top.
            button(x + 12 + i * (w - 20) / 4, 44, (w - 32) / 4, labels[i], () -> {
                tab = n;
                page = 0;
                method_41843();
            });
        }
        List<String> text = new ArrayList<>();
        ClanData.Goal goal = client.clans().goal();
        ClanData.Season season = client.clans().season();
        // Tab 0 shows the goal, or a prompt when goal is null or the account has no clan; the
        // league tabs need season to be loaded.
        if (tab == 0) {
            if (goal == null) text.add("Clan-Daten über „Laden“ abrufen. Der Konto-Code liegt unter Cosmetics teilen.");
            else if (!goal.member()) text.add("Dein verknüpftes Konto ist keinem Clan zugeordnet.");
            else {
                text.add("[" + goal.tag() + "] " + goal.name());
                text.add("Woche ab " + goal.week() + " · " + goal.points() + " Punkte · dein Beitrag " + goal.mine());
                text.add("Stufe " + goal.tier() + " / 3 · Ziele " + goal.goals());
                text.add("Mitglieder: " + goal.members());
                text.add("Größte Wochenbeiträge:");
                text.addAll(goal.top());
            }
            text.add("Erstellen, Beitreten und Verwalten auf der Ascend-Clanseite.");
        } else if (season == null) text.add("Saisonrangliste noch nicht geladen.");
        else {
            // Tabs 1 to 3 map to the league keys by index, so tab 2 lists only rows whose league
            // equals medium.
            String key = List.of("small", "medium", "large").get(tab - 1);
            text.add("Saison " + season.number() + " · " + season.start() + " bis " + season.end());
            for (ClanData.Standing r : season.rows()) {
                if (r.league().equals(key)) text.add(r.place() + ". [" + r.tag() + "] " + r.name() + " · " + r.points() + " Punkte · " + r.size() + " Mitglieder");
            }
        }
        List<class_5481> wrapped = new ArrayList<>();
        text.forEach(s -> wrapped.addAll(field_22793.method_1728(class_2561.method_43470(s), w - 28)));
        // Wrapping happens before paging, so an entry that wraps onto several lines takes several
        // rows.
        lines = List.copyOf(wrapped);
        // Clamps page into 0 up to the last page; 23 lines with 10 rows give (23 - 1) / 10 = 2, so
        // pages 0 to 2. The arrows below are never disabled, so this clamp is what keeps page in
        // range, a negative page included.
        page = Math.clamp(page, 0, Math.max(0, (lines.size() - 1) / rows));
        button(x + 12, field_22790 - 66, 42, "←", () -> { page--; method_41843(); });
        button(x + 58, field_22790 - 66, 42, "→", () -> { page++; method_41843(); });
        button(x + 108, field_22790 - 66, w - 232, "Clan-Webseite …", () -> client.clans().manage());
        AscendButton load = method_37063(new AscendButton(x + w - 116, field_22790 - 66, 104, 22, class_2561.method_43470("Laden"), b -> {
            client.clans().enabled.set(true);
            client.clans().reload();
        }));
        // Laden is inactive while busy() returns true, and the one-second rebuild turns it back
        // on.
        load.field_22763 = !client.clans().busy();
        button(x + 12, field_22790 - 36, w - 24, "Zurück", this::method_25419);
        // rebuild once a second so loaded data and the busy state show up
        refresh = System.nanoTime() + 1_000_000_000L;
    }
    @Override public void method_25393() { if (System.nanoTime() > refresh) method_41843(); }
    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        g.method_51433(field_22793, "Clans & Wochenziele", x + 12, 24, MenuTheme.TEXT, false);
        // Draws only the rows from page * rows up to page * rows + rows - 1 and stops early at the
        // end of lines.
        for (int i = 0; i < rows && page * rows + i < lines.size(); i++) g.method_51430(field_22793, lines.get(page * rows + i), x + 14, 78 + i * 13, MenuTheme.TEXT, false);
        g.method_51433(field_22793, field_22793.method_27523(client.clans().status(), w - 24), x + 12, field_22790 - 81, MenuTheme.DESC, false);
        super.method_25394(g, mx, my, delta);
    }
    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
