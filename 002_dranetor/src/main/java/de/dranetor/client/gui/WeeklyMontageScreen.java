/*
 * Shows a centred panel for the weekly montage with the week of the latest saved montage, a status
 * or hint text, and buttons to go back, start a new montage or open the latest one. The layout
 * method sizes the panel, takes snapshots of the latest path and the busy flag from WeeklyMontage,
 * and rebuilds the buttons. The tick method reruns it whenever busy differs from that snapshot, so
 * the buttons follow the creation status.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.WeeklyMontage;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Wochen-Montage: zeigt die letzte gespeicherte Montage und startet die Erstellung einer neuen.
 */
public final class WeeklyMontageScreen extends GuiScreen {
    private final GuiScreen parent;

    private Path latest; // letzte Montage (oder null)
    private boolean wasBusy;
    private int px;
    private int py;
    private int pw;
    private int ph;

    public WeeklyMontageScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // The panel is at most 450 by 174 and otherwise keeps a 6 px side margin and a 4 px top
        // and bottom margin. For example, a 320-wide screen gives pw 308 and px 6.
        pw = Math.min(450, this.field_146294_l - 12);
        ph = Math.min(174, this.field_146295_m - 8);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;
        // latest decides whether the open buttons exist and what they open; wasBusy is the value
        // the tick method compares against.
        latest = WeeklyMontage.latest();
        wasBusy = WeeklyMontage.busy();

        this.field_146292_n.clear();
        int y = py + ph - 28;
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, y, 66, 20, Lang.tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, px + 12, y, 136, 20, Lang.tr("Montage erstellen", "Create montage")));
        // Index 1 is the create button because the list was just cleared and the back button was
        // added first.
        this.field_146292_n.get(1).field_146124_l = WeeklyMontage.canStart(this);
        if (latest != null) {
            // Three equal buttons with 12 px outer margins and two 6 px gaps, so 3w + 36 fits pw;
            // at pw 450, w is 138.
            int w = (pw - 36) / 3;
            this.field_146292_n.add(new RoundButton(2, px + 12, py + 87, w, 20, "16:9"));
            this.field_146292_n.add(new RoundButton(3, px + 18 + w, py + 87, w, 20, "9:16"));
            this.field_146292_n.add(new RoundButton(4, px + 24 + 2 * w, py + 87, w, 20, Lang.tr("Ordner öffnen", "Open folder")));
        }
    }

    @Override
    public void func_73876_c() {
        // Neu aufbauen, sobald sich der Erstellungsstatus ändert.
        if (wasBusy != WeeklyMontage.busy()) {
            this.func_73866_w_();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 1) {
            WeeklyMontage.start(this);
        } else {
            // The remaining ids 2 to 4 exist only when latest was non-null: id 2 passes 1, id 3
            // passes 2, and the folder button (id 4) passes 0.
            WeeklyMontage.open(latest, button.field_146127_k == 4 ? 0 : button.field_146127_k - 1);
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, -1442511091);
        Theme.window(px, py, pw, ph, 12, 245);
        Theme.title(Lang.tr("Wochen-Montage", "Weekly montage"), px + 12, py + 13, 1.3f);
        Render.text(Lang.tr("Deine Highlights als 30-Sekunden-Video",
                "Your highlights in a 30-second video"), px + 12, py + 37, -4997167, false);

        String previous = latest == null
                ? Lang.tr("Noch keine Montage gespeichert.", "No montage saved yet.")
                : Lang.tr("Letzte Montage · Woche ab ", "Latest montage · Week of ")
                        + latest.getFileName().toString().substring(6);
        Render.text(previous, px + 12, py + 69, -723205, false);

        // While field_71441_e is non-null, a hint to return to the main menu replaces the montage
        // status.
        String message = this.field_146297_k.field_71441_e == null
                ? WeeklyMontage.status()
                : Lang.tr("Zum Erstellen ins Hauptmenü wechseln.", "Return to the main menu to create a montage.");
        int line = 0;
        // At most two wrapped lines are drawn, 10 px apart.
        for (String text : Render.font().func_78271_c(message, pw - 24)) {
            Render.text(text, px + 12, py + 114 + 10 * line++, -4997167, false);
            if (line == 2) {
                break;
            }
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
