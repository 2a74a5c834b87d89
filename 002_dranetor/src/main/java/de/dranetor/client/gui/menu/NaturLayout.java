/*
 * Draws the nature-themed start page and a small thumbnail of it. page reads the current time and
 * the host's animation flag once, then paints in a fixed order: drifting background leaves, the
 * wooden header with navigation, the parchment panel with one stem per group, up to six tilted
 * module notes, and the search line. Each interactive area is drawn and then registered through a
 * StartLayouts hit helper, usually with the same rectangle as its hover test. preview repeats the
 * layout at small scale with fixed sample values and reads no module state.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

import net.minecraft.client.renderer.GlStateManager;

/**
 * Natur-Startseite: Holz-Kopfleiste mit Navigation, Pergament-Panel mit
 * wachsenden Pflanzen je Gruppe und geneigte Zettel als Modulkarten
 * (aktiv: Sämling mit Blättern, inaktiv: Samenkorn).
 */
final class NaturLayout implements StartLayout {

  private static String T(String de, String en) {
    return Lang.tr(de, en);
  }

  // Farben (theme-fix)
  private static final int PAPER = 0xFFEFE5D0;
  private static final int INK = 0xFF2E3B22;
  private static final int NOTE = 0xFFF4EAD6; // Zettel aus
  private static final int NOTE_ON = 0xFFE6F4C8;
  private static final int WOOD = 0xFF5A3A22; // Kopfleiste
  private static final int STEM = 0xFF3E7D3A; // Stamm
  private static final int LEAF = 0xFF8BC34A; // Blatt
  private static final int POT = 0xFF8B5A35; // Topf
  private static final int SEED = 0xFFC28A45; // Samenkorn
  private static final int PIN = 0xFFC0392B; // Pin
  private static final int BLOOM = 0xFFF6C344; // Blüte

  // Nav + Karten-Positionen
  private static final float[] NAV_X = {80, 210, 340, 470, 600, 730, 860, 990, 1120}; // 9 gleichmäßige Slots
  private static final float[] NOTE_TILT = { -1.5f, 1f, 0.5f, 1f, -1f, 0.5f }; // Winkel der 6 Modul-Karten
  private static final float[] LEAVES = { 45, 335, 517, 84, 253, 692, 640, 714,
      870, 160, 1270, 383, 690, 718 }; // Blatt-Positionen als x,y-Paare

