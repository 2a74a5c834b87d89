/*
 * Draws a 248-pixel-tall pause and start dialog for an active-learning mode and forwards button
 * clicks to ActiveLearning, which owns all session state. func_73866_w_ builds one of two button
 * layouts depending on whether a session runs. func_73876_c re-enables Continue each tick once the
 * session reports ready. The draw method picks explanatory text for the session state or the mode
 * and wraps it into the area above the buttons. Escape and End lead back to the game or the parent
 * screen.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Screen-only activity controls; truth, rules and world effects stay in ActiveLearning. */
public final class ActiveLearningScreen extends GuiScreen {
    private final GuiScreen parent;
    private final ActiveLearning.Mode mode;
    private int x, y, w;

    public ActiveLearningScreen(GuiScreen parent, ActiveLearning.Mode mode) {
        this.parent = parent; this.mode = mode;
    }

    @Override public void func_73866_w_() {
        // The window is at most 440 wide, with 8 pixels of margin on narrow screens, and centred
        // both ways.
        w = Math.min(440, field_146294_l - 16);
        x = (field_146294_l - w) / 2; y = (field_146295_m - 248) / 2;
        field_146292_n.clear();
        int half = (w - 34) / 2;
        // During a session the bottom row splits into Continue (id 1) and End (id 2). Otherwise
        // the dialog offers start buttons and Back (id 2).
        if (ActiveLearning.active()) {
            GuiButton resume = new RoundButton(1, x + 14, y + 213, half, 20, tr("Weiter", "Continue"));
            ActiveLearning.Session s = ActiveLearning.state();
            // Continue starts disabled until the session is ready. func_73876_c keeps this in sync
            // afterwards.
            resume.field_146124_l = s != null && s.ready; field_146292_n.add(resume);
            field_146292_n.add(new RoundButton(2, x + 20 + half, y + 213, half, 20, tr("Beenden", "End activity")));
        } else {
            // Mirror and record modes share a layout: id 3 records a profile, and id 1 plays
            // against it, enabled only once a profile exists.
            if (mode == ActiveLearning.Mode.MIRROR || mode == ActiveLearning.Mode.RECORD) {
                field_146292_n.add(new RoundButton(3, x + 14, y + 148, w - 28, 20, tr("20 Sekunden selbst aufnehmen", "Record yourself for 20 seconds")));
                GuiButton start = new RoundButton(1, x + 14, y + 177, w - 28, 20, tr("Gegen meinen Rhythmus spielen", "Play against my rhythm"));
                start.field_146124_l = ActiveLearning.hasProfile(); field_146292_n.add(start);
            } else field_146292_n.add(new RoundButton(1, x + 14, y + 177, w - 28, 20, tr("Übung starten", "Start practice")));
            field_146292_n.add(new RoundButton(2, x + 14, y + 213, w - 28, 20, tr("Zurück", "Back")));
        }
    }

    private static String tr(String de, String en) { return ActiveLearning.tr(de, en); }

