/*
 * Renders a rotatable bed preview into a 240×160 image, drawing each bed half as textured
 * parallelograms for its long side, outer end and top. render caches the sine and cosine of the
 * viewing angle and paints the farther half first, so the nearer half overdraws it. half picks the
 * visible faces from those signs, point turns model corners into image pixels, and quad maps a
 * shaded strip of a design face onto three projected corners.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.BedDesign;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Vorschau mit getrennten Kopf- und Fußhälften. */
final class BedDesignPreview {
    private final double sin;
    private final double cos;
    private final Graphics2D g;

    private BedDesignPreview(Graphics2D g, float angle) {
        this.g = g;
        sin = Math.sin(Math.toRadians(angle));
        cos = Math.cos(Math.toRadians(angle));
    }

    static BufferedImage render(BedDesign d, float angle) {
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        BedDesignPreview preview = new BedDesignPreview(g, angle);
        // With a non-negative cosine, the foot half (z from -1 to 0) lies behind the head half, so
        // the foot half is painted first; otherwise the order flips.
        if (preview.cos >= 0) {
            preview.half(d, 1, -1, 0);
            preview.half(d, 0, 0, 1);
        } else {
            preview.half(d, 0, 0, 1);
            preview.half(d, 1, -1, 0);
        }
        g.dispose();
        return image;
    }

    private void half(BedDesign d, int f, double z0, double z1) {
        double side = sin >= 0 ? -.5 : .5;
        side(d, f + 2, point(side, .56, z1), point(side, .56, z0), point(side, 0, z1), .79);
        // Only the outer end that faces the viewer is drawn: the head end at z = 1 when cos > 0,
        // or the foot end at z = -1 when cos < 0.
        if (f == 0 && cos > 0 || f == 1 && cos < 0) {
            double e = f == 0 ? z1 : z0;
            side(d, f + 4, point(-.5, .56, e), point(.5, .56, e), point(-.5, 0, e), .65);
        }
        quad(d, f, 0, 16, point(-.5, .56, z1), point(.5, .56, z1), point(-.5, .56, z0), 1);
    }

    private void side(BedDesign d, int f, double[] origin, double[] u, double[] v, double light) {
        quad(d, f, 7, 9, origin, u, v, light);
    }

    private void quad(BedDesign d, int f, int y0, int h, double[] origin, double[] u, double[] v, double light) {
        BufferedImage texture = new BufferedImage(16, h, BufferedImage.TYPE_INT_ARGB);
        for (int v1 = 0; v1 < h; v1++) {
            for (int u1 = 0; u1 < 16; u1++) {
                // On side and end faces, the lower middle block (rows 5 and up, columns 2 to 13)
                // stays transparent.
                if (f >= 2 && v1 >= 5 && u1 >= 2 && u1 < 14) continue;
                int c = d.get(f, u1, y0 + v1);
                int r = (int) ((c >>> 16 & 255) * light);
                int gr = (int) ((c >>> 8 & 255) * light);
                int b = (int) ((c & 255) * light);
                texture.setRGB(u1, v1, 0xFF000000 | r << 16 | gr << 8 | b);
            }
        }
        // The transform sends texture pixel (0,0) to origin, (16,0) to u and (0,h) to v, so the
        // strip fills the parallelogram spanned by those corners.
        g.drawImage(texture, new AffineTransform((u[0] - origin[0]) / 16, (u[1] - origin[1]) / 16,
            (v[0] - origin[0]) / h, (v[1] - origin[1]) / h,
            origin[0], origin[1]), null);
    }

    private double[] point(double x, double y, double z) {
        double xr = x * cos + z * sin;
        double zr = -x * sin + z * cos;
        // Example at angle 0: point(-.5, .56, 0) gives xr = -.5 and zr = 0, and lands at (80, 89 -
        // 80·0.4704 ≈ 51.4).
        return new double[]{120 + 80 * xr, 89 + 80 * (-0.84 * y + 0.54 * zr)};
    }
}
