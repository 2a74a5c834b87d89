package de.dranetor.client.gui.menu;

import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.Anim;
import de.dranetor.client.gui.Icons;
import de.dranetor.client.module.Accessibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.renderer.GlStateManager;

/** Global UI state (per-frame hit registry, hover animations) and stateless mini widgets. */
final class Ui
{
    private Ui() {}

    // ---- per-frame hit registry (hovered = topmost hit under the mouse) ----

    static final class Hit
    {
        float x, y, w, h;
        Runnable left, right;
        DragHandler drag;
        String tooltip;
        boolean field;
    }

    interface DragHandler
    {
        void drag(float mouseX);
    }

    static final List<Hit> HITS = new ArrayList<Hit>();
    static float mx, my;
    static final Anim ANIM = new Anim();

    /** Current clip rect (window coords) that limits {@link #hit}/{@link #over} to what is visible. */
    private static float cx0 = -1e9f, cy0 = -1e9f, cx1 = 1e9f, cy1 = 1e9f;

    // Animation speeds, from fastest to slowest.
    static final float FAST = 21.0f, HOVER = 17.0f, TOGGLE = 15.0f, PANEL = 14.0f, SLOW = 10.0f;

    private static int hoverKey;
    static float spX, spY;

    static void frame()
    {
        // تشغيل الصوت عند تغيير العنصر المحوم عليه
        Hit t = top(mx, my);
        // The key is built from the previous frame's hits, so top() must run before HITS.clear();
        // 0 means nothing hovered. Example: a hit at 10,20 sized 30×40 gives 1 + 310 + 158380 +
        // 3930 + 40 = 162661. Hits with the same rounded geometry share a key, so moving between
        // them plays no sound.
        int key = (t == null) ? 0 : 1 + Math.round(t.x) * 31 + Math.round(t.y) * 7919
                                       + Math.round(t.w) * 131 + Math.round(t.h);
        if (key != hoverKey && key != 0 && hoverKey != -1)
            UiSound.hover();
        hoverKey = key;

        // Widgets re-register every frame. The clip is reset too, so a clip left set by the last
        // frame does not cut into the first hits of this one.
        HITS.clear();
        ANIM.frame();
        clearHitClip();
    }

    /** Clip subsequently registered hits to this rect. */
    static void hitClip(float x, float y, float w, float h)
    {
        cx0 = x;
        cy0 = y;
        cx1 = x + w;
        cy1 = y + h;
    }

    static void clearHitClip()
    {
        cx0 = cy0 = -1e9f;
        cx1 = cy1 = 1e9f;
    }

    static float spS = 1.0f;
    static boolean keyNav;

    static boolean over(float x, float y, float w, float h)
    {
        // Widget coords are scaled by spS and offset by spX/spY into window coords before testing.
        // The clip and mouse are already in window coords, so the transform has to come first. The
        // identity case skips it.
        if (spS != 1.0f || spX != 0.0f || spY != 0.0f)
        {
            x = spX + x * spS;
            y = spY + y * spS;
            w *= spS;
            h *= spS;
        }
        return mx >= x && mx < x + w && my >= y && my < y + h
                && mx >= cx0 && mx < cx1 && my >= cy0 && my < cy1;
    }

    static Hit hit(float x, float y, float w, float h, Runnable left)
    {
        if (spS != 1.0f || spX != 0.0f || spY != 0.0f)
        {
            x = spX + x * spS;
            y = spY + y * spS;
            w *= spS;
            h *= spS;
        }
        // The stored rect is the visible part only. A fully clipped hit ends up with w or h of 0,
        // which top() can never match and focusable() rejects.
        float x0 = Math.max(x, cx0);
        float y0 = Math.max(y, cy0);
        float x1 = Math.min(x + w, cx1);
        float y1 = Math.min(y + h, cy1);
        Hit hh = new Hit();
        hh.x = x0;
        hh.y = y0;
        hh.w = Math.max(0, x1 - x0);
        hh.h = Math.max(0, y1 - y0);
        hh.left = left;
        HITS.add(hh);
        return hh;
    }

