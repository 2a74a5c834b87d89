/*
 * Lets the player search Modrinth for mods, install them and remove mods already installed,
 * switching between a search tab and an installed tab. Searches and installs run on daemon
 * threads. The busy flag allows only one of them at a time, and their results reach the drawing
 * code through volatile fields that are replaced whole. Icons are downloaded on the search worker,
 * and the texture registration is handed to field_146297_k.func_152343_a, which fills a static
 * cache that the rows read. draw rebuilds every clickable chip and button on each frame, so a row
 * that is scrolled out of view has no working buttons.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.ModrinthMods;
import de.dranetor.client.module.TexturePacks;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Browse, install and remove Forge mods from Modrinth. */
public final class ModBrowserScreen extends CustomMenus.Base {

  /** Modrinth icon textures, cached across re-opens. */
  private static final Map<String, ResourceLocation> ICONS = new HashMap<String, ResourceLocation>();

  /**
   * Holds the URLs whose download has already started. Entries are never removed, so a failed icon
   * is not retried while the game runs.
   */
  private static final Set<String> LOADING = new HashSet<String>();

  private final GuiScreen parent;
  private GuiTextField search;
  private boolean installedTab;

  /** Results arrive from a worker thread; swap-only, read by the render thread. */
  private volatile List<ModrinthMods.Mod> results = new ArrayList<ModrinthMods.Mod>();

  private volatile String status = "";
  private volatile boolean busy;
  /**
   * offset is the start index of the current search page, and scroll is the list's pixel offset,
   * which draw clamps.
   */
  private int offset;
  private int scroll;

  public ModBrowserScreen(GuiScreen parent) {
    this.parent = parent;
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  /**
   * The panel width is capped at 460 and keeps a 10 px margin on each side.
   */
  private int pw() {
    return Math.min(field_146294_l - 20, 460);
  }

  private int px() {
    return (field_146294_l - pw()) / 2;
  }

  @Override
  public void func_73866_w_() {
    // Repeat events stay on while the screen is open and are switched off in func_146281_b.
    Keyboard.enableRepeatEvents(true);
    int px = px();
    int pw = pw();
    search = new RoundButton.Field(0, field_146289_q, px + pw - 170, 32, 110, 16);
    search.func_146203_f(60);
    // A first open on the search tab loads page 0 automatically.
    if (results.isEmpty() && !installedTab) search(0);
  }

  @Override
  public void func_146281_b() {
    super.func_146281_b();
    Keyboard.enableRepeatEvents(false);
  }

  private void search(final int off) {
    // Calls made while a search or install is running are dropped, not queued.
    if (busy) return;
    busy = true;
    status = tr("Suche bei Modrinth …", "Searching Modrinth …");
    // The query is read here, before the worker starts.
    final String q = search == null ? "" : search.func_146179_b().trim();
    Thread t =
        new Thread(
            () -> {
              try {
                List<ModrinthMods.Mod> r = ModrinthMods.search(q, off);
                // The list is replaced in one assignment, so a frame sees either the old list or
                // the new one, never a partial one.
                results = r;
                offset = off;
                scroll = 0;
                status = r.isEmpty() ? tr("Nichts gefunden.", "Nothing found.") : "";
                // Icons load one after another after the results are published, so rows show a
                // letter placeholder until their texture arrives.
                for (ModrinthMods.Mod m : r) loadIcon(m.iconUrl);
              } catch (Exception e) {
                results = new ArrayList<ModrinthMods.Mod>();
                status = "§h" + tr("Fehler: ", "Error: ") + e.getMessage();
              } finally {
                busy = false;
              }
            },
            "Ascend-Mods");
    t.setDaemon(true);
    t.start();
  }

  private void loadIcon(final String url) {
    // Skips a null URL, a URL already cached, and a URL whose download has already started;
    // Set.add returns false for a duplicate.
    if (url == null || ICONS.containsKey(url) || !LOADING.add(url)) return;
    try {
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(TexturePacks.fetch(url)));
      // ImageIO.read returns null when no reader recognises the data, so such icons keep the
      // placeholder. Any exception has the same effect.
      if (img == null) return;
      field_146297_k.func_152343_a(
          () -> ICONS.put(url, field_146297_k.func_110434_K().func_110578_a("ascendmod", new DynamicTexture(img))));
    } catch (Exception ignored) {
    }
  }

