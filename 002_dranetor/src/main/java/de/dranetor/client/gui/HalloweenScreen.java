/*
 * Shows a full-screen overview of a timed event: a ten-level pumpkin pass, a daily challenge, a
 * list of ways to earn pumpkins, and a level-10 achievement card. func_73866_w_ centres a panel of
 * at most 600x330 and adds a back button and a settings button. func_73863_a draws every element
 * each frame from the values Halloween reports, placed relative to the panel fields set by
 * func_73866_w_. drawAscy builds one shared round-masked texture on first use and draws it tinted
 * by Render.alpha, both in the header and on the achievement card.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.general.Halloween;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Ascys Gruselwoche - Vollbild-Übersicht:
 * Kürbis-Pass (10 Stufen), Tages-Herausforderung und das Achievement "Gruselnacht" mit
 * Ascy-Emote.
 */
public final class HalloweenScreen extends GuiScreen {

    private static final int ORANGE = 0xFFF97316, PURPLE = 0xFF8B5CF6,
            BG = 0xFF140A1F, CARD = 0xFF21122F;

    private final GuiScreen parent;
    /**
     * Opening time; the progress bars fade in over the first 250 ms after it.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Panel position and size, recomputed each time func_73866_w_ runs.
     */
    private int px, py, pw, ph;

