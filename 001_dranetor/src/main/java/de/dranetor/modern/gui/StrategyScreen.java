/*
 * Shows data from the strategy module in three tabs: live tips, saved round records, and a
 * question box that passes to the module's ask. method_25426 rebuilds the tab buttons and the
 * current tab's content, collecting text lines that are wrapped and paged by rows; the round list
 * pages buttons instead and returns early. The module's owner is remembered at construction and
 * the screen closes once it changes, while on the third tab method_25393 calls method_41843
 * whenever the module's answer differs from the one last shown.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.strategy.StrategyModule;
import de.dranetor.modern.strategy.StrategyRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Separates live guidance, retained round debriefs and explicit local-AI interactions. */
public final class StrategyScreen extends class_437 {

    private final AscendClient client;
    private final class_437 back;
    private final String owner;
    /**
     * Tab index 0 to 2, matching the labels Live, Runden and Lokale KI.
     */
    private int tab;
    private int page;
    /**
     * Index into the round history, or -1 while the list of rounds is shown.
     */
    private int selected = -1;
    private int x;
    private int w;
    private int rows;
    /**
     * Kept across rebuilds so the input does not lose typed text.
     */
    private String question = "";
    /**
     * Answer shown at the last build, compared in method_25393.
     */
    private String answer = "";
    private List<class_5481> lines = List.of();

