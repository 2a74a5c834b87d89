/*
 * Shows a review of a RiskyWins report and, on request, a step-by-step decision practice driven by
 * a RiskyWins.Practice object. The practice field decides which mode is active: rendering, button
 * layout, clicks and keys each branch on it. Review mode lists the report's moments three per page
 * with one selected moment. The replay action hands the selected moment to the seek callback.
 * Every change to page, selection or practice state ends with a call to buttons(), which rebuilds
 * the whole button list from that state.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RiskyWins;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Review of low-health moments near kill / final markers, with a small decision practice. */
public final class RiskyWinsScreen extends GuiScreen {
  /**
   * Screen reopened by Back or Escape in review mode.
   */
  private final GuiScreen parent;
  public final RiskyWins.Report report;
  private final String source;
  /**
   * May be null: the replay button is then disabled, Enter does nothing and the footer says no
   * replay exists.
   */
  private final Consumer<RiskyWins.Moment> seek;
  /**
   * selected is an index into report.moments and page counts groups of three moments; x, y and w
   * are the panel geometry set in func_73866_w_.
   */
  private int selected, x, y, w, page;

  public RiskyWins.Practice practice() { return practice; }
  /**
   * Non-null means practice mode; setting it back to null returns to review with page and
   * selection unchanged.
   */
  private RiskyWins.Practice practice;
  /**
   * True when the last chosen action was rejected by practice.choose; cleared only when a new
   * practice starts.
   */
  private boolean practiceError;

  public RiskyWinsScreen(GuiScreen parent, RiskyWins.Report report, String source, Consumer<RiskyWins.Moment> seek) {
    if (report == null) throw new IllegalArgumentException("report");
    // A null source becomes an empty string, so line() never has to handle null.
    this.parent = parent; this.report = report; this.source = source == null ? "" : source;
    this.seek = seek;
  }

  public int selectedMoment() { return selected; }

  private static String tr(String german, String en) { return Lang.english() ? en : german; }

  @Override public boolean func_73868_f() { return false; }
  @Override public void func_73866_w_() {
    // Panel width is capped at 470 with at least 12 px on each side, and the 302 px height is
    // centred; a 400 px wide screen gives w = 376 and x = 12.
    w = Math.min(470, field_146294_l - 24); x = (field_146294_l - w) / 2; y = (field_146295_m - 302) / 2; buttons();
  }

  private void buttons() {
    // Cleared first because this runs after every state change and must not stack duplicate
    // buttons.
    field_146292_n.clear();
    if (practice != null) {
      field_146292_n.add(new RoundButton(0, x + 14, y + 270, 100, 20, tr("Übung verlassen", "Leave practice")));
      String[] actions = {tr("Deckung bauen", "Build cover"), tr("Zurückziehen / sichern", "Retreat / bank"), tr("Hinter Deckung heilen", "Heal behind cover"), tr("Sicher abschließen", "Take safe final")};
      for (int i = 0; i < 4; i++) {
        // Ids 20–23 match Action.values() indices 0–3; i % 2 picks the column and i / 2 the row,
        // so i = 3 sits in the right column at y + 202.
        RoundButton button = new RoundButton(20 + i, x + 14 + i % 2 * (w / 2 - 7), y + 175 + i / 2 * 27, w / 2 - 21, 22, actions[i]);
        // Action buttons are disabled once the practice is complete.
        button.field_146124_l = !practice.complete(); field_146292_n.add(button);
      }
      return;
    }
    for (int row = 0; row < 3; row++) {
      // Absolute moment index, e.g. page 2 row 1 gives 7; row buttons get ids 10–12 and the
      // selected one is prefixed with "> ".
      int index = page * 3 + row;
      // Stops early on the last, partially filled page.
      if (index >= report.moments.size()) break;
      RiskyWins.Moment moment = report.moments.get(index);
      field_146292_n.add(new RoundButton(10 + row, x + 14, y + 78 + row * 24, w - 28, 20,
        (selected == index ? "> " : "") + stamp(moment.millis) + " · " + String.format(Locale.ROOT, "%.1f HP", moment.hp)
          + " · " + (moment.finalKill ? tr("Final-Markierung", "Final marker") : tr("Kill-Markierung", "Kill marker"))));
    }
    RoundButton prev = new RoundButton(1, x + 14, y + 151, 35, 18, "<"); prev.field_146124_l = page > 0; field_146292_n.add(prev);
    // Next is enabled only if moments exist beyond this page: with 7 moments on page 2, 9 < 7 is
    // false.
    RoundButton next = new RoundButton(2, x + 55, y + 151, 35, 18, ">"); next.field_146124_l = (page + 1) * 3 < report.moments.size(); field_146292_n.add(next);
    field_146292_n.add(new RoundButton(0, x + 14, y + 270, 88, 20, tr("Zurück", "Back")));
    field_146292_n.add(new RoundButton(4, x + 108, y + 270, 120, 20, tr("Entscheidung üben", "Practice decisions")));
    RoundButton replay = new RoundButton(3, x + 236, y + 270, w - 250, 20, "Replay −3 s");
    // Replay needs both a seek callback and at least one moment, the same guard used by the click
    // and Enter handlers.
    replay.field_146124_l = seek != null && !report.moments.isEmpty(); field_146292_n.add(replay);
  }

