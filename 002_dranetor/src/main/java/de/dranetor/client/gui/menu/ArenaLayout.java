/*
 * Draws the "Arena" start page: a slanted top band with the title, a rank card with the active and
 * total module counts, one fill bar per group, up to six quick-start tiles and a row of nav tabs.
 * page reads its data from Host h and the static state of StartLayouts. After drawing each bar,
 * tile and tab it calls groupHit, quickHit or navHit with the same rectangle, so click areas match
 * what is drawn. preview draws only a fixed miniature of the same arrangement in a Design.Mood's
 * colors and takes no input.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/** Layout „Arena" – Wettkampf: gerade Trapezform, dunkle Rang-Karte. */
final class ArenaLayout implements StartLayout {
    /**
     * T returns the German or English text through Lang.tr; up uppercases with Locale.ROOT, so
     * labels do not change with the system locale (for example, the Turkish dotted i).
     */
    private static String T(String ger, String en) { return Lang.tr(ger, en); }
    private static String up(String s) { return s.toUpperCase(java.util.Locale.ROOT); }

    @Override
    public void page(Host h) {
        // count() runs before anything below reads StartLayouts.active, total or ACT.
        StartLayouts.count();
        UiFont.face("sansI");
        List<Module> quick = h.quick();
        final int WHITE = 0xFFFFFFFF, GREY = 0xFF94A3B8;
        // ruhig und klar: leichte Trapezform
        int panel = MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg0, 0.20f);

        // Nine faint stripes from x=-200 in steps of 190, so the last starts at 1320. Every third
        // one (i = 1, 4, 7) uses acc2. The wallpaper check runs on each iteration, and stripes are
        // drawn only when no wallpaper is active.
        for (int i = 0; i < 9 && !de.dranetor.client.gui.menu.MenuWallpaper.active(); i++)
            StartLayouts.skew(-200 + i * 190, 0, 90, 720, 260, MenuTheme.alpha(i % 3 == 1 ? MenuTheme.acc2 : MenuTheme.acc, 14), MenuTheme.alpha(i % 3 == 1 ? MenuTheme.acc2 : MenuTheme.acc, 14));

        // Band: Trapez mit schräger rechter Kante
        Gfx.quad(0, 40, MenuTheme.acc, 900, 40, MenuTheme.acc2, 860, 150, MenuTheme.acc2, 0, 150, MenuTheme.acc);
        StartLayouts.text("START", 60, 128, 78, true, MenuTheme.ON_ACC);
        StartLayouts.tracked(up(T("Saison · Ranked", "Season · Ranked")), 480, 82, 17, true, MenuTheme.ON_ACC, 0.18f);
        StartLayouts.text(up(T("Bereit fürs Match", "Match ready")), 480, 120, 30, true, MenuTheme.ON_ACC);
        // Rang-Karte (links schräg)
        Gfx.quad(920, 40, panel, 1280, 40, panel, 1280, 150, panel, 880, 150, panel);
        Gfx.line(920, 40, 1280, 40, 1.5f, MenuTheme.acc); Gfx.line(880, 150, 1280, 150, 1.5f, MenuTheme.acc); Gfx.line(920, 40, 880, 150, 1.5f, MenuTheme.acc);
        String n = String.valueOf(StartLayouts.active);
        // The active count is right-aligned to end at x=1080 and "/total" starts at 1090, so
        // together they read like "12/40".
        StartLayouts.textR(n, 1080, 104, 62, true, MenuTheme.ACC_TEXT);
        StartLayouts.text("/" + StartLayouts.total, 1090, 88, 24, true, GREY);
        StartLayouts.tracked(up(T("Module", "Modules")), 1090, 117, 16, true, WHITE, 0.22f);

