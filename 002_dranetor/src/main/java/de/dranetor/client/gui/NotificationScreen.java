/*
 * Lists the entries of `NotificationHistory`, each with an unread dot, its text flattened to one
 * line, and its time, source and a repeat count above 1. Choosing an entry opens a nested
 * `ChoiceScreen` that shows the full text word-wrapped to `w - 54` as non-clickable rows. The
 * history revision is recorded after each collect, and ticking refreshes the list when it changes.
 * Button 10 marks everything as read and button 11 clears the history, then both refresh.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.NotificationHistory;

import java.text.DateFormat;
import java.util.Date;

import net.minecraft.client.gui.GuiScreen;

/** Session-only notification list; opening an entry shows the whole message. */
public final class NotificationScreen extends ChoiceScreen {
    private long revision;

    public NotificationScreen(GuiScreen parent) {
        super(parent, tr("Benachrichtigungen", "Notifications"), tr("Nur diese Sitzung · Enter öffnet die ganze Meldung", "This session only · Enter opens the full message"));
    }

    @Override
    protected void collect() {
        for (NotificationHistory.Entry e : NotificationHistory.entries()) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(e.at));
            // Newlines are replaced so each entry fits on a single row; the full text keeps them
            // in the nested screen.
            all.add(new Row((e.unread ? "● " : "") + e.text.replace('\n', ' '), time + " · " + e.source
                + (e.count > 1 ? " · ×" + e.count : ""),
                () -> field_146297_k.func_147108_a(new ChoiceScreen(this, tr("Meldung", "Message"), time + " · " + e.source) {
                    @Override protected void collect() { for (String line : field_146289_q.func_78271_c(e.text, w - 54)) all.add(new Row(line, "", null)); }
                })));
        }
        // Taken after reading the entries, so the tick check detects any later change.
        revision = NotificationHistory.revision();
    }

    @Override
    protected void extraButtons() {
        field_146292_n.add(new RoundButton(10, x + 114, y + h - 32, 130, 20, tr("Als gelesen", "Mark as read")));
        field_146292_n.add(new RoundButton(11, x + 252, y + h - 32, 100, 20, tr("Leeren", "Clear")));
    }

    @Override
    protected void extraAction(int id) { if (id == 10) NotificationHistory.read(); if (id == 11) NotificationHistory.clear(); refresh(); }

    @Override
    public void func_73876_c() { super.func_73876_c(); if (revision != NotificationHistory.revision()) refresh(); }
}
