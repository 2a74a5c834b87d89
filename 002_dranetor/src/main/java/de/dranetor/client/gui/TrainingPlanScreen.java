/*
 * Shows the training plan as four cards, one per week from TrainingPlan.weeks(), each listing its
 * drills with progress bars and a status marker. Every rebuild reloads the weeks and adds a
 * Practice button per drill of the current, unfinished week, recording the drill key in practice
 * so button id 100 + n maps to practice.get(n). New plan renews the plan and rebuilds; Practice
 * closes this screen and hands the drill key to TrainingPlan.practice. Cards fade in one after
 * another, timed from openedAt.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.TrainingPlan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** The weekly training plan as four cards: what to train, how far you've come. */
public final class TrainingPlanScreen extends GuiScreen {

  private final GuiScreen parent;
  private final long openedAt = System.currentTimeMillis();
  private int px, py, pw, ph;
  /**
   * Refreshed on every rebuild, so renewing the plan is shown immediately.
   */
  private List<de.dranetor.client.module.general.TrainingPlan.Week> weeks = new ArrayList<>();
  /** Practice-button id to drill key, rebuilt alongside the buttons every init. */
  private final List<String> practice = new ArrayList<>();

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  public TrainingPlanScreen(GuiScreen parent) {
    this.parent = parent;
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  private float cardW() {
    // Four cards share the width left after 12 px side margins and three 10 px gaps: pw 620 gives
    // (620 - 54) / 4 = 141.5.
    return (pw - 24 - 30) / 4f;
  }

  private float cardX(int i) {
    // Card i starts i card widths plus gaps in, e.g. card 1 at px + 163.5 when pw is 620.
    return px + 12 + i * (cardW() + 10);
  }

  @Override
  public void func_73866_w_() {
    pw = Math.min(field_146294_l - 20, 620);
    ph = Math.min(field_146295_m - 16, 300);
    px = (field_146294_l - pw) / 2;
    py = (field_146295_m - ph) / 2;
    weeks = TrainingPlan.weeks();
    field_146292_n.clear();
    practice.clear();
    field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zur\u00fcck", "Back")));
    field_146292_n.add(new RoundButton(1, px + pw - 190, py + 6, 106, 20, tr("Neuer Plan", "New plan")));
    for (int i = 0; i < weeks.size(); i++) {
      de.dranetor.client.module.general.TrainingPlan.Week w = weeks.get(i);
      // Only the current week that is not yet done gets Practice buttons.
      if (!w.current || w.done) continue;
      for (int k = 0; k < w.drills.size(); k++) {
        // Matches the drawn drill row ry = py + 44 + 40 + k * 36, putting the button 19 px below
        // the row's title, under its progress bar.
        int y = py + 103 + k * 36;
        // The id is taken before the key is added, so ids run 100, 101, ... and line up with
        // indexes in practice.
        field_146292_n.add(new RoundButton(100 + practice.size(), (int) cardX(i) + 10, y,
            (int) cardW() - 20, 14, tr("\u00dcben", "Practice")));
        practice.add(w.drills.get(k));
      }
    }
  }

  @Override
  protected void func_146284_a(GuiButton b) {
    if (b.field_146127_k == 0) {
      field_146297_k.func_147108_a(parent);
    } else if (b.field_146127_k == 1) {
      TrainingPlan.renew();
      func_73866_w_();
    } else if (b.field_146127_k >= 100 && b.field_146127_k - 100 < practice.size()) {
      String drillKey = practice.get(b.field_146127_k - 100);
      // The screen is closed before the drill is started.
      field_146297_k.func_147108_a(null);
      TrainingPlan.practice(drillKey);
    }
  }

  @Override
  protected void func_73869_a(char c, int key) throws IOException {
    if (key == 1) field_146297_k.func_147108_a(parent);
  }

  @Override
  public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
    Theme.window(px, py, pw, ph, 12, 245);
    Render.text("\u00a7l" + tr("Trainingsplan", "Training plan"), px + 14, py + 12, 0xFFF4F6FB, false);
    Render.text("\u00a78" + TrainingPlan.focusLine(), px + 14, py + 26, -1, false);
    // One accent colour per card position.
    int[] accent = { 0xFF38BDF8, 0xFFA78BFA, 0xFFF97316, 0xFFFACC15 };
    for (int i = 0; i < weeks.size(); i++) {
      de.dranetor.client.module.general.TrainingPlan.Week w = weeks.get(i);
      float cx = cardX(i);
      float cy = py + 44;
      float cw = cardW();
      float ch = ph - 56;
      // Each card starts 60 ms after the previous and reaches full in 250 ms; a card not yet due
      // is not drawn at all.
      float t = Math.min(1f, (System.currentTimeMillis() - openedAt - i * 60) / 250f);
      if (t <= 0f) continue;
      boolean hov = mx >= cx && mx < cx + cw && my >= cy && my < cy + ch;
      Theme.box(cx, cy, cw, ch, 10, hov ? Theme.cardHover() : Theme.card());
      if (w.current) Render.outline(cx, cy, cw, ch, 10, accent[i]);
      Render.rounded(cx, cy + 10, 3, 28, 1.5f, accent[i]);
      // Status marker precedence: done, then current, then past, else a neutral dot.
      String hdr = (w.done ? "\u00a7g\u2714 " : w.current ? "\u00a7e\u25b6 " : w.past ? "\u00a7h\u2718 " : "\u00a78\u00b7 ")
          + "\u00a7l" + tr("Woche ", "Week ") + (i + 1);
      Render.text(hdr, cx + 12, cy + 10, -1, false);
      Render.text("\u00a77" + w.title, cx + 12, cy + 22, -1, false);
      String xp = (w.done ? "\u00a7g" : "\u00a78") + "+" + w.xp + " XP";
      Render.text(xp, cx + cw - 8 - Render.width(xp), cy + 10, -1, false);
      for (int k = 0; k < w.drills.size(); k++) {
        float ry = cy + 40 + k * 36;
        int val = w.counts.get(k);
        // Done weeks always show a full bar; otherwise e.g. 3 of target 5 gives 0.6, capped at 1
        // for overshoot.
        float pct = w.done ? 1f : Math.min(1f, (float) val / w.target);
        Render.text((w.current || w.done ? "\u00a7f" : "\u00a78")
            + Render.trim(TrainingPlan.drillTitle(w.drills.get(k)), (int) cw - 24), cx + 12, ry, -1, false);
        Render.rounded(cx + 12, ry + 11, cw - 24, 5, 2.5f, 0x33FFFFFF);
        // The filled bar is skipped at zero so no sliver is drawn.
        if (pct > 0f) Render.rounded(cx + 12, ry + 11, (cw - 24) * pct, 5, 2.5f, w.done ? 0xFF22C55E : accent[i]);
        // Done weeks show target/target whatever the raw count; only the fourth card appends the
        // silver marker per drill.
        String countText = (w.done ? w.target : val) + "/" + w.target
            + (i == 3 ? (w.silver.get(k) ? " \u00a7g\u2714 " : " \u00a77") + tr("Silber", "silver") : "");
        // In the active week the row below the bar holds the Practice button, so the count moves
        // to the right of the title; other weeks show it below the bar.
        if (w.current && !w.done) {
          Render.text("\u00a77" + countText, cx + cw - 12 - Render.width("\u00a77" + countText), ry, -1, false);
        } else {
          Render.text("\u00a77" + countText, cx + 12, ry + 20, -1, false);
        }
      }
      if (w.current && !w.done) {
        // German puts the word before the day count, English after it, so the English prefix is
        // empty.
        Render.text("\u00a78" + tr("Noch ", "") + TrainingPlan.daysLeft() + tr(" Tage", " days left"), cx + 12, cy + ch - 14, -1, false);
      }
    }
    super.func_73863_a(mx, my, pt);
  }
}
