/*
 * Builds, draws and handles a 48 px card for a clip-of-the-day choice, with Play (id first) and
 * Save (id first+1) buttons; a null choice adds and draws nothing. Callers pass the same first id
 * to buttons and action.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ClipOfDay;

import java.util.List;

import net.minecraft.client.gui.GuiButton;

final class ClipOfDayCard {
    static void buttons(List<GuiButton> buttons, ClipOfDay.Choice choice, int x, int y, int w, int first) {
        if (choice == null) return;
        buttons.add(new RoundButton(first, x + w - 168, y + 23, 76, 20, Lang.tr("Abspielen", "Play")));
        RoundButton save = new RoundButton(first + 1, x + w - 86, y + 23, 76, 20,
                choice.saved() ? Lang.tr("Gesichert", "Saved") : Lang.tr("Speichern", "Save"));
        // The Save button is disabled once the clip has been saved.
        save.field_146124_l = !choice.saved();
        buttons.add(save);
    }

    static void draw(ClipOfDay.Choice choice, String title, int x, int y, int w) {
        if (choice == null) return;
        Theme.box(x, y, w, 48f, 6f, Theme.card());
        Render.text(Render.trim(title + " · " + choice.score() + Lang.tr(" Punkte", " points"), w - 20), x + 10, y + 7, 0xfff4f6fb, false);
        // The reason is trimmed to leave about 190 px for the two buttons, but never below 20 px.
        Render.text(Render.trim(choice.reason(), Math.max(20, w - 190)), x + 10, y + 29, 0xffb3bfd1, false);
    }

    static void action(int id, int first, ClipOfDay.Choice choice) {
        if (id == first) {
            ClipOfDay.play(choice);
        } else if (id == first + 1) {
            // The toast reports whether the save succeeded.
            boolean ok = ClipOfDay.save(choice);
            ToastHud.notice(ok ? Lang.tr("Bei deinen Clip-Highlights gesichert", "Saved with your clip highlights")
                    : Lang.tr("Clip nicht gespeichert – Aufnahme oder Speicherbudget prüfen", "Clip not saved – check recording and storage budget"), Theme.accent());
        }
    }
}
