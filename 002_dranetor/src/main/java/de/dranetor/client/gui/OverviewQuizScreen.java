/*
 * A Minecraft GUI screen runs a memory quiz on a 9×9 grid: the scene is shown (PREVIEW), then
 * hidden while the player marks cells (RECALL), then compared (REVIEW). Quiz state lives in an
 * OverviewQuiz.Run that receives a millisecond timestamp from now() on every action. The screen
 * itself keeps only the cursor cell, the hazard-marking flag and the decision mode. Buttons are
 * rebuilt through buttons() after each state change, because their labels and enabled flags depend
 * on the run's phase and pause state. func_73866_w_ must lay out the panel before buttons() or
 * drawing use the coordinates.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.OverviewQuiz;

import java.io.IOException;
import java.util.Iterator;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Renders and controls one situational memory quiz. */
public final class OverviewQuizScreen extends GuiScreen {
  private final GuiScreen parent;
  private final OverviewQuiz.Scene scene;
  private final OverviewQuiz.Run run;
  private int x;
  private int y;
  private int w;
  private int gx;
  private int gy;
  /**
   * Cells are numbered row * 9 + column from 0 to 80, so the start value 40 is the centre cell
   * (row 4, column 4).
   */
  private int cursor = 4 * 9 + 4;
  /**
   * When true, marking toggles hazard marks instead of player marks.
   */
  private boolean hazard;
  /**
   * 0 means clicks toggle marks, 1 picks the nearest contact and 2 picks the retreat cell; see
   * selectCell.
   */
  private int decisionMode;
  /**
   * Pixel pitch of the grid; each cell is drawn 17 px wide, which leaves a 1 px gap.
   */
  private static final int CELL = 18;

  public OverviewQuizScreen(GuiScreen parent, OverviewQuiz.Scene scene) {
    this.parent = parent;
    this.scene = scene;
    // The run is created with the current time, so its clock starts when the screen is constructed
    // rather than when it is first shown.
    this.run = new OverviewQuiz.Run(scene, now());
  }

  private static long now() {
    // Milliseconds from a monotonic clock, so values only make sense as differences between calls.
    return System.nanoTime() / 1_000_000L;
  }

  private static String tr(String german, String en) {
    // Evaluated on every call, so a language change shows up on the next draw or button rebuild.
    return Lang.english() ? en : german;
  }

  public OverviewQuiz.Phase phase() {
    return run.phase();
  }

  public boolean paused() {
    return run.paused();
  }

  public boolean practised() {
    return run.practised();
  }

  public int cursorCell() {
    return cursor;
  }

  public boolean hazardMode() {
    return hazard;
  }

  public boolean selected(int cell, boolean danger) {
    return run.selected(cell, danger);
  }

  public OverviewQuiz.Result result() {
    return run.result();
  }

  public OverviewQuiz.Scene scene() {
    return scene;
  }

  @Override
  public void func_73866_w_() {
    // Panel width is capped at 470 with at least 12 px margin per side; on a 400 px screen w = 376
    // and x = 12. The height is a fixed 306, centred.
    w = Math.min(470, field_146294_l - 24);
    x = (field_146294_l - w) / 2;
    y = (field_146295_m - 306) / 2;
    // The grid is offset so that column letters (gy - 11) and row numbers (gx - 12) fit above and
    // left of it.
    gx = x + 25;
    gy = y + 65;
    buttons();
  }

