/*
 * Converts six square cube faces into an equirectangular image, and renders a perspective view
 * back out of such an image. stitch walks every output pixel, turning its column into yaw and its
 * row into pitch, builds a unit direction, and lets cube pick the face and pixel that direction
 * hits. view does the reverse for a camera at a given yaw and pitch. Both use the same axis
 * convention, so a view at yaw 0, pitch 0 looks at the middle column of a stitched image.
 */
package de.dranetor.client.module.general;

import java.awt.image.BufferedImage;

/** Cubemap stitching and view reprojection for panoramas. */
public final class PanoramaImage {
    private PanoramaImage() { }

    /** Faces in capture order: yaw 0, 90, 180, 270, then up and down. */
    public static BufferedImage stitch(BufferedImage[] faces, int width) {
        // Width must be even and at least 4, so the height is exactly width / 2. Every face must
        // be a non-null square the size of face 0.
        if (faces.length != 6 || width < 4 || width % 2 != 0) throw new IllegalArgumentException("Invalid panorama");
        int size = faces[0].getWidth();
        for (BufferedImage face : faces) if (face == null || face.getWidth() != size || face.getHeight() != size)
            throw new IllegalArgumentException("Invalid cube face");
        BufferedImage image = new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            // Row centres map to pitch from -π/2 at the top to +π/2 at the bottom, and column
            // centres to yaw from -π to +π. Example: with width 2048, column 1024 gives a yaw of
            // about 0.0015.
            double pitch = Math.PI * ((y + 0.5D) / image.getHeight() - 0.5D);
            double horizontal = Math.cos(pitch);
            for (int x = 0; x < width; x++) {
                double yaw = Math.PI * 2.0D * ((x + 0.5D) / width - 0.5D);
                // The direction has length 1. At the top row, pitch ≈ -π/2 gives y ≈ +1, which
                // cube sends to face 4, the face captured at pitch -90.
                image.setRGB(x, y, cube(faces, -Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal));
            }
        }
        return image;
    }

    /**
     * The largest absolute component picks the face, with ties going first to y, then to z. The
     * other two components divided by it give u and v in [-1, 1], with signs set per face.
     */
    private static int cube(BufferedImage[] faces, double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z), d;
        int face; double u, v;
        if (ay >= ax && ay >= az) { d = ay; face = y > 0 ? 4 : 5; u = x; v = y > 0 ? z : -z; }
        else if (az >= ax) { d = az; face = z > 0 ? 0 : 2; u = z > 0 ? x : -x; v = -y; }
        else { d = ax; face = x > 0 ? 3 : 1; u = x > 0 ? -z : z; v = -y; }
        BufferedImage source = faces[face];
        // Maps [-1, 1] onto pixel indices and clamps. u/d = 1 would give size, which is clamped to
        // size - 1; u/d = 0 gives size / 2, e.g. 256 on a 512 face.
        int px = Math.max(0, Math.min(source.getWidth() - 1, (int)(((u / d) + 1.0D) * 0.5D * source.getWidth())));
        int py = Math.max(0, Math.min(source.getHeight() - 1, (int)(((v / d) + 1.0D) * 0.5D * source.getHeight())));
        return source.getRGB(px, py);
    }

    /**
     * Fills target row by row with width × height opaque pixels, so target needs at least that
     * many entries. The vertical half-angle is 40°, and the horizontal extent is scaled by width /
     * height.
     */
    public static void view(BufferedImage source, int[] target, int width, int height, double yaw, double pitch) {
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double scale = Math.tan(Math.toRadians(40.0D));
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            double vx = ((2.0D * (x + 0.5D)) / width - 1.0D) * scale * width / height;
            double vy = (1.0D - (2.0D * (y + 0.5D)) / height) * scale;
            // Rotates the view ray by pitch, then by yaw, before turning it into longitude and
            // latitude with the same signs stitch uses.
            double yy = vy * cp - sp, zz0 = vy * sp + cp, xx = vx * cy - zz0 * sy, zz = vx * sy + zz0 * cy;
            double longitude = Math.atan2(-xx, zz), latitude = Math.atan2(-yy, Math.sqrt(xx * xx + zz * zz));
            // floorMod wraps columns around the seam, since longitude π would give the full source
            // width. Latitude stays within ±π/2, so it is only clamped.
            int px = Math.floorMod((int)((longitude / (2.0D * Math.PI) + 0.5D) * source.getWidth()), source.getWidth());
            int py = Math.max(0, Math.min(source.getHeight() - 1, (int)((latitude / Math.PI + 0.5D) * source.getHeight())));
            target[y * width + x] = 0xFF000000 | source.getRGB(px, py);
        }
    }
}
