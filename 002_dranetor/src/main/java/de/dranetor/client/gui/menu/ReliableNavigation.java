/*
 * Draws the header underline as a 1.5-px bar that slides toward the target entry, using shared
 * static state. A new owner or disabled animations snap it straight to the target; otherwise it
 * eases by a frame-rate-independent factor, with elapsed time capped at 0.05 s.
 */
package de.dranetor.client.gui.menu;

final class ReliableNavigation {
    private static Object owner;
    private static float x, y, width;
    private static long previous;

    static void draw(Object current, float targetX, float targetY, float targetWidth) {
        long now = System.nanoTime();
        float dt = Math.min(0.05f, (now - previous) / 1_000_000_000f);
        if (owner != current || !Design.animations()) {
            x = targetX; y = targetY; width = targetWidth; owner = current;
        } else {
            float k = 1f - (float) Math.exp(-18f * dt * Design.motion());
            x += (targetX - x) * k; y += (targetY - y) * k; width += (targetWidth - width) * k;
        }
        previous = now;
        Gfx.rect(x, y, width, 1.5f, 0, 0xFFF2F2F2);
    }
}
