/*
 * Draws one module's settings panel each frame and turns clicks and keys into setting changes.
 * draw lays out a fixed header from head, then a body that content fills inside a clip rectangle
 * shifted by the eased scroll offset, then a footer with two buttons. content hands each setting
 * to setting, which picks a widget by the setting's runtime class. Every drawing method takes a y
 * position and returns the y just below what it drew, so callers stack widgets by chaining the
 * results. Click callbacks change settings and then call MenuModel.touch. The capturing and focus
 * fields mark which key setting or text field receives input in mouse and key.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.KeyMapScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BlacklistSetting;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * <p>Slide-in settings panel. The header is fixed; the body scrolls under a
 * clip rect.</p>
 */
final class SettingsPanel {
    /**
     * Panel width in pixels. Header and body are inset 24 on each side, so the content column is W
     * - 48 = 312 wide.
     */
    static final float W = 360f;

    private final ModMenu menu;
    /**
     * The module on show. Null means the panel is closed, which is what isOpen reports.
     */
    Module module;
    KeySetting capturing;   // key setting waiting for a capture (keyboard and mouse)
    TextSetting focus;      // text field that captures typing

    /**
     * scrollTarget is where the wheel asks the body to be, and scroll eases toward it. contentH
     * and viewH are measured during draw and used by scroll to clamp, so the clamp always uses the
     * previous frame's layout.
     */
    private float scroll, scrollTarget, contentH, viewH;

    SettingsPanel(ModMenu menu) { this.menu = menu; }

    private static String L(String english) { return Lang.t(english); }

    boolean isOpen() { return module != null; }

    void open(Module m) {
        // Reopening the same module keeps its scroll position. Switching to another module starts
        // at the top.
        if (module != m) { scrollTarget = 0f; scroll = 0f; }
        module = m;
        capturing = null;
        focus = null;
        MenuModel.touch(m);
    }

    void close() { module = null; capturing = null; focus = null; }

    /**
     * Each wheel unit moves the target 0.45 pixels the opposite way. A wheel of +120 lowers the
     * target by 54. The result is clamped to [0, contentH - viewH], which is just 0 when the
     * content fits.
     */
    void scroll(int wheel) {
        float max = Math.max(0, contentH - viewH);
        scrollTarget = Math.max(0, Math.min(max, scrollTarget - wheel * 0.45f));
    }

    /**
     * slide runs from 0 to 1. It scales the global alpha and pushes x right by up to 16 pixels; at
     * 0.5 that is half alpha and an 8-pixel offset.
     */
    void draw(float x, float y, float h, float slide) {
        Module m = module;
        if (m == null) return;
        float oldAlpha = Gfx.alpha;
        Gfx.alpha = oldAlpha * slide;
        x += (1f - slide) * 16f;
        // The finally block restores the global alpha even if a widget throws, so other drawing is
        // not left faded.
        try {
            Gfx.rect(x, y, W, h, 0, MenuTheme.bg0);
            Gfx.rect(x, y, 1, h, 0, MenuTheme.line);

            float cy = head(m, x, y);
            Gfx.rect(x, cy, W, 1, 0, MenuTheme.line);

            // scrollable body
            float footH = 72f;
            // The body runs from just under the header divider to 72 pixels above the panel
            // bottom, which is kept for the footer.
            float top = cy + 1, bottom = y + h - footH;
            viewH = bottom - top;
            // Moves 35% of the remaining distance per frame. From 0 toward 100 that gives 35, then
            // 57.75, then about 72.5.
            scroll += (scrollTarget - scroll) * Math.min(1f, 0.35f);
            Gfx.pushClip(x, top, W, viewH);
            // Hits are limited to the visible body so that widgets scrolled out of view cannot
            // catch clicks. The limit is cleared before the footer so the footer buttons still
            // register.
            Ui.hitClip(x, top, W, viewH);
            float yy = top + 24f - scroll;
            float start = yy;
            yy = content(m, x + 24, yy, W - 48);
            // Measured content height plus a 24-pixel bottom margin. It feeds the scroll clamp in
            // the next frame.
            contentH = (yy - start) + 24f;
            Ui.clearHitClip();
            Gfx.popClip();
            // If the content has shrunk, for example because a setting was hidden, this pulls the
            // target back into range so the body eases up.
            if (scrollTarget > contentH - viewH) scrollTarget = Math.max(0, contentH - viewH);

            // footer: Done + Reset side by side
            Gfx.rect(x, bottom, W, 1, 0, MenuTheme.line);
            // The Reset button is at least 128 wide, or wider if its label needs it. Done takes
            // what remains of the content column.
            float resetW = Math.max(128f, UiFont.width(L("Zurücksetzen"), 14, true) + 24f);
            float bw = (W - 48f) - resetW;
            Ui.button(L("Fertig"), x + 24, bottom + 16, bw, true, menu::closePanel);
            // Reset sets every HUD element's scale to its default and calls
            // MenuModel.resetVisibility. The module's other settings are not changed here.
            Ui.button(L("Zurücksetzen"), x + 24 + bw + 10, bottom + 16, resetW, false, () -> {
                for (HudElement he : m.hudElements()) he.scaleSetting.set(he.scaleSetting.getDefault());
                MenuModel.resetVisibility(m);
                MenuModel.touch(m);
            });
        } finally {
            Gfx.alpha = oldAlpha;
        }
    }