    /** Topmost (last registered) hit containing the point, or null. */
    static Hit top(float x, float y)
    {
        // Searching from the end makes a widget registered later, and drawn over earlier ones,
        // take the mouse.
        for (int i = HITS.size() - 1; i >= 0; i--)
        {
            Hit h = HITS.get(i);
            if (x >= h.x && x < h.x + h.w && y >= h.y && y < h.y + h.h)
                return h;
        }
        return null;
    }

    static float anim(Object key, float target, float speed)
    {
        return ANIM.to(key, target, speed);
    }

    // ---- keyboard focus (highlight & navigation) ----

    static float focusX = -1, focusY = -1;

    private static boolean focusable(Hit h)
    {
        // The size limit also drops hits that clipping shrank to a sliver.
        return h.left != null && h.w > 2 && h.h > 2; // buttons, tabs, toggles etc.
    }

    /** The currently focused element: the one closest to the keyboard cursor. */
    static Hit focused()
    {
        // A focusX below 0 means keyboard focus was never placed.
        if (!keyNav || focusX < 0)
            return null;
        Hit best = null;
        float bd = Float.MAX_VALUE;
        for (Hit h : HITS)
        {
            if (!focusable(h))
                continue;
            float dx = h.x + h.w / 2f - focusX;
            float dy = h.y + h.h / 2f - focusY;
            float d = dx * dx + dy * dy;
            // Distances within 0.5 (squared) count as a tie, and the smaller hit wins. Nested
            // widgets sharing a centre therefore focus the inner one.
            if (d < bd - 0.5f || (Math.abs(d - bd) <= 0.5f && best != null && h.w * h.h < best.w * best.h))
            {
                bd = d;
                best = h;
            }
        }
        return best;
    }

    private static void focusOn(Hit h)
    {
        focusX = h.x + h.w / 2f;
        focusY = h.y + h.h / 2f;
        keyNav = true;
    }

    /** Move focus in a direction: d=(±1,0) left/right, d=(0,±1) up/down. */
    static boolean focusMove(int dx, int dy)
    {
        Hit cur = focused();
        if (cur == null)
        {
            for (Hit h : HITS)
                if (focusable(h))
                {
                    focusOn(h);
                    return true;
                }
            return false;
        }
        float cx = cur.x + cur.w / 2f, cy = cur.y + cur.h / 2f;
        Hit best = null;
        float bs = Float.MAX_VALUE;
        for (Hit h : HITS)
        {
            if (h == cur || !focusable(h))
                continue;
            float hx = h.x + h.w / 2f, hy = h.y + h.h / 2f;
            // along is the distance in the pressed direction and across the sideways offset.
            // Candidates less than 4 px ahead are ignored. Example: 100 px right and 10 px
            // off-axis scores 100 + 22 = 122, which beats 60 right and 30 off (60 + 66 = 126).
            float along = (hx - cx) * dx + (hy - cy) * dy;
            float across = Math.abs((hx - cx) * dy) + Math.abs((hy - cy) * dx);
            if (along <= 4)
                continue;
            float score = along + across * 2.2f;
            if (score < bs)
            {
                bs = score;
                best = h;
            }
        }
        if (best == null)
            return false;
        focusOn(best);
        return true;
    }

    /** Cycle focus. */
    static void focusTab(boolean back)
    {
        java.util.List<Hit> l = new java.util.ArrayList<Hit>();
        for (Hit h : HITS)
            if (focusable(h))
                l.add(h);
        if (l.isEmpty())
            return;
        int i = l.indexOf(focused());
        // Order follows registration order. The double modulo keeps the step back from index 0
        // non-negative: ((0 - 1) % n + n) % n = n - 1. With no current focus, forward starts at
        // the first entry and back at the last.
        int n = (i < 0) ? (back ? l.size() - 1 : 0)
                        : (((i + (back ? -1 : 1)) % l.size()) + l.size()) % l.size();
        focusOn(l.get(n));
    }

    /** Paint the keyboard‑focus highlight. */
    static void drawFocus()
    {
        Hit h = focused();
        if (h == null)
            return;
        float p = 3;
        Gfx.border(h.x - p, h.y - p, h.w + p * 2, h.h + p * 2, 10, bw(2f), MenuTheme.ACC_TEXT);
    }

