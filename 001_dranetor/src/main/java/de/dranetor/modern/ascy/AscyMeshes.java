/*
 * Builds the character's reusable meshes once, in "character space", into shape slots reserved
 * from MeshBuilder. build reserves 24 consecutive indices, stores them in the static index fields,
 * and for each slot opens a shape, emits geometry through the helper routines and closes it. The
 * helpers emit strips of vertices under MeshBuilder's current transform, with push/pop keeping
 * each translate, scale or rotate local. sphereMesh, torus and tube set no colour, so they use
 * whatever colour the caller last set with col. The index fields hold meaningful values only after
 * build has run; the built flag makes later calls return at once.
 */
package de.dranetor.modern.ascy;

/**
 * All reusable Ascy meshes, built once into the mesh registry. Coordinates are in "character space":
 * the body is a sphere of radius {@link #R} centred at the origin and the face looks towards +Z.
 */
public final class AscyMeshes {

    /**
     * Body radius; planet scales its unit normals by the same 0.6, and the seam torus at 0.602
     * sits just outside this surface.
     */
    public static final float R = 0.6f;       // body radius
    public static final float TILT_X = 21.8f;
    public static final float TILT_Z = 11.5f;

    /**
     * Set in build to base+18 to base+23; ringGold, declared below, takes base+17.
     */
    static int witchHat, beanie, sunglasses, ringHalloween, pumpkinStem, winterHat;

    // Indices are package-visible so other Ascy classes can reference them.
    static int planet, ring, ringGold, seam, arrow, sphere, hand, antenna, eye, cheek, crater;
    /**
     * One index per mouth kind: MOUTH[i] is base+10+i and holds the geometry of mouth(i), so kinds
     * 0 to 6 fill slots 10 to 16.
     */
    static final int[] MOUTH = new int[7];

    private static boolean built;

    private AscyMeshes() {}