    // ---------------- header ----------------

    /** Fixed header: icon, close button, path, title, description, master toggle. Returns the section bottom. */
    private float head(Module m, float x, float y) {
        // px and w describe the inset column that every header row uses.
        float px = x + 24, w = W - 48;
        float yy = y + 24;

        // module icon
        boolean on = m.isEnabled();
        // An enabled module's icon tile is filled with the accent gradient. A disabled one gets
        // the plain background and a border.
        if (on) Gfx.rect(px, yy, 56, 56, 12, MenuTheme.acc, MenuTheme.acc2, 1);
        else { Gfx.rect(px, yy, 56, 56, 12, MenuTheme.bg1); Gfx.border(px, yy, 56, 56, 12, 1, MenuTheme.line); }
        Ui.icon(MenuModel.group(m).icon, px + 15, yy + 15, 26, on ? MenuTheme.ON_ACC : 0xFFFFFFFF);

        // close keycap top-right
        String cl = L("Schließen") + " · Esc";
        // The close keycap is the label width plus 12 pixels of padding on each side, and it is
        // anchored to the right edge of the column.
        float cw = UiFont.width(cl, 13, false) + 24f;
        boolean hov = Ui.over(px + w - cw, yy, cw, 32);
        Gfx.rect(px + w - cw, yy, cw, 32, 12, MenuTheme.bg0);
        Gfx.border(px + w - cw, yy, cw, 32, 12, 1, hov ? MenuTheme.acc : MenuTheme.line);
        UiFont.draw(cl, px + w - cw + 12, yy + (32 - UiFont.lineHeight(13)) / 2, 13, false,
                hov ? MenuTheme.TEXT : MenuTheme.muted);
        Ui.hit(px + w - cw, yy, cw, 32, menu::closePanel);

        // Skips the 56-pixel icon row plus a 16-pixel gap.
        yy += 72;
        String path = ModuleCatalog.current().path(m);
        // Trims the path one character at a time until path plus ellipsis fits the width, and
        // stops at one character. The equality check below adds the ellipsis only when trimming
        // happened.
        while (path.length() > 1 && Ui.eyebrowWidth(path + "…") > w) {
            path = path.substring(0, path.length() - 1);
        }
        Ui.eyebrow(path.equals(ModuleCatalog.current().path(m)) ? path : path + "…", px, yy, MenuTheme.ACC_TEXT);
        yy += 20;
        for (String l : UiFont.wrap(L(m.name), 26, true, w)) {
            UiFont.draw(l, px, yy, 26, true, MenuTheme.TEXT);
            yy += UiFont.lineHeight(26);
        }
        yy += 4;
        for (String l : UiFont.wrap(L(m.description), 15, false, w)) {
            UiFont.draw(l, px, yy, 15, false, MenuTheme.DESC);
            // Description lines use a fixed step of 21.75 rather than UiFont.lineHeight.
            yy += 21.75f;
        }
        yy += 16;

        // master toggle
        float sh = 54;
        boolean tg = m.isToggleable();
        // t eases between 0 and 1 under a per-module key, so each module's toggle animates on its
        // own.
        float t = Ui.anim("pstat" + m.id, on ? 1 : 0, 15);
        Gfx.rect(px, yy, w, sh, 16, MenuTheme.bg1);
        Gfx.border(px, yy, w, sh, 16, 1, MenuTheme.line);
        // The accent overlay is skipped while nearly invisible. Its alpha follows t, so the strip
        // fades in and out with the toggle.
        if (t > 0.01f) {
            float old = Gfx.alpha;
            Gfx.alpha = old * t;
            Gfx.rect(px, yy, w, sh, 16, MenuTheme.acc, MenuTheme.acc2, 1);
            Gfx.alpha = old;
        }
        // A module that cannot be toggled shows the always-on text. Its toggle is drawn disabled,
        // and no hit area is added below.
        String st = !tg ? L("Immer aktiv") : (on ? L("Modul ist aktiv") : L("Modul ist aus"));
        UiFont.draw(st, px + 16, yy + (sh - UiFont.lineHeight(15)) / 2, 15, true,
                MenuTheme.mix(MenuTheme.TEXT, MenuTheme.ON_ACC, t));
        Ui.toggle("ptog" + m.id, px + w - 16 - 46, yy + 14, on, tg, on ? MenuTheme.alpha(0xFFFFFF, 77) : 0);
        if (tg) Ui.hit(px, yy, w, sh, () -> { m.toggle(); MenuModel.touch(m); });
        // Returns the y below the toggle strip plus a 24-pixel gap. draw places its divider there.
        return yy + sh + 24;
    }

