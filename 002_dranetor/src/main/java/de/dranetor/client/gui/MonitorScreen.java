/*
 * Offers "Automatic" plus one row per monitor reported by `DisplayMonitors`, with a dot marking
 * the monitor stored in `FULLSCREEN_MONITOR`, where an empty id means automatic. Choosing a row
 * stores its id, saves the config and refreshes the list. When the stored id is not among the
 * current monitors, a non-clickable notice row is added. The extra button re-collects the list.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.DisplayMonitors;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.gui.GuiScreen;

/** Chooses the monitor used for this client's borderless fullscreen presentation. */
public final class MonitorScreen extends ChoiceScreen {
    public MonitorScreen(GuiScreen parent) {
        super(parent, tr("Bildschirm auswählen", "Choose monitor"),
            tr("Für randloses Vollbild · Änderungen gelten sofort", "For borderless fullscreen · Changes apply immediately"));
    }

    /**
     * Calls `DisplayMonitors.remember()` before the setting changes, then saves and refreshes so
     * the dot moves to the new choice.
     */
    private void select(String id) {
        DisplayMonitors.remember();
        SettingsHistory.edit(ClientModule.FULLSCREEN_MONITOR, id);
        ClientConfig.save();
        refresh();
    }

    @Override
    protected void collect() {
        all.add(new Row((ClientModule.FULLSCREEN_MONITOR.get().isEmpty() ? "● " : "") + tr("Automatisch", "Automatic"),
            tr("Bildschirm des Spielfensters", "Monitor containing the game window"), () -> select("")));
        int index = 0;
        for (DisplayMonitors.Monitor monitor : DisplayMonitors.monitors()) {
            // Monitors are numbered from 1 in the order `monitors()` returns them. The detail line
            // shows the size, then the x, y position of each monitor's bounds.
            all.add(new Row((monitor.id.equals(ClientModule.FULLSCREEN_MONITOR.get()) ? "● " : "") + tr("Bildschirm ", "Monitor ") + ++index,
                monitor.bounds.width + " × " + monitor.bounds.height + "  ·  " + monitor.bounds.x + ", " + monitor.bounds.y,
                () -> select(monitor.id)));
        }
        // The notice row carries a null action, so it only informs.
        if (!ClientModule.FULLSCREEN_MONITOR.get().isEmpty()) {
            boolean found = false;
            for (DisplayMonitors.Monitor m : DisplayMonitors.monitors()) found |= m.id.equals(ClientModule.FULLSCREEN_MONITOR.get());
            if (!found) all.add(new Row(tr("Gewählter Bildschirm getrennt", "Selected monitor disconnected"),
                tr("Vorübergehend wird ein verfügbarer Bildschirm genutzt", "An available monitor is used temporarily"), null));
        }
    }

    @Override
    protected void extraButtons() {
        field_146292_n.add(new RoundButton(10, x + 114, y + h - 32, 140, 20, tr("Neu suchen", "Refresh")));
    }

    @Override
    protected void extraAction(int id) { refresh(); }
}