  private void install(final ModrinthMods.Mod m) {
    if (busy) return;
    busy = true;
    status = tr("Installiere ", "Installing ") + m.title + " …";
    Thread t =
        new Thread(
            () -> {
              try {
                List<String> done = ModrinthMods.install(m.id, m.title);
                // Marks the mod so its row shows the restart label rather than the installed label
                // for the rest of the session.
                FRESH.add(m.id);
                status =
                    "§g"
                        + tr("Installiert: ", "Installed: ")
                        + String.join(", ", done)
                        + " §e"
                        + tr("– wirkt nach einem Neustart", "– active after a restart");
              } catch (Exception e) {
                status = "§h" + m.title + ": " + e.getMessage();
              } finally {
                busy = false;
              }
            },
            "Ascend-ModInstall");
    t.setDaemon(true);
    t.start();
  }

  /** Mods installed during this session (they aren't usable until the restart). */
  private static final Set<String> FRESH = new HashSet<String>();

  /**
   * Draws a pill whose width is the label width plus 14. The pill uses the accent colour when on
   * and a lighter fill when hovered, and it records its rectangle and action in buttons for click
   * handling.
   */
  private void chip(String label, float x, float y, boolean on, Runnable action) {
    float w = Render.width(label) + 14;
    boolean hov =
        mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16f;
    Render.rounded(x, y, w, 16, 8, on ? Style.acc() : hov ? Style.bg2() : Style.bg1());
    Render.text(label, x + 7, y + 4, on ? Style.onAcc() : hov ? -1 : Style.muted(), on && Style.onAcc() == -1);
    buttons.add(new Object[] {x, y, w, 16f, action});
  }

  /**
   * Returns the button width so callers can lay out the next element.
   */
  private float small(String label, float x, float y, boolean primary, Runnable action) {
    float w = Render.width(label) + 14;
    button(label, x, y, w, 16, primary, action);
    return w;
  }