    /**
     * Unpacks 0xRRGGBB into three channels in 0..1, ignoring any bits above 24; for example
     * 0xFF8000 gives {1, 0.502, 0}.
     */
    static float[] rgb(int c) {
        return new float[] { ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f };
    }
    /**
     * Linear interpolation per channel with no clamping: t = 0 gives a, t = 1 gives b.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t };
    }
    private static void col(float[] c, float a) { MeshBuilder.color(c[0], c[1], c[2], a); }

    static void build() {
        if (built) return;
        built = true;
        // Exactly 24 slots are needed: 10 single meshes, 7 mouths and 7 ring/accessory meshes.
        int base = MeshBuilder.allocate(24);
        // Accessory and stage meshes take the upper slots, each in its own shape.
        ringGold      = base + 17;
        witchHat      = base + 18;
        beanie        = base + 19;
        sunglasses    = base + 20;
        ringHalloween = base + 21;
        pumpkinStem   = base + 22;
        winterHat     = base + 23;
        // Build order does not matter, because each beginShape names its own slot.
        MeshBuilder.beginShape(winterHat, 1);
        winterHat();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(witchHat, 1);
        witchHat();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(beanie, 1);
        beanie();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(sunglasses, 1);
        sunglasses();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(ringHalloween, 1);
        // Same three radii and thicknesses as ring(), so it lines up with the normal ring and
        // differs only in band colours.
        annulus(0.805f, 0.915f, 0.022f, 0xFFB37A, 0x8B5CF6);
        annulus(0.94f, 1.11f, 0.026f, 0xFFB37A, 0x8B5CF6);
        annulus(1.135f, 1.185f, 0.018f, 0xFFB37A, 0x8B5CF6);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(pumpkinStem, 1);
        col(rgb(0x3F6212), 1f);
        // One tapered segment starting at y 0.9, above the body top at 0.6; tube caps its far end
        // with a ball of radius 0.07.
        tube(new float[][] {
            { 0f, 0.9f, 0f }, { 0.08f, 1.25f, 0.02f }}, 0.12f, 0.07f, 8);
        MeshBuilder.endShape();
        planet = base;
        ring = base + 1;
        seam = base + 2;
        arrow = base + 3;
        sphere = base + 4;
        hand = base + 5;
        antenna = base + 6;
        eye = base + 7;
        cheek = base + 8;
        crater = base + 9;
        for (int i = 0; i < MOUTH.length; i++) MOUTH[i] = base + 10 + i;

        MeshBuilder.beginShape(planet, 1);
        planet();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(ring, 1);
        ring(false);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(ringGold, 1);
        ring(true);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(seam, 1);
        // Thin torus in the xz plane around the body's equator.
        torus(0.602f, 0.011f, 96, 8);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(arrow, 1);
        // Two strokes form an upward chevron; the three balls round the tips and the joint.
        tube(new float[][] {{ -0.12f, 0, 0 }, { 0f, 0.14f, 0 }}, 0.038f, 0.038f, 10);
        tube(new float[][] {{ 0f, 0.14f, 0 }, { 0.12f, 0, 0 }}, 0.038f, 0.038f, 10);
        ball(-0.12f, 0f, 0f, 0.038f);
        ball(0f, 0.14f, 0f, 0.038f);
        ball(0.12f, 0f, 0f, 0.038f);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(sphere, 1);
        // Radius 1, so users can scale it to any size.
        sphereMesh(1f, 24, 16);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(hand, 1);
        // A main ball plus a smaller one offset up, left and slightly forward.
        ball(0f, 0f, 0f, 0.13f);
        ball(-0.1f, 0.075f, 0.02f, 0.058f);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(antenna, 1);
        // Five-point curved path whose radius tapers from 0.04 to 0.018; it starts at y 0.54,
        // inside the body, so its base does not show a gap.
        tube(new float[][] {
            { 0f, 0.54f, -0.02f }, { 0.035f, 0.67f, -0.03f }, { 0.07f, 0.78f, -0.04f },
            { 0.11f, 0.84f, -0.035f }, { 0.14f, 0.88f, -0.03f }}, 0.04f, 0.018f, 10);
        MeshBuilder.push();
        MeshBuilder.translate(0f, 0.56f, -0.02f);
        // Turns the torus axis from y towards z, so the little ring around the antenna base stands
        // in the xy plane.
        MeshBuilder.rotate(90f, 1f, 0f, 0f);
        torus(0.055f, 0.02f, 24, 8);
        MeshBuilder.pop();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(eye, 1);
        eye();
        MeshBuilder.endShape();
        MeshBuilder.beginShape(cheek, 1);
        disc(0.075f, 0.045f, 0.006f, rgb(0xFF8FB8), 1f);
        MeshBuilder.endShape();
        MeshBuilder.beginShape(crater, 1);
        // Unit-size disc at 55% alpha, meant to be scaled and placed by whoever draws craters.
        disc(1f, 1f, 0.010f, rgb(0x163A9E), 0.55f);
        MeshBuilder.endShape();
        // Kind 6 falls to mouth's default branch.
        for (int i = 0; i < MOUTH.length; i++) {
            MeshBuilder.beginShape(MOUTH[i], 1);
            mouth(i);
            MeshBuilder.endShape();
        }
    }

    // ---------------- planet body ----------------

    private static double field(double x, double y, double z, double s, double o) {
        // Sum of three sine terms whose magnitude cannot exceed 1 + 0.8 + 0.45 = 2.25; s scales
        // the frequencies and o shifts the phases, so different (s, o) pairs give unrelated
        // patterns.
        return Math.sin(x * 4.1 * s + o) * Math.cos(y * 3.3 * s - o * 0.7)
            + Math.sin(z * 3.7 * s + y * 2.1 * s + o * 1.3) * 0.8
            + Math.sin((x + z) * 5.3 * s - o) * 0.45;
    }

    /**
     * Seven points, all with negative z, so they lie on the back half, away from the face at +Z.
     */
    private static final float[][] CRATERS = {
        { -0.55f, 0.25f, -0.75f }, { 0.4f, -0.35f, -0.8f }, { -0.9f, -0.25f, -0.2f },
        { 0.85f, 0.35f, -0.35f }, { 0.1f, 0.7f, -0.7f }, { -0.3f, -0.75f, -0.55f },
        { 0.65f, -0.6f, -0.4f } };