    public HalloweenScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        pw = Math.min(this.field_146294_l - 20, 600);
        ph = Math.min(this.field_146295_m - 16, 330);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        // Id 0 returns to the parent screen and id 1 opens the mod menu for this module; both sit
        // at the panel's top right.
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, px + pw - 168, py + 8, 84, 20, tr("Einstellungen", "Settings")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) this.field_146297_k.func_147108_a(ModMenu.forModule("halloween"));
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) this.field_146297_k.func_147108_a(parent);
    }

    /** Ascy-Bild, zur weichen runden Scheibe maskiert **/
    private static DynamicTexture ascy;

    static void drawAscy(float x, float y, float size) {
        // Loaded once and shared by all screens; if reading fails, the method returns without
        // drawing, and the load is tried again on the next call.
        if (ascy == null) try (InputStream in = HalloweenScreen.class
                .getResourceAsStream("/assets/bwclient/ascy/halloween.png")) {
            BufferedImage src = ImageIO.read(in);
            // Only the width is read, so the image is treated as n by n.
            int n = src.getWidth();
            BufferedImage round = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < n; py++) for (int px = 0; px < n; px++) {
                // d is the distance from the pixel centre to the image centre, in units of the
                // radius.
                double d = Math.hypot(px - n / 2.0 + 0.5, py - n / 2.0 + 0.5) / (n / 2.0);
                // Alpha stays 255 up to about d = 0.944 and then falls linearly to 0 at the rim;
                // e.g. with n = 64, a pixel 31 px out gives d ≈ 0.969, (1 - d) * 18 = 0.5625 and
                // alpha 143.
                int al = (int) (255 * Math.max(0, Math.min(1, (1 - d) * 18)));
                round.setRGB(px, py, (al << 24) | (src.getRGB(px, py) & 0x00FFFFFF));
            }
            ascy = new DynamicTexture(round);
        } catch (Exception e) {
            return;
        }
        GlStateManager.func_179147_l();
        // Render.alpha tints the texture, which is how the achievement card draws it faded.
        GlStateManager.func_179131_c(1, 1, 1, Render.alpha);
        GlStateManager.func_179144_i(ascy.func_110552_b());
        Gui.func_146110_a((int) x, (int) y, 0, 0, (int) size, (int) size, size, size);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // a rises from 0 to 1 over 250 ms after opening and scales the widths of the bars.
        float a = Math.min(1, (System.currentTimeMillis() - openedAt) / 250f);
        // Dämmerung
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xAA05030A);
        Render.shadow(px, py, pw, ph, 12, 16, 120);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, ORANGE);

        // --- Kopf: Ascy + Titel ---
        drawAscy(px + 10, py + 6, 52);
        Render.textScaledShadow("§l" + tr("Ascys Gruselwoche", "Ascy's spooky week"), px + 68, py + 12, 1.4f, 0xFFFFFFFF);
        // The subtitle has three states: running with days left, over, or not yet started.
        String sub = Halloween.active()
                ? tr("Noch ", "") + Halloween.daysLeft() + tr(" Tage · bis 02.11., 18 Uhr", " days left · until 2 Nov, 6 pm")
                : Halloween.over() ? tr("Vorbei – deine Belohnungen bleiben", "Over – your rewards stay")
                : tr("Startet am 26.10. · bis 02.11., 18 Uhr", "Starts 26 Oct · until 2 Nov, 6 pm");
        Render.text("§7" + sub, px + 68, py + 32, 0xFFFFFFFF, false);
        Render.text("§5Ascy: §f„" + Halloween.line() + "“", px + 68, py + 45, 0xFFFFFFFF, false);
        String pk = "§6§l" + Halloween.pk(Halloween.pumpkins());
        // Right-aligned against the settings button; the width is multiplied by the 1.2 text
        // scale.
        Render.textScaledShadow(pk, px + pw - 180 - Render.width(pk) * 1.2f, py + 12, 1.2f, 0xFFFFFFFF);

        // --- Pass ---
        int lvl = Halloween.level(), pumpkins = Halloween.pumpkins();
        float bx = px + 12, by = py + 66, bw = pw - 24, bh = 96;
        Render.rounded(bx, by, bw, bh, 10, CARD);
        Render.text("§l" + tr("Kürbis-Pass", "Pumpkin pass") + " §r§6" + tr("Stufe ", "Level ") + lvl + "§7/" + 10
                        + (Halloween.title().isEmpty() ? "" : " §8· §e" + Halloween.title()),
                bx + 12, by + 10, 0xFFFFFFFF, false);
        // Progress within the current level is pumpkins modulo 12, and a full 12 from level 10 on;
        // e.g. 29 pumpkins give 5 / 12.
        int into = lvl >= 10 ? 12 : pumpkins % 12;
        String need = lvl >= 10 ? tr("Alles freigeschaltet!", "All unlocked!")
                : into + " / " + 12 + tr(" bis Stufe ", " to level ") + (lvl + 1);
        Render.text("§7" + need, bx + bw - 12 - Render.width(need), by + 10, 0xFFFFFFFF, false);
        // Fortschritt + 10 Stufen-Knoten
        float lx = bx + 24, lw = bw - 48, ly = by + 42;
        Render.rounded(lx, ly - 2, lw, 4, 2, 0xFF2E1F40);
        // The fill counts whole levels plus that partial level, divided by 10; level 2 with 5 of
        // 12 gives (2 + 0.417) / 10 ≈ 0.24, capped at 1.
        float done = Math.min(1, (lvl + (lvl >= 10 ? 0 : into / 12f)) / 10f);
        Render.rounded(lx, ly - 2, lw * done * a, 4, 2, ORANGE);
        String hover = null;
        for (int i = 1; i <= 10; i++) {
            // Nodes sit at tenths of the bar, so node 1 is one tenth in and node 10 is at the
            // right end.
            float cx = lx + lw * i / 10f;
            boolean got = lvl >= i;
            Render.circle(cx, ly, 8.5f, 0xFF0E0716);
            Render.circle(cx, ly, 7, got ? ORANGE : 0xFF3B2A52);
            Render.textCentered((got ? "§0" : "§7") + i, cx, ly - 3.5f, 0xFFFFFFFF);
            // A node counts as hovered within 9 px horizontally and 10 px vertically of its
            // centre; the last match wins, and its tooltip is drawn at the very end.
            if (Math.abs(mx - cx) < 9 && Math.abs(my - ly) < 10)
                hover = (got ? "§g✔ " : "§7") + tr("Stufe ", "Level ") + i + ": §f" + Halloween.rewardAt(i);
        }
        // Nächste / letzte Belohnung
        String next = lvl >= 10 ? "§g" + tr("Erfolg „Gruselnacht“ geschafft!", "Achievement “Spooky night” done!")
                : "§7" + tr("Nächste Belohnung: ", "Next reward: ") + "§f" + Halloween.rewardAt(lvl + 1);
        Render.text(next, bx + 12, by + 60, 0xFFFFFFFF, false);
        Render.text("§8" + (lvl == 0 ? tr("Erste Belohnung: ", "First reward: ") + Halloween.rewardAt(1)
                        : tr("Zuletzt: ", "Latest: ") + Halloween.rewardAt(lvl)),
                bx + 12, by + 76, 0xFFFFFFFF, false);

        // --- Karten ---
        float cy = by + bh + 10, cw = (bw - 20) / 3f, ch = py + ph - 12 - cy;
        // Tages-Herausforderung
        float x0 = bx;
        // The three cards have equal widths with 10 px gaps across the pass width, and their
        // height fills the panel down to 12 px above its bottom.
        Render.rounded(x0, cy, cw, ch, 10, Halloween.dailyDone() ? 0xFF14261C : CARD);
        Render.rounded(x0, cy + 10, 3, ch - 20, 1.5f, Halloween.dailyDone() ? 0xFF22C55E : PURPLE);
        Render.text("§8" + tr("HEUTE", "TODAY") + " · " + tr("TAG ", "DAY ") + (Halloween.day() + 1) + "/8",
                x0 + 12, cy + 10, 0xFFFFFFFF, false);
        Render.text("§l" + Halloween.dailyName(), x0 + 12, cy + 24, 0xFFFFFFFF, false);
        // Wrapped to the card's inner width; at most three lines are shown.
        List<String> lines = Render.font().func_78271_c(Halloween.dailyText(), (int) cw - 24);
        for (int l = 0; l < Math.min(3, lines.size()); l++)
            Render.text("§7" + lines.get(l), x0 + 12, cy + 38 + l * 11, 0xFFFFFFFF, false);
        int p = Halloween.dailyProgress(), t = Halloween.dailyTarget();
        float pb = cy + ch - 30;
        Render.rounded(x0 + 12, pb, cw - 24, 5, 2.5f, 0xFF2E1F40);
        // The bar fills p / t of the inner width, e.g. 2 of 5 gives 40 %, scaled by the fade
        // factor a.
        Render.rounded(x0 + 12, pb, (cw - 24) * p / t * a, 5, 2.5f, Halloween.dailyDone() ? 0xFF22C55E : PURPLE);
        Render.text(Halloween.dailyDone() ? "§g✔ " + tr("Geschafft", "Done") : "§7" + p + " / " + t, x0 + 12, pb + 10, 0xFFFFFFFF, false);
        String bonus = "§6+" + Halloween.pk(5);
        Render.text(bonus, x0 + cw - 12 - Render.width(bonus), pb + 10, 0xFFFFFFFF, false);

        // So gibt es Kürbisse
        float x1 = bx + cw + 10;
        Render.rounded(x1, cy, cw, ch, 10, CARD);
        Render.text("§8" + tr("SO GIBT ES KÜRBISSE", "HOW TO EARN PUMPKINS"), x1 + 12, cy + 10, 0xFFFFFFFF, false);
        // Fixed label and amount pairs, shown as display text only.
        String[][] rows = {
                {tr("Runde gespielt", "Game played"), "1"},
                {tr("Bett zerstört", "Bed broken"), "2"},
                {"Final Kill", "1"},
                {tr("Sieg", "Win"), "4"},
                {tr("Tages-Herausforderung", "Daily challenge"), "5"}};
        for (int i = 0; i < rows.length; i++) {
            float ry = cy + 26 + i * 13;
            Render.text("§f" + rows[i][0], x1 + 12, ry, 0xFFFFFFFF, false);
            String v = "§6+" + rows[i][1];
            Render.text(v, x1 + cw - 12 - Render.width(v), ry, 0xFFFFFFFF, false);
        }
        Render.text("§8" + tr("Nur echte Hypixel-Runden", "Real Hypixel games only"), x1 + 12, cy + ch - 16, 0xFFFFFFFF, false);

        // Achievement „Gruselnacht"
        float x2 = bx + 2 * (cw + 10);
        boolean night = lvl >= 10;
        Render.rounded(x2, cy, cw, ch, 10, night ? 0xFF2A1440 : CARD);
        Render.text("§8" + tr("ERFOLG", "ACHIEVEMENT"), x2 + 12, cy + 10, 0xFFFFFFFF, false);
        Render.text((night ? "§6§l" : "§7§l") + tr("Gruselnacht", "Spooky night"), x2 + 12, cy + 24, 0xFFFFFFFF, false);
        // Ascy voll sichtbar (erreicht) bzw. blass - zentriert, kein Kästchen
        float es = Math.min(ch - 44, cw - 24) * 0.8f;
        // The emote measures 80 % of the smaller of the space below the heading and the inner
        // width. It is drawn at a quarter of the current alpha until level 10, and the old alpha
        // is restored right after.
        float old = Render.alpha;
        Render.alpha = old * (night ? 1f : 0.25f);
        drawAscy(x2 + cw / 2 - es / 2, cy + 36, es);
        Render.alpha = old;
        // Resets the colour tint that drawAscy leaves behind.
        GlStateManager.func_179131_c(1, 1, 1, 1);
        if (!night)
            Render.textCentered("§7" + tr("Stufe 10: Ascy-Emote fürs Profil", "Level 10: Ascy emote for your profile"),
                    x2 + cw / 2, cy + ch - 16, 0xFFFFFFFF);
        else
            Render.textCentered("§g" + tr("Emote im Profil freigeschaltet", "Profile emote unlocked"), x2 + cw / 2, cy + ch - 16, 0xFFFFFFFF);

        // The buttons are drawn after the panel so they sit on top of it, and the tooltip is drawn
        // after the buttons.
        super.func_73863_a(mx, my, pt);
        if (hover != null) {
            float w = Render.width(hover) + 12;
            Render.rounded(mx + 8, my - 18, w, 14, 4, 0xF00B0612);
            Render.text(hover, mx + 14, my - 15, 0xFFFFFFFF, false);
        }
    }
}