  @Override
  void draw() {
    background(field_146297_k.field_71441_e != null);
    int px = px();
    int pw = pw();
    if (ThemeKit.on()) ThemeKit.frame(px, 6, pw, field_146295_m - 12, 0);
    else Render.glass(px, 6, pw, field_146295_m - 12, 8, Theme.bg());

    String title = "§l" + tr("Mods", "Mods");
    Render.text(title, px + 10, 14, -1, true);
    Render.text(
        "§7" + tr("Forge 1.8.9 · von Modrinth", "Forge 1.8.9 · from Modrinth"),
        px + 14 + Render.width(title),
        14,
        -1,
        true);

    // The installed list is fetched again on every frame, so the tab count and rows follow
    // removals at once.
    List<ModrinthMods.Installed> inst = ModrinthMods.installed();
    // Going back to the Modrinth tab searches only when no results are held.
    chip("Modrinth", px + 10, 32, !installedTab, () -> {
      installedTab = false;
      if (results.isEmpty()) search(0);
    });
    String il = tr("Installiert", "Installed") + " (" + inst.size() + ")";
    chip(il, px + 10 + Render.width("Modrinth") + 18, 32, installedTab, () -> installedTab = true);

    if (!installedTab) {
      search.func_146194_f();
      // The placeholder is shown only when the field is empty and func_146206_l is false.
      if (search.func_146179_b().isEmpty() && !search.func_146206_l())
        Render.text(
            "§8"
                + Render.trim(tr("Suchen …", "Search …"), search.field_146218_h - 8),
            search.field_146209_f + 4,
            search.field_146210_g + 4,
            -1,
            false);
      small(tr("Suchen", "Search"), px + pw - 54, 32, true, () -> search(0));
    }

    // The list spans y 56 to height minus 62. Each row is 34 px: a 30 px card and a 4 px gap.
    int top = 56;
    int bottom = field_146295_m - 62;
    int rowH = 34;
    Render.pushScissor(px, top, pw, bottom - top);
    int y = top - scroll;
    int rows;
    if (installedTab) {
      rows = inst.size();
      for (ModrinthMods.Installed i : inst) {
        // Only rows that overlap the visible band are drawn and get buttons.
        if (y + rowH > top && y < bottom) {
          Render.glass(px + 8, y, pw - 16, rowH - 4, 5, Theme.card());
          Render.text(
              (i.loaded ? "§g● §f" : "§e● §f") + Render.trim(i.title, pw - 150), px + 16, y + 5, -1, true);
          Render.textScaled(
              "§7"
                  + (i.loaded
                          ? tr("läuft", "running")
                          : tr("nach Neustart aktiv", "active after restart"))
                  + " · "
                  + i.file,
              px + 16,
              y + 17,
              0.75f,
              -1,
              false);
          small(tr("Entfernen", "Remove"), px + pw - 80, y + 7, false, () -> {
            // A true result means the mod was removed at once; otherwise the message says it will
            // be removed when Minecraft closes.
            boolean now = ModrinthMods.remove(i);
            status =
                now
                    ? "§g" + tr("Entfernt: ", "Removed: ") + i.title
                    : "§e"
                        + i.title
                        + tr(" wird beim Beenden von Minecraft entfernt.", " will be removed when Minecraft closes.");
          });
        }
        y += rowH;
      }
      if (inst.isEmpty())
        Render.text(
            "§7" + tr("Noch keine Mods über Ascend installiert.", "No mods installed through Ascend yet."),
            px + 12,
            top + 8,
            -1,
            true);
    } else {
      List<ModrinthMods.Mod> list = results;
      rows = list.size();
      for (ModrinthMods.Mod m : list) {
        if (y + rowH > top && y < bottom) {
          Render.glass(px + 8, y, pw - 16, rowH - 4, 5, Theme.card());
          ResourceLocation icon = m.iconUrl == null ? null : ICONS.get(m.iconUrl);
          if (icon != null) {
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            field_146297_k.func_110434_K().func_110577_a(icon);
            Gui.func_146110_a(px + 12, y + 3, 0, 0, 24, 24, 24, 24);
          } else {
            Render.rounded(px + 12, y + 3, 24, 24, 5, Style.bg2());
            // A fallback letter such as "S" for "sodium", or "?" for an empty title.
            String l = m.title.isEmpty() ? "?" : m.title.substring(0, 1).toUpperCase(Locale.ROOT);
            Render.text(
                "§l" + l, px + 24 - Render.width("§l" + l) / 2f, y + 11, Style.accText(), false);
          }
          Render.text(
              "§f" + Render.trim(m.title, pw - 190) + " §8· " + m.author, px + 42, y + 3, -1, true);
          Render.textScaled(
              "§7" + Render.trim(m.desc, (int) ((pw - 180) / 0.75f)), px + 42, y + 15, 0.75f, -1, false);
          Render.textScaled("§8" + fmt(m.downloads) + " Downloads", px + 42, y + 23, 0.7f, -1, false);
          float bx = px + pw - 16;
          if (ModrinthMods.isInstalled(m.id)) {
            String t =
                FRESH.contains(m.id)
                    ? "§e" + tr("Neustart", "Restart")
                    : "§g✔ " + tr("Installiert", "Installed");
            Render.text(t, bx - Render.width(t), y + 11, -1, true);
          } else {
            String lb = tr("Installieren", "Install");
            small(lb, bx - Render.width(lb) - 14, y + 8, true, () -> install(m));
          }
          // "Seite" sits left of the install button.
          String pg = tr("Seite", "Page");
          // The Page button's x uses the Install label width even when Install isn't drawn, so
          // Page lines up on every row.
          float pgx = bx - Render.width(tr("Installieren", "Install")) - 14 - 6 - Render.width(pg) - 14;
          small(pg, pgx, y + 8, false, () -> {
            try {
              Desktop.getDesktop().browse(new URI("https://modrinth.com/mod/" + m.slug));
            } catch (Exception ignored) {
            }
          });
        }
        y += rowH;
      }
      if (busy && list.isEmpty())
        Render.text("§7" + tr("Lade …", "Loading …"), px + 12, top + 8, -1, true);
    }
    Render.popScissor();
    // The largest scroll is the content height minus the visible height; for 12 rows and a 300 px
    // band that is 408 minus 300, so 108.
    int max = Math.max(0, rows * rowH - (bottom - top));
    scroll = Math.max(0, Math.min(max, scroll));

    float by = field_146295_m - 56;
    if (!installedTab) {
      // Back appears past the first page. Next appears when at least 10 results came back, and
      // each step moves the offset by 10.
      if (offset > 0)
        small(
            "‹ " + tr("Zurück", "Back"), px + 10, by, false, () -> search(Math.max(0, offset - 10)));
      if (results.size() >= 10)
        small(
            tr("Weiter", "Next") + " ›", px + (offset > 0 ? 70 : 10), by, false, () -> search(offset + 10));
    }
    small(tr("Mods-Ordner", "Mods folder"), px + pw - 160, by, false, () -> {
      try {
        Desktop.getDesktop().open(ModrinthMods.modsDir());
      } catch (Exception e) {
        status = "§h" + tr("Ordner konnte nicht geöffnet werden", "Could not open folder");
      }
    });
    small(tr("Fertig", "Done"), px + pw - 50, field_146295_m - 28, true, () -> field_146297_k.func_147108_a(parent));

    String hint =
        status.isEmpty()
            ? "§7"
                + tr(
                    "Nur Mods nutzen, die auf Hypixel erlaubt sind – Ascend prüft das nicht.",
                    "Only use mods that are allowed on Hypixel – Ascend doesn't check that.")
            : status;
    Render.text(Render.trim(hint, pw - 70), px + 10, field_146295_m - 24, -1, true);
  }

