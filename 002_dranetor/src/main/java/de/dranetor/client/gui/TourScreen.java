/*
 * Runs a fixed six-step onboarding tour as a single screen whose current index is step. Layout and
 * the four buttons are rebuilt each time the step changes, because the Back button's enabled state
 * and the Next/Done label depend on the step. Skip, Escape, finishing the last step and every Try
 * it action all go through done(), which saves the tour as finished before the screen is left.
 * Drawing picks the current step's row from steps() and plays a short intro animation timed from
 * stepAt.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.AscendWeb;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** The 6-step onboarding tour - skippable, marked as done once left. */
public final class TourScreen extends GuiScreen {

  private final GuiScreen parent;
  /**
   * Panel bounds, computed in func_73866_w_ and read by drawing and button placement.
   */
  private int px, py, pw, ph;
  private int step;
  /**
   * Reset on every step change so the icon circle's grow-in animation restarts.
   */
  private long stepAt = System.currentTimeMillis();

  private static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  public TourScreen(GuiScreen parent) {
    this.parent = parent;
  }

  /**
   * Chainable setter for opening the tour at a given step; it has to be called before the buttons
   * are built, since their state is derived from step.
   */
  public TourScreen step(int index) {
    this.step = index;
    return this;
  }

  // Each step: title, body text (lines separated by '|'), an accent colour and a
  // label glyph drawn inside the circle.
  private String[][] steps() {
    // Built fresh on each call, so the texts follow the current Lang.english() setting; columns
    // are title, '|'-separated body, ARGB hex accent and the circle glyph.
    return new String[][] {
        { tr("Module: du entscheidest", "Modules: you decide"),
          tr("Im Men\u00fc (\u00a7bRechts-Shift\u00a7r oder \u00a7b/client\u00a7r) findest du \u00fcber 200 Module \u2013|schalte nur ein, was du wirklich brauchst.|Ein neues Ascend startet ganz ohne Module.",
             "In the menu (\u00a7bRight Shift\u00a7r or \u00a7b/client\u00a7r) you'll find 200+ modules \u2013|turn on only what you really need.|A fresh Ascend starts with no modules at all."),
          "FF22D3EE", "M" },
        { tr("Der Ascend-Hub", "The Ascend hub"),
          tr("Dr\u00fcck \u00a7bI\u00a7r (oder \u00a7b/client hub\u00a7r): alles an einem Ort \u2013|Ranked, Training, Runden, Einstellungen und eine Suche,|die jedes Modul findet.",
             "Press \u00a7bI\u00a7r (or \u00a7b/client hub\u00a7r): everything in one place \u2013|ranked, training, games, settings and a search|that finds every module."),
          "FF22B8E6", "H" },
        { "Ranked",
          tr("Deine eigene Wertung aus echten Hypixel-Runden:|R\u00e4nge von Bronze bis Ascendant, Saisons, Siegesserien|und eine Liga mit deinen Freunden.",
             "Your own rating from real Hypixel games:|ranks from Bronze to Ascendant, seasons, win streaks|and a league with your friends."),
          "FFF472B6", "R" },
        { tr("Der Rundenbericht", "The round report"),
          tr("Nach jeder Runde ein kompakter Block im Chat:|RP, K\u00e4mpfe, KI-Tipp, XP \u2013 mit \u00a7a[Kopieren]\u00a7r und|\u00a7d[In Discord teilen]\u00a7r f\u00fcr deinen Sieg-Screenshot.",
             "After every game one compact block in chat:|RP, fights, AI tip, XP \u2013 with \u00a7a[Copy]\u00a7r and|\u00a7d[Share to Discord]\u00a7r for your victory screenshot."),
          "FFFACC15", "B" },
        { tr("Discord verkn\u00fcpfen", "Link Discord"),
          tr("Auf dem Ascend-Discord: Servername \u2192 \u00a7bVerkn\u00fcpfte Rollen\u00a7r \u2192|Ascend_Bot. Dann hast du deine Rang-Rolle und kannst|mit \u00a7b/suche\u00a7r Mitspieler finden.",
             "On the Ascend Discord: server name \u2192 \u00a7bLinked Roles\u00a7r \u2192|Ascend_Bot. Then you get your rank role and can|find teammates with \u00a7b/lfg\u00a7r."),
          "FF5865F2", "D" },
        { tr("Dein Profil", "Your profile"),
          tr("Im Modul \u00a7bAscend-Web\u00a7r schaltest du dein Profil \u00f6ffentlich:|Rang, Replays und Screenshots auf der Website \u2013|und du stehst in der Rangliste.",
             "In the \u00a7bAscend-Web\u00a7r module you make your profile public:|rank, replays and screenshots on the website \u2013|and you appear on the leaderboard."),
          "FF4ADE80", "P" }
    };
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  @Override
  public void func_73866_w_() {
    // Panel is capped at 380x230 and keeps a margin on small screens, e.g. a 300-wide screen gives
    // pw 280 and px 10.
    pw = Math.min(field_146294_l - 20, 380);
    ph = Math.min(field_146295_m - 16, 230);
    px = (field_146294_l - pw) / 2;
    py = (field_146295_m - ph) / 2;
    field_146292_n.clear();
    int by = py + ph - 30;
    field_146292_n.add(new RoundButton(0, px + 12, by, 80, 20, tr("\u00dcberspringen", "Skip")));
    field_146292_n.add(new RoundButton(1, px + pw - 186, by, 80, 20, tr("Zur\u00fcck", "Back")));
    field_146292_n.add(new RoundButton(2, px + pw - 98, by, 86, 20,
        step >= steps().length - 1 ? tr("Fertig", "Done") : tr("Weiter", "Next")));
    field_146292_n.add(new RoundButton(3, px + pw / 2 - 50, py + ph - 62, 100, 20, tr("Ausprobieren", "Try it")));
    // Back is disabled on the first step.
    field_146292_n.get(1).field_146124_l = step > 0;
  }

  private void done() {
    // Persists the finished flag right away by saving the config.
    ClientModule.TOUR_DONE.set(true);
    ClientConfig.save();
  }

  @Override
  protected void func_146284_a(GuiButton b) {
    // Button ids: 0 Skip, 1 Back, 2 Next/Done, 3 Try it; each step change rebuilds the buttons to
    // refresh labels and Back's state.
    if (b.field_146127_k == 0) { done(); field_146297_k.func_147108_a(parent); }
    else if (b.field_146127_k == 1 && step > 0) { step--; stepAt = System.currentTimeMillis(); func_73866_w_(); }
    else if (b.field_146127_k == 2) {
      if (step >= steps().length - 1) { done(); field_146297_k.func_147108_a(parent); }
      else { step++; stepAt = System.currentTimeMillis(); func_73866_w_(); }
    } else if (b.field_146127_k == 3) {
      // The tour counts as done whichever feature Try it jumps to.
      done();
      switch (step) {
        // Step 0 closes this screen and defers opening the menu to the next tick; step 4 only
        // calls AscendWeb.openDiscord() and leaves this screen showing.
        case 0 -> { field_146297_k.func_147108_a(null); MenuOpener.openNextTick(); }
        case 1 -> field_146297_k.func_147108_a(new HubScreen(this));
        case 2 -> field_146297_k.func_147108_a(new RankedScreen(this));
        case 3 -> field_146297_k.func_147108_a(ModMenu.forModule("rundenbericht"));
        case 4 -> AscendWeb.openDiscord();
        // Any step from 5 up lands here.
        default -> field_146297_k.func_147108_a(ModMenu.forModule("ascendweb"));
      }
    }
  }

  @Override
  protected void func_73869_a(char c, int key) throws IOException {
    if (key == Keyboard.KEY_ESCAPE) { done(); field_146297_k.func_147108_a(parent); }
    else if (key == Keyboard.KEY_RIGHT || key == Keyboard.KEY_RETURN) func_146284_a(field_146292_n.get(2));
    else if (key == Keyboard.KEY_LEFT) func_146284_a(field_146292_n.get(1));
  }

  @Override
  public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
    Theme.window(px, py, pw, ph, 12, 245);
    String[][] steps = steps();
    String[] cur = steps[Math.min(step, steps.length - 1)];
    // Parsed as long and cast to int, because a value like FF22D3EE is above Integer.MAX_VALUE;
    // the cast keeps the 32 bits, giving the negative ARGB int.
    int acc = (int) Long.parseLong(cur[2], 16);
    // header
    String head = "\u00a78" + tr("WILLKOMMEN BEI ASCEND \u00b7 ", "WELCOME TO ASCEND \u00b7 ") + (step + 1) + "/" + steps.length;
    Render.text(head, px + pw / 2f - Render.width(head) / 2f, py + 12, -1, false);
    // Icon circle
    float cx = px + pw / 2f, cy = py + 56;
    // Progress from 0 to 1 over 350 ms since the step began.
    float t = Math.min(1f, (System.currentTimeMillis() - stepAt) / 350f);
    // Example: halfway, t = 0.5 becomes 1 - 0.125 = 0.875, so the circle grows fast and settles.
    t = 1 - (1 - t) * (1 - t) * (1 - t); // ease-out cubic on the appearance
    Render.circle(cx, cy, 6 + 26 * t, Render.withAlpha(acc, 40));
    Render.circle(cx, cy, 20 * t, acc);
    Render.textScaled("\u00a7l" + cur[3], cx - Render.width("\u00a7l" + cur[3]) * 1.6f / 2f, cy - 6, 1.6f, -1);
    // text
    Render.textScaled("\u00a7l" + cur[0], cx - Render.width("\u00a7l" + cur[0]) * 1.3f / 2f, py + 88, 1.3f, acc);
    // The pipe is escaped because split takes a regex.
    String[] lines = cur[1].split("\\|");
    for (int i = 0; i < lines.length; i++) {
      // Reset codes are turned into gray so text after a highlighted word stays gray instead of
      // the default colour.
      Render.text("\u00a77" + lines[i].replace("\u00a7r", "\u00a77"), cx - Render.width(lines[i]) / 2f,
          py + 108 + i * 12, -1, false);
    }
    // dots
    for (int i = 0; i < steps.length; i++) {
      // Dots are centred on cx at 12 px spacing: with six steps the offsets run from -30 to +30.
      Render.circle(cx + (i - (steps.length - 1) / 2f) * 12f, py + ph - 72 - 8,
          i == step ? 3.2f : 2.2f, i == step ? acc : 0x55FFFFFF);
    }
    // Buttons are drawn last, over the panel.
    super.func_73863_a(mx, my, pt);
  }
}
