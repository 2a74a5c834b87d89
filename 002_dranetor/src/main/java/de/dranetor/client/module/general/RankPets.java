/*
 * Emits the quads of one animated companion figure into the WorldRenderer the caller passes; every
 * shape ends in quad(), which hands four flat-coloured vertices to CosmeticModules.vertex. draw()
 * derives three shades from the rank colour and adds a slow vertical bob. It then builds the
 * chosen figure from boxes, double pyramids, flat rings and wings placed relative to the origin
 * and animated only by t. Triangles are sent as quads with a repeated vertex, so the buffer only
 * ever receives four-vertex primitives.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.renderer.WorldRenderer;

/**
 * Draws the rank companions as small shapes of coloured quads around the origin, which RankLooks
 * has already put on the shoulder. {@code kind} picks the figure (the item level; anything outside
 * 1–4 falls to the star spirit), {@code variant} shifts the colours, {@code t} is the time in
 * seconds and {@code base} the rank colour.
 */
final class RankPets {
    private static final double TAU = Math.PI * 2.0;

    private RankPets() {
    }

    static void draw(WorldRenderer w, int kind, int variant, float t, int base) {
        // Each variant step adds 6 % more white: variant 0 mixes 12 %, variant 2 mixes 24 %. mix()
        // clamps the factor, so variants from 15 on give plain white.
        int body = mix(base, 0xFFFFFF, 0.12f + variant * 0.06f);
        int dark = mix(base, 0x101826, 0.45f);
        int light = mix(base, 0xFFFFFF, 0.6f);
        // The bob swings ±0.012 units with a period of about 3 s (2π / 2.1).
        double bob = Math.sin(t * 2.1) * 0.012;
        if (kind == 1) {
            // Wisp: a glowing core, a halo ring and two small eyes.
            octahedron(w, 0, 0.10 + bob, 0, 0.075, body, light);
            // The halo turns at 1.4 rad/s and is drawn at alpha 150.
            ring(w, 0, 0.10 + bob, 0, 0.11, 0.012, t * 1.4, light, 150);
            eyes(w, 0.10 + bob, 0.07, dark);
        } else if (kind == 2) {
            // Crystal: a tall gem with three shards circling it.
            octahedron(w, 0, 0.11 + bob, 0, 0.06, body, light);
            // Three shards 120° apart orbit at radius 0.11, each bobbing with its own phase m.
            for (int m = 0; m < 3; m++) {
                double a = t * 1.2 + m * TAU / 3.0;
                octahedron(w, Math.cos(a) * 0.11, 0.11 + bob + Math.sin(t * 2 + m) * 0.02, Math.sin(a) * 0.11, 0.018, light, body);
            }
            eyes(w, 0.11 + bob, 0.055, dark);
        } else if (kind == 3) {
            // Phoenix: a small body with flapping wings and a tail.
            double flap = Math.sin(t * 7.0) * 0.6;
            // Flap swings ±0.6 rad at 7 rad/s; the body, head and beak boxes sit at fixed offsets
            // above the bob.
            box(w, 0, 0.10 + bob, 0, 0.05, 0.045, 0.06, body);
            box(w, 0, 0.15 + bob, 0.035, 0.035, 0.035, 0.035, body);
            box(w, 0, 0.15 + bob, 0.075, 0.012, 0.01, 0.02, light);
            // Side -1 and 1 draw the same wing mirrored in x.
            for (int side = -1; side <= 1; side += 2) wing(w, side, 0.12 + bob, flap, light);
            // The tail fans out backwards along -z and sags below the body.
            quad(w, -0.02, 0.09 + bob, -0.06, 0.02, 0.09 + bob, -0.06, 0.035, 0.07 + bob, -0.13, -0.035, 0.07 + bob, -0.13, dark);
        } else if (kind == 4) {
            // Orbit: a small planet with a tilted ring and a moon.
            box(w, 0, 0.10 + bob, 0, 0.055, 0.055, 0.055, body);
            // The ring turns slower than the wisp's and is drawn at alpha 190.
            ring(w, 0, 0.10 + bob, 0, 0.095, 0.01, t * 0.8, light, 190);
            double a = t * 1.9;
            // The moon circles at radius 0.13, slightly above the planet's centre.
            box(w, Math.cos(a) * 0.13, 0.13 + bob, Math.sin(a) * 0.13, 0.015, 0.015, 0.015, light);
            eyes(w, 0.10 + bob, 0.056, dark);
        } else {
            // Star spirit: a bright core with five rays that pulse.
            octahedron(w, 0, 0.11 + bob, 0, 0.05, light, body);
            // Pulse runs between 0.6 and 1.0, so the ray tips move between 0.072 and 0.12 from the
            // core.
            double pulse = 0.8 + 0.2 * Math.sin(t * 3.0);
            for (int m = 0; m < 5; m++) {
                double a = t * 0.6 + m * TAU / 5.0;
                double x = Math.cos(a) * 0.12 * pulse, z = Math.sin(a) * 0.12 * pulse;
                // Each ray is a thin diamond from the core centre to its tip; its thickness comes
                // from the 0.01 height spread at 30 % of its length.
                quad(w, x * 0.3, 0.115 + bob, z * 0.3, x, 0.11 + bob, z, x * 0.3, 0.105 + bob, z * 0.3, 0, 0.11 + bob, 0, body);
            }
            eyes(w, 0.11 + bob, 0.045, dark);
        }
    }