    // ---------------- content ----------------

    private float content(Module m, float x, float y, float w) {
        // The keybind is drawn first. The loop further down skips it by identity.
        KeySetting key = m.keybind();
        if (key != null) {
            Ui.eyebrow(L("Tastenbelegung"), x, y, MenuTheme.muted);
            y += 22;
            y = keycap(key, m, x, y, w) + 24;
        }

        // HUD visibility + scale — only for modules with an on-screen element
        if (MenuModel.hasHud(m)) {
            float w0 = w;
            Ui.eyebrow(L("Sichtbar in"), x, y, MenuTheme.muted);
            y += 22;
            // The flags 1, 2 and 4 pair by index with the three labels. The callback maps a
            // clicked index back to its bit.
            int[] bits = { 1, 2, 4 };
            boolean[] act = new boolean[3];
            for (int i = 0; i < 3; i++) act[i] = MenuModel.visibleIn(m, bits[i]);
            y = visibility(new String[] { L("Lobby"), L("Im Spiel"), L("Zuschauer") }, act, x, y, w0, index -> {
                MenuModel.toggleVisible(m, bits[index]);
                MenuModel.touch(m);
            }, "vis" + m.id) + 24;

            // scale is one slider across all of the module's HUD windows
            SliderSetting sc = m.hudElements().get(0).scaleSetting;
            Ui.eyebrow(L("Skalierung"), x, y + 6, MenuTheme.muted);
            // The value is rounded for display; 87.6 shows as "88 %".
            String val = Math.round(sc.value()) + " %";
            UiFont.draw(val, x + w0 - UiFont.width(val, 20, true, true), y, 20, true, MenuTheme.TEXT, true);
            y += 32;
            // The drag fraction f maps linearly onto the range. With min 50, max 200 and f 0.5,
            // every element gets 125.
            y = slider("scale" + m.id, (float) sc.fraction(), x, y, w0, f -> {
                for (HudElement he : m.hudElements())
                    he.scaleSetting.setClamped(sc.min + (sc.max - sc.min) * f);
                MenuModel.touch(m);
            }) + 24;
        }

        for (Setting<?> s : m.settings()) {
            // Skips hidden settings, the keybind and any HUD scale, since the last two were
            // already drawn above. Sub-settings are indented 12 pixels.
            if (!s.isVisible() || s == key || isScale(m, s)) continue;
            float ix = s.isSub() ? x + 12 : x;
            float iw = s.isSub() ? w - 12 : w;
            y = setting(m, s, ix, y, iw) + 20;
        }
        return y;
    }

