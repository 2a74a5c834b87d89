/*
 * Draws the design page of the mod menu as one tall column with three sections: layout presets,
 * moods (built-in, exclusive and custom themes, plus an editor for the selected custom theme) and
 * fine-tuning of single settings. Each section method takes a top y, draws with Gfx, UiFont and
 * Ui, and returns the next free y, so draw simply chains them and stores each section's offset in
 * sections. While drawing, every frame also registers click and drag areas through Ui.hit whose
 * callbacks change Design, CustomThemes, ThemeShare or ClientModule settings; the next frame then
 * draws the new state. Shared state is small: the sections array, a timed notice string, and
 * Design.roundNow, which moodCard overrides temporarily and restores in a finally block.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.TitleBackgroundScreen;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.ThemeShare;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** Design hub: start with a preset (how the menu is built), pick a mood (how it feels), tune the rest. */
final class DesignPage {
    /**
     * Only used by the last tuning button, which asks the menu to open the "client" module's
     * panel.
     */
    private final ModMenu menu;

    /** Offsets of the three sections from the top of the page, from the last draw. */
    final float[] sections = new float[3];

    DesignPage(ModMenu menu) { this.menu = menu; }

    /** German/English pick via Lang.tr. */
    private static String T(String de, String en) { return Lang.tr(de, en); }

    /**
     * Chains the three sections with a 34 px gap between them and records each start relative to
     * the first y, so sections[0] is always 0. For example, if presets end 500 px below start,
     * sections[1] becomes 534. The return value is the absolute bottom, so a caller gets the page
     * height as the result minus y.
     */
    float draw(float x, float y, float w) {
        float start = y;
        sections[0] = 0f;
        y = presets(x, y, w);
        y += 34;
        sections[1] = y - start;
        y = moods(x, y, w);
        y += 34;
        sections[2] = y - start;
        y = tuning(x, y, w);
        return y;
    }

    // ---------- head ----------

    private float head(String eyebrow, String title, String sub, float x, float y, float w,
                       String resetLabel, Runnable reset) {
        // Shared section header: eyebrow at y, 24 px title 18 below it, and an optional
        // right-aligned reset button whose width is its label plus 32 px padding. The button is
        // drawn only when reset is non-null, so callers pass null to hide it.
        Ui.eyebrow(eyebrow, x, y, MenuTheme.ACC_TEXT);
        UiFont.draw(title, x, y + 18, 24, true, MenuTheme.TEXT);
        if (reset != null) {
            float bw = UiFont.width(resetLabel, 14, true) + 32;
            Ui.button(resetLabel, x + w - bw, y + 8, bw, false, reset);
        }
        // Moves past the eyebrow offset, the title line and a 4 px gap; the returned y adds the 15
        // px subtitle line and a 16 px gap before the section body.
        y = y + 18 + UiFont.lineHeight(24) + 4;
        UiFont.draw(sub, x, y, 15, false, MenuTheme.muted);
        return y + UiFont.lineHeight(15) + 16;
    }

    // ---------- presets ----------

    private float presets(float x, float y, float w) {
        // The title gets a "customised" suffix when Design reports the preset as changed. The
        // reset lambda captures cur, so clicking it reapplies the preset that was current when the
        // frame was drawn.
        Design.Preset cur = Design.preset();
        boolean changed = Design.presetChanged();
        String title = T(cur.name, cur.nameEn)
                + (changed ? T(" · angepasst", " · customised") : "");
        y = head(T("Aufbau · Preset", "Layout · preset"), title,
                T("Wie das Menü aufgebaut ist: Navigation, Dichte und wie viel du auf einmal siehst.",
                "How the menu is laid out: navigation, density and how much you see at once."),
                x, y, w, T("Zurücksetzen", "Reset"), changed ? () -> Design.applyPreset(cur) : null);

        // Counts the non-nostalgia presets first so the top row can share the width evenly. For
        // example, w = 1000 with three modern presets gives cw = (1000 - 32) / 3 ≈ 322.7.
        int modern = 0;
        for (Design.Preset p : Design.PRESETS) if (!p.nostalgia()) modern++;
        float gap = 16;
        float cw = (w - gap * (modern - 1)) / modern;
        float ch = 214;
        int i = 0;
        // The second pass increments i only for drawn cards, so modern presets pack left to right
        // without holes where nostalgia presets sit in PRESETS.
        for (Design.Preset p : Design.PRESETS) {
            if (p.nostalgia()) continue;
            presetCard(p, x + i * (cw + gap), y, cw, ch, p == cur);
            i++;
        }
        // Moves past the 214 px card row plus 22 px before the nostalgia heading. The hint text is
        // offset by the eyebrow's width plus 14 so it sits on the same line.
        y += ch + 22;
        Ui.eyebrow(T("Nostalgie", "Nostalgia"), x, y, MenuTheme.muted);
        UiFont.draw(T("Die Menüs aus früheren Versionen – mit eigenem Aussehen.",
                "The menus from earlier versions – with their own look."),
                x + Ui.eyebrowWidth(T("Nostalgie", "Nostalgia")) + 14, y - 2, 14, false, MenuTheme.muted);
        y += 26;
        // Nostalgia presets are laid out as half-width, 112 px high cards in one row, using the
        // same 16 px gap as the modern row.
        float nw = (w - gap) / 2;
        float nh = 112;
        i = 0;
        for (Design.Preset p : Design.PRESETS) {
            if (!p.nostalgia()) continue;
            presetCard(p, x + i * (nw + gap), y, nw, nh, p == cur);
            i++;
        }
        // Bottom of the nostalgia row, with no trailing gap; draw adds the 34 px section gap.
        return y + nh;
    }

    /**
     * Each card has two animations keyed by the preset name, one for active and one for hover, so
     * presets must have distinct names or they share animation state. Hover lightens the
     * background up to halfway toward bg2.
     */
    private void presetCard(Design.Preset p, float x, float y, float w, float h, boolean active) {
        boolean hov = Ui.over(x, y, w, h);
        float activeAnim = Ui.anim("dp_" + p.name, active ? 1 : 0, 17);
        float hv = Ui.anim("dph_" + p.name, hov ? 1 : 0, 17);

        Gfx.rect(x, y, w, h, 18, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, hv * 0.5f));
        // Active cards get a 2 px border, others get 1 px. The border colour follows whichever is
        // stronger, the active animation or half of the hover animation, so hovering an inactive
        // card tints it only halfway toward the accent.
        Gfx.border(x, y, w, h, 18, active ? 2 : 1,
                MenuTheme.mix(MenuTheme.line, MenuTheme.acc, Math.max(activeAnim, hv * 0.5f)));

        // Nostalgia cards are short, so they put a 150 px wide sketch on the left and the text to
        // its right. Modern cards put a 104 px high sketch on top and the text below it.
        boolean small = p.nostalgia();
        float px = x + 14, py = y + 14;
        float pw = small ? 150 : w - 28;
        float ph = small ? h - 28 : 104;
        sketch(p, px, py, pw, ph);

        float tx = small ? px + pw + 18 : x + 18;
        float ty = small ? y + 22 : py + ph + 14;
        float tw = small ? x + w - tx - 18 : w - 36;
        UiFont.draw(T(p.name, p.nameEn), tx, ty, 18, true, MenuTheme.TEXT);
        if (active) {
            String b = T("Aktiv", "Active");
            float bw = UiFont.width(b, 11, true) + 16;
            // The badge starts 10 px after the name, measured at the same 18 px bold size the name
            // is drawn with, so it follows names of any length.
            float bx = tx + UiFont.width(T(p.name, p.nameEn), 18, true) + 10;
            Gfx.rect(bx, ty + 2, bw, 20, 10, MenuTheme.acc, MenuTheme.acc2, 2);
            UiFont.center(b, bx + bw / 2, ty + 2 + (20 - UiFont.lineHeight(11)) / 2f,
                    11, true, MenuTheme.ON_ACC);
        }
        // The description is capped at two wrapped lines in the width computed above.
        drawWrapped(T(p.desc, p.descEn), tx, ty + UiFont.lineHeight(18) + 6, tw, 14, MenuTheme.DESC, 2);

