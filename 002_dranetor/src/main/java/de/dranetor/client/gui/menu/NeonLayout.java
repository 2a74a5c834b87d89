/*
 * Draws the neon-themed start page and its thumbnail. page uses the mono font and reads the time
 * once, then paints a perspective grid, a chamfered header with shortened navigation labels, a
 * console with a ring showing the share of active modules, group tags with percentages, up to six
 * hexagon module cards and a search box with a blinking cursor. Each interactive area is
 * registered through a StartLayouts hit helper after it is drawn. preview draws the same layout at
 * small scale from Mood colours with fixed sample values.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Neon-Startseite: perspektivisches Gitter, Kopfleiste mit Kurz-Navigation,
 * Konsole mit Fortschrittsring und Gruppen-Anteilen, sechs Hexagone als
 * Modulkarten (3+3 mit Reihen-Versatz) und ein Such-Feld mit Cursor.
 */
final class NeonLayout implements StartLayout {

  private static String T(String de, String en) { return Lang.tr(de, en); }
  /**
   * Centres come as x,y pairs with a column step of 170. Row 2 is shifted right by 85.
   */
  private static final float[] HEX = {
      720, 250, 890, 250, 1060, 250, // Reihe 1
      805, 400, 975, 400, 1145, 400 }; // Reihe 2, um halben Spaltenschritt versetzt

  /**
   * Locale.ROOT keeps the upper-casing independent of the user's default locale.
   */
  private static String up(String s) { return s.toUpperCase(Locale.ROOT); }

  public void page(Host h) {
    StartLayouts.count();
    UiFont.face("mono");
    final List<Module> quick = h.quick();
    final long t = System.currentTimeMillis();
    final int cyan = MenuTheme.ACC_TEXT;
    final int mag = Design.readable(MenuTheme.acc2, MenuTheme.bg0);
    final int lav = 0xFF9C94C8;
    final int dark = 0xFF05030C;

    // Hintergrund: perspektivisches Gitter + Flucht-Strahlen
    for (float gy : (MenuWallpaper.active() ? StartLayouts.NONE : new float[] { 385, 405, 432, 470, 525, 600, 690 })) Gfx.rect(0, gy, 1280, 1, 0, MenuTheme.alpha(MenuTheme.acc2, 90));
    // Draws 33 rays from the vanishing point (640, 380) to y = 720, 120 units apart at the bottom.
    for (int i = -16; i <= 16 && !MenuWallpaper.active(); i++) Gfx.line(640, 380, 640 + i * 120, 720, 1, MenuTheme.alpha(MenuTheme.acc, 80));

    // ─── Kopfleiste (abgeschrägter Rahmen) ───────────────────────────────
    StartLayouts.chamfer(30, 22, 1220, 62, 18, MenuTheme.alpha(dark, 220), MenuTheme.acc, 2);
    StartLayouts.text("ASCEND//OS", 60, 64, 24, true, cyan);
    for (int i = 0; i < StartLayouts.NAV; i++) {
      String n = up(StartLayouts.nav(i));
      // Labels longer than 4 characters are cut, so "SETTINGS" becomes "[SETT]".
      String label = "[" + (n.length() > 4 ? n.substring(0, 4) : n) + "]";
      float x = 300 + i * 100, w = UiFont.width(label, 16, false); // gleichmäßige Slots ab x=300
      boolean hov = Ui.over(x - 6, 40, w + 12, 30);
      // Only entry 0 is bold, and it is always drawn in the second accent.
      StartLayouts.text(label, x, 63, 16, i == 0, i == 0 ? mag : hov ? 0xFFFFFFFF : lav);
      StartLayouts.navHit(h, i, x - 6, 40, w + 12, 30);
    }

    // ─── Hero: Konsole mit Fortschrittsring ──────────────────────────────
    StartLayouts.chamfer(40, 110, 520, 580, 30, MenuTheme.alpha(dark, 230), MenuTheme.acc2, 2);
    final float rcx = 300, rcy = 380, R = 158; // Ring-Mitte in der Konsole
    // The 48 ticks are 7.5° apart and sit between radius 176 and 186, outside the ring of radius
    // 158.
    for (int i = 0; i < 48; i++) { // Markierungen außen um den Ring
      double a = Math.PI * 2 * i / 48;
      float c = (float) Math.cos(a), s = (float) Math.sin(a);
      Gfx.line(rcx + c * 176, rcy + s * 176, rcx + c * 186, rcy + s * 186, 2, MenuTheme.alpha(MenuTheme.acc2, 210));
    }
    StartLayouts.ring(rcx, rcy, R, 16, 0xFF2E2650); // Hintergrundring
    // Math.max(1, total) avoids dividing by zero when there are no modules. For example, 12 of 40
    // active gives 0.3.
    float f = Ui.anim("neonring", (float) StartLayouts.active / Math.max(1, StartLayouts.total), 10);
    // Almost-empty shares draw no arc.
    if (f > 0.002f) {
      // With y pointing down, -π/2 is 12 o'clock. A share of 0.3 sweeps 108° clockwise.
      float a0 = -(float) Math.PI / 2;
      StartLayouts.arc(rcx, rcy, R, 16, a0, a0 + f * (float) Math.PI * 2,
          MenuTheme.acc); // Anteil aktiver Module, ab 12 Uhr
    }
    // Zero-padded to three digits, so 7 shows as "007".
    StartLayouts.textC(String.format(Locale.ROOT, "%03d", StartLayouts.active), rcx, 402, 70, true, 0xFFFFFFFF);
    StartLayouts.textC("/" + StartLayouts.total + " ONLINE", rcx, 437, 18, false, cyan);

    // Gruppen-Anteile als Tags mit Prozent ("KAMPF 67%"), Kacheln 3×2, höchstens 99%
    final String[] SHORT = { "KAMPF", "HUD", "OPTIK", "LEISTU", "SOZIAL", "CLIENT" }; // deutsche Kurznamen
    for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
      // Tiles are 165 units apart with rows 34 apart. Group 4 lands at (235, 645).
      float gx = 70 + (i % 3) * 165, base = 611 + (i / 3) * 34;
      // The cap keeps the "%02d" text at two digits: a full share of 1.0 gives 100 and is shown as
      // 99.
      int pct = Math.min(99, Math.round(100 * StartLayouts.frac(i)));
      String lbl = (Lang.english() ? up(StartLayouts.rail(i)) : SHORT[i]) + " "
          + String.format(Locale.ROOT, "%02d%%", pct);
      boolean hov = Ui.over(gx - 6, base - 20, 158, 28);
      if (hov) Gfx.rect(gx - 6, base - 20, 158, 28, 0, MenuTheme.alpha(MenuTheme.acc, 40));
      // Groups with at least one active module are drawn in cyan.
      StartLayouts.text(lbl, gx, base, 15, true, StartLayouts.ACT[i] > 0 ? cyan : lav);
      StartLayouts.groupHit(h, i, gx - 6, base - 20, 158, 28);
    }

