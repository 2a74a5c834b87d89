package de.dranetor.client.ascy;

import net.minecraft.client.renderer.GLAllocation;

import org.lwjgl.opengl.GL11;

/**
 * The Ascy planet drawn in code, compiled into OpenGL display lists.
 *
 * <p>The sphere is tessellated finely and coloured per-vertex from smooth sine-sum
 * fields (bands, noise patches and cloud puffs). Every vertex carries a matching
 * analytic normal, so OpenGL's lighting shades it.
 *
 * <p>Everything is built from quad strips and triangle fans with explicit normals, so
 * smooth shading works on the planet, the rings, the face parts and the accessories.
 */
public final class AscyModel {

    /** Planet radius. */
    public static final float R = 0.6f;
    public static final float TILT_X = 21.8f;
    public static final float TILT_Z = 11.5f;

    private AscyModel() {
    }

    // ---- mesh handles ----

    static int planet;
    static int ring;       // ring annuli, ice-blue
    static int ringGold;   // ring annuli, gold
    static int seam;
    static int arrow;
    static int sphere;
    static int hand;
    static int antenna;
    static int eye;
    static int cheek;
    static int crater;
    static final int[] MOUTH = new int[7];

    // ---- accessories ----

    static int witchHat;
    static int beanie;
    static int sunglasses;
    static int ringHalloween;
    static int pumpkinStem;
    static int winterHat;

    private static boolean built;

    // -------------------------------------------------------------------- build