        // The whole card is one hit area; its tooltip repeats the description in case it was cut
        // at two lines.
        Ui.hit(x, y, w, h, () -> choosePreset(p)).tooltip =
                T(p.desc, p.descEn);
    }

    /**
     * The layout index is read before applying, because applyPreset may change MENU_LAYOUT and the
     * comparison below needs the old value. The fresh screen comes from ModMenu.create().
     */
    private void choosePreset(Design.Preset p) {
        int before = ClientModule.MENU_LAYOUT.index();
        Design.applyPreset(p);
        // Reopen the menu when the layout changed, unless the preset uses layout 2.
        if (ClientModule.MENU_LAYOUT.index() != before && p.layout != 2)
            Minecraft.func_71410_x().func_147108_a(ModMenu.create());
    }

    /** Abstract window sketch: one shape language per preset. */
    private static void sketch(Design.Preset p, float x, float y, float w, float h) {
        // Every sketch shares the bg0 frame and line border. The switch keys on the German name
        // p.name, not nameEn, so renaming a preset moves it to the default sketch.
        Gfx.rect(x, y, w, h, 10, MenuTheme.bg0);
        Gfx.border(x, y, w, h, 10, 1, MenuTheme.line);
        int card = MenuTheme.bg2;
        int accent = MenuTheme.acc;
        int line = MenuTheme.line;
        float in = 8;
        switch (p.name) {
            case "Komfort": {
                // Module page: pill row on top, cards below in a grid.
                Gfx.rect(x + in, y + in, 14, 10, 4, accent);
                // Five 20 px pills spaced 26 px apart; the second one uses the soft colour to
                // suggest the selected tab.
                for (int i = 0; i < 5; i++)
                    Gfx.rect(x + in + 22 + i * 26, y + in + 2, 20, 6, 3, i == 1 ? MenuTheme.soft : line);
                float gy = y + in + 18;
                // Three columns with two 8 px gaps, and two rows filling what remains below the
                // pill row. For example, w = 300 gives gw = (300 - 16 - 16) / 3 ≈ 89.3.
                float gw = (w - in * 2 - 16) / 3, gh = (h - (gy - y) - in - 8) / 2;
                for (int r = 0; r < 2; r++) for (int c = 0; c < 3; c++) {
                    float cx = x + in + c * (gw + 8), cy = gy + r * (gh + 8);
                    Gfx.rect(cx, cy, gw, gh, 6, card);
                    Gfx.rect(cx + 6, cy + 6, 10, 10, 3, accent);
                    Gfx.rect(cx + 6, cy + gh - 10, gw * 0.5f, 4, 2, line);
                }
                break;
            }
            case "Kompakt":
            case "Profi": {
                // Sidebar navigation with icons.
                boolean list = p.name.equals("Profi");
                // A 14 px sidebar holding six icon squares 14 px apart; the third one uses the
                // accent.
                Gfx.rect(x + in, y + in, 14, h - in * 2, 4, MenuTheme.bg1);
                for (int i = 0; i < 6; i++)
                    Gfx.rect(x + in + 3, y + in + 4 + i * 14, 8, 8, 3, i == 2 ? accent : line);
                float gx = x + in + 22;
                float gw0 = w - (gx - x) - in;
                if (list) {
                    // Six list rows with 4 px spacing; the 20 reserves room for the spacing. For
                    // example, h = 104 gives rh = (104 - 16 - 20) / 6 ≈ 11.3.
                    float rh = (h - in * 2 - 20) / 6;
                    for (int r = 0; r < 6; r++) {
                        float ry = y + in + r * (rh + 4);
                        Gfx.rect(gx, ry, gw0, rh, 3, card);
                        // The label bar width cycles through 25, 32 and 39 % of the row so the
                        // rows don't look identical; the toggle on the right alternates between
                        // accent and off.
                        Gfx.rect(gx + 6, ry + rh / 2 - 2, gw0 * (0.25f + 0.07f * (r % 3)), 4, 2, line);
                        Gfx.rect(gx + gw0 - 22, ry + rh / 2 - 4, 16, 8, 4, r % 2 == 0 ? accent : MenuTheme.off);
                    }
                } else {
                    // Four columns with three 6 px gaps (18) and three rows with two gaps (12).
                    // Every cell whose row plus column is divisible by 3 gets an accent icon.
                    float gw = (gw0 - 18) / 4, gh = (h - in * 2 - 12) / 3;
                    for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
                        float cx = gx + c * (gw + 6), cy = y + in + r * (gh + 6);
                        Gfx.rect(cx, cy, gw, gh, 4, card);
                        Gfx.rect(cx + 4, cy + 4, 7, 7, 2, (r + c) % 3 == 0 ? accent : line);
                    }
                }
                break;
            }
            case "Klassisch": {
                // Columns of module buttons.
                float pw = (w - in * 2 - 18) / 4;
                // Four columns with three 6 px gaps. Each column has a header bar and five 11 px
                // button rows; the colours are fixed literals, not MenuTheme values, so this
                // sketch looks the same under every theme.
                for (int c = 0; c < 4; c++) {
                    float cx = x + in + c * (pw + 6);
                    Gfx.rect(cx, y + in, pw, 9, 2, 0xFF4F86C6); // icon + title
                    for (int r = 0; r < 5; r++)
                        Gfx.rect(cx, y + in + 12 + r * 11, pw, 9, 1, (r + c) % 4 == 0 ? 0xFF1C3350 : 0xFF0F1A2B);
                }
                break;
            }
            // Any preset name not matched above lands here. It is drawn with fixed colours
            // independent of the current theme: a 40 px sidebar with six tabs and five 15 px
            // spaced rows to its right.
            default: {
                // Sidebar tabs + module rows, flat.
                Gfx.rect(x + in, y + in, 40, h - in * 2, 5, 0xFF08101B);
                for (int i = 0; i < 6; i++)
                    Gfx.rect(x + in + 5, y + in + 5 + i * 11, 30, 6, 2, i == 1 ? 0xFF4F86C6 : 0xFF1B2A41);
                for (int r = 0; r < 5; r++)
                    Gfx.rect(x + in + 46, y + in + r * 15, w - in * 2 - 46, 12, 3, 0xFF0F1A2B);
                break;
            }
        }
    }

    // ---------- moods ----------

    private float moods(float x, float y, float w) {
        // moodChanges returns a count; when it is above zero, that count appears in the title and
        // the reset button is shown.
        Design.Mood cur = Design.mood();
        int ch = Design.moodChanges();
        String title = T(cur.name, cur.nameEn)
                + (ch > 0 ? T(" · " + ch + " angepasst", " · " + ch + " customised") : "");
        y = head(T("Stimmung · Theme", "Mood · theme"), title,
                T("Farben, Ecken, Bewegung, Schrift und Effekte – passt zu jedem Aufbau.",
                "Colours, corners, motion, font and effects – works with every layout."),
                x, y, w, T("Auf Theme zurücksetzen", "Reset to theme"), ch > 0 ? () -> Design.applyMood(cur) : null);

        // The colours/complete-design switch and the material row come before the grid, and each
        // returns its own bottom plus 22 px.
        y = modeSwitch(x, y, w);
        y = materialSwitch(x, y, w);

        // Three columns from 932 px of width, two below that; the same cols, cw and chh are passed
        // on so the exclusive and custom grids line up with this one.
        int cols = w >= 932 ? 3 : 2;
        float gap = 16, cw = (w - gap * (cols - 1)) / cols;
        // The height is built from what moodCard draws: 16 px top inset + 96 px miniature + 12 px
        // gap = 124, then the name line, two description lines each with 2 px spacing, 8 px, and
        // the 12 px footer line with 14 px below it. The footer is drawn at h - 12 -
        // lineHeight(12), so it stays below two full description lines.
        float chh = 124 + UiFont.lineHeight(18) + 4 + 2 * (UiFont.lineHeight(13) + 2) + 8
                + UiFont.lineHeight(12) + 14;
        for (int i = 0; i < Design.MOODS.length; i++) {
            // Row-major placement: with cols = 3, mood 4 lands in row 1, column 1.
            int r = i / cols, c = i % cols;
            moodCard(Design.MOODS[i], x + c * (cw + gap), y + r * (chh + gap), cw, chh,
                    Design.MOODS[i] == cur);
        }
        // Ceiling division: seven moods in three columns give (7 + 2) / 3 = 3 rows. The gap after
        // the last row is then taken off again.
        int rows = (Design.MOODS.length + cols - 1) / cols;
        y += rows * (chh + gap) - gap;
        // The exclusive and custom groups each start 30 px below the previous block.
        y = exclusive(x, y + 30, w, cols, cw, chh, gap);
        return customs(x, y + 30, w, cols, cw, chh, gap);
    }

    /** Exclusive themes: locked ones show the achievement that unlocks them, unlocked ones are a click away. */
    private float exclusive(float x, float y, float w, int cols, float cw, float chh, float gap) {
        // Uses the column count and card size passed in by moods so the grid aligns with the mood
        // grid above it.
        Design.Mood cur = Design.mood();
        String title = T("Exklusive Themes", "Exclusive themes");
        Ui.eyebrow(title, x, y, MenuTheme.ACC_TEXT);
        String hint = T("Mit Erfolgen freigeschaltet – jedes mit eigener Welt, Klang und Signatur-Funktion.",
                "Unlocked with achievements – each with its own world, sound and signature function.");
        UiFont.draw(hint, x + Ui.eyebrowWidth(title) + 14, y - 2, 14, false, MenuTheme.muted);
        y += 26;
        for (int i = 0; i < Design.EXCLUSIVE.length; i++)
            exclusiveCard(Design.EXCLUSIVE[i], x + (i % cols) * (cw + gap),
                    y + (i / cols) * (chh + gap), cw, chh, Design.EXCLUSIVE[i] == cur);
        // Same ceiling division as the mood grid, minus the gap after the last row.
        y += ((Design.EXCLUSIVE.length + cols - 1) / cols) * (chh + gap) - gap;
        return y;
    }

    /** The card keeps its look; only unlocked themes can be applied. */
    private void exclusiveCard(Design.Mood m, float x, float y, float w, float h, boolean active) {
        // Locked themes still draw as a normal card, but pass an empty Runnable, so clicking one
        // does nothing. custom is false, so the look follows the colours/complete-design switch
        // like the other mood cards.
        boolean open = ExclusiveThemes.unlocked(m);
        moodCard(m, x, y, w, h, active, false, open ? () -> Design.applyMood(m) : () -> {});
        // Paint the state on top of the card.
        if (!open) {
            // Locked: dim the card, show a lock and the achievement that unlocks it.
            Gfx.rect(x, y, w, h, 18, MenuTheme.alpha(0x00000000, 150));
            // 16 px top inset plus half of the 96 px miniature puts cy at the miniature's centre;
            // the lock sits 26 px above it and the achievement text just below.
            float cy = y + 16 + 48;
            Ui.icon("lock", x + w / 2 - 9, cy - 26, 18, 0xFFC9D3E0);
            String src = T("Erfolg: ", "Achievement: ") + ExclusiveThemes.source(m);
            // The achievement line is ellipsized to the card width minus 36 px so long names can't
            // spill past the card.
            UiFont.center(UiFont.ellipsize(src, 13, true, w - 36),
                    x + w / 2, cy + 2, 13, true, 0xFFF2F5FA);
        } else {
            ExclusiveThemes.badge(x + w - 14, y + 14);
        }
    }

    /**
     * Two ways to build the look: "Colours" changes only the palette and keeps
     * layout, cards and font like Standard; "Complete design" also brings the
     * theme's own start page layout, cards, font and background.
     */
    private float modeSwitch(float x, float y, float w) {
        // Two equal buttons. A button is active when its index matches the mode: index 0 when
        // redesign is off, index 1 when it is on.
        boolean rd = Design.redesign();
        float gap = 16, bw = (w - gap) / 2, bh = 78;
        for (int i = 0; i < 2; i++) {
            final int idx = i;
            String title = i == 0 ? T("Farben", "Colours")
                                  : T("Komplettes Design", "Complete design");
            String sub = i == 0 ? T("Nur die Farben des Themes – Aufbau, Karten und Schrift wie Standard",
                                    "Only the theme's colours – layout, cards and font like Standard")
                                : T("Eigenes Layout der Startseite, Karten, Schrift und Hintergrund",
                                    "Own start page layout, cards, font and background");
            float bx = x + i * (bw + gap);
            boolean act = (i == 1) == rd;
            boolean hov = Ui.over(bx, y, bw, bh);
            // Animation keys include the index, so each button animates on its own.
            float a = Ui.anim("dmode" + i, act ? 1 : 0, 17), hv = Ui.anim("dmodeh" + i, hov ? 1 : 0, 17);
            // The background takes the larger of 60 % hover and 40 % active. The border first
            // blends toward the accent by hover, then fully toward the accent by the active value.
            Gfx.rect(bx, y, bw, bh, 16, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, Math.max(hv * 0.6f, a * 0.4f)));
            Gfx.border(bx, y, bw, bh, 16, 1 + a * 1f,
                    MenuTheme.mix(MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hv * 0.5f), MenuTheme.acc, a));
            float ix = bx + 16, iy = y + (bh - 46) / 2;
            Gfx.rect(ix, iy, 46, 46, 13, MenuTheme.bg0);
            // The gradient icon fill fades in through the global Gfx.alpha, which is multiplied
            // and then restored; without the restore, every later draw in the frame would keep the
            // reduced alpha. Values under 0.01 skip the draw entirely.
            if (a > 0.01f) {
                float old = Gfx.alpha;
                Gfx.alpha = old * a;
                Gfx.rect(ix, iy, 46, 46, 13, MenuTheme.acc, MenuTheme.acc2, 1);
                Gfx.alpha = old;
            }
            Ui.icon(i == 0 ? "palette" : "sparkle", ix + 12, iy + 12, 22,
                    MenuTheme.mix(MenuTheme.muted, MenuTheme.ON_ACC, a));
            // Text starts 16 px after the 46 px icon; tw is the space left before the 16 px right
            // inset and limits the subtitle.
            float tx = ix + 46 + 16, tw = bx + bw - 16 - tx;
            // The row is short, so the sub text must fit one line: truncate.
            float ty = y + (bh - UiFont.lineHeight(17) - 6 - UiFont.lineHeight(13)) / 2;
            UiFont.draw(title, tx, ty, 17, true, MenuTheme.TEXT);
            // The "Active" pill goes 10 px after the title, measured at the title's 17 px bold
            // size, and uses the same pill style as the preset cards.
            if (act) {
                String b = T("Aktiv", "Active");
                float pw = UiFont.width(b, 11, true) + 16;
                float px = tx + UiFont.width(title, 17, true) + 10;
                Gfx.rect(px, ty + 1, pw, 20, 10, MenuTheme.acc, MenuTheme.acc2, 2);
                UiFont.center(b, px + pw / 2, ty + 1 + (20 - UiFont.lineHeight(11)) / 2f, 11, true, MenuTheme.ON_ACC);
            }
            UiFont.drawFit(sub, tx, ty + UiFont.lineHeight(17) + 6, 13, false, MenuTheme.DESC, tw);
            Ui.press(bx, y, bw, bh, 16);
            // idx is a final copy because the lambda can't capture the loop variable i. It picks
            // THEME_MODE.options by button position, so the first option must be the colours mode
            // and the second the complete design.
            Ui.hit(bx, y, bw, bh, () -> ClientModule.THEME_MODE.set(ClientModule.THEME_MODE.options[idx]))
                    .tooltip = sub;
        }
        return y + bh + 22;
    }

    /**
     * Opt-in material skin as its own theme-mode layer: it changes surface and
     * light treatment, not the selected palette or layout.
     */
    private float materialSwitch(float x, float y, float w) {
        // The whole 72 px row is one hit area that flips OBSIDIAN_AURORA; Ui.toggle only draws the
        // switch. The hint is cut at w - 108 so it ends before the toggle, which sits 64 px from
        // the right edge.
        boolean on = ClientModule.OBSIDIAN_AURORA.on();
        float h = 72;
        Gfx.rect(x, y, w, h, 16, MenuTheme.bg1);
        Gfx.border(x, y, w, h, 16, Ui.bw(1f), on ? MenuTheme.acc : MenuTheme.line);
        UiFont.draw("Obsidian + Aurora", x + 16, y + 12, 17, true, MenuTheme.TEXT);
        String hint = T("Rauchglas und sanfte Lichtbänder · dein Theme bleibt ausgewählt",
                "Smoked glass and soft ribbons of light · keeps your selected theme");
        UiFont.draw(UiFont.ellipsize(hint, 14, false, w - 108), x + 16, y + 38,
                14, false, MenuTheme.DESC);
        Ui.toggle("obsidianAurora", x + w - 64, y + 23, on, true, 0);
        Ui.hit(x, y, w, h, () -> ClientModule.OBSIDIAN_AURORA
                .set(!ClientModule.OBSIDIAN_AURORA.on())).tooltip = hint;
        return y + h + 22;
    }

    /** Short-lived status line shown under the custom themes. */
    private String notice; private long noticeAt;

    /**
     * Stamps the time; customs shows the notice for 4000 ms after this, then stops drawing it
     * without clearing the field.
     */
    private void note(String s) { notice = s; noticeAt = System.currentTimeMillis(); }

    // ---- Designer: create your own themes (base + tweaks) ----

    /** Custom themes and how to make and share them. Selecting shows its editor. */
    private float customs(float x, float y, float w, int cols, float cw, float chh, float gap) {
        Ui.eyebrow(T("Eigene Themes", "Custom themes"), x, y, MenuTheme.muted);
        String hint = T("Erstellen, anpassen und per Code mit Freunden teilen.",
                "Create, tweak and share with friends by code.");
        UiFont.draw(hint, x + Ui.eyebrowWidth(T("Eigene Themes", "Custom themes")) + 14, y - 2,
                14, false, MenuTheme.muted);
        String paste = T("Code einfügen", "Paste code");
        float pw = UiFont.width(paste, 14, true) + 32;
        // Clipboard handling runs in a fixed order: text containing "ASC-T" goes to ThemeShare
        // before the full check, so gallery codes are never blocked here. Otherwise a free slot is
        // required, then importCode parses the text; a null result shows the invalid-code notice.
        Ui.button(paste, x + w - pw, y - 12, pw, false, () -> {
            String clip = GuiScreen.func_146277_j();
            if (clip != null && clip.contains("ASC-T")) {
                // A gallery share code: ThemeShare loads it.
                ThemeShare.loadClipboard();
                note(ThemeShare.lastStatus);
                return;
            }
            if (CustomThemes.full()) {
                note(T("Schon 10 eigene Themes – erst eins löschen.",
                        "Already 10 custom themes – delete one first."));
                return;
            }
            CustomThemes.Spec s = CustomThemes.importCode(clip);
            if (s == null)
                note(T("Kein gültiger Theme-Code in der Zwischenablage (beginnt mit ASC1- oder ASC-T).",
                        "No valid theme code on the clipboard (starts with ASC1- or ASC-T)."));
            else {
                // A successful import is applied at once and named in the notice, with quotation
                // marks that differ by language.
                Design.applyCustom(s);
                note(T("Theme „", "Theme “") + s.name
                    + T("“ übernommen.", "” added."));
            }
        });
        y += 40;

        // Lays out every custom theme plus one trailing "new" cell. cur is null when no custom
        // theme is active, so no card is marked active and no editor is drawn. For example, four
        // themes with cols = 3 give n = 5, which is two rows.
        List<CustomThemes.Spec> all = CustomThemes.all();
        CustomThemes.Spec cur = Design.custom();
        int n = all.size() + 1; // last cell: + New
        for (int i = 0; i < n; i++) {
            float cx = x + (i % cols) * (cw + gap), cy = y + (i / cols) * (chh + gap);
            if (i < all.size()) {
                CustomThemes.Spec s = all.get(i);
                // custom is true, so the card always shows the theme's full look, whatever the
                // switch says.
                moodCard(s.mood(), cx, cy, cw, chh, s == cur, true, () -> Design.applyCustom(s));
            } else newCard(cx, cy, cw, chh);
        }
        y += ((n + cols - 1) / cols) * (chh + gap) - gap;
        // The notice adds height only while it is visible, so the editor below moves up again
        // after 4 s.
        if (notice != null && System.currentTimeMillis() - noticeAt < 4000) {
            UiFont.draw(notice, x, y + 12, 14, true, MenuTheme.ACC_TEXT);
            y += 12 + UiFont.lineHeight(14);
        }
        // The editor opens 24 px below the grid, only for the custom theme that is currently
        // applied.
        if (cur != null) y = editor(cur, x, y + 24, w);
        return y;
    }

    /**
     * Draws a dashed border of 9 px dashes with 6 px gaps, leaving 14 px free at each corner.
     * Math.min shortens the last dash so it stops at the inset; for example, w = 300 starts dashes
     * every 15 px from x + 14 and trims the one that would pass x + 286.
     */
    private void newCard(float x, float y, float w, float h) {
        boolean hov = Ui.over(x, y, w, h);
        float d = 9, g = 6;
        int c = hov ? MenuTheme.acc : MenuTheme.line;
        for (float i = x + 14; i < x + w - 14; i += d + g) {
            Gfx.rect(i, y, Math.min(d, x + w - 14 - i), 1.5f, 0, c);
            Gfx.rect(i, y + h - 1.5f, Math.min(d, x + w - 14 - i), 1.5f, 0, c);
        }
        for (float i = y + 14; i < y + h - 14; i += d + g) {
            Gfx.rect(x, i, 1.5f, Math.min(d, y + h - 14 - i), 0, c);
            Gfx.rect(x + w - 1.5f, i, 1.5f, Math.min(d, y + h - 14 - i), 0, c);
        }
        UiFont.center("+", x + w / 2, y + h / 2 - 34, 34, true, hov ? MenuTheme.ACC_TEXT : MenuTheme.muted);
        UiFont.center(T("Neues Theme", "New theme"), x + w / 2, y + h / 2 + 8, 16, true, MenuTheme.TEXT);
        UiFont.center(T("auf Basis des aktuellen", "based on the current one"),
                x + w / 2, y + h / 2 + 30, 13, false, MenuTheme.muted);
        Ui.press(x, y, w, h, 18);
        // CustomThemes.create returns null when no slot is free, and then only the notice appears;
        // otherwise the new theme is applied and its editor opens on the next frame.
        Ui.hit(x, y, w, h, () -> {
            CustomThemes.Spec s = CustomThemes.create();
            if (s == null) note(T("Schon 10 eigene Themes – erst eins löschen.",
                    "Already 10 custom themes – delete one first."));
            else Design.applyCustom(s);
        });
    }

    /**
     * The header buttons are right-aligned from the edge leftwards: Delete, then Copy code, then
     * Publish, each 10 px apart and as wide as its label plus 32.
     */
    private float editor(CustomThemes.Spec s, float x, float y, float w) {
        UiFont.draw(T("„", "“") + s.name + T("“ bearbeiten", "” – edit"), x, y, 20, true, MenuTheme.TEXT);
        String sharecode = T("Code kopieren", "Copy code"), del = T("Löschen", "Delete");
        String publish = T("In Galerie veröffentlichen", "Publish to gallery");
        float dw = UiFont.width(del, 14, true) + 32;
        float sw = UiFont.width(sharecode, 14, true) + 32;
        float pw = UiFont.width(publish, 14, true) + 32;
        Ui.button(del, x + w - dw, y - 8, dw, false, () -> {
            CustomThemes.remove(s);
            // After removal the menu switches to the built-in mood the theme was based on; s.base
            // is clamped to the MOODS range, so an out-of-range base picks the first or last mood
            // instead of throwing.
            Design.applyMood(Design.MOODS[Math.max(0, Math.min(Design.MOODS.length - 1, s.base))]);
            note(T("Theme gelöscht.", "Theme deleted."));
        });
        Ui.button(sharecode, x + w - dw - 10 - sw, y - 8, sw, true, () -> {
            // Puts the share code from CustomThemes.code(s) on the clipboard, then tells the user
            // where friends paste it.
            GuiScreen.func_146275_d(CustomThemes.code(s));
            note(T("Code kopiert – Freunde fügen ihn unter „Code einfügen“ ein.",
                    "Code copied – friends paste it via “Paste code”."));
        });
        Ui.button(publish, x + w - dw - 10 - sw - 10 - pw, y - 8, pw, false, () -> {
            ThemeShare.share(s);
            note(T("Wird veröffentlicht …", "Publishing …"));
        });
        y += 44;

        // The warning text comes in the menu's language. The box is sized for two 13 px lines, and
        // its button calls fixContrast on the same spec.
        String warn = CustomThemes.contrastWarning(s, Lang.english());
        if (warn != null) {
            float wh = 16 + UiFont.lineHeight(13) * 2 + 16;
            Gfx.rect(x, y, w, wh, 14, MenuTheme.alpha(0xFFE0362C, 40));
            Gfx.border(x, y, w, wh, 14, 1, 0xFFE0362C);
            UiFont.draw("⚠ " + warn, x + 16, y + 10, 13, false, MenuTheme.TEXT);
            String fix = T("Anpassen", "Fix it");
            float fw = UiFont.width(fix, 13, true) + 24;
            Ui.button(fix, x + w - fw - 16, y + wh / 2 - 13, fw, true, () -> {
                CustomThemes.fixContrast(s);
                note(T("Helligkeit angepasst.", "Brightness adjusted."));
            });
            y += wh + 10;
        }

        // Base chips.
        String[] bases = new String[Design.MOODS.length];
        // Base chips follow MOODS order, so the chip index written to s.base is the mood index
        // used elsewhere, for example on delete.
        for (int i = 0; i < bases.length; i++) bases[i] = T(Design.MOODS[i].name, Design.MOODS[i].nameEn);
        // Every editor setter writes one field and then calls s.changed(); new rows should keep
        // that pairing.
        y = chipRow(T("Grundlage", "Based on"), bases, s.base, v -> { s.base = v; s.changed(); }, x, y, w);
        // Colours: a hue bar per colour with a coloured knob; dragging sets the hue live.
        y = hueRow(T("Akzent", "Accent"), s.hue1, 0.72f, 0.58f, v -> { s.hue1 = v; s.changed(); }, "ch1", x, y, w);
        // The second accent and the background tint use their own saturation and lightness pairs,
        // so each hue bar previews the kind of colour it will set.
        y = hueRow(T("Zweiter Akzent", "Second accent"), s.hue2, 0.74f, 0.44f, v -> { s.hue2 = v; s.changed(); }, "ch2", x, y, w);
        y = hueRow(T("Hintergrund-Ton", "Background tint"), s.bgHue, 0.35f, 0.22f, v -> { s.bgHue = v; s.changed(); }, "chb", x, y, w);
        // Brightness: dark ↔ light, one knob.
        y = levelRow(T("Helligkeit", "Brightness"), s.dark, v -> { s.dark = v; s.changed(); }, x, y, w);
        // Feel: each dimension keeps "base" so only what you touched changes.
        y = pickRow(T("Ecken", "Corners"), new String[] { T("Grundlage", "Base"), T("Eckig", "Square"), T("Leicht", "Slight"), T("Rund", "Round"), T("Sehr rund", "Very round") }, s.round,
                v -> { s.round = v; s.changed(); }, "cround", x, y, w);
        // In every pick row index 0 is "Base", which keeps the value from the base mood; the other
        // indexes override it.
        y = pickRow(T("Bewegung", "Motion"), new String[] { T("Grundlage", "Base"), T("Aus", "Off"), T("Ruhig", "Calm"), T("Normal", "Normal"), T("Lebhaft", "Lively") }, s.motion,
                v -> { s.motion = v; s.changed(); }, "cmotion", x, y, w);
        y = pickRow(T("Effekte", "Effects"),
                new String[] { T("Grundlage", "Base"), T("Aus", "Off"), T("Dezent", "Subtle"), T("Kräftig", "Strong") }, s.fx,
                v -> { s.fx = v; s.changed(); }, "cfx", x, y, w);

        // Font of the theme.
        y = pickRow(T("Schrift", "Font"), new String[] { T("Grundlage", "Base"), "GeoFont", "Inter", "Poppins", "Montserrat", "Segoe" }, s.font,
                v -> { s.font = v; s.changed(); }, "cfont", x, y, w);
        // The background scene.
        String[] bgLabels = new String[CustomThemes.BG_NAMES.length + 1];
        // Index 0 means "Base", so background scene i from BG_NAMES is stored in s.bg as i + 1.
        bgLabels[0] = T("Grundlage", "Base");
        for (int i = 0; i < CustomThemes.BG_NAMES.length; i++) bgLabels[i + 1] = bgLabel(CustomThemes.BG_NAMES[i]);
        y = chipRow(T("Hintergrund", "Background"), bgLabels, s.bg,
                v -> { s.bg = v; s.changed(); }, x, y, w);
        return y;
    }

    /** Chip text for a background scene in the menu's language. */
    private static String bgLabel(String name) {
        // Maps the known scene names to labels; any other name is shown as it stands.
        switch (name) {
            case "stars": return T("Sterne", "Stars");
            case "embers": return T("Glut", "Embers");
            case "rain": return T("Regen", "Rain");
            case "snow": return T("Schnee", "Snow");
            case "steam": return T("Dampf", "Steam");
            case "sparkles": return T("Glitzer", "Sparkles");
            case "grid": return T("Gitter", "Grid");
            case "scan": return T("Scanlinien", "Scanlines");
            case "orbs": return T("Kugeln", "Orbs");
            case "fog": return T("Nebel", "Fog");
            case "bubbles": return T("Blasen", "Bubbles");
            case "fireflies": return T("Glühwürmchen", "Fireflies");
            case "petals": return T("Blütenblätter", "Petals");
            case "speed": return T("Tempo", "Speed");
            case "confetti": return T("Konfetti", "Confetti");
            case "none": return T("Keiner", "None");
            default: return name;
        }
    }

    /** A chip row that wraps: every option gets its full width, never truncated. */
    private float chipRow(String label, String[] labels, int sel, IntConsumer click,
                          float x, float y, float w) {
        // Wraps in two passes that must agree: the first counts rows to size the box, the second
        // draws at the same chip widths (13 px bold text + 26). The cx > x + pad condition keeps a
        // chip wider than the row on its own line instead of wrapping before it.
        float ch = 32, gap = 8, pad = 18;
        // Measure the wrap first so the box is sized to what it contains.
        float cx = x + pad, rows = 1;
        for (String s : labels) {
            float cw = UiFont.width(s, 13, true) + 26;
            if (cx + cw > x + w - pad && cx > x + pad) { cx = x + pad; rows++; }
            cx += cw + gap;
        }
        // 16 px top + label + 10 px + each row's 32 px chip and 8 px gap, minus the last gap, + 16
        // px bottom. Two rows give 16 + label + 10 + 72 + 16.
        float h = 16 + UiFont.lineHeight(15) + 10 + rows * (ch + gap) - gap + 16;
        Gfx.rect(x, y, w, h, 14, MenuTheme.bg1);
        Gfx.border(x, y, w, h, 14, 1, MenuTheme.line);
        UiFont.draw(label, x + pad, y + 16, 15, true, MenuTheme.TEXT);

        cx = x + pad;
        float cy = y + 16 + UiFont.lineHeight(15) + 10;
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            float cw = UiFont.width(labels[i], 13, true) + 26;
            if (cx + cw > x + w - pad && cx > x + pad) { cx = x + pad; cy += ch + gap; }
            // If sel is outside the labels' range, no chip is marked active.
            boolean act = i == sel, hov = Ui.over(cx, cy, cw, ch);
            if (act) Gfx.rect(cx, cy, cw, ch, 10, MenuTheme.acc, MenuTheme.acc2, 1);
            else {
                Gfx.rect(cx, cy, cw, ch, 10, hov ? MenuTheme.bg2 : MenuTheme.bg0);
                Gfx.border(cx, cy, cw, ch, 10, 1, hov ? MenuTheme.acc : MenuTheme.line);
            }
            UiFont.center(labels[i], cx + cw / 2, cy + (ch - UiFont.lineHeight(13)) / 2, 13, true,
                    act ? MenuTheme.ON_ACC : hov ? MenuTheme.TEXT : MenuTheme.DESC);
            Ui.press(cx, cy, cw, ch, 10);
            Ui.hit(cx, cy, cw, ch, () -> click.accept(idx));
            cx += cw + gap;
        }
        return y + h + 10;
    }

    /** A segmented pick row for a feel dimension. */
    private float pickRow(String label, String[] labels, int sel, IntConsumer click,
                          String key, float x, float y, float w) {
        // Clamps the selection so a stored value out of range still highlights a segment; sel = 7
        // with five labels marks the last one.
        boolean[] act = new boolean[labels.length];
        act[Math.max(0, Math.min(labels.length - 1, sel))] = true;
        return segRow(label, labels, act, false, click, key, x, y, w);
    }

    /** Colour row: a hue bar at the row's far right, a swatch for the value. */
    private float hueRow(String label, int hue, float sat, float lum, IntConsumer set,
                         String key, float x, float y, float w) {
        // The row is 58 px high. The track is at most 420 px or half the row wide and ends 40 px
        // before the 18 px right inset, leaving room for the swatch.
        float h = 58;
        // The track and swatch stand together on the right edge; the label gets the row.
        rowBox(label, null, x, y, w, h);
        float tw = Math.min(420, w * 0.5f);
        float tx = x + w - 18 - 40 - tw, ty = y + h / 2 - 5;
        int seg = 24;
        // The bar is 24 gradient slices of 15° each; the extra 0.6 px width overlaps neighbours so
        // no seams show between slices.
        for (int i = 0; i < seg; i++) {
            float a = i * 360f / seg, b = (i + 1) * 360f / seg;
            Gfx.rect(tx + tw * i / seg, ty, tw / seg + 0.6f, 10, 0,
                    CustomThemes.rgb(a, sat, lum), CustomThemes.rgb(b, sat, lum), 2);
        }
        // Knob: a white ring with the selected colour inside.
        float kx = tx + tw * hue / 359f;
        // The hue runs from 0 to 359, so hue / 359 puts 0 at the left end of the track and 359 at
        // the right end.
        Gfx.circle(kx, ty + 5, 10, 0xFFFFFFFF);
        Gfx.circle(kx, ty + 5, 7.5f, CustomThemes.rgb(hue, sat, lum));
        // Swatch showing the selected colour.
        Gfx.circle(x + w - 18 - 13, y + h / 2, 13, CustomThemes.rgb(hue, sat, lum));
        float ftw = tw; // effectively final copy
        // The drag area reaches 8 px past each end of the track. The formula reads p as a 0–1
        // position across that area, maps it back onto the track, clamps it and scales it to
        // 0–359. For example, tw = 400 and p = 0.5 give (208 - 8) / 400 = 0.5, which stores 180.
        Ui.Hit hh = Ui.hit(tx - 8, y + 8, tw + 16, h - 16, null);
        hh.drag = p -> set.accept(Math.round(Math.max(0, Math.min(1, (p * (ftw + 16) - 8) / ftw)) * 359));
        return y + h + 10;
    }

    /** Dark ↔ light as a gradient bar, so the direction is evident. */
    private float levelRow(String label, int value, IntConsumer set, float x, float y, float w) {
        // Same geometry as hueRow, but for a 0–100 value: the knob sits at value / 100 along a 6
        // px track, and the value is printed as a percentage at the right edge.
        float h = 58;
        rowBox(label, null, x, y, w, h);
        float tw = Math.min(420, w * 0.5f), tx = x + w - 18 - 40 - tw, ty = y + h / 2 - 3;
        Gfx.rect(tx, ty, tw, 6, 3, 0xFF050508, 0xFF3A3F4C, 2);
        float kx = tx + tw * value / 100f;
        Gfx.circle(kx, ty + 3, 9, MenuTheme.acc);
        Gfx.circle(kx, ty + 3, 3.5f, 0xFFFFFFFF);
        String val = value + " %";
        UiFont.draw(val, x + w - 18 - UiFont.width(val, 13, true, true), y + (h - UiFont.lineHeight(13)) / 2,
                13, true, MenuTheme.TEXT, true);
        float ftw = tw;
        Ui.Hit hh = Ui.hit(tx - 8, y + 8, tw + 16, h - 16, null);
        // Same mapping as the hue drag, scaled to 0–100; p = 0 gives the clamped 0 and p = 1 gives
        // 100.
        hh.drag = p -> set.accept(Math.round(Math.max(0, Math.min(1, (p * (ftw + 16) - 8) / ftw)) * 100));
        return y + h + 10;
    }

    /** One card in the style picker: a miniature of the menu it stands for. */
    private void moodCard(Design.Mood m, float x, float y, float w, float h, boolean active) {
        // Overload for built-in moods: not custom, and a click applies the mood.
        moodCard(m, x, y, w, h, active, false, () -> Design.applyMood(m));
    }

    private void moodCard(Design.Mood m, float x, float y, float w, float h, boolean active,
                          boolean custom, Runnable choose) {
        // The card may change Design.roundNow while drawing, so the live value is kept here and
        // restored in finally. full decides whether the card shows the mood's own look or only its
        // colours on the first mood's look.
        boolean hov = Ui.over(x, y, w, h);
        float hv = Ui.anim("dmh_" + m.name, hov ? 1 : 0, 17);
        float keep = Design.roundNow;
        boolean full = Design.redesign() || custom; // which half shows in the card
        // "Colours only" draws the card in the first mood's look; only the colours come from m.
        Design.Mood look = full ? m : Design.MOODS[0];
        // A start layout is fetched only in complete-design mode, even for custom cards; with
        // colours only, custom cards go through miniMenu with their own look.
        StartLayout lay = Design.redesign() ? StartLayouts.of(m) : null;
        Design.roundNow = look.round();
        // The card lifts into a shadow on hover.
        float lift = hv * 3;
        // The card rises up to 3 px on hover. finally moves y back, so the hit area below is
        // registered at the resting position and the card doesn't slide out from under the cursor.
        try {
            y -= lift;
            Gfx.shadow(x, y, w, h, 18, 24, 8, MenuTheme.alpha(0x000000, Math.round(60 + 60 * hv)));
            Gfx.rect(x, y, w, h, 18, MenuTheme.alpha(m.panel(), 255));
            Gfx.border(x, y, w, h, 18, active ? 2 : 1,
                    active ? m.acc() : MenuTheme.mix(m.line(), m.acc(), hv * 0.6f));

            // ---- miniature ----
            float px = x + 16, py = y + 16, pw = w - 32, ph = 96;
            if (lay != null) {
                // The theme's own start page, drawn at its designed roundness.
                Design.roundNow = 1f;
                lay.preview(m, px, py, pw, ph);
                Design.roundNow = look.round();
            } else {
                miniMenu(m, look, px, py, pw, ph);
            }

            // ---- legend ----
            float ty = py + ph + 12;
            // Name, badge and description use the mood's own text colours, not the live menu
            // theme, so each card previews its theme.
            UiFont.draw(T(m.name, m.nameEn), x + 18, ty, 18, true, m.text());
            if (active) {
                String b = T("Aktiv", "Active");
                float bw = UiFont.width(b, 11, true) + 16;
                float bx = x + 18 + UiFont.width(T(m.name, m.nameEn), 18, true) + 10;
                Gfx.rect(bx, ty + 2, bw, 20, 10, m.acc(), m.acc2(), 2);
                UiFont.center(b, bx + bw / 2, ty + 2 + (20 - UiFont.lineHeight(11)) / 2f,
                        11, true, Design.onAccent(m.acc(), m.acc2()));
            }
            drawWrapped(T(m.desc, m.descEn), x + 18, ty + UiFont.lineHeight(18) + 4,
                    w - 36, 13, m.textDesc, 2);

            // Footer: palette dots in colour mode, otherwise layout, font, corners and motion.
            float my = y + h - 12 - UiFont.lineHeight(12);
            // With colours only, the footer shows five palette dots 16 px apart after the label;
            // otherwise a single line is fitted to the card width.
            if (!full) {
                String meta = T("Nur Farben", "Colours only");
                UiFont.draw(meta, x + 18, my, 12, true, m.muted());
                float dx = x + 18 + UiFont.width(meta, 12, true) + 14, dcy = my + UiFont.lineHeight(12) / 2f;
                int[] cs = { m.acc(), m.acc2(), m.bg2(), m.line(), m.text() };
                for (int i = 0; i < cs.length; i++) Gfx.circle(dx + i * 16, dcy, 5.5f, cs[i]);
            } else {
                String kind = lay != null ? T("Eigenes Layout", "Own layout")
                        : (m == Design.MOODS[0] ? T("Original", "Original") : T("Standard-Layout", "Standard layout"));
                // The first mood counts as "Original" when it has no own layout; roundWord and
                // motionWord turn the mood's numbers into words.
                String meta = kind + " · " + m.font + " · " + roundWord(m.round()) + " · " + motionWord(m.motion);
                UiFont.drawFit(meta, x + 18, my, 12, true, m.muted(), w - 36);
            }
        } finally {
            y += lift;
            Design.roundNow = keep; // every exit restores the live value
        }

        // Registered after drawing, at the unlifted y restored in finally.
        Ui.Hit hit = Ui.hit(x, y, w, h, choose);
        hit.tooltip = T(m.desc, m.descEn);
    }

    /**
     * A scaled-down menu in the theme's own colours: icon, title lines, toggle,
     * slider and segmented strip, so the card shows the look rather than describing it.
     */
    private static void miniMenu(Design.Mood m, Design.Mood look, float px, float py, float pw, float ph) {
        // Everything is placed relative to px and py and fits the 96 px height moodCard passes:
        // the segmented strip ends at py + 86.
        Gfx.rect(px, py, pw, ph, 12, m.bg0());
        // Accent strip along the top edge.
        Gfx.rect(px + 12, py, pw - 24, 2, 1, m.acc(), m.acc2(), 2);

        // Icon swatch.
        Gfx.rect(px + 12, py + 14, 26, 26, 9, m.acc(), m.acc2(), 1);
        // The icon colour comes from Design.onAccent for the two accent colours, so it stays
        // readable on the gradient swatch.
        Ui.icon(m.icon, px + 17, py + 19, 16, Design.onAccent(m.acc(), m.acc2()));
        // Title + muted caption bar stand in for the two text lines.
        Gfx.rect(px + 48, py + 18, pw * 0.32f, 7, 3.5f, m.text());
        Gfx.rect(px + 48, py + 31, pw * 0.22f, 5, 2.5f, m.muted());
        // Toggle, on.
        float tx = px + pw - 12 - 40;
        Gfx.rect(tx, py + 16, 40, 22, 11, m.acc(), m.acc2(), 1);
        Gfx.circle(tx + 40 - 11, py + 27, 8, 0xFFFFFFFF);
        // Slider: track + accent fill + knob.
        float sy = py + 58, sw = pw - 24;
        Gfx.rect(px + 12, sy, sw, 6, 3, m.bg2());
        Gfx.rect(px + 12, sy, sw * 0.62f, 6, 3, m.acc(), m.acc2(), 2);
        Gfx.circle(px + 12 + sw * 0.62f, sy + 3, 7, 0xFFFFFFFF);
        // Segmented strip: raised units, the first one selected.
        for (int i = 0; i < 3; i++) {
            // Three units share the slider width minus two 8 px gaps; the first is tinted 35 %
            // toward the accent to look selected.
            float kw = (sw - 16) / 3;
            Gfx.rect(px + 12 + i * (kw + 8), py + 74, kw, 12, 5,
                    i == 0 ? MenuTheme.mix(m.bg1(), m.acc(), 0.35f) : m.bg1());
        }
        // Soft glow behind the toggle for strongly glowing looks.
        if (Design.glow() > 0f && look.glow > 0.9f)
            Gfx.radial(tx + 20, py + 27, 34, MenuTheme.alpha(m.acc(), Math.round(40f * Math.min(1.5f, look.glow))));
    }

    /**
     * Buckets roundness into five words: 0.7 falls in [0.5, 0.9) and reads "slightly round", 1.0
     * reads "round", and anything at or below 0.05 reads "square".
     */
    private static String roundWord(float r) {
        String[] de = { "eckig", "kantig", "leicht rund", "rund", "sehr rund" };
        String[] en = { "square", "sharp", "slightly round", "round", "very round" };
        int i = r <= 0.05f ? 0 : r < 0.5f ? 1 : r < 0.9f ? 2 : r < 1.4f ? 3 : 4;
        return Lang.english() ? en[i] : de[i];
    }

    /**
     * Motion at or below 0 reads "no motion", below 0.8 "calm", below 1.2 "smooth", otherwise
     * "lively"; 1.0 therefore reads "smooth".
     */
    private static String motionWord(float m) {
        if (m <= 0f) return T("ohne Animation", "no motion");
        return m < 0.8f ? T("ruhig", "calm") : m < 1.2f ? T("weich", "smooth") : T("lebhaft", "lively");
    }

    // ---------- tuning ----------

    private float tuning(float x, float y, float w) {
        // Passes null for the reset label and action, so head draws no button.
        y = head(T("Feinschliff", "Fine-tuning"), T("Alles einzeln einstellen", "Adjust everything individually"),
                T("„Theme“ heißt: kommt vom gewählten Theme. Alles andere überschreibt es nur an dieser Stelle.",
                "“Theme” means: taken from the chosen theme. Anything else overrides just that property."),
                x, y, w, null, null);

        // Two columns when the menu is wide enough, one column otherwise.
        float colW = w >= 1500 ? (w - 24) / 2 : w;
        // Two columns only from 1500 px; in one column rx equals x and column 2 continues 22 px
        // below column 1.
        float lx = x, ly = y, rx = colW < w ? x + colW + 24 : x;

        // ---- column 1: theme adjustments ----
        ly = group(T("Theme anpassen", "Adjust theme"), lx, ly, colW);
        ly = colorRow(lx, ly, colW);
        // In every modeRow the segments are drawn with the gradient flag whenever the selected
        // index isn't the first, which for these rows is "Theme".
        ly = modeRow(T("Ecken", "Corners"), ClientModule.DESIGN_ROUND,
                new String[] { T("Theme", "Theme"), T("Eckig", "Square"), T("Leicht", "Slight"), T("Rund", "Round"), T("Sehr rund", "Very round") }, lx, ly, colW);
        ly = modeRow(T("Bewegung", "Motion"), ClientModule.DESIGN_MOTION,
                new String[] { T("Theme", "Theme"), T("Aus", "Off"), T("Ruhig", "Calm"), T("Normal", "Normal"), T("Lebhaft", "Lively") }, lx, ly, colW);
        ly = modeRow(T("Effekte", "Effects"), ClientModule.DESIGN_FX,
                new String[] { T("Theme", "Theme"), T("Aus", "Off"), T("Dezent", "Subtle"), T("Kräftig", "Strong") }, lx, ly, colW);
        ly = modeRow(T("Schrift", "Font"), ClientModule.FONT_FACE,
                new String[] { T("Theme", "Theme"), "GeoFont", "Inter", "Poppins", "Montserrat", "Segoe" }, lx, ly, colW);

        // ---- column 2: layout adjustments (below column 1 when there is only one) ----
        float ry = colW < w ? y : ly + 22;
        // ry starts at y in two-column mode, so both groups begin on the same line.
        ry = group(T("Aufbau anpassen", "Adjust layout"), rx, ry, colW);
        ry = modeRow(T("Navigation", "Navigation"), ClientModule.MENU_NAV,
                new String[] { T("Oben", "Top"), T("Links", "Left") }, rx, ry, colW);
        ry = sizeRow(rx, ry, colW);
        ry = toggleRow(T("Module mit allen Reitern öffnen", "Open modules on every tab"),
                T("Sonst öffnet ein Modul mit dem ersten Reiter", "Otherwise a module opens on its first tab"),
                ClientModule.MENU_EXPERT, rx, ry, colW);
        ry = toggleRow(T("Hinweise beim Überfahren", "Hints on hover"),
                T("Beschreibungen als Tooltip", "Descriptions as tooltips"), ClientModule.TOOLTIPS, rx, ry, colW);
        // The wallpaper source: photo or blocks.
        ry = modeRow(T("Hintergrund-Stil", "Background style"), ClientModule.MENU_BG_STYLE,
                new String[] { T("Foto", "Photo"), T("Blöcke", "Blocks") }, rx, ry, colW);
        ry = toggleRow(T("Animierter Hintergrund", "Animated background"),
                T("Wenn das Theme Effekte zeigt", "When the theme shows effects"), ClientModule.MENU_BG_ANIM, rx, ry, colW);
        // Opens a TitleBackgroundScreen built with mc.field_71462_r; the fixed 50 px step below
        // assumes the button's height.
        Ui.button(T("Hauptmenü-Hintergrund …", "Title screen background …"), rx, ry, 0, false, () -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new TitleBackgroundScreen(mc.field_71462_r));
        }); ry += 50;
        ry = modeRow(T("Sternbild", "Constellation"), ClientModule.CONSTELLATION,
                new String[] { "Auto", T("An", "On"), T("Aus", "Off") }, rx, ry, colW);
        // Extra space before the HUD group so it reads as a separate block.
        ry += 12;
        // The in-game HUD: style and readability.
        ry = group(T("HUD im Spiel", "In-game HUD"), rx, ry, colW);
        ry = modeRow(T("HUD-Stil", "HUD style"), ClientModule.HUD_STYLE,
                new String[] { "Vanilla", T("Modern", "Modern"), T("Minimal", "Minimal") }, rx, ry, colW);
        ry = toggleRow(T("Gut lesbar", "Easy to read"),
                T("Deckendere Kästen und Textschatten", "More opaque boxes and text shadow"),
                ClientModule.HUD_READABLE, rx, ry, colW);
        ry += 8;
        // Opens the HUD editor the same way, with field_71462_r passed to its constructor.
        Ui.button(T("HUD-Editor öffnen", "Open HUD editor"), rx, ry, 0, true,
                () -> Minecraft.func_71410_x().func_147108_a(
                        new HudEditorScreen(Minecraft.func_71410_x().field_71462_r)));
        ry += 50;
        Ui.button(T("Alle Design-Einstellungen …", "All design settings …"), rx, ry, 0, false, () -> {
            // If no module with the id "client" exists, the click does nothing.
            Module cm = ModuleManager.byId("client");
            if (cm != null) menu.openPanel(cm);
        });
        ry += 40;

        // Returns the lower of the two column bottoms, so draw's height covers both columns.
        return Math.max(ly, ry);
    }

    /**
     * A group heading is just an eyebrow with 24 px below it before the first row.
     */
    private float group(String title, float x, float y, float w) {
        Ui.eyebrow(title, x, y, MenuTheme.muted);
        return y + 24;
    }

    /** A plain row box: label left, optional caption below, value right. */
    private float rowBox(String label, String sub, float x, float y, float w, float h) {
        // Without a caption the label is centred vertically; with one, the label sits just above
        // the middle and the caption just below. The caption is fitted to w - 108 so it stays
        // clear of the control on the right.
        Gfx.rect(x, y, w, h, 14, MenuTheme.bg1);
        Gfx.border(x, y, w, h, 14, 1, MenuTheme.line);
        float ty = sub == null ? y + (h - UiFont.lineHeight(15)) / 2
                : y + h / 2 - UiFont.lineHeight(15) + 1;
        UiFont.draw(label, x + 18, ty, 15, true, MenuTheme.TEXT);
        if (sub != null)
            UiFont.drawFit(sub, x + 18, y + h / 2 + 3, 12, false, MenuTheme.muted, w - 18 - 90);
        // Callers draw their own control over this box and compute their own return value.
        return y + h + 10;
    }

    /** A mode row: segmented control, flush right. */
    private float modeRow(String label, ModeSetting s, String[] labels, float x, float y, float w) {
        // Clamps the highlight to the label count. The click sets options[i] by segment index, so
        // labels must follow the setting's option order.
        boolean[] act = new boolean[labels.length];
        act[Math.min(labels.length - 1, s.index())] = true;
        return segRow(label, labels, act, s.index() != 0, i -> s.set(s.options[i]), "dseg" + s.id, x, y, w);
    }

    /** Segmented row whose strip moves into a second line when it cannot
     *  fit next to its label. */
    private float segRow(String label, String[] labels, boolean[] act, boolean gradient,
                         IntConsumer click, String key, float x, float y, float w) {
        // The label needs its bold width plus 18 px left inset and 24 px spacing; segFit then
        // looks for the largest font size that fits the rest minus a 14 px right inset.
        float labelW = UiFont.width(label, 15, true) + 18 + 24;
        float fs = segFit(labels, w - labelW - 14);

        // At 13 px or more, the strip stays on one 58 px row, right-aligned and centred
        // vertically.
        if (fs >= 13) {
            // Strip fits: keep the one-line row with value-style alignment.
            float h = 58, segW = segWidth(labels, fs);
            rowBox(label, null, x, y, w, h);
            Ui.segmented(labels, act, x + w - 14 - segW,
                    y + (h - Ui.segmentedHeight(fs)) / 2, 0, fs, gradient, click, key);
            return y + h + 10;
        }
        // Label on top, the strip spans the full width below, its labels shrunk to fit.
        fs = Math.max(12, segFit(labels, w - 28));
        // Font sizes below 12 are not used here, even if the strip then overflows the row; h
        // stacks the label, 10 px, the strip and 14 px.
        float sh = Ui.segmentedHeight(fs);
        float h = 16 + UiFont.lineHeight(15) + 10 + sh + 14;
        Gfx.rect(x, y, w, h, 14, MenuTheme.bg1);
        Gfx.border(x, y, w, h, 14, 1, MenuTheme.line);
        UiFont.draw(label, x + 18, y + 16, 15, true, MenuTheme.TEXT);
        Ui.segmented(labels, act, x + 14, y + 16 + UiFont.lineHeight(15) + 10, w - 28, fs,
                gradient, click, key);
        return y + h + 10;
    }

    /** Font size at which the whole strip fits maxW (floor 11). */
    private static float segFit(String[] labels, float maxW) {
        // Tries sizes from 15 down in 0.5 steps and returns the first that fits, stopping at 11.5;
        // if none fits, it returns 11.
        for (float fs = 15; fs > 11; fs -= 0.5f)
            if (segWidth(labels, fs) <= maxW) return fs;
        return 11;
    }

    private static float segWidth(String[] labels, float fs) {
        // Strip width is 8 px plus each label's width and 32 px padding; segFit and segRow both
        // depend on this estimate matching Ui.segmented.
        float w = 8;
        for (String s : labels) w += UiFont.width(s, fs, false) + 32;
        return w;
    }

    /** Colour row: the theme's own accent or any preset colour. */
    private float colorRow(float x, float y, float w) {
        // n swatches sit 36 px apart and are right-aligned: sx is chosen so the last 28 px swatch
        // ends 14 px from the right edge, since sx + (n - 1) * 36 + 28 = x + w - 14.
        float h = 58;
        rowBox(T("Farbe", "Colour"), null, x, y, w, h);
        List<MenuTheme> all = MenuTheme.all();
        String cur = ClientModule.MENU_THEME.get();
        int n = all.size() + 1;
        // Decide the count, THEN right-align the whole group inside the inset.
        float sx = x + w - 14 - n * 36 + 8, cyy = y + h / 2;
        for (int i = 0; i < n; i++) {
            // Index 0 is the "from the theme" mode: it wears the current theme's
            // own accent and carries a T, so it cannot be mistaken for a preset.
            String name = i == 0 ? "Vom Theme" : all.get(i - 1).name;
            // Swatch 0 stores the literal "Vom Theme" and is active when MENU_THEME holds that
            // string; its colours follow the current mood, not a preset.
            int c1 = i == 0 ? Design.mood().acc() : all.get(i - 1).acc();
            int c2 = i == 0 ? Design.mood().acc2() : all.get(i - 1).acc2();
            float px = sx + i * 36, c = px + 14;
            boolean act = name.equals(cur), hov = Ui.over(px, cyy - 14, 28, 28);
            // Hover scales a swatch by up to 12 %; the active swatch gets a 16 px ring in the text
            // colour behind it.
            float s = 1 + 0.12f * Ui.anim("dsw" + i, hov ? 1 : 0, 17);
            if (act) Gfx.circle(c, cyy, 16 * s, MenuTheme.TEXT);
            float r = 13 * s;
            Gfx.rect(c - r, cyy - r, r * 2, r * 2, r, c1, c2, 3);
            if (i == 0) UiFont.center("T", c, cyy - UiFont.lineHeight(12) / 2, 12, true, Design.onAccent(c1, c2));
            Ui.Hit hh = Ui.hit(px, cyy - 14, 28, 28, () -> ClientModule.MENU_THEME.set(name));
            hh.tooltip = i == 0 ? T("Farbe vom Theme", "Colour from the theme") : name;
        }
        // Divider between the theme swatch and the presets.
        Gfx.rect(sx + 32, cyy - 10, 1, 20, 0, MenuTheme.line);
        // The divider sits in the gap between swatch 0 and the first preset.
        return y + h + 10;
    }

    // Menu size steps in percent.
    private static final int[] SIZES = { 80, 90, 100, 115, 130 };

    /**
     * The stored size is rounded before comparing, so a value that isn't one of the steps, such as
     * 95, leaves no segment active.
     */
    private float sizeRow(float x, float y, float w) {
        String[] labels = new String[SIZES.length];
        boolean[] act = new boolean[SIZES.length];
        long cur = Math.round(ClientModule.SIZE.value());
        for (int i = 0; i < SIZES.length; i++) { labels[i] = SIZES[i] + " %"; act[i] = cur == SIZES[i]; }
        return segRow(T("Menügröße", "Menu size"), labels, act, false,
                i -> ClientModule.SIZE.set(SIZES[i]), "dsize", x, y, w);
    }

    /**
     * The whole row flips the setting through s::toggle; Ui.toggle only draws the switch, 14 px
     * from the right edge.
     */
    private float toggleRow(String label, String sub, BoolSetting s, float x, float y, float w) {
        float h = 58;
        rowBox(label, sub, x, y, w, h);
        Ui.toggle("dtg" + s.id, x + w - 14 - 46, y + (h - 26) / 2, s.on(), true, 0);
        Ui.hit(x, y, w, h, s::toggle);
        return y + h + 10;
    }

    // ---------- helpers ----------

    /** Word-wrapped text, truncated after maxLines. Returns the next free y. */
    static float drawWrapped(String s, float x, float y, float w, float size, int color,
                             int maxLines) {
        String[] words = s.split(" ");
        StringBuilder line = new StringBuilder();
        int lines = 0;
        for (int i = 0; i < words.length; i++) {
            String test = line.length() == 0 ? words[i] : line + " " + words[i];
            if (UiFont.width(test, size, false) > w && line.length() > 0) {
                lines++;
                if (lines >= maxLines) {
                    // Last allowed line: put the rest on it, ellipsized.
                    StringBuilder rest = new StringBuilder(line);
                    for (int k = i; k < words.length; k++) rest.append(' ').append(words[k]);
                    UiFont.draw(UiFont.ellipsize(rest.toString(), size, false, w), x, y, size, false, color);
                    return y + UiFont.lineHeight(size);
                }
                UiFont.draw(line.toString(), x, y, size, false, color);
                y += UiFont.lineHeight(size) + 2;
                line = new StringBuilder(words[i]);
            } else line = new StringBuilder(test);
        }
        if (line.length() > 0) {
            UiFont.draw(line.toString(), x, y, size, false, color);
            y += UiFont.lineHeight(size);
        }
        return y;
    }
}
