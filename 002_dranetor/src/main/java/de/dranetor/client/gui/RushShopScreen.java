/*
 * Provides a shop screen with two modes that share one button list. In choice mode a RushShop
 * selection is toggled before starting the attack; in speedrun mode a ShopSprint task is bought in
 * order against the clock. Each click is handled and then the button list is rebuilt from the
 * current state, so the labels, check marks and enabled flags always reflect the model. The draw
 * method picks the window layout from the same speedrun flag, using the same origin offsets as the
 * matching button builder.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AcademyPractice;
import de.dranetor.client.module.general.BedRescue;
import de.dranetor.client.module.general.RushShop;
import de.dranetor.client.module.general.ShopSprint;
import de.dranetor.client.module.general.TrainingWorld;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Rush-shop decision screen with a shop speedrun mode. */
public final class RushShopScreen extends GuiScreen {
    /**
     * Choice ordinal i maps to button id 10 + i and to ShopSprint item index i in both modes.
     */
    private static final RushShop.Choice[] CHOICES = RushShop.Choice.values();
    private final GuiScreen parent;
    private final RushShop shop = new RushShop();
    private final ShopSprint sprint = new ShopSprint();
    private boolean speedrun;
    /**
     * Built by sprintButtons(), so the wrapped order text changes only when the buttons are
     * rebuilt.
     */
    private String[] targets = new String[0];