    /**
     * Per-target visibility toggles. Targets wrap instead of being cut off.
     */
    private float visibility(String[] labels, boolean[] active, float x, float y, float w,
                             IntConsumer action, String key) {
        // Packs labels greedily into rows. A row starts at 8, and each label costs its width plus
        // 32. The do-while puts at least one label in every row, even one that overflows. With w
        // 312 and labels 80, 90 and 100 wide: 8+112=120, then 120+122=242 fits, but 242+132=374
        // does not, so the rows hold two labels and then one.
        int start = 0;
        while (start < labels.length) {
            float width = 8;
            int end = start;
            do {
                width += UiFont.width(labels[end], 14, false) + 32f;
                end++;
            } while (end < labels.length && width + UiFont.width(labels[end], 14, false) + 32f <= w);
            // The row's start is copied into a final local so the lambda can turn a row index into
            // an index across all labels.
            int first = start;
            Ui.segmented(Arrays.copyOfRange(labels, start, end), Arrays.copyOfRange(active, start, end),
                    x, y, w, 14, true, index -> action.accept(first + index), key + start);
            y += Ui.segmentedHeight(14) + 6;
            start = end;
        }
        // Removes the 6-pixel gap added after the last row.
        return y - 6;
    }

    private static boolean isScale(Module m, Setting<?> s) {
        // Compares by identity with each HUD element's scale setting.
        for (HudElement h : m.hudElements()) if (h.scaleSetting == s) return true;
        return false;
    }

    /**
     * Keycap with a hint or conflict note beside it.
     */
    float keycap(KeySetting key, Module m, float x, float y, float w) { return keycap(key, m, x, y, w, true); }

    float keycap(KeySetting key, Module m, float x, float y, float w, boolean hint) {
        boolean cap = capturing == key;
        Module other = conflict(m, key);
        // While capturing, the label is a prompt. An unbound key (code 0) shows the "none" text;
        // otherwise the key's name is shown.
        String label = cap ? L(key.supportsMouse() ? "Taste oder Maus …" : "Taste drücken …") : (key.key() == 0 ? L("Keine") : key.keyName());
        float kw = Math.max(64, UiFont.width(label, 15, true) + 28);
        float kh = 38;
        // A wrapped conflict note can be taller than 38, so the keycap grows to lines × line
        // height + 12. The width is kept at least 1 so wrapping never gets a zero or negative
        // width.
        if (other != null) {
            String conflict = L("Konflikt mit") + " " + other.name;
            kh = Math.max(kh, UiFont.wrap(conflict, 13, true,
                    Math.max(1f, w - kw - 14f)).size() * UiFont.lineHeight(13) + 12f);
        }
        // Without a hint or a conflict, the keycap is right-aligned within w.
        if (!hint && other == null) x += Math.max(0f, w - kw);
        boolean hov = Ui.over(x, y, kw, kh + 3);
        // A line-colored rect 3 pixels taller is drawn underneath, showing as a lip along the
        // bottom edge.
        Gfx.rect(x, y, kw, kh + 3, 12, MenuTheme.line);
        Gfx.rect(x, y, kw, kh, 12, cap ? MenuTheme.bg2 : MenuTheme.bg1);
        Gfx.border(x, y, kw, kh, 12, 1, cap || hov ? MenuTheme.acc : MenuTheme.line);
        UiFont.center(label, x + kw / 2, y + (kh - UiFont.lineHeight(15)) / 2, 15, true,
                cap ? MenuTheme.soft : MenuTheme.TEXT);
        // A click clears both capture and text focus and passes this key, together with the menu,
        // to a new KeyMapScreen.
        Ui.hit(x, y, kw, kh + 3, () -> {
            capturing = null;
            Minecraft.func_71410_x().func_147108_a(new KeyMapScreen(menu, key));
            focus = null;
        }).tooltip = L(key.supportsMouse() ? "Taste oder Maustaste wählen" : "Klicken, dann Taste drücken");

        float tx = x + kw + 14;
        float tw = w - kw - 14;
        if (other != null) {
            String c = L("Konflikt mit") + " " + other.name;
            List<String> lines = UiFont.wrap(c, 13, true, tw);
            float ty = y + (kh - lines.size() * UiFont.lineHeight(13)) / 2;
            for (String l : lines) {
                UiFont.draw(l, tx, ty, 13, true, MenuTheme.ACC_TEXT);
                ty += UiFont.lineHeight(13);
            }
            // Clicking the conflict note opens the panel of the module that holds the same key.
            Ui.hit(tx, y, tw, kh, () -> menu.openPanel(other));
        } else if (hint) {
            // The hint tells how to bind when the key is unbound, and says there are no conflicts
            // when it is bound.
            String c = key.key() == 0 ? L(key.supportsMouse() ? "Taste oder Maustaste wählen" : "Klicken, dann Taste drücken") : L("Keine Konflikte");
            UiFont.draw(UiFont.ellipsize(c, 13, false, Math.max(0f, tw)), tx, y + (kh - UiFont.lineHeight(13)) / 2,
                    13, false, MenuTheme.muted);
        }
        // The height includes the 3-pixel lip.
        return y + kh + 3;
    }

