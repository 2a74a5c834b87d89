/*
 * Shows combat coach data for the owner captured at construction in three tabs: totals, a list of
 * stored fights and the most frequent tips. method_25426 turns the current mode into text lines,
 * or on the fights tab into one button per report, and works out the page count. method_25394
 * draws the current page with a page counter and client.coach().status(). Deleting takes two steps
 * through the confirm flag before coach().reset() runs, and a non-null selected switches the
 * fights tab to one report's lines. method_25393 closes the screen when coach().owner() no longer
 * equals the captured owner.
 */
package de.dranetor.modern.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.coach.CoachReport;
import de.dranetor.modern.core.JsonStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class CoachScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * Captured once, so history, totals and tips are all read for the same account even if the
     * coach's owner changes while the screen is open.
     */
    private final String owner;
    private int tab, page, x, w, rows, pages = 1;
    private CoachReport selected;
    private boolean confirm;
    private List<class_5481> lines = List.of();

    public CoachScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Kampf-Coach"));
        this.client = client;
        this.back = back;
        owner = client.coach().owner();
    }

    private AscendButton button(int x, int y, int width, String text, Runnable action) {
        return method_37063(new AscendButton(x, y, width, 22, class_2561.method_43470(text), b -> action.run()));
    }

    @Override protected void method_25426() {
        w = Math.min(680, Math.max(240, field_22789 - 24));
        x = (field_22789 - w) / 2;
        // Report buttons in the list view take 24 pixels and text rows take 13, so rows depends on
        // the mode; field_22790 = 340 gives 8 buttons or 14 lines.
        rows = Math.max(1, (field_22790 - 148) / (tab == 1 && selected == null ? 24 : 13));

        for (int i = 0; i < 3; i++) {
            int index = i;
            // The tab buttons divide w - 24 into thirds, and switching tab clears selected and
            // confirm and resets page.
            button(x + 12 + i * (w - 24) / 3, 42, (w - 30) / 3,
                    List.of("Gesamt", "Kämpfe", "Übungspunkte").get(i), () -> {
                tab = index;
                selected = null;
                confirm = false;
                page = 0;
                method_41843();
            });
        }

        List<CoachReport> history = client.coach().store().history(owner);
        List<String> text = new ArrayList<>();
        // Checked first because confirm is set only from the totals tab and replaces its content
        // until it is confirmed or cancelled.
        if (confirm) {
            text.add("Coach-Daten dieses Kontos wirklich löschen?");
            text.add("Verlauf, Summen und Übungspunkte werden entfernt.");
            text.add("Die getrennte Bedwars-Rundenstatistik bleibt erhalten.");
            button(x + 108, field_22790 - 36, w - 232, "Löschen bestätigen", () -> {
                // Resets only while the coach still belongs to the captured owner, so a
                // confirmation cannot clear another account's data.
                if (owner.equals(client.coach().owner())) client.coach().reset();
                confirm = false;
                page = 0;
                method_41843();
            });
        } else if (tab == 1 && selected == null) {
            // Ceiling division over the reports: 17 reports with 8 rows give (17 + 7) / 8 = 3
            // pages.
            pages = Math.max(1, (history.size() + rows - 1) / rows);
            // Clamped here because the report buttons are built right away, and the later recount
            // of pages is skipped for this view.
            page = Math.min(page, pages - 1);
            for (int i = 0; i < rows && page * rows + i < history.size(); i++) {
                CoachReport report = history.get(page * rows + i);
                button(x + 12, 82 + i * 24, w - 24,
                        field_22793.method_27523(report.shortLine(), w - 40), () -> {
                    selected = report;
                    page = 0;
                    method_41843();
                });
            }
            // With no reports, the only content is a hint that names the minimum hit count from
            // coach().minimum.
            if (history.isEmpty()) text.add("Noch kein Kampf ausgewertet. Mindestens "
                    + (int) client.coach().minimum.value() + " bestätigte Nahkampftreffer sind erforderlich.");
        } else if (selected != null) {
            text.addAll(selected.lines());
        } else if (tab == 0) {
            JsonObject t = client.coach().store().totals(owner);
            // decided leaves out open and other results, so the win rate divides wins by wins plus
            // losses only; 6 wins and 2 losses pass 0.75 to CoachReport.pct.
            long count = n(t, "fights"), decided = n(t, "win") + n(t, "loss");
            text.add("Kampf-Coach " + (client.coach().isEnabled() ? "aktiv" : "ausgeschaltet")
                    + " · Regeln: " + client.coach().rules.get());
            text.add("Ausgewertet: " + count + " Kämpfe · Siege " + n(t, "win") + " / Niederlagen " + n(t, "loss"));
            text.add("Offen: " + n(t, "open") + " · Durch andere Spieler entschieden: " + n(t, "other"));
            text.add("Siegquote entschiedener Kämpfe: "
                    + (decided == 0 ? "—" : CoachReport.pct((double) n(t, "win") / decided)));
            // Both averages divide by count and show a dash when no fight has been counted, which
            // avoids dividing by zero.
            text.add("Ø Beobachtungsnote: " + (count == 0 ? "—" : CoachReport.grade((double) n(t, "points") / count))
                    + " · Ø beste Combo " + (count == 0 ? "—" : CoachReport.dec((double) n(t, "combos") / count)));
            text.add("Bestätigte Nahkampftreffer: " + n(t, "given") + " gegeben / " + n(t, "taken") + " erhalten");
            text.add("Klicks: " + n(t, "clicks") + " · ohne Spielerziel: " + n(t, "misses"));
            // Counts clicks that had a player target; 50 clicks with 10 misses give 40 / 50 = 0.8.
            text.add("Zielquote: " + (n(t, "clicks") == 0 ? "—" : CoachReport.pct(
                    (double) (n(t, "clicks") - n(t, "misses")) / n(t, "clicks")))
                    + " · keine Trefferquote");
            text.add("Letzte 120 Auswertungen; Langzeitsummen bleiben erhalten. Konten sind getrennt.");
            text.add("K öffnet den Coach im Spiel. /coach letzte zeigt die letzte Analyse im Chat.");
            text.add("Einstellungen: Ascend → Kampf-Coach → Optionen. Beide HUD-Anzeigen sind im HUD-Editor verschiebbar.");
            text.add("Keine Uploads, automatischen Eingaben oder Anticheat-Urteile. Fehlende Serverquellen begrenzen die Auswertung.");
            button(x + 108, field_22790 - 36, w - 232, "Coach-Daten löschen …", () -> {
                confirm = true;
                page = 0;
                method_41843();
            });
        } else {
            text.add("Häufigste Übungspunkte über alle gespeicherten Kämpfe");
            Map<String, Long> tips = client.coach().store().tips(owner);
            if (tips.isEmpty()) text.add("Noch keine ausreichend belegten Übungspunkte.");
            tips.forEach((key, tipCount) -> {
                // Each tip key takes its title from the first matching finding in the owner's
                // history, or from CoachReport.tipTitle(key) when no stored report contains it.
                String title = history.stream().flatMap(r -> r.findings.stream())
                        .filter(f -> f.key().equals(key)).map(CoachReport.Finding::title)
                        .findFirst().orElse(CoachReport.tipTitle(key));
                text.add(title + ": " + tipCount + " Auswertungen");
            });
            text.add("Jeder einzelne Kampf erklärt unter Kämpfe: Messwert, Einordnung und konkrete Übung.");
            text.add("Hinweise sind Übungsvorschläge. Absicht, Serverregeln und Paketverzögerung können die Einordnung beeinflussen.");
        }

        List<class_5481> wrapped = new ArrayList<>();
        for (String line : text) wrapped.addAll(field_22793.method_1728(class_2561.method_43470(line), w - 28));
        lines = wrapped;
        // In the list view pages was already set from the report count, so it is recounted from
        // the wrapped lines only in the other modes.
        if (tab != 1 || selected != null || confirm) pages = Math.max(1, (lines.size() + rows - 1) / rows);
        page = Math.min(page, pages - 1);

        button(x + 12, field_22790 - 36, 40, "←", () -> { page--; method_41843(); }).field_22763 = page > 0;
        button(x + 58, field_22790 - 36, 40, "→", () -> { page++; method_41843(); }).field_22763 = page + 1 < pages;
        // One button cancels in confirm mode, returns to the list while a report is open and
        // otherwise closes the screen.
        button(x + w - 112, field_22790 - 36, 100, confirm ? "Abbrechen" : selected == null ? "Zurück" : "Kämpfe", () -> {
            if (confirm) {
                confirm = false;
                method_41843();
            } else if (selected != null) {
                selected = null;
                page = 0;
                method_41843();
            } else method_25419();
        });
    }

    private static long n(JsonObject t, String key) {
        // A missing key counts as 0, and the cast drops any fractional part.
        return (long) JsonStore.number(t, key, 0.0);
    }

    @Override public void method_25393() {
        // Checked on every call, and the screen is left as soon as the coach's owner differs from
        // the captured one.
        if (!owner.equals(client.coach().owner())) method_25419();
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Kampf-Coach", x + 12, 24, MenuTheme.TEXT, false);
        String counter = (page + 1) + " / " + pages;
        g.method_51433(field_22793, counter, x + w - field_22793.method_1727(counter) - 12, 24, MenuTheme.DESC, false);
        for (int i = 0; i < rows && page * rows + i < lines.size(); i++) {
            g.method_51430(field_22793, lines.get(page * rows + i), x + 14, 86 + i * 13, MenuTheme.TEXT, false);
        }
        g.method_51433(field_22793, field_22793.method_27523(client.coach().status(), w - 24),
                x + 12, field_22790 - 56, MenuTheme.DESC, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
