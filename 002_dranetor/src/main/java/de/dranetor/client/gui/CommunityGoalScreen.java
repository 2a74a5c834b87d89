/*
 * Draws one panel for the shared weekly goal. Each frame it calls CommunityGoal.refresh() and then
 * picks one of three states from CommunityGoal's getters: loading, no goal (target at most 0), or
 * the goal text with a progress bar, the counts and a status line. The bar grows in over the first
 * 250 ms after the screen object is created. The Back button (id 0) and Escape both return to
 * parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.CommunityGoal;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Zeigt das Community-Ziel der Woche mit Fortschritt und Belohnung.
 * „Zurück" führt zum vorherigen Bildschirm.
 */
public final class CommunityGoalScreen extends GuiScreen {

    private final GuiScreen parent;
    /** Zeitpunkt des Öffnens, fürs Einblenden. */
    private final long openedAt = System.currentTimeMillis();

    // Farbpalette
    private static final int BG = 0xFF0B1220, CARD = 0xFF121C2E, C1 = 0xFF22D3EE, C2 = 0xFF0E7490;
    private int px, py, pw, ph;

    public CommunityGoalScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // Example: a 480x300 screen gives pw 420, ph 220, px 30, py 40.
        pw = Math.min(this.field_146294_l - 20, 420);
        ph = Math.min(this.field_146295_m - 16, 220);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;

        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zur\u00fcck", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        if (code == org.lwjgl.input.Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Example: 125 ms after opening, fade is 0.5 and the bar shows half its width; from 250 ms
        // on it stays at 1.
        float fade = Math.min(1f, (System.currentTimeMillis() - openedAt) / 250f);   // Einblenden

        // Stand des Wochenziels nachladen lassen
        CommunityGoal.refresh();

        Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 0x78);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, C1);

        Render.textScaledShadow("\u00A7l" + tr("Wochenziel", "Weekly goal"), px + 14, py + 12, 1.4f, 0xFFFFFFFF);
        Render.text("\u00A78" + tr("Zusammen mit allen Ascend-Spielern", "Together with all Ascend players"), px + 14,
                py + 32, 0xFFFFFFFF, false);

        // Karte mit dem Ziel
        float bx = px + 12, by = py + 50, bw = pw - 24, bh = ph - 62;
        Render.rounded(bx, by, bw, bh, 10, CARD);

        if (!CommunityGoal.known()) {
            Render.text("\u00A77" + tr("Wird geladen \u2026", "Loading \u2026"), bx + 12, by + 14, 0xFFFFFFFF, false);
        } else if (CommunityGoal.target() <= 0) {
            Render.text("\u00A77" + tr("Kein Ziel verf\u00fcgbar.", "No goal available."), bx + 12, by + 14, 0xFFFFFFFF,
                    false);
        } else {
            List<String> lines = Render.font().func_78271_c("\u00A7f"
                    + CommunityGoal.text(), (int) bw - 24);
            // At most two wrapped lines of the goal text are shown; the rest is dropped.
            for (int l = 0; l < Math.min(2, lines.size()); l++)
                Render.text(lines.get(l), bx + 12, by + 12 + l * 11, 0xFFFFFFFF, false);

            long tot = Math.max(0, CommunityGoal.total());
            long target = CommunityGoal.target();
            // Negative totals are clamped to 0, and f is capped at 1 so the bar stays full past
            // the target. Example: 7500 of 10000 gives f = 0.75.
            float f = Math.min(1f, (float) tot / (float) target);
            float pb = by + 46;
            Render.rounded(bx + 12, pb, bw - 24, 8, 4, 0xFF1E293B);
            Render.rounded(bx + 12, pb, (bw - 24) * f * fade, 8, 4, C1, C2);
            // Locale.GERMANY groups digits with dots whatever the language setting, e.g. 12345
            // becomes "12.345".
            Render.text("\u00A7f" + String.format(Locale.GERMANY, "%,d", tot) + " \u00A77/ "
                    + String.format(Locale.GERMANY, "%,d", target), bx + 12, pb + 13, 0xFFFFFFFF, false);

            // Erreicht oder nicht – bei Erfolg mit Belohnung
            String status = CommunityGoal.reached()
                    ? "\u00A7g" + tr("Ziel erreicht! ", "Goal reached! ")
                            + (CommunityGoal.rewardLine().isEmpty() ? ""
                                    : "\u00A77" + CommunityGoal.rewardLine())
                    : "\u00A77" + tr("Nicht erreicht? N\u00e4chste Woche gibt es ein neues Ziel \u2013 keine Strafe.",
                            "Not reached? There's a new goal next week \u2013 no penalty.");
            List<String> st = Render.font().func_78271_c(status, (int) bw - 24);
            // The status line is also capped at two wrapped lines, starting 30 px below the bar.
            for (int l = 0; l < Math.min(2, st.size()); l++)
                Render.text(st.get(l), bx + 12, pb + 30 + l * 11, 0xFFFFFFFF, false);
        }

        super.func_73863_a(mx, my, pt);
    }
}
