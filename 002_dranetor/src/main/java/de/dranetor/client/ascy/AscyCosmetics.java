/*
 * Draws the Ascy character's procedural cosmetics from string ids: hats and accessories, ring
 * colors around the antenna tip, moon colors and shapes, antenna tips, and skin tints. Each
 * drawing routine sets the current OpenGL color through col, then builds geometry from AscyModel
 * meshes. Most of them wrap their transforms in glPushMatrix/glPopMatrix, so the caller's
 * modelview matrix is the same afterwards. drawHut, drawMoonShape and drawAntennaTip first offer
 * the id to the CustomCosmetics add-on hooks and only fall back to their own switch if the hook
 * returns false. Unknown ids draw nothing, return false, or return null, so the caller keeps its
 * default look.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.module.general.CustomCosmetics;

import org.lwjgl.opengl.GL11;

/** Prozedural gezeichnete Ascy-Kosmetik:
 *  Hüte, Ringe um die Antenne, Monde im Orbit, Antennenspitzen,
 *  sowie Skin-Tönungen und Zubehör wie Tasse oder Regenschirm
 *  (direkt mit den Mesh-Primitiven von AscyModel gezeichnet). */
final class AscyCosmetics {

    /**
     * The private constructor blocks instances, because every member here is static.
     */
    private AscyCosmetics() {
    }

    private static void col(final int rgb, final float a) {
        // Converts a packed 0xRRGGBB value into float channels via AscyModel.rgb, then sets it as
        // the current GL color with the given alpha. Every mesh drawn afterwards uses this color
        // until the next col call.
        final float[] r = AscyModel.rgb(rgb);
        GL11.glColor4f(r[0], r[1], r[2], a);
    }

    private static void col(final float[] c, final float a) {
        // Uses only the first three entries of c, so arrays that are already computed (lum-scaled
        // or HSV) can be passed with a separate alpha.
        GL11.glColor4f(c[0], c[1], c[2], a);
    }

    /** Leere Tasse: heller Becher mit dunklem Boden. */
    public static void drawEmptyCup(final float a) {
        // The cup is placed in its own translated frame, so the dark ball at local y 0.21 sits
        // just below the rim of the 0.22-high tube and reads as the cup's inside.
        col(0xF8FAFC, a);
        GL11.glPushMatrix();
        GL11.glTranslatef(0.48f, -0.38f, 0.54f);
        AscyModel.tube(new float[][]{{0, 0, 0}, {0, 0.22f, 0}}, 0.1f, 0.12f, 16);
        col(0x334155, a);
        AscyModel.ball(0f, 0.21f, 0f, 0.085f);
        GL11.glPopMatrix();
    }

