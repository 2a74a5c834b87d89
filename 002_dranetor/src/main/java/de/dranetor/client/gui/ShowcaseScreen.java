/*
 * Lets the player suggest items for a monthly showcase and withdraw their own entries, switching
 * between a paged list and a consent form depending on whether pick is set. func_73866_w_ rebuilds
 * the whole screen for the current mode and is re-run after each state change. func_73876_c
 * refreshes Showcase every tick and rebuilds the list when new list objects come back. Submitting
 * requires the consent box, and for clips also the names box; the submit callback resets the form
 * only while this screen is still current.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Showcase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Lista propozycji oraz szczegóły zgłoszenia z obowiązkowymi zgodami. */
public final class ShowcaseScreen extends GuiScreen {
  /**
   * Height of one list row in pixels, shared by button placement and drawing.
   */
  private static final int ROW = 24;

  private final GuiScreen parent;
  private int px, py, pw, ph, page, rowsPerPage;
  private List<Showcase.Item> rows = new ArrayList<>();
  /**
   * The last lists read from Showcase, kept so func_73876_c can tell by reference when to rebuild.
   */
  private List<Showcase.Item> lastMine, lastCand;
  /**
   * pick is the item in the consent form and is null while the list is shown; consent and names
   * are the checkbox states, and all three are reset together whenever the form closes.
   */
  private Showcase.Item pick; private boolean consent, names;
  private GuiTextField note;

  public ShowcaseScreen(GuiScreen parent) { this.parent = parent; }
  private static String tr(String german, String en) { return Lang.english() ? en : german; }
  @Override public boolean func_73868_f() { return false; }
  /** Wybiera kandydata i ustawia zgody bez klikania w widżety. */
  public ShowcaseScreen debugConfirm(int candidate, boolean ticked) {
    // Indexes at or above the candidate count are ignored. Nothing is rebuilt here, so note and
    // the form buttons exist only after func_73866_w_ runs with pick set.
    if (candidate < Showcase.candidates().size()) { pick = Showcase.candidates().get(candidate); consent = ticked; names = ticked; }
    return this;
  }
  private int listTop() { return py + 58; }
  private int listBottom() { return py + ph - 36; }

  @Override public void func_73866_w_() {
    Keyboard.enableRepeatEvents(true);
    // The panel is at most 460 by 310, shrinks to leave margins on small screens, and is centered.
    pw = Math.min(field_146294_l - 20, 460);
    ph = Math.min(field_146295_m - 16, 310);
    px = (field_146294_l - pw) / 2; py = (field_146295_m - ph) / 2;
    field_146292_n.clear();
    note = null;
    lastMine = Showcase.mine(); lastCand = Showcase.candidates();
    // Own submissions come first, then candidates; a list button's id minus 100 indexes this
    // combined list.
    rows = new ArrayList<Showcase.Item>(lastMine); rows.addAll(lastCand);

    field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    if (pick != null) {
      int y = py + 150;
      note = new RoundButton.Field(1, field_146289_q, px + 16, py + 112, pw - 32, 16);
      note.func_146203_f(80);
      field_146292_n.add(new RoundButton(3, px + 16, y + 28, 120, 20, "§l" + tr("Einreichen", "Submit")));
      field_146292_n.add(new RoundButton(4, px + 140, y + 28, 90, 20, tr("Abbrechen", "Cancel")));
      // Form mode returns here, so no list or page buttons exist while pick is set.
      return;
    }
    // With ph = 310 the list area is 310 - 94 = 216 px, which gives 9 rows; 20 items then make (20
    // + 8) / 9 = 3 pages.
    rowsPerPage = Math.max(1, (listBottom() - listTop()) / ROW);
    int pages = Math.max(1, (rows.size() + rowsPerPage - 1) / rowsPerPage);
    // Brings page back into range after the arrows or wheel pushed it out; for example, page 3
    // with 3 pages becomes 2, and an empty list stays on page 0.
    page = Math.max(0, Math.min(page, pages - 1));
    for (int i = 0; i < rowsPerPage; i++) {
      int idx = page * rowsPerPage + i; if (idx >= rows.size()) break;
      Showcase.Item it = rows.get(idx);
      int by = listTop() + i * ROW + 2;
      // Items with a positive id are the player's own submissions and get Withdraw; the rest get
      // Suggest, which opens the form.
      field_146292_n.add(it.id > 0
          ? new RoundButton(100 + idx, px + pw - 16 - 98, by, 94, 20, tr("Zurückziehen", "Withdraw"))
          : new RoundButton(100 + idx, px + pw - 16 - 98, by, 94, 20, "§l" + tr("Vorschlagen", "Suggest")));
    }
    if (pages > 1) {
      field_146292_n.add(new RoundButton(6, px + pw - 16 - 56, py + ph - 24, 26, 18, "◀"));
      field_146292_n.add(new RoundButton(7, px + pw - 16 - 26, py + ph - 24, 26, 18, "▶"));
    }
  }

