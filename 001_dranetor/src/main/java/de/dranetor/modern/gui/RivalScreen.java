/*
 * Browses locally stored rivals in three modes chosen by the selected UUID and the confirm flag.
 * The modes are a paged list of rivals with the most recently seen first, a detail view with
 * notes, cached public stats and a note field, and a delete confirmation. Each mode change sets
 * fields and calls method_41843, so method_25426 rebuilds the widgets and re-wraps the text into
 * lines, which method_25394 draws one page at a time. Saving a note and deleting an entry both
 * write through to RivalStore at once. The owner captured at construction is compared on every
 * tick.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.AscendClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Compact local rival browser. */
public final class RivalScreen extends class_437 {

    private final AscendClient client;
    private final class_437 back;
    /**
     * Owner reported by client.rivals() when the screen opened.
     */
    private final String owner;
    /**
     * Null shows the list; otherwise this is the UUID whose details are shown.
     */
    private UUID selected;
    private boolean confirm;
    private int x;
    private int w;
    private int page;
    private int rows;
    private int pages;
    /**
     * Draft note text, kept across rebuilds until it is saved.
     */
    private String note = "";
    /**
     * Wrapped text for the current mode, which render pages through by rows.
     */
    private List<class_5481> lines = List.of();

    public RivalScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Spieler & Rivalen"));
        this.client = client;
        this.back = back;
        owner = client.rivals().owner();
    }

    private void button(int x, int y, int width, String label, Runnable run) {
        method_37063(new AscendButton(x, y, width, 22, class_2561.method_43470(label), b -> run.run()));
    }

    @Override
    protected void method_25426() {
        w = Math.min(680, field_22789 - 24);
        x = (field_22789 - w) / 2;
        List<String> text = new ArrayList<>();
        // Text lines per page at 13 pixels each, at least one. A window 480 pixels tall gives (480
        // - 170) / 13 = 23.
        rows = Math.max(1, (field_22790 - 170) / 13);
        if (selected == null) {
            // Sorted by lastSeen in descending order. Inside this branch the local name rows hides
            // the field of the same name.
            List<Map.Entry<UUID, Rival>> rows = RivalStore.get().all().entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<UUID, Rival> e) -> e.getValue().lastSeen)
                            .reversed()).toList();
            // List buttons are 25 pixels apart, so a 480-pixel window fits (480 - 130) / 25 = 14
            // per page. pages is the rival count divided by that, rounded up.
            int count = Math.max(1, (field_22790 - 130) / 25);
            pages = Math.max(1, (rows.size() + count - 1) / count);
            page = Math.clamp(page, 0, pages - 1);
            for (int i = 0; i < count && page * count + i < rows.size(); i++) {
                var row = rows.get(page * count + i);
                Rival r = row.getValue();
                button(x + 12, 52 + i * 25, w - 24,
                        field_22793.method_27523(r.name + " · " + r.kills + ":" + r.deaths +
                                " · " + r.rounds + " beobachtete Runden", w - 40), () -> {
                            // Picking a rival resets to page zero so the detail text starts at its
                            // top.
                            selected = row.getKey(); page = 0; method_41843();
                        });
            }
            if (rows.isEmpty()) text.add("Noch keine lokalen Rivalen. Eigene bestätigte Begegnungen werden im Spiel erfasst.");
        } else {
            Rival r = RivalStore.get().get(selected);
            // The entry may have been removed since it was selected. In that case the screen falls
            // back to the list and stops building this layout, because the rebuild has already
            // run.
            if (r == null) { selected = null; method_41843(); return; }
            if (confirm) {
                text.add("Diesen Rivaleneintrag einschließlich Notizen löschen?");
                button(x + 12, 94, (w - 28) / 2, "Löschen bestätigen", () -> {
                    // Removes and persists the entry at once, then returns to the list on page
                    // zero.
                    RivalStore.get().remove(selected); RivalStore.get().saveIfDirty();
                    selected = null; confirm = false; page = 0; method_41843();
                });
                button(x + 16 + (w - 28) / 2, 94, (w - 28) / 2, "Abbrechen", () -> {
                    confirm = false; method_41843();
                });
            } else {
                text.add(r.name + " · Bilanz " + r.kills + ":" + r.deaths + " · Finals " +
                        r.finalKills + ":" + r.finalDeaths);
                text.add("In " + r.rounds + " eigenen Runden beobachtet");
                // Only observation types seen in at least one round get a line.
                for (ObsType type : ObsType.values()) {
                    if (r.seenCount(type) > 0)
                        text.add(type.label + ": in " + r.seenCount(type) + " Runden gesehen; kein Benutzungsnachweis");
                }
                text.addAll(r.notes.stream().map(value -> "Notiz: " + value).toList());
                PlayerStats cached = client.lobby().cache.get(selected);
                // Public stats appear only when the lobby cache holds an entry for this UUID and
                // it reports isOk.
                if (cached != null && cached.isOk()) {
                    text.add("Öffentlicher Cache: " + cached.level + " Sterne · FKDR " +
                            String.format(Locale.ROOT, "%.2f", cached.fkdr()));
                    text.add("Siege " + cached.wins + " · Niederlagen " + cached.losses +
                            " · Finals " + cached.finalKills + ":" + cached.finalDeaths);
                }
                class_342 input = method_37063(new class_342(field_22793, x + 12,
                        field_22790 - 93, w - 130, 22, class_2561.method_43470("Eigene Notiz")));
                // Each note is capped at 120 characters.
                input.method_1880(120);
                input.method_1852(note);
                input.method_47404(class_2561.method_43470("Eigene Notiz"));
                input.method_1863(value -> note = value);
                button(x + w - 112, field_22790 - 93, 100, "Speichern", () -> {
                    // Blank drafts are ignored and a rival holds at most 100 notes. The note is
                    // stored stripped of outer whitespace, and the draft is cleared only when a
                    // save happens.
                    if (!note.isBlank() && r.notes.size() < 100) {
                        r.notes.add(note.strip()); note = "";
                        RivalStore.get().markDirty(); RivalStore.get().saveIfDirty(); method_41843();
                    }
                });
                button(x + 108, field_22790 - 36, w - 232, "Eintrag löschen …", () -> {
                    confirm = true; page = 0; method_41843();
                });
            }
            pages = Math.max(1, (text.size() + rows - 1) / rows);
        }
        List<class_5481> wrapped = new ArrayList<>();
        for (String s : text) wrapped.addAll(field_22793.method_1728(class_2561.method_43470(s), w - 28));
        lines = wrapped;
        // In detail mode, paging counts wrapped lines rather than source strings, since one string
        // can wrap onto several lines.
        if (selected != null) pages = Math.max(1, (lines.size() + rows - 1) / rows);
        // The arrow buttons are never disabled. Stepping past either end is undone by this clamp,
        // or by the one in the list branch, on the next rebuild.
        page = Math.clamp(page, 0, Math.max(0, pages - 1));
        button(x + 12, field_22790 - 36, 40, "←", () -> { page--; method_41843(); });
        button(x + 58, field_22790 - 36, 40, "→", () -> { page++; method_41843(); });
        button(x + w - 112, field_22790 - 36, 100, selected == null ? "Zurück" : "Liste", () -> {
            // From the list this leaves the screen. From the details it returns to the list and
            // drops any pending confirmation.
            if (selected == null) method_25419(); else { selected = null; confirm = false; page = 0; method_41843(); }
        });
    }

    @Override
    public void method_25393() {
        // Closes the screen as soon as client.rivals() reports an owner other than the one
        // captured at construction.
        if (!owner.equals(client.rivals().owner())) method_25419();
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        g.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        g.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Spieler & Rivalen", x + 12, 24, MenuTheme.TEXT, false);
        // Draws one page of wrapped lines starting at index page * rows, spaced 13 pixels apart
        // from y = 52.
        for (int i = 0; i < rows && page * rows + i < lines.size(); i++)
            g.method_51430(field_22793, lines.get(page * rows + i), x + 14, 52 + i * 13, MenuTheme.TEXT, false);
        g.method_51433(field_22793, field_22793.method_27523(client.rivals().status(), w - 24), x + 12,
                field_22790 - 55, MenuTheme.DESC, false);
        super.method_25394(g, mx, my, d);
    }

    @Override
    public void method_25419() { field_22787.method_1507(back); }

    @Override
    public boolean method_25421() { return false; }
}