  private void buttons() {
    // Cleared first because buttons() is called again after every action.
    field_146292_n.clear();
    field_146292_n.add(new RoundButton(0, x + 14, y + 272, 88, 20, tr("Zurück", "Back")));
    // The label follows the phase: hide in PREVIEW, compare in RECALL, restart otherwise. Enter
    // triggers this id-1 button.
    RoundButton action = new RoundButton(1, x + w - 143, y + 272, 129, 20,
        run.phase() == OverviewQuiz.Phase.PREVIEW ? tr("Szene verbergen", "Hide scene")
            : run.phase() == OverviewQuiz.Phase.RECALL ? tr("Vergleichen", "Compare")
                : tr("Neu beginnen", "Start again"));
    // Disabled while paused, which also stops Enter, since the Enter handler checks the enabled
    // flag.
    action.field_146124_l = !run.paused();
    field_146292_n.add(action);
    // In REVIEW only Back and the action button remain.
    if (run.phase() != OverviewQuiz.Phase.REVIEW) {
      // The decision buttons exist only during RECALL and only when the scene offers decisions; ">
      // " marks the active decision mode.
      if (run.phase() == OverviewQuiz.Phase.RECALL && scene.decisionsAvailable()) {
        field_146292_n.add(new RoundButton(5, x + 205, y + 137, w - 219, 20,
            (decisionMode == 1 ? "> " : "")
                + tr("Nächsten Kontakt wählen", "Pick nearest contact")));
        field_146292_n.add(
            new RoundButton(6, x + 205, y + 164, w - 219, 20,
                (decisionMode == 2 ? "> " : "")
                    + tr("Sicheres Rückzugsfeld wählen", "Pick safe retreat cell")));
      }
      field_146292_n.add(new RoundButton(2, x + 108, y + 272, 88, 20,
          run.paused() ? tr("Weiter", "Resume") : tr("Pause", "Pause")));
      RoundButton again = new RoundButton(3, x + 205, y + 217, w - 219, 20,
          tr("Erneut ansehen", "View again"));
      again.field_146124_l = !run.paused() && run.phase() == OverviewQuiz.Phase.RECALL;
      field_146292_n.add(again);
      RoundButton mode =
          new RoundButton(4, x + 205, y + 191, w - 219, 20, hazard
              ? tr("Markiere: Gefahr !", "Mark: hazard !") : tr("Markiere: Spieler", "Mark: players"));
      // Switching to hazard marks needs at least one hazard in the scene, the same condition the H
      // key checks.
      mode.field_146124_l = !run.paused() && run.phase() == OverviewQuiz.Phase.RECALL
          && !scene.hazards.isEmpty();
      field_146292_n.add(mode);
    }
  }