    static float[] rgb(int c) {
        // This unpacks 0xRRGGBB into 0..1 floats and drops any alpha byte. Example: 0xFF8FB8 gives
        // 1.0, 0.561, 0.722.
        return new float[] {((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f};
    }

    /**
     * This is a linear blend: t = 0 gives a and t = 1 gives b. t is not clamped, so callers keep
     * it in range.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static void col(float[] c, float a) {
        GL11.glColor4f(c[0], c[1], c[2], a);
    }

    static void build() {
        if (built) {
            return;
        }
        // This is set before any list is compiled, so a later call never allocates or compiles
        // again, even if this one throws partway.
        built = true;

        // Each handle is base plus a fixed offset: 0 to 9 for the named parts, 10 to 16 for the
        // seven mouths, 17 for the gold ring and 18 to 23 for the accessories. The offsets must
        // stay distinct and below the 24 requested here.
        int base = GLAllocation.func_74526_a(24);
        ringGold = base + 17;

        // accessories: one display list per accessory, so each costs a single call
        GL11.glNewList(winterHat = base + 23, GL11.GL_COMPILE);
        winterHat();
        GL11.glEndList();
        GL11.glNewList(witchHat = base + 18, GL11.GL_COMPILE);
        witchHat();
        GL11.glEndList();
        GL11.glNewList(beanie = base + 19, GL11.GL_COMPILE);
        beanie();
        GL11.glEndList();
        GL11.glNewList(sunglasses = base + 20, GL11.GL_COMPILE);
        sunglasses();
        GL11.glEndList();
        GL11.glNewList(ringHalloween = base + 21, GL11.GL_COMPILE);
        annulus(0.805f, 0.915f, 0.022f, 0xFFB37A, 0x8B5CF6);
        annulus(0.94f, 1.11f, 0.026f, 0xFFB37A, 0x8B5CF6);
        annulus(1.135f, 1.185f, 0.018f, 0xFFB37A, 0x8B5CF6);
        GL11.glEndList();
        GL11.glNewList(pumpkinStem = base + 22, GL11.GL_COMPILE);
        col(rgb(0x3F6212), 1.0f);
        tube(new float[][]{{0, 0.9f, 0}, {0.08f, 1.25f, 0.02f}}, 0.12f, 0.07f, 8);
        GL11.glEndList();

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
        for (int i = 0; i < MOUTH.length; i++) {
            MOUTH[i] = base + 10 + i;
        }

        GL11.glNewList(planet, GL11.GL_COMPILE);
        planet();
        GL11.glEndList();

        GL11.glNewList(ring, GL11.GL_COMPILE);
        ring(false);
        GL11.glEndList();

        GL11.glNewList(ringGold, GL11.GL_COMPILE);
        ring(true);
        GL11.glEndList();

        GL11.glNewList(seam, GL11.GL_COMPILE);
        torus(0.602f, 0.011f, 96, 8);
        GL11.glEndList();

        GL11.glNewList(arrow, GL11.GL_COMPILE);
        tube(new float[][]{{-0.12f, 0, 0}, {0, 0.14f, 0}}, 0.038f, 0.038f, 10);
        tube(new float[][]{{0, 0.14f, 0}, {0.12f, 0, 0}}, 0.038f, 0.038f, 10);
        ball(-0.12f, 0, 0, 0.038f);
        ball(0f, 0.14f, 0f, 0.038f);
        ball(0.12f, 0f, 0f, 0.038f);
        GL11.glEndList();

        GL11.glNewList(sphere, GL11.GL_COMPILE);
        sphereMesh(1f, 24, 16);
        GL11.glEndList();

        GL11.glNewList(hand, GL11.GL_COMPILE);
        ball(0, 0, 0, 0.13f);
        ball(-0.10f, 0.075f, 0.02f, 0.058f);
        GL11.glEndList();

        GL11.glNewList(antenna, GL11.GL_COMPILE);
        tube(new float[][]{
                {0, 0.54f, -0.02f}, {0.035f, 0.67f, -0.03f}, {0.07f, 0.78f, -0.04f},
                {0.11f, 0.84f, -0.035f}, {0.14f, 0.88f, -0.03f}}, 0.04f, 0.018f, 10);
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, 0.56f, -0.02f);
        GL11.glRotatef(90f, 1, 0, 0);
        torus(0.055f, 0.02f, 24, 8);
        GL11.glPopMatrix();
        GL11.glEndList();

        GL11.glNewList(eye, GL11.GL_COMPILE);
        eye();
        GL11.glEndList();

        GL11.glNewList(cheek, GL11.GL_COMPILE);
        disc(0.075f, 0.045f, 0.006f, rgb(0xFF8FB8), 1f);
        GL11.glEndList();

        GL11.glNewList(crater, GL11.GL_COMPILE);
        disc(1f, 1f, 0.01f, rgb(0x163A9E), 0.55f);
        GL11.glEndList();

        for (int i = 0; i < MOUTH.length; i++) {
            GL11.glNewList(MOUTH[i], GL11.GL_COMPILE);
            mouth(i);
            GL11.glEndList();
        }
    }

    // ------------------------------------------------------------- planet skin
    //
    // A sphere coloured per-vertex from smooth sine-sum fields (bands, noise patches,
    // cloud puffs) and then lit: every vertex carries a matching analytic normal, so
    // OpenGL shades the globe.

    /** Vertex colour of the planet at the unit normal (nx, ny, nz). */
    private static float[] planetColor(float nx, float ny, float nz) {
        float[] lo = rgb(0x1E44C8);
        float[] hi = rgb(0x66C8FF);

        // This is a diagonal gradient from lo toward -x/-y to hi toward +x/+y. nx + ny spans about
        // ±1.41, so g ranges over roughly -0.14 to 1.14 before clamping; where nx + ny = 0 it is
        // 0.5.
        float g = Math.max(0f, Math.min(1f, (nx + ny) * 0.5f * 0.9f + 0.5f));
        float[] c = mix(lo, hi, g);

        // banding along the y axis
        float stripe = (float) Math.sin(ny * 22f) * 0.035f;
        // sin(ny * 22) repeats every 2π/22 ≈ 0.29 of ny, which gives about seven stripes from pole
        // to pole. Each stripe shifts all channels by up to ±0.035.
        c = new float[] {c[0] + stripe, c[1] + stripe, c[2] + stripe};

        // the front cap (within 35 degrees of +z) stays plain
        boolean face = nz > Math.cos(Math.toRadians(35));

        // cos 35° ≈ 0.819, so only vertices with nz above that skip the patches and clouds.
        if (!face) {
            // noise patches, then white cloud puffs
            double f = field(nx, ny, nz, 1.0, 0.3);
            if (f > 0.75) {
                // The patch weight rises from 0 at f = 0.75 to full at about f = 1.083.
                c = mix(c, rgb(0x7CE0D0), (float) Math.min(1.0, (f - 0.75) * 3.0));
            }
            double cl = field(nx, ny, nz, 1.6, 2.1);
            if (cl > 1.05) {
                // Clouds never cover more than 45%; the weight reaches that cap at cl = 1.425.
                c = mix(c, new float[] {1f, 1f, 1f}, (float) Math.min(0.45, (cl - 1.05) * 1.2));
            }
        }

        return c;
    }

    /** smooth noise stand-in (a sum of sines) the model bakes colour from */
    private static double field(double x, double y, double z, double s, double o) {
        // The three sine terms have amplitudes 1, 0.8 and 0.45, so the result stays within ±2.25.
        // s scales every frequency, and o shifts the phases, so the same terms give a different
        // pattern.
        return Math.sin(x * 4.1 * s + o) * Math.cos(y * 3.3 * s - o * 0.7)
                + Math.sin((z * 3.7 * s) + (y * 2.1 * s) + o * 1.3) * 0.8
                + Math.sin(((x + z) * 5.3 * s) - o) * 0.45;
    }

    private static void planet() {
        planet(null, 1f);
    }

    private static final float[][] CRATERS = {
            {-0.55f, 0.25f, -0.75f}, {0.40f, -0.35f, -0.80f}, {-0.90f, -0.25f, -0.20f},
            {0.85f, 0.35f, -0.35f}, {0.10f, 0.70f, -0.70f}, {-0.30f, -0.75f, -0.55f},
            {0.65f, -0.60f, -0.40f}};

    /**
     * Draws the sphere in immediate mode. A non-null {@code tint} recolours it while
     * keeping the brightness of the noise colouring.
     */
    static void planet(float[] tint, float alpha) {
        // This is 48 slices by 32 stacks, with planetColor run per vertex (3136 calls per draw),
        // so drawing outside a display list is costly. Theta runs from the +y pole (0) to the -y
        // pole (pi).
        int sl = 48;
        int st = 32;
        for (int j = 0; j < st; j++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                // Emitting the lower ring (k = 1) first sets the strip winding so front faces
                // point outward. The other sphere loops keep the same order.
                for (int k = 1; k >= 0; k--) {
                    double th = Math.PI * (j + k) / st, ph = 2.0 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    float[] c = planetColor(nx, ny, nz);
                    if (tint != null) {
                        // keep the noise's own light/dark shading so the tint isn't flat
                        float bright = (c[0] + c[1] + c[2]) / 3f;
                        // This works out to 0.7 * tint * bright * 1.15 + 0.3 * tint. Example:
                        // bright 0.5 gives about 0.70 of the tint.
                        c = mix(new float[] {tint[0] * bright * 1.15f, tint[1] * bright * 1.15f,
                                tint[2] * bright * 1.15f}, tint, 0.3f);
                    }
                    col(c, alpha);
                    GL11.glNormal3f(nx, ny, nz);   // outward = the sphere's own normal
                    // 0.60 matches R. The seam torus at 0.602 sits just outside this surface, so
                    // the two must change together.
                    GL11.glVertex3f(nx * 0.60f, ny * 0.60f, nz * 0.60f);
                }
            }
            GL11.glEnd();
        }
    }

    // -------------------------------------------------------------- ring discs
    //
    // Built as annuli: top and bottom quad strips coloured per concentric band (the
    // grain), plus an inner and an outer edge wall. A gold-toned copy exists as well.

    private static void ring(boolean gold) {
        annulus(0.805f, 0.915f, 0.022f, gold);
        annulus(0.94f, 1.11f, 0.026f, gold);
        annulus(1.135f, 1.185f, 0.018f, gold);
    }

    /** One ring annulus with its two grain colours. */
    private static void annulus(float r0, float r1, float th, boolean gold) {
        annulus(r0, r1, th, gold ? 0xFFF1C2 : 0xDDF4FF, gold ? 0xE0A93A : 0x4F9EEA);
    }

    /** The rings in two custom colours. */
    static void ringCustom(float[] a, float[] b) {
        int ca = toInt(a), cb = toInt(b);
        annulus(0.805f, 0.915f, 0.022f, ca, cb);
        annulus(0.94f, 1.11f, 0.026f, ca, cb);
        annulus(1.135f, 1.185f, 0.018f, ca, cb);
    }

    /**
     * This is the inverse of rgb. Each channel is scaled, rounded and clamped to 0..255, so
     * out-of-range floats never spill into a neighbouring byte. Example: 0.5 becomes 128.
     */
    private static int toInt(float[] c) {
        return (clampByte(c[0]) << 16) | (clampByte(c[1]) << 8) | clampByte(c[2]);
    }

    private static int clampByte(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    /** One ring annulus in two alternating band colours (interior-to-exterior). */
    static void annulus(float r0, float r1, float th, int ca, int cb) {
        float[] a = rgb(ca), b = rgb(cb);
        int n = 128;                      // circle segments
        // The band width is one fourteenth of a unit. Bands are counted from radius 0, not from
        // r0, so the grain lines up across all three annuli and parity picks the colour. Example:
        // r0 = 0.805 falls in band 11 (odd, colour b), which ends at 12/14 ≈ 0.857.
        float band = 0.071428575f;        // concentric grain-band width

        for (int side = 0; side < 2; side++) {
            // th is the full thickness, with the top face at +th/2 and the bottom at -th/2.
            float y = (side == 0) ? th / 2f : -th / 2f;
            float ny = (side == 0) ? 1f : -1f;

            // The margin stops a sliver strip when r lands just under r1 through rounding.
            for (float r = r0; r < r1 - 1e-4f; ) {
                // The 1e-4 nudge stops a radius that sits exactly on a band edge from flooring
                // into the band below after rounding. Without it, rn would equal r and the loop
                // would never advance.
                int band_i = (int) Math.floor(r / band + 1e-4);
                float rn = Math.min(r1, (band_i + 1) * band);
                float[] c = (band_i % 2 == 0) ? a : b;

                GL11.glBegin(GL11.GL_QUAD_STRIP);
                for (int i = 0; i <= n; i++) {
                    double ph = 2.0 * Math.PI * i / n;
                    float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                    col(c, 1f);
                    GL11.glNormal3f(0, ny, 0);
                    // top and bottom keep opposite windings, so each faces outward
                    if (side == 0) {
                        GL11.glVertex3f(cs * rn, y, sn * rn);
                        GL11.glVertex3f(cs * r, y, sn * r);
                    } else {
                        GL11.glVertex3f(cs * r, y, sn * r);
                        GL11.glVertex3f(cs * rn, y, sn * rn);
                    }
                }
                GL11.glEnd();
                r = rn;
            }
        }

        for (int e = 0; e < 2; e++) {
            float r = (e == 0) ? r0 : r1;
            // The inner wall (e = 0) gets inward normals and the first colour. The outer wall gets
            // outward normals and the second colour. Both are darkened by a quarter.
            float s = (e == 0) ? -1f : 1f;
            float[] c = mix((e == 0) ? a : b, new float[] {0, 0, 0}, 0.25f);
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= n; i++) {
                double ph = 2.0 * Math.PI * i / n;
                float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                col(c, 1f);
                GL11.glNormal3f(cs * s, 0, sn * s);
                GL11.glVertex3f(cs * r, th / 2f, sn * r);
                GL11.glVertex3f(cs * r, -th / 2f, sn * r);
            }
            GL11.glEnd();
        }
    }

    // --------------------------------------------------------------- witch hat
    // A flattened-sphere brim, a band torus and a drooping cone. The cone's normals
    // tilt upward, so its facets shade with the light.

    private static void witchHat() {
        float[] purple = rgb(0x4C1D95);
        float[] band = rgb(0xF59E0B);
        col(purple, 1f);
        // brim
        GL11.glPushMatrix();
        // This squashes the brim sphere to 8% of its height, giving a disc 0.064 thick.
        GL11.glScalef(1f, 0.08f, 1f);
        sphereMesh(0.40f, 32, 12);
        GL11.glPopMatrix();
        col(band, 1f);
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.04f, 0);
        torus(0.21f, 0.03f, 32, 8);
        GL11.glPopMatrix();
        // cone
        col(purple, 1f);
        int st = 14;
        int sl = 24;
        float h = 0.46f, r0 = 0.22f;
        for (int j = 0; j < st; j++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    float t = (j + k) / (float) st;
                    float r = r0 * (1f - t);
                    float y = 0.04f + h * t;
                    // The cone bends toward -x by t² * 0.14, so the base stays upright and the tip
                    // shifts by 0.14.
                    float bend = t * t * 0.14f;          // the droop
                    double ph = 2.0 * Math.PI * i / sl;
                    float x = (float) Math.cos(ph), z = (float) Math.sin(ph);
                    // The 0.4 upward lift gives the normal a length of about 1.08, and the normal
                    // ignores the droop.
                    GL11.glNormal3f(x, 0.4f, z);
                    GL11.glVertex3f(x * r - bend, y, z * r);
                }
            }
            GL11.glEnd();
        }
    }

    /** A knit cap: squashed dome + fold + pom-pom, in a solid colour. */
    private static void beanie() {
        col(rgb(0xDC2626), 1f);
        GL11.glPushMatrix();
        GL11.glScalef(1f, 0.75f, 1f);
        int sl = 32, st = 10;
        float r = 0.63f;
        for (int j = 0; j < st; j++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    // Theta stops at pi/2, so only the upper hemisphere is drawn. The scale brings
                    // its top to about 0.47, below the pom-pom centre at 0.52.
                    double th = Math.PI / 2 * (j + k) / st, ph = 2.0 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    GL11.glNormal3f(nx, ny, nz);
                    GL11.glVertex3f(nx * r, ny * r, nz * r);
                }
            }
            GL11.glEnd();
        }
        GL11.glPopMatrix();
        col(rgb(0xF8FAFC), 1f);
        torus(0.6f, 0.06f, 40, 8);
        ball(0, 0.52f, 0, 0.11f);
    }

    /** Winter hat: striped dome + trim + pom-pom + a three-bar snowflake on the front. */
    private static void winterHat() {
        GL11.glPushMatrix();
        GL11.glScalef(1f, 0.82f, 1f);
        int sl = 32, st = 12;
        float r = 0.63f;
        for (int j = 0; j < st; j++) {
            // Stacks 1, 5 and 9 take the light blue; the rest take the dark blue.
            col(rgb(j % 4 == 1 ? 0x7DD3FC : 0x1E3A8A), 1f);
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    double th = Math.PI / 2 * (j + k) / st, ph = 2.0 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    GL11.glNormal3f(nx, ny, nz);
                    GL11.glVertex3f(nx * r, ny * r, nz * r);
                }
            }
            GL11.glEnd();
        }
        GL11.glPopMatrix();
        col(rgb(0xF8FAFC), 1f);
        torus(0.61f, 0.075f, 40, 8);
        ball(0, 0.6f, 0, 0.14f);
        col(rgb(0xE0F2FE), 1f);
        for (int a = 0; a < 3; a++) {
            GL11.glPushMatrix();
            GL11.glTranslatef(0, 0.24f, 0.58f);
            // Three bars at 0, 60 and 120 degrees give six arms.
            GL11.glRotatef(a * 60, 0, 0, 1);
            tube(new float[][]{{-0.10f, 0, 0}, {0.10f, 0, 0}}, 0.016f, 0.016f, 5);
            GL11.glPopMatrix();
        }
    }

    /** Shades: two oval lenses over the eyes + the bridge. */
    private static void sunglasses() {
        float[] dark = rgb(0x111827);
        for (int s = -1; s <= 1; s += 2) {
            GL11.glPushMatrix();
            GL11.glTranslatef(s * 0.21f, 0.10f, 0.60f);
            GL11.glScalef(1f, 1f, 0.35f);
            col(dark, 1f);
            sphereMesh(0.125f, 20, 10);
            GL11.glPopMatrix();
        }
        col(dark, 1f);
        tube(new float[][]{{-0.10f, 0.14f, 0.60f}, {0.10f, 0.14f, 0.60f}}, 0.018f, 0.018f, 6);
    }

    // ---------------------------------------------------------------- solids

    /** Standard torus: {@code big} = ring radius, {@code small} = tube radius. */
    static void torus(float big, float small, int n, int m) {
        for (int i = 0; i < n; i++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int j = 0; j <= m; j++) {
                for (int k = 0; k < 2; k++) {
                    // k steps the ring angle, so each strip spans one segment around the ring and
                    // wraps the full tube circle. The normal ignores small, so it stays unit
                    // length.
                    double u = 2.0 * Math.PI * (i + k) / n;
                    double v = 2.0 * Math.PI * j / m;
                    float cx = (float) Math.cos(u), cz = (float) Math.sin(u);
                    float cv = (float) Math.cos(v), sv = (float) Math.sin(v);
                    GL11.glNormal3f(cx * cv, sv, cz * cv);
                    GL11.glVertex3f(cx * (big + small * cv), small * sv, cz * (big + small * cv));
                }
            }
            GL11.glEnd();
        }
    }

    /** UV sphere. */
    static void sphereMesh(float r, int sl, int st) {
        // Theta 0 is the +y pole, so strips run from the top down.
        for (int j = 0; j < st; j++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    double th = Math.PI * (j + k) / st, ph = 2.0 * Math.PI * i / sl;
                    float nx = (float) (Math.sin(th) * Math.sin(ph));
                    float ny = (float) Math.cos(th);
                    float nz = (float) (Math.sin(th) * Math.cos(ph));
                    GL11.glNormal3f(nx, ny, nz);
                    GL11.glVertex3f(nx * r, ny * r, nz * r);
                }
            }
            GL11.glEnd();
        }
    }

    static void ball(float x, float y, float z, float r) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, z);
        sphereMesh(r, 16, 12);
        GL11.glPopMatrix();
    }

    // ----------------------------------------------------- tubes
    //
    // One primitive does antenna, arrow, mouth lines and more: a chain of points
    // joined by {@code seg}-sided tube segments, with a ball at each joint.

    /** Tube through a point chain; the radius eases from r0 to r1. */
    static void tube(float[][] pts, float r0, float r1, int seg) {
        // This needs at least two points, with no two consecutive points equal, because a
        // zero-length segment divides by zero below. The radius is interpolated by point index,
        // not by length. For the five-point antenna, point p gets 0.04 - 0.022 * p / 4.
        for (int p = 0; p < pts.length - 1; p++) {
            float[] a = pts[p], b = pts[p + 1];
            float ra = r0 + (r1 - r0) * p / (pts.length - 1);
            float rb = r0 + (r1 - r0) * (p + 1) / (pts.length - 1);
            float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            // a frame around the segment: u is perpendicular to it
            float[] u = Math.abs(dy) < 0.9f ? cross(dx, dy, dz, 0, 1, 0) : cross(dx, dy, dz, 1, 0, 0);
            // The helper axis switches to x when the segment is within about 26 degrees of
            // vertical (|dy| ≥ 0.9), where a cross product with y would shrink toward zero. v is
            // unit length because d and u are unit and perpendicular.
            float[] v = cross(dx, dy, dz, u[0], u[1], u[2]);
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= seg; i++) {
                double ang = 2.0 * Math.PI * i / seg;
                float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
                float nx = u[0] * c + v[0] * s, ny = u[1] * c + v[1] * s, nz = u[2] * c + v[2] * s;
                GL11.glNormal3f(nx, ny, nz);
                GL11.glVertex3f(a[0] + nx * ra, a[1] + ny * ra, a[2] + nz * ra);
                GL11.glVertex3f(b[0] + nx * rb, b[1] + ny * rb, b[2] + nz * rb);
            }
            GL11.glEnd();
            // Only the end of each segment gets a ball, so the first point stays open; the arrow
            // adds balls at all three of its points itself.
            ball(b[0], b[1], b[2], rb);   // rounded joint caps
        }
    }

    /**
     * This returns the normalized cross product. Parallel inputs would give NaN, which tube avoids
     * through its choice of axis.
     */
    private static float[] cross(float ax, float ay, float az, float bx, float by, float bz) {
        float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] {x / l, y / l, z / l};
    }

    // ---------------------------------------------------------------- discs

    /** Triangle fan, slightly domed, its normal along +Z. */
    static void disc(float a, float b, float h, float[] c, float alpha) {
        // The centre sits at h and the rim at 0.3h, which makes a shallow dome. Every vertex
        // shares the one +Z normal and one colour. The crater list compiles this at unit radius.
        int n = 28;
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        col(c, alpha);
        GL11.glNormal3f(0, 0, 1);
        GL11.glVertex3f(0, 0, h);
        // ellipse rim in local units (a horizontal, b vertical)
        for (int i = 0; i <= n; i++) {
            double t = 2.0 * Math.PI * i / n;
            GL11.glVertex3f((float) Math.cos(t) * a, (float) Math.sin(t) * b, h * 0.3f);
        }
        GL11.glEnd();
    }

    // -------------------------------------------------------------- face

    /**
     * An eye: a half-ellipsoid dome facing +Z, dark with blue toward the bottom,
     * topped with a white glint and a smaller reflection.
     */
    private static void eye() {
        float a = 0.10f, b = 0.13f, d = 0.06f;     // oval
        float[] dark = rgb(0x0F1A2E);
        float[] blue = rgb(0x2F6FDE);
        int sl = 24, st = 10;
        for (int j = 0; j < st; j++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= sl; i++) {
                for (int k = 1; k >= 0; k--) {
                    double th = Math.PI / 2 * (j + k) / st, ph = 2.0 * Math.PI * i / sl;
                    float x = (float) (Math.sin(th) * Math.cos(ph));
                    float y = (float) (Math.sin(th) * Math.sin(ph));
                    float z = (float) Math.cos(th);
                    // blue gets deeper toward the bottom
                    float t = Math.max(0f, Math.min(1f, (-y - 0.33f) / 0.67f));
                    // Blue starts below y = -0.33 on the unit dome and reaches 90% at the bottom
                    // edge. Example: y = -0.665 gives t = 0.5.
                    col(mix(dark, blue, t * 0.90f), 1f);
                    // This is the gradient of x²/a² + y²/b² + z²/d² at the vertex, left
                    // unnormalized.
                    GL11.glNormal3f(x / a, y / b, z / d);          // ellipsoid surface normal
                    // The dome is sunk by 0.012 so its rim sits below the face plane.
                    GL11.glVertex3f(x * a, y * b, z * d - 0.012f);
                }
            }
            GL11.glEnd();
        }
        // specular glint, upper-right
        GL11.glPushMatrix();
        GL11.glTranslatef(0.035f, 0.05f, 0.04f);
        disc(0.035f, 0.035f, 0.006f, new float[] {1f, 1f, 1f}, 1f);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(-0.035f, -0.045f, 0.045f);
        disc(0.017f, 0.017f, 0.005f, new float[] {1f, 1f, 1f}, 1f);
        GL11.glPopMatrix();
    }

    /** Mouth shapes: 0 wide grin, 1 open with tongue, 2 "o", 3 frown, 4 flat, 5 wavy, 6 small smile. */
    private static void mouth(int kind) {
        // kind is the MOUTH index. 0 and any value outside 1 to 6 fall through to the wide grin.
        float[] ink = rgb(0x0F1A2E);
        col(ink, 1f);
        switch (kind) {
            case 1:                            // open D with a tongue
                filledHalf(0.110f, 0.085f, ink);
                GL11.glPushMatrix();
                GL11.glTranslatef(0, -0.045f, 0.004f);
                disc(0.055f, 0.030f, 0.004f, rgb(0xFF6B8A), 1f);
                GL11.glPopMatrix();
                break;
            case 2:                            // "o"
                disc(0.035f, 0.045f, 0.006f, ink, 1f);
                break;
            case 3:                            // inverted arc, a frown
                arc(0.085f, -0.030f, ink);
                break;
            case 4:                            // closed, a flat line
                line(new float[][]{{-0.06f, 0f}, {0.06f, 0f}}, 0.012f);
                break;
            case 5:                            // a wavy line
                float[][] p = new float[13][];
                for (int i = 0; i < p.length; i++) {
                    float x = -0.09f + 0.18f * i / (p.length - 1);
                    p[i] = new float[]{x, (float) Math.sin(i * 1.4) * 0.018f};
                }
                line(p, 0.011f);
                break;
            case 6:                            // a small soft smile
                arc(0.05f, 0.025f, ink);
                break;
            default:                           // wide grin
                arc(0.130f, 0.045f, ink);
        }
    }

    /** A parabolic arc of half-width w, sagging by depth in the middle, drawn as a tube. */
    private static void arc(float w, float depth, float[] c) {
        float[][] p = new float[15][];
        for (int i = 0; i < p.length; i++) {
            float x = -w + 2f * w * i / (p.length - 1);
            float t = x / w;
            // y = -depth * (1 - t²) puts both ends at 0 and the centre at -depth. A positive depth
            // makes a smile and a negative one a frown. Example: depth 0.045 drops the grin centre
            // to -0.045.
            p[i] = new float[]{x, -depth * (1f - t * t)};
        }
        line(p, 0.016f);
    }

    /** A tube through (x,y) points, lying slightly raised on the dome. */
    private static void line(float[][] p, float r) {
        // z follows the face's curvature, falling off away from the centre
        float[][] q = new float[p.length][];
        // z = 0.004 - (x² + y²) / 1.2 is raised 0.004 at the centre and curves back along a
        // paraboloid. Example: x = 0.13, y = 0 gives z ≈ -0.010.
        for (int i = 0; i < p.length; i++) {
            float x = p[i][0], y = p[i][1];
            q[i] = new float[]{x, y, -(x * x + y * y) / 1.2f + 0.004f};
        }
        tube(q, r, r, 8);
    }

    /** Filled lower half-ellipse (the open mouth), drawn as a triangle fan. */
    private static void filledHalf(float w, float h, float[] c) {
        int n = 20;
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        col(c, 1f);
        GL11.glNormal3f(0, 0, 1);
        GL11.glVertex3f(0, -h * 0.4f, 0.006f);
        for (int i = 0; i <= n; i++) {
            double t = Math.PI * i / n;
            float x = (float) Math.cos(t) * w, y = -(float) Math.sin(t) * h;
            // This uses the same z formula as line, so the filled mouth lies on the same surface
            // as the stroked mouths. The +0.01 lifts the edge.
            GL11.glVertex3f(x, y + 0.01f, -(x * x + y * y) / 1.2f + 0.004f);
        }
        GL11.glEnd();
    }
}