    /** Doktorhut: runde Kappe, flaches Brett, Quaste in eigener Farbe. */
    private static void doktorhut(final int cap, final int board, final int tassel, final float a) {
        // The cap is a sphere squashed to 55 % height, and the board is a 4-slice, 2-stack sphere
        // flattened to 6 % height, which gives a square-ish plate. The tassel hangs at x 0.52,
        // near the board's edge, from y 0.62 down to 0.32, with a ball at 0.28. Callers pass only
        // the three colors, as tips10 and mentor1 do.
        col(cap, a);
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, 0.46f, -0.02f);
        GL11.glScalef(1f, 0.55f, 1f);
        AscyModel.sphereMesh(0.32f, 20, 10);
        GL11.glPopMatrix();
        col(board, a);
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, 0.6f, -0.02f);
        GL11.glScalef(1.5f, 0.06f, 1.5f);
        AscyModel.sphereMesh(0.36f, 4, 2);
        GL11.glPopMatrix();
        col(tassel, a);
        AscyModel.tube(new float[][]{{0.52f, 0.62f, -0.02f}, {0.52f, 0.32f, -0.02f}}, 0.015f, 0.015f, 5);
        AscyModel.ball(0.52f, 0.28f, -0.02f, 0.04f);
    }

    // ===== Caps ================================================================

    static void drawHut(final String id, final float a) {
        // Add-on-Hüte zeichnet CustomCosmetics selbst
        if (CustomCosmetics.drawAscyHat(id, a)) return;
        // The hook is checked first, so an add-on hat with the same id replaces the built-in one.
        // Any id that matches no case falls to the empty default and draws nothing. Coordinates
        // are relative to the caller's current matrix.
        switch (id) {
            case "win25" -> {
                col(0xF2C14E, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.26f, -0.03f);
                GL11.glScalef(1f, 0.6f, 1.05f);
                AscyModel.sphereMesh(0.6f, 24, 10);
                GL11.glPopMatrix();
                col(0xB8860B, a);
                GL11.glPushMatrix();
                // The gold emblem is placed with AscyRender.onSurface instead of a plain
                // translation. Its disc also receives the color and alpha directly, on top of the
                // preceding col call.
                AscyRender.onSurface(0f, 0.42f, 0.025f);
                AscyModel.disc(0.09f, 0.09f, 0.008f, AscyModel.rgb(0xB8860B), a);
                GL11.glPopMatrix();
            }
            case "pazifist" -> {
                // bunter Blumenkranz
                for (int f = 0; f < 10; f++) {
                    // There are ten flowers 36° apart on an ellipse: 0.4 wide horizontally and
                    // 0.12 vertically around y 0.18. For example, f = 0 gives (0.4, 0.18) and f =
                    // 5 gives (-0.4, 0.18). Even indices are pink and odd ones yellow.
                    final double ang = Math.PI * 2 * f / 10;
                    GL11.glPushMatrix();
                    AscyRender.onSurface((float) Math.cos(ang) * 0.4f, 0.18f + (float) Math.sin(ang) * 0.12f, 0.03f);
                    col(f % 2 == 0 ? 0xFBCFE8 : 0xFDE68A, a);
                    AscyModel.sphereMesh(0.075f, 10, 8);
                    GL11.glPopMatrix();
                }
            }
            case "ninja" -> {
                col(0x111827, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0f, 0.17f, 0.028f);
                AscyModel.disc(0.4f, 0.085f, 0.006f, AscyModel.rgb(0x111827), a);
                // This translation stays inside the band's matrix, so the trailing tube starts
                // 0.36 to the side of the band's placement point and follows it.
                GL11.glTranslatef(0.36f, 0f, 0.01f);
                AscyModel.tube(new float[][]{{0, 0, 0}, {0.14f, -0.1f, -0.2f}, {0.22f, -0.05f, -0.42f}},
                        0.028f, 0.01f, 6);
                GL11.glPopMatrix();
            }
            case "rache" -> {
                col(0x111827, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0.21f, 0.1f, 0.03f);
                AscyModel.disc(0.11f, 0.12f, 0.01f, AscyModel.rgb(0x111827), a);
                GL11.glPopMatrix();
                GL11.glPushMatrix();
                AscyRender.onSurface(0.42f, 0.14f, 0.015f);
                // The second disc gets its own push/pop and a 90° turn about Y, so it faces
                // sideways, unlike the first disc.
                GL11.glRotatef(90f, 0, 1, 0);
                AscyModel.disc(0.1f, 0.03f, 0.004f, AscyModel.rgb(0x111827), a);
                GL11.glPopMatrix();
            }
            case "kbking" -> {
                col(0xF2C14E, a);
                for (int f = 0; f < 5; f++) {
                    GL11.glPushMatrix();
                    // Rotation comes before translation, so each spike sits on a circle of radius
                    // 0.16 around the Y axis. The angles are 20°, 92°, 164°, 236° and 308°,
                    // matching the torus radius of 0.17 at about the same height.
                    GL11.glRotatef(f * 72 + 20, 0, 1, 0);
                    GL11.glTranslatef(0.16f, 0.58f, 0f);
                    GL11.glScalef(0.03f, 0.075f, 0.03f);
                    AscyModel.sphereMesh(1f, 10, 8);
                    GL11.glPopMatrix();
                }
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.55f, 0f);
                AscyModel.torus(0.17f, 0.028f, 28, 6);
                GL11.glPopMatrix();
                col(0x8B5CF6, a);
                // The purple gem is a short tube drawn in the unmodified frame at z 0.17, on the
                // front of the crown ring.
                AscyModel.tube(new float[][]{{0f, 0.55f, 0.17f}, {0f, 0.68f, 0.17f}}, 0.014f, 0.014f, 5);
            }
            case "architekt" -> { // Halbkugel-Helm + aufgesetzter Ring
                col(0xFACC15, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.26f, -0.02f);
                GL11.glScalef(1f, 0.64f, 1f);
                AscyModel.sphereMesh(0.58f, 28, 12);
                GL11.glPopMatrix();
                col(0xCA8A04, a);
                GL11.glPushMatrix();
                // The ring repeats the helmet's translation but not its 0.64 Y scale, so the torus
                // keeps its round cross-section instead of being squashed.
                GL11.glTranslatef(0f, 0.26f, -0.02f);
                AscyModel.torus(0.55f, 0.02f, 32, 5);
                GL11.glPopMatrix();
            }
            case "sparfuchs" -> { // zwei Fuchsohren
                for (final int side : new int[]{-1, 1}) {
                    // The color is reset on each pass, because the inner ear below switches to the
                    // light tone. The side value mirrors both the x position and the 16° tilt.
                    col(0xF97316, a);
                    GL11.glPushMatrix();
                    AscyRender.onSurface(side * 0.26f, 0.46f, 0.06f);
                    GL11.glRotatef(side * 16, 0, 0, 1);
                    GL11.glScalef(0.13f, 0.22f, 0.09f);
                    AscyModel.sphereMesh(1f, 14, 8);
                    GL11.glPopMatrix();
                    col(0xFFF7ED, a);
                    GL11.glPushMatrix();
                    // The inner ear is 0.03 further out in z and about half the scale of the outer
                    // ear, so it shows in front of it.
                    AscyRender.onSurface(side * 0.26f, 0.46f, 0.09f);
                    GL11.glRotatef(side * 16, 0, 0, 1);
                    GL11.glScalef(0.065f, 0.13f, 0.03f);
                    AscyModel.sphereMesh(1f, 10, 6);
                    GL11.glPopMatrix();
                }
            }
            case "hamster" -> { // Hamsterbacken an den Kopfseiten
                // Both cheeks share one color, so col is called once before the loop.
                col(0xFCA5A5, a);
                for (final int side : new int[]{-1, 1}) {
                    GL11.glPushMatrix();
                    AscyRender.onSurface(side * 0.4f, -0.06f, 0.05f);
                    AscyModel.sphereMesh(0.13f, 16, 10);
                    GL11.glPopMatrix();
                }
            }
            case "dream" -> { // Nachtmütze: Tüte mit Bommel
                col(0x6366F1, a);
                GL11.glPushMatrix();
                // The -28° Z rotation applies only to the cap tube. The pompom is drawn after
                // glPopMatrix at fixed coordinates in the unrotated frame.
                GL11.glRotatef(-28f, 0, 0, 1);
                AscyModel.tube(new float[][]{{0, 0.30f, 0}, {0.05f, 0.60f, -0.03f}, {0.1f, 0.85f, -0.04f}},
                        0.26f, 0.07f, 14);
                GL11.glPopMatrix();
                col(0xF8FAFC, a);
                AscyModel.ball(0.14f, 0.98f, -0.08f, 0.08f);
            }
            // The two graduation-hat ids differ only in the cap, board and tassel colors passed to
            // doktorhut.
            case "tips10" -> doktorhut(0x334155, 0x1E293B, 0xFACC15, a);
            case "mentor1" -> doktorhut(0x7C5A12, 0xF2C14E, 0xA855F7, a);
            case "tagebuchschreiber" -> { // Feder seitlich am Kopf
                col(0xF8FAFC, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0.42f, -0.03f, 0.03f);
                // The feather is tilted -35° about Z after being placed on the surface, and it
                // tapers from radius 0.03 to 0.006 along its three-point path.
                GL11.glRotatef(-35f, 0, 0, 1);
                AscyModel.tube(new float[][]{{0, 0, 0}, {0.045f, 0.26f, 0.025f}, {0.08f, 0.46f, 0.04f}},
                        0.03f, 0.006f, 8);
                GL11.glPopMatrix();
            }
            case "gesunde_pause" -> {
                col(0xFBCFE8, a);
                GL11.glPushMatrix();
                // This item is anchored below and in front of the origin at (0, -0.55, 0.55),
                // instead of on the head, and uses an ellipsoid flattened in z.
                GL11.glTranslatef(0f, -0.55f, 0.55f);
                GL11.glScalef(0.32f, 0.22f, 0.08f);
                AscyModel.sphereMesh(1f, 18, 10);
                GL11.glPopMatrix();
            }
            case "gelassen" -> {
                col(0xFDE68A, a);
                // Five tori are drawn at x offsets -0.44, -0.22, 0, 0.22 and 0.44, all at y -1.05
                // and each turned 90° about X.
                for (int k = -2; k <= 2; k++) {
                    GL11.glPushMatrix();
                    GL11.glTranslatef(k * 0.22f, -1.05f, 0f);
                    GL11.glRotatef(90f, 1, 0, 0);
                    AscyModel.torus(0.95f, 0.015f, 24, 5);
                    GL11.glPopMatrix();
                }
            }
            case "ascy_feed" -> {
                col(0xFFFFFF, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, -0.62f, 0.42f);
                GL11.glScalef(0.26f, 0.22f, 0.05f);
                AscyModel.sphereMesh(1f, 18, 10);
                GL11.glPopMatrix();
                col(0xEF4444, a);
                // The red line across the white ellipsoid is drawn without a matrix push, because
                // the tube endpoints are given in absolute coordinates.
                AscyModel.tube(new float[][]{{-0.14f, -0.42f, 0.46f}, {0.14f, -0.42f, 0.46f}}, 0.014f, 0.014f, 5);
            }
            case "feinschmecker" -> { // Chefmütze
                col(0xF8FAFC, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.42f, -0.02f);
                // The puffy top and the band are separate push/pop blocks, so the band's lower
                // translation does not stack on the top's.
                AscyModel.sphereMesh(0.40f, 24, 12);
                GL11.glPopMatrix();
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.20f, -0.02f);
                AscyModel.torus(0.34f, 0.05f, 28, 6);
                GL11.glPopMatrix();
            }
            case "fotograf" -> { // Kamera mit Umhängeband
                col(0x1F2937, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, -0.7f, 0.46f);
                GL11.glScalef(0.18f, 0.13f, 0.1f);
                AscyModel.sphereMesh(1f, 18, 10);
                GL11.glPopMatrix();
                col(0x60A5FA, a);
                // The lens is drawn after the body's scale is popped, so its 0.06 radius is not
                // distorted by the body's 0.18/0.13/0.1 scale. At z 0.56 it sits in front of the
                // body's 0.46 center.
                AscyModel.ball(0f, -0.7f, 0.56f, 0.06f);
                col(0x374151, a);
                // The two straps run from the camera's upper corners up and back to x ±0.3,
                // mirrored across x.
                AscyModel.tube(new float[][]{{-0.14f, -0.55f, 0.46f}, {-0.3f, 0.1f, 0.2f}}, 0.01f, 0.01f, 5);
                AscyModel.tube(new float[][]{{0.14f, -0.55f, 0.46f}, {0.3f, 0.1f, 0.2f}}, 0.01f, 0.01f, 5);
            }
            case "modeexperte" -> { // Zylinder
                col(0x111827, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.58f, 0f);
                GL11.glScalef(1f, 0.1f, 1f);
                // The brim is a sphere flattened to one tenth height. The crown tube rises from
                // the brim at 0.58 to 0.98, and the band torus at 0.70 has a radius of 0.205,
                // between the crown's 0.22 and 0.20 radii.
                AscyModel.sphereMesh(0.32f, 24, 8);
                GL11.glPopMatrix();
                AscyModel.tube(new float[][]{{0, 0.58f, 0}, {0, 0.98f, 0}}, 0.22f, 0.20f, 24);
                col(0xB91C1C, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.70f, 0f);
                AscyModel.torus(0.205f, 0.022f, 28, 6);
                GL11.glPopMatrix();
            }
            case "unterwegs" -> { // Handy mit Display
                col(0x1F2937, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0.3f, -0.65f, 0.52f);
                GL11.glScalef(0.08f, 0.16f, 0.015f);
                AscyModel.sphereMesh(1f, 14, 10);
                GL11.glPopMatrix();
                col(0x38BDF8, a);
                GL11.glPushMatrix();
                // The display is pushed 0.015 further forward in z than the body, matching the
                // body's z scale, so it lies on the phone's front face.
                GL11.glTranslatef(0.3f, -0.65f, 0.535f);
                AscyModel.disc(0.055f, 0.11f, 0.004f, AscyModel.rgb(0x38BDF8), a);
                GL11.glPopMatrix();
            }
            case "grusel" -> { // Kürbis auf dem Kopf
                col(0xF97316, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0f, 0.48f, 0.07f);
                AscyModel.sphereMesh(0.15f, 16, 10);
                // The stem's color and tube are set before glPopMatrix, so the stem is positioned
                // relative to the pumpkin, 0.13 above its center.
                col(0x3F6212, a);
                AscyModel.tube(new float[][]{{0, 0.13f, 0}, {0.03f, 0.24f, 0}}, 0.03f, 0.015f, 6);
                GL11.glPopMatrix();
            }
            case "geburtstag" -> { // Partyhut mit bunten Punkten
                col(0x60A5FA, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0f, 0.4f, -0.02f);
                // The cone tip ball is drawn inside the same translated frame, so its local y of
                // 0.60 ends up at 1.0, just past the cone's 0.58 height.
                AscyModel.tube(new float[][]{{0, 0, 0}, {0, 0.58f, 0}}, 0.26f, 0.04f, 16);
                col(0xF8FAFC, a);
                AscyModel.ball(0f, 0.60f, 0f, 0.05f);
                GL11.glPopMatrix();
                for (int b = 0; b < 8; b++) {
                    col((b % 2 == 0) ? 0xEF4444 : 0xFACC15, a);
                    GL11.glPushMatrix();
                    // Eight dots sit 45° apart on an ellipse around y 0.25, with radius 0.30
                    // horizontally and 0.12 vertically, alternating red and yellow. For example, b
                    // = 2 lands at (0, 0.37).
                    AscyRender.onSurface((float) (0.30 * Math.cos(b * Math.PI / 4)),
                            0.25f + (float) (0.12 * Math.sin(b * Math.PI / 4)), 0.03f);
                    AscyModel.sphereMesh(0.035f, 8, 6);
                    GL11.glPopMatrix();
                }
            }
            case "fruehstueck" -> {
                col(0xF8FAFC, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0.3f, -0.64f, 0.46f);
                GL11.glScalef(0.09f, 0.11f, 0.09f);
                AscyModel.sphereMesh(1f, 16, 10);
                GL11.glPopMatrix();
                col(0x78350F, a);
                GL11.glPushMatrix();
                GL11.glTranslatef(0.3f, -0.53f, 0.46f);
                // The coffee surface disc is turned -90° about X to lie flat at the top of the
                // cup, which is 0.11 above the cup's center.
                GL11.glRotatef(-90f, 1, 0, 0);
                AscyModel.disc(0.07f, 0.07f, 0.002f, AscyModel.rgb(0x78350F), a);
                GL11.glPopMatrix();
            }
            case "marathon" -> { // Stirnband
                col(0x22C55E, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0f, 0.17f, 0.028f);
                AscyModel.disc(0.4f, 0.09f, 0.006f, AscyModel.rgb(0x22C55E), a);
                GL11.glPopMatrix();
            }
            case "secret_night" -> { // Augenmaske
                col(0x1E293B, a);
                GL11.glPushMatrix();
                AscyRender.onSurface(0f, 0.14f, 0.032f);
                AscyModel.disc(0.3f, 0.11f, 0.006f, AscyModel.rgb(0x1E293B), a);
                GL11.glPopMatrix();
            }
            case "schnarcher" -> {
                col(0xF472B6, a);
                // Both balls take absolute coordinates, so no matrix push is needed. The smaller
                // yellow ball sits 0.16 below the pink one.
                AscyModel.ball(0f, -0.18f, 0.58f, 0.09f);
                col(0xFDE68A, a);
                AscyModel.ball(0f, -0.34f, 0.58f, 0.05f);
            }
            default -> { }
        }
    }

    // ===== Ringe um die Antennenspitze ==========================================

    /** Farben der zwei Ringbänder um die Antennenspitze; time treibt die
     *  animierten Varianten (ascy_ring wandert durch den Farbkreis).
     *  null = keine Sonderfarben. */
    static float[][] ringColors(final String id, final float time) {
        // Returns a fresh pair of RGB arrays, for the first and second ring band. Fixed ids ignore
        // time, and unknown ids return null so the caller uses its default ring colors.
        return switch (id) {
            case "wolle" -> new float[][]{AscyModel.rgb(0xEF4444), AscyModel.rgb(0xF8FAFC)};
            case "emerald" -> new float[][]{AscyModel.rgb(0x10B981), AscyModel.rgb(0x34D399)};
            case "liga_gold" -> new float[][]{AscyModel.rgb(0xF2C14E), AscyModel.rgb(0xE0A93A)};
            case "liga_dia" -> new float[][]{AscyModel.rgb(0x9FE8FF), AscyModel.rgb(0xDFF8FF)};
            case "ascy_ring" -> { // wandert durch den Regenbogen
                // The hue advances 0.05 per time unit, so one full cycle takes 20 units. The
                // second band is offset by half a turn. For example, time 10 gives h = 0.5, which
                // yields cyan (0, 1, 1) and red (1, 0, 0).
                final float h = (time * 0.05f) % 1f;
                yield new float[][]{hsv(h, 1f), hsv((h + 0.5f) % 1f, 1f)};
            }
            case "hopper" -> { // Palette wechselt alle drei Zeiteinheiten
                // The cast happens before the modulo, so the palette index steps once every 3 time
                // units and repeats every 12. For example, time 7 gives 2.33, then 2, which
                // selects the blue pair.
                final int k = (int) (time / 3f) % 4;
                final int[][] pal = {{0xF59E0B, 0x4C1D95}, {0x22C55E, 0x064E3B},
                        {0x3B82F6, 0x1E3A8A}, {0xEC4899, 0x831843}};
                yield new float[][]{AscyModel.rgb(pal[k][0]), AscyModel.rgb(pal[k][1])};
            }
            case "matrix" -> { // digitaler Grünton, leicht pulsierend
                // The green channel swings between 0 and 1 with a period of 2π/5, about 1.26 time
                // units. The second band stays a fixed dark green.
                final float g = 0.5f + 0.5f * (float) Math.sin(time * 5f);
                yield new float[][]{{0f, g, 0.15f}, {0f, 0.25f, 0.05f}};
            }
            case "gegenstrom" -> new float[][]{AscyModel.rgb(0xDDF4FF), AscyModel.rgb(0x4F9EEA)};
            case "funker" -> { // blinkt: in 3 von 5 Takten hell
                // This is a 5-step cycle at 2 steps per time unit, so 2.5 units per cycle, with
                // the first band bright for 1.5 units. For example, time 1.2 gives step 2
                // (bright), and time 1.6 gives step 3 (dark).
                final boolean on = (int) (time * 2f) % 5 < 3;
                yield new float[][]{AscyModel.rgb(on ? 0x5EE6FF : 0x0B4A5E),
                        AscyModel.rgb(0x0B4A5E)};
            }
            default -> null;
        };
    }

    /** Gegenstrom-Ring läuft rückwärts. */
    static boolean ringReversed(final String id) {
        // Predicate for the caller's ring animation direction. It is true for exactly one id, and
        // the constant string comes first so a null id yields false.
        return "gegenstrom".equals(id);
    }

    /** HSV→RGB für den Regenbogen-Ring (Sektor-Formel). */
    static float[] hsv(final float h, final float a) {
        // Saturation and value are fixed at 1, so p is always 0, and the sector index i picks
        // which channel rises, falls or stays at 1. For example, h = 0.25 gives i = 1 and f = 0.5,
        // which yields (0.5, 1, 0). h = 1.0 gives i = 6, and the modulo maps it back to sector 0,
        // which is red.
        final float i = (float) Math.floor(h * 6f);
        final float f = h * 6f - i;
        final float p = 0f, q = 1f - f, t = f;
        final float r, g, b;
        switch ((int) i % 6) {
            case 0 -> { r = 1; g = t; b = p; }
            case 1 -> { r = q; g = 1; b = p; }
            case 2 -> { r = p; g = 1; b = t; }
            case 3 -> { r = p; g = q; b = 1; }
            case 4 -> { r = t; g = p; b = 1; }
            default -> { r = 1; g = p; b = q; }
        }
        return new float[]{r, g, b};
    }

    // ===== Mond im Orbit ========================================================

    /** Farbe des Mondkörpers; null = keine eigene Farbe. */
    static float[] moonColor(final String id, final float time) {
        // These are fixed colors for known moon ids and null otherwise. Some come from hex values
        // and others from literal float channels, such as the near-black finsternis.
        return switch (id) {
            case "bunker" -> AscyModel.rgb(0x1F2937);
            case "perle" -> AscyModel.rgb(0xA78BFA);
            case "apfel" -> AscyModel.rgb(0xFACC15);
            case "ascy_moon" -> new float[]{1, 1, 0.95f};
            case "finsternis" -> new float[]{0.06f, 0.06f, 0.08f};
            case "begegnung" -> AscyModel.rgb(0xDC2626);
            default -> null;
        };
    }

    /** Zeichnet eine Sonderform des Mondes (auch Add-on-Monde);
     *  false = keine Sonderform. */
    static boolean drawMoonShape(final String id, final float a) {
        // Returns true if something was drawn, so the caller then skips its default sphere. The
        // finsternis ring, drawn at 85 % of the given alpha, is added only when the add-on hook
        // handled the id.
        if (CustomCosmetics.drawAscyMoon(id, a)) {
            // Add-on-Mond; bei finsternis zusätzlich ein heller Ring drumherum
            if ("finsternis".equals(id)) {
                col(0xCCDBFF, a * 0.85f);
                AscyModel.torus(1.08f, 0.035f, 32, 5);
            }
            return true;
        }
        switch (id) {
            case "bed100" -> { // abgeflachte Kugel
                col(0xFDE68A, a);
                GL11.glPushMatrix();
                // The moon is a unit sphere widened to 1.25 in x and z and squashed to 0.55 in y.
                GL11.glScalef(1.25f, 0.55f, 1.25f);
                AscyModel.sphereMesh(1f, 16, 10);
                GL11.glPopMatrix();
                return true;
            }
            case "generator" -> { // grobe Kristallform aus wenigen Segmenten
                col(0x67E8F9, a);
                GL11.glPushMatrix();
                GL11.glRotatef(45f, 0, 1, 0);
                GL11.glScalef(0.9f, 1.3f, 0.9f);
                // Only 6 slices and 4 stacks are used, so the sphere comes out faceted. Together
                // with the 45° turn and the 1.3 height stretch, it reads as a crystal.
                AscyModel.sphereMesh(1f, 6, 4);
                GL11.glPopMatrix();
                return true;
            }
            case "gourmet" -> { // Torus-Mond
                col(0xD97706, a);
                AscyModel.torus(0.62f, 0.4f, 20, 10);
                // kleine bunte Kugeln obendrauf
                for (int f = 0; f < 8; f++) {
                    final double ang = Math.PI * 2 * f / 8;
                    col((f % 2 == 0) ? 0xEC4899 : 0x60A5FA, a);
                    // Eight sprinkles sit 45° apart at radius 0.62, the same as the torus ring
                    // radius, at height 0.35, near the top of the 0.4-thick tube.
                    AscyModel.ball((float) Math.cos(ang) * 0.62f, 0.35f, (float) Math.sin(ang) * 0.62f, 0.07f);
                }
                return true;
            }
            default -> { }
        }
        return false;
    }

    /** Leuchtender Rand nur beim finsternis-Mond. */
    static boolean moonGlowRim(final String id) {
        // Checked separately from drawMoonShape, so the caller can add a rim to this id.
        return "finsternis".equals(id);
    }

    // ===== Antennen-Spitzen =====================================================

    /** Zeichnet eine Sonderform der Antennenspitze (auch Add-on-Spitzen);
     *  false = keine Sonderform. lum dunkelt die Farbe ab. */
    static boolean drawAntennaTip(final String id, final float a, final float lum) {
        // lum scales each RGB channel before the color is set, while alpha passes through
        // unchanged. For example, lum 0.5 on the live tip gives (0.5, 0.075, 0.075). A true result
        // tells the caller that a special tip was drawn.
        if (CustomCosmetics.drawAscyAntenna(id, a, lum)) return true;
        switch (id) {
            case "nodeath" -> {
                col(new float[]{0.65f * lum, 0.85f * lum, 1f * lum}, a);
                GL11.glPushMatrix();
                GL11.glScalef(1f, 1.15f, 0.35f);
                AscyModel.sphereMesh(1f, 14, 10);
                GL11.glPopMatrix();
                return true;
            }
            case "halbherz" -> { // Herz aus zwei Kugeln und einer Spitze
                col(new float[]{1f * lum, 0.45f * lum, 0.6f * lum}, a);
                for (int s = 0; s <= 1; s++) {
                    GL11.glPushMatrix();
                    // The two lobes sit at x -0.5 and 0, so the point below is centered at x -0.25
                    // between them.
                    GL11.glTranslatef(s == 0 ? -0.5f : 0f, 0.4f, 0f);
                    AscyModel.sphereMesh(0.65f, 10, 8);
                    GL11.glPopMatrix();
                }
                GL11.glPushMatrix();
                // The scale is applied before the translation, so the offset is also scaled. The
                // point's center ends up at y -0.36 instead of -0.3.
                GL11.glScalef(1f, 1.2f, 1f);
                GL11.glTranslatef(-0.25f, -0.3f, 0f);
                AscyModel.sphereMesh(0.55f, 10, 8);
                GL11.glPopMatrix();
                return true;
            }
            case "turm" -> {
                col(new float[]{0.8f * lum, 0.8f * lum, 0.85f * lum}, a);
                AscyModel.tube(new float[][]{{0, -0.6f, 0}, {0, 0.9f, 0}}, 0.8f, 0.1f, 10);
                return true;
            }
            case "diamond" -> {
                col(new float[]{0.55f * lum, 0.95f * lum, 1f * lum}, a);
                GL11.glPushMatrix();
                GL11.glScalef(1f, 1.3f, 1f);
                AscyModel.sphereMesh(1f, 6, 4);
                GL11.glPopMatrix();
                return true;
            }
            case "live" -> {
                col(new float[]{1f * lum, 0.15f * lum, 0.15f * lum}, a);
                AscyModel.sphereMesh(1f, 16, 10);
                return true;
            }
            case "idee" -> { // Glühlampe
                col(new float[]{1f * lum, 0.92f * lum, 0.55f * lum}, a);
                AscyModel.sphereMesh(1f, 14, 10);
                col(new float[]{0.6f * lum, 0.6f * lum, 0.6f * lum}, a);
                // The grey socket tube hangs below the unit bulb sphere, from y -0.9 to -1.3,
                // slightly overlapping its lower edge.
                AscyModel.tube(new float[][]{{0, -0.9f, 0}, {0, -1.3f, 0}}, 0.35f, 0.3f, 6);
                return true;
            }
            default -> { }
        }
        return false;
    }

    // ===== Skins (Farbton statt Textur) und Zubehör =============================

    /** Farbton des Skins; null = keine Tönung. */
    static float[] skinTint(final String id) {
        // Unknown ids return null, meaning the skin keeps its texture colors. spiegel uses plain
        // white and is also the id for which skinShiny reports a shine.
        return switch (id) {
            case "minimalist" -> new float[]{0.86f, 0.88f, 0.90f};
            case "spiegel" -> new float[]{1f, 1f, 1f};
            case "siegelbrecher" -> AscyModel.rgb(0xC9A6FF);
            default -> null;
        };
    }

    /** Glanz nur für den Spiegel-Skin. */
    static boolean skinShiny(final String id) {
        // True only for the mirror skin; the caller decides how to render the shine.
        return "spiegel".equals(id);
    }

    /** Würfel-Mond aus sechs Seitenflächen (Mond im Block-Stil).
     *  Farbe, Position und Skalierung setzt der Aufrufer. */
    static void blockMoon(final float a) {
        // The cube spans -1 to 1 on each axis, an edge length of 2, so the caller's scale equals
        // half the block size. Each face entry holds the outward normal first and then four
        // corners.
        final float[][][] faces = { // {normal, c1, c2, c3, c4} in CCW-Reihenfolge
                {{0, 0, 1}, {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}},
                {{0, 0, -1}, {1, -1, -1}, {-1, -1, -1}, {-1, 1, -1}, {1, 1, -1}},
                {{1, 0, 0}, {1, -1, 1}, {1, -1, -1}, {1, 1, -1}, {1, 1, 1}},
                {{-1, 0, 0}, {-1, -1, -1}, {-1, -1, 1}, {-1, 1, 1}, {-1, 1, -1}},
                {{0, 1, 0}, {-1, 1, 1}, {1, 1, 1}, {1, 1, -1}, {-1, 1, -1}},
                {{0, -1, 0}, {-1, -1, -1}, {1, -1, -1}, {1, -1, 1}, {-1, -1, 1}}};
        // Each face gets its own glBegin/glEnd pair, with a single normal set before its four
        // vertices, so all corners of a face share flat lighting.
        for (final float[][] f : faces) {
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glNormal3f(f[0][0], f[0][1], f[0][2]);
            for (int i = 1; i <= 4; i++) GL11.glVertex3f(f[i][0], f[i][1], f[i][2]);
            GL11.glEnd();
        }
    }

    /** Regenschirm: gestauchte Halbkugel als Schirm, kleine Kugeln am Rand
     *  und ein senkrechter Stab. */
    static void umbrella(final float a) {
        // der aufgespannte Schirm
        col(0xDC2626, a);
        // The canopy is a sphere squashed to 45 % height. Its center, at (0.55, 0.35, 0.35), is
        // also the starting point for the rim beads and the stick.
        GL11.glPushMatrix();
        GL11.glTranslatef(0.55f, 0.35f, 0.35f);
        GL11.glScalef(1f, 0.45f, 1f);
        AscyModel.sphereMesh(0.26f, 20, 8);
        GL11.glPopMatrix();
        // helle Kügelchen am Rand des Schirms
        col(0xF8FAFC, a);
        GL11.glPushMatrix();
        GL11.glTranslatef(0.55f, 0.35f, 0.35f);
        for (int k = 0; k < 8; k++) {
            GL11.glPushMatrix();
            // Rotating before translating places the eight beads 45° apart on a circle of radius
            // 0.24, just inside the canopy's 0.26 radius, slightly below its center.
            GL11.glRotatef(k * 45, 0, 1, 0);
            GL11.glTranslatef(0.24f, -0.02f, 0f);
            GL11.glScalef(0.03f, 0.03f, 0.03f);
            AscyModel.sphereMesh(1f, 6, 6);
            GL11.glPopMatrix();
        }
        GL11.glPopMatrix();
        // der dünne Stab
        col(0x374151, a);
        // The stick runs straight down 0.6 from the canopy center to y -0.25, in absolute
        // coordinates, so it needs no matrix push.
        AscyModel.tube(new float[][]{{0.55f, 0.35f, 0.35f}, {0.55f, -0.25f, 0.35f}}, 0.016f, 0.016f, 6);
    }

}