  // ─── Seite ─────────────────────────────────────────────────────────────
  public void page(Host h) {
    // Kept ahead of every read of StartLayouts.active, total, frac and ACT further down.
    StartLayouts.count();

    final List<Module> quick = h.quick();
    final long t = System.currentTimeMillis();
    final boolean anim = h.animations();
    // Shared accent for hovered group labels, the "growing" status and the search line.
    final int green = StartLayouts.darkOn(0xFF3E7D3A, INK, PAPER);

    // Hintergrund: einzelne, schwebende Blätter
    for (int i = 0; i + 1 < LEAVES.length && !MenuWallpaper.active(); i += 2) {
      // Each leaf is 3000 ms apart in a 7200 ms cycle, so fy runs from -60 up to just under 60 and
      // then jumps back. Without animation it stays at 0.
      float fy = anim ? ((t + i * 50 * 60L) % 7200) / 60f - 60 : 0;
      StartLayouts.leaf(LEAVES[i] - 10, LEAVES[i + 1] + fy, 22, 11, 0.4f + i * 0.3f,
          MenuTheme.alpha(i % 4 == 0 ? 0xFF9C8A30 : 0xFF8BC34A, 170));
    }

    // ─── Kopfleiste: Holz + Maserung + Navigation ────────────────────────
    Gfx.rect(0, 0, 1280, 80, 0, WOOD);
    for (float ly : new float[] { 20, 37, 57, 75 }) {
      Gfx.rect(0, ly, 1280, 1.5f, 0, 0xFF46301B); // Maserung
    }
    UiFont.face("serif");
    for (int i = 0; i < StartLayouts.NAV; i++) { 
      float w = UiFont.width(StartLayouts.nav(i), 19, true);
      // This is the same rectangle that navHit registers on the next line, so the hover colour and
      // the click area match.
      boolean hov = Ui.over(NAV_X[i] - 8, 26, w + 16, 34);
      // Entry 0 is always drawn in the green colour. The other entries turn white while hovered.
      StartLayouts.text(StartLayouts.nav(i), NAV_X[i], 52, 19, true, i == 0 ? 0xFFC5E86C : hov ? 0xFFFFFFFF : 0xFFF3E9D2);
      StartLayouts.navHit(h, i, NAV_X[i] - 8, 26, w + 16, 34);
    }

    // ─── Hero: Pergament mit Stamm-Gruppen ───────────────────────────────
    Gfx.shadow(56, 116, 568, 568, 16, 24, 8, MenuTheme.alpha(0, 110)); // Schatten
    Gfx.rect(56, 116, 568, 568, 16, PAPER); // Pergament
    StartLayouts.text(T("Dein Garten", "Your garden"), 100, 180, 40, true, INK);
    StartLayouts.text(StartLayouts.active + " " + T("von", "of") + " " + StartLayouts.total + " "
        + T("Pflanzen blühen", "plants in bloom"), 100, 215, 19, false, 0xFF5E6B52);

    for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
      // Stems are 84 units apart, so group 5 stands at x = 110 + 420 = 530.
      float cx = 110 + i * 84; // Stämme nebeneinander
      float ground = 620;
      boolean hov = Ui.over(cx - 40, 240, 80, 430);
      if (hov) {
        Gfx.rect(cx - 38, 250, 76, 425, 8, MenuTheme.alpha(STEM, 24));
      }

      // Stamm wächst mit dem Gruppen-Anteil
      float f = Ui.anim("nat" + i, StartLayouts.frac(i), 10);
      // The height runs from 30 (no share) to 330 (full share). For f = 0.5 it is 180, which also
      // lets the bloom appear.
      float sh = 30 + 300f * f;
      float sway = anim ? (float) Math.sin(t / 900.0 + i) * 3 : 0;
      // tx and ty are the swayed top of the stem, where the bloom is drawn.
      float tx = cx + sway, ty = ground - sh;
      // The sway is scaled by t0, so the base stays at cx and only the top moves by up to ±3.
      for (int s = 0; s < 6; s++) { // Stamm in Segmenten (weicher Schwung)
        float t0 = s / 6f, t1 = (s + 1) / 6f;
        Gfx.line(cx + sway * t0 + (float) Math.sin(t0 * 3) * 3, ground - sh * t0,
            cx + sway * t1 + (float) Math.sin(t1 * 3) * 3, ground - sh * t1, 4, STEM);
      }
      for (float ly = 20; ly < sh - 10; ly += 40) { // Blätter abwechselnd links/rechts
        // Uses the same curve as the segments, so each leaf sits on the stem.
        float lx = cx + sway * (ly / sh) + (float) Math.sin(ly / sh * 3) * 3;
        // When sh = 180, ly takes 20, 60, 100 and 140. Their (int)(ly/40) values are 0, 1, 2 and
        // 3, which gives left, right, left, right.
        boolean left = ((int) (ly / 40)) % 2 == 0;
        StartLayouts.leaf(lx, ground - ly, 24, 11, left ? 3.5915928f : -0.45f, LEAF);
      }
      if (f >= 0.5f) {
        Gfx.circle(tx, ty, 9, BLOOM); // Blüte ab halbem Anteil
      }
      Gfx.rect(cx - 34, ground, 68, 20, 0, POT); // Topf
      // Placed at y 661, below the pot, which spans y 620 to 640.
      StartLayouts.textC(StartLayouts.rail(i), cx, 661, 15, true, hov ? green : INK);
      StartLayouts.groupHit(h, i, cx - 40, 240, 80, 430);
    }

