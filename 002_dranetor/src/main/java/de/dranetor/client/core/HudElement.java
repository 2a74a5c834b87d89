package de.dranetor.client.core;

import com.google.gson.JsonObject;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Style;
import de.dranetor.client.gui.menu.MenuKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.gui.ScaledResolution;

/**
 * A movable HUD element. Position is a relative fraction plus an absolute pixel
 * offset, or alternatively an offset from one of nine 3x3 anchors. ``fx == 0.5``
 * means horizontally centred; ``fy`` is measured to the top edge. Each element
 * has its own scale and background sliders.
 */
public abstract class HudElement {
    /** 3x3 anchor grid, numbered row * 3 + column; {@link #LEGACY} uses fx/fy. */
    public static final int LEGACY = -1, TOP_LEFT = 0, TOP = 1, TOP_RIGHT = 2, LEFT = 3, CENTER = 4,
            RIGHT = 5, BOTTOM_LEFT = 6, BOTTOM = 7, BOTTOM_RIGHT = 8;

    public final String id;
    public final String name;
    private final float defFx, defFy;
    private final int defOx, defOy;
    /** Anchor + anchor-relative offset; {@code LEGACY} = fx/fy layout. */
    public int anchor = LEGACY;
    public float x, y;
    /** Element-local stacking order. */
    public int layer;

    /** Per-layout visibility flag. */
    public boolean visible = true;
    public boolean dead = true;
    /** Per-element size multiplier (50-200 %). */
    public final SliderSetting scaleSetting;
    /** Background opacity (0-100 %). */
    public final SliderSetting backgroundSetting;

    /** Horizontal relative fraction 0..1 (0 = left, 0.5 = center, 1 = right). */
    public float fx, fy;
    /** Pixel offset applied *after* the fractional placement. */
    public int ox, oy;

    protected HudElement(String id, String name, float fx, float fy, int ox, int oy) {
        this.id = id;
        this.name = name;
        this.defFx = fx;
        this.defFy = fy;
        this.defOx = ox;
        this.defOy = oy;
        this.scaleSetting = new SliderSetting("hud_" + id + "_scale",
                "HUD-Größe", 50, 200, 5, 100).suffix("%");
        this.backgroundSetting = new SliderSetting("hud_" + id + "_bg",
                "HUD-Hintergrund", 0, 100, 5, 100).suffix("%");
        // reset() is final and touches only this class's fields, so it is safe to call before
        // subclass construction finishes.
        reset();
    }

    /** Current per-element scale multiplier (editor-controlled). */
    public float scale() {
        // A slider value of 100 gives a multiplier of 1.0.
        return (float) scaleSetting.value() / 100f;
    }

    /** Whether the config menu provides and the renderer applies a background slider. */
    public boolean hasBackground() {
        return false;
    }

    /** Shared translucent style background. */
    protected int bg(int alpha) {
        return bg(Style.on() ? Style.bg0() : 0xff0e0e13, alpha);
    }

    /** Application-wide rounded panel; alpha is its own shape opacity. */
    protected static void panel(float x, float y, float w, float h, float r, int color) {
        if (Render.minimal()) {
            return;
        }
        if (Render.vanilla()) {
            Render.rounded(x, y, w, h, r, color);
            return;
        }
        // Radius is capped at half the shorter side, then raised to at least 4. Example: w 30, h
        // 6, r 10 gives min(10, 3) = 3, then 4.
        float rr = Math.max(4f, Math.min(r, Math.min(w, h) / 2f));
        Render.rounded(x, y, w, h, rr, color);
        int a = color >>> 24;
        // Nearly transparent panels skip the border and highlight.
        if (a < 20) return;
        int line = Style.on() ? Style.line() : 0xff2a2f3a;
        MenuKit.border(x, y, w, h, rr, 0.6f, Render.withAlpha(line, Math.min(230, a + 40)));
        // The top highlight is drawn only where a straight edge wider than 2 px remains between
        // the corners.
        if (w > rr * 2f + 2f)
            Render.rect(x + rr, y + 0.6f, w - rr * 2f, 0.5f, Render.withAlpha(0xffffff, Math.min(40, a / 5)));
    }

