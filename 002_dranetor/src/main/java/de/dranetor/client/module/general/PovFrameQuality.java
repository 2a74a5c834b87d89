package de.dranetor.client.module.general;

/** Detects all-black POV frames before they enter the timeline. */
final class PovFrameQuality {

    private PovFrameQuality() {}

    static boolean usable(byte[] rgb, int width, int height) {
        int samples = 0, visible = 0;
        // Samples a grid from 1/8 to 3/4 of the height and from 1/8 to 7/8 of the width. The
        // bottom quarter is never checked.
        for (int y = height / 8; y < height * 3 / 4; y += Math.max(1, height / 24)) {
            for (int x = width / 8; x < width * 7 / 8; x += Math.max(1, width / 32)) {
                // Expects packed RGB, 3 bytes per pixel in row order.
                int i = (y * width + x) * 3;
                // A pixel counts as visible if any channel is above 8.
                if ((rgb[i] & 0xFF) > 8 || (rgb[i + 1] & 0xFF) > 8 || (rgb[i + 2] & 0xFF) > 8) visible++;
                samples++;
            }
        }
        /* ca. 8 Prozent der Stichproben muessen sichtbar sein */
        return visible > samples / 12;
    }
}
