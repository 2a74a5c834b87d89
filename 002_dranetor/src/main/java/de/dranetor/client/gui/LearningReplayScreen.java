/*
 * Lists the player's own recordings on a background thread and lets the player pick one, either by
 * mouse or keyboard, five to a page. Picking one loads it on a second worker thread and, depending
 * on risk, opens either an overview quiz screen or a wins review screen that can jump into a 3D
 * replay. Both workers hand results back through func_152344_a, so entries, busy and note are only
 * changed inside those callbacks or in the screen's own handlers. While busy is true, every button
 * except Back is disabled and key input other than key 1 is ignored.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.LearningReplayReader;
import de.dranetor.client.module.general.OverviewQuiz;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class LearningReplayScreen extends GuiScreen {
    private final GuiScreen parent;
    /**
     * Chooses the mode: true reviews wins, false runs the overview quiz and adds the practice
     * button.
     */
    private final boolean risk;
    private List<LearningReplayReader.Selection> entries = Collections.emptyList();
    /**
     * page and selectedRow together address entries as page * 5 + selectedRow; x, y and w hold the
     * panel layout computed in func_73866_w_.
     */
    private int page, x, y, w, selectedRow;
    /**
     * Starts true so nothing can be clicked until the first list arrives; volatile because it is
     * read while worker threads run.
     */
    private volatile boolean busy = true;
    private String note = "";
    /**
     * Keeps the list load to a single run even though func_73866_w_ is called again on every
     * re-layout.
     */
    private boolean requested;

    public LearningReplayScreen(GuiScreen parent, boolean risk) {
        this.parent = parent;
        this.risk = risk;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Recomputes the layout each call but starts the list worker only the first time, guarded by
     * requested.
     */
    @Override public void func_73866_w_() {
        w = Math.min(460, field_146294_l - 24);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - 286) / 2;
        buttons();
        if (requested) return;
        requested = true;
        Thread worker = new Thread(() -> {
            try {
                List<LearningReplayReader.Selection> list = LearningReplayReader.choices(risk);
                // Any exception from choices() is caught below, and busy still clears, so the
                // screen never stays locked.
                field_146297_k.func_152344_a(() -> {
                    entries = list;
                    busy = false;
                    note = list.isEmpty() ? tr("Keine passende eigene Aufnahme vorhanden.", "No matching own recording available.") : "";
                    buttons();
                });
            } catch (Exception ex) {
                field_146297_k.func_152344_a(() -> { busy = false; note = tr("Archiv konnte nicht gelesen werden.", "Could not read the archive."); buttons(); });
            }
        }, "Ascend-learning-list");
        // A daemon worker does not keep the JVM alive if the game exits mid-load.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Rebuilds every button from scratch so enabled states and the "> " marker always match the
     * current page, selection and busy flag.
     */
    private void buttons() {
        field_146292_n.clear();
        for (int row = 0; row < 5; row++) {
            // Rows past the end of entries are skipped, so the last page may show fewer than five
            // buttons.
            int index = page * 5 + row;
            if (index >= entries.size()) continue;
            LearningReplayReader.Selection entry = entries.get(index);
            String name = (row == selectedRow ? "> " : "") + entry.recording.title();
            RoundButton button = new RoundButton(10 + row, x + 14, y + 78 + row * 25, w - 28, 21, name);
            button.field_146124_l = !busy;
            field_146292_n.add(button);
        }
        RoundButton prev = new RoundButton(1, x + 14, y + 210, 38, 20, "<");
        prev.field_146124_l = !busy && page > 0;
        field_146292_n.add(prev);
        RoundButton next = new RoundButton(2, x + 58, y + 210, 38, 20, ">");
        // With 12 entries on page 1, (1+1)*5 = 10 < 12, so next stays enabled and page 2 shows the
        // last two.
        next.field_146124_l = !busy && (page + 1) * 5 < entries.size();
        field_146292_n.add(next);
        if (!risk) {
            RoundButton practice = new RoundButton(3, x + w - 164, y + 210, 150, 20, tr("Übungsszene", "Practice scene"));
            practice.field_146124_l = !busy;
            field_146292_n.add(practice);
        }
        field_146292_n.add(new RoundButton(0, x + 14, y + 252, 100, 20, tr("Zurück", "Back")));
    }

    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, -2013265920);
        Theme.surface(x, y, w, 286, Theme.r(10), 0);
        Render.text(risk ? tr("Siege unter der Lupe", "Review your wins") : tr("Überblicks-Quiz", "Overview quiz"), x + 14, y + 14, 0xFFF4F6FB);
        line(tr("Wähle selbst eine eigene lokale Aufnahme.", "Choose one of your own local recordings."), 35);
        line(risk
                ? tr("Nur bestätigte Siege. Keine Bewertung deines Spielstils.", "Confirmed wins only. No judgement of your play style.")
                : tr("Merke dir die tatsächlich gezeigten Spielerpositionen.", "Remember the player positions actually shown."), 49);
        line(busy ? tr("Lädt …", "Loading …") : (note.isEmpty() ? tr("Pfeile: Auswahl · Enter: öffnen", "Arrows: select · Enter: open") : note), 65);
        line(tr("Originalaufnahmen bleiben unverändert · offline", "Original recordings stay unchanged · offline"), 238);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void line(String text, int top) { Render.text(Render.trim(text, w - 28), x + 14, y + top, 0xFFB3BFD1); }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) { field_146297_k.func_147108_a(parent); return; }
        // Back (id 0) is handled first so it still works while a load is running.
        if (busy) return;
        if (button.field_146127_k == 1) { page--; selectedRow = 0; buttons(); return; }
        if (button.field_146127_k == 2) { page++; selectedRow = 0; buttons(); return; }
        if (button.field_146127_k == 3) { field_146297_k.func_147108_a(new OverviewQuizScreen(this, OverviewQuiz.practice())); return; }
        // Entry buttons carry id 10 + row; page 2 with id 13 gives index 2*5+3 = 13.
        int index = page * 5 + button.field_146127_k - 10;
        if (button.field_146127_k < 10 || index >= entries.size()) return;
        selectedRow = button.field_146127_k - 10;
        LearningReplayReader.Selection selection = entries.get(index);
        // The player id is read here on the calling thread and passed to load().
        String playerId = field_146297_k.func_110432_I().func_148255_b();
        busy = true;
        buttons();
        Thread worker = new Thread(() -> {
            try {
                LearningReplayReader.Loaded data = LearningReplayReader.load(selection, playerId, risk);
                field_146297_k.func_152344_a(() -> {
                    busy = false;
                    buttons();
                    // If the player left this screen during the load, the result is dropped
                    // instead of replacing whatever screen is now open.
                    if (field_146297_k.field_71462_r != this) return;
                    if (!risk) { field_146297_k.func_147108_a(new OverviewQuizScreen(this, data.scene)); return; }
                    // The jump callback is null when the round has no replay or the replay's self
                    // points are empty, so no 3D jump is offered then.
                    field_146297_k.func_147108_a(new RiskyWinsScreen(this, data.report, selection.recording.title(), data.round.replay == null || data.round.replay.self.pts.isEmpty() ? null : moment -> {
                        // open the 3D replay three seconds before the chosen moment
                        float sec = Math.max(0, (selection.recording.start + moment.millis - selection.round.id) / 1000f - 3f);
                        field_146297_k.func_147108_a(Replay3DScreen.at(field_146297_k.field_71462_r, data.round, sec));
                    }));
                });
            } catch (Exception ex) {
                field_146297_k.func_152344_a(() -> { busy = false; note = tr("Nicht auswertbar: Aufnahme fehlt, ist zu groß oder unvollständig.", "Cannot review: recording missing, too large or incomplete."); buttons(); });
            }
        }, "Ascend-learning-replay");
        worker.setDaemon(true);
        worker.start();
    }

    @Override protected void func_73869_a(char typedChar, int key) throws IOException {
        if (key == 1) { field_146297_k.func_147108_a(parent); return; }
        if (busy) return;
        // 200/208: arrow up/down move the selection across pages
        if ((key == 200 || key == 208) && !entries.isEmpty()) {
            int index = page * 5 + selectedRow;
            // Adding size-1 steps back one with wrap-around: with 7 entries, index 0 up becomes 6
            // (page 1, row 1), and index 6 down becomes 0.
            index = (index + (key == 200 ? entries.size() - 1 : 1)) % entries.size();
            page = index / 5;
            selectedRow = index % 5;
            buttons();
            return;
        }
        // 203/205: arrow left/right, 22: U, 28/156: Enter
        int target = key == 203 ? 1 : key == 205 ? 2 : key == 22 && !risk ? 3 :
                key == 28 || key == 156 ? 10 + selectedRow : -1;
        // Keys are routed through the matching button's handler only when that button exists and
        // is enabled, so disabled paging or a missing entry row does nothing.
        for (GuiButton button : field_146292_n) if (button.field_146127_k == target && button.field_146124_l) { func_146284_a(button); return; }
        super.func_73869_a(typedChar, key);
    }

    @Override public boolean func_73868_f() { return false; }
}
