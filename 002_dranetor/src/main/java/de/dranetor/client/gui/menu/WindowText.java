package de.dranetor.client.gui.menu;

/**
 * Text helpers for floating windows.
 *
 * <p>Each call applies its own scale and alpha and restores the previous
 * font scale, alpha and face afterwards.</p>
 */
public final class WindowText {

    private WindowText() {}

    /** Forwards to {@link UiFont#frame()}. */
    public static void frame() {
        UiFont.frame();
    }

    /** Draws with the bundled sans face. */
    public static void draw(String t, float x, float y, float px, boolean bold, int rgb,
            float scale, float opacity) {
        draw(t, x, y, px, bold, rgb, scale, opacity, false);
    }

    /** Draws with either the configured face or the bundled sans face. */
    public static void draw(String t, float x, float y, float px, boolean bold, int rgb,
            float scale, float opacity, boolean clear) {
        // Scale, alpha and face are shared static state. Restoring them in finally keeps a failing
        // draw from leaking settings into later text.
        float previousScale = UiFont.scale;
        float previousAlpha = Gfx.alpha;
        String previousFace = UiFont.face();
        try {
            UiFont.scale = scale;
            Gfx.alpha    = opacity;
            // null selects the configured face
            UiFont.face(clear ? null : "sans");
            UiFont.draw(t, x, y, px, bold, rgb);
        } finally {
            UiFont.scale = previousScale;
            Gfx.alpha    = previousAlpha;
            UiFont.face(previousFace);
        }
    }

    public static float width(String t, float px, boolean bold, float scale) {
        return width(t, px, bold, scale, false);
    }

    public static float width(String t, float px, boolean bold, float scale,
            boolean clear) {
        // Measuring leaves alpha alone since nothing is drawn. Pass the same scale and clear flag
        // as to draw, or widths will not match the drawn text.
        float previousScale = UiFont.scale;
        String previousFace = UiFont.face();
        try {
            UiFont.scale = scale;
            UiFont.face(clear ? null : "sans");
            return UiFont.width(t, px, bold);
        } finally {
            UiFont.scale = previousScale;
            UiFont.face(previousFace);
        }
    }

    public static String fit(String t, float px, boolean bold, float maxWidth, float scale) {
        return fit(t, px, bold, maxWidth, scale, false);
    }

    public static String fit(String t, float px, boolean bold, float maxWidth, float scale,
            boolean clear) {
        float previousScale = UiFont.scale;
        String previousFace = UiFont.face();
        try {
            UiFont.scale = scale;
            UiFont.face(clear ? null : "sans");
            // maxWidth is measured at the given scale and face.
            return UiFont.ellipsize(t, px, bold, maxWidth);
        } finally {
            UiFont.scale = previousScale;
            UiFont.face(previousFace);
        }
    }

    public static float lineHeight(float px) {
        // Takes no scale or face and changes no UiFont state before the call.
        return UiFont.lineHeight(px);
    }
}
