/*
 * Lists server-list snapshot files from ServerListBackups and restores a chosen one over the
 * current list. func_73866_w_ loads the files and the current hash, then builds one row button per
 * visible slot plus Back and Restore; labels fills in the row texts. The wheel moves a window over
 * files through offset, and clicking a row sets selected. Restore takes two clicks: the first only
 * sets armed, and a row click, a scroll or a failed restore clears it again.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ServerListBackups;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

public final class ServerListBackupScreen extends GuiScreen {
  private final GuiScreen parent;
  private List<Path> files = Collections.emptyList();
  /**
   * Hash of the live list, taken when the screen is built and passed to restore along with the
   * chosen file.
   */
  private String expected = "";
  private String status = "";
  /**
   * An absolute index into files, not a row slot; -1 means nothing is chosen, which keeps Restore
   * disabled.
   */
  private int selected = -1;
  /**
   * offset is the index of the file shown in the first row; armed means the next Restore click
   * performs the restore.
   */
  private int offset; private boolean armed;

  public ServerListBackupScreen(GuiScreen parent) { this.parent = parent; }
  /**
   * Row count is (height - 148) / 25, clamped to 1..10. Height 300 gives 152 / 25 = 6 rows, height
   * 150 gives 0 (raised to 1), and height 500 gives 14 (capped at 10).
   */
  private int rows() { return Math.max(1, Math.min(10, (field_146295_m - 148) / 25)); }

  @Override public void func_73866_w_() {
    field_146292_n.clear();
    try {
      files = ServerListBackups.snapshots(ServerListBackups.directory());
      expected = ServerListBackups.currentHash(ServerListBackups.game());
    } catch (Exception e) {
      status = Lang.tr("Sicherungen nicht verfügbar", "Backups unavailable");
    }
    // The panel is 380 wide and rows * 25 + 116 high, centered; func_73863_a repeats this math, so
    // the two must change together.
    int x = field_146294_l / 2 - 190, y = field_146295_m / 2 - (rows() * 25 + 116) / 2;
    for (int i = 0; i < rows(); i++)
      field_146292_n.add(new RoundButton(10 + i, x + 12, y + 43 + i * 25, 356, 21, ""));
    field_146292_n.add(new RoundButton(0, x + 12, y + rows() * 25 + 83, 110, 20, Lang.tr("Zur\u00fcck", "Back")));
    field_146292_n.add(new RoundButton(1, x + 130, y + rows() * 25 + 83, 238, 20, Lang.tr("Auswahl wiederherstellen", "Restore selection")));
    labels();
  }

  private void labels() {
    GuiButton b;
    for (Object o : field_146292_n) { b = (GuiButton) o;
      if (b.field_146127_k >= 10) {
        // Slots past the end of files are hidden; for example, 3 files at offset 0 hide slots 3 to
        // 9.
        int i = offset + b.field_146127_k - 10; b.field_146125_m = i < files.size();
        if (b.field_146125_m) {
          String name = files.get(i).getFileName().toString();
          // Each snapshot name must start with 13 digits of epoch milliseconds; otherwise
          // substring or parseLong throws.
          long t = Long.parseLong(name.substring(0, 13));
          b.field_146126_j = (selected == i ? "\u2713 " : "") + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(t));
        }
      }
      if (b.field_146127_k == 1) {
        b.field_146124_l = selected >= 0;
        b.field_146126_j = armed ? Lang.tr("Wiederherstellung bestätigen", "Confirm restore") : Lang.tr("Auswahl wiederherstellen", "Restore selection");
      }
    }
  }
  @Override public void func_73863_a(int mx, int my, float pt) {
    int x = field_146294_l / 2 - 190, y = field_146295_m / 2 - (rows() * 25 + 116) / 2;
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
    Theme.window(x, y, 380, rows() * 25 + 116, 12, 0xF5);
    Theme.title(Lang.tr("Serverlisten-Sicherungen", "Server list backups"), x + 12, y + 12, 1.3f);
    // A non-empty status takes priority; otherwise the hint depends on whether any snapshot was
    // found.
    Render.text(status.isEmpty() ? files.isEmpty() ? Lang.tr("Noch keine Sicherung vorhanden.", "No backup yet.") : Lang.tr("Aktuelle Liste wird vor dem Ersetzen aufbewahrt.", "Current list is preserved before replacement.") : status, x + 12, y + rows() * 25 + 58, 0xFFB3BFD1, false);
    super.func_73863_a(mx, my, pt);
  }
  @Override protected void func_146284_a(GuiButton b) {
    if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    else if (b.field_146127_k >= 10) { selected = offset + b.field_146127_k - 10; armed = false; labels(); }
    else if (b.field_146127_k == 1 && selected >= 0) {
      if (!armed) { armed = true; labels(); }
      else try {
        // Only after restore returns without an exception is a new GuiMultiplayer over parent
        // shown.
        ServerListBackups.restore(ServerListBackups.game(), ServerListBackups.directory(), files.get(selected), expected);
        field_146297_k.func_147108_a(new GuiMultiplayer(parent));
      } catch (Exception e) { status = Lang.tr("Liste unverändert. Sicherungen erneut öffnen.", "List unchanged. Reopen backups."); armed = false; labels(); }
    }
  }
  @Override public void func_146274_d() throws IOException {
    super.func_146274_d(); int d = Mouse.getEventDWheel();
    // Wheel down (negative delta) moves one file later, with offset clamped to 0..files.size() -
    // rows(). With 15 files and 10 rows the range is 0..5; with fewer files than rows it stays 0.
    if (d != 0) { offset = Math.max(0, Math.min(Math.max(0, files.size() - rows()), offset + (d < 0 ? 1 : -1))); armed = false; labels(); }
  }
  @Override protected void func_73869_a(char c, int k) { if (k == 1) field_146297_k.func_147108_a(parent); }
}