  @Override public void func_146281_b() {
    super.func_146281_b();
    // Turns off the key repeat that func_73866_w_ enabled.
    Keyboard.enableRepeatEvents(false);
  }

  private boolean isClip() { return pick != null && pick.kind.equals("clip"); }

  private void send() {
    // Consent is checked first, so with neither box ticked the notice refers to consent.
    if (!consent || (isClip() && !names)) { Showcase.setNotice(!consent ? Showcase.error("consent") : Showcase.error("names")); return; }
    Showcase.submit(pick, note == null ? "" : note.func_146179_b().trim(), names, ok -> {
      // The callback may arrive after the player has left; the current-screen check stops it from
      // rebuilding a screen that is no longer shown.
      if (ok && field_146297_k.field_71462_r == this) { pick = null; consent = false; names = false; func_73866_w_(); }
    });
  }

  @Override protected void func_146284_a(GuiButton b) {
    Showcase.clearNotice();
    if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    else if (b.field_146127_k == 3) send();
    else if (b.field_146127_k == 4) { pick = null; consent = false; names = false; func_73866_w_(); }
    else if (b.field_146127_k == 6) { page--; func_73866_w_(); }
    else if (b.field_146127_k == 7) { page++; func_73866_w_(); }
    else if (b.field_146127_k >= 100 && b.field_146127_k - 100 < rows.size()) {
      Showcase.Item it = rows.get(b.field_146127_k - 100);
      // Withdraw calls Showcase directly with no confirmation; the row changes once func_73876_c
      // sees new lists.
      if (it.id > 0) Showcase.withdraw(it.id);
      else { pick = it; func_73866_w_(); }          // otwiera dialog zgody
    }
  }