  @Override public void func_73863_a(int mx, int my, float partial) {
    func_73734_a(0, 0, field_146294_l, field_146295_m, 0x88000000);
    Theme.surface(x, y, w, 302, Theme.r(10), 0);
    if (practice != null) {
      Render.text(tr("Risiko: entscheiden und fortsetzen", "Risk: decide and follow through"), x + 14, y + 14, 0xFFF4F6FB);
      line(tr("Vorgegebene Situationen · keine Bewertung deines Replays", "Prepared scenarios · no judgement about your replay"), 36);
      line(practice.complete() ? tr("Drei Situationen geschafft.", "Three scenarios completed.")
        : tr("Situation ", "Scenario ") + (practice.round()+1) + "/3 · " + tr("Schritt ", "Step ") + (practice.step()+1), 58);
      line("HP " + practice.hp() + " · " + tr("Wolle ", "Wool ") + practice.wool() + " · " + tr("Diamanten ", "Diamonds ")
        + practice.carried() + " · " + tr("Gesichert ", "Banked ") + practice.banked(), 80);
      line(practice.round() == 0 ? tr("4 HP, vier Diamanten, Gegner versperrt den direkten Rückweg.", "4 HP, four diamonds, enemy threatens the direct way home.")
        : practice.round() == 1 ? tr("Letztes Leben: zwei Gegner vorne, freier Rückweg zur Deckung.", "Last life: two enemies ahead, clear retreat toward cover.")
        : tr("16 HP, Gegner mit 2 HP in Reichweite, fester Boden, kein Zweiter.", "16 HP, enemy at 2 HP in reach, solid ground, no second enemy."), 103);
      line(practice.covered() ? tr("Deckung steht: Sichtkontakt unterbrochen.", "Cover built: line of sight broken.") : tr("Entscheide anhand von Leben, Gegnern und Rückweg.", "Consider health, enemies and the route home."), 125);
      line(practiceError ? tr("Das löst die aktuelle Gefahr nicht. Prüfe den Rückweg und die Deckung.", "That does not address the current danger. Check retreat and cover.") : tr("Jede richtige Aktion verändert die Situation.", "Each correct action changes the situation."), 148);
      line(tr("Fehlentscheidungen: ", "Decision errors: ") + practice.mistakes(), 245);
      // super draws the buttons; returning skips the review text.
      super.func_73863_a(mx, my, partial); return;
    }
    Render.text(tr("Siege unter der Lupe", "Review your wins"), x + 14, y + 14, 0xFFF4F6FB);
    line(source, 32);
    line(tr("Indikator: höchstens 6 HP nahe einer Kill-/Final-Markierung.", "Indicator: at most 6 HP near a kill / final marker."), 50);
    line(tr("Risikoindikator, kein Beweis für eine schlechte Entscheidung.", "A risk indicator, not proof of a poor decision."), 64);
    // Only the MOMENTS status reads report.moments at the selected index.
    if (report.status == RiskyWins.Status.MOMENTS) {
      RiskyWins.Moment moment = report.moments.get(selected);
      line(tr("Gesundheitsmessung: ", "Health sample: ") + stamp(moment.healthMillis) + " · " + String.format(Locale.ROOT, "%.1f HP", moment.hp), 180);
      // The sample offset is healthMillis minus millis, e.g. 61500 − 60000 = 1500 ms; it is
      // negative when health was sampled before the marker.
      line(tr("Kill-/Final-Markierung: ", "Kill / final marker: ") + stamp(moment.millis)
        + tr(" · Messversatz: ", " · Sample offset: ") + (moment.healthMillis - moment.millis) + " ms", 197);
      line(tr("Im Kontext prüfen: Welche sichere Fortsetzung gab es?", "Review the context: what safe next step was available?"), 214);
    } else {
      String message = report.status == RiskyWins.Status.UNCONFIRMED_WIN
        ? tr("Nicht beurteilbar: eigener Sieg nicht bestätigt.", "Cannot assess: own win is not confirmed.")
        : report.status == RiskyWins.Status.MISSING_HEALTH
          ? tr("Nicht beurteilbar: Gesundheitsdaten fehlen.", "Cannot assess: health data is missing.")
          : tr("Keine passende Messung gefunden. Das bewertet deinen Sieg nicht.", "No matching observation found. This does not rate your win.");
      line(message, 100);
      line(tr("Es werden keine Risiken aus einem Score erraten.", "No risks are guessed from a score."), 120);
    }
    line(tr("Keine Aussage über unsichtbare Gegner oder Void-Abstände.", "No claims about hidden opponents or distance to the void."), 236);
    line(seek == null ? tr("Kein passendes 3D-Replay für mehr Kontext vorhanden.", "No matching 3D replay available for more context.")
      : tr("3D: gespeicherter Kartenstand, Teams ggf. geschätzt.", "3D: saved map state; teams may be estimated."), 250);
    super.func_73863_a(mx, my, partial);
  }