    public StrategyScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Runden-Coach & Taktik"));
        this.client = client;
        this.back = back;
        owner = client.strategy().owner();
    }

    private void button(int x, int y, int width, String title, Runnable run) {
        method_37063(new AscendButton(x, y, width, 22, class_2561.method_43470(title), b -> run.run()));
    }

    @Override
    protected void method_25426() {
        // Width is capped at 680 pixels and centred.
        w = Math.min(680, field_22789 - 24);
        x = (field_22789 - w) / 2;
        // The third tab gives up 60 more pixels for its input and options rows; at height 400 that
        // is (400 - 150) / 13 = 19 text rows, or (400 - 210) / 13 = 14.
        rows = Math.max(1, (field_22790 - (tab == 2 ? 210 : 150)) / 13);
        StrategyModule module = client.strategy();
        for (int i = 0; i < 3; i++) {
            int tabIndex = i;
            button(x + 12 + i * (w - 24) / 3, 42, (w - 30) / 3,
                    List.of("Live", "Runden", "Lokale KI").get(i), () -> {
                        // Switching tabs resets the page and the round selection.
                        tab = tabIndex;
                        page = 0;
                        selected = -1;
                        method_41843();
                    });
        }

        List<String> text = new ArrayList<>();
        if (tab == 0) {
            if (module.tips().isEmpty()) {
                text.add("Live-Hinweise erscheinen während einer erkannten eigenen Bedwars-Runde.");
            }
            for (StrategyRules.Tip tip : module.tips()) {
                text.add(tip.title());
                text.add(tip.evidence());
                text.add(tip.action());
                // A blank line separates consecutive tips.
                text.add("");
            }
        } else if (tab == 1) {
            List<List<String>> history = module.history();
            // With no valid selection, for example after the history shrank, the round list is
            // shown instead of a record.
            if (selected < 0 || selected >= history.size()) {
                // Records take 25 pixels each; at height 300 that is (300 - 148) / 25 = 6 per
                // page, and 13 records give (13 + 6 - 1) / 6 = 3 pages.
                int per = Math.max(1, (field_22790 - 148) / 25);
                int pages = Math.max(1, (history.size() + per - 1) / per);
                // The arrows change page without bounds, so it is clamped here on every build.
                page = Math.clamp(page, 0, pages - 1);
                for (int i = 0; i < per && page * per + i < history.size(); i++) {
                    int at = page * per + i;
                    // One button per saved round, labelled with the record's first line.
                    button(x + 12, 82 + i * 25, w - 24,
                            field_22793.method_27523(history.get(at).getFirst(), w - 40), () -> {
                                selected = at;
                                page = 0;
                                method_41843();
                            });
                }
                // Only the empty-history message goes through wrap here; the record buttons carry
                // the rest.
                if (history.isEmpty()) text.add("Noch keine Rundenanalyse gespeichert.");
                navigation(pages);
                lines = wrap(text);
                return;
            }
            // A selected record is shown in full through the shared paging below.
            text.addAll(history.get(selected));
        } else {
            class_342 input = method_37063(new class_342(field_22793, x + 12, 73, w - 130, 22,
                    class_2561.method_43470("Frage zur Runde")));
            input.method_1880(500);
            // Restores the stored question after each rebuild.
            input.method_1852(question);
            input.method_47404(class_2561.method_43470("Frage zur Runde"));
            input.method_1863(s -> question = s);
            button(x + w - 112, 73, 100, "Fragen", () -> module.ask(question));
            button(x + 12, 101, w - 24, "KI-Optionen",
                    () -> field_22787.method_1507(new ModuleSettingsScreen(client, module, this)));
            text.add(module.answer().isEmpty()
                    ? "Optionaler lokaler Ollama-Dienst. Keine Fern-KI oder automatischen Aktionen."
                    : module.answer());
            text.add("Beobachteter Kontext: " + (module.context().isEmpty()
                    ? "keine aktive eigene Runde" : module.context()));
            // Stored so method_25393 can spot a newer answer from the module.
            answer = module.answer();
        }

        lines = wrap(text);
        // Pages are the ceiling of lines over rows; 40 lines at 19 rows give (40 + 18) / 19 = 3.
        int pages = Math.max(1, (lines.size() + rows - 1) / rows);
        page = Math.clamp(page, 0, pages - 1);
        navigation(pages);
        // The training button exists only on the live tab while tips are present.
        if (tab == 0 && !module.tips().isEmpty()) {
            button(x + 108, field_22790 - 36, w - 232, "Dazu trainieren",
                    () -> {
                        // Tips are checked again at click time, since the list can be empty by
                        // then.
                        if (!module.tips().isEmpty()) client.openTraining(module.tips().getFirst().practice());
                    });
        }
    }

    private List<class_5481> wrap(List<String> text) {
        List<class_5481> out = new ArrayList<>();
        // Wrapping at w - 28 matches the 14-pixel text indent used in method_25394.
        for (String line : text) out.addAll(field_22793.method_1728(
                class_2561.method_43470(line), w - 28));
        return out;
    }

    private void navigation(int pages) {
        // Both arrows are always added; an out-of-range page is clamped on the following rebuild.
        button(x + 12, field_22790 - 36, 40, "←", () -> { page--; method_41843(); });
        button(x + 58, field_22790 - 36, 40, "→", () -> { page++; method_41843(); });
        // Returns from a record to the round list, otherwise leaves the screen.
        button(x + w - 112, field_22790 - 36, 100, selected >= 0 ? "Runden" : "Zurück", () -> {
            if (selected >= 0) { selected = -1; page = 0; method_41843(); }
            else method_25419();
        });
    }

    @Override
    public void method_25393() {
        // A change of owner closes the screen; otherwise the third tab rebuilds when the answer
        // changed.
        if (!owner.equals(client.strategy().owner())) method_25419();
        else if (tab == 2 && !answer.equals(client.strategy().answer())) method_41843();
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        g.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Runden-Coach & Taktik", x + 12, 24, MenuTheme.TEXT, false);
        // On the third tab the text starts lower, below the input and options rows.
        int y = tab == 2 ? 134 : 82;
        for (int i = 0; i < rows && page * rows + i < lines.size(); i++) {
            g.method_51430(field_22793, lines.get(page * rows + i), x + 14, y + i * 13,
                    MenuTheme.TEXT, false);
        }
        g.method_51433(field_22793, field_22793.method_27523(client.strategy().status(), w - 24),
                x + 12, field_22790 - 56, MenuTheme.DESC, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }
    @Override
    public boolean method_25421() {
        return false;
    }
}