    /**
     * Finds another module bound to the same key.
     */
    static Module conflict(Module m, KeySetting key) {
        // Unbound keys never conflict. The first other module in ModuleManager.all order whose
        // keybind has the same code is returned. Only each module's keybind() is compared, not
        // other key settings.
        if (key == null || key.key() == 0) return null;
        for (Module o : ModuleManager.all())
            if (o != m && o.keybind() != null && o.keybind().key() == key.key()) return o;
        return null;
    }

    /**
     * Eased thin slider with a halo thumb.
     */
    float slider(Object k, float frac, float x, float y, float w, Ui.DragHandler onDrag) {
        // The drawn fill and thumb follow an eased copy of frac under key k. The drag reports the
        // raw pointer position.
        float f = Ui.anim(k, frac, 21);
        Gfx.rect(x, y + 5, w, 6, 3, MenuTheme.bg2);
        Gfx.rect(x, y + 5, Math.max(6, w * f), 6, 3, MenuTheme.acc);
        boolean hov = Ui.over(x - 6, y - 4, w + 12, 24);
        Gfx.circle(x + w * f, y + 8, hov ? 9 : 8, MenuTheme.acc);
        Gfx.circle(x + w * f, y + 8, 3.5f, 0xFFFFFFFF);
        // The hit area reaches 6 pixels past each end and is 24 tall. The drag fraction across it
        // is remapped to the track and clamped. With w 300: fr 0.5 gives (156-6)/300 = 0.5, and fr
        // 0 gives -0.02, which clamps to 0.
        Ui.Hit h = Ui.hit(x - 6, y - 4, w + 12, 24, null);
        h.drag = fr -> onDrag.drag(Math.max(0, Math.min(1, (fr * (w + 12) - 6) / w)));
        // The slider takes 16 pixels of height.
        return y + 16;
    }

    private float label(Setting<?> s, float x, float y, float w, float rightReserve) {
        // rightReserve narrows the wrap width so the name and description lines stay clear of a
        // control drawn at the right edge.
        List<String> nl = UiFont.wrap(L(s.name), 14, true, w - rightReserve);
        for (String l : nl) {
            UiFont.draw(l, x, y, 14, true, MenuTheme.TEXT);
            y += UiFont.lineHeight(14);
        }
        for (String d : s.description()) {
            for (String l : UiFont.wrap(L(d), 13, false, w - rightReserve)) {
                UiFont.draw(l, x, y, 13, false, MenuTheme.muted);
                y += UiFont.lineHeight(13);
            }
        }
        return y;
    }

