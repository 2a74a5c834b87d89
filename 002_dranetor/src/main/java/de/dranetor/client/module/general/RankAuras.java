/*
 * Draws an animated, mostly flat aura around the origin as groups of colored quads, handing each
 * vertex to CosmeticModules.vertex on the given WorldRenderer. draw derives two colors, a radius
 * and a rotation angle from the tier and phase. It lays down two base rings, then one of six
 * patterns selected by aura (0 to 4, with every other value taking the last branch), then an extra
 * halo when tier is positive. Every pattern is built from the helpers ring, arc, line, spark, star
 * and shard, and each of these ends in quad. No state is kept between calls, so the motion comes
 * only from phase.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.renderer.WorldRenderer;

final class RankAuras {
    private static final double TAU = Math.PI * 2.0;

    private RankAuras() {
    }

    static void draw(WorldRenderer watcher, int aura, int tier, float phase, int base) {
        // Tiers 1 to 3 blend base toward a fixed color. Tiers 4 and 5 use fixed opaque colors.
        // Tier 0, negative tiers and tiers above 5 keep base unchanged.
        int strong = tier == 1 ? mix(base, 0x859BD5, 0.30f)
                : tier == 2 ? mix(base, 0xD4F7FF, 0.55f)
                : tier == 3 ? mix(base, 0x73E3D1, 0.46f)
                : tier == 4 ? 0xFFEFD18D
                : tier == 5 ? 0xFFC3B5FF : base;
        // For tiers other than 2 to 5, bright is strong blended 65% toward white.
        int bright = tier == 2 ? 0xFF98E9DF
                : tier == 3 ? 0xFFD4A5F0
                : tier == 4 ? 0xFFFFF4D3
                : tier == 5 ? 0xFF8FE7EF : mix(strong, 0xFFFFFF, 0.65f);
        // Example: tier 2 gives radius 0.646 and offset 0.86, so at phase 10 the angle is 2.2 +
        // 0.86 = 3.06 rad. The offset staggers the starting rotation of each tier.
        double radius = 0.61 + tier * 0.018;
        double offset = tier * 0.43;
        double angle = phase * 0.22 + offset;

        // The main ring has half-width 0.007 and height 0.007. The fainter second ring sits 0.038
        // further in and slightly higher, at 0.008.
        ring(watcher, radius, 0.007, 0.007, 0.0, TAU, strong, 150);
        ring(watcher, radius - 0.038, 0.0025, 0.008, 0.0, TAU, bright, 82);

        // Eight sparks orbit with the angle, and each pulse factor runs from 0.3 to 1.0, so alpha
        // stays between 48 and 160. Two opposed arcs spin 1.7 times faster than the sparks.
        if (aura == 0) {
            for (int m = 0; m < 8; m++) {
                double a = angle + m * TAU / 8.0;
                double pulse = 0.65 + 0.35 * Math.sin(phase * 2.0f + m);
                spark(watcher, Math.cos(a) * radius, 0.026, Math.sin(a) * radius, 0.016,
                        bright, (int) (160 * pulse));
            }
            arc(watcher, radius, 0.011, 0.012, angle * 1.7, 0.38, bright, 210);
            arc(watcher, radius, 0.011, 0.012, angle * 1.7 + Math.PI, 0.38, bright, 210);
        } else if (aura == 1) {
            // Twelve rays start 0.025 outside the ring and extend 0.08 to 0.13 further, each with
            // a spark at its tip. Six sparks then counter-rotate using -angle and bob between
            // heights 0.06 and 0.16.
            for (int m = 0; m < 12; m++) {
                double a = angle * 0.55 + m * TAU / 12.0;
                double length = 0.105 + 0.025 * Math.sin(phase * 1.8 + m);
                line(watcher, Math.cos(a) * (radius + 0.025), 0.012, Math.sin(a) * (radius + 0.025),
                        Math.cos(a) * (radius + 0.025 + length), 0.012,
                        Math.sin(a) * (radius + 0.025 + length), 0.008, strong, 195);
                spark(watcher, Math.cos(a) * (radius + 0.025 + length), 0.021,
                        Math.sin(a) * (radius + 0.025 + length), 0.013, bright, 175);
            }
            for (int m = 0; m < 6; m++) {
                double a = -angle + m * TAU / 6.0;
                double y = 0.06 + 0.10 * (0.5 + 0.5 * Math.sin(phase * 1.6 + m));
                spark(watcher, Math.cos(a) * radius, y, Math.sin(a) * radius, 0.021, bright, 210);
            }
        } else if (aura == 2) {
            for (int m = 0; m < 6; m++) {
                // Each chord joins a point to the one 120° ahead, so the six chords form two
                // triangles, 0-2-4 and 1-3-5. These chords depend only on offset, so they do not
                // rotate with phase.
                double a = offset + m * TAU / 6.0;
                double b = a + TAU / 3.0;
                line(watcher, Math.cos(a) * (radius - 0.04), 0.012, Math.sin(a) * (radius - 0.04),
                        Math.cos(b) * (radius - 0.04), 0.012, Math.sin(b) * (radius - 0.04),
                        0.0045, strong, 122);
                double y = 0.09 + Math.sin(phase * 1.8 + m) * 0.025;
                shard(watcher, Math.cos(a) * radius, y, Math.sin(a) * radius, 0.027, 0.115,
                        strong, bright);
                spark(watcher, Math.cos(a) * radius, y + 0.075, Math.sin(a) * radius, 0.012,
                        bright, 180);
            }
            arc(watcher, radius + 0.055, 0.008, 0.014, -angle, 0.72, bright, 205);
            arc(watcher, radius + 0.055, 0.008, 0.014, -angle + Math.PI, 0.72, bright, 205);
        } else if (aura == 3) {
            // Sixteen embers rise and fade on staggered cycles; life wraps from 1 back to 0 every
            // 1/0.29 ≈ 3.45 units of phase.
            for (int m = 0; m < 16; m++) {
                double life = fract(phase * 0.29 + m / 16.0);
                // Example for m = 0 at phase 1: life is 0.29 and fade is sin(0.29π) ≈ 0.790, which
                // gives height 0.151 and a first spark alpha of 165. Fade is 0 at both ends of the
                // cycle, so embers appear and vanish smoothly.
                double fade = Math.sin(Math.PI * life);
                double a = m * TAU / 16.0 + angle * 0.7 + life * 0.24;
                double dist = radius + 0.025 * Math.sin(life * Math.PI);
                double x = Math.cos(a) * dist;
                double z = Math.sin(a) * dist;
                double y = 0.026 + life * 0.43;
                spark(watcher, x, y, z, 0.015 + 0.013 * fade, strong, (int) (210 * fade));
                // The trail trails 0.035 rad behind the ember and drops 0.065·fade below it. Its
                // width also scales with fade, so line skips it near the start and end of each
                // cycle.
                line(watcher, x, y, z, Math.cos(a - 0.035) * dist, y - 0.065 * fade,
                        Math.sin(a - 0.035) * dist, 0.009 * fade, bright, (int) (155 * fade));
                spark(watcher, x, y + 0.014, z, 0.009, bright, (int) (235 * fade));
            }
            arc(watcher, radius, 0.012, 0.012, angle, 1.05, bright, 210);
            arc(watcher, radius, 0.012, 0.012, angle + Math.PI, 1.05, bright, 210);
        } else if (aura == 4) {
            // Two spiral arms are drawn half a turn apart. Each sweeps 3.9 rad while its distance
            // grows from 0.24 to radius + 0.08 and its height rises by 0.16.
            for (int arm = 0; arm < 2; arm++) {
                for (int m = 0; m < 12; m++) {
                    // Dividing by 11 makes the last of the 12 points land exactly at t = 1.
                    double t = m / 11.0;
                    double a = angle + arm * Math.PI + t * 3.9;
                    double dist = 0.24 + t * (radius - 0.16);
                    double y = 0.04 + t * 0.16 + 0.025 * Math.sin(phase * 1.8 + t * 4.0);
                    double shine = 0.65 + 0.35 * Math.sin(phase * 2.3 - m * 0.48);
                    // Points 0, 3, 6 and 9 get a larger bright spark plus a star. Base alpha ramps
                    // from 100 to 225 along the arm before the shine factor is applied.
                    spark(watcher, Math.cos(a) * dist, y, Math.sin(a) * dist,
                            m % 3 == 0 ? 0.027 : 0.012, m % 3 == 0 ? bright : strong,
                            (int) ((100.0 + 125.0 * t) * shine));
                    if (m % 3 == 0) {
                        star(watcher, Math.cos(a) * dist, y, Math.sin(a) * dist, 0.042,
                                bright, 205);
                    }
                }
            }
            arc(watcher, radius + 0.04, 0.005, 0.01, -angle * 0.8, 1.1, strong, 160);
            arc(watcher, radius + 0.04, 0.005, 0.01, -angle * 0.8 + Math.PI, 1.1, strong, 160);
        } else {
            // This is the default pattern: a hexagon of linked vertices, each with a star and a
            // spark, and its heights wave with phase.
            for (int m = 0; m < 6; m++) {
                double a = offset + m * TAU / 6.0;
                double b = offset + (m + 1) * TAU / 6.0;
                double x = Math.cos(a) * radius;
                double z = Math.sin(a) * radius;
                double y = 0.075 + 0.035 * Math.sin(phase * 1.6 + m);
                line(watcher, x, y, z, Math.cos(b) * radius, 0.075 + 0.035 * Math.sin(phase * 1.6 + m + 1), Math.sin(b) * radius,
                        0.004, strong, 145);
                star(watcher, x, y, z, 0.044, bright, 225);
                spark(watcher, x, y, z, 0.022, strong, 230);
            }
            // Two arc pairs are drawn, the outer one turning with angle and the inner one turning
            // the other way 1.25 times faster.
            arc(watcher, radius + 0.08, 0.009, 0.014, angle, 0.9, bright, 210);
            arc(watcher, radius + 0.08, 0.009, 0.014, angle + Math.PI, 0.9, bright, 210);
            arc(watcher, radius - 0.075, 0.005, 0.012, -angle * 1.25, 0.8, strong, 175);
            arc(watcher, radius - 0.075, 0.005, 0.012, -angle * 1.25 + Math.PI, 0.8, strong, 175);
            // Two fixed chevrons are placed along +z at z = 0.22 and z = 0.335. Each has its apex
            // 0.07 ahead of its ends at x = ±0.12. They do not rotate with angle.
            for (int side = 0; side < 2; side++) {
                double z = 0.22 + side * 0.115;
                line(watcher, -0.12, 0.019, z - 0.045, 0.0, 0.019, z + 0.025,
                        0.012, bright, 205);
                line(watcher, 0.0, 0.019, z + 0.025, 0.12, 0.019, z - 0.045,
                        0.012, bright, 205);
            }
        }

        if (tier > 0) {
            // The outer halo at radius + 0.12 is drawn only for tiers above zero.
            ring(watcher, radius + 0.12, 0.0025, 0.009, 0.0, TAU, bright, 75);
        }
    }

    /**
     * Returns a value in [0, 1) for negative inputs as well. For example, -0.25 becomes 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Forces the top byte to 0xff so the blended color is fully opaque.
     */
    private static int mix(int a, int b, float t) {
        return 0xff000000 | RankTextures.mix(a, b, t);
    }

    /**
     * Keeps the RGB bits and replaces the top byte with value clamped to 0 to 255. For example,
     * 300 becomes 255 and -5 becomes 0.
     */
    private static int alpha(int color, int value) {
        return color & 0x00ffffff | (Math.max(0, Math.min(255, value)) << 24);
    }

    /**
     * Builds a flat annulus segment at height y spanning from radius - width to radius + width.
     * Segment count scales to 96 per full turn with a floor of 2, so an arc slice of span 0.0475
     * rad gives ceil(0.73) = 1, which is raised to 2.
     */
    private static void ring(WorldRenderer watcher, double radius, double width, double y, double start,
            double span, int color, int top) {
        int ring = Math.max(2, (int) Math.ceil(96.0 * (span / TAU)));
        // Three passes are drawn from widest and faintest to narrowest and strongest: 4× width at
        // top/10, 2× at top/4, then 1× at top. The core is drawn last, after the glow.
        for (int pass = 2; pass >= 0; pass--) {
            double spread = width * (pass == 2 ? 4 : pass == 1 ? 2 : 1);
            int tint = alpha(color, pass == 2 ? top / 10 : pass == 1 ? top / 4 : top);
            for (int m = 0; m < ring; m++) {
                double a0 = start + span * m / ring;
                double a1 = start + span * (m + 1) / ring;
                quad(watcher, Math.cos(a0) * (radius - spread), y, Math.sin(a0) * (radius - spread),
                        Math.cos(a1) * (radius - spread), y, Math.sin(a1) * (radius - spread),
                        Math.cos(a1) * (radius + spread), y, Math.sin(a1) * (radius + spread),
                        Math.cos(a0) * (radius + spread), y, Math.sin(a0) * (radius + spread), tint);
            }
        }
    }

    private static void arc(WorldRenderer watcher, double radius, double width, double y, double start,
            double span, int color, int top) {
        // Splits the span into eight slices whose width grows from 0.25 to 1.0 and whose alpha
        // grows from 0.15 to 1.0 of top, so the arc brightens toward start + span. With top 210,
        // the slices run from 31 up to 210.
        for (int m = 0; m < 8; m++) {
            ring(watcher, radius, width * (0.25 + 0.75 * m / 7.0), y, start + span * m / 8.0,
                    span / 8.0, color, (int) (top * (0.15 + 0.85 * m / 7.0)));
        }
    }

    private static void line(WorldRenderer watcher, double x0, double y0, double z0, double x1,
            double y1, double z1, double width, int color, int top) {
        double xd = x1 - x0;
        double zd = z1 - z0;
        double length = Math.sqrt(xd * xd + zd * zd);
        if (length < 0.00001 || width < 0.00001 || top < 1) {
            return;
        }
        double ox = -zd / length * width;
        double oz = xd / length * width;
        for (int pass = 2; pass >= 0; pass--) {
            // Glow passes are 3× and 1.7× the half-width at top/10 and top/4, followed by the core
            // at top.
            double thick = pass == 2 ? 3.0 : pass == 1 ? 1.7 : 1.0;
            int tint = alpha(color, pass == 2 ? top / 10 : pass == 1 ? top / 4 : top);
            quad(watcher, x0 - ox * thick, y0, z0 - oz * thick, x1 - ox * thick, y1,
                    z1 - oz * thick, x1 + ox * thick, y1, z1 + oz * thick,
                    x0 + ox * thick, y0, z0 + oz * thick, tint);
        }
    }

    private static void spark(WorldRenderer watcher, double x, double y, double z, double radius,
            int color, int top) {
        if (top < 1) {
            return;
        }
        for (int pass = 2; pass >= 0; pass--) {
            double size = radius * (pass == 2 ? 2.5 : pass == 1 ? 1.6 : 1.0);
            int tint = alpha(color, pass == 2 ? top / 12 : pass == 1 ? top / 4 : top);
            quad(watcher, x - size, y, z, x, y + size, z, x + size, y, z, x, y - size, z, tint);
            quad(watcher, x, y, z - size, x, y + size, z, x, y, z + size, x, y - size, z, tint);
            quad(watcher, x - size, y, z, x, y, z + size, x + size, y, z, x, y, z - size, tint);
        }
    }

    private static void star(WorldRenderer watcher, double x, double y, double z, double radius,
            int color, int top) {
        for (int pass = 1; pass >= 0; pass--) {
            double size = radius * (pass == 1 ? 1.65 : 1.0);
            double waist = size * 0.20;
            int tint = alpha(color, pass == 1 ? top / 6 : top);
            quad(watcher, x - size, y, z, x, y, z + waist, x + size, y, z, x, y, z - waist, tint);
            quad(watcher, x - waist, y, z, x, y, z + size, x + waist, y, z, x, y, z - size, tint);
        }
    }

    private static void shard(WorldRenderer watcher, double x, double y, double z, double radius,
            double height, int first, int second) {
        for (int m = 0; m < 6; m++) {
            double a0 = m * TAU / 6.0;
            double a1 = (m + 1) * TAU / 6.0;
            int faceUp = alpha(m < 3 ? first : second, 205);
            int faceDown = alpha(first, 165);
            quad(watcher, x, y + height / 2.0, z, x + Math.cos(a0) * radius, y,
                    z + Math.sin(a0) * radius, x + Math.cos(a1) * radius, y,
                    z + Math.sin(a1) * radius, x, y + height / 2.0, z, faceUp);
            quad(watcher, x, y - height / 2.0, z, x + Math.cos(a1) * radius, y,
                    z + Math.sin(a1) * radius, x + Math.cos(a0) * radius, y,
                    z + Math.sin(a0) * radius, x, y - height / 2.0, z, faceDown);
        }
    }

    private static void quad(WorldRenderer watcher, double ax, double ay, double az, double bx, double by,
            double bz, double cx, double cy, double cz, double dx, double dy, double dz, int color) {
        CosmeticModules.vertex(watcher, ax, ay, az, color);
        CosmeticModules.vertex(watcher, bx, by, bz, color);
        CosmeticModules.vertex(watcher, cx, cy, cz, color);
        CosmeticModules.vertex(watcher, dx, dy, dz, color);
    }
}
