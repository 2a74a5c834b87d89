/*
 * Animates the brand mark on the start page. draw advances a phase clock, an intro fade and a
 * smoothed pointer tilt from per-call frame time, and render turns these into drift, breathing
 * size, grey tone and a slight squash before drawing BrandMark. restart must be called when the
 * page is shown anew so the intro fades in from zero, while preview renders a fixed pose without
 * touching state.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.gui.BrandMark;

import net.minecraft.client.renderer.GlStateManager;

final class ReliableLogo {
    private long previous;
    /**
     * Phase in seconds of motion time; 0.7 is also the fixed pose that preview uses.
     */
    private double phase = 0.7;
    private float pointerX, pointerY;
    private float intro = 1f;

    void restart(boolean animate) {
        previous = 0L;
        phase = 0.7;
        pointerX = pointerY = 0f;
        // With animation the mark fades in from 0 over 0.95 s; otherwise it appears at once.
        intro = animate ? 0f : 1f;
    }

    float introProgress() { return intro; }

    void draw(float x, float y, float w, float h, boolean animate, float mouseX, float mouseY) {
        long now = System.nanoTime();
        double dt = previous == 0L ? 0 : Math.min(0.05, (now - previous) / 1_000_000_000D);
        previous = now;
        if (!Design.animations() || !animate) intro = 1f;
        if (animate) {
            intro = Math.min(1f, intro + (float) dt / 0.95f);
            phase += dt * Design.motion();
            // mouse position mapped into the unscaled layout space
            float lx = (mouseX - Ui.spX) / Ui.spS;
            float ly = (mouseY - Ui.spY) / Ui.spS;
            boolean over = lx >= x && lx < x + w && ly >= y && ly < y + h;
            // Tilt targets range ±0.12 horizontally and ±0.06 vertically around the box center,
            // and return to 0 when the pointer leaves the box.
            float tx = over ? ((lx - x) / w - 0.5f) * 0.24f : 0f;
            float ty = over ? ((ly - y) / h - 0.5f) * 0.12f : 0f;
            float blend = (float) (1 - Math.exp(-6 * dt));
            pointerX += (tx - pointerX) * blend;
            pointerY += (ty - pointerY) * blend;
        }
        render(x, y, w, h, phase, pointerX, pointerY, intro);
    }

    void preview(float x, float y, float w, float h) { render(x, y, w, h, 0.7, 0f, 0f, 1f); }

    private static void render(float x, float y, float w, float h, double sec, float px, float py,
                               float reveal) {
        // One full cycle per 7.8 units of phase, so at motion 1 the drift and breathing repeat
        // every 7.8 s.
        double t = sec * Math.PI * 2 / 7.8;
        // The mark is 118% of the smaller side and breathes by ±2.5%.
        float size = Math.min(w, h) * 1.18f * (float) (1 + Math.sin(t - 0.6) * 0.025);
        float cx = x + w / 2 + (float) Math.sin(t) * Math.min(8, w / 50);
        float cy = y + h / 2 + (float) Math.sin(t * 2) * Math.min(8, h / 50);
        // Grey level cycles between 200 and 230 and is packed into an opaque RGB color.
        int v = Math.round(215 + 15 * (float) Math.sin(sec * 0.8));
        int color = 0xFF000000 | v << 16 | v << 8 | v;
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(cx, cy, 0);
            // Cosine arguments stay within 0.33 and 0.13, so the factors stay above about 0.95 and
            // 0.99, a slight squash that follows the pointer.
            GlStateManager.func_179152_a((float) Math.cos(Math.sin(t) * 0.21 + px),
                    (float) Math.cos(Math.sin(t + 0.5) * 0.07 + py), 1);
            GlStateManager.func_179114_b((float) Math.sin(t + 0.35) * 2.0f, 0, 0, 1);
            BrandMark.draw(-size / 2, -size / 2, size, color, Gfx.alpha * reveal);
        } finally { GlStateManager.func_179121_F(); }
    }
}