  @Override protected void func_73869_a(char c, int key) throws IOException {
    // Escape closes the form first and leaves to parent only from the list.
    if (key == 1) { if (pick != null) { pick = null; consent = false; names = false; func_73866_w_(); } else field_146297_k.func_147108_a(parent); return; }
    if (note != null && note.func_146206_l()) note.func_146201_a(c, key);
  }
  @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
    if (pick != null) {
      note.func_146192_a(mx, my, button);
      // The checkboxes are not buttons, so clicks are hit-tested at the same positions where
      // func_73863_a draws them.
      if (Theme.checkboxHit(mx, my, px + 16, py + 144, pw - 32)) consent = !consent;
      else if (isClip() && Theme.checkboxHit(mx, my, px + 16, py + 158, pw - 32)) names = !names;
    }
    super.func_73864_a(mx, my, button);
  }
  @Override public void func_146274_d() throws IOException {
    super.func_146274_d();
    int d = Mouse.getEventDWheel();
    // Wheel up goes back a page; func_73866_w_ clamps a page that is out of range.
    if (d != 0 && pick == null) { page += d > 0 ? -1 : 1; func_73866_w_(); }
  }
  /**
   * Refreshes every tick. Outside the form, the comparison is by reference, so only a different
   * list object triggers a rebuild.
   */
  @Override public void func_73876_c() { Showcase.refresh(true); if (note != null) note.func_146178_a(); if (pick == null && (Showcase.mine() != lastMine || Showcase.candidates() != lastCand)) func_73866_w_(); }
  private void drawNotice(int y) {
    String n = Showcase.notice();
    if (!n.isEmpty()) Render.text(Render.trim(n, pw - 100), px + 16, y, Style.accText(), false);
  }

  @Override public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
    Theme.window(px, py, pw, ph, 12, 0xF5);
    Theme.title("Showcase", px + 16, py + 14, 1.3f);

    // Until Showcase has its data, only the loading line and the buttons are drawn.
    if (!Showcase.known()) {
      Render.text(tr("Wird geladen …", "Loading …"), px + 16, py + 44, 0xFFB3BFD1, false);
      super.func_73863_a(mx, my, pt);
      return;
    }

    if (pick != null) {
      Render.text(Render.trim(tr("Wird mit deinem Namen gezeigt – jederzeit zurückziehbar.",
          "Shown with your name – withdraw any time."), pw - 32), px + 16, py + 38, 0xFFB3BFD1, false);
      Theme.box(px + 12, py + 56, pw - 24, 34, 8, Theme.card());
      Render.text("§f§l" + Showcase.kindName(pick.kind), px + 22, py + 64, 0xFFF4F6FB, false);
      Render.text(Render.trim(pick.title, pw - 56), px + 22, py + 76, 0xFFB3BFD1, false);
      Render.text(tr("Notiz (optional, 80 Zeichen, ohne Links)", "Note (optional, 80 characters, no links)"), px + 16, py + 98, 0xFFF4F6FB, false);
      note.func_146194_f();
      Theme.checkbox(px + 16, py + 144, consent, Theme.checkboxHit(mx, my, px + 16, py + 144, pw - 32), true,
          Render.trim(tr("Ich bin einverstanden, dass mein Name und dieser Beitrag gezeigt werden.",
              "I agree that my name and this entry are shown."), pw - 52));
      if (isClip())
        Theme.checkbox(px + 16, py + 158, names, Theme.checkboxHit(mx, my, px + 16, py + 158, pw - 32), true,
            Render.trim(tr("Namen anderer Spieler im Clip sind ausgeblendet.",
                "Other players' names in the clip are hidden."), pw - 52));
      drawNotice(py + ph - 18);
      super.func_73863_a(mx, my, pt);
      return;
    }

    Render.text(Render.trim(Showcase.month() + " · "
        + tr("nur mit deiner Zustimmung, jederzeit zurückziehbar", "only with your consent, withdraw any time"), pw - 32), px + 16, py + 38, 0xFFB3BFD1, false);
    if (rows.isEmpty()) Render.text(tr("Noch nichts zum Vorschlagen. Teile ein HUD oder Theme (Code) oder "
        + "lade ein Video hoch.", "Nothing to suggest yet. Share a HUD or theme (code) or upload a video."), px + 16, listTop() + 6, 0xFFB3BFD1, false);
    for (int i = 0; i < rowsPerPage; i++) {
      int idx = page * rowsPerPage + i; if (idx >= rows.size()) break;
      Showcase.Item it = rows.get(idx);
      int y = listTop() + i * ROW;
      Theme.box(px + 12, y, pw - 24, 22, 6, Theme.card());
      Render.text("§f§l" + Showcase.kindName(it.kind), px + 20, y + 8, 0xFFF4F6FB, false);
      // The title runs from tx to just left of the button; for own items, the status is first
      // right-aligned into that space. With px = 0 and pw = 460, right starts at 338; a 40 px
      // status moves it to 290, the status is drawn at 298, and the title is trimmed to 224 px.
      int tx = px + 66, right = px + pw - 16 - 98 - 8;
      if (it.id > 0) {
        String st = Showcase.statusName(it.status);
        right -= Render.width(st) + 8;
        Render.text(st, right + 8, y + 8, Showcase.statusColor(it.status), false);
      }
      Render.text(Render.trim(it.title, right - tx), tx, y + 8, it.id > 0 ? 0xFFF4F6FB : 0xFFB3BFD1, false);
    }
    int pages = Math.max(1, (rows.size() + rowsPerPage - 1) / rowsPerPage);
    if (pages > 1) {
      String p = (page + 1) + "/" + pages;
      Render.text(p, px + pw - 16 - 62 - Render.width(p), py + ph - 20, 0xFFB3BFD1, false);
    }
    // The counter and the notice share the footer line; the counter is drawn only while no notice
    // is set.
    if (Showcase.notice().isEmpty())
      Render.text(Render.trim(Showcase.mine().size() + " " + tr("von", "of") + " " + Showcase.max()
          + tr(" Einreichungen in diesem Monat", " submissions this month"), pw - 100), px + 16, py + ph - 18, 0xFFB3BFD1, false);
    drawNotice(py + ph - 18);
    super.func_73863_a(mx, my, pt);
  }
}
