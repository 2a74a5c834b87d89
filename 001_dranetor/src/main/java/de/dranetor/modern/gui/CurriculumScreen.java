/*
 * Shows a four-stage learning path: a stage bar with paged chapter buttons for the current stage,
 * or, once a chapter is picked, its wrapped text with a button that opens its drill. Every click
 * changes only stage, page or selected and then rebuilds the screen through method_41843. Each
 * rebuild recomputes layout, completion and the wrapped lines in method_25426. Pass state is read
 * from the training store for the owner captured at construction, and the render pass only draws
 * those precomputed lines one page at a time.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.training.Curriculum;
import de.dranetor.modern.training.TrainingRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Freie Navigation durch die vier Bedwars-Stufen; Prüfung ausschließlich per Trainingsmedaille. */
public final class CurriculumScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private final String owner;
    /**
     * rows is how many 13-pixel text lines fit; page counts chapter pages in the list view but
     * text pages in the detail view.
     */
    private int x, w, stage, page, rows;
    private boolean completed;
    private Curriculum.Chapter selected;
    private List<class_5481> lines = List.of();

    public CurriculumScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Bedwars-Lernpfad"));
        // The owner is fixed here so pass checks stay tied to one player and method_25393 can spot
        // a change.
        this.client = client; this.back = back; owner = client.training().owner();
    }

    private void button(int bx, int y, int width, String name, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 22, class_2561.method_43470(name), b -> run.run()));
    }

    @Override protected void method_25426() {
        // Panel width is capped at 680 with 12-pixel margins and centred, e.g. width 500 gives w =
        // 476 and x = 12.
        w = Math.min(680, field_22789 - 24); x = (field_22789 - w) / 2;
        // Example: height 300 gives (300 - 146) / 13 = 11 rows.
        rows = Math.max(1, (field_22790 - 146) / 13);
        completed = Curriculum.complete(stage, client.training().store, owner);
        List<String> text = new ArrayList<>();
        if (selected == null) {
            // The loop index is copied into at because the lambda needs an effectively final
            // value; picking a stage resets the chapter page.
            for (int i = 0; i < 4; i++) { int at = i; button(x + 12 + i * (w - 20) / 4, 42, (w - 32) / 4, Curriculum.STAGES.get(i), () -> { stage = at; page = 0; method_41843(); }); }
            List<Curriculum.Chapter> chapters = Curriculum.CHAPTERS.stream().filter(c -> c.stage() == stage).toList();
            // per is how many 27-pixel chapter buttons fit, e.g. height 300 gives 5, so 12
            // chapters clamp page to at most 11 / 5 = 2; with no chapters (-1) / per truncates to
            // 0.
            int per = Math.max(1, (field_22790 - 139) / 27); page = Math.clamp(page, 0, (chapters.size() - 1) / per);
            for (int i = 0; i < per && page * per + i < chapters.size(); i++) {
                Curriculum.Chapter c = chapters.get(page * per + i);
                String label = (Curriculum.passed(c, client.training().store, owner) ? "✓ " : "○ ") + c.title() + " · " + TrainingRules.medalName(c.minimum());
                // The label is trimmed to w - 40 so it fits inside the w - 24 wide button.
                button(x + 12, 77 + i * 27, w - 24, field_22793.method_27523(label, w - 40), () -> { selected = c; page = 0; method_41843(); });
            }
        } else {
            // Only the detail view fills text, so in the list view lines stays empty and render
            // draws no body text.
            text.add(selected.title()); text.add(selected.knowledge()); text.add("Tipp: " + selected.tip());
            text.add("Nachweis: " + TrainingRules.medalName(selected.minimum()) + " in „" + selected.drill().title + "“");
            text.add(Curriculum.passed(selected, client.training().store, owner) ? "Bestanden · durch deine gespeicherte Trainingsmedaille belegt" : "Noch offen · nach der erfolgreichen Übung automatisch geprüft");
            button(x + 108, field_22790 - 36, w - 232, "Übung starten", () -> client.openTraining(selected.drill()));
        }
        List<class_5481> wrapped = new ArrayList<>();
        text.forEach(s -> wrapped.addAll(field_22793.method_1728(class_2561.method_43470(s), w - 28)));
        // Only the detail view clamps against wrapped lines, since the list view already clamped
        // against chapters; 30 lines at 11 rows allow pages 0 to 2.
        lines = List.copyOf(wrapped); if (selected != null) page = Math.clamp(page, 0, Math.max(0, (lines.size() - 1) / rows));
        button(x + 12, field_22790 - 36, 40, "←", () -> { page = Math.max(0, page - 1); method_41843(); });
        // page grows without a bound here; the next rebuild clamps it back into range.
        button(x + 58, field_22790 - 36, 40, "→", () -> { page++; method_41843(); });
        // In the list view this closes the screen; in the detail view it returns to the chapter
        // list.
        button(x + w - 112, field_22790 - 36, 100, selected == null ? "Zurück" : "Kapitel", () -> { if (selected == null) method_25419(); else { selected = null; page = 0; method_41843(); } });
    }

    /**
     * Closes the screen as soon as the training module reports a different owner than the one
     * captured at construction.
     */
    @Override public void method_25393() { if (!owner.equals(client.training().owner())) method_25419(); }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        context.method_51433(field_22793, "Bedwars-Lernpfad · " + Curriculum.STAGES.get(stage), x + 12, 24, MenuTheme.TEXT, false);
        // Text starts lower in the list view (82) than in the detail view (52), where no stage or
        // chapter buttons occupy the top.
        for (int i = 0; i < rows && page * rows + i < lines.size(); i++) context.method_51430(field_22793, lines.get(page * rows + i), x + 14, selected == null ? 82 + i * 13 : 52 + i * 13, MenuTheme.TEXT, false);
        context.method_51433(field_22793, completed ? "Stufe abgeschlossen" : "16 Kapitel · frei wählbar · Prüfung durch Trainingsmedaillen", x + 12, field_22790 - 56, MenuTheme.DESC, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