    /** Unit-sphere normal at (x,y,z) -> terrain colour. */
    private static float[] planetColor(float nx, float ny, float nz) {
        float[] lo = rgb(0x1E44C8), hi = rgb(0x66C8FF);
        // Diagonal gradient from lower-left to upper-right; at nx = ny = 0, g = 0.5 gives the
        // midpoint colour, and g is clamped to 0..1.
        float g = Math.max(0f, Math.min(1f, ((nx + ny) * 0.5f) * 0.90f + 0.50f));
        float[] c = mix(lo, hi, g);
        // Adds a ±0.035 latitude stripe; channels are not clamped afterwards, so values can go
        // slightly beyond 0..1.
        float stripe = (float) Math.sin(ny * 22f) * 0.035f;
        c = new float[] { c[0] + stripe, c[1] + stripe, c[2] + stripe };
        // Normals within 35° of +Z (nz > about 0.819) form the face area, which keeps the plain
        // gradient with no terrain or clouds.
        boolean face = nz > Math.cos(Math.toRadians(35));
        if (!face) {
            double f = field(nx, ny, nz, 1.0, 0.3);
            // Teal patches start where f exceeds 0.75 and reach full teal at f ≥ about 1.083.
            if (f > 0.75) c = mix(c, rgb(0x7CE0D0), (float) Math.min(1.0, (f - 0.75) * 3.0));
            double cl = field(nx, ny, nz, 1.6, 2.1);
            // White cloud cover starts at cl > 1.05 and is capped at a 45% mix.
            if (cl > 1.05) c = mix(c, new float[] { 1f, 1f, 1f }, (float) Math.min(0.45, (cl - 1.05) * 1.2));
        }
        return c;
    }

    private static void planet() {
        planet(null, 1f);
    }

    /**
     * The planet body. With a {@code tint} each vertex's brightness is recoloured to the tint and
     * then mixed 30% towards the flat tint; {@code alpha} is applied to every vertex.
     */
    static void planet(float[] tint, float alpha) {
        // 32 stacks by 48 slices; each stack is one strip, and i runs to sl inclusive so the strip
        // closes at 360°.
        int sl = 48, st = 32;
        for (int j = 0; j < st; j++) {
            MeshBuilder.begin(2);
            for (int i = 0; i <= sl; i++) {
                // k = 1 first emits the lower ring vertex, then the upper one, giving alternating
                // pairs along the strip.
                for (int k = 1; k >= 0; k--) {
                    // th runs from 0 at +Y to π at -Y; ph = 0 points at +Z, the face direction.
                    double th = Math.PI * (j + k) / st;
                    double ph = 2 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    float[] c = planetColor(nx, ny, nz);
                    if (tint != null) {
                        float l = (c[0] + c[1] + c[2]) / 3f; // band brightness
                        // For example, tint (1,0,0) at brightness l = 0.5 gives 0.575 red, mixed
                        // 30% towards 1, which is 0.7025.
                        c = mix(new float[] { tint[0] * l * 1.15f, tint[1] * l * 1.15f, tint[2] * l * 1.15f }, tint, 0.30f);
                    }
                    col(c, alpha);
                    MeshBuilder.normal(nx, ny, nz);
                    MeshBuilder.vertex(nx * 0.6f, ny * 0.6f, nz * 0.6f);
                }
            }
            MeshBuilder.end();
        }
    }

    // ---------------- ring ----------------

    private static void ring(boolean gold) {
        annulus(0.805f, 0.915f, 0.022f, gold);
        annulus(0.94f, 1.11f, 0.026f, gold);
        annulus(1.135f, 1.185f, 0.018f, gold);
    }