    // ---- shared widgets ----

    /** Border width, +1px when Accessibility high-contrast is on. */
    static float bw(float base) { return Accessibility.HIGH_CONTRAST.on() ? base + 1.0f : base; }

    /** Card/panel surface for the current {@link Design} look; {@code hover}
     *  drives the edge lift, {@code active} (0‑1) an open/selected state. */
    static void surface(float x, float y, float w, float h, float r, float hover, float active)
    {
        // Edge strength follows whichever of hover or active is higher, so a selected card stays
        // lit without hover.
        float e = Math.max(hover, active);
        switch (Design.look().card)
        {
            case 1: // translucent fill, accent-tinted edge
                Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.bg0, 110));
                Gfx.border(x, y, w, h, r, bw(1.5f),
                        MenuTheme.mix(MenuTheme.line, MenuTheme.acc, 0.35f + 0.65f * e));
                break;
            case 2: // plain fill, side accent bar instead of edge
                Gfx.rect(x, y, w, h, r, MenuTheme.mix(MenuTheme.bg1, MenuTheme.bg2, hover * 0.8f));
                if (active > 0.01f)
                    Gfx.rect(x, y + r * 0.6f, 4, h - r * 1.2f, 2, MenuTheme.fade(MenuTheme.acc, active),
                             MenuTheme.fade(MenuTheme.acc2, active), 1);
                break;
            case 3: // accent-colored glow + thin frame
                Gfx.shadow(x, y, w, h, r, 18f, 0f, MenuTheme.alpha(MenuTheme.acc, Math.round(30 + 70 * e)));
                Gfx.rect(x, y, w, h, r, MenuTheme.alpha(MenuTheme.bg0, 215));
                Gfx.border(x, y, w, h, r, bw(1.5f), MenuTheme.alpha(MenuTheme.acc, Math.round(110 + 145 * e)));
                break;
            case 4: // crisp frame with corner accents
                Gfx.rect(x, y, w, h, r, MenuTheme.mix(MenuTheme.bg0, MenuTheme.bg1, 0.4f + 0.6f * hover));
                Gfx.border(x, y, w, h, r, bw(1f), MenuTheme.alpha(MenuTheme.acc, Math.round(60 + 110 * e)));
                int c = MenuTheme.alpha(MenuTheme.acc, Math.round(170 + 85 * e));
                // Corner ticks are at most 14 px and a quarter of the shorter side. A 40×200 card
                // gets 10 px ticks.
                float k = Math.min(14, Math.min(w, h) / 4f);
                Gfx.rect(x,         y,         k, 2, 0, c); Gfx.rect(x, y, 2, k, 0, c);
                Gfx.rect(x + w - k, y,         k, 2, 0, c); Gfx.rect(x + w - 2, y, 2, k, 0, c);
                Gfx.rect(x,         y + h - 2, k, 2, 0, c); Gfx.rect(x, y + h - k, 2, k, 0, c);
                Gfx.rect(x + w - k, y + h - 2, k, 2, 0, c); Gfx.rect(x + w - 2, y + h - k, 2, k, 0, c);
                break;
            default: // hover/active edge that fades out when active
                Gfx.border(x, y, w, h, r, bw(1), MenuTheme.fade(
                        MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hover), 1.0f - active));
                break;
        }
    }

    /** Whether the current {@link Design} look uses the default card style. */
    static boolean softCards()
    {
        return Design.look().card == 0;
    }

    /** Remember the press point and time so {@link #press} can flash the
     *  widget at that spot. */
    static float pressX = -1e9f, pressY = -1e9f;
    static long pressAt;

    static void pressed(float x, float y)
    {
        pressX = x;
        pressY = y;
        pressAt = System.currentTimeMillis();
    }

    /** Brief dark flash on a widget the click just landed on, fading over 160 ms. */
    static void press(float x, float y, float w, float h, float r)
    {
        long age = System.currentTimeMillis() - pressAt;
        // The widget rect gets the same spX/spY/spS transform as over(), so it can be compared
        // with the stored press point. The flash then draws in widget coords.
        float tx = spX + x * spS, ty = spY + y * spS;
        float tw = w * spS, th = h * spS;
        if (age < 160 && pressX >= tx && pressX < tx + tw && pressY >= ty && pressY < ty + th)
        {
            // This is a linear fade. At 80 ms f is 0.5 and the overlay alpha is 35 of 255.
            float f = 1f - age / 160f;
            Gfx.rect(x, y, w, h, r, MenuTheme.alpha(0, Math.round(70 * f)));
        }
    }

    /** Cubic ease-out, input clamped to 0..1. */
    static float ease(float t)
    {
        t = Math.max(0, Math.min(1, t));
        // Example: 0.5 maps to 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /** Small uppercase eyebrow label with wide letter-spacing. */
    static float eyebrow(String s, float x, float y, int color)
    {
        return UiFont.tracked(s.toUpperCase(java.util.Locale.ROOT), x, y, 11f, color, 0.18f);
    }

    static float eyebrowWidth(String s)
    {
        return UiFont.trackedWidth(s.toUpperCase(java.util.Locale.ROOT), 11f, 0.18f);
    }

    /** Rounded toggle pill (46×26) with a sliding knob, animated under {@code key}.
     *  {@code track} (non-zero) replaces the track colour in both states. */
    static void toggle(Object key, float x, float y, boolean on, boolean enabled, int track)
    {
        // A track value of 0 selects the theme colours, so a fully transparent track cannot be
        // requested.
        float t = anim(key, on ? 1f : 0f, TOGGLE);
        float a = enabled ? 1f : 0.45f;
        float old = Gfx.alpha;
        Gfx.alpha = old * a;
        // finally restores the shared Gfx.alpha even if a draw call throws; otherwise every later
        // widget would stay faded.
        try
        {
            if (track != 0)
            { // own-colour track in both states
                Gfx.rect(x, y, 46, 26, 13, track);
            }
            else
            {
                Gfx.rect(x, y, 46, 26, 13, MenuTheme.off);
                if (t > 0.01f)
                { // blend the gradient over the off-state via alpha
                    Gfx.alpha = old * a * t;
                    Gfx.rect(x, y, 46, 26, 13, MenuTheme.acc, MenuTheme.acc2, 1);
                    Gfx.alpha = old * a;
                }
            }
            // The knob centre slides from x+13 to x+33, leaving a 4 px margin inside the 46 px
            // pill at both ends.
            Gfx.circle(x + 4 + 9 + 20 * t, y + 13, 9, 0xFFFFFFFF);
        }
        finally
        {
            Gfx.alpha = old;
        }
    }

    /**
     * Segmented control: a row of labels where active segments get an animated
     * highlight and each segment registers a click hit.
     *
     * @param active one entry per label, true for highlighted segments
     * @param minW   minimum strip width; segments grow equally to reach it
     * @param key    prefix for the per-segment animation keys
     * @return the strip's total width
     */
    static float segmented(String[] labels, boolean[] active, float x, float y, float minW,
        float fontSize, boolean gradient, java.util.function.IntConsumer onClick, Object key)
    {
        float padX = 16, padY = 8, h = padY * 2 + UiFont.lineHeight(fontSize);
        float total = 0;
        float[] ws = new float[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
            ws[i] = UiFont.width(labels[i], fontSize, false) + padX * 2;
            total += ws[i];
        }
        // The 8 is 4 px of inner padding on each side of the strip. Example: labels 60 and 80 wide
        // (140) with minW 200 give extra (200 - 8 - 140) / 2 = 26, so w = 8 + 86 + 106 = 200.
        float extra = minW > total + 8 ? (minW - 8 - total) / labels.length : 0;
        float w = 8;
        for (int i = 0; i < labels.length; i++)
        {
            ws[i] += extra;
            w += ws[i];
        }
        Gfx.rect(x, y, w, h + 8, 12, MenuTheme.bg0);
        float px = x + 4;
        for (int i = 0; i < labels.length; i++)
        {
            final int idx = i;
            boolean hov = over(px, y + 4, ws[i], h);
            // With a null key, every segment animates under the same null key.
            String ek = key == null ? null : key.toString() + "#" + i;
            float t = anim(ek, active[i] ? 1f : 0f, HOVER);
            if (t > 0.01f)
            {
                float old = Gfx.alpha;
                Gfx.alpha = old * t;
                if (gradient)
                    Gfx.rect(px, y + 4, ws[i], h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
                else
                    Gfx.rect(px, y + 4, ws[i], h, 12, MenuTheme.bg2);
                Gfx.alpha = old;
            }
            int col = active[i] && gradient ? MenuTheme.mix(MenuTheme.TEXT, MenuTheme.ON_ACC, t)
                    : (!active[i] && !hov ? MenuTheme.muted : MenuTheme.TEXT);
            press(px, y + 4, ws[i], h, 12);
            UiFont.center(labels[i], px + ws[i] / 2, y + 4 + padY, fontSize, active[i], col);
            hit(px, y + 4, ws[i], h, () -> onClick.accept(idx));
            px += ws[i];
        }
        return w;
    }

    static float segmentedHeight(float fontSize)
    {
        // This must match the strip drawn in segmented(): padY*2 + line height + the 8 px frame.
        return 16 + UiFont.lineHeight(fontSize) + 8;
    }

    /** Filled / outlined button (height 40, width by label unless overridden). */
    static float button(String label, float x, float y, float w, boolean primary, Runnable action)
    {
        float h = 40;
        if (w <= 0)
            w = UiFont.width(label, 14, true) + 32;
        boolean hov = over(x, y, w, h);
        // The key includes the label and the integer position. Buttons with the same label at the
        // same spot share a hover state, and moving a button restarts its animation.
        float ht = anim("btn" + label + (int) x + (int) y, hov ? 1 : 0, HOVER);
        if (primary)
        {
            Gfx.rect(x, y, w, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
            if (ht > 0.01f)
                Gfx.rect(x, y, w, h, 12, MenuTheme.alpha(0xFFFFFF, Math.round(20 * ht))); // hover lighten
        }
        else
        {
            Gfx.rect(x, y, w, h, 12, MenuTheme.bg1);
            Gfx.border(x, y, w, h, 12, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, ht));
        }
        press(x, y, w, h, 12);
        UiFont.center(label, x + w / 2, y + (h - UiFont.lineHeight(14)) / 2, 14, true,
                primary ? MenuTheme.ON_ACC : MenuTheme.TEXT);
        hit(x, y, w, h, action);
        return w;
    }

    // ---- small glyphs ----

    /** Draws an {@link Icons} icon, faded by the current frame alpha. */
    static void icon(String name, float x, float y, float size, int color)
    {
        if (Gfx.alpha < 1f) // fade icons with the current alpha
            color = MenuTheme.fade(color, Gfx.alpha);
        Icons.draw(name, x, y, size, color);
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f); // reset the GL colour
    }

    /**
     * 5‑point star drawn as quads fanned from the centre (filled) or as connected
     * lines (outline).
     */
    static void star(float cx, float cy, float r, boolean filled, int color)
    {
        // 10 Spitzen: gerade Indizes außen, ungerade innen
        float[] xs = new float[10], ys = new float[10];
        for (int i = 0; i < 10; i++)
        {
            // Points are 36° apart starting straight up. Even indices sit at radius r and odd ones
            // at 0.45 r.
            double a = -Math.PI / 2 + Math.PI * i / 5;
            float rr = (i % 2 == 0) ? r : r * 0.45f;
            xs[i] = cx + (float) Math.cos(a) * rr;
            ys[i] = cy + (float) Math.sin(a) * rr;
        }
        if (filled)
        {
            for (int i = 0; i < 10; i += 2)
            {
                // Fächer vom Mittelpunkt über eine Außenspitze und die beiden benachbarten inneren Ecken
                int p = (i + 9) % 10, n = (i + 1) % 10;
                Gfx.quad(cx, cy, color, xs[p], ys[p], color, xs[i], ys[i], color, xs[n], ys[n], color);
            }
        }
        else
        {
            for (int i = 0; i < 10; i++)
            {
                int n = (i + 1) % 10;
                Gfx.line(xs[i], ys[i], xs[n], ys[n], 1.6f, color);
            }
        }
    }
}
