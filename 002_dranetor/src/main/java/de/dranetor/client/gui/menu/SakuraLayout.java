/*
 * Draws the start page as a hanging paper scroll with wooden rolls, a hand-built branch, a
 * vertical title, an active-count badge, group rows with eight-dot progress bars, a two-column
 * grid of quick-toggle pills and drifting petals. The host supplies the quick modules, the
 * animation flag and the search state, and the StartLayouts hit helpers receive clicks for each
 * drawn area. The time read at the start drives every animation, so all of them stay in step.
 * preview() draws a miniature of the same composition in the colours of a given mood.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/** Start page drawn as a paper scroll with a blossoming branch and falling petals. */
final class SakuraLayout implements StartLayout
{

   /**
    * The German text comes first, then the English.
    */
   private static String T(String de, String en) { return Lang.tr(de, en); }

   @Override
   public void page(StartLayout.Host host)
   {
      StartLayouts.count();
      UiFont.face("serif");
      List<Module> quick = host.quick();
      // One timestamp per frame is used by both the toggle dots and the petals.
      long T = System.currentTimeMillis();
      boolean anim = host.animations();

      final int PAPER = 0xFFFFF3F7, INK = 0xFF3B1A2A, ROLL = 0xFF6B3A2A, PILL_ON = 0xFFFAD1E6, BRANCH = 0xFF4A2C1E;
      int sakura = StartLayouts.darkOn(MenuTheme.mix(0xFFF472B6, MenuTheme.acc, 0.4f), INK, PAPER);
      int bg = StartLayouts.darkOn(MenuTheme.mix(0xFFBE185D, MenuTheme.acc2, 0.3f), INK, PAPER);

      // shadow, paper, rolls
      Gfx.shadow(100, 50, 1080, 620, 0, 24, 8, MenuTheme.alpha(0, 110));
      Gfx.rect(100, 50, 1080, 620, 0, PAPER);
      Gfx.rect(80, 30, 22, 660, 11, ROLL);
      Gfx.rect(1178, 30, 22, 660, 11, ROLL);
      // branches + blossoms
      for (int k = 0; k < 3; k++) {
         // Three strands start at the top edge, 30 px apart, and each is drawn as 12 joined
         // segments.
         float x0 = 1000 + k * 30, px = x0, py = 50;
         for (int s = 1; s <= 12; s++) {
            // For example, at k 0 and s 12, t is 1, x1 is 1000 plus sin(2.2)*12 minus 40, about
            // 969.7, and y1 is 250. Higher k strands reach lower and lean further left.
            float t = s / 12f, x1 = x0 + (float)Math.sin(t * 2.2f) * 12 - 40 * t * t - k * 6 * t, y1 = 50 + (200 + k * 25) * t;
            // The strokes thin from 4 to 3.3 to 2.6 px across the strands.
            Gfx.line(px, py, x1, y1, 4f - k * 0.7f, BRANCH); px = x1; py = y1;
         }
      }
      float[] blossoms = { 1040, 110, 1010, 170, 1070, 150, 1090, 210, 1055, 250 };
      // The array holds x, y pairs, and the i + 1 bound keeps an odd length from reading past the
      // end.
      for (int i = 0; i + 1 < blossoms.length; i += 2) Gfx.circle(blossoms[i], blossoms[i + 1], 9, 0xFFF9A8D4);
      // vertical title
      String word = T("Start", "Start").toUpperCase(Locale.ROOT);
      // At most seven letters are stacked, 58 px apart.
      for (int i = 0; i < word.length() && i < 7; i++) StartLayouts.textC(String.valueOf(word.charAt(i)), 170, 135 + i * 58, 46, true, INK);
      // divider + badge + counts
      Gfx.rect(215, 100, 2, 520, 0, sakura);
      Gfx.circle(320, 140, 34, bg);
      String active = String.valueOf(StartLayouts.active);
      // Counts of three or more digits drop to size 24 so they fit the 34 px circle.
      StartLayouts.textC(active, 320, 151, active.length() > 2 ? 24 : 30, true, 0xFFFFFFFF);
      StartLayouts.text(T("von ", "of ") + StartLayouts.total + " " + T("Blüten", "blossoms"), 370, 135, 21, false, INK);
      UiFont.face("serifI");
      StartLayouts.text(T("geöffnet", "open"), 370, 163, 17, false, 0xFF8E5A73);
      UiFont.face("serif");
      // groups
      for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
         float y = 230 + i * 62;
         boolean hov = Ui.over(260, y - 34, 520, 50);
         if (hov) Gfx.rect(256, y - 34, 520, 50, 25, MenuTheme.alpha(0xFFF472B6, 34));
         StartLayouts.text(StartLayouts.title(i), 270, y, 21, false, INK);
         // Eight dots are lit by rounding the fraction. A group with any active module shows at
         // least one, so a fraction of 0.05 would round to 0 but still light 1.
         int lit = Math.round(8 * StartLayouts.frac(i));
         if (StartLayouts.ACT[i] > 0) lit = Math.max(1, lit);
         for (int k = 0; k < 8; k++) StartLayouts.ellipseFill(568 + k * 26, y - 7, 8, 5, -0.3f, k < lit ? MenuTheme.mix(0xFFF472B6, MenuTheme.acc, 0.25f) : 0xFFF9D5E5);
         StartLayouts.groupHit(host, i, 260, y - 34, 520, 50);
      }
      // quick toggles - rounded pills
      for (int i = 0; i < StartLayouts.six(quick); i++) {
         Module q = quick.get(i);
         // The pills form two columns, 170 px apart, in rows 120 px apart. For example, i 3 lands
         // at 1000, 420.
         float x = 830 + (i % 2) * 170, y = 300 + (i / 2) * 120;
         boolean on = q.isEnabled();
         boolean hov = Ui.over(x, y, 150, 100);
         Gfx.rect(x, y, 150, 100, 50, on ? PILL_ON : 0xFFFFFFFF);
         Gfx.border(x, y, 150, 100, 50, hov ? 2.5f : on ? 2f : 1.2f, hov || on ? sakura : 0xFFF2A9C9);
         StartLayouts.textC(StartLayouts.name(q), x + 75, y + 48, UiFont.fitSize(StartLayouts.name(q), 17, true, 128), true, INK);
         if (on) {
            // The five dots turn one radian every 1.5 s, about one full turn every 9.4 s, and stay
            // still when animations are off.
            float tcx = x + 75, tcy = y + 70; double ang = anim ? T / 1500.0 : 0;
            for (int k = 0; k < 5; k++) { double a = Math.PI * 2 * k / 5 + ang; Gfx.circle(tcx + (float)Math.cos(a) * 6, tcy + (float)Math.sin(a) * 6, 5, 0xFFF472B6); }
            Gfx.circle(tcx, tcy, 3, 0xFFFFFFFF);
         }
         StartLayouts.quickHit(host, q, x, y, 150, 100);
      }
      // falling petals, hidden while a wallpaper is active
      float[] petals = { 325,28, 718,36, 1208,262, 1205,352, 22,557, 298,680, 476,674, 455,711, 986,690, 1275,157, 917,0 };
      for (int i = 0; i + 1 < petals.length && !MenuWallpaper.active(); i += 2) {
         // Each petal sways between -40 and +40 px, one cycle every 4 s (80 steps of 50 ms).
         float fall = anim ? (float)(((T / 50.0 + i * 40) % 80) - 40) : 0;
         // Every other petal, where i is a multiple of 4, uses the lighter pink.
         StartLayouts.leaf(petals[i] - 7, petals[i + 1] + fall, 15, 10, 0.8f + i, MenuTheme.alpha(i % 4 == 0 ? 0xFFE7A2BF : 0xFFC0507E, 210));
      }
      // The trailing underscore acts as a cursor while the query is shown.
      if (!host.search().isEmpty() || host.searchFocused())
         StartLayouts.text(T("Suche: ", "Search: ") + host.search() + "_", 270, 625, 17, false, bg);
      StartLayouts.searchHit(host, 360, 108, 300, 64);
   }

   /** A small preview of this layout for the mood picker. */
   @Override
   public void preview(Design.Mood m, float x, float y, float w, float h)
   {
      // The mood's bg0 frames the scroll, acc marks the divider and lit leaves, and acc2 fills the
      // badge.
      Gfx.rect(x, y, w, h, 0, m.bg0());
      Gfx.rect(x + 8, y + 6, w - 16, h - 12, 0, 0xFFFFF3F7);
      Gfx.rect(x + 4, y + 2, 6, h - 4, 3, 0xFF6B3A2A);
      Gfx.rect(x + w - 10, y + 2, 6, h - 4, 3, 0xFF6B3A2A);
      // Five ink blocks stand in for the stacked title letters.
      for (int i = 0; i < 5; i++) Gfx.rect(x + 18, y + 14 + i * 14, 7, 9, 0, 0xFF3B1A2A);
      Gfx.rect(x + 32, y + 12, 1, h - 24, 0, m.acc());
      Gfx.circle(x + 48, y + 22, 8, m.acc2());
      // Lit leaves per row follow 4 minus (r mod 3), giving 4, 3, 2, 4 for rows 0 to 3.
      for (int r = 0; r < 4; r++) for (int k = 0; k < 5; k++) StartLayouts.leaf(x + 44 + k * 9, y + 44 + r * 11, 7, 4, -0.35f, k < 4 - (r % 3) ? m.acc() : MenuTheme.mix(m.acc(), 0xFFFFF3F7, 0.75f));
      for (int i = 0; i < 4; i++) {
         float tx = x + w * 0.62f + (i % 2) * (w * 0.15f), ty = y + 40 + (i / 2) * 22;
         // The second pill is filled pink to show an enabled toggle.
         Gfx.rect(tx, ty, w * 0.13f, 16, 8, i == 1 ? 0xFFFAD1E6 : 0xFFFFFFFF);
         Gfx.border(tx, ty, w * 0.13f, 16, 8, 1, m.acc());
      }
   }
}