  @Override
  public void func_73863_a(int mx, int my, float partial) {
    func_73734_a(0, 0, field_146294_l, field_146295_m, 0x88000000);
    Theme.surface(x, y, w, 306, Theme.r(10), 0);
    Render.text(tr("Überblicks-Quiz", "Overview quiz"), x + 14, y + 13, -723205);
    String source = scene.practiceDataset
        ? tr("Vorgegebene Übungsszene", "Prepared practice scene")
        : scene.title + " · "
            + scene.source.replace("10 blocks/cell", tr("10 Blöcke/Feld", "10 blocks/cell"));
    Render.text(Render.trim(source, w - 28), x + 14, y + 29, -4997167);
    Render.text(
        scene.practiceDataset
            ? tr("Übungsdaten · Gegner A/B, Mitspieler C, Gefahren !",
                "Practice data · opponents A/B, teammate C, hazards !")
            : tr("Aufgezeichnete Spieler · Team/Sichtlinie unbekannt",
                "Recorded players · team / line of sight unknown"),
        x + 14, y + 44, -4997167);

    for (int i = 0; i < 9; i++) {
      Render.text(String.valueOf((char) ('A' + i)), gx + i * CELL + 5, gy - 11, -4997167);
      Render.text(String.valueOf(i + 1), gx - 12, gy + i * CELL + 5, -4997167);
    }
    // True scene contents are drawn only in PREVIEW and REVIEW, never during RECALL or a pause.
    boolean shown = !run.paused() && run.phase() != OverviewQuiz.Phase.RECALL;
    for (int cell = 0; cell < 81; cell++) {
      // For cell 40, column 40 % 9 = 4 and row 40 / 9 = 4, giving gx + 72, gy + 72.
      int bx = gx + cell % 9 * CELL, by = gy + cell / 9 * CELL;
      boolean picked = run.selected(cell, false);
      boolean danger = run.selected(cell, true);
      // The cursor highlight is hidden while paused.
      int border = cell == cursor && !run.paused() ? Theme.accent() : Theme.line();
      Render.rect(bx, by, 17, 17, border);
      Render.rect(bx + 1, by + 1, 15, 15,
          picked || danger ? Theme.cardHover() : Theme.field());
      if (!run.paused()) {
        // Priority runs from self "@" to retreat "R", contact "K", hazard mark "!" and player mark
        // "+". When the scene is shown, real hazards and then the first matching player label
        // replace that symbol, so in REVIEW the underline below shows where marks had been placed.
        String symbol = cell == scene.selfCell ? "@"
            : run.decision(true) == cell ? "R" : run.decision(false) == cell ? "K" : danger ? "!"
                : picked ? "+" : "";
        if (shown && scene.hazards.contains(cell))
          symbol = "!";
        if (shown) for (OverviewQuiz.Marker marker : scene.players) if (marker.cell == cell) {
          symbol = marker.label;
          break;
        }
        Render.text(Render.trim(symbol, 14), bx + 5, by + 5,
            cell == scene.selfCell ? Theme.accent() : -723205);
        if (run.phase() == OverviewQuiz.Phase.REVIEW && (picked || danger))
          Render.rect(bx + 3, by + 14, 11, 1, Theme.accent());
      }
    }
    // While paused, the grid symbols above are skipped and only this notice fills the right
    // column.
    if (run.paused()) {
      detail(tr("Pause", "Paused"), 68, -723205);
      detail(tr("Szene und Antworten sind verborgen.", "Scene and answers are hidden."), 85,
          -4997167);
    } else if (run.phase() == OverviewQuiz.Phase.REVIEW) {
      OverviewQuiz.Result r = run.result();
      detail(tr("Vergleich mit der gezeigten Szene", "Compared with the shown scene"), 68,
          -723205);
      detail(tr("Richtig: ", "Correct: ") + r.correct + "/" + r.total + " · " + r.accuracy()
          + "%", 88, -723205);
      detail(tr("Vergessen: ", "Missed: ") + r.missed
          + tr(" · Zusätzlich: ", " · Extra: ") + r.extra, 105, -4997167);
      detail(tr("Kontakt: ", "Contact: ")
          + (r.priorityCorrect ? tr("richtig", "correct") : tr("falsch", "wrong"))
          + tr(" · Rückzug: ", " · Retreat: ")
          + (r.retreatCorrect ? tr("richtig", "correct") : tr("falsch", "wrong")), 126, -4997167);
      detail(tr("Rückzug: Nachbarfeld mit größtem Abstand.",
          "Retreat: adjacent cell with greatest clearance."), 143, -4997167);
      detail(r.scored ? tr("Eine Gedächtnisrunde, ohne Rangpunkte.",
          "One memory attempt, no rank points.")
          : tr("Erneut angesehen · wertungsfreie Übung",
              "Viewed again · unscored practice"), 167, -4997167);
    } else {
      detail(run.phase() == OverviewQuiz.Phase.PREVIEW
          ? tr("Schau in deinem Tempo hin.", "Look at your own pace.")
          : tr("Wo waren die Spieler / Gefahren?", "Where were players / hazards?"), 68, -723205);
      detail(tr("@ = du · oben = Norden", "@ = you · top = north"), 88, -4997167);
      detail(tr("Klick oder Pfeile + Leertaste", "Click or arrows + Space"), 105, -4997167);
      detail(tr("P = Pause · Enter = weiter", "P = pause · Enter = continue"), 122, -4997167);
      // In RECALL with decisions, these hints are left out because the decision buttons at y + 137
      // and y + 164 occupy the same rows.
      if (run.phase() != OverviewQuiz.Phase.RECALL || !scene.decisionsAvailable()) {
        detail(tr("R = erneut ansehen · H = Markierart", "R = view again · H = mark type"), 139,
            -4997167);
        detail(tr("Eine Markierung je belegtem Feld.", "One mark per occupied cell."), 156,
            -4997167);
        detail(tr("Kein Zeitlimit.", "No time limit."), 173, -4997167);
      }
    }
    Render.text(
        Render.trim(scene.practiceDataset
            ? tr("Gefahren ! sind vorgegebene Felder, keine echten Spieldaten.",
                "Hazards ! are prepared cells, not real gameplay data.")
            : tr(
                "10 Blöcke pro Feld · keine Aussage über versteckte Spieler oder Gefahren.",
                "10 blocks per cell · no claims about hidden players or hazards."),
            w - 28),
        x + 14, y + 241, -4997167);
    super.func_73863_a(mx, my, partial);
  }