  /**
   * 1_234_567 becomes "1.2M". 45_678 becomes "45k" because integer division drops the remainder,
   * and 999 stays "999".
   */
  private static String fmt(long d) {
    return d >= 1_000_000
        ? String.format(Locale.ROOT, "%.1fM", d / 1e6)
        : d >= 1000 ? (d / 1000) + "k" : String.valueOf(d);
  }

  @Override
  public void func_73876_c() {
    search.func_146178_a();
  }

  @Override
  protected void func_73869_a(char c, int key) throws IOException {
    // Key code 1 is Escape in LWJGL. Codes 28 and 156 are Enter and keypad Enter, which start a
    // new search from page 0.
    if (key == 1) {
      field_146297_k.func_147108_a(parent);
      return;
    }
    if (search.func_146206_l() && (key == 28 || key == 156)) {
      search(0);
      return;
    }
    search.func_146201_a(c, key);
  }

  @Override
  protected void func_73864_a(int mx, int my, int button) throws IOException {
    search.func_146192_a(mx, my, button);
    super.func_73864_a(mx, my, button);
  }

  @Override
  public void func_146274_d() throws IOException {
    super.func_146274_d();
    int w = Mouse.getEventDWheel();
    // Each wheel notch moves the list by 20 px, and wheeling up reduces scroll. draw clamps the
    // result on the next frame.
    if (w != 0) scroll -= Integer.signum(w) * 20;
  }
}