    /** A multi-band ring annulus in the default or gold colours. */
    private static void annulus(float r0, float r1, float th, boolean gold) {
        // Default ring: light band 0xDDF4FF and blue 0x4F9EEA; gold: cream and amber.
        annulus(r0, r1, th, gold ? 0xFFF1C2 : 0xDDF4FF, gold ? 0xE0A93A : 0x4F9EEA);
    }

    /** The three-annulus ring with custom band colours. */
    static void ringCustom(float[] ca, float[] cb) {
        // annulus takes packed colours, so the float colours are packed back into ints.
        int a = toInt(ca), b = toInt(cb);
        annulus(0.805f, 0.915f, 0.022f, a, b);
        annulus(0.94f, 1.11f, 0.026f, a, b);
        annulus(1.135f, 1.185f, 0.018f, a, b);
    }

    private static int toInt(float[] c) {
        return (clampByte(c[0]) << 16) | (clampByte(c[1]) << 8) | clampByte(c[2]);
    }

    private static int clampByte(float v) {
        // Rounds a 0..1 channel to a byte and clamps it; for example 1.2 gives 306, clamped to
        // 255.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    /** Annulus in the local xz plane with two alternating bands (ca, cb) and dark edge rims. */
    static void annulus(float r0, float r1, float th, int ca, int cb) {
        float[] a = rgb(ca), b = rgb(cb);
        int n = 128;
        // Band boundaries fall at fixed multiples of about 0.0714 from the centre, so the colour
        // pattern depends on absolute radius, not on r0.
        float bandW = 0.5f / 7f; // fixed band width in radius units
        // top / bottom faces (bands)
        for (int side = 0; side < 2; side++) {
            // Top face at +th/2 with normal +Y, bottom at -th/2 with normal -Y.
            float y = side == 0 ? th / 2 : -th / 2, ny = side == 0 ? 1 : -1;
            // The 1e-4 margin stops a zero-width strip from being emitted when floating error
            // leaves r just below r1.
            for (float r = r0; r < r1 - 1e-4f; ) {
                // Example with r0 = 0.805: 0.805/0.0714 = 11.27 gives band 11 (odd, colour cb) up
                // to 0.857; then band 12 (even, colour ca) up to r1 = 0.915. The +1e-4 keeps a
                // boundary value such as 0.857 from flooring back into band 11.
                int band = (int) Math.floor(r / bandW + 1e-4);
                float rn = Math.min(r1, (band + 1) * bandW);
                float[] c = (band % 2 == 0 ? a : b);
                MeshBuilder.begin(2);
                for (int i = 0; i <= n; i++) {
                    double ph = 2 * Math.PI * i / n;
                    float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                    col(c, 1f);
                    MeshBuilder.normal(0, ny, 0);
                    // Vertex order is reversed on the bottom face, so its winding matches its
                    // downward normal.
                    if (side == 0) { MeshBuilder.vertex(cs * rn, y, sn * rn); MeshBuilder.vertex(cs * r, y, sn * r); }
                    else           { MeshBuilder.vertex(cs * r, y, sn * r);   MeshBuilder.vertex(cs * rn, y, sn * rn); }
                }
                MeshBuilder.end();
                r = rn;
            }
        }
        // darker rims on the inner (r0) and outer (r1) edges
        for (int e = 0; e < 2; e++) {
            // The inner rim's normal points towards the centre (s = -1) and the outer rim's points
            // away from it.
            float r = e == 0 ? r0 : r1, s = e == 0 ? -1 : 1;
            // Rims are 25% darker than the band colour: the inner rim uses ca and the outer rim
            // uses cb.
            float[] c = mix(e == 0 ? a : b, new float[] { 0f, 0f, 0f }, 0.25f);
            MeshBuilder.begin(2);
            for (int i = 0; i <= n; i++) {
                double ph = 2 * Math.PI * i / n;
                float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                col(c, 1f);
                MeshBuilder.normal(s * cs, 0, s * sn);
                MeshBuilder.vertex(cs * r, th / 2, sn * r);
                MeshBuilder.vertex(cs * r, -th / 2, sn * r);
            }
            MeshBuilder.end();
        }
    }

    // ---------------- accessories ----------------

    private static void witchHat() {
        float[] purple = rgb(0x4C1D95), band = rgb(0xF59E0B);
        // brim
        col(purple, 1f);
        MeshBuilder.push();
        // Brim is a 0.4 sphere flattened to a half-height of 0.032.
        MeshBuilder.scale(1f, 0.08f, 1f);
        sphereMesh(0.4f, 32, 12);
        MeshBuilder.pop();
        // hat band torus
        col(band, 1f);
        MeshBuilder.push();
        MeshBuilder.translate(0f, 0.04f, 0f);
        torus(0.21f, 0.03f, 32, 8);
        MeshBuilder.pop();
        // cone
        col(purple, 1f);
        int st = 14;
        for (int j = 0; j < st; j++) {
            MeshBuilder.begin(2);
            for (int i = 0; i <= 24; i++) {
                for (int k = 1; k >= 0; k--) {
                    // t runs from 0 at the base to 1 at the tip: the radius shrinks from 0.22 to
                    // 0, the height rises from 0.04 to 0.5, and bend moves the tip up to 0.14
                    // towards -X.
                    float t = (j + k) / (float) st;
                    float r = 0.22f * (1f - t);
                    float y = 0.04f + t * 0.46f;
                    float bend = t * t * 0.14f;
                    double a = 2 * Math.PI * i / 24;
                    float x = (float) Math.cos(a), z = (float) Math.sin(a);
                    // The fixed upward 0.4 tilts each normal out along the cone's slope.
                    MeshBuilder.normal(x, 0.4f, z);
                    MeshBuilder.vertex(x * r - bend, y, z * r);
                }
            }
            MeshBuilder.end();
        }
    }

    private static void beanie() {
        col(rgb(0xDC2626), 1f);
        MeshBuilder.push();
        // The y scale of 0.75 squashes the 0.63 hemisphere, just outside the body radius, to a
        // height of about 0.47.
        MeshBuilder.scale(1f, 0.75f, 1f);
        // upper hemisphere shell
        int sl = 32, st = 10;
        for (int j = 0; j < st; j++) {
            MeshBuilder.begin(2);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    // th only reaches π/2, so this is the upper half of the sphere.
                    double th = (Math.PI / 2) * (j + k) / st;
                    double ph = 2 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    MeshBuilder.normal(nx, ny, nz);
                    MeshBuilder.vertex(nx * 0.63f, ny * 0.63f, nz * 0.63f);
                }
            }
            MeshBuilder.end();
        }
        // Popped before the brim and pom, so the squash does not flatten them.
        MeshBuilder.pop();
        // brim ring + pom
        col(rgb(0xF8FAFC), 1f);
        torus(0.60f, 0.06f, 40, 8);
        // Pom centred at 0.52, just above the squashed crown at about 0.47.
        ball(0f, 0.52f, 0f, 0.11f);
    }

    private static void winterHat() {
        // hemisphere shell with horizontal bands
        MeshBuilder.push();
        MeshBuilder.scale(1f, 0.82f, 1f);
        int sl = 32, st = 12;
        for (int j = 0; j < st; j++) {
            // Light blue on stacks 1, 5 and 9; dark blue on the rest.
            col(rgb((j % 4 == 1) ? 0x7DD3FC : 0x1E3A8A), 1f);
            MeshBuilder.begin(2);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    double th = (Math.PI / 2) * (j + k) / st;
                    double ph = 2 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    MeshBuilder.normal(nx, ny, nz);
                    MeshBuilder.vertex(nx * 0.63f, ny * 0.63f, nz * 0.63f);
                }
            }
            MeshBuilder.end();
        }
        MeshBuilder.pop();
        // brim + pom
        col(rgb(0xF8FAFC), 1f);
        torus(0.61f, 0.075f, 40, 8);
        ball(0f, 0.60f, 0f, 0.14f);
        // three crossed bars on the front
        col(rgb(0xE0F2FE), 1f);
        for (int a = 0; a < 3; a++) {
            MeshBuilder.push();
            MeshBuilder.translate(0f, 0.24f, 0.58f);
            // Three bars at 0°, 60° and 120° around the front axis cross at one point, giving six
            // spokes.
            MeshBuilder.rotate(a * 60, 0f, 0f, 1f);
            tube(new float[][] {{ -0.1f, 0, 0 }, { 0.1f, 0, 0 }}, 0.016f, 0.016f, 5);
            MeshBuilder.pop();
        }
    }

    private static void sunglasses() {
        float[] dark = rgb(0x111827);
        for (int s = -1; s <= 1; s += 2) {
            MeshBuilder.push();
            MeshBuilder.translate(s * 0.21f, 0.10f, 0.6f);
            // Each lens is a 0.125 sphere flattened to 35% depth and centred on the face front at
            // z = 0.6.
            MeshBuilder.scale(1f, 1f, 0.35f);
            col(dark, 1f);
            sphereMesh(0.125f, 20, 10);
            MeshBuilder.pop();
        }
        // bridge
        col(dark, 1f);
        tube(new float[][] { { -0.1f, 0.14f, 0.6f }, { 0.1f, 0.14f, 0.6f } }, 0.018f, 0.018f, 6);
    }

    static void torus(float big, float small, int n, int m) {
        for (int i = 0; i < n; i++) {
            MeshBuilder.begin(2);
            for (int j = 0; j <= m; j++) {
                for (int k = 0; k < 2; k++) {
                    // Each strip joins the tube cross-section at angle u(i) to the next one at
                    // u(i+1); j runs to m inclusive to close the tube.
                    double u = 2 * Math.PI * (i + k) / n, v = 2 * Math.PI * j / m;
                    float cx = (float) Math.cos(u), cz = (float) Math.sin(u);
                    float cv = (float) Math.cos(v), sv = (float) Math.sin(v);
                    // Unit normal pointing out from the tube's centre circle.
                    MeshBuilder.normal(cx * cv, sv, cz * cv);
                    MeshBuilder.vertex(cx * (big + small * cv), small * sv, cz * (big + small * cv));
                }
            }
            MeshBuilder.end();
        }
    }

    static void sphereMesh(float r, int sl, int st) {
        for (int j = 0; j < st; j++) {
            MeshBuilder.begin(2);
            for (int i = 0; i <= sl; i++) {
                // Same stack and slice layout as planet, but with no colour and any radius.
                for (int k = 1; k >= 0; k--) {
                    double th = Math.PI * (j + k) / st, ph = 2 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    MeshBuilder.normal(nx, ny, nz);
                    MeshBuilder.vertex(nx * r, ny * r, nz * r);
                }
            }
            MeshBuilder.end();
        }
    }

    static void ball(float x, float y, float z, float r) {
        // push/pop keeps the translation from affecting later geometry.
        MeshBuilder.push();
        MeshBuilder.translate(x, y, z);
        sphereMesh(r, 16, 12);
        MeshBuilder.pop();
    }

    /** Swept round path with interpolated radius; each segment end is capped with a ball. */
    static void tube(float[][] pts, float r0, float r1, int seg) {
        for (int p = 0; p < pts.length - 1; p++) {
            float[] a = pts[p], b = pts[p + 1];
            // The radius is interpolated by point index, not by arc length; with 5 points from
            // 0.04 to 0.018, segment 0 runs from 0.04 to 0.0345.
            float ra = r0 + (r1 - r0) * p / (pts.length - 1f);
            float rb = r0 + (r1 - r0) * (p + 1) / (pts.length - 1f);
            float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Consecutive points must differ, because len divides the direction.
            dx /= len; dy /= len; dz /= len;
            // Crosses with Y unless the segment is nearly vertical (|dy| ≥ 0.9); in that case it
            // uses X, because a cross product with a near-parallel axis has almost no length.
            float[] u = Math.abs(dy) < 0.9f ? cross(dx, dy, dz, 0, 1, 0) : cross(dx, dy, dz, 1, 0, 0);
            // d × u completes a frame perpendicular to the segment, which the loop sweeps around.
            float[] v = cross(dx, dy, dz, u[0], u[1], u[2]);
            MeshBuilder.begin(2);
            for (int i = 0; i <= seg; i++) {
                double ang = 2 * Math.PI * i / seg;
                float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
                float nx = u[0] * c + v[0] * s, ny = u[1] * c + v[1] * s, nz = u[2] * c + v[2] * s;
                MeshBuilder.normal(nx, ny, nz);
                MeshBuilder.vertex(a[0] + nx * ra, a[1] + ny * ra, a[2] + nz * ra);
                MeshBuilder.vertex(b[0] + nx * rb, b[1] + ny * rb, b[2] + nz * rb);
            }
            MeshBuilder.end();
            // Only segment ends get a ball, so the first point of the path stays open.
            ball(b[0], b[1], b[2], rb);
        }
    }

    /**
     * Normalised cross product of a and b.
     */
    private static float[] cross(float ax, float ay, float az, float bx, float by, float bz) {
        float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] { x / l, y / l, z / l };
    }

    /** A filled, slightly domed elliptical disc in the local xy plane (facing +Z). */
    static void disc(float a, float b, float h, float[] c, float alpha) {
        int n = 28;
        // Colour and normal are set once, so every vertex shares them and the whole disc faces +Z.
        MeshBuilder.begin(3);
        col(c, alpha);
        MeshBuilder.normal(0, 0, 1);
        // The centre sits at h and the rim at 0.3h, which gives the slight dome; i runs to n
        // inclusive to close the rim.
        MeshBuilder.vertex(0f, 0f, h);
        for (int i = 0; i <= n; i++) {
            double t = 2 * Math.PI * i / n;
            MeshBuilder.vertex((float) Math.cos(t) * a, (float) Math.sin(t) * b, h * 0.3f);
        }
        MeshBuilder.end();
    }

    // ---------------- eye + mouths (face, facing +Z) ----------------

    private static void eye() {
        // Front half of an ellipsoid, 0.10 wide, 0.13 tall and 0.06 deep.
        float a = 0.10f, b = 0.13f, d = 0.06f; // half-axes of the dome
        float[] dark = rgb(0x0F1A2E), blue = rgb(0x2F6FDE);
        int sl = 24, st = 10;
        for (int j = 0; j < st; j++) {
            MeshBuilder.begin(2);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    double th = (Math.PI / 2) * (j + k) / st, ph = 2 * Math.PI * i / sl;
                    float x = (float) (Math.sin(th) * Math.cos(ph));
                    float y = (float) (Math.sin(th) * Math.sin(ph));
                    float z = (float) Math.cos(th); // >0 the front
                    // Uses the unit-sphere y, so only the lower third turns blue: y = -1 gives t =
                    // 1 (90% blue), and y ≥ -0.33 stays dark.
                    float t = Math.max(0f, Math.min(1f, (-y - 0.33f) / 0.67f)); // lower -> blue
                    col(mix(dark, blue, t * 0.9f), 1f);
                    // Dividing by the half-axes gives the ellipsoid's gradient direction instead
                    // of the sphere normal.
                    MeshBuilder.normal(x / a, y / b, z / d);
                    // Pushed back by 0.012, so the dome's rim sits slightly behind the local
                    // origin plane.
                    MeshBuilder.vertex(x * a, y * b, z * d - 0.012f);
                }
            }
            MeshBuilder.end();
        }
        // highlights
        MeshBuilder.push();
        // Two white discs in front of the dome: a larger one upper right and a smaller one lower
        // left.
        MeshBuilder.translate(0.035f, 0.05f, 0.04f);
        disc(0.035f, 0.035f, 0.006f, new float[] { 1f, 1f, 1f }, 1f);
        MeshBuilder.pop();
        MeshBuilder.push();
        MeshBuilder.translate(-0.035f, -0.045f, 0.045f);
        disc(0.017f, 0.017f, 0.005f, new float[] { 1f, 1f, 1f }, 1f);
        MeshBuilder.pop();
    }

    private static void mouth(int kind) {
        float[] ink = rgb(0x0F1A2E);
        // Sets the ink colour for paths drawn by tube, which sets no colour of its own.
        col(ink, 1f);
        switch (kind) {
            case 0 -> arc(0.13f, 0.045f, ink);                 // smile
            case 1 -> {                                       // open
                filledHalf(0.11f, 0.085f, ink);
                MeshBuilder.push();
                MeshBuilder.translate(0f, -0.045f, 0.004f);
                disc(0.055f, 0.030f, 0.004f, rgb(0xFF6B8A), 1f); // tongue
                MeshBuilder.pop();
            }
            // A small filled oval, taller than it is wide.
            case 2 -> disc(0.035f, 0.045f, 0.006f, ink, 1f);   // o
            case 3 -> arc(0.085f, -0.030f, ink);             // frown
            case 4 -> line(new float[][] { { -0.06f, 0 }, { 0.06f, 0 } }, 0.012f); // flat
            case 5 -> {                                      // zigzag
                // 13 points across x from -0.09 to 0.09, with y = 0.018·sin(1.4·i).
                float[][] p = new float[13][];
                for (int i = 0; i < p.length; i++) {
                    float x = -0.09f + 0.18f * i / (p.length - 1);
                    p[i] = new float[] { x, (float) Math.sin(i * 1.4) * 0.018f };
                }
                line(p, 0.011f);
            }
            // Kind 6, and any other value, gives a narrower, shallower smile.
            default -> arc(0.05f, 0.025f, ink);                // tiny smile
        }
    }

    /** A parabolic arc of half-width {@code w}; a positive {@code depth} bulges it down. */
    private static void arc(float w, float depth, float[] c) {
        float[][] p = new float[15][];
        for (int i = 0; i < p.length; i++) {
            float x = -w + (2 * w) * i / (p.length - 1);
            float t = (x / w);
            // For w = 0.13 and depth 0.045, the ends sit at y = 0 and the middle at -0.045; a
            // negative depth, as in the frown, lifts the middle instead.
            p[i] = new float[] { x, -depth * (1 - t * t) };
        }
        line(p, 0.016f);
    }

    /** Circular-tube line through {@code p} points in the xy plane at the face plane. */
    private static void line(float[][] p, float r) {
        float[][] q = new float[p.length][];
        for (int i = 0; i < p.length; i++) {
            float x = p[i][0], y = p[i][1];
            // Pulls points back in z with distance from the local origin, so the stroke bends away
            // like a curved surface: z is 0.004 at the centre and about -0.010 at x = 0.13.
            q[i] = new float[] { x, y, -(x * x + y * y) / 1.2f + 0.004f };
        }
        tube(q, r, r, 8);
    }

    /** A filled downward half-ellipse (the open mouth) in the face plane. */
    private static void filledHalf(float w, float h, float[] c) {
        int n = 20;
        MeshBuilder.begin(3);
        col(c, 1f);
        MeshBuilder.normal(0, 0, 1);
        // The centre vertex sits 40% down the opening and slightly forward.
        MeshBuilder.vertex(0f, -h * 0.4f, 0.006f);
        for (int i = 0; i <= n; i++) {
            double t = Math.PI * i / n;
            // Angles from 0 to π with a negated sine trace only the lower half of the ellipse; the
            // 0.01 lift and the z curve match line's strokes.
            float x = (float) Math.cos(t) * w, y = -(float) Math.sin(t) * h;
            MeshBuilder.vertex(x, y + 0.01f, -(x * x + y * y) / 1.2f + 0.004f);
        }
        MeshBuilder.end();
    }
}