  /**
   * Text is trimmed to the panel's inner width and placed top pixels below the panel's upper edge.
   */
  private void line(String s, int top) { Render.text(Render.trim(s, w - 28), x + 14, y + top, 0xFFB3BFD1); }
  /**
   * Formats minutes:seconds.millis, e.g. 125034 ms becomes 2:05.034; minutes are not wrapped at
   * 60.
   */
  public static String stamp(long millis) { return String.format(Locale.ROOT, "%d:%02d.%03d", millis / 60000, (millis / 1000) % 60, millis % 1000); }

  @Override protected void func_146284_a(GuiButton button) {
    if (practice != null) {
      // Id 0 leaves practice; ids 20–23 submit the matching action, with practiceError set to the
      // inverse of choose's result and buttons rebuilt so they disable once complete.
      if (button.field_146127_k == 0) { practice = null; buttons(); }
      else if (button.field_146127_k >= 20 && button.field_146127_k <= 23) { practiceError = !practice.choose(RiskyWins.Practice.Action.values()[button.field_146127_k - 20]); buttons(); }
      // Returning keeps practice clicks from also reaching the review handlers below, which reuse
      // id 0.
      return;
    }
    // Each click starts a fresh Practice with no error shown.
    if (button.field_146127_k == 4) { practice = new RiskyWins.Practice(); practiceError = false; buttons(); return; }
    if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    // Paging moves the selection to the first row of the new page.
    if (button.field_146127_k == 1) { page--; selected = page * 3; buttons(); }
    if (button.field_146127_k == 2) { page++; selected = page * 3; buttons(); }
    if (button.field_146127_k == 3 && seek != null && !report.moments.isEmpty()) seek.accept(report.moments.get(selected));
    // Row ids 10–12 select page*3 + row, guarded so the index stays within the list.
    if (button.field_146127_k >= 10 && button.field_146127_k < 13 && page * 3 + button.field_146127_k - 10 < report.moments.size()) { selected = page * 3 + button.field_146127_k - 10; buttons(); }
  }

  @Override protected void func_73869_a(char typedChar, int key) throws IOException {
    // LWJGL key 1 is Escape and keys 2–5 are the digit keys 1–4, mapped to actions 0–3.
    if (practice != null) { if (key == 1) { practice = null; buttons(); } else if (key >= 2 && key <= 5) { practiceError = !practice.choose(RiskyWins.Practice.Action.values()[key - 2]); buttons(); } return; }
    // Up (200) and Down (208) wrap around: adding size − 1 modulo size steps back one, so with 5
    // moments selection 0 becomes 4. The page then follows selected / 3. Enter (28) and numpad
    // Enter (156) seek.
    if (key == 1) field_146297_k.func_147108_a(parent);
    else if ((key == 200 || key == 208) && !report.moments.isEmpty()) { selected = (selected + (key == 200 ? report.moments.size() - 1 : 1)) % report.moments.size(); page = selected / 3; buttons(); }
    else if ((key == 28 || key == 156) && seek != null && !report.moments.isEmpty()) seek.accept(report.moments.get(selected));
    else super.func_73869_a(typedChar, key);
  }
}
