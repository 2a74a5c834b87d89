/*
 * Draws a terminal-style start page and a miniature preview of it. page works top to bottom with a
 * running Y cursor: a command prompt, a version line, a status header, one padded row per group
 * with a 14-cell bar and a percentage, a listing of quick modules, then a prompt on a fixed row
 * with a blinking cursor. Each row you can click is highlighted on hover and registered with the
 * Host through a StartLayouts hit method. preview sketches the same structure with plain
 * rectangles in the given mood's colours.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;
import java.util.Locale;

/** Terminal-style start layout: dark canvas, a ./ascend prompt, a version line,
 *  padded per-group status bars, and a quick-module listing. */
final class MatrixLayout implements StartLayout {
    private static final float FS = 19.0F;
    private static final float LH = 25.0F;
    private static final float X = 70.0F;
    private static final float X2 = 92.0F;
    private static final String PROMPT = "ascend@client:~$ ";

    private static String t(String de, String en) { return Lang.tr(de, en); }
    /**
     * Right-pads with spaces up to width w; a longer string comes back unchanged, never truncated.
     */
    private static String pad(String s, int w) {
        StringBuilder b = new StringBuilder(s); while (b.length() < w) b.append(' '); return b.toString();
    }

    @Override
    public void page(Host h) {
        StartLayouts.count();
        UiFont.face("mono");
        List<Module> quick = h.quick();
        int ACC = MenuTheme.ACC_TEXT, DIM = MenuTheme.DESC;
        int CMDTXT = 0xFFF2FFF5, W = 0xFFF2FFF5;

        Gfx.rect(40, 30, 1200, 660, 0, MenuTheme.alpha(0xFF000000, 205));

        // Width of one monospace cell, which is valid because the mono face is selected above; it
        // places the bar and percentage columns.
        float cw = UiFont.width("M", FS, false);
        float Y = 63;

        prompt("./ascend --menu", Y, CMDTXT);
        Y += LH;
        GagEffects.versionHit(70, 68, 550, 25);
        Design.Mood m = Design.mood();
        StartLayouts.text("Ascend 9.47.319 [" + Lang.tr(m.name, m.nameEn) + "] · "
                + StartLayouts.total + " " + t("Module geladen", "modules loaded"), 70, 88, FS, false, DIM);
        Y += 2 * LH;

        prompt("status", Y, CMDTXT);
        Y += LH;
        // The header is padded to 13 characters and then dotted out to 21, so the active count
        // starts in the same column as the group bars.
        String head = pad(t("MODULE AKTIV ", "MODULES ACTIVE "), 13);
        StringBuilder sb = new StringBuilder(head);
        while (sb.length() < 21) sb.append('.');
        StartLayouts.text(sb + " " + StartLayouts.active + "/" + StartLayouts.total, 92, Y, FS, false, ACC);
        Y += LH;
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            float y = Y + i * LH;
            boolean hv = Ui.over(62, y - FS, 600, 25);
            if (hv) Gfx.rect(62, y - FS, 600, 25, 0, MenuTheme.alpha(MenuTheme.acc, 45));
            // Filled cells scale with the group fraction, so a fraction of 0.5 gives 7 of 14.
            int n = Math.round(14 * StartLayouts.frac(i));
            // A group with any active entry shows at least one '#' even when rounding yields zero,
            // so a fraction of 0.03 gives round(0.42) = 0, raised to 1.
            if (StartLayouts.ACT[i] > 0) n = Math.max(1, n);
            StringBuilder bar = new StringBuilder("[");
            for (int k = 0; k < 14; k++) bar.append(k < n ? '#' : ' ');
            bar.append("]");
            String label = pad(StartLayouts.title(i).toUpperCase(Locale.ROOT), 21);
            int p = Math.round(100 * StartLayouts.frac(i));
            // Left-pads the number to three digits: 5 gives "  5%", 42 gives " 42%" and 100 gives
            // "100%".
            String pct = (p < 10 ? "  " : p < 100 ? " " : "") + p + "%";
            StartLayouts.text(label, 92, y, FS, false, hv ? W : ACC);
            StartLayouts.text(bar.toString(), 92 + cw * 21, y, FS, false, ACC);
            // The bar is 16 characters wide ("[", 14 cells, "]"), so starting 18 cells after the
            // bar leaves two spaces before the percentage.
            StartLayouts.text(pct, 92 + cw * 21 + cw * 18, y, FS, false, hv ? W : ACC);
            StartLayouts.groupHit(h, i, 62, y - FS, 600, 25);
        }
        // A fixed jump equal to seven rows of LH, whatever the number of groups.
        Y += 175;