    // ─── Modulkarten: 6 Hexagone 3+3 mit Reihen-Versatz ──────────────────
    for (int i = 0; i < StartLayouts.six(quick); i++) {
      Module q = quick.get(i);
      float hx = HEX[i * 2], hy = HEX[i * 2 + 1]; boolean on = q.isEnabled();
      // The hover and click box is 140×144 around the centre, which is smaller than the hexagon of
      // radius 82.
      boolean hov = Ui.over(hx - 70, hy - 72, 140, 144);
      StartLayouts.hex(hx, hy, 82, MenuTheme.alpha(hov ? 0xFF0E0A1E : dark, 235));
      StartLayouts.hexRing(hx, hy, 82, on ? 3 : 2, on ? MenuTheme.acc2 : hov ? lav : 0xFF2E2650);// Konturring
      String nm = up(StartLayouts.name(q));
      // Names are shrunk to fit 124 units at most 15 size.
      StartLayouts.textC(nm, hx, hy - 3, UiFont.fitSize(nm, 15, true, 124), true, on ? 0xFFFFFFFF : lav);
      StartLayouts.textC(on ? "[ON]" : "[--]", hx, hy + 25, 16, true, on ? mag : lav);
      StartLayouts.quickHit(h, q, hx - 70, hy - 72, 140, 144); // Klick-Box 140×144 um die Mitte
    }

    // ─── Suche: Rahmen + Eingabe mit blinkendem Cursor ───────────────────
    boolean sh = Ui.over(600, 560, 640, 120);
    StartLayouts.chamfer(600, 560, 640, 120, 18, MenuTheme.alpha(dark, 230), MenuTheme.alpha(MenuTheme.acc, sh ? 255 : 200), 2); // Rahmen bei Hover voll deckend
    // The cursor switches every 500 ms. It shows "_" while t/500 is even, and always when
    // animations are off.
    String cur = (!h.animations() || (t / 500) % 2 == 0) ? "_" : " "; // ohne Animation steht der Cursor
    // Shows the placeholder only while no search text is entered. Entered text is upper-cased.
    StartLayouts.text("> " + (h.search().isEmpty() ? T("SUCHE", "SEARCH") : up(h.search())) + cur,
        630, 610, 24, true, cyan);
    StartLayouts.text("SYS OK · " + Minecraft.func_175610_ah() + " FPS · " + StartLayouts.active + "/"
        + StartLayouts.total + " " + T("AKTIV", "ACTIVE"), 630, 650, 16, false, lav);
    StartLayouts.searchHit(h, 600, 560, 640, 120);
  }

  /* ═══ Preview: Konsole links, Hexagone rechts ═══ */
  public void preview(Design.Mood m, float x, float y, float w, float h) {
    Gfx.rect(x, y, w, h, 0, m.bg0());
    // The console takes 42% of the width. The hexagons and search bar use the rest.
    float pw = w * 0.42f;
    StartLayouts.chamfer(x + 6, y + 6, pw, h - 12, 8, 0, m.acc2(), 1);
    float cx = x + 6 + pw / 2, cy = y + h / 2 - 6;
    StartLayouts.ring(cx, cy, 24, 5, m.bg2());
    StartLayouts.arc(cx, cy, 24, 5, -(float) Math.PI / 2, 0.6292037f, m.acc());
    Gfx.rect(cx - 10, cy - 3, 20, 6, 0, m.text());
    for (int i = 0; i < 3; i++) Gfx.rect(x + 14 + i * (pw / 3), y + h - 18, pw / 4, 3, 0, m.acc());
    // For hr = 15 this makes hw about 26.
    float hr = 15, hw = hr * 1.732f; // Hex-Raster: breit=hr·√3, Reihen-Versatz=halbe Spaltenbreite
    for (int i = 0; i < 6; i++) {
      int row = i / 3, col = i % 3;
      // Row 1 is shifted by half a column step, (hw + 3) / 2, which is about 14.5.
      float hx = x + pw + 22 + hw / 2 + col * (hw + 3) + (row == 1 ? (hw + 3) / 2 : 0), hy = y + 24 + row * 25;
      // Hexagons 1 and 2 show the "on" outline as sample values.
      boolean on = i == 1 || i == 2;
      StartLayouts.hex(hx, hy, hr, m.bg1());
      StartLayouts.hexRing(hx, hy, hr, 1, on ? m.acc2() : m.line());
    }
    StartLayouts.chamfer(x + pw + 18, y + h - 22, w - pw - 26, 16, 5, 0, m.acc(), 1);
  }
}
