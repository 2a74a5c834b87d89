/*
 * Shows a centred panel after a session ends, saying the world or connection closed and a report
 * was saved locally. It offers two buttons: one returns to a new GuiMainMenu and the other opens
 * the stored report file. Key code 1 also returns to the main menu.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.awt.Desktop;
import java.io.File;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;

public final class CrashRecoveryScreen extends GuiScreen {
    private final File report;
    public CrashRecoveryScreen(File report) { this.report = report; }
    private static String tr(String de, String en) { return Lang.tr(de, en); }
    @Override public void func_73866_w_() {
        field_146292_n.clear();
        // The panel is at most 360 wide and keeps at least 12 on each side. For field_146294_l of
        // 300 this gives width 276 and x 12. func_73863_a repeats this arithmetic, so both places
        // must change together or the buttons drift off the window.
        int width = Math.min(360, field_146294_l - 24), x = (field_146294_l - width) / 2, top = field_146295_m / 2;
        field_146292_n.add(new RoundButton(0, x + 14, top + 18, width - 28, 20, tr("Zum Hauptmenü", "Return to main menu")));
        field_146292_n.add(new RoundButton(1, x + 14, top + 44, width - 28, 20, tr("Absturzbericht öffnen", "Open crash report")));
    }
    /**
     * Id 0 replaces the screen with a fresh main menu. Id 1 asks the desktop to open the report,
     * and when that throws, the path is only written to the log.
     */
    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(new GuiMainMenu());
        else if (button.field_146127_k == 1) try { Desktop.getDesktop().open(report); } catch (Exception ignored) { BwLog.LOG.info("Crash report: " + report); }
    }
    @Override protected void func_73869_a(char c, int k) { if (k == 1) field_146297_k.func_147108_a(new GuiMainMenu()); }
    @Override public void func_73863_a(int mx, int my, float pt) {
        int width = Math.min(360, field_146294_l - 24), x = (field_146294_l - width) / 2, top = field_146295_m / 2;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, top - 65, width, 142, 12, 245);
        Theme.title(tr("Spiel beendet, Client bleibt offen", "Game ended, client stays open"), x + 14, top - 51, 1.0f);
        Render.text(tr("Die Welt/Verbindung wurde geschlossen.", "The world/connection was closed."), x + 14, top - 26, 0xFFB3BFD1, false);
        Render.text(tr("Der Fehlerbericht wurde lokal gespeichert.", "The error report was saved locally."), x + 14, top - 12, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
    }
}