        prompt("ls quick/", Y, CMDTXT);
        Y += LH;
        String hovName = null;
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module q = quick.get(i);
            float y = Y + i * LH;
            boolean on = q.isEnabled();
            boolean hv = Ui.over(62, y - FS, 600, 25);
            if (hv) { Gfx.rect(62, y - FS, 600, 25, 0, MenuTheme.alpha(MenuTheme.acc, 45)); hovName = StartLayouts.name(q); }
            // Enabled rows always use the accent colour, while disabled rows brighten only while
            // hovered.
            StartLayouts.text((on ? "[x] " : "[ ] ") + pad(StartLayouts.name(q), 17) + (on ? t("aktiv", "on") : "-"), 92, y, FS, false, on ? ACC : (hv ? ACC : DIM));
            StartLayouts.quickHit(h, q, 62, y - FS, 600, 25);
        }

        // blinking prompt carrying live search (else hovered module, else hint)
        float row = 563;
        // Live search text takes priority; otherwise a hovered module becomes a command, so "Auto
        // Sprint" gives "toggle auto-sprint"; otherwise the string is empty.
        String cmd = !h.search().isEmpty() ? h.search()
                : (hovName != null ? "toggle " + hovName.toLowerCase(Locale.ROOT).replace(' ', '-') : "");
        prompt(cmd, row, CMDTXT);
        // The cursor sits after the prompt text, one cell further when a command is shown.
        float cx = 70 + UiFont.width("ascend@client:~$ " + cmd, FS, true) + (cmd.isEmpty() ? 0 : cw);
        // With animations off the cursor stays solid; otherwise it is visible on alternate 530 ms
        // intervals.
        if (!h.animations() || (System.currentTimeMillis() / 530) % 2 == 0)
            Gfx.rect(cx, row - 16, cw * 0.9f, 20, 0, MenuTheme.acc);
        if (cmd.isEmpty())
            StartLayouts.text("# " + t("lostippen = suchen", "start typing = search"), cx + cw * 3, row, FS, false, MenuTheme.alpha(DIM, 160));
        StartLayouts.searchHit(h, 62, row - 19, 1100, 25);
    }

    private static void prompt(String cmd, float y, int c) {
        StartLayouts.text("ascend@client:~$ " + cmd, 70, y, FS, true, c);
    }

    @Override
    public void preview(Design.Mood m, float px, float py, float w, float h) {
        Gfx.rect(px, py, w, h, 3, 0xFF020403);
        Gfx.border(px, py, w, h, 3, 1, MenuTheme.alpha(m.acc(), 110));
        float tx = px + 10, y = py + 9, dh = 9;
        Gfx.rect(tx, y, w * 0.42f, 4, 0, m.text()); y += dh;                // prompt line
        for (int i = 0; i < 4; i++) {                                      // status rows
            Gfx.rect(tx + 8, y, w * 0.22f, 3, 0, m.acc());
            // Bar lengths vary through (i*3)%4, which gives 0, 3, 2, 1 for i = 0 to 3, so the
            // widths are 0.08, 0.29, 0.22 and 0.15 of w.
            Gfx.rect(tx + 8 + w * 0.26f, y, w * (0.08f + 0.07f * ((i * 3) % 4)), 3, 0, m.acc());
            y += dh - 2;
        }
        y += 3;
        Gfx.rect(tx, y, w * 0.30f, 4, 0, m.text()); y += dh;               // ls quick/
        // The middle row (i == 1) uses the text colour and the other rows use muted or accent
        // colours.
        for (int i = 0; i < 3; i++) { Gfx.border(tx + 8, y - 1, 6, 6, 0, 1, i == 1 ? m.text() : m.muted());
            Gfx.rect(tx + 20, y, w * 0.20f, 3, 0, i == 1 ? m.text() : m.acc()); y += dh - 1; }
        Gfx.rect(tx + w * 0.30f, y + 1, 6, 8, 0, m.acc());                // cursor
        Gfx.rect(tx, y + 3, w * 0.27f, 4, 0, m.text());                   // next command
    }
}