  /**
   * Right-column text starts at x + 205 and is trimmed to w - 219, the same width as the side
   * buttons.
   */
  private void detail(String s, int top, int color) {
    Render.text(Render.trim(s, w - 219), x + 205, y + top, color);
  }

  @Override
  protected void func_146284_a(GuiButton b) {
    if (b.field_146127_k == 0)
      field_146297_k.func_147108_a(parent);
    if (b.field_146127_k == 1) {
      if (run.phase() == OverviewQuiz.Phase.PREVIEW)
        run.recall(now());
      else if (run.phase() == OverviewQuiz.Phase.RECALL)
        run.answer(now());
      else
        run.restart(now());
    }
    if (b.field_146127_k == 2)
      run.pause(now());
    if (b.field_146127_k == 3)
      run.previewAgain(now());
    // Changing mark type resets the decision mode so that clicks and Space go back to toggling
    // marks.
    if (b.field_146127_k == 4) {
      hazard = !hazard;
      decisionMode = 0;
    }
    if (b.field_146127_k == 5 || b.field_146127_k == 6)
      decisionMode = b.field_146127_k - 4;
    buttons();
  }

  @Override
  protected void func_73864_a(int mx, int my, int button) throws IOException {
    // super runs first so button clicks are handled; the grid check below is separate.
    super.func_73864_a(mx, my, button);
    // Only left clicks inside the 162 px square count. A click at gx + 40, gy + 20 gives row 1,
    // column 2, so cell 11.
    if (button == 0 && mx >= gx && my >= gy && mx < gx + 9 * CELL && my < gy + 9 * CELL) {
      cursor = (my - gy) / CELL * 9 + (mx - gx) / CELL;
      selectCell();
    }
  }

  @Override
  protected void func_73869_a(char c, int key) throws IOException {
    // Escape is handled before the pause check, so it returns to the parent screen even while
    // paused.
    if (key == Keyboard.KEY_ESCAPE) {
      field_146297_k.func_147108_a(parent);
      return;
    }
    // P goes through the same run.pause call as button 2. Every key handled after the paused check
    // is ignored during a pause.
    if (key == Keyboard.KEY_P) {
      run.pause(now());
      buttons();
      return;
    }
    if (run.paused())
      return;
    // Arrow keys wrap within the grid. Left from column 0 gives (0 + 8) % 9 = 8. Up adds 72, which
    // modulo 81 equals moving back one row, so cell 3 wraps to 75.
    if (key == Keyboard.KEY_LEFT)
      cursor = cursor / 9 * 9 + ((cursor % 9 + 8) % 9);
    else if (key == Keyboard.KEY_RIGHT)
      cursor = cursor / 9 * 9 + ((cursor % 9 + 1) % 9);
    else if (key == Keyboard.KEY_UP)
      cursor = (cursor + 72) % 81;
    else if (key == Keyboard.KEY_DOWN)
      cursor = (cursor + 9) % 81;
    else if (key == Keyboard.KEY_SPACE)
      selectCell();
    else if (key == Keyboard.KEY_H && !scene.hazards.isEmpty()) {
      hazard = !hazard;
      decisionMode = 0;
      buttons();
    } else if (key == Keyboard.KEY_K) {
      decisionMode = 1;
      buttons();
    } else if (key == Keyboard.KEY_T) {
      decisionMode = 2;
      buttons();
    } else if (key == Keyboard.KEY_R) {
      run.previewAgain(now());
      buttons();
    } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
      // Enter fires the action button only when it exists and is enabled, reusing the same button
      // handler.
      for (GuiButton b : field_146292_n)
        if (b.field_146127_k == 1 && b.field_146124_l) {
          func_146284_a(b);
          return;
        }
    } else {
      // Keys this screen does not use are passed to the default handling.
      super.func_73869_a(c, key);
    }
  }

  @Override
  public boolean func_73868_f() {
    // The game is not paused while this screen is open; the quiz has its own pause through
    // run.pause.
    return false;
  }

  /**
   * Mode 0 toggles a player or hazard mark at the cursor. Otherwise the cursor becomes a decision,
   * where true (mode 2) is the retreat that draws as "R".
   */
  private void selectCell() {
    if (decisionMode == 0)
      run.toggle(cursor, hazard, now());
    else
      run.choose(cursor, decisionMode == 2, now());
  }
}