    @Override protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored, so a not-ready Continue or a profile-less start does
        // nothing.
        if (!button.field_146124_l) return;
        // Id 1 closes the screen into the running session, or starts the mode. RECORD maps to
        // MIRROR because id 1 there means playing against the recorded rhythm. Id 3 starts a
        // recording, and id 2 stops any session before returning to the parent.
        if (button.field_146127_k == 1) {
            if (ActiveLearning.active()) field_146297_k.func_147108_a(null);
            else ActiveLearning.start(mode == ActiveLearning.Mode.RECORD ? ActiveLearning.Mode.MIRROR : mode);
        } else if (button.field_146127_k == 3) ActiveLearning.start(ActiveLearning.Mode.RECORD);
        else if (button.field_146127_k == 2) { ActiveLearning.stop(); field_146297_k.func_147108_a(parent); }
    }
    @Override public void func_73876_c() {
        if (!ActiveLearning.active()) return;
        // Only the Continue button (id 1) tracks readiness. End stays enabled.
        for (GuiButton b : field_146292_n) if (b.field_146127_k == 1) {
            ActiveLearning.Session s = ActiveLearning.state(); b.field_146124_l = s != null && s.ready;
        }
    }
    @Override protected void func_73869_a(char c, int key) throws IOException {
        // During a session Escape returns to the game, otherwise to the parent screen.
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(ActiveLearning.active() ? null : parent);
        else super.func_73869_a(c, key);
    }
    @Override public boolean func_73868_f() { return true; }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 248, 12, 0xF5);
        Theme.title(ActiveLearning.title(mode), x + 14, y + 14, 1.25f);
        ActiveLearning.Session s = ActiveLearning.state();
        // While active: a null session shows a closing note, a finished session shows its message
        // or a default, and anything else counts as paused. A note on End follows in every case.
        // Without a session the text depends on the mode.
        String[] lines = ActiveLearning.active()
                ? new String[]{s == null ? tr("Übung wird beendet …", "Closing practice …") : s.finished
                    ? (s.message.isEmpty() ? tr("Übung beendet. Du kannst jederzeit zurückkehren.", "Practice ended. Return whenever you like.") : s.message)
                    : tr("Pausiert. Weiter setzt deine Übung fort.", "Paused. Continue resumes your practice."),
                    tr("Beenden stellt deinen ursprünglichen Zustand wieder her.", "Ending restores your previous state.")}
                : mode == ActiveLearning.Mode.MIRROR || mode == ActiveLearning.Mode.RECORD
                ? (profileLines())
                : mode == ActiveLearning.Mode.DUAL
                ? new String[]{tr("Baue zwölf Wollblöcke bis zur goldenen Insel.", "Bridge twelve wool blocks to the gold island."),
                    tr("Zwischendurch: farbiges Signal ansehen und Item wählen.", "Between segments: look at the coloured signal and select an item."),
                    tr("Brückenfehler, Blickaufgaben und Slots werden getrennt gezählt.", "Bridge errors, observation tasks and slots are scored separately.")}
                : new String[]{tr("Fülle zwölf Lücken der Reihe nach mit Wolle.", "Fill twelve gaps with wool in order."),
                    tr("Erst Zielmarkierungen, dann Richtung, zuletzt ohne Hinweise.", "First target markers, then directions, finally no guides."),
                    tr("Fehler: den aktuellen Viererblock wiederholen, kurz mit mehr Hilfe.", "Errors: repeat the current four-target stage, briefly with more help.")};
        int yy = y + 49;
        // Text stops below y+136, so it never reaches the first possible button row at y+148. Once
        // the limit is hit, every later part breaks at once too.
        for (String line : lines) for (String part : Render.wrap(line, w - 28)) {
            if (yy > y + 136) break; Render.text(part, x + 14, yy, 0xFFB3BFD1, false); yy += 13;
        }
        // Buttons are drawn after the text so they stay on top.
        super.func_73863_a(mx, my, pt);
    }

    private String[] profileLines() {
        MirrorProfile p = ActiveLearning.profile();
        // The third line shows the measured profile values, or a hint to record first when there
        // is none.
        return new String[]{tr("Bewege dich und lande fünf Kontakte am Aufnahme-Bot.", "Move and land five contacts on the recording bot."),
                tr("Gemessene Häufigkeiten; Kontaktrhythmus begrenzt auf 0,25–2/s.", "Measured frequencies; contact rhythm limited to 0.25–2/s."),
                p == null ? tr("Noch kein eigenes Profil. Beginne mit der Aufnahme.", "No personal profile yet. Start with a recording.")
                    : tr("Seitwärts ", "Strafe ") + p.strafePercent + "% · Sprint " + p.sprintPercent + "% · "
                        + tr("Kontakt alle ", "Contact every ") + p.attackTicks + " ticks",
                tr("Fünf saubere Kontakte beenden das Trefferduell; kein Gesundheitsschaden.", "Five clean contacts end the contact duel; no health damage.")};
    }
}
