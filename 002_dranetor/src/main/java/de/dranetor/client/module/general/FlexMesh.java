/*
 * Builds small coloured 3D models out of boxes, cylinders, cones, spheres and stars into one quad
 * batch, shading each vertex on the CPU, then draws queued camera-facing sprites over them. draw
 * picks a model by the catalogue entry's kind, resets the shared build state (matrix stack, time,
 * pulse, variant, gloss, emissive flag, sprite queue), fills the tessellator buffer, lets the
 * FlexFx hooks add to the same open batch, and finishes it before the two sprite passes.
 * Primitives map points through a software matrix stack (push, tr, sc, rx, ry, rz, pop) whose top
 * also turns normals for lit. All of this state is static, so one draw must finish before the next
 * starts, and model code must keep push and pop balanced.
 */
package de.dranetor.client.module.general;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class FlexMesh {

    /**
     * SEG is the segment count for every round primitive and sprite; the tables hold SEG + 1
     * entries so index i + 1 is valid for the last segment, with entry SEG landing on a full turn,
     * the same point as entry 0.
     */
    private static final int SEG = 16;
    private static final double[] SIN = new double[SEG + 1];
    private static final double[] COS = new double[SEG + 1];
    // Twelve-element affine model matrices: rows 0..2, columns x/y/z/translation.
    private static final double[][] MATRIX = new double[32][12];

    /**
     * Colour palettes indexed by variant modulo their length, so variant must be non-negative for
     * these lookups.
     */
    private static final int[] APPS = new int[] {0x76DBCD, 0xB4A2FF, 0xF3C778};
    private static final int[] BANNERS = new int[] {
            0xC8424F, 0x3F7FD0, 0x46B07A, 0xE0A23C, 0x9A5BD6
    };
    /**
     * Row bitmasks for the block glyph drawn by cake.
     */
    private static final int[] FIVE = new int[] {7, 4, 7, 1, 7};

    // Normalized key and fill light directions.
    private static final double LX = -0.42 / Math.sqrt(1.0028);
    private static final double LY = 0.70 / Math.sqrt(1.0028);
    private static final double LZ = 0.58 / Math.sqrt(1.0028);
    private static final double FX = 0.75 / Math.sqrt(0.7250);
    private static final double FY = -0.05 / Math.sqrt(0.7250);
    private static final double FZ = 0.40 / Math.sqrt(0.7250);
    /**
     * Half vector between the key light and the view direction +z, used for the specular term; set
     * in the static block.
     */
    private static final double HX;
    private static final double HY;
    private static final double HZ;

    static {
        for (int i = 0; i <= SEG; i++) {
            SIN[i] = Math.sin(i * 2 * Math.PI / SEG);
            COS[i] = Math.cos(i * 2 * Math.PI / SEG);
        }
        // Example: L is about (-0.419, 0.699, 0.579), so L + (0, 0, 1) has length about 1.777 and
        // HZ comes out near 0.889.
        double l = Math.sqrt(LX * LX + LY * LY + (LZ + 1) * (LZ + 1));
        HX = LX / l;
        HY = LY / l;
        HZ = (LZ + 1) / l;
    }

    /**
     * Build state for the current draw, read by every primitive and model; draw resets each value
     * before building, and models change gloss and emit between groups of parts.
     */
    private static int depth;
    private static int variant;
    private static int action;
    private static double pulse;
    private static double time;
    private static double actionAge;
    private static double gloss;
    private static boolean still;
    private static boolean alt;
    private static boolean emit;
    private static WorldRenderer mesh;

    // Camera-facing sprites queued while a model is built.
    private static final int MAX_SPRITES = 320;
    /**
     * Parallel arrays, one slot per queued sprite: centre, radius, alpha, rotation, colour and
     * shape share an index.
     */
    private static final double[] SX = new double[MAX_SPRITES];
    private static final double[] SY = new double[MAX_SPRITES];
    private static final double[] SZ = new double[MAX_SPRITES];
    private static final double[] SR = new double[MAX_SPRITES];
    private static final double[] SA = new double[MAX_SPRITES];
    private static final double[] SROT = new double[MAX_SPRITES];
    private static final int[] SC = new int[MAX_SPRITES];
    // 0 halo, 1 twinkle, 2 ring, 3 puff.
    private static final int[] SS = new int[MAX_SPRITES];
    /**
     * Count of queued sprites, from 0 up to MAX_SPRITES; draw resets it, drawSprites only reads
     * it.
     */
    private static int sprites;

    /**
     * Reused buffer for the 16 floats of the modelview matrix.
     */
    private static final FloatBuffer VIEW = BufferUtils.createFloatBuffer(16);
    // Camera right and up vectors from the rows of GL_MODELVIEW_MATRIX.
    private static double RX;
    private static double RY;
    private static double RZ;
    private static double UX;
    private static double UY;
    private static double UZ;

    /**
     * Idle draw: no action, zero action time and variant 0.
     */
    static void draw(int style, double t, boolean reduced) {
        draw(style, t, reduced, 0, 0D, 0);
    }

    /**
     * style indexes FlexCatalog.ITEMS; an index outside the list returns at once, before any GL
     * state is read or changed. action 1 brings pulse, kick and the burst hook, action 2 the turn
     * and the inspect hook; reduced drops the kick and every FlexFx call and sets still, which
     * freezes time-driven motion inside the models.
     */
    static void draw(int style, double t, boolean reduced, int action, double actionTime, int v) {
        if (style < 0 || style >= FlexCatalog.ITEMS.size()) {
            return;
        }
        FlexCatalog.Item item = FlexCatalog.ITEMS.get(style);
        // Capability flags and shade model are read before anything changes so the finally block
        // can put back what the caller had, even when a model throws.
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int shadeModel = GL11.glGetInteger(GL11.GL_SHADE_MODEL);
        // Paired with the last call in the finally block; the action transforms issued between
        // them are undone there.
        GlStateManager.func_179094_E();
        try {
            // Untextured, unlit, smooth-shaded vertex colours.
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179103_j(GL11.GL_SMOOTH);
            // Action transforms go to GL state rather than the software matrix, so they move the
            // whole finished batch and the sprites drawn after it.
            if (action == 2) {
                GlStateManager.func_179114_b(FlexMotion.turn(actionTime, reduced), 0F, 1F, 0F);
            }
            if (action == 1 && !reduced) {
                kick(actionTime);
            }
            // Resets the software stack to the identity at level 0: entries 0, 5 and 10 are the
            // diagonal, and the translation entries 3, 7 and 11 stay zero.
            depth = 0;
            double[] m = MATRIX[0];
            Arrays.fill(m, 0D);
            m[0] = m[5] = m[10] = 1D;
            time = t;
            actionAge = actionTime;
            still = reduced;
            variant = v;
            // Models that never set gloss, and parts drawn before a model's first assignment, use
            // 0.18.
            gloss = 0.18D;
            emit = false;
            sprites = 0;
            FlexMesh.action = action;
            // pulse stays 0 for any action other than 1, so model code can scale motion by it
            // without checking the action.
            pulse = action == 1 ? FlexMotion.pulse(actionTime, reduced) : 0D;
            // alt switches the phone kind to radio and the spinner to its second look; it is also
            // handed to the burst hook.
            alt = item.id.equals("fdgt-spnr") || item.id.equals("stat-com");
            // Read after the action transforms so the billboard axes are expressed in the same
            // model space as the sprite centres computed by sprite.
            camera();
            // The shared tessellator buffer is begun once in quad mode; every primitive appends
            // four vertices per quad, and triangles repeat one vertex.
            mesh = Tessellator.func_178181_a().func_178180_c();
            mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            switch (item.kind) {
                case "phone":
                    if (alt) {
                        radio();
                    } else {
                        phone();
                    }
                    break;
                case "trophy":
                    trophy(false);
                    break;
                case "spinner":
                    spinner(action);
                    break;
                case "airhorn":
                    horn();
                    break;
                case "prism":
                    prism();
                    break;
                case "cookie":
                    cookie();
                    break;
                case "gate":
                    gate();
                    break;
                case "ducks":
                    ducks();
                    break;
                case "smile":
                    smile();
                    break;
                case "banner":
                    banner();
                    break;
                case "champions":
                    trophy(true);
                    break;
                case "robot":
                    robot(action);
                    break;
                case "sandwich":
                    sandwich();
                    break;
                case "penalty":
                    penalty();
                    break;
                case "rose":
                    rose();
                    break;
                case "cards":
                    cards();
                    break;
                case "snake":
                    snake();
                    break;
                case "snowflake":
                    snowflake(action);
                    break;
                case "ball":
                    ball();
                    break;
                case "cup":
                    cup();
                    break;
                case "bear":
                    bear();
                    break;
                case "vct":
                    vct();
                    break;
                case "cake":
                    cake(action);
                    break;
                case "shark":
                    shark();
                    break;
                // An unknown kind throws inside try, so the finally block still restores the
                // caller's GL state.
                default:
                    throw new IllegalArgumentException("Flex model");
            }
            // Back at level 0 with emission off, so anything the FlexFx hooks add to the open
            // batch starts from the identity matrix with normal shading.
            depth = 0;
            emit = false;
            // reduced skips every effect hook; burst and inspect are chosen by action and exclude
            // each other, while idle runs for any action.
            if (!reduced) {
                if (action == 1) {
                    FlexFx.burst(item.kind, actionTime, variant, alt);
                } else if (action == 2) {
                    FlexFx.inspect(actionTime);
                }
                FlexFx.idle(item.kind, t);
            }
            // The model batch must be finished before drawSprites, which begins new batches on the
            // same mesh.
            Tessellator.func_178181_a().func_78381_a();
            drawSprites();
        } finally {
            // Puts back the shade model, then runs each capability call only if that capability
            // was on at entry, resets the colour to opaque white, and ends with the call paired
            // with the one before try.
            GlStateManager.func_179103_j(shadeModel);
            if (texture) {
                GlStateManager.func_179098_w();
            }
            if (light) {
                GlStateManager.func_179145_e();
            }
            if (cull) {
                GlStateManager.func_179089_o();
            }
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179121_F();
        }
    }

    /*
     * Shades a colour for a model-space normal with key, fill, rim and
     * specular terms; emissive colours are only brightened.
     */
    static int lit(int rgb, double nx, double ny, double nz) {
        // Emissive parts ignore normal and gloss: each channel gains 24, capped at 255, so a
        // channel of 100 becomes 124 and one of 240 becomes 255.
        if (emit) {
            int r = Math.min(255, ((rgb >> 16) & 255) + 24);
            int g = Math.min(255, ((rgb >> 8) & 255) + 24);
            int b = Math.min(255, (rgb & 255) + 24);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        // The normal is turned by the upper 3x3 of the current matrix, scale included, then
        // renormalised; under rz(90) a face normal (1, 0, 0) ends up as (0, 1, 0).
        double[] m = MATRIX[depth];
        double x = m[0] * nx + m[1] * ny + m[2] * nz;
        double y = m[4] * nx + m[5] * ny + m[6] * nz;
        double z = m[8] * nx + m[9] * ny + m[10] * nz;
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero-length result, from a zero normal or a zero scale, returns the raw colour with
        // full alpha rather than dividing by zero.
        if (l < 1.0E-9D) {
            return 0xFF000000 | rgb;
        }
        x /= l;
        y /= l;
        z /= l;
        // Key and fill are clamped Lambert terms; rim is (1 - |z|) cubed, 1 for normals across the
        // view axis and 0 for ones along it.
        double key = Math.max(0D, x * LX + y * LY + z * LZ);
        double fill = Math.max(0D, x * FX + y * FY + z * FZ);
        double rim = 1D - Math.abs(z);
        rim *= rim * rim;
        // Example for a normal facing +z: key 0.579, fill 0.470, rim 0 and the sky term 0.04 give
        // shade 0.34 + 0.336 + 0.070 + 0.04 = 0.786; with gloss 0.18, h is 0.889 and spec adds
        // about 4.2, so a channel of 200 comes out near 161.
        double shade = 0.34D + 0.58D * key + 0.15D * fill + 0.08D * (y * 0.5D + 0.5D);
        // Highlight from the half vector: a tight power-28 lobe plus a broad power-6 lobe, both
        // scaled by gloss, so gloss 0 removes highlights entirely.
        double h = Math.max(0D, x * HX + y * HY + z * HZ);
        double spec = gloss <= 0D ? 0D : gloss * (
                Math.pow(h, 28D) * 255D * 0.90D
                        + Math.pow(h, 6D) * 255D * 0.12D);
        // Rim light is added per channel, blue weighted most, and grows with gloss; at rim 1 and
        // gloss 0 it adds 30, 36 and 52.
        double rr = rim * (30D + 60D * gloss);
        double rg = rim * (36D + 64D * gloss);
        double rb = rim * (52D + 80D * gloss);
        int r = clamp((rgb >> 16 & 255) * shade + spec + rr);
        int g = clamp((rgb >> 8 & 255) * shade + spec + rg);
        int b = clamp((rgb & 255) * shade + spec + rb);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Rounds half up and saturates to 0..255; NaN fails both tests and the int cast turns it into
     * 0.
     */
    private static int clamp(double v) {
        return v <= 0D ? 0 : v >= 255D ? 255 : (int) (v + 0.5D);
    }

    /**
     * Shades each corner from its own normal, unlike face, so curved surfaces get smooth colour
     * across a quad.
     */
    private static void vtx(int rgb, double x, double y, double z, double nx, double ny, double nz) {
        vertex(x, y, z, lit(rgb, nx, ny, nz));
    }

    // Emits a vertex transformed by the current model matrix.
    private static void vertex(double x, double y, double z, int c) {
        // Applies the full affine matrix, translation from entries 3, 7 and 11 included, before
        // handing the point and packed colour to CosmeticModules.vertex.
        double[] m = MATRIX[depth];
        CosmeticModules.vertex(mesh,
                m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11], c);
    }

    /**
     * One colour from one normal for all four corners gives a flat face; callers draw triangles by
     * repeating the first corner as the fourth.
     */
    private static void face(int rgb, double nx, double ny, double nz, double x, double y, double z,
            double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4) {
        int c = lit(rgb, nx, ny, nz);
        vertex(x, y, z, c);
        vertex(x2, y2, z2, c);
        vertex(x3, y3, z3, c);
        vertex(x4, y4, z4, c);
    }

    /**
     * Copies the top matrix up one level so later edits touch only the new level; with 32 levels,
     * nesting must stay under 32 and each push needs a matching pop.
     */
    static void push() {
        System.arraycopy(MATRIX[depth], 0, MATRIX[depth + 1], 0, 12);
        depth++;
    }

    /**
     * Only lowers the index; the old level keeps its values until the next push overwrites it.
     */
    static void pop() {
        depth--;
    }

    /**
     * Post-multiplies by a translation: the offset goes through the current rotation and scale, so
     * after rz(90) an offset of (1, 0, 0) moves along the parent's y axis.
     */
    static void tr(double x, double y, double z) {
        double[] m = MATRIX[depth];
        for (int r = 0; r < 3; r++) {
            int i = r * 4;
            m[i + 3] += m[i] * x + m[i + 1] * y + m[i + 2] * z;
        }
    }

    /**
     * Scales the matrix columns, the local axes, so only geometry emitted afterwards at this level
     * changes; sprite radii follow the x column only.
     */
    static void sc(double x, double y, double z) {
        double[] m = MATRIX[depth];
        for (int r = 0; r < 3; r++) {
            int i = r * 4;
            m[i] *= x;
            m[i + 1] *= y;
            m[i + 2] *= z;
        }
    }

    /**
     * rx, ry and rz take degrees and rotate about the local axis; sprite rotation, by contrast, is
     * read in radians.
     */
    static void rx(double angle) {
        rot(1, 2, angle);
    }

    static void ry(double angle) {
        rot(2, 0, angle);
    }

    static void rz(double angle) {
        rot(0, 1, angle);
    }

    /**
     * Mixes columns a and b, which post-multiplies by a rotation in the a-b plane; the translation
     * column is untouched, so the turn pivots about the current local origin.
     */
    private static void rot(int a, int b, double angle) {
        double c = Math.cos(Math.toRadians(angle));
        double s = Math.sin(Math.toRadians(angle));
        double[] m = MATRIX[depth];
        for (int r = 0; r < 3; r++) {
            int i = r * 4;
            double x = m[i + a];
            double y = m[i + b];
            m[i + a] = x * c + y * s;
            m[i + b] = -x * s + y * c;
        }
    }

    /**
     * Box between corners (x, y, z) and (xx, yy, zz) with six flat faces; normals are fixed per
     * side, so corners are expected in min-then-max order.
     */
    static void box(double x, double y, double z, double xx, double yy, double zz, int c) {
        face(c, 0, 0, -1, x, y, z, x, yy, z, xx, yy, z, xx, y, z);
        face(c, 0, 0, 1, xx, y, zz, xx, yy, zz, x, yy, zz, x, y, zz);
        face(c, -1, 0, 0, x, y, zz, x, yy, zz, x, yy, z, x, y, z);
        face(c, 1, 0, 0, xx, y, z, xx, yy, z, xx, yy, zz, xx, y, zz);
        face(c, 0, 1, 0, xx, yy, z, x, yy, z, x, yy, zz, xx, yy, zz);
        face(c, 0, -1, 0, x, y, z, xx, y, z, xx, y, zz, x, y, zz);
    }

    /**
     * Constant-radius cylinder from one point to another; both end caps take color.
     */
    static void rod(double x, double y, double z, double xx, double yy, double zz, double radius, int color) {
        cone(x, y, z, xx, yy, zz, radius, radius, color, color);
    }

    /**
     * Builds a frame whose +y runs from the start point to the end point, then draws a cylinder of
     * the segment's length along it; r differing from rr makes it taper, and rr of 0 gives a point
     * with no top cap.
     */
    private static void cone(double x, double y, double z, double xx, double yy, double zz,
            double r, double rr, int color, int cap) {
        double dx = xx - x;
        double dy = yy - y;
        double dz = zz - z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.00001 are skipped, as atan2 would give no usable direction.
        if (length < 0.00001D) {
            return;
        }
        push();
        tr(x, y, z);
        // ry turns toward the segment's heading in xz, rx tilts by its angle from vertical; a
        // segment along +x gives ry(90) then rx(90), which maps local +y onto +x.
        ry(Math.toDegrees(Math.atan2(dx, dz)));
        rx(Math.toDegrees(Math.atan2(Math.sqrt(dx * dx + dz * dz), dy)));
        cylinder(0, 0, 0, r, rr, length, color, cap);
        pop();
    }

    /**
     * Flat star in the xy plane around (x, y): tips start straight up (sin gives x, cos gives y)
     * and radii alternate outer and inner over 2 * points edges, e.g. ten edges 36 degrees apart
     * for five points. Each edge adds a front triangle at z + thick, a back triangle at z, and a
     * side wall when thick is positive.
     */
    static void star(double x, double y, double z, double outer, double inner, int points, double thick, int color) {
        int n = points * 2;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI / points;
            double b = (i + 1) * Math.PI / points;
            double r = i % 2 == 0 ? outer : inner;
            double rr = i % 2 == 0 ? inner : outer;
            double ax = x + Math.sin(a) * r;
            double ay = y + Math.cos(a) * r;
            double bx = x + Math.sin(b) * rr;
            double by = y + Math.cos(b) * rr;
            // (ex, ey) is the edge direction turned 90 degrees, normalised for the wall normal; an
            // edge of length zero gets no wall.
            double ex = -(by - ay);
            double ey = bx - ax;
            double el = Math.sqrt(ex * ex + ey * ey);
            face(color, 0, 0, 1, x, y, z + thick, ax, ay, z + thick, bx, by, z + thick, x, y, z + thick);
            if (thick > 0D && el > 0.000001D) {
                face(color, ex / el, ey / el, 0, ax, ay, z, bx, by, z, bx, by, z + thick, ax, ay, z + thick);
            }
            face(color, 0, 0, -1, x, y, z, bx, by, z, ax, ay, z, x, y, z);
        }
    }

    /**
     * Sixteen rods join successive points of a circle in the local xz plane; width is each rod's
     * radius.
     */
    private static void ring(double radius, double width, int color) {
        for (int i = 0; i < SEG; i++) {
            rod(COS[i] * radius, 0D, SIN[i] * radius,
                    COS[i + 1] * radius, 0D, SIN[i + 1] * radius, width, color);
        }
    }

    /**
     * rx(90) turns the cylinder's +y axis onto +z, so the disc faces the viewer and spans z to z +
     * thickness; a disc at z -0.045 with thickness 0.010 covers -0.045 to -0.035.
     */
    private static void disc(double x, double y, double z, double radius, double thickness, int color) {
        push();
        tr(x, y, z);
        rx(90D);
        cylinder(0D, 0D, 0D, radius, radius, thickness, color);
        pop();
    }

    /**
     * Oriented like disc, but with six flat sides from prismN.
     */
    private static void hexDisc(double x, double y, double z, double radius, double thickness, int color) {
        push();
        tr(x, y, z);
        rx(90D);
        prismN(radius, thickness, 6, color);
        pop();
    }

    /**
     * n-sided prism along local y from 0 to h; each side is lit with the normal at its angular
     * midpoint, so sides read as facets, and top and bottom are triangle fans.
     */
    private static void prismN(double r, double h, int n, int color) {
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            double b = (i + 1) * 2 * Math.PI / n;
            double m = (a + b) / 2D;
            double ax = Math.cos(a) * r;
            double az = Math.sin(a) * r;
            double bx = Math.cos(b) * r;
            double bz = Math.sin(b) * r;
            face(color, Math.cos(m), 0, Math.sin(m), ax, 0, az, bx, 0, bz, bx, h, bz, ax, h, az);
            face(color, 0, 1, 0, 0, h, 0, ax, h, az, bx, h, bz, 0, h, 0);
            face(color, 0, -1, 0, 0, 0, 0, bx, 0, bz, ax, 0, az, 0, 0, 0);
        }
    }

    /**
     * Ellipsoid of 8 latitude bands by 16 longitude steps. Normals are the surface gradient, each
     * component divided by its radius, so a very flat one, such as y radius 0.018, shades like a
     * disc.
     */
    static void sphere(double x, double y, double z, double rx, double ry, double rz, int color) {
        int lats = 8;
        for (int lat = 0; lat < lats; lat++) {
            double a = -Math.PI / 2D + lat * Math.PI / lats;
            double b = a + Math.PI / lats;
            double ca = Math.cos(a);
            double cb = Math.cos(b);
            double sa = Math.sin(a);
            double sb = Math.sin(b);
            double ya = y + sa * ry;
            double yb = y + sb * ry;
            for (int i = 0; i < SEG; i++) {
                // Corners run band bottom, next bottom, next top, top; at the poles cos is 0 and
                // the ring collapses to repeated points.
                vtx(color, x + COS[i] * rx * ca, ya, z + SIN[i] * rz * ca, COS[i] * ca / rx, sa / ry, SIN[i] * ca / rz);
                vtx(color, x + COS[i + 1] * rx * ca, ya, z + SIN[i + 1] * rz * ca, COS[i + 1] * ca / rx, sa / ry, SIN[i + 1] * ca / rz);
                vtx(color, x + COS[i + 1] * rx * cb, yb, z + SIN[i + 1] * rz * cb, COS[i + 1] * cb / rx, sb / ry, SIN[i + 1] * cb / rz);
                vtx(color, x + COS[i] * rx * cb, yb, z + SIN[i] * rz * cb, COS[i] * cb / rx, sb / ry, SIN[i] * cb / rz);
            }
        }
    }

    /**
     * Cylinder whose top cap takes the body colour.
     */
    static void cylinder(double x, double y, double z, double r, double rr, double h, int color) {
        cylinder(x, y, z, r, rr, h, color, color);
    }

    /**
     * Frustum along +y from (x, y, z), bottom radius r, top radius rr, height h; cap colours only
     * the top. The side normal (cos * h, r - rr, sin * h) is perpendicular to the slanted wall:
     * for r 0.06, rr 0.10 and h 0.07 its y part is -0.04, tilting it downward.
     */
    static void cylinder(double x, double y, double z, double r, double rr, double h, int color, int cap) {
        double slope = r - rr;
        for (int i = 0; i < SEG; i++) {
            double ax = x + COS[i] * r;
            double az = z + SIN[i] * r;
            double bx = x + COS[i + 1] * r;
            double bz = z + SIN[i + 1] * r;
            double cx = x + COS[i + 1] * rr;
            double cz = z + SIN[i + 1] * rr;
            double dx = x + COS[i] * rr;
            double dz = z + SIN[i] * rr;
            vtx(color, ax, y, az, COS[i] * h, slope, SIN[i] * h);
            vtx(color, bx, y, bz, COS[i + 1] * h, slope, SIN[i + 1] * h);
            vtx(color, cx, y + h, cz, COS[i + 1] * h, slope, SIN[i + 1] * h);
            vtx(color, dx, y + h, dz, COS[i] * h, slope, SIN[i] * h);
            // Each cap is a fan of 16 triangles and is skipped at zero radius, so a cone narrowing
            // to a point has no top cap.
            if (rr > 0D) {
                face(cap, 0, 1, 0, x, y + h, z, dx, y + h, dz, cx, y + h, cz, x, y + h, z);
            }
            if (r > 0D) {
                face(color, 0, -1, 0, x, y, z, bx, y, bz, ax, y, az, x, y, z);
            }
        }
    }

    /**
     * Timed squash for action 1, issued to GL state before the model is built.
     */
    private static void kick(double t) {
        float s;
        float hop;
        float wob;
        // Up to t 0.09 a smoothstep eases s down to 0.84 and hop to -0.03; after that s returns as
        // a damped cosine, hop follows a half-sine arc peaking at 0.11 for 0.42, and wob decays
        // from an amplitude of 12 about the axis (0, 0, 1).
        if (t < 0.09D) {
            float k = (float) (t / 0.09D);
            k = k * k * (3F - 2F * k);
            s = 1F - 0.16F * k;
            hop = -0.03F * k;
            wob = 0F;
        } else {
            double u = t - 0.09D;
            s = (float) (1D - 0.16D * Math.cos(u * 15D) * Math.exp(-u * 2.6D));
            hop = (float) (0.11D * Math.sin(Math.PI * Math.min(1D, u / 0.42D))
                    * (u < 0.42D ? 1 : 0));
            wob = (float) (12D * Math.sin(u * 13D) * Math.exp(-u * 3.2D));
        }
        GlStateManager.func_179109_b(0F, hop, 0F);
        GlStateManager.func_179114_b(wob, 0F, 0F, 1F);
        // side widens the first and third arguments by 55% of the drop in s: at s 0.84 it is
        // 1.088, while s itself is the middle argument.
        float side = 1F + (1F - s) * 0.55F;
        GlStateManager.func_179152_a(side, s, side);
    }

    /*
     * Reads the camera right and up vectors used to billboard sprites,
     * falling back to the world axes when they are degenerate.
     */
    private static void camera() {
        // clear resets position and limit so glGetFloat fills the 16 slots from index 0 each time.
        VIEW.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, VIEW);
        RX = VIEW.get(0);
        RY = VIEW.get(4);
        RZ = VIEW.get(8);
        UX = VIEW.get(1);
        UY = VIEW.get(5);
        UZ = VIEW.get(9);
        // The buffer is column-major, so indices 0, 4, 8 and 1, 5, 9 are the first two rows, the
        // camera right and up axes in model space; normalising keeps any scale on the GL matrix
        // from stretching sprites.
        double r = Math.sqrt(RX * RX + RY * RY + RZ * RZ);
        double u = Math.sqrt(UX * UX + UY * UY + UZ * UZ);
        // A zero-length row falls back to the world x and y axes.
        if (r < 1.0E-9D || u < 1.0E-9D) {
            RX = 1D;
            RY = 0D;
            RZ = 0D;
            UX = 0D;
            UY = 1D;
            UZ = 0D;
            return;
        }
        RX /= r;
        RY /= r;
        RZ /= r;
        UX /= u;
        UY /= u;
        UZ /= u;
    }

    /*
     * Queues a camera-facing sprite at a point transformed by the current
     * model matrix; sprites are drawn after the model.
     */
    static void sprite(double x, double y, double z, double radius, int rgb, double alpha, int shape, double rotation) {
        // A full queue, alpha of 0.01 or less, or a non-positive radius drops the sprite with no
        // error; alpha above 1 is capped.
        if (sprites >= MAX_SPRITES || alpha <= 0.01D || radius <= 0D) {
            return;
        }
        double[] m = MATRIX[depth];
        int i = sprites++;
        // The centre is transformed now, since the matrix stack keeps changing as building goes
        // on.
        SX[i] = m[0] * x + m[1] * y + m[2] * z + m[3];
        SY[i] = m[4] * x + m[5] * y + m[6] * z + m[7];
        SZ[i] = m[8] * x + m[9] * y + m[10] * z + m[11];
        // Only the length of the matrix x column scales the radius: under sc(0.68, 0.68, 0.68) a
        // radius of 0.1 is stored as 0.068.
        double sc = Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
        SR[i] = radius * sc;
        SA[i] = Math.min(1D, alpha);
        SC[i] = rgb;
        SS[i] = shape;
        SROT[i] = rotation;
    }

    /**
     * Shape 0, a halo, with no rotation.
     */
    static void glow(double x, double y, double z, double radius, int rgb, double alpha) {
        sprite(x, y, z, radius, rgb, alpha, 0, 0D);
    }

    /**
     * Shape 3, a puff, drawn in the alpha-blended pass.
     */
    static void puff(double x, double y, double z, double radius, int rgb, double alpha) {
        sprite(x, y, z, radius, rgb, alpha, 3, 0D);
    }

    /**
     * Draws the queue in two batches on the same mesh: puffs first, then halos, twinkles and rings
     * with the second blend factors. Offsets lie in the plane of the camera right and up vectors,
     * so every sprite faces the camera.
     */
    private static void drawSprites() {
        if (sprites == 0) {
            return;
        }
        // Blend enable, alpha test, blend factors and depth-write mask are captured first so the
        // finally block can write them back.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        int src = GL11.glGetInteger(GL11.GL_BLEND_SRC);
        int dst = GL11.glGetInteger(GL11.GL_BLEND_DST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            GlStateManager.func_179147_l();
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GlStateManager.func_179118_c();
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // Puffs, alpha-blended.
            mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            // Each of a puff's 16 segments emits a triangle from the centre (alpha a) to 55% of
            // the radius (0.85a), then a band from 55% out to the full radius fading to 0.
            for (int i = 0; i < sprites; i++) {
                if (SS[i] != 3) {
                    continue;
                }
                int c = SC[i];
                float r = ((c >> 16) & 255) / 255F;
                float g = ((c >> 8) & 255) / 255F;
                float b = (c & 255) / 255F;
                float a = (float) SA[i];
                double cx = SX[i];
                double cy = SY[i];
                double cz = SZ[i];
                double rad = SR[i];
                for (int k = 0; k < SEG; k++) {
                    double ax = COS[k] * rad;
                    double ay = SIN[k] * rad;
                    double bx = COS[k + 1] * rad;
                    double by = SIN[k + 1] * rad;
                    double hx = ax * 0.55D;
                    double hy = ay * 0.55D;
                    double jx = bx * 0.55D;
                    double jy = by * 0.55D;
                    mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a).func_181675_d();
                    mesh.func_181662_b(cx + RX * hx + UX * hy, cy + RY * hx + UY * hy,
                            cz + RZ * hx + UZ * hy).func_181666_a(r, g, b, a * 0.85F).func_181675_d();
                    mesh.func_181662_b(cx + RX * jx + UX * jy, cy + RY * jx + UY * jy,
                            cz + RZ * jx + UZ * jy).func_181666_a(r, g, b, a * 0.85F).func_181675_d();
                    mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a).func_181675_d();
                    mesh.func_181662_b(cx + RX * hx + UX * hy, cy + RY * hx + UY * hy,
                            cz + RZ * hx + UZ * hy).func_181666_a(r, g, b, a * 0.85F).func_181675_d();
                    mesh.func_181662_b(cx + RX * ax + UX * ay, cy + RY * ax + UY * ay,
                            cz + RZ * ax + UZ * ay).func_181666_a(r, g, b, 0F).func_181675_d();
                    mesh.func_181662_b(cx + RX * bx + UX * by, cy + RY * bx + UY * by,
                            cz + RZ * bx + UZ * by).func_181666_a(r, g, b, 0F).func_181675_d();
                    mesh.func_181662_b(cx + RX * jx + UX * jy, cy + RY * jx + UY * jy,
                            cz + RZ * jx + UZ * jy).func_181666_a(r, g, b, a * 0.85F).func_181675_d();
                }
            }
            Tessellator.func_178181_a().func_78381_a();

            // Halos, twinkles and rings, additive. The outer vertices fade to
            // zero alpha so each sprite blends out softly.
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            // The buffer is begun again after the first finish; the second finish submits every
            // sprite that is not a puff.
            mesh.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < sprites; i++) {
                if (SS[i] == 3) {
                    continue;
                }
                int c = SC[i];
                float r = ((c >> 16) & 255) / 255F;
                float g = ((c >> 8) & 255) / 255F;
                float b = (c & 255) / 255F;
                float a = (float) SA[i];
                double cx = SX[i];
                double cy = SY[i];
                double cz = SZ[i];
                double rad = SR[i];
                // Halo: 16 triangles fading from a at the centre to 0 at the radius, then a white
                // core of 32% radius from eight wider triangles, stepping 2 through the table, at
                // 0.55a.
                if (SS[i] == 0) {
                    for (int k = 0; k < SEG; k++) {
                        double ax = COS[k] * rad;
                        double ay = SIN[k] * rad;
                        double bx = COS[k + 1] * rad;
                        double by = SIN[k + 1] * rad;
                        mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a).func_181675_d();
                        mesh.func_181662_b(cx + RX * ax + UX * ay, cy + RY * ax + UY * ay,
                                cz + RZ * ax + UZ * ay).func_181666_a(r, g, b, 0F).func_181675_d();
                        mesh.func_181662_b(cx + RX * bx + UX * by, cy + RY * bx + UY * by,
                                cz + RZ * bx + UZ * by).func_181666_a(r, g, b, 0F).func_181675_d();
                        mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a).func_181675_d();
                    }
                    double core = rad * 0.32D;
                    for (int k = 0; k < SEG; k += 2) {
                        double ax = COS[k] * core;
                        double ay = SIN[k] * core;
                        double bx = COS[k + 2] * core;
                        double by = SIN[k + 2] * core;
                        mesh.func_181662_b(cx, cy, cz).func_181666_a(1F, 1F, 1F, a * 0.55F).func_181675_d();
                        mesh.func_181662_b(cx + RX * ax + UX * ay, cy + RY * ax + UY * ay,
                                cz + RZ * ax + UZ * ay).func_181666_a(r, g, b, 0F).func_181675_d();
                        mesh.func_181662_b(cx + RX * bx + UX * by, cy + RY * bx + UY * by,
                                cz + RZ * bx + UZ * by).func_181666_a(r, g, b, 0F).func_181675_d();
                        mesh.func_181662_b(cx, cy, cz).func_181666_a(1F, 1F, 1F, a * 0.55F).func_181675_d();
                    }
                } else if (SS[i] == 1) {
                    // Four rotated spokes around a small glowing core.
                    double c0 = Math.cos(SROT[i]);
                    // Twinkle: each of four spokes is a quad from one side point, out to a tip at
                    // the full radius that fades to 0, back to the other side point and into a
                    // white centre; side points sit 16% of the radius off the axis.
                    double s0 = Math.sin(SROT[i]);
                    double w = rad * 0.16D;
                    for (int k = 0; k < 4; k++) {
                        // k from 0 to 3 gives the unit directions +x, +y, -x, -y before rotation
                        // by SROT.
                        double dx = k % 2 == 0 ? (k == 0 ? 1 : -1) : 0D;
                        double dy = k % 2 == 1 ? (k == 1 ? 1 : -1) : 0D;
                        double tx = dx * c0 - dy * s0;
                        double ty = dx * s0 + dy * c0;
                        // (px, py) is the spoke direction turned 90 degrees, giving the spoke its
                        // width.
                        double px = -ty;
                        double py = tx;
                        double ex = tx * rad;
                        double ey = ty * rad;
                        double lx = px * w;
                        double ly = py * w;
                        mesh.func_181662_b(cx + RX * lx + UX * ly, cy + RY * lx + UY * ly,
                                cz + RZ * lx + UZ * ly).func_181666_a(r, g, b, a).func_181675_d();
                        mesh.func_181662_b(cx + RX * ex + UX * ey, cy + RY * ex + UY * ey,
                                cz + RZ * ex + UZ * ey).func_181666_a(r, g, b, 0F).func_181675_d();
                        mesh.func_181662_b(cx - RX * lx - UX * ly, cy - RY * lx - UY * ly,
                                cz - RZ * lx - UZ * ly).func_181666_a(r, g, b, a).func_181675_d();
                        mesh.func_181662_b(cx, cy, cz).func_181666_a(1F, 1F, 1F, a).func_181675_d();
                    }
                    // Adds a glow core of 35% of the radius over the spokes.
                    glowCore(cx, cy, cz, rad * 0.35D, r, g, b, a);
                } else {
                    // Ring: per segment two bands, 72% to 86% of the radius fading in from 0 to a,
                    // then 86% to 100% fading back to 0, so the annulus peaks at 86%.
                    double in = rad * 0.72D;
                    double mid = rad * 0.86D;
                    for (int k = 0; k < SEG; k++) {
                        for (int band = 0; band < 2; band++) {
                            double r0 = band == 0 ? in : mid;
                            double r1 = band == 0 ? mid : rad;
                            float a0 = band == 0 ? 0F : a;
                            float a1 = band == 0 ? a : 0F;
                            mesh.func_181662_b(cx + (RX * COS[k] + UX * SIN[k]) * r0,
                                    cy + (RY * COS[k] + UY * SIN[k]) * r0,
                                    cz + (RZ * COS[k] + UZ * SIN[k]) * r0)
                                    .func_181666_a(r, g, b, a0).func_181675_d();
                            mesh.func_181662_b(cx + (RX * COS[k] + UX * SIN[k]) * r1,
                                    cy + (RY * COS[k] + UY * SIN[k]) * r1,
                                    cz + (RZ * COS[k] + UZ * SIN[k]) * r1)
                                    .func_181666_a(r, g, b, a1).func_181675_d();
                            mesh.func_181662_b(cx + (RX * COS[k + 1] + UX * SIN[k + 1]) * r1,
                                    cy + (RY * COS[k + 1] + UY * SIN[k + 1]) * r1,
                                    cz + (RZ * COS[k + 1] + UZ * SIN[k + 1]) * r1)
                                    .func_181666_a(r, g, b, a1).func_181675_d();
                            mesh.func_181662_b(cx + (RX * COS[k + 1] + UX * SIN[k + 1]) * r0,
                                    cy + (RY * COS[k + 1] + UY * SIN[k + 1]) * r0,
                                    cz + (RZ * COS[k + 1] + UZ * SIN[k + 1]) * r0)
                                    .func_181666_a(r, g, b, a0).func_181675_d();
                        }
                    }
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            // State captured at entry is written back; the two capability calls run only as the
            // saved flags require.
            GlStateManager.func_179132_a(depthWrite);
            GlStateManager.func_179112_b(src, dst);
            if (!blend) {
                GlStateManager.func_179084_k();
            }
            if (alphaTest) {
                GlStateManager.func_179141_d();
            }
        }
    }

    /**
     * Eight-triangle fan in the sprite plane, 0.8a at the centre fading to 0 at rad, in the
     * sprite's own colour.
     */
    private static void glowCore(double cx, double cy, double cz, double rad,
            float r, float g, float b, float a) {
        for (int k = 0; k < SEG; k += 2) {
            double ax = COS[k] * rad;
            double ay = SIN[k] * rad;
            double bx = COS[k + 2] * rad;
            double by = SIN[k + 2] * rad;
            mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a * 0.80F).func_181675_d();
            mesh.func_181662_b(cx + RX * ax + UX * ay, cy + RY * ax + UY * ay,
                    cz + RZ * ax + UZ * ay).func_181666_a(r, g, b, 0F).func_181675_d();
            mesh.func_181662_b(cx + RX * bx + UX * by, cy + RY * bx + UY * by,
                    cz + RZ * bx + UZ * by).func_181666_a(r, g, b, 0F).func_181675_d();
            mesh.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a * 0.80F).func_181675_d();
        }
    }

    /**
     * Lets code outside this class mark following geometry as emissive; draw clears it after the
     * model and before the effect hooks.
     */
    static void emissive(boolean on) {
        emit = on;
    }

    /**
     * Current variant, for callers outside this class during a draw.
     */
    static int variant() {
        return variant;
    }

    // -------------------------------- models --------------------------------
    private static void phone() {
        // Boxes and discs on a flat slab; boxes drawn between emit = true and emit = false keep
        // their colour whatever their normal. APPS is indexed by variant modulo 3 and by a fixed
        // reversed order for the second row.
        gloss = 0.55D;
        box(-0.15, -0.26, -0.035, 0.15, 0.27, 0.035, 0x243447);
        box(-0.155, -0.25, -0.030, -0.15, 0.26, 0.030, 0x5B7088);
        box(0.15, -0.25, -0.030, 0.155, 0.26, 0.030, 0x5B7088);
        box(-0.135, -0.235, 0.035, 0.135, 0.245, 0.041, 0x101B2C);
        gloss = 0.25D;
        emit = true;
        box(-0.095, 0.08, 0.041, 0.095, 0.18, 0.046, APPS[variant % 3]);
        box(-0.060, 0.10, 0.046, 0.060, 0.125, 0.049, 0xFFFFFF);
        box(-0.015, 0.125, 0.046, 0.015, 0.165, 0.049, 0xFFFFFF);
        box(-0.045, 0.215, 0.041, 0.045, 0.228, 0.045, 0x050B13);
        for (int i = 0; i < 3; i++) {
            double x = -0.102 + i * 0.075;
            box(x, -0.030, 0.041, x + 0.055, 0.025, 0.046, APPS[(i + variant) % 3]);
            box(x, -0.115, 0.041, x + 0.055, -0.060, 0.046, APPS[2 - i]);
        }
        box(-0.100, -0.190, 0.041, 0.100, -0.178, 0.045, 0x32465F);
        // The bar over the track grows with pulse: width 0.200 * (0.35 + 0.6 * pulse) is 0.07 at
        // rest and 0.19 at pulse 1.
        box(-0.100, -0.190, 0.046, -0.100 + 0.200 * (0.35D + 0.6D * pulse),
                -0.178, 0.049, 0x82DCE8);
        emit = false;
        gloss = 0.60D;
        disc(0.085, 0.18, -0.045, 0.032, 0.010, 0x0B1220);
        disc(0.085, 0.18, -0.050, 0.018, 0.006, 0x3B5B7A);
    }

    private static void radio() {
        // Alt form of the phone kind: a slab with four corner blocks, six emissive bars, a 3x3
        // grid of keys with row 2 column 1 in a second colour, and a rod and ball on top that rise
        // with pulse.
        gloss = 0.12D;
        box(-0.140, -0.270, -0.050, 0.140, 0.210, 0.050, 0x58613F);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                box(sx < 0 ? -0.155 : 0.110, sy < 0 ? -0.285 : 0.170,
                        -0.058, sx < 0 ? -0.110 : 0.155,
                        sy < 0 ? -0.240 : 0.225, 0.058, 0x262A22);
            }
        }
        box(-0.115, -0.030, 0.050, 0.115, 0.170, 0.056, 0x1C2219);
        gloss = 0.50D;
        box(-0.100, -0.015, 0.056, 0.100, 0.155, 0.060, 0x0F2A18);
        gloss = 0.10D;
        emit = true;
        for (int i = 0; i < 6; i++) {
            // Bar height is 0.025 + 0.085 * |sin|, so 0.025 to 0.110; phases differ by 1.3 per bar
            // and by variant, and time moves them only when still is false.
            double h = 0.025 + 0.085 * Math.abs(
                    Math.sin(i * 1.3 + variant * 0.9 + pulse * 3.0 + (still ? 0D : time * 2.5)));
            box(-0.085 + i * 0.029, 0D, 0.060, -0.066 + i * 0.029, h, 0.064, 0x7CFF9A);
        }
        box(-0.085, 0.120, 0.060, 0.085, 0.128, 0.064, 0x7CFF9A);
        emit = false;
        // Queued after emit is cleared; sprites do not read emit.
        glow(0D, 0.070, 0.070, 0.20D, 0x7CFF9A, 0.18D);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                double x = -0.075 + c * 0.055;
                double y = -0.215 + r * 0.055;
                box(x, y, 0.050, x + 0.040, y + 0.035, 0.062,
                        r == 2 && c == 1 ? 0xE58A3A : 0x3A4130);
            }
        }
        gloss = 0.35D;
        // The rod tip and its ball both rise 0.030 at pulse 1.
        rod(0.085, 0.210, 0D, 0.100, 0.400 + 0.030 * pulse, 0D, 0.012, 0x2C2F28);
        sphere(0.100, 0.405 + 0.030 * pulse, 0D, 0.022, 0.022, 0.022, 0xE58A3A);
        box(-0.090, 0.210, -0.020, -0.030, 0.235, 0.020, 0x2C2F28);
    }

    private static void trophy(boolean champions) {
        // Both forms share the base and the tapered cylinder above it; champions swaps the upper
        // part for two tilted slabs, a block and a five-point star, and either form adds two white
        // four-point stars while pulse is positive.
        gloss = 0.25D;
        box(-0.160, -0.280, -0.100, 0.160, -0.220, 0.100, 0x263548);
        box(-0.120, -0.220, -0.075, 0.120, -0.190, 0.075, 0xE3B75D);
        box(-0.130, -0.265, 0.100, 0.130, -0.235, 0.104, 0xE3B75D);
        gloss = 0.85D;
        cylinder(0D, -0.19, 0D, 0.035, 0.028, 0.195, 0xDDA442);
        if (champions) {
            for (int side = -1; side <= 1; side += 2) {
                push();
                // side -1 turns by +22 and side 1 by -22, so the top of each slab leans away from
                // the centre.
                rz(-side * 22);
                box(side < 0 ? -0.130 : 0.055, 0.015, -0.045, side < 0 ? -0.055 : 0.130,
                        0.29, 0.045, 0xF3CA6B);
                pop();
            }
            box(-0.100, 0.020, -0.065, 0.100, 0.080, 0.065, 0xDDA442);
            star(0D, 0.140, 0.070, 0.075, 0.032, 5, 0.015, 0xFFE5A2);
        } else {
            cylinder(0D, 0.000, 0D, 0.060, 0.100, 0.070, 0xDDA442);
            cylinder(0D, 0.070, 0D, 0.120, 0.150, 0.130, 0xF6CF74);
            cylinder(0D, 0.200, 0D, 0.158, 0.158, 0.035, 0xFFE6A0);
            disc(0D, 0.237, 0D, 0.125, 0.004, 0xC9963A);
            for (int side = -1; side <= 1; side += 2) {
                // Each side is three rods: out, down and back in toward the centre.
                rod(side * 0.130, 0.180, 0D, side * 0.220, 0.170, 0D, 0.022, 0xF6CF74);
                rod(side * 0.220, 0.170, 0D, side * 0.200, 0.070, 0D, 0.022, 0xF6CF74);
                rod(side * 0.200, 0.070, 0D, side * 0.100, 0.050, 0D, 0.022, 0xF6CF74);
            }
            gloss = 0.40D;
            star(0D, 0.135, 0.142, 0.045, 0.020, 5, 0.010, 0x82DCE8);
        }
        if (pulse > 0D) {
            gloss = 0D;
            star(0.09, 0.24, 0.11, 0.025 + pulse * 0.025, 0.008, 4, 0.006, 0xFFFFFF);
            star(-0.11, 0.08, 0.13, 0.015 + pulse * 0.020, 0.005, 4, 0.006, 0xFFFFFF);
        }
    }

    /**
     * Arms and weights turn together inside one push; the hub discs are drawn after the pop, so
     * they stay fixed. alt switches the palette and uses hexagonal weights.
     */
    private static void spinner(int action) {
        int arm = alt ? 0x1E2127 : 0x526882;
        int weightA = alt ? 0xE5383B : 0x81DBE6;
        int weightB = alt ? 0xF2F2F2 : 0xC3A9FF;
        int cap = alt ? 0xE5383B : 0xF2CD7D;
        int hub = alt ? 0x30343C : 0x263548;
        gloss = alt ? 0.70D : 0.45D;
        push();
        // Angle in degrees: time * 100 while not still, plus up to 1800 more during action 1
        // (actionAge capped at 2.0, times 900); still makes it 0.
        rz(still ? 0 : time * 100D + (action == 1 ? Math.min(actionAge, 2.0D) * 900D : 0D));
        for (int i = 0; i < 3; i++) {
            push();
            // Three arms 120 degrees apart; the one with i 1 takes weightB.
            rz(i * 120);
            if (alt) {
                box(-0.040, 0.020, -0.022, 0.040, 0.150, 0.022, arm);
                box(-0.012, 0.040, 0.022, 0.012, 0.130, 0.026, 0xE5383B);
                hexDisc(0D, 0.170, 0D, 0.080, 0.040, i == 1 ? weightB : weightA);
                disc(0D, 0.170, 0.041, 0.036, 0.010, 0x111317);
            } else {
                box(-0.035, 0.000, -0.025, 0.035, 0.160, 0.025, arm);
                disc(0D, 0.170, 0D, 0.075, 0.035, i == 1 ? weightB : weightA);
                disc(0D, 0.170, 0.038, 0.041, 0.012, 0x263548);
            }
            pop();
        }
        pop();
        disc(0D, 0D, 0D, 0.069, 0.040, hub);
        disc(0D, 0D, 0.045, 0.040, 0.012, cap);
        if (alt) {
            disc(0D, 0D, 0.058, 0.018, 0.006, 0xF2F2F2);
        }
    }

    /**
     * A cylinder with two end bands, a colour band and a small box, a short rod, then a cone
     * widening from radius 0.030 to 0.100 whose wide end is capped in the second colour.
     */
    private static void horn() {
        gloss = 0.65D;
        cylinder(0D, -0.270, 0D, 0.075, 0.075, 0.250, 0xC9D1D8);
        cylinder(0D, -0.270, 0D, 0.079, 0.079, 0.035, 0x313C49);
        cylinder(0D, -0.020, 0D, 0.079, 0.060, 0.035, 0x313C49);
        gloss = 0.20D;
        cylinder(0D, -0.190, 0D, 0.0775, 0.0775, 0.090, 0xF07B3F);
        box(-0.035, -0.165, 0.072, 0.035, -0.125, 0.082, 0xFFF1D6);
        gloss = 0.50D;
        rod(0D, 0.015, 0D, 0D, 0.060, 0.020, 0.025, 0x222A33);
        gloss = 0.35D;
        cone(0D, 0.060, 0.020, 0D, 0.250, 0.130, 0.030, 0.100, 0xF58A4A, 0x2A1A12);
        // Above pulse 0.05 three rings stack in front of the cone's mouth, each 0.030 wider,
        // spreading further apart as pulse rises.
        if (pulse > 0.05D) {
            gloss = 0D;
            for (int i = 0; i < 3; i++) {
                push();
                tr(0D, 0.270 + i * 0.060 * pulse, 0.140 + i * 0.035 * pulse);
                ring(0.085 + i * 0.030, 0.007, 0xC4E6F0);
                pop();
            }
        }
    }

    /**
     * A four-point star turned 20 degrees with a thinner star on its face, a three-rod zigzag
     * across the front, and an emissive ellipsoid whose x and y radii grow from 0.026 to 0.066
     * with pulse while z stays 0.025.
     */
    private static void prism() {
        gloss = 0.90D;
        push();
        rz(20);
        star(0D, 0D, 0D, 0.240, 0.145, 4, 0.070, 0x6A83AC);
        star(0D, 0D, 0.074, 0.180, 0.100, 4, 0.012, 0xA5C3EF);
        pop();
        gloss = 0.30D;
        rod(-0.100, -0.070, 0.093, -0.030, 0.015, 0.093, 0.009, 0xBAE8FF);
        rod(-0.030, 0.015, 0.093, 0.035, -0.010, 0.093, 0.009, 0xBAE8FF);
        rod(0.035, -0.010, 0.093, 0.100, 0.100, 0.093, 0.009, 0xBAE8FF);
        emit = true;
        sphere(0.055, 0.010, 0.120, 0.026 + pulse * 0.040, 0.026 + pulse * 0.040,
                0.025, 0xE7F7FF);
        emit = false;
    }

    private static void cookie() {
        push();
        // All parts sit inside one push so the variant scale applies to each: variant % 4 of 3
        // gives x 0.88 and y 0.925, z unchanged.
        sc(1.0D - 0.04D * (variant % 4), 1.0D - 0.025D * (variant % 4), 1D);
        sphere(0D, 0.090, 0D, 0.140, 0.160, 0.055, 0xBD8347);
        sphere(0D, 0.100, 0.045, 0.120, 0.140, 0.018, 0xFFF0D2);
        box(-0.095, -0.220, -0.035, 0.095, -0.025, 0.035, 0xC68D50);
        box(-0.075, -0.220, 0.035, 0.075, -0.040, 0.045, 0xFFF0D2);
        for (int side = -1; side <= 1; side += 2) {
            rod(side * 0.080, -0.045, 0D, side * (0.170 + 0.030 * pulse), -0.120,
                    0D, 0.035, 0xC68D50);
            sphere(side * 0.052, 0.130, 0.065, 0.019, 0.026, 0.010, 0x4B3025);
            sphere(side * 0.040, -0.045, 0.055, 0.032, 0.025, 0.015, 0xEF5964);
        }
        // A new palette array is built on every call.
        int[] sprinkles = new int[] {0xF27BB0, 0x7FD3F0, 0xFFE07A, 0x9BE38A};
        for (int i = 0; i < 8; i++) {
            // Eight boxes about 45 degrees apart (0.785 radians) starting at 0.3, radii cycling
            // 0.060, 0.095, 0.130, each turned 47 degrees more than the last.
            double a = i * 0.785 + 0.3;
            double r = 0.060 + 0.035 * (i % 3);
            push();
            tr(Math.cos(a) * r, 0.100 + Math.sin(a) * r * 1.1, 0.067);
            rz(i * 47);
            box(-0.012, -0.004, 0D, 0.012, 0.004, 0.006, sprinkles[i % 4]);
            pop();
        }
        rod(-0.040, 0.045, 0.066, 0.045, 0.040, 0.066, 0.009, 0x855038);
        sphere(0D, -0.060, 0.062, 0.018, 0.018, 0.012, 0xCF293F);
        pop();
    }

    private static void gate() {
        gloss = 0.45D;
        // A vertical rod and ball below, a tapered cylinder, a ring of radius 0.170 with eight
        // small ellipsoids, then a group of boxes with a hinged front piece.
        rod(0D, -0.310, 0D, 0D, -0.170, 0D, 0.024, 0x5A3B22);
        gloss = 0.80D;
        sphere(0D, -0.315, 0D, 0.034, 0.030, 0.034, 0xE3B75D);
        cylinder(0D, -0.190, 0D, 0.040, 0.030, 0.025, 0xCDA148);
        push();
        // rx(90) moves the ring from the xz plane into the xy plane, matching the ellipsoids
        // placed at (cos, sin) around it.
        rx(90D);
        ring(0.170, 0.026, 0xCDA148);
        pop();
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4D;
            sphere(Math.cos(a) * 0.170, Math.sin(a) * 0.170, 0.022,
                    0.018, 0.018, 0.012, 0xF3DA97);
        }
        push();
        tr(0D, -0.010, 0D);
        gloss = 0.60D;
        box(-0.065, -0.020, -0.050, 0.065, 0.070, 0.055, 0xD7B56C);
        box(-0.048, -0.015, 0.055, 0.048, 0.045, 0.125, 0xD7B56C);
        push();
        // The front piece pivots at its back edge: move to the pivot, rotate by up to 18 degrees
        // at pulse 1, then draw from z 0 forward.
        tr(0D, -0.020, 0.050);
        rx(18.0D * pulse);
        box(-0.044, -0.035, 0D, 0.044, 0.000, 0.070, 0xAF7D35);
        pop();
        for (int side = -1; side <= 1; side += 2) {
            emit = true;
            sphere(side * 0.038, 0.050, 0.058, 0.014, 0.011, 0.008, 0xD9FFAA);
            emit = false;
            gloss = 0.60D;
            rod(side * 0.045, 0.065, -0.010, side * 0.085, 0.135, -0.060,
                    0.012, 0xF3DA97);
        }
        pop();
    }

    /**
     * Two copies of duck 0.115 either side of centre at 68% size, leaning apart by 18 degrees
     * times pulse; side picks the two colours.
     */
    private static void ducks() {
        gloss = 0.30D;
        for (int side = -1; side <= 1; side += 2) {
            push();
            tr(side * 0.115, -0.045, 0D);
            rz(side * 18.0D * pulse);
            sc(0.68D, 0.68D, 0.68D);
            duck(side < 0 ? 0xFFF0B9 : 0xB69262, side < 0 ? 0x68B8EA : 0xC85A44);
            pop();
        }
    }

    /**
     * Two large ellipsoids, a flat one in front, then per side two small ones and a side
     * ellipsoid, followed by a band and a three-point star in the second colour.
     */
    private static void duck(int color, int scarf) {
        sphere(0D, -0.030, 0D, 0.140, 0.160, 0.100, color);
        sphere(0D, 0.140, 0.010, 0.120, 0.115, 0.090, color);
        sphere(0D, 0.100, 0.110, 0.055, 0.022, 0.045, 0xF2AA49);
        for (int side = -1; side <= 1; side += 2) {
            sphere(side * 0.054, 0.155, 0.087, 0.018, 0.023, 0.012, 0x222B35);
            sphere(side * 0.050, 0.163, 0.096, 0.006, 0.007, 0.004, 0xFFFFFF);
            sphere(side * 0.125, -0.025, 0.015, 0.040, 0.080, 0.060, color);
        }
        box(-0.090, 0.005, 0.090, 0.090, 0.040, 0.105, scarf);
        star(0D, -0.025, 0.105, 0.050, 0.030, 3, 0.008, scarf);
    }

    /**
     * Two peaked rod pairs and a triangle of rods, with a sphere of the rods' own 0.022 radius at
     * every joint to round it; the peaks rise 0.025 with pulse. variant % 2 of 0 picks the first
     * colour, any other value the second.
     */
    private static void smile() {
        int pink = variant % 2 == 0 ? 0xF498DB : 0xA7EBCF;
        gloss = 0.50D;
        for (int side = -1; side <= 1; side += 2) {
            rod(side * 0.070, 0.105, 0.015, side * 0.110, 0.200 + 0.025 * pulse,
                    0.015, 0.022, pink);
            rod(side * 0.110, 0.200 + 0.025 * pulse, 0.015, side * 0.150,
                    0.105, 0.015, 0.022, pink);
            sphere(side * 0.070, 0.105, 0.015, 0.022, 0.022, 0.022, pink);
            sphere(side * 0.110, 0.200 + 0.025 * pulse, 0.015,
                    0.022, 0.022, 0.022, pink);
            sphere(side * 0.150, 0.105, 0.015, 0.022, 0.022, 0.022, pink);
        }
        rod(-0.140, -0.015, 0D, 0D, -0.190, 0D, 0.022, pink);
        rod(0D, -0.190, 0D, 0.140, -0.015, 0D, 0.022, pink);
        rod(-0.140, -0.015, 0D, 0.140, -0.015, 0D, 0.022, pink);
        sphere(-0.140, -0.015, 0D, 0.022, 0.022, 0.022, pink);
        sphere(0.140, -0.015, 0D, 0.022, 0.022, 0.022, pink);
        sphere(0D, -0.190, 0D, 0.022, 0.022, 0.022, pink);
        gloss = 0.20D;
        star(0D, -0.085, 0D, 0.075, 0.055, 3, 0.012, 0xE2506E);
    }

    private static void banner() {
        int cloth = BANNERS[variant % BANNERS.length];
        gloss = 0.50D;
        rod(-0.130, -0.300, 0D, -0.130, 0.270, 0D, 0.016, 0x3A2C22);
        sphere(-0.130, 0.285, 0D, 0.030, 0.030, 0.030, 0xE3B75D);
        rod(-0.130, 0.230, 0D, 0.150, 0.230, 0D, 0.011, 0x3A2C22);
        sphere(0.150, 0.230, 0D, 0.017, 0.017, 0.017, 0xE3B75D);
        gloss = 0.10D;
        // Sway reaches 4, and rz below scales it by 0.30, so the group turns at most 1.2 degrees
        // about the pivot at (-0.100, 0.220).
        double sway = still ? 0D : Math.sin(time * 2.2D) * 4D;
        push();
        tr(-0.100, 0.220, 0D);
        rz(sway * 0.30D);
        box(0D, -0.270, -0.008, 0.220, 0D, 0.008, cloth);
        box(0D, -0.270, -0.010, 0.220, -0.250, 0.010, CosmeticModules.shade(cloth, 0.60F));
        box(0D, -0.020, -0.010, 0.220, 0D, 0.010, CosmeticModules.shade(cloth, 0.60F));
        // Two lower pieces, turned -12 and +12 degrees about their own top centres.
        for (int side = 0; side < 2; side++) {
            push();
            tr(side == 0 ? 0.055 : 0.165, -0.270, 0D);
            rz(side == 0 ? -12 : 12);
            box(-0.055, -0.060, -0.008, 0.055, 0D, 0.008, cloth);
            pop();
        }
        gloss = 0.60D;
        push();
        tr(0.110, -0.120, 0.010);
        rz(45);
        box(-0.008, -0.075, 0D, 0.008, 0.075, 0.008, 0xE8EDF2);
        box(-0.025, -0.040, 0D, 0.025, -0.030, 0.010, 0x3A2C22);
        pop();
        push();
        tr(0.110, -0.120, 0.010);
        rz(-45);
        box(-0.008, -0.075, 0D, 0.008, 0.075, 0.008, 0xE8EDF2);
        box(-0.025, -0.040, 0D, 0.025, -0.030, 0.010, 0x3A2C22);
        pop();
        // 1 + variant % 5 small boxes 0.036 apart: one for variant 0, five for variant 4.
        for (int i = 0; i < 1 + variant % 5; i++) {
            box(0.025 + i * 0.036, -0.228, 0.008, 0.045 + i * 0.036,
                    -0.206, 0.014, 0xFFF1D6);
        }
        pop();
    }

    private static void robot(int action) {
        gloss = 0.55D;
        // Ellipsoids and boxes with emissive pair on the front, then a rod with two flat
        // ellipsoids and a ball on top.
        sphere(0D, -0.010, 0D, 0.150, 0.160, 0.130, 0xABB8C1);
        gloss = 0.80D;
        sphere(0D, 0.025, 0.115, 0.120, 0.085, 0.025, 0x233637);
        gloss = 0.30D;
        for (int side = -1; side <= 1; side += 2) {
            emit = true;
            sphere(side * 0.050, 0.035, 0.142, 0.018, 0.026, 0.008, 0xB2F2A1);
            emit = false;
            box(side < 0 ? -0.130 : 0.060, -0.210, -0.050,
                    side < 0 ? -0.060 : 0.130, -0.130, 0.060, 0x5D747B);
            sphere(side * 0.155, 0D, 0D, 0.025, 0.040, 0.040, 0x5D747B);
        }
        rod(0D, 0.140, 0D, 0D, 0.250, 0D, 0.018, 0x465A59);
        push();
        tr(0D, 0.250, 0D);
        // Spins about y: time * 40 degrees while not still, plus up to 2700 during action 1
        // (actionAge capped at 3.0, times 900).
        ry(still ? 0D : time * 40D + (action == 1 ? Math.min(actionAge, 3.0D) * 900D : 0D));
        sphere(-0.100, 0D, 0D, 0.110, 0.018, 0.035, 0x8AC447);
        sphere(0.100, 0D, 0D, 0.110, 0.018, 0.035, 0x8AC447);
        sphere(0D, 0D, 0D, 0.025, 0.025, 0.025, 0xF2CD7D);
        pop();
    }

    private static void sandwich() {
        // variant % 4 shortens the long leg of every layer: cut 0, 0.04, 0.08 or 0.12, so xx runs
        // from 0.180 down to 0.060.
        double cut = 0.040D * (variant % 4);
        wedge(-0.130, 0.080, 0xB88D58, cut);
        wedge(-0.110, 0.085, 0xF4E8CE, cut);
        wedge(-0.025, 0.022, 0xAE7343, cut);
        wedge(0.000, 0.025, 0x983451, cut);
        wedge(0.025, 0.085, 0xF4E8CE, cut);
        wedge(0.110, 0.018, 0xB88D58, cut);
    }

    /**
     * Right-triangle slab: the right angle is at (x, z), legs run to xx along x and to zz along z,
     * and it rises from y by height. Top and bottom repeat a corner, and the slanted face is lit
     * with a normal perpendicular to the long edge.
     */
    private static void wedge(double y, double height, int color, double cut) {
        double x = -0.180;
        double xx = 0.180 - cut;
        double z = -0.12;
        double zz = 0.15;
        // Normal before normalising; with no cut, dx 0.27 and dz 0.36 give l 0.45 and normal (0.6,
        // 0, 0.8).
        double dx = zz - z;
        double dz = xx - x;
        double l = Math.sqrt(dx * dx + dz * dz);
        face(color, 0, 1, 0, x, y + height, z, xx, y + height, z,
                x, y + height, zz, x, y + height, zz);
        face(color, 0, -1, 0, x, y, z, x, y, zz, xx, y, z, xx, y, z);
        face(color, 0, 0, -1, x, y, z, xx, y, z, xx, y + height, z, x, y + height, z);
        face(color, dx / l, 0, dz / l, xx, y, z, x, y, zz, x, y + height, zz, xx, y + height, z);
        face(color, -1, 0, 0, x, y, zz, x, y, z, x, y + height, z, x, y + height, zz);
    }

    /**
     * Two overlapping slabs 0.080 apart, tilted -14 and 14 degrees, doubling to 28 at pulse 1; (i
     * + variant) % 2 decides which slab takes which colour pair.
     */
    private static void penalty() {
        gloss = 0.35D;
        for (int i = 0; i < 2; i++) {
            push();
            tr((i - 0.5) * 0.080, 0.020, i * 0.020);
            rz((i == 0 ? -14 : 14) * (1D + pulse));
            box(-0.100, -0.220, 0D, 0.100, 0.220, 0.012,
                    (i + variant) % 2 == 0 ? 0xEEC65A : 0xC84A49);
            box(-0.085, -0.205, 0.012, 0.085, 0.205, 0.014,
                    (i + variant) % 2 == 0 ? 0xF7D97E : 0xD85E5C);
            star(0D, 0.040, 0.016, 0.067, 0.030, 3, 0.005, 0x9D3F3F);
            pop();
        }
    }

    /**
     * A vertical rod, a tilted flat ellipsoid, three small cones, then seven outer and four inner
     * ellipsoids around y with one in the middle; variant % 3 picks their colour.
     */
    private static void rose() {
        rod(0D, -0.280, 0D, 0D, 0.075, 0D, 0.014, 0x4B7654);
        push();
        tr(0.040, -0.120, 0D);
        rz(-35);
        sphere(0D, 0D, 0D, 0.070, 0.022, 0.015, 0x6C9F61);
        pop();
        for (int i = 0; i < 3; i++) {
            double y = -0.220 + i * 0.090;
            push();
            tr(0D, y, 0D);
            rz(i % 2 == 0 ? 60 : -60);
            // A cone from radius 0.008 down to 0 has a point and no top cap.
            cone(0D, 0D, 0D, 0D, 0.035, 0D, 0.008, 0D, 0x2F4A35, 0x2F4A35);
            pop();
        }
        int color = variant % 3 == 0 ? 0xE43985 : variant % 3 == 1 ? 0xBF3B6C : 0x9E61C0;
        gloss = 0.30D;
        // 51.43 degrees is a seventh of a turn; each piece is pushed out 0.055 and tilted 22
        // degrees, growing to 0.090 and 40 at pulse 1.
        for (int i = 0; i < 7; i++) {
            push();
            tr(0D, 0.130, 0D);
            ry(i * 51.43D);
            tr(0D, 0D, 0.055 + pulse * 0.035);
            rx(-22 - pulse * 18);
            sphere(0D, 0D, 0D, 0.070, 0.115, 0.026, color);
            pop();
        }
        for (int i = 0; i < 4; i++) {
            push();
            tr(0D, 0.150, 0D);
            ry(i * 90 + 25);
            tr(0D, 0D, 0.025);
            rx(-10);
            sphere(0D, 0D, 0D, 0.045, 0.075, 0.020, CosmeticModules.shade(color, 1.12F));
            pop();
        }
        sphere(0D, 0.160, 0.010, 0.040, 0.050, 0.040, 0xF76BAA);
    }

    /**
     * A box with a five-slab fan that spreads with pulse, plus a sixth slab that rises out once
     * pulse exceeds 0.010.
     */
    private static void cards() {
        gloss = 0.30D;
        box(-0.110, -0.220, -0.030, 0.110, -0.090, 0.040, 0x273850);
        box(-0.115, -0.130, -0.034, 0.115, -0.115, 0.044, 0xE2C27A);
        for (int i = 0; i < 5; i++) {
            push();
            // Slab i sits i - 2 steps from centre: at rest 0.024 apart and 9 degrees per step, at
            // pulse 1 0.039 apart and 17 degrees, so the outer ones reach plus and minus 34.
            tr((i - 2) * (0.024 + 0.015 * pulse), -0.015 + pulse * 0.030,
                    0.045 + i * 0.006);
            rz((i - 2) * (9 + 8 * pulse));
            card(0x2C6C8F, APPS[(variant + i) % 3]);
            pop();
        }
        if (pulse > 0.010D) {
            push();
            tr(0.120 * pulse, 0.180 * pulse, 0.100);
            rz(25 * pulse);
            box(-0.085, -0.130, 0D, 0.085, 0.130, 0.008, 0xE2C27A);
            box(-0.075, -0.120, 0.008, 0.075, 0.120, 0.010, 0xC6E7DD);
            star(0D, 0D, 0.012, 0.050, 0.020, 5, 0.003, APPS[variant % 3]);
            pop();
        }
    }

    /**
     * Edge box, face box in face colour, and a four-point star in mark colour.
     */
    private static void card(int face, int mark) {
        box(-0.088, -0.138, 0D, 0.088, 0.148, 0.005, 0xE2C27A);
        box(-0.080, -0.130, 0.005, 0.080, 0.140, 0.008, face);
        star(0D, 0.015, 0.008, 0.058, 0.026, 4, 0.004, mark);
    }

    private static void snake() {
        gloss = 0.45D;
        for (int i = 0; i < 7; i++) {
            // Seven spheres climb 0.055 each along x = 0.090 * sin(0.6 i) in alternating colours;
            // the top group turns 20 degrees at pulse 1, and its front rod lengthens by 0.110.
            double a = i * 0.60D;
            sphere(Math.sin(a) * 0.090, -0.200 + i * 0.055, 0D,
                    0.055, 0.055, 0.040, i % 2 == 0 ? 0x3F6D4E : 0x7BC273);
        }
        push();
        tr(0.025, 0.160, 0D);
        rz(pulse * 20);
        sphere(0D, 0D, 0.015, 0.110, 0.070, 0.065, 0x344C4C);
        box(-0.085, -0.035, 0.035, 0.085, -0.005, 0.095, 0x6BBD67);
        for (int side = -1; side <= 1; side += 2) {
            emit = true;
            sphere(side * 0.065, 0.015, 0.070, 0.018, 0.012, 0.012, 0xB5E976);
            emit = false;
            rod(side * 0.080, 0.020, 0D, side * 0.130, 0.100, -0.010, 0.012, 0x8FCA91);
        }
        if (pulse > 0.010D) {
            rod(0D, -0.020, 0.090, 0D, -0.020, 0.120 + 0.110 * pulse,
                    0.008, 0x93ED8A);
        }
        pop();
    }

    private static void snowflake(int action) {
        gloss = 0.80D;
        push();
        // still gives 0; action 1 gives min(actionAge, 2.0) * 180, at most one full turn, in place
        // of the idle time * 12.
        rz(still ? 0 : action == 1 ? Math.min(actionAge, 2.0D) * 180D : time * 12D);
        for (int i = 0; i < 6; i++) {
            push();
            rz(i * 60);
            rod(0D, 0D, 0D, 0D, 0.235, 0D, 0.014, 0xC6E7F1);
            sphere(0D, 0.235, 0D, 0.020, 0.020, 0.020, 0xEEF8FF);
            // Each of the six arms carries two pairs of side rods, starting at 0.075 and 0.150
            // along the arm.
            for (int j = 1; j <= 2; j++) {
                for (int side = -1; side <= 1; side += 2) {
                    rod(0D, j * 0.075, 0D, side * 0.052, j * 0.075 + 0.045,
                            0D, 0.012, 0xDDF4F6);
                }
            }
            pop();
        }
        star(0D, 0D, -0.012, 0.070, 0.035, 6, 0.024, 0xB9E2F2);
        emit = true;
        sphere(0D, 0D, 0D, 0.035, 0.035, 0.030, 0xFFFFFF);
        emit = false;
        pop();
    }

    private static void ball() {
        gloss = 0.50D;
        push();
        // Rises 0.320 and rolls 130 degrees at pulse 1; the six rods and patches sit 60 degrees
        // apart around z with alternating patch colours.
        tr(0D, 0.020 + pulse * 0.320, 0D);
        rz(pulse * 130);
        sphere(0D, 0D, 0D, 0.200, 0.200, 0.200, 0xD1DBDC);
        star(0D, 0D, 0.201, 0.072, 0.060, 5, 0.008, 0x28404A);
        for (int i = 0; i < 6; i++) {
            push();
            rz(i * 60);
            rod(0D, 0.055, 0.190, 0D, 0.185, 0.080, 0.008, 0x344955);
            sphere(0D, 0.145, 0.130, 0.045, 0.035, 0.020,
                    i % 2 == 0 ? 0xD76B4A : 0x4B96A5);
            pop();
        }
        pop();
    }

    private static void cup() {
        gloss = 0.40D;
        push();
        tr(0D, 0.080 * pulse, 0D);
        // The whole group lifts 0.080 and tilts 30 degrees about its local origin at pulse 1.
        rx(-30 * pulse);
        cylinder(0D, -0.250, 0D, 0.105, 0.145, 0.430, 0x416E77);
        cylinder(0D, 0.180, 0D, 0.158, 0.158, 0.035, 0x27383E);
        cylinder(0D, 0.215, 0D, 0.132, 0.132, 0.025, 0x33454A);
        cylinder(0D, -0.080, 0D, 0.125, 0.130, 0.060, 0x2B4B52);
        rod(0.060, 0.200, 0D, 0.100, 0.360, -0.020, 0.012, 0xF2CD7D);
        push();
        tr(0D, -0.020, 0.135);
        rz(32);
        box(-0.025, -0.130, 0D, 0.025, 0.130, 0.008, 0xCD6E9C);
        pop();
        push();
        tr(0D, -0.020, 0.135);
        rz(-32);
        box(-0.025, -0.130, 0D, 0.025, 0.130, 0.008, 0xCD6E9C);
        pop();
        pop();
    }

    private static void bear() {
        gloss = 0.15D;
        push();
        // Shared squash: at pulse 1 x scales to 1.12 and y to 0.87, applied to every part.
        sc(1.0D + pulse * 0.12D, 1.0D - pulse * 0.13D, 1D);
        sphere(0D, -0.120, 0D, 0.130, 0.130, 0.090, 0x46545B);
        sphere(0D, 0.100, 0.010, 0.145, 0.145, 0.100, 0xAC8856);
        for (int side = -1; side <= 1; side += 2) {
            sphere(side * 0.115, 0.210, 0D, 0.045, 0.045, 0.040, 0x987143);
            sphere(side * 0.115, 0.215, 0.020, 0.024, 0.024, 0.025, 0xD9B98A);
            sphere(side * 0.065, 0.130, 0.105, 0.035, 0.040, 0.015, 0x202A30);
            sphere(side * 0.057, 0.143, 0.121, 0.008, 0.009, 0.004, 0xEEF0EB);
            sphere(side * 0.140, -0.070, 0D, 0.046, 0.085, 0.065, 0x515F67);
            sphere(side * 0.060, -0.240, 0.020, 0.050, 0.035, 0.060, 0x515F67);
        }
        sphere(0D, 0.035, 0.105, 0.070, 0.045, 0.028, 0xC49F6D);
        gloss = 0.60D;
        sphere(0D, 0.070, 0.130, 0.030, 0.022, 0.010, 0x36404A);
        gloss = 0.15D;
        box(-0.050, -0.100, 0.085, 0.050, -0.060, 0.092, 0xE3B75D);
        pop();
    }

    private static void vct() {
        gloss = 0.35D;
        box(-0.150, -0.230, -0.040, 0.150, 0.230, 0.010, 0x384A59);
        push();
        // Pivots the front slab about its left edge: move to x -0.150, turn about y by -100
        // degrees times pulse, move back; a five-point star behind shows once pulse exceeds 0.010.
        tr(-0.150, 0D, 0.015);
        ry(-100D * pulse);
        tr(0.150, 0D, 0D);
        box(-0.150, -0.230, 0D, 0.150, 0.230, 0.018, 0x253642);
        box(-0.140, -0.220, 0.018, 0.140, 0.220, 0.020, 0x2F4252);
        gloss = 0.85D;
        star(0D, 0D, 0.020, 0.150, 0.065, 4, 0.008, 0xD9BC77);
        star(0D, 0D, 0.030, 0.110, 0.040, 4, 0.004, 0x384959);
        pop();
        if (pulse > 0.010D) {
            gloss = 0.40D;
            star(0D, 0D, 0.025, 0.080, 0.035, 5, 0.005, 0xACE3D9);
        }
    }

    private static void cake(int action) {
        gloss = 0.15D;
        wedge(-0.240, 0.140, 0xC9A38B, 0D);
        wedge(-0.095, 0.030, 0xF2D1B6, 0D);
        wedge(-0.065, 0.045, 0xF9E4D5, 0D);
        for (int i = 0; i < 4; i++) {
            sphere(-0.130 + i * 0.045, -0.020, 0.060 + i * 0.018,
                    0.018, 0.014, 0.018, 0xFFF2DD);
        }
        gloss = 0.60D;
        sphere(0.040, 0D, 0.020, 0.030, 0.028, 0.030, 0xD8344B);
        rod(0.040, 0.025, 0.020, 0.045, 0.040, 0.020, 0.006, 0x4B7654);
        gloss = 0.35D;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                // Each FIVE entry is a 3-bit row mask read from the high bit as column 0: 7 fills
                // all three columns, 4 only the left, 1 only the right; rows step down 0.035 from
                // y 0.120.
                if ((FIVE[row] & 1 << (2 - col)) != 0) {
                    box(-0.070 + col * 0.036, 0.120 - row * 0.035,
                            -0.025, -0.036 + col * 0.036, 0.152 - row * 0.035,
                            0.010, 0xE2685A);
                }
            }
        }
        rod(-0.053000000000000005, 0.152, -0.008, -0.053000000000000005, 0.185, -0.008, 0.004, 0x5A4439);
        // The emissive top is left out only during action 1 with an odd variant.
        if (action != 1 || (variant & 1) == 0) {
            emit = true;
            // Scales the y radii by 0.85 to 1.15 while not still.
            double fl = still ? 1D : 1D + 0.15D * Math.sin(time * 19D);
            sphere(-0.053, 0.205, -0.008, 0.013, 0.026 * fl, 0.009, 0xFFB347);
            sphere(-0.053, 0.200, -0.008, 0.007, 0.014 * fl, 0.006, 0xFFF3C8);
            emit = false;
        }
    }

    private static void shark() {
        gloss = 0.30D;
        // Stand, two large ellipsoids, emissive pair, angled side boxes, a three-point star with a
        // box above, two tilted back boxes, a front band with five small boxes, and ellipsoids in
        // front once pulse exceeds 0.020.
        box(-0.045, -0.270, -0.040, 0.045, -0.070, 0.035, 0x637A8D);
        box(-0.050, -0.150, -0.045, 0.050, -0.130, 0.040, 0x45586A);
        gloss = 0.55D;
        sphere(0D, 0.050, 0.005, 0.145, 0.110, 0.230, 0x3E88B5);
        sphere(0D, 0.005, 0.060, 0.125, 0.055, 0.190, 0xA1B5BC);
        for (int side = -1; side <= 1; side += 2) {
            emit = true;
            sphere(side * 0.095, 0.080, 0.140, 0.027, 0.012, 0.014, 0xF0D275);
            emit = false;
            push();
            // Side boxes turn 35 degrees, mirrored by side.
            tr(side * 0.130, 0.025, -0.050);
            rz(side * 35);
            box(-0.035, -0.055, -0.080, 0.035, 0.055, 0.080, 0x397DA5);
            pop();
        }
        push();
        tr(0D, 0.150, -0.030);
        rx(-25);
        star(0D, 0D, 0D, 0.075, 0.030, 3, 0D, 0x356F96);
        box(-0.012, 0D, -0.060, 0.012, 0.070, 0.030, 0x356F96);
        pop();
        push();
        tr(0D, 0.050, -0.220);
        rx(-35);
        box(-0.012, -0.020, -0.030, 0.012, 0.110, 0.030, 0x356F96);
        pop();
        push();
        tr(0D, 0.050, -0.220);
        rx(35);
        box(-0.012, -0.100, -0.030, 0.012, 0.020, 0.030, 0x356F96);
        pop();
        box(-0.070, -0.018, 0.220, 0.070, 0.012, 0.250, 0x253D51);
        // Five small boxes 0.026 apart across the front band.
        for (int i = 0; i < 5; i++) {
            box(-0.060 + i * 0.026, -0.006, 0.245, -0.050 + i * 0.026,
                    0.008, 0.252, 0xF4F6F8);
        }
        // Each of five ellipsoids moves 0.090 * pulse further forward than the one before and
        // slightly lower.
        if (pulse > 0.020D) {
            gloss = 0.20D;
            for (int i = 0; i < 5; i++) {
                sphere((i % 2 - 0.5) * 0.025, 0.010 - i * 0.006,
                        0.280 + i * 0.090 * pulse, 0.014, 0.012, 0.035, 0x8DE4F3);
            }
        }
    }
}
