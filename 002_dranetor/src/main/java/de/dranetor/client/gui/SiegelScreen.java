/*
 * Shows a book of seals from Geheim, listing each seal by name once broken and as ??? otherwise,
 * and lets the player break seal 7 by typing a community answer. The answer field is created only
 * while seal 7 is unbroken and the community part has started, which also makes the panel 40 px
 * taller. Enter checks the text through Geheim.checkCommunity, breaks seal 7 on success, and shows
 * the result for three seconds. Once all seals are broken, the title and footer switch to the
 * opened book.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Geheim;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Siegelbuch: zeigt die Siegel; Siegel 7 wird über eine Community-Eingabe gebrochen. */
public final class SiegelScreen extends GuiScreen {
  private final GuiScreen parent;
  /**
   * feedbackAt is the millisecond time of the last check, used to hide feedback after 3000 ms.
   */
  private int px, py, pw, ph; private RoundButton.Field communityField; private String feedback = ""; private long feedbackAt;
  public SiegelScreen(GuiScreen parent) { this.parent = parent; }
  private static String tr(String g, String e) { return Lang.english() ? e : g; }
  @Override public boolean func_73868_f() { return false; }
  private boolean communityVisible() { return !Geheim.sealBroken(7) && Geheim.communityStarted(); }
  @Override public void func_73866_w_() {
    pw = Math.min(field_146294_l - 20, 360); ph = Math.min(field_146295_m - 16, communityVisible() ? 340 : 300);
    px = (field_146294_l - pw) / 2; py = (field_146295_m - ph) / 2;
    field_146292_n.clear(); field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    if (communityVisible()) {
      // Answers are limited to 16 characters. Once assigned, the field is not cleared by later
      // rebuilds.
      communityField = new RoundButton.Field(1, field_146289_q, px + 14, py + ph - 56, pw - 28, 16); communityField.func_146203_f(16);
    }
  }
  @Override protected void func_146284_a(GuiButton b) { if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent); }
  private void submitCommunity() {
    if (communityField == null) return;
    boolean ok = Geheim.checkCommunity(communityField.func_146179_b());
    // A correct answer empties the input; a wrong one stays in place for editing.
    if (ok) { Geheim.breakSeal(7); communityField.func_146180_a(""); }
    feedback = ok ? tr("Siegel 7 gebrochen!", "Seal 7 broken!") : tr("Noch nicht richtig.", "Not quite right.");
    feedbackAt = System.currentTimeMillis();
  }
  @Override protected void func_73869_a(char c, int key) throws IOException {
    // Escape only unfocuses a focused field; a second Escape leaves to parent.
    if (key == 1) { if (communityField != null && communityField.func_146206_l()) communityField.func_146195_b(false); else field_146297_k.func_147108_a(parent); return; }
    if (communityField != null && communityField.func_146206_l()) {
      // Keys reach the field only while it has focus, and Enter or keypad Enter submits instead of
      // typing.
      if (key == org.lwjgl.input.Keyboard.KEY_RETURN || key == org.lwjgl.input.Keyboard.KEY_NUMPADENTER) submitCommunity(); else communityField.func_146201_a(c, key);
    }
  }
  @Override public void func_73876_c() { if (communityField != null) communityField.func_146178_a(); }
  @Override protected void func_73864_a(int mx, int my, int button) throws IOException { super.func_73864_a(mx, my, button); if (communityField != null) communityField.func_146192_a(mx, my, button); }
  @Override public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D); Theme.window(px, py, pw, ph, 12, 0xF8);
    boolean open = Geheim.allSealsBroken();
    Render.textScaledShadow("§l" + (open ? tr("Das Buch öffnet sich", "The book opens") : tr("Ein versiegeltes Buch", "A sealed book")), px + 14, py + 12, 1.2f, 0xffffffff);
    List<Geheim.Seal> seals = Geheim.seals();
    // Seals start 44 px below the panel top, each box 26 high with a 32 px step; seven seals end
    // at py + 262, above the footer at ph - 24 on a 300 px panel.
    float y = py + 44;
    for (Geheim.Seal s : seals) {
      boolean b = Geheim.sealBroken(s.nr);
      Theme.box(px + 14, y, pw - 28, 26, 7, Theme.card());
      Render.text(b ? "§e● " + s.name() : "§8○ ???", px + 24, y + 9, 0xffffffff, false);
      y += 32;
    }
    if (communityField != null) {
      Render.text("§7" + Geheim.communityHint(), px + 14, py + ph - 76, 0xffffffff, false); communityField.func_146194_f();
      // Feedback disappears 3 seconds after the last check, even with no new input.
      if (!feedback.isEmpty() && System.currentTimeMillis() - feedbackAt < 3000) Render.text("§7" + feedback, px + 14, py + ph - 38, 0xffffffff, false);
    }
    // While the book is still closed, the seven-seals hint appears only when there is no answer
    // field.
    if (open) Render.text("§d" + tr("Kosmos-Ascy freigeschaltet · Titel „Siegelbrecher“", "Cosmos Ascy unlocked · Title “Seal breaker”"), px + 14, py + ph - 24, 0xffffffff, false);
    else if (communityField == null) Render.text("§7" + tr("Alle 7 Siegel brechen, damit sich das Buch öffnet.", "Break all 7 seals to open the book."), px + 14, py + ph - 24, 0xffffffff, false);
    super.func_73863_a(mx, my, pt);
  }
}
