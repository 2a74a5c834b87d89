/*
 * Lets the player pick a 3- or 5-minute warm-up, or shows the result lines of a finished run when
 * given a non-empty list. Choosing a duration calls ReplayOpen.leaveServer with a callback that
 * runs SkillAssessment.startWarmup with the parent screen and the button id. Back and key code 1
 * return to the parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.SkillAssessment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Aufwärm-Auswahl: zeigt vor dem Lauf die Schwerpunkte (Bridge/Clutch/Zielen/Kampf),
 * nach einem Lauf dessen Ergebnisse, und startet nach dem Verlassen des Servers
 * ein Aufwärmen über 3 oder 5 Minuten.
 */
public final class WarmupScreen extends GuiScreen {
    private final GuiScreen parent;
    private final List<String> results;
    private int x, y, w;

    public WarmupScreen(GuiScreen parent) {
        // An empty list makes the draw method show the pre-run hints instead of results.
        this(parent, Collections.<String>emptyList());
    }

    public WarmupScreen(GuiScreen parent, List<String> results) {
        this.parent = parent;
        this.results = results;
    }

    @Override
    public void func_73866_w_() {
        w = Math.min(field_146294_l - 14, 348);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - 128) / 2;
        // Three equal buttons with 6 px gaps; at w = 348, bw is 105, so they start at x + 10, x +
        // 121 and x + 232.
        int bw = (w - 32) / 3;
        field_146292_n.add(new RoundButton(0, x + 10, y + 98, bw, 20, Lang.tr("Zurück", "Back")));
        // The ids 3 and 5 are the values passed to startWarmup, and they match the minute labels.
        field_146292_n.add(new RoundButton(3, x + 16 + bw, y + 98, bw, 20, Lang.tr("3 Minuten", "3 minutes")));
        field_146292_n.add(new RoundButton(5, x + 22 + bw * 2, y + 98, bw, 20, Lang.tr("5 Minuten", "5 minutes")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else {
            // Any button other than id 0 goes through leaveServer, so the warm-up itself starts
            // only from the callback.
            ReplayOpen.leaveServer(this,
                    () -> SkillAssessment.startWarmup(parent, button.field_146127_k),
                    Lang.tr("Aufwärmen", "Warm-up"));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 128, 12, 0xF5);
        Theme.title(results.isEmpty() ? Lang.tr("Aufwärmen", "Warm-up")
                : Lang.tr("Aufwärmen fertig", "Warm-up complete"), x + 10, y + 10, 1.3f);
        if (results.isEmpty()) {
            Render.text(Render.trim(Lang.tr("Bridge · Clutch · Zielen · Kampf",
                    "Bridge · Clutch · Aim · Combat"), w - 20), x + 10, y + 40, 0xFFB3BFD1, false);
            Render.text(Render.trim(Lang.tr("Freiwillig · Einzelspieler",
                    "Optional · Singleplayer"), w - 20), x + 10, y + 56, 0xFFB3BFD1, false);
        } else {
            // Lines are 14 px apart starting at y + 34; a fifth line starts at y + 90, 8 px above
            // the buttons.
            for (int i = 0; i < results.size(); i++) {
                Render.text(Render.trim(results.get(i), w - 20), x + 10, y + 34 + i * 14, 0xFFB3BFD1, false);
            }
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Keys other than code 1 go on to the base handling.
        if (key == 1) field_146297_k.func_147108_a(parent);
        else super.func_73869_a(c, key);
    }

    public boolean func_73868_f() { return false; }
}
