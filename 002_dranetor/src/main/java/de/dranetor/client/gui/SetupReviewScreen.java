/*
 * Shows pending shared-setup changes as rows, each of which opens a nested ChoiceScreen with its
 * text wrapped into lines. It also offers Apply and Undo, and both return to parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.SetupShare;

import net.minecraft.client.gui.GuiScreen;

/** Zmiany udostępnionego setupu oraz bezpośrednia operacja zastosowania/cofnięcia. */
public final class SetupReviewScreen extends ChoiceScreen {
  /**
   * Preview revision taken at construction. Apply does nothing if the revision has changed or no
   * preview remains, so only the changes on display are applied.
   */
  private final long revision = SetupShare.previewRevision();
  public SetupReviewScreen(GuiScreen parent) {
    super(parent, tr("Setup prüfen", "Review setup"), tr("Änderungen prüfen · Sicherung vor Übernahme", "Review changes · Backup before applying"));
  }
  @Override protected void collect() {
    for (String[] c : SetupShare.pendingChanges())
      all.add(new ChoiceScreen.Row(c[0], c[1], () -> field_146297_k.func_147108_a(new ChoiceScreen(this, c[0], tr("Vorher → Nachher", "Before → After")) {
        // Wraps c[1] to the panel width minus 54; each wrapped line becomes a row with no action.
        @Override protected void collect() { for (String line : field_146289_q.func_78271_c(c[1], w - 54)) all.add(new ChoiceScreen.Row(line, "", null)); }})));
  }
  @Override protected void extraButtons() {
    field_146292_n.add(new RoundButton(10, x + 114, y + h - 32, 110, 20, tr("Übernehmen", "Apply")));
    field_146292_n.add(new RoundButton(11, x + 232, y + h - 32, 110, 20, tr("Rückgängig", "Undo")));
  }
  @Override protected void extraAction(int id) {
    if (id == 10) { if (revision != SetupShare.previewRevision() || !SetupShare.hasPreview()) return; SetupShare.applyPending(); field_146297_k.func_147108_a(parent); }
    if (id == 11) { SetupShare.undo(); field_146297_k.func_147108_a(parent); }
  }
}