    // ─── Modulkarten: Zettel mit Pin ─────────────────────────────────────
    for (int i = 0; i < StartLayouts.six(quick); i++) { // 3er-Raster in zwei Reihen: 0-1-2/3-4-5
      Module q = quick.get(i);
      // There are 191 units between columns and 270 between rows. Card 4 lands at (867, 398).
      float nx = 676 + (i % 3) * 191, ny = 128 + (i / 3) * 270;
      boolean on = q.isEnabled();
      boolean hov = Ui.over(nx, ny, 178, 222);
      // jede Karte mit eigenem Neigungswinkel (gedreht ums Kartenzentrum)
      float ncx = nx + 89, ncy = ny + 111;
      // Moves to the card centre, rotates by the card's tilt (only a fifth of it while hovered)
      // and moves back. The matching call in finally runs even if drawing throws.
      GlStateManager.func_179094_E();GlStateManager.func_179109_b(ncx, ncy, 0);GlStateManager.func_179114_b(NOTE_TILT[i] * (hov ? 0.2f : 1f), 0, 0, 1);GlStateManager.func_179109_b(-ncx, -ncy, 0);try {
      // A hovered card is lifted by 3 units.
      Gfx.shadow(nx, ny - (hov ? 3 : 0), 178, 222, 2, 14, 5, MenuTheme.alpha(0, 100));
      Gfx.rect(nx, ny - (hov ? 3 : 0), 178, 222, 2, on ? NOTE_ON : NOTE);
      Gfx.circle(ncx, ny + 16, 8, PIN); // Pin
      // an: Sämling mit zwei Blättern, aus: Samenkorn
      if (on) {
        Gfx.line(ncx, ny + 132, ncx + 1, ny + 82, 5, STEM);
        StartLayouts.ellipseFill(ncx - 18, ny + 82, 18, 9, -0.35f, LEAF);
        StartLayouts.ellipseFill(ncx + 18, ny + 74, 18, 9, 0.4f, 0xFF6FB03A);
      } else {
        StartLayouts.ellipseFill(ncx, ny + 113, 22, 10, 0.2f, SEED);
      }
      StartLayouts.textC(StartLayouts.name(q), ncx, ny + 172,
          UiFont.fitSize(StartLayouts.name(q), 20, true, 160), true, INK);
      UiFont.face("serifI");
      StartLayouts.textC(on ? T("wächst", "growing") : T("ruht", "resting"), ncx, ny + 198, 16, false, on ? green : 0xFF8A7A62);
      // Switching back to "serif" keeps the italic face from carrying over to the next card and
      // the search line.
      UiFont.face("serif"); } finally { GlStateManager.func_179121_F(); }
      // Registered after the tilt is closed, so the click box is the unrotated 178×222 rectangle.
      StartLayouts.quickHit(h, q, nx, ny, 178, 222);
    }

    // The line shows as soon as the field has focus, even while it is empty.
    if (!h.search().isEmpty() || h.searchFocused()) { // Suchtext
      StartLayouts.text(T("Suche: ", "Search: ") + h.search() + "_", 100, 240, 16, false, green);
    }
    StartLayouts.searchHit(h, 96, 190, 420, 34);
  }

  /* ═══ Preview: Garten links, sechs Zettel rechts ═══ */
  public void preview(Design.Mood m, float x, float y, float w, float h) {
    Gfx.rect(x, y, w, h, 0, m.bg0());
    Gfx.rect(x, y, w, 9, 0, WOOD);
    // The garden takes 46% of the width. The notes share the rest.
    float gw = w * 0.46f;
    Gfx.rect(x + 6, y + 14, gw, h - 20, 6, PAPER);
    Gfx.rect(x + 12, y + 20, gw * 0.5f, 5, 0, INK);
    for (int i = 0; i < 5; i++) {
      float cx = x + 16 + i * ((gw - 20) / 5);
      // Gives stem heights of 12, 42, 22, 52 and 32 for i = 0 to 4.
      float sh = 12 + ((i * 3) % 5) * 10;
      Gfx.line(cx, y + h - 16, cx, y + h - 16 - sh, 1.5f, STEM);
      StartLayouts.leaf(cx, y + h - 22, 6, 4, -0.4f, LEAF);
      Gfx.rect(cx - 5, y + h - 16, 10, 5, 0, POT);
    }
    // Three note columns with 4-unit gaps fill the width left of the garden, minus margins. Notes
    // are 1.15 times as tall as they are wide.
    float nw = (w - gw - 36) / 3;
    for (int i = 0; i < 6; i++) {
      float nx = x + gw + 18 + (i % 3) * (nw + 4), ny = y + 16 + (i / 3) * (nw * 1.15f + 6);
      // Notes 1 and 2 are drawn in the "on" colour as sample values.
      boolean on = i == 1 || i == 2;
      Gfx.rect(nx, ny, nw, nw * 1.15f, 1, on ? NOTE_ON : NOTE);
      Gfx.circle(nx + nw / 2, ny + 4, 2, PIN);
    }
  }
}
