/*
 * Draws the progress rewards (ring, hat, trail and constellation) with immediate-mode OpenGL.
 * apply copies the styles of the equipped and unlocked rewards from an AscyProgress into an
 * AscyPose, and preview overrides one slot for a single reward. The draw methods then read those
 * style numbers back from the pose. A style picks a color pair from RINGS by wrapping modulo 16,
 * and styles of 17 or more switch hat, trail and ring to variants built from the 2D point tables.
 * Every table is built during static initialisation and only read afterwards.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.gui.menu.Design;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;

final class AscyProgressVisual {
    /**
     * Sixteen packed RGB values; their count is the modulus that ring() wraps style numbers into.
     */
    private static final int[] COLORS = {0xFCA5A5, 0x38BDF8, 0xC4B5FD, 0x34D399, 0xFDE68A, 0xBAE6FD, 0xA5B4FC, 0xFB923C, 0xA3E635, 0xC084FC, 0x5EEAD4, 0xFBBF24, 0xF9A8D4, 0x818CF8, 0xFDE047, 0xD8B4FE};
    /**
     * One color pair per COLORS entry, filled in the static block. Index 0 of a pair is the
     * primary color and index 1 is the secondary color used by two-tone parts.
     */
    private static final float[][][] RINGS = new float[COLORS.length][][];
    /**
     * Flat x,y pairs for each constellation; progressConstellation 1 to 6 selects the row.
     */
    private static final float[][] CONSTELLATIONS = {
            {0f, .48f, .24f, .12f, .52f, 0f, .24f, -.12f, 0f, -.48f, -.24f, -.12f, -.52f, 0f, -.24f, .12f, 0f, 0f},
            {-.62f, -.24f, -.4f, -.05f, -.25f, .3f, .03f, .2f, .26f, .43f, .55f, .26f, .36f, .08f, .5f, -.17f, .16f, -.08f, -.1f, -.3f, -.24f, -.02f},
            {0f, 0f, 0f, .5f, .24f, .2f, .48f, .15f, .27f, -.1f, .29f, -.4f, 0f, -.26f, -.29f, -.4f, -.27f, -.1f, -.48f, .15f, -.24f, .2f},
            {-.43f, .34f, 0f, .48f, .43f, .34f, .38f, -.05f, 0f, -.47f, -.38f, -.05f, 0f, .2f, -.18f, -.02f, 0f, -.22f, .18f, -.02f},
            {-.03f, 0f, .08f, .04f, .13f, -.1f, -.03f, -.22f, -.26f, -.08f, -.22f, .22f, .07f, .36f, .4f, .12f, .28f, -.28f, -.13f, -.46f, -.53f, -.14f},
            {-.59f, -.24f, -.43f, .13f, -.12f, .37f, .27f, .3f, .55f, .02f, .42f, -.28f, .07f, -.41f, -.22f, -.22f, -.3f, .06f, -.05f, .2f, .2f, .1f, .2f, -.1f, 0f, -.14f, -.06f, 0f, .7f, .31f, -.65f, .35f}
    };
    /**
     * Each row lists point indices into the matching CONSTELLATIONS row, two entries per segment.
     * Row 3 forms two closed loops (0 to 5 and 6 to 9), and row 5 links only points 0 to 13 of its
     * 16, so points 14 and 15 appear as lone balls.
     */
    private static final int[][] CONNECTIONS = {
            {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,0,0,8,2,8,4,8,6,8},
            {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,1,3,6,6,8},
            {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,1,0,3,0,5,0,7,0,9},
            {0,1,1,2,2,3,3,4,4,5,5,0,6,7,7,8,8,9,9,6},
            {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10},
            {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13}
    };
    /**
     * Ten vertices alternating between full radius and radius .43, which gives five outer tips.
     */
    private static final float[] STAR = polygon(10, true);
    private static final float[] DIAMOND = {0,1,.48f,0,0,-1,-.48f,0};
    private static final float[] PAGE = {-.75f,.65f,-.08f,.5f,.75f,.65f,.75f,-.55f,0,-.75f,-.75f,-.55f};
    private static final float[] SPARK = {0,1,.15f,.15f,1,0,.15f,-.15f,0,-1,-.15f,-.15f,-1,0,-.15f,.15f};
    /**
     * A regular 12-sided polygon of radius 1.
     */
    private static final float[] CLOUD = polygon(12, false);
    private static final float[] CRESCENT = crescent();
    /**
     * Indexed directly by style up to 32. Only 17, 20, 23, 26, 29 and 32 are filled, and drawRing
     * returns false for every other slot.
     */
    private static final float[][] RING_OUTLINES = new float[33][];

    static {
        // Each secondary color sits four entries ahead and wraps around, so entry 14 pairs with
        // entry 2.
        for (int index = 0; index < COLORS.length; index++) {
            RINGS[index] = new float[][]{AscyModel.rgb(COLORS[index]), AscyModel.rgb(COLORS[(index + 4) % COLORS.length])};
        }
        // Style 29 stores PAGE so that drawRing's null check passes; drawRing then draws that
        // style in its own branch and never reads the entry as an outline.
        for (int style : new int[]{17, 20, 23, 26, 29, 32}) RING_OUTLINES[style] = style == 29 ? PAGE : ringOutline(style);
    }

    private AscyProgressVisual() {
    }

    /**
     * floorMod wraps any style, including 0 and negatives: style 1 maps to entry 0, 17 to entry 0
     * again, 29 to entry 12 and 0 to entry 15.
     */
    static float[][] ring(int style) {
        return RINGS[Math.floorMod(style - 1, RINGS.length)];
    }

    /**
     * A shared pose never gets a constellation, which makes details() fall back to the star ring.
     */
    static void apply(AscyPose pose, AscyProgress progress) {
        pose.progressRing = style(progress, "ring");
        pose.progressHat = style(progress, "hat");
        pose.progressTrail = style(progress, "trail");
        pose.progressConstellation = pose.shared ? 0 : style(progress, "constellation");
        pose.ascyStars = AscyProgress.stars(progress.highestLevel());
    }

    /**
     * Returns the equipped reward's style only when progress reports it unlocked; 0 means nothing
     * is drawn for that slot.
     */
    private static int style(AscyProgress progress, String slot) {
        AscyProgress.Reward reward = AscyProgress.find(progress.equipped(slot));
        return progress.unlocked(reward) ? reward.style : 0;
    }

    /**
     * Sets only the pose field matching the reward's slot; a null reward or an unknown slot leaves
     * the pose unchanged. A ring preview also lifts stage to at least 2.
     */
    static void preview(AscyPose pose, AscyProgress.Reward reward) {
        if (reward == null) return;
        if (reward.slot.equals("ring")) {
            pose.progressRing = reward.style;
            pose.stage = Math.max(2, pose.stage);
        }
        if (reward.slot.equals("hat")) pose.progressHat = reward.style;
        if (reward.slot.equals("trail")) pose.progressTrail = reward.style;
        if (reward.slot.equals("constellation")) pose.progressConstellation = reward.style;
    }

    /**
     * Lower styles draw a torus plus balls at radius .26, using tips = 3 + (style - 1) % 5. Style
     * 1 gives 3 balls, style 5 gives 7, and the pattern repeats from style 6.
     */
    static void hat(int style, float alpha) {
        if (style >= 17) {
            journeyHat(style, alpha);
            return;
        }
        float[] color = ring(style)[0];
        GL11.glColor4f(color[0], color[1], color[2], alpha);
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, .52f, 0f);
        GL11.glRotatef(90f, 1f, 0f, 0f);
        AscyModel.torus(.28f, .025f, 24, 6);
        GL11.glPopMatrix();
        int tips = 3 + (style - 1) % 5;
        for (int index = 0; index < tips; index++) {
            double angle = Math.PI * 2 * index / tips;
            // Odd-numbered balls sit .06 higher, so the tips alternate in height.
            AscyModel.ball((float) Math.cos(angle) * .26f, .58f + index % 2 * .06f, (float) Math.sin(angle) * .26f, .055f);
        }
    }

    /**
     * Draws the trail, then either the constellation or the star ring. The constellation wins only
     * when the pose is not shared and its style is 1 to 6.
     */
    static void details(AscyPose pose, float tick, float alpha) {
        if (pose.progressTrail >= 17) journeyTrail(pose.progressTrail, tick, alpha);
        else if (pose.progressTrail > 0) {
            float[] trail = ring(pose.progressTrail)[0];
            GL11.glColor4f(trail[0], trail[1], trail[2], alpha * .8f);
            // Low trail styles give 4 to 7 balls through 4 + (style - 1) % 4.
            int points = 4 + (pose.progressTrail - 1) % 4;
            for (int index = 0; index < points; index++) {
                // Each ball cycles through [0, 1.4), offset .23 per ball. x runs from -.75 to
                // -2.15 while the radius shrinks; at progress 1.4 it is .045 × (1 - 1.4/1.6) =
                // .0056.
                float progress = (tick * .5f + index * .23f) % 1.4f;
                AscyModel.ball(-.75f - progress, .12f * (float) Math.sin(tick + index), -.45f, .045f * (1f - progress / 1.6f));
            }
        }
        if (!pose.shared && pose.progressConstellation >= 1 && pose.progressConstellation <= 6) constellation(pose, tick, alpha);
        else if (pose.ascyStars > 0) {
            // ring(stars + 4) picks RINGS entry stars + 3, so 1 star uses entry 4.
            float[] star = ring(pose.ascyStars + 4)[0];
            GL11.glColor4f(star[0], star[1], star[2], alpha * .8f);
            // At most eight balls spread evenly on a .95-radius circle, all turning together at
            // .35 radians per tick unit.
            int stars = Math.min(8, pose.ascyStars);
            for (int index = 0; index < stars; index++) {
                double angle = tick * .35 + index * Math.PI * 2 / stars;
                AscyModel.ball((float) Math.cos(angle) * .95f, .68f, (float) Math.sin(angle) * .95f, .045f);
            }
            GL11.glPushMatrix();
            GL11.glTranslatef(0f, -.05f, 0f);
            GL11.glRotatef(90f, 1f, 0f, 0f);
            // The second torus value grows .002 per star and caps from 9 stars on: 5 stars give
            // .022 and 20 stars give .03.
            AscyModel.torus(1.02f, .012f + Math.min(.018f, pose.ascyStars * .002f), 40, 5);
            GL11.glPopMatrix();
        }
    }

    /**
     * Returns false without drawing when the style has no RING_OUTLINES entry, and returns true
     * after drawing.
     */
    static boolean drawRing(int style, float alpha) {
        if (style < 17 || style >= RING_OUTLINES.length || RING_OUTLINES[style] == null) return false;
        float[][] ring = ring(style);
        // Style 29 draws a torus in the secondary color, then eight small filled PAGE shapes 45
        // degrees apart on its 1.02 radius.
        if (style == 29) {
            color(ring[1], alpha);
            AscyModel.torus(1.02f, .018f, 48, 5);
            for (int index = 0; index < 8; index++) {
                GL11.glPushMatrix();
                // The finally keeps each push matched by a pop even if a draw call throws.
                try {
                    GL11.glRotatef(index * 45, 0f, 1f, 0f);
                    GL11.glTranslatef(1.02f, .025f, 0f);
                    GL11.glRotatef(90f, 1f, 0f, 0f);
                    GL11.glScalef(.15f, .15f, .15f);
                    color(ring[0], alpha);
                    filled(PAGE);
                } finally {
                    GL11.glPopMatrix();
                }
            }
            return true;
        }
        float[] outline = RING_OUTLINES[style];
        // Each sample holds the outer x,z followed by the inner x,z, so 121 samples give 120
        // segments.
        int samples = outline.length / 4;
        GL11.glBegin(GL11.GL_QUADS);
        try {
            for (int index = 0; index < samples - 1; index++) {
                // Style 20 omits segments 21 to 59 (samples/6 = 20, samples/2 = 60). Style 26
                // omits 39, 79 and 119, which are exactly where its sawtooth radius drops from
                // 1.171 back to .82.
                if ((style == 20 && index > samples / 6 && index < samples / 2)
                        || (style == 26 && (index + 1) % (samples / 3) == 0)) continue;
                int current = index * 4;
                int next = (index + 1) * 4;
                // The color switches between the pair's two entries every five segments.
                color(ring[index / 5 % 2], alpha);
                // Top and bottom faces at y = +.022 and -.022, with normals facing up and down.
                for (int side = -1; side <= 1; side += 2) {
                    GL11.glNormal3f(0f, side, 0f);
                    GL11.glVertex3f(outline[current], side * .022f, outline[current + 1]);
                    GL11.glVertex3f(outline[next], side * .022f, outline[next + 1]);
                    GL11.glVertex3f(outline[next + 2], side * .022f, outline[next + 3]);
                    GL11.glVertex3f(outline[current + 2], side * .022f, outline[current + 3]);
                }
                // Only the outer edge gets a side wall, and the outer point itself serves as its
                // horizontal normal.
                GL11.glNormal3f(outline[current], 0f, outline[current + 1]);
                GL11.glVertex3f(outline[current], -.022f, outline[current + 1]);
                GL11.glVertex3f(outline[next], -.022f, outline[next + 1]);
                GL11.glVertex3f(outline[next], .022f, outline[next + 1]);
                GL11.glVertex3f(outline[current], .022f, outline[current + 1]);
            }
        } finally {
            GL11.glEnd();
        }
        return true;
    }

    /**
     * Style 18 draws two scaled spheres. Any other style of 17 or more draws flat tips above a
     * torus: 5 tips for 21, 3 for 24, 8 for 27 and 4 otherwise.
     */
    private static void journeyHat(int style, float alpha) {
        float[][] ring = ring(style);
        color(ring[0], alpha);
        GL11.glPushMatrix();
        try {
            if (style == 18) {
                GL11.glTranslatef(0f, .48f, 0f);
                GL11.glScalef(.42f, .16f, .4f);
                AscyModel.sphereMesh(1f, 20, 10);
                // This translate and scale stack on the first scale, placing the second sphere .04
                // lower and .3 forward (-.25 × .16, .75 × .4) at overall scale .483, .0256, .32.
                GL11.glTranslatef(0f, -.25f, .75f);
                GL11.glScalef(1.15f, .16f, .8f);
                color(ring[1], alpha);
                AscyModel.sphereMesh(1f, 16, 8);
            } else {
                int tips = style == 21 ? 5 : style == 24 ? 3 : style == 27 ? 8 : 4;
                for (int index = 0; index < tips; index++) {
                    double angle = Math.PI * 2 * index / tips;
                    GL11.glPushMatrix();
                    try {
                        GL11.glTranslatef((float) Math.cos(angle) * .29f, .62f, (float) Math.sin(angle) * .29f);
                        if (style == 24) {
                            GL11.glRotatef(-28f, 0f, 0f, 1f);
                            // Style 24 diamonds tilt -28 degrees and grow .035 taller per tip.
                            GL11.glScalef(.1f, .32f + index * .035f, .1f);
                            filled(DIAMOND);
                        } else {
                            // Style 31 widens tips to .14 and style 27 stretches them to .24;
                            // styles 21 and 27 use STAR and all others use SPARK.
                            GL11.glScalef(style == 31 ? .14f : .1f, style == 27 ? .24f : .14f, .1f);
                            filled(style == 21 || style == 27 ? STAR : SPARK);
                        }
                    } finally {
                        GL11.glPopMatrix();
                    }
                }
                // This translate runs inside the outer push only, so the torus is placed relative
                // to the hat origin rather than the last tip.
                GL11.glTranslatef(0f, .55f, 0f);
                color(ring[1], alpha);
                AscyModel.torus(.3f, style == 31 ? .035f : .018f, style == 31 ? 4 : 32, 6);
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    private static void journeyTrail(int style, float tick, float alpha) {
        // The lighting flag and line width are read before the GlStateManager call, so the finally
        // block can put them back.
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        float width = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
        GlStateManager.func_179140_f();
        try {
            int count = style == 28 ? 8 : style == 25 ? 4 : 5;
            float[][] ring = ring(style);
            GL11.glLineWidth(1.5f);
            for (int index = 0; index < count; index++) {
                // Shapes are phased evenly by index / count; with 5 shapes they start at progress
                // 0, .2, .4, .6 and .8, and they wrap every 1/.38 tick units.
                float progress = (tick * .38f + (float) index / count) % 1f;
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(-.72f - progress * 1.45f, .13f * (float) Math.sin(index * 2.1 + tick), -.46f);
                    // Style 30 holds a fixed -12 degree tilt; the other styles spin 18 degrees per
                    // tick unit, offset 37 degrees per shape.
                    GL11.glRotatef(style == 30 ? -12f : tick * 18f + index * 37, 0f, 0f, 1f);
                    // Size halves and alpha falls to 35 percent as progress nears 1; at progress
                    // .5, style 25 uses scale .135 and alpha × .675.
                    float scale = (style == 25 ? .18f : .1f) * (1f - progress * .5f);
                    GL11.glScalef(scale, scale, scale);
                    color(ring[index % 2], alpha * (1f - progress * .65f));
                    float[] shape = style == 22 ? CRESCENT : style == 25 ? CLOUD : style == 28 ? STAR : style == 30 ? PAGE : SPARK;
                    if (style == 25 || style == 30) filled(shape);
                    else outline(shape);
                    // Draws a vertical stroke at z .01, just in front of the page fill at z 0.
                    if (style == 30) {
                        GL11.glBegin(GL11.GL_LINES);
                        GL11.glVertex3f(0f, -.75f, .01f);
                        GL11.glVertex3f(0f, .5f, .01f);
                        GL11.glEnd();
                    }
                } finally {
                    GL11.glPopMatrix();
                }
            }
        } finally {
            GL11.glLineWidth(width);
            if (lighting) GlStateManager.func_179145_e();
        }
    }

    /**
     * details() checks the style is 1 to 6 before calling. The color comes from ring(index + 5),
     * which is RINGS entry index + 4.
     */
    private static void constellation(AscyPose pose, float tick, float alpha) {
        int index = pose.progressConstellation - 1;
        float[] points = CONSTELLATIONS[index];
        float[] color = ring(index + 5)[0];
        int[] edges = CONNECTIONS[index];
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        float width = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
        GlStateManager.func_179140_f();
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(0f, .97f, -.28f);
            // With motion on, the shape sways up to 12 degrees either way and alpha pulses between
            // .76 and 1.
            GL11.glRotatef(pose.motion ? (float) Math.sin(tick * .15f) * 12f : 0f, 0f, 0f, 1f);
            float pulse = pose.motion ? 0.88f + 0.12f * (float) Math.sin(tick * 1.4f) : 1f;
            float glow = Design.glow();
            // A positive Design.glow() adds a wide, faint first pass at alpha .16 × min(1, glow).
            // Otherwise the loop starts at pass 1 and draws only the thin lines.
            for (int pass = glow > 0f ? 0 : 1; pass < 2; pass++) {
                GL11.glLineWidth(pass == 0 ? 3f : 1.25f);
                color(color, alpha * pulse * (pass == 0 ? .16f * Math.min(1f, glow) : .8f));
                GL11.glBegin(GL11.GL_LINES);
                for (int line = 0; line < edges.length; line++) {
                    // Each edge entry is a point number, doubled to reach its x in the flat array;
                    // each consecutive pair of entries forms one GL_LINES segment.
                    int point = edges[line] * 2;
                    GL11.glVertex3f(points[point], points[point + 1], 0f);
                }
                GL11.glEnd();
            }
            color(color, alpha * pulse);
            // Every point gets a ball, including points that no edge references.
            for (int point = 0; point < points.length; point += 2) AscyModel.ball(points[point], points[point + 1], 0f, .025f);
        } finally {
            GL11.glPopMatrix();
            GL11.glLineWidth(width);
            if (lighting) GlStateManager.func_179145_e();
        }
    }

    private static void color(float[] value, float alpha) {
        GL11.glColor4f(value[0], value[1], value[2], alpha);
    }

    /**
     * GL_LINE_LOOP joins the last point back to the first, so the shape closes without repeating a
     * point.
     */
    private static void outline(float[] points) {
        GL11.glBegin(GL11.GL_LINE_LOOP);
        for (int index = 0; index < points.length; index += 2) GL11.glVertex3f(points[index], points[index + 1], 0f);
        GL11.glEnd();
    }

    /**
     * Fans out from the origin with a +z normal. The loop runs one pair past the end, and the
     * modulo wraps that pair to the first point, closing the fan.
     */
    private static void filled(float[] points) {
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glNormal3f(0f, 0f, 1f);
        GL11.glVertex3f(0f, 0f, 0f);
        for (int index = 0; index <= points.length; index += 2) {
            GL11.glVertex3f(points[index % points.length], points[(index + 1) % points.length], 0f);
        }
        GL11.glEnd();
    }

    /**
     * Spaces points evenly on the unit circle, starting at the top (angle π/2); in star mode every
     * odd point is pulled in to radius .43.
     */
    private static float[] polygon(int points, boolean star) {
        float[] result = new float[points * 2];
        for (int index = 0; index < points; index++) {
            double angle = Math.PI / 2 + Math.PI * 2 * index / points;
            float radius = star && index % 2 == 1 ? .43f : 1f;
            result[index * 2] = (float) Math.cos(angle) * radius;
            result[index * 2 + 1] = (float) Math.sin(angle) * radius;
        }
        return result;
    }

    /**
     * An outer arc of radius 1 runs from the top through the left to the bottom. The inner arc
     * then returns with x scaled by .55, so the band is .45 wide at its middle.
     */
    private static float[] crescent() {
        float[] result = new float[48];
        for (int index = 0; index < 12; index++) {
            double angle = Math.PI / 2 + Math.PI * index / 11;
            result[index * 2] = (float) Math.cos(angle);
            result[index * 2 + 1] = (float) Math.sin(angle);
            result[24 + index * 2] = (float) Math.cos(Math.PI * 3 / 2 - Math.PI * index / 11) * .55f;
            result[25 + index * 2] = (float) Math.sin(Math.PI * 3 / 2 - Math.PI * index / 11);
        }
        return result;
    }

    /**
     * 121 angles from 0 to 2π inclusive make the last sample repeat the first, so the ring closes.
     * For style 17 at angle 0, radius is 1.12 and width is .1, giving x = 1.22 outer and 1.02
     * inner.
     */
    private static float[] ringOutline(int style) {
        int samples = 121;
        float[] result = new float[samples * 4];
        for (int index = 0; index < samples; index++) {
            double angle = Math.PI * 2 * index / (samples - 1);
            // Style 17 ripples 12 times, 23 four times and 32 six times. Style 26 ramps up .009
            // per sample and resets every 40 samples, and any other style keeps radius 1.04.
            float radius = style == 17 ? 1.04f + .08f * (float) Math.cos(angle * 12)
                    : style == 23 ? 1.02f + .17f * (float) Math.cos(angle * 4)
                    : style == 26 ? .82f + (index % 40) * .009f
                    : style == 32 ? 1.02f + .1f * (float) Math.sin(angle * 6) : 1.04f;
            float width = style == 26 ? .055f : style == 23 ? .07f : .1f;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            result[index * 4] = cos * (radius + width);
            result[index * 4 + 1] = sin * (radius + width);
            result[index * 4 + 2] = cos * (radius - width);
            result[index * 4 + 3] = sin * (radius - width);
        }
        return result;
    }
}