    /** Shared translucent background for an arbitrary style colour. */
    protected int bg(int rgb, int alpha) {
        // High-contrast guarantees legibility over bright world content: a 67 %
        // alpha floor under every panel/backdrop.
        if (ClientModule.HUD_READABLE.on()) alpha = Math.max(alpha, 170);
        // Minimal mode keeps 35 % of alpha. Vanilla ignores rgb and uses black at half strength.
        // Example: alpha 200 with the slider at 50 gives 200 × 0.5 × 0.5 = 50.
        if (Render.minimal()) alpha = Math.round(alpha * 0.35f);
        if (Render.vanilla()) return Render.withAlpha(0xff000000, (int) (alpha * 0.5 * backgroundSetting.value() / 100D));
        return Render.withAlpha(rgb, (int) (alpha * backgroundSetting.value() / 100D));
    }

    /** Scaled width of the content. */
    public int scaledWidth(boolean preview) {
        return Math.round(width(preview) * scale());
    }

    /** Scaled height of the content. */
    public int scaledHeight(boolean preview) {
        return Math.round(height(preview) * scale());
    }

    /** Restore the default fractional placement. */
    public final void reset() {
        anchor = LEGACY;
        x = 0;
        y = 0;
        fx = defFx;
        fy = defFy;
        ox = defOx;
        oy = defOy;
    }

    /** Whether the element has live content worth rendering right now. */
    public abstract boolean shouldRender();

    /** The slider an edit gesture adjusts (none by default). */
    public SliderSetting displaySetting() {
        return null;
    }

    /** Whether the element is drawn by another feature. */
    public boolean external() {
        return false;
    }

    /** Whether the element participates in layout editing. */
    public boolean isEditable() {
        return true;
    }

    /** Unscaled content width. */
    public abstract int width(boolean preview);

    /** Unscaled content height. */
    public abstract int height(boolean preview);

    /**
     * Render the content with its top-left corner at ({@code x}, {@code y}) in unscaled
     * coordinates.
     */
    public abstract void render(float x, float y, boolean preview);

    /** Relative x fraction of an anchor: 0 left, 0.5 center, 1 right. */
    public static float anchorFx(int anchor) {
        // Example: anchor 5 (RIGHT) gives 5 % 3 = 2, so 1.0, and 5 / 3 = 1, so 0.5 vertically.
        return (anchor % 3) / 2f;
    }

    /** Relative y fraction of an anchor: 0 top, 0.5 middle, 1 bottom. */
    public static float anchorFy(int anchor) {
        return (anchor / 3) / 2f;
    }

    /** Top-left screen position of the scaled element. */
    public float[] topLeft(ScaledResolution res, boolean preview) {
        int w = scaledWidth(preview), h = scaledHeight(preview);
        float left, top;
        // Any anchor outside 0..8 falls back to legacy placement.
        if (anchor >= 0 && anchor <= 8) {
            // left = ax*sw + x - ax*w, top = ay*sh + y - ay*h
            float ax = anchorFx(anchor), ay = anchorFy(anchor);
            left = ax * res.func_78326_a() + x - ax * w;
            top = ay * res.func_78328_b() + y - ay * h;
        } else {
            // In legacy mode fx places the centre and fy places the top edge, so only width is
            // subtracted.
            float cx = fx * res.func_78326_a() + ox;
            top = fy * res.func_78328_b() + oy;
            left = cx - w / 2f;
        }
        // max is applied after min, so an element larger than the screen is pinned to 0.
        left = Math.max(0, Math.min(res.func_78326_a() - w, left));
        top = Math.max(0, Math.min(res.func_78328_b() - h, top));
        return new float[]{left, top};
    }