    private float setting(Module m, Setting<?> s, float x, float y, float w) {
        if (s instanceof SectionSetting) {
            Ui.eyebrow(L(s.name), x, y + 4, MenuTheme.muted);
            // A section header always takes a fixed 18 pixels.
            return y + 18;
        }
        if (s instanceof BoolSetting) {
            BoolSetting b = (BoolSetting) s;
            float top = y;
            float end = label(s, x, y, w, 58);
            // The row is at least 26 tall so the toggle fits. The toggle is centered only within
            // the first 40 pixels, so it stays near the top of tall labels. th 34 gives an offset
            // of 4; th 80 gives 7.
            float th = Math.max(end - top, 26f);
            Ui.toggle(b, x + w - 46, top + Math.max(0, (Math.min(th, 40f) - 26f) / 2f), b.on(), !b.locked(), 0);
            Ui.hit(x, top, w, th, () -> {
                // The whole row is clickable. A locked setting shows its lock hint as a toast and
                // stays unchanged.
                if (b.locked()) { ToastHud.notice(Lang.t(b.lockHint()), 0xFFFFE08A); return; }
                b.toggle();
                MenuModel.touch(m);
            });
            return top + th;
        }
        if (s instanceof SliderSetting) {
            SliderSetting sl = (SliderSetting) s;
            String val = sl.display();
            // The value is measured and drawn first so the label can reserve its width plus 12
            // pixels.
            float vw = UiFont.width(val, 14, true, true);
            UiFont.draw(val, x + w - vw, y, 14, true, MenuTheme.soft, true);
            y = label(s, x, y, w, vw + 12) + 8f;
            return slider(sl, (float) sl.fraction(), x, y, w, f -> {
                sl.setClamped(sl.min + (sl.max - sl.min) * f);
                MenuModel.touch(m);
            });
        }
        if (s instanceof ModeSetting) {
            ModeSetting md = (ModeSetting) s;
            y = label(s, x, y, w, 0) + 8f;
            return chips(md.options, md.index(), x, y, w, index -> {
                md.set(md.options[index]);
                MenuModel.touch(m);
            }, md);
        }
        if (s instanceof ColorSetting) {
            ColorSetting cs = (ColorSetting) s;
            y = label(s, x, y, w, 0) + 8f;
            float sx = x;
            // Swatches are 26 wide with a 34-pixel stride. They wrap when the next one would pass
            // the right edge. The selected preset gets a white circle of radius 15 behind it.
            for (int i = 0; i < cs.presets.length; i++) {
                final int idx = i;
                if (sx + 26 > x + w) { sx = x; y += 34; }
                boolean act = cs.presetIndex() == i;
                if (act) Gfx.circle(sx + 13, y + 13, 15, 0xFFFFFFFF);
                // OR-ing in 0xFF000000 forces the preset color to full opacity.
                Gfx.circle(sx + 13, y + 13, 13, 0xFF000000 | cs.presets[i]);
                Ui.Hit h = Ui.hit(sx, y, 26, 26, () -> { cs.set(cs.presets[idx]); MenuModel.touch(m); });
                // The tooltip is set only when a name exists at that index.
                h.tooltip = i < cs.names.length ? cs.names[i] : null;
                sx += 34;
            }
            return y + 26;
        }
        if (s instanceof KeySetting) {
            y = label(s, x, y, w, 0) + 8f;
            return keycap((KeySetting) s, m, x, y, w);
        }
        if (s instanceof TextSetting) {
            TextSetting ts = (TextSetting) s;
            y = label(s, x, y, w, 0) + 8f;
            return textField(ts, x, y, w);
        }
        if (s instanceof ButtonSetting) {
            ButtonSetting bs = (ButtonSetting) s;
            Ui.button(L(bs.label()), x, y, w, false, () -> { bs.press(); MenuModel.touch(m); });
            return y + 40;
        }
        if (s instanceof InfoSetting) {
            InfoSetting is = (InfoSetting) s;
            float top = y;
            List<String> lines;
            // A throwing provider yields zero height here. The caller still adds its 20-pixel gap.
            try { lines = is.lines(); } catch (RuntimeException e) { return y; } // a faulty provider never breaks the panel
            // Returning y - 20 cancels the gap content adds, so an empty info setting takes no
            // space.
            if (lines == null || lines.isEmpty()) return y - 20f; // nothing to show, take no space
            float pad = is.isBoxed() ? 12f : 0f;
            float hgt = 0f;
            // The height is computed before drawing so the box can be sized first. Both passes
            // wrap at the same width, so they agree.
            for (String l : lines) hgt += UiFont.wrap(l, 13, false, w - pad * 2f).size() * UiFont.lineHeight(13);
            if (is.isBoxed()) {
                Gfx.rect(x, top, w, hgt + pad * 2f, 12, MenuTheme.bg1);
                Gfx.border(x, top, w, hgt + pad * 2f, 12, 1, MenuTheme.line);
            }
            float ty = top + pad;
            for (String l : lines) {
                for (String wl : UiFont.wrap(l, 13, false, w - pad * 2f)) {
                    UiFont.draw(wl, x + pad, ty, 13, false, MenuTheme.DESC);
                    ty += UiFont.lineHeight(13);
                }
            }
            return top + hgt + pad * 2f;
        }
        if (s instanceof BlacklistSetting) {
            return blacklist((BlacklistSetting) s, x, y, w);
        }
        // A setting of any other type shows only its name and description.
        return label(s, x, y, w, 0);
    }

    // ---------------- widgets ----------------