    public RushShopScreen(GuiScreen parent) { this.parent = parent; }
    public RushShopScreen(GuiScreen parent, boolean speedrun) { this.parent = parent; this.speedrun = speedrun; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void func_73866_w_() {
        // Clears and rebuilds all buttons; in speedrun mode the sprint layout is built instead.
        if (speedrun) { sprintButtons(); return; }
        int x = field_146294_l / 2 - 180, y = field_146295_m / 2 - 108;
        field_146292_n.clear();
        for (int i = 0; i < CHOICES.length; i++) {
            RushShop.Choice choice = CHOICES[i];
            String price = choice.price() + (choice.gold() ? tr(" Gold", " gold") : tr(" Eisen", " iron"));
            String label = (shop.selected(choice) ? "\u2713 " : "") + choice.title() + " \u00B7 " + price;
            // Items go in two columns of 166 px with 25 px rows; e.g. i = 3 lands at x + 182, y +
            // 114. Unavailable choices are disabled.
            GuiButton item = new RoundButton(10 + i, x + 16 + (i % 2) * 166, y + 89 + (i / 2) * 25, 162, 20, label);
            item.field_146124_l = shop.available(choice);
            field_146292_n.add(item);
        }
        field_146292_n.add(new RoundButton(1, x + 16, y + 178, 162, 20,
                tr("Angriff starten", "Start attack")));
        field_146292_n.add(new RoundButton(2, x + 182, y + 178, 162, 20, tr("Zur\u00FCck", "Back")));
        // Id 3 switches modes, and the speedrun layout reuses it for its own toggle button.
        field_146292_n.add(new RoundButton(3, x + 190, y + 59, 154, 20, "Shop-Speedrun"));
    }

    private void sprintButtons() {
        int x = field_146294_l / 2 - 180, y = field_146295_m / 2 - 116;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(3, x + 234, y + 12, 110, 20, tr("Rush-Shop", "Rush shop")));
        GuiButton task = new RoundButton(4, x + 16, y + 40, 328, 20, sprint.task().title() + " \u203A");
        // The task can only be cycled while no sprint is running.
        task.field_146124_l = !sprint.running();
        field_146292_n.add(task);
        StringBuilder goal = new StringBuilder(tr("Reihenfolge: ", "Order: "));
        // Lists the needed count of each item in index order, joined by arrows; e.g. needs {2, 0,
        // 1} give "Order: 2× first → 1× third".
        for (int i = 0; i < CHOICES.length; i++) if (sprint.task().needed(i) > 0) {
            if (i > 0) goal.append(" \u2192 ");
            goal.append(sprint.task().needed(i)).append("\u00D7 ").append(CHOICES[i].title());
        }
        // Wrapped to the 328 px content width, then drawn one line every 12 px by the draw method.
        targets = Render.wrap(goal.toString(), 328).toArray(new String[0]);
        for (int i = 0; i < CHOICES.length; i++) {
            // A › marks the item the running sprint expects next.
            String label = (sprint.running() && sprint.nextItem() == i ? "\u203A " : "")
                    + sprint.bought(i) + "/" + sprint.task().needed(i) + " \u00B7 " + CHOICES[i].title();
            GuiButton item = new RoundButton(10 + i, x + 16 + (i % 2) * 166, y + 94 + (i / 2) * 24, 162, 20, label);
            item.field_146124_l = sprint.running();
            field_146292_n.add(item);
        }
        field_146292_n.add(new RoundButton(1, x + 16, y + 204, 162, 20,
                sprint.running() ? tr("Abbrechen", "Cancel") : sprint.complete() ? tr("Nochmal", "Again") : tr("Starten", "Start")));
        field_146292_n.add(new RoundButton(2, x + 182, y + 204, 162, 20, tr("Zur\u00FCck", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Ignores disabled buttons, which blocks task cycling during a run and item clicks outside
        // a run.
        if (!button.field_146124_l) return;
        if (button.field_146127_k == 3) {
            // Switching modes ends an active "rush" lesson and cancels the sprint before the
            // layout is rebuilt.
            if ("rush".equals(AcademyPractice.activeLesson())) AcademyPractice.cancel();
            sprint.cancel();
            speedrun = !speedrun; func_73866_w_(); return;
        }
        if (speedrun) {
            if (button.field_146127_k == 2) back();
            else if (button.field_146127_k == 4) sprint.choose(ShopSprint.Task.values()[(sprint.task().ordinal() + 1) % ShopSprint.Task.values().length]);
            else if (button.field_146127_k == 1) { if (sprint.running()) sprint.cancel(); else sprint.start(); }
            else if (button.field_146127_k >= 10 && button.field_146127_k < 10 + CHOICES.length && sprint.running()) {
                // Saves the result right after the purchase that completes the task.
                sprint.buy(button.field_146127_k - 10); if (sprint.complete()) sprint.saveResult();
            }
            func_73866_w_(); return;
        }
        // Hands this screen and the current selection to the practice and rescue modules.
        if (button.field_146127_k == 1) { AcademyPractice.rushAttackStarted(this); BedRescue.startRush(this, shop); }
        else if (button.field_146127_k == 2) back();
        else if (button.field_146127_k >= 10 && button.field_146127_k < 10 + CHOICES.length) {
            // Rebuilds so the ✓ marks and availability follow the new selection.
            shop.toggle(CHOICES[button.field_146127_k - 10]); func_73866_w_();
        }
    }
    private void back() {
        if ("rush".equals(AcademyPractice.activeLesson())) AcademyPractice.cancel();
        // Without a parent, it opens the training world if it is not already active; otherwise it
        // shows the parent screen.
        if (parent == null && !TrainingWorld.active()) TrainingWorld.open(null);
        else field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        // Key code 1 is Escape and goes through back(), so the lesson is cancelled just as with
        // the Back button.
        if (key == 1) back(); else super.func_73869_a(typed, key);
    }
    @Override public boolean func_73868_f() { return false; }
    /**
     * Any sprint is cancelled when this screen is closed.
     */
    @Override public void func_146281_b() { sprint.cancel(); }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        if (speedrun) {
        // Uses the same origin as sprintButtons(), so the 360×232 window lines up with those
        // buttons.
        int x = field_146294_l / 2 - 180, y = field_146295_m / 2 - 116;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 360, 232, 12, 245);
        Theme.title("Shop-Speedrun", x + 16, y + 14, 1.25f);
        for (int i = 0; i < targets.length; i++) Render.text(targets[i], x + 16, y + 68 + i * 12, 0xFFB3BFD1, false);
        String time = String.format(Locale.ROOT, "%.2f s", sprint.seconds());
        Render.text((sprint.complete() ? tr("Geschafft \u00B7 ", "Done \u00B7 ") : tr("Zeit \u00B7 ", "Time \u00B7 ")) + time
                + " \u00B7 " + sprint.mistakes() + tr(" Fehlk\u00E4ufe", " wrong purchases"), x + 16, y + 174, 0xFFF4F6FB, false);
        double best = sprint.best();
        String budget = tr("\u00DCbrig: ", "Left: ") + sprint.remaining(false) + tr(" Eisen / ", " iron / ")
                + sprint.remaining(true) + tr(" Gold \u00B7 Fehler +1 s", " gold \u00B7 mistake +1 s");
        // A negative best means no result is recorded yet, so the best time is left out.
        if (best >= 0) budget += String.format(Locale.ROOT, " \u00B7 %.2f s", best);
        Render.text(Render.trim(budget, 328), x + 16, y + 188, 0xFFB3BFD1, false);
        // Buttons are drawn last, on top of the window and texts.
        super.func_73863_a(mx, my, partialTicks); return;
        }
        // Uses the same origin as the choice-mode layout, for a 360×216 window.
        int x = field_146294_l / 2 - 180, y = field_146295_m / 2 - 108;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 360, 216, 12, 245);
        Theme.title(tr("Einkauf unter Druck", "Shop under pressure"), x + 16, y + 13, 1.25f);
        Render.text(tr("Eine L\u00FCcke, ein Verteidiger, ein gesch\u00FCtztes Bett.",
                "One gap, one defender and a protected bed."), x + 16, y + 38, 0xFFB3BFD1, false);
        Render.text(tr("\u00DCbrig  ", "Remaining  ") + shop.left(false) + tr(" Eisen \u00B7 ", " iron \u00B7 ")
                + shop.left(true) + tr(" Gold", " gold"), x + 16, y + 61, Theme.accent(), false);
        super.func_73863_a(mx, my, partialTicks);
    }
}