    private static int mix(int a, int b, float f) {
        // ORs in full alpha, so the shades are always opaque; the factor is clamped to 0..1 first.
        return 0xFF000000 | RankTextures.mix(a, b, Math.max(0f, Math.min(1f, f)));
    }

    private static int alpha(int color, int value) {
        // Replaces the top byte with the value clamped to 0..255: alpha(0xFFAABBCC, 150) gives
        // 0x96AABBCC.
        return color & 0x00FFFFFF | Math.max(0, Math.min(255, value)) << 24;
    }

    /** Two dark eye dots on the front (+z) face at height y. */
    private static void eyes(WorldRenderer w, double y, double front, int color) {
        // The two eyes sit 0.02 left and right of centre, 0.01 above the given height.
        for (int side = -1; side <= 1; side += 2)
            box(w, side * 0.02, y + 0.01, front, 0.008, 0.012, 0.004, color);
    }

    /** Axis-aligned box around (x, y, z) with half sizes hx, hy, hz. */
    private static void box(WorldRenderer w, double x, double y, double z, double hx, double hy, double hz, int c) {
        double x0 = x - hx, x1 = x + hx, y0 = y - hy, y1 = y + hy, z0 = z - hz, z1 = z + hz;
        // The six faces in order: top, bottom, +z, -z, -x, +x, each with its own vertex order.
        quad(w, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
        quad(w, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
        quad(w, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
        quad(w, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
        quad(w, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
        quad(w, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
    }

    /** Double pyramid; the upper faces in {@code top}, the lower ones in {@code bottom}. */
    private static void octahedron(WorldRenderer w, double x, double y, double z, double r, int top, int bottom) {
        for (int m = 0; m < 4; m++) {
            double a0 = m * TAU / 4.0, a1 = (m + 1) * TAU / 4.0;
            // Corners at 0°, 90°, 180° and 270° form a square of radius r in the XZ plane around
            // the centre.
            double ax = x + Math.cos(a0) * r, az = z + Math.sin(a0) * r, bx = x + Math.cos(a1) * r, bz = z + Math.sin(a1) * r;
            // Repeating the apex turns the quad into a triangle.
            quad(w, x, y + r * 1.5, z, ax, y, az, bx, y, bz, x, y + r * 1.5, z, top);
            // The upper apex stands 1.5 r above and the lower one 1.2 r below. The lower faces
            // list b before a, reversing their order against the upper ones.
            quad(w, x, y - r * 1.2, z, bx, y, bz, ax, y, az, x, y - r * 1.2, z, bottom);
        }
    }

    /** Flat ring in the XZ plane, turned by {@code spin}, in 24 pieces. */
    private static void ring(WorldRenderer w, double x, double y, double z, double r, double width, double spin, int color, int a) {
        int c = alpha(color, a);
        for (int m = 0; m < 24; m++) {
            double a0 = spin + m * TAU / 24.0, a1 = spin + (m + 1) * TAU / 24.0;
            // The band runs from r - width to r + width, in 24 straight pieces.
            double ri = r - width, ro = r + width;
            quad(w, x + Math.cos(a0) * ri, y, z + Math.sin(a0) * ri, x + Math.cos(a1) * ri, y, z + Math.sin(a1) * ri,
                    x + Math.cos(a1) * ro, y, z + Math.sin(a1) * ro, x + Math.cos(a0) * ro, y, z + Math.sin(a0) * ro, c);
        }
    }

    /** A wing on side -1 or 1, lifted by {@code flap} radians. */
    private static void wing(WorldRenderer w, int side, double y, double flap, int color) {
        // At flap 0 the tip reaches 0.14 straight out; at 0.6 rad it rises by about 0.079 and
        // reaches out about 0.116.
        double reach = 0.14, lift = Math.sin(flap) * reach, out = Math.cos(flap) * reach;
        quad(w, side * 0.04, y, 0.04, side * 0.04, y, -0.04, side * (0.04 + out), y + lift, -0.06, side * (0.04 + out), y + lift, 0.02, color);
    }

    private static void quad(WorldRenderer w, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz, int color) {
        // Vertices go out in a, b, c, d order, so callers fix each face's orientation by their
        // argument order.
        CosmeticModules.vertex(w, ax, ay, az, color);
        CosmeticModules.vertex(w, bx, by, bz, color);
        CosmeticModules.vertex(w, cx, cy, cz, color);
        CosmeticModules.vertex(w, dx, dy, dz, color);
    }
}