        // tone becomes the index of the group with the highest ACT. The comparison is strict, so a
        // tie keeps the earlier group, and if every count is zero tone stays 0.
        int tone = 0; for (int i = 1; i < StartLayouts.GROUPS.length; i++) if (StartLayouts.ACT[i] > StartLayouts.ACT[tone]) tone = i;
        // gerade Balken
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            // Each bar shifts 8 px right and 58 px down, and its height of 46 leaves a 12 px gap
            // between bars.
            float x = 24 + i * 8, y = 190 + i * 58, w2 = 532;
            boolean hot = Ui.over(x, y, w2, 46);
            StartLayouts.skew(x, y, w2, 46, 16, MenuTheme.mix(panel, MenuTheme.bg2, hot ? 0.8f : 0), MenuTheme.mix(panel, MenuTheme.bg2, hot ? 0.8f : 0));
            // The fill is frac(i) of 492 px (w2 - 40) but never below 46. For example, frac 0.5
            // gives 246, and frac 0 still shows a 46 px stub.
            float fw = Math.max(46, (w2 - 40) * StartLayouts.frac(i));
            // Only the leading group gets acc2, and only when its count is above zero, so an
            // all-zero page highlights nothing.
            int c = i == tone && StartLayouts.ACT[i] > 0 ? MenuTheme.acc2 : MenuTheme.acc;
            StartLayouts.skew(x, y, fw, 46, 16, c, MenuTheme.mix(c, MenuTheme.acc2, 0.25f));
            String lab = "#" + (i + 1) + " " + up(StartLayouts.title(i));
            StartLayouts.text(lab, x + 36, y + 30, 18, true, WHITE);
            StartLayouts.textR(String.valueOf(StartLayouts.ACT[i]), x + w2 - 22, y + 32, 23, true, WHITE);
            StartLayouts.groupHit(h, i, x, y, w2, 46);
        }

        // Schnellstart: gerade Kacheln (beidseitig schräg)
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module m = quick.get(i);
            // Tiles sit in two columns 310 apart and rows 110 apart; for example, i=3 lands at
            // x=950, y=300.
            float x = 640 + (i % 2) * 310, y = 190 + (i / 2) * 110;
            boolean on = m.isEnabled(); boolean hot = Ui.over(x, y, 290, 92);
            int fillA = on ? MenuTheme.acc : MenuTheme.mix(panel, MenuTheme.bg2, hot ? 0.8f : 0);
            StartLayouts.skew(x, y, 290, 92, 20, fillA, fillA);
            StartLayouts.skewBorder(x, y, 290, 92, 20, on ? 3 : 1.5f, on ? MenuTheme.acc2 : MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hot ? 0.7f : 0.3f));
            // The name starts at size 22 and shrinks to fit 170 px, which keeps it clear of the
            // ON/OFF label at x+215.
            String nm = up(StartLayouts.name(m)); float fs = UiFont.fitSize(nm, 22, true, 170);
            StartLayouts.text(nm, x + 40, y + 56, fs, true, on ? MenuTheme.ON_ACC : WHITE);
            StartLayouts.text(on ? T("AN", "ON") : T("AUS", "OFF"), x + 215, y + 56, 18, true, on ? MenuTheme.ON_ACC : GREY);
            StartLayouts.quickHit(h, m, x, y, 290, 92);
        }
        // Reiter
        for (int i = 0; i < StartLayouts.NAV; i++) {
            // The first tab is always drawn as the selected one. Tabs are 128 wide and spaced 138
            // apart.
            float x = 10 + i * 138; boolean on = i == 0; boolean hot = Ui.over(x, 670, 128, 38);
            int f2 = on ? MenuTheme.acc : MenuTheme.mix(panel, MenuTheme.bg2, hot ? 0.8f : 0);
            StartLayouts.skew(x, 670, 128, 38, 8, f2, f2);
            StartLayouts.textC(up(StartLayouts.nav(i)), x + 64, 695, 15, true, on ? MenuTheme.ON_ACC : WHITE);
            StartLayouts.navHit(h, i, x, 670, 128, 38);
        }
    }

    @Override
    public void preview(Design.Mood m, float x, float y, float w, float h) {
        Gfx.rect(x, y, w, h, 0, m.bg0());
        // Band
        StartLayouts.skew(x + 6, y + 8, w * 0.6f, 24, 10, m.acc(), m.acc2());
        Gfx.rect(x + 18, y + 16, w * 0.22f, 7, 0, Design.onAccent(m.acc(), m.acc2()));
        // gerade Rang-Karte
        StartLayouts.skewBorder(x + w * 0.6f + 12, y + 8, w * 0.4f - 18, 24, 10, 1, m.acc());
        Gfx.rect(x + w * 0.6f + 26, y + 15, 14, 10, 0, m.acc());
        // Balken
        for (int i = 0; i < 5; i++) {
            // Each preview bar shifts 3 px right, moves 9 px down and is 3 px narrower than the
            // one above.
            float bx = x + 6 + i * 3, by = y + 40 + i * 9, bw = w * 0.46f - i * 3;
            StartLayouts.skew(bx, by, bw, 7, 4, m.bg2(), m.bg2());
            // The fill fraction is 0.3 + 0.15·(2i mod 5), giving 0.3, 0.6, 0.9, 0.45 and 0.75 for
            // i = 0 to 4. Bar 1 is tinted acc2, like the leading group on the page.
            StartLayouts.skew(bx, by, bw * (0.3f + 0.15f * (i * 2 % 5)), 7, 4, i == 1 ? m.acc2() : m.acc(), i == 1 ? m.acc2() : m.acc());
        }
        // gerade Kacheln
        float qx = x + w * 0.54f, kw = (w * 0.46f - 14) / 2;
        for (int i = 0; i < 6; i++) {
            float kx = qx + (i % 2) * (kw + 4), ky = y + 40 + (i / 2) * 15;
            boolean on = i == 1 || i == 2;
            StartLayouts.skew(kx, ky, kw, 11, 5, on ? m.acc() : m.bg1(), on ? m.acc() : m.bg1());
        }
        for (int i = 0; i < 6; i++) {
            // Six equal tabs of (w - 8)/6 width with a 3 px gap; the first is highlighted,
            // matching the page.
            float bx = x + 4 + i * (w - 8) / 6;
            StartLayouts.skew(bx, y + h - 9, (w - 8) / 6 - 3, 6, 2, i == 0 ? m.acc() : m.bg1(), i == 0 ? m.acc() : m.bg1());
        }
    }
}