    /**
     * Option chips that wrap when a row is full.
     */
    float chips(String[] opts, int sel, float x, float y, float w, IntConsumer onClick, Object key) {
        float cx = x;
        // Chips are at least 34 tall.
        float h = Math.max(34.0f, UiFont.lineHeight(14.0f) + 16.0f);
        for (int i = 0; i < opts.length; i++) {
            final int idx = i;
            String lab = L(opts[i]);
            // The width uses the wider of the regular and bold text, so a chip does not resize
            // when selection switches it to bold. It is capped at the row width.
            float cw = Math.min(w, Math.max(UiFont.width(lab, 14.0f, false), UiFont.width(lab, 14.0f, true)) + 28.0f);
            // A chip moves to a new row only if it is not the first in its row. An oversized chip
            // therefore sits alone instead of looping. The 0.5 allows for float rounding.
            if (cx > x && cx + cw > x + w + 0.5f) { cx = x; y += h + 8.0f; }
            boolean act = i == sel;
            boolean hov = Ui.over(cx, y, cw, h);
            if (act) Gfx.rect(cx, y, cw, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
            else { Gfx.rect(cx, y, cw, h, 12, MenuTheme.bg1); Gfx.border(cx, y, cw, h, 12, 1, hov ? MenuTheme.acc : MenuTheme.line); }
            // The label is ellipsized in case the cap at w cut the chip short.
            UiFont.center(UiFont.ellipsize(lab, 14f, act, cw - 28f), cx + cw / 2, y + (h - UiFont.lineHeight(14)) / 2, 14, act,
                    act ? MenuTheme.ON_ACC : hov ? MenuTheme.TEXT : MenuTheme.muted);
            Ui.hit(cx, y, cw, h, () -> onClick.accept(idx)).tooltip = lab;
            cx += cw + 8;
        }
        return y + h;
    }

    /**
     * Text field that captures keys when focused.
     */
    float textField(TextSetting ts, float x, float y, float w) {
        boolean f = focus == ts;
        // An unfocused field with no draft pulls one from the setting before drawing.
        if (!f && ts.draft == null) ts.syncDraft();
        float h = 40;
        Gfx.rect(x, y, w, h, 12, MenuTheme.bg1);
        Gfx.border(x, y, w, h, 12, 1, f ? MenuTheme.acc : MenuTheme.line);
        // Masked fields replace each character with a bullet.
        String shown = ts.draft == null ? "" : (ts.isMasked() ? ts.draft.replaceAll(".", "•") : ts.draft);
        boolean empty = shown.isEmpty();
        // The placeholder shows only when the field is empty and unfocused.
        String txt = empty && !f ? (ts.placeholder() == null ? "" : ts.placeholder()) : shown;
        Gfx.pushClip(x + 12, y, w - 24, h);
        float tw = UiFont.width(txt, 14, false);
        // Shifts the text left by its overflow so the end stays in view. With w 312 and 350-pixel
        // text, off is 68.
        float off = Math.max(0, tw - (w - 30)); // keep the caret visible on long text
        UiFont.draw(txt, x + 12 - off, y + (h - UiFont.lineHeight(14)) / 2, 14, false,
                empty && !f ? MenuTheme.muted : (ts.isDraftValid() ? MenuTheme.TEXT : 0xFFF87171));
        // The caret blinks, 500 ms on and 500 ms off.
        if (f && (System.currentTimeMillis() / 500) % 2 == 0)
            Gfx.rect(x + 12 - off + tw + 1, y + 11, 1.5f, 18, 0, MenuTheme.TEXT);
        Gfx.popClip();
        // A click focuses the field, cancels any key capture and resyncs the draft. The hit is
        // marked as a field.
        Ui.hit(x, y, w, h, () -> { focus = ts; capturing = null; ts.syncDraft(); }).field = true;
        return y + h;
    }

    /**
     * Blacklist editor: entries plus add row.
     */
    float blacklist(BlacklistSetting bl, float x, float y, float w) {
        y = label(bl, x, y, w, 0) + 8;
        Map<String, String> e = bl.entries();
        for (Map.Entry<String, String> en : e.entrySet()) {
            // Each entry shows its name, then a dash and the reason when the value is non-null and
            // non-empty, with section-sign color codes before each part.
            String l = "\u00a7f" + en.getKey() + (en.getValue() == null || en.getValue().isEmpty()
                    ? "" : " \u00a77\u2013 " + en.getValue());
            List<String> lines = UiFont.wrap(l, 13, false, w - 40);
            // A row is at least 30 tall. The right 40 pixels are kept clear of text for the remove
            // mark.
            float rh = Math.max(30, lines.size() * UiFont.lineHeight(13) + 12);
            Gfx.rect(x, y, w, rh, 12, MenuTheme.bg1);
            float ty = y + (rh - lines.size() * UiFont.lineHeight(13)) / 2;
            for (String wl : lines) {
                UiFont.draw(wl, x + 12, ty, 13, false, MenuTheme.TEXT);
                ty += UiFont.lineHeight(13);
            }
            String name = en.getKey();
            boolean hov = Ui.over(x + w - 30, y, 30, rh);
            UiFont.center("×", x + w - 15, y + (rh - UiFont.lineHeight(16)) / 2, 16, true, hov ? 0xFFF87171 : MenuTheme.muted);
            // The captured key removes exactly this entry.
            Ui.hit(x + w - 30, y, 30, rh, () -> bl.remove(name));
            y += rh + 6;
        }
        // Below the entries come the name field, the reason field and an Add button, then any
        // message wrapped to the full width.
        y = textField(bl.nameField, x, y, w) + 6;
        y = textField(bl.reasonField, x, y, w) + 6;
        Ui.button(L("Hinzufügen"), x, y, w, false, bl::add);
        y += 40;
        if (bl.message != null && !bl.message.isEmpty()) {
            for (String wl : UiFont.wrap(bl.message, 13, false, w)) {
                UiFont.draw(wl, x, y + 4, 13, false, MenuTheme.muted);
                y += UiFont.lineHeight(13);
            }
            y += 4;
        }
        return y;
    }

    // ---------------- input ----------------

    boolean mouse(int button) {
        // Only buttons 2 and up are captured, and only for keys that accept mouse input. Buttons 0
        // and 1 return false and are not consumed.
        if (capturing != null && capturing.supportsMouse() && button >= 2) {
            capturing.set(KeySetting.mouseCode(button));
            capturing = null;
            if (module != null) MenuModel.touch(module);
            return true;
        }
        return false;
    }

    boolean key(char c, int code) {
        if (capturing != null) {
            // Code 0 keeps capture open. Every key is consumed while capturing.
            if (code == Keyboard.KEY_ESCAPE) capturing = null;                                // esc -> cancel
            else if (code == Keyboard.KEY_DELETE || code == Keyboard.KEY_BACK) { capturing.set(0); capturing = null; } // del/backspace -> clear
            else if (code > 0) { capturing.set(code); capturing = null; }
            // touch runs after every key while capturing, including escape and code 0.
            if (module != null) MenuModel.touch(module);
            return true;
        }
        if (focus != null) {
            TextSetting ts = focus;
            // Makes sure the draft is non-null before editing it.
            if (ts.draft == null) ts.syncDraft();
            if (code == Keyboard.KEY_ESCAPE) focus = null;                // esc -> drop focus
            else if (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_NUMPADENTER) { ts.enter(); focus = null; }
            else if (code == Keyboard.KEY_BACK) {                         // backspace, ctrl clears all
                // Backspace on an empty draft does nothing.
                if (!ts.draft.isEmpty()) {
                    ts.draft = GuiScreen.func_146271_m() ? "" : ts.draft.substring(0, ts.draft.length() - 1);
                    ts.onDraftChanged();
                }
            } else if (GuiScreen.func_175279_e(code)) {                   // ctrl+v
                String add = GuiScreen.func_146277_j().replaceAll("[\\r\\n]", "");
                // Appended text is cut to maxLength. With max 16, a 10-character draft and a
                // 10-character paste, the first 16 characters are kept.
                ts.draft = (ts.draft + add).substring(0, Math.min(ts.maxLength(), (ts.draft + add).length()));
                ts.onDraftChanged();
            } else if (c >= 32 && c != 127 && ts.draft.length() < ts.maxLength()) {
                ts.draft = ts.draft + c;
                ts.onDraftChanged();
            }
            // Every key is consumed while a field has focus, even one that changed nothing.
            return true;
        }
        // With no capture or focus, false leaves the key to the caller.
        return false;
    }
}
