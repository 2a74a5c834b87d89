/*
 * Screen for a loot-escape practice run that shows hints while the run is going and a summary once
 * it is finished. The state comes from ReplayPractice: playing, finished or no longer active, in
 * which case the tick method returns to the run's parent screen. Buttons and Escape map onto
 * ReplayPractice retry, back or closing the screen, and the summary figures come from the run's
 * LootEscape.Result.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.LootEscape;
import de.dranetor.client.module.general.ReplayPractice;
import de.dranetor.client.module.general.ReplayPracticeReview;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Loot-Escape-Bildschirm: Hinweise während des Laufs, Auswertung am Ende. */
public final class LootEscapeScreen extends GuiScreen {
    private final LootEscape run;

    public LootEscapeScreen(LootEscape run) { this.run = run; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public void func_73866_w_() {
        // Two 156-wide buttons 4 px apart fill x to x + 316, centred under the 348-wide window
        // drawn from width / 2 - 174.
        int x = field_146294_l / 2 - 79 * 2;
        int y = field_146295_m / 2 + 51;
        field_146292_n.clear();
        // Button 1 appears only while the run is finished or playing, with a label that matches.
        // Otherwise only button 2 remains.
        if (ReplayPractice.finished()) field_146292_n.add(new RoundButton(1, x,
                y, 156, 20, tr("Erneut spielen", "Play again")));
        else if (ReplayPractice.playing()) field_146292_n.add(new RoundButton(1, x,
                y, 156, 20, tr("Weiterspielen", "Continue")));
        field_146292_n.add(new RoundButton(2, x + 160, y, 156, 20,
                run.parent == null ? tr("Zur Trainingsinsel", "Back to the island")
                        : tr("Trainingslager", "Training camp")));
    }

    @Override protected void func_146284_a(GuiButton button) {
        // Any other button is id 1, so its action follows the same finished-or-playing state that
        // chose its label.
        if (button.field_146127_k == 2) ReplayPractice.back();
        else if (ReplayPractice.finished()) ReplayPractice.retry();
        else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
    }

    @Override protected void func_73869_a(char typedChar, int key) throws IOException {
        // Escape closes the screen during play. In any other state it calls ReplayPractice.back().
        if (key != 1) super.func_73869_a(typedChar, key);
        else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
        else ReplayPractice.back();
    }

    @Override public void func_73876_c() {
        // This check runs each tick, so once the practice stops from anywhere the screen moves to
        // run.parent.
        if (!ReplayPractice.active()) field_146297_k.func_147108_a(run.parent);
    }

    @Override public boolean func_73868_f() { return ReplayPractice.playing() || ReplayPractice.finished(); }

    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        int x = field_146294_l / 2 - 87 * 2;
        int y = field_146295_m / 2 - 84;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 174f * 2f, 168, 12, 245);
        Theme.title(LootEscape.title(), x + 16, y + 14, 1.3f);

        // The result is read only after the run has finished. Before that, the first line shows
        // either the goal or ReplayPractice.status().
        LootEscape.Result result = ReplayPractice.finished() ? run.result() : null;
        if (result == null) {
            line(ReplayPractice.playing() ? tr("Bring vier Diamanten zum grünen Zielblock.",
                    "Bring four diamonds to the green depot.") : ReplayPractice.status(), x, y + 42);
            line(tr("Orange führt über die Stufe, Blau über die Lücke.",
                    "Orange leads over the step, blue across the gap."), x, y + 65);
            line(tr("Der Verfolger ist schon auf der Mittelinsel.",
                    "The pursuer is already on the middle island."), x, y + 86);
        } else {
            line(outcome(result), x, y + 42);
            // The locale sets the decimal mark; e.g. 12.34 s shows as "12.3 s" in English and
            // "12,3 s" in German.
            java.util.Locale locale = Lang.english() ? java.util.Locale.US : java.util.Locale.GERMANY;
            line(tr("Zeit ", "Time ") + String.format(locale, "%.1f s", result.seconds)
                    + tr(" · Treffer kassiert ", " · Hits taken ") + result.hitsTaken, x, y + 65);
            // Only a WIN counts the diamonds as delivered; every other ending reports those
            // carried. The target is fixed at 4.
            boolean delivered = result.end == ReplayPracticeReview.End.WIN;
            line((delivered ? tr("Abgeliefert ", "Delivered ") : tr("Im Inventar beim Ende ", "Carried at the end "))
                    + result.carried + "/" + 4
                    + tr(" Diamanten", " diamonds"), x, y + 86);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private static String outcome(LootEscape.Result result) {
        switch (result.end) {
            case WIN: return tr("Beute sicher abgeliefert", "Loot delivered safely");
            case VOID: return tr("Ins Leere gefallen", "Fell into the void");
            case FALL: return tr("Durch Fallschaden besiegt", "Defeated by fall damage");
            case EXPLOSION: return tr("Durch eine Explosion besiegt", "Defeated by an explosion");
            case SURVIVED: return tr("Zeit abgelaufen", "Time expired");
            case MANUAL: return tr("Versuch beendet", "Attempt ended");
            // Any end value not listed, such as being caught, falls back to the pursuer text.
            default: return tr("Vom Verfolger besiegt", "Defeated by the pursuer");
        }
    }

    private void line(String text, int x, int y) {
        // Text is trimmed to 316 px so it stays inside the window, 16 px from each edge.
        Render.text(Render.trim(text, 316), x + 16, y, 0xFFB3BFD1, false);
    }
}