    /** Move so the element is centred on {@code centerX} with its top edge at {@code top}. */
    public void moveTo(ScaledResolution res, float centerX, float top) {
        int w = scaledWidth(true), h = scaledHeight(true);
        float sw = res.func_78326_a(), sh = res.func_78328_b();
        float left = centerX - w / 2f, cy = top + h / 2f;
        // Screen thirds pick the column. Example: with sw 480, a centre below 160 is column 0 and
        // one above 320 is column 2.
        int col = centerX < sw / 3f ? 0 : centerX > sw * 2f / 3f ? 2 : 1;
        int row = cy < sh / 3f ? 0 : cy > sh * 2f / 3f ? 2 : 1;
        // Anchor to the grid cell containing the element's centre.
        setAnchorAt(res, row * 3 + col, left, top, w, h);
    }

    /** Switch to an anchor mode, keeping the current on-screen position. */
    public void setAnchor(ScaledResolution res, int a) {
        float[] p = topLeft(res, true);
        setAnchorAt(res, a, p[0], p[1], scaledWidth(true), scaledHeight(true));
    }

    private void setAnchorAt(ScaledResolution res, int a, float left, float top, int w, int h) {
        // Out-of-range anchors are clamped to the nearest valid cell.
        a = Math.max(0, Math.min(8, a));
        float ax = anchorFx(a), ay = anchorFy(a);
        anchor = a;
        // This inverts topLeft() and rounds to half pixels. Example: BOTTOM_RIGHT, sw 480, w 100,
        // left 370 gives x = 370 + 100 - 480 = -10.
        x = Math.round((left + ax * w - ax * res.func_78326_a()) * 2f) / 2f;
        y = Math.round((top + ay * h - ay * res.func_78328_b()) * 2f) / 2f;
        // Legacy fields are kept in step so falling back to fx/fy lands near the same spot. The
        // pixel offsets are cleared.
        fx = Math.max(0, Math.min(1, (left + w / 2f) / res.func_78326_a()));
        fy = Math.max(0, Math.min(1, top / res.func_78328_b()));
        ox = 0;
        oy = 0;
    }

    /** Whether this element still uses the legacy fx/fy placement. */
    public boolean legacyPosition() {
        return anchor < 0 || anchor > 8;
    }

    /** Persist position and layer. Anchored placement is stored relative to its
     *  anchor, independent of screen size. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // fx, fy, ox and oy are always written, so an entry without anchor data still restores a
        // legacy position.
        o.addProperty("fx", fx);
        o.addProperty("fy", fy);
        o.addProperty("ox", ox);
        o.addProperty("oy", oy);
        if (!legacyPosition()) {
            o.addProperty("anchor", anchor);
            o.addProperty("x", x);
            o.addProperty("y", y);
        }
        // Layer 0 is omitted, and fromJson() defaults a missing layer to 0.
        if (layer != 0) o.addProperty("layer", layer);
        return o;
    }

    /** Restore position and layer; a malformed entry resets to the defaults. */
    public void fromJson(JsonObject o) {
        // Values are clamped to fixed ranges. If any read throws, everything resets to defaults,
        // including fields assigned earlier in this block.
        try {
            if (o.has("fx")) fx = Math.max(0f, Math.min(1f, o.get("fx").getAsFloat()));
            if (o.has("fy")) fy = Math.max(0f, Math.min(1f, o.get("fy").getAsFloat()));
            if (o.has("ox")) ox = Math.max(-2000, Math.min(2000, o.get("ox").getAsInt()));
            if (o.has("oy")) oy = Math.max(-2000, Math.min(2000, o.get("oy").getAsInt()));
            // The anchor is restored only when anchor, x and y are all present.
            if (o.has("anchor") && o.has("x") && o.has("y")) {
                int a = o.get("anchor").getAsInt();
                // An out-of-range anchor becomes LEGACY, but x and y are still read.
                anchor = a >= 0 && a <= 8 ? a : LEGACY;
                x = Math.max(-4000f, Math.min(4000f, o.get("x").getAsFloat()));
                y = Math.max(-4000f, Math.min(4000f, o.get("y").getAsFloat()));
            } else anchor = LEGACY;
            layer = o.has("layer") ? Math.max(0, Math.min(9, o.get("layer").getAsInt())) : 0;
        } catch (RuntimeException ignored) {
            reset();
        }
    }
}
