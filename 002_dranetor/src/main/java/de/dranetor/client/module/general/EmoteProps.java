/*
 * Renders untextured 3D props around a player's biped model after the player is drawn, choosing
 * one prop shape per emote id and fading it by an alpha from EmotePropMotion. draw saves GL
 * attribute and matrix state, moves into body space with CosmeticModules.toBody, turns off
 * texturing, lighting and face culling, turns on alpha blending, and dispatches on the id; its
 * finally block restores both stacks. Each prop is built from shared primitives (box, rod,
 * cylinder, star, glyph, heart), and each primitive sets its own colour and depth mask. Props tied
 * to the hands either read the static HANDS array, which is filled at the start of each draw call,
 * or rebuild the arm transform with atHand; both reach the same point.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

/**
 * Draws programmatic props for selected emotes.
 */
final class EmoteProps {
    /**
     * Segment count for every cylinder ring; the trig tables hold SIDES + 1 entries so that a loop
     * over 0..SIDES inclusive closes the ring on a vertex that matches the first.
     */
    private static final int SIDES = 24;
    private static final float[] COS = new float[SIDES + 1];
    private static final float[] SIN = new float[SIDES + 1];
    /**
     * Body-space end points of the two arms: indices 0-2 belong to field_178723_h and 3-5 to
     * field_178724_i. hand() writes them at the top of draw, and balancePole, barbell, glove and
     * bow read them. This is shared static state, so those props are only correct after the same
     * draw call has refreshed it.
     */
    private static final float[] HANDS = new float[6];

    /**
     * Each glyph is seven rows of 5-bit masks read by glyph(): row 0 is drawn highest, bit 4 of a
     * row is the leftmost column and bit 0 the rightmost.
     */
    private static final int[] QUESTION = {14, 17, 1, 2, 4, 0, 4};
    private static final int[] EXCLAMATION = {4, 4, 4, 4, 4, 0, 4};
    private static final int[] ZED = {31, 1, 2, 4, 8, 16, 31};
    private static final int[] NOTE = {6, 5, 4, 4, 4, 28, 28};
    private static final int[] DOTS = {0, 0, 0, 0, 21, 0, 0};

    static {
        // Entry i holds the angle i/SIDES of a full turn, so with 24 sides each step is 15
        // degrees, and entry 24 repeats entry 0 up to rounding.
        for (int i = 0; i <= SIDES; i++) {
            COS[i] = (float) Math.cos(i * Math.PI * 2.0 / SIDES);
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / SIDES);
        }
    }

    private EmoteProps() {}

    /**
     * Draws the prop for internalId, or nothing when the id has no visual, the alpha is zero or
     * below, or the renderer's model is not a ModelBiped. elapsed and reduced go straight to
     * EmotePropMotion; reduced also holds still the moving parts of disco, skateboard, tears,
     * motes and the case 67 glyph. An id that passes hasVisual but has no case still runs the GL
     * setup and then draws nothing.
     */
    static void draw(RenderPlayerEvent.Post event, int internalId, float elapsed, boolean reduced) {
        if (!EmotePropMotion.hasVisual(internalId)) {
            return;
        }
        final float alpha = EmotePropMotion.alpha(internalId, elapsed, reduced);
        // Alpha is tested before the model check so that a fully faded prop skips all GL work.
        if (alpha <= 0.0f || !(event.renderer.func_177087_b() instanceof ModelBiped)) {
            return;
        }
        final ModelBiped model = event.renderer.func_177087_b();
        // These arm end points are pure math and are not affected by the matrix stack. They must
        // be filled before the switch because four props read HANDS instead of transforming to the
        // arm.
        hand(model.field_178723_h, 0);
        hand(model.field_178724_i, 3);
        // pulse completes one sine cycle per unit of period and swings between -1 and 1; only the
        // skateboard uses it.
        final float period = EmotePropMotion.phase(internalId, elapsed, reduced);
        final float pulse = (float) Math.sin(period * Math.PI * 2.0);
        // The saved groups cover the enables, the current colour, line state, the depth mask and
        // the blend function. glPopAttrib in the finally block therefore undoes every change
        // below, even if a prop throws.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_LINE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_COLOR_BUFFER_BIT);
        GlStateManager.func_179094_E();
        try {
            CosmeticModules.toBody(event);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            // With culling off, faces show from both sides whatever their vertex order; cylinder
            // winds its bottom cap opposite to its top.
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Depth writes start off. box, cylinder, star and heart each turn the mask on only
            // when their alpha exceeds 0.995, so translucent parts write no depth.
            GL11.glDepthMask(false);
            switch (internalId) {
                case 21:
                    // The heart drifts up, out and forward as period grows. At period 0.5 it sits
                    // at (0.325, 1.725, 0.65) and the argument passed to smooth is (0.5 - 0.2) * 5
                    // = 1.5; at period 0.2 that argument is 0.
                    heart(0.15f + period * 0.35f, 1.55f + period * 0.35f, 0.45f + period * 0.4f, 0.25f,
                            alpha * EmoteAnimation.smooth((period - 0.2f) * 5.0f));
                    break;
                case 22:
                    heart(0.0f, 1.22f, 0.43f, 0.22f, alpha);
                    break;
                case 26:
                    glyph(QUESTION, 0.28f, 2.05f, 0.06f, 0.044f, 0xffd786, alpha);
                    break;
                case 27:
                    glyph(QUESTION, 0.3f, 2.05f, 0.08f, 0.037f, 0xd9d3be, alpha);
                    break;
                case 29:
                    tears(model, reduced, period, alpha);
                    break;
                case 30:
                    glyph(EXCLAMATION, 0.32f, 2.04f, 0.09f, 0.046f, 0xffe494, alpha);
                    break;
                case 31:
                    heart(0.27f, 1.78f, 0.2f, 0.1f, alpha * 0.8f);
                    break;
                case 33:
                    binoculars(model, alpha);
                    break;
                case 35:
                    glyph(DOTS, 0.25f, 2.04f, 0.05f, 0.046f, 0xd6e5f7, alpha);
                    break;
                case 37:
                    star(0.0f, 1.28f, 0.65f, 0.2f, 0xffd978, alpha);
                    break;
                case 38:
                    motes(-0.29f, 1.45f, 0.08f, period, reduced, 0xeee9df, alpha);
                    break;
                case 41:
                    heart(-0.1f, 1.27f, 0.28f, 0.17f, alpha);
                    break;
                case 43:
                    robot(model, alpha);
                    break;
                case 46:
                    disco(period, reduced, alpha);
                    break;
                case 54:
                    glyph(NOTE, 0.33f, 1.98f, 0.05f, 0.036f, 0xa6d6f6, alpha);
                    break;
                case 56:
                    // This case pushes its own matrix so that the head transform from atHead does
                    // not leak into the outer matrix popped in finally.
                    GlStateManager.func_179094_E();
                    atHead(model.field_78116_c);
                    box(0.0f, 0.18f, 0.32f, 0.11f, 0.06f, 0.14f, 0xf6c968, alpha);
                    box(0.0f, 0.52f, 0.01f, 0.045f, 0.14f, 0.06f, 0xf2ad70, alpha);
                    GlStateManager.func_179121_F();
                    break;
                case 57:
                    guitar(alpha);
                    break;
                case 58:
                    drums(model, alpha);
                    break;
                case 59:
                    glove(0, 0xd96f7a, alpha);
                    glove(3, 0x7cadd9, alpha);
                    break;
                case 60:
                    box(0.0f, 0.84f, 0.16f, 0.5f, 0.07f, 0.06f, 0x353c51, alpha);
                    break;
                case 61:
                    bow(alpha);
                    break;
                case 62:
                    barbell(alpha);
                    break;
                case 63:
                    balancePole(alpha);
                    break;
                case 64:
                    skateboard(pulse, reduced, alpha);
                    break;
                case 66:
                    flashlight(model, alpha);
                    break;
                case 67:
                    // The glyph rises 0.06 over one unit of period unless reduced holds it in
                    // place.
                    glyph(ZED, 0.29f, 2.05f + (reduced ? 0f : period * 0.06f), 0.06f, 0.03f, 0xbed5f4, alpha * 0.85f);
                    break;
                default:
                    break;
            }
        } finally {
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
        }
    }

    /**
     * Computes in software the point that atHand moves the origin to. A vector of length 0.6
     * pointing down from the pivot is rotated by field_78795_f about x, then by field_78796_g
     * about y, then by field_78808_h about z, and added to the pivot converted to body units. The
     * result goes to HANDS[i..i+2], so i must be 0 or 3.
     */
    private static void hand(final ModelRenderer arm, final int i) {
        float x = 0f;
        // With all three angles zero the vector stays (0, -0.6, 0). A pivot of (-5, 2, 0) then
        // gives (-5/16, 1.5078125 - 0.125 - 0.6, 0) = (-0.3125, 0.7828125, 0).
        float y = -(float) Math.cos(arm.field_78795_f) * 0.6f;
        float z = -(float) Math.sin(arm.field_78795_f) * 0.6f;
        // x is still 0 here, so the y rotation only needs the z term; its signs match atHand's
        // rotation by the negated angle about y.
        x = -(float) Math.sin(arm.field_78796_g) * z;
        z *= (float) Math.cos(arm.field_78796_g);
        final float cos = (float) Math.cos(arm.field_78808_h);
        final float sin = (float) Math.sin(arm.field_78808_h);
        // The z rotation mixes x and y with the same signs that atHand's rotation by the negated
        // angle about z produces.
        HANDS[i] = arm.field_78800_c / 16f + cos * x + sin * y;
        // The pivot's second coordinate is divided by 16, negated and offset by 1.5078125, and its
        // third is divided by 16 and negated; atHand and atHead apply the same conversion.
        HANDS[i + 1] = 1.5078125f - arm.field_78797_d / 16f - sin * x + cos * y;
        HANDS[i + 2] = -arm.field_78798_e / 16f + z;
    }

    /**
     * Multiplies the arm transform onto the current matrix, so the caller must push and pop around
     * it. It translates to the pivot, rotates by the three angles converted from radians with
     * 57.29578 (180/pi), then steps 0.6 down, so the origin ends at the point hand() records.
     */
    private static void atHand(final ModelRenderer arm) {
        GlStateManager.func_179109_b(arm.field_78800_c / 16f, 1.5078125f - arm.field_78797_d / 16f, -arm.field_78798_e / 16f);
        GlStateManager.func_179114_b(-arm.field_78808_h * 57.29578f, 0f, 0f, 1f);
        GlStateManager.func_179114_b(-arm.field_78796_g * 57.29578f, 0f, 1f, 0f);
        GlStateManager.func_179114_b(arm.field_78795_f * 57.29578f, 1f, 0f, 0f);
        GlStateManager.func_179109_b(0f, -0.6f, 0f);
    }

    /**
     * Applies the same transform as atHand without the final 0.6 drop. The origin is left at the
     * head pivot with the head's rotation, so head props follow head turns.
     */
    private static void atHead(final ModelRenderer head) {
        GlStateManager.func_179109_b(head.field_78800_c / 16f, 1.5078125f - head.field_78797_d / 16f, -head.field_78798_e / 16f);
        GlStateManager.func_179114_b(-head.field_78808_h * 57.29578f, 0f, 0f, 1f);
        GlStateManager.func_179114_b(-head.field_78796_g * 57.29578f, 0f, 1f, 0f);
        GlStateManager.func_179114_b(head.field_78795_f * 57.29578f, 1f, 0f, 0f);
    }

    /**
     * Translates to the front of the body and tilts 28 degrees about z. In that frame two stacked
     * discs form the body with a thin dark disc on the front, two boxes form the neck and head
     * along local y, and strings run from y -0.18 to 0.91.
     */
    private static void guitar(final float a) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(-0.08f, 0.91f, 0.46f);
        GlStateManager.func_179114_b(-28f, 0f, 0f, 1f);
        cylinder(0f, -0.08f, 0f, 0.24f, 0.12f, 0xc98a58, a);
        cylinder(0f, 0.15f, 0f, 0.18f, 0.12f, 0xe7ae70, a);
        cylinder(0f, 0.1f, 0.067f, 0.068f, 0.012f, 0x433946, a);
        box(0f, 0.51f, 0f, 0.1f, 0.65f, 0.08f, 0x825743, a);
        box(0f, 0.87f, 0f, 0.16f, 0.19f, 0.1f, 0xba815a, a);
        for (int i = 0; i < 4; i++) {
            // Strings spaced 0.02 apart sit at x -0.03, -0.01, 0.01 and 0.03, centred on the neck.
            // z 0.082 places them in front of the neck box's face at 0.04 and the body's face at
            // 0.06.
            rod(-0.03f + i * 0.02f, -0.18f, 0.082f, -0.03f + i * 0.02f, 0.91f, 0.082f, 0.0025f, 0xede5cf, a);
        }
        box(0f, -0.18f, 0.075f, 0.16f, 0.035f, 0.02f, 0x574447, a);
        GlStateManager.func_179121_F();
    }

    /**
     * side takes -1 and then 1 to mirror each drum across x. Turning -90 degrees about x points
     * each cylinder's axis straight up, so the head disc at local z 0.14 sits just above the
     * shell's top at 0.13. A rod below each drum reaches to 0.61, under the shell's bottom at
     * 0.63.
     */
    private static void drums(final ModelBiped model, final float a) {
        for (int side = -1; side <= 1; side += 2) {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(side * 0.31f, 0.76f, 0.66f);
            GlStateManager.func_179114_b(-90f, 1f, 0f, 0f);
            cylinder(0f, 0f, 0f, 0.23f, 0.26f, 0xb7687b, a);
            cylinder(0f, 0f, 0.14f, 0.235f, 0.018f, 0xf0e9da, a);
            GlStateManager.func_179121_F();
            rod(side * 0.31f, 0.12f, 0.66f, side * 0.31f, 0.61f, 0.66f, 0.025f, 0xced7df, a);
        }
        rod(0.67f, 0.18f, 0.63f, 0.67f, 1.03f, 0.63f, 0.02f, 0xc9d3de, a);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(0.67f, 1.05f, 0.63f);
        // The cymbal is tilted -75 degrees instead of -90, so it leans out of the horizontal.
        GlStateManager.func_179114_b(-75f, 1f, 0f, 0f);
        cylinder(0f, 0f, 0f, 0.22f, 0.018f, 0xe8c883, a);
        GlStateManager.func_179121_F();
        for (int i = 0; i < 2; i++) {
            GlStateManager.func_179094_E();
            atHand(i == 0 ? model.field_178723_h : model.field_178724_i);
            // In arm space the stick runs from 0.08 above the hand origin to 0.4 below it, with
            // its tip 0.035 further forward.
            rod(0f, 0.08f, 0f, 0f, -0.4f, 0.035f, 0.012f, 0xe9cca2, a);
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws one pole through both hand points and extends it 0.2 past each. compensate = 0.2 /
     * length scales the hand-to-hand vector to length 0.2; with hands 0.8 apart it is 0.25 and the
     * pole is 1.2 long. Hands closer than 0.01 draw nothing, which avoids dividing by a near-zero
     * length.
     */
    private static void balancePole(final float a) {
        final float dx = HANDS[3] - HANDS[0];
        final float dy = HANDS[4] - HANDS[1];
        final float dz = HANDS[5] - HANDS[2];
        final float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.01f) {
            return;
        }
        final float compensate = 0.2f / length;
        rod(HANDS[0] - dx * compensate, HANDS[1] - dy * compensate, HANDS[2] - dz * compensate,
                HANDS[3] + dx * compensate, HANDS[4] + dy * compensate, HANDS[5] + dz * compensate,
                0.022f, 0xcbb991, a);
    }

    /**
     * The bar sits at the hands' average height and depth, ignoring their tilt. The plates sit
     * 0.23 beyond the leftmost and rightmost hand x, and the bar runs a further 0.1 past each
     * plate.
     */
    private static void barbell(final float a) {
        final float y = (HANDS[1] + HANDS[4]) * 0.5f;
        final float z = (HANDS[2] + HANDS[5]) * 0.5f;
        final float left = Math.min(HANDS[0], HANDS[3]) - 0.23f;
        final float right = Math.max(HANDS[0], HANDS[3]) + 0.23f;
        rod(left - 0.1f, y, z, right + 0.1f, y, z, 0.027f, 0xd5dee4, a);
        for (int i = 0; i < 2; i++) {
            final float x = i == 0 ? left : right;
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(x, y, z);
            // A 90 degree turn about y maps the cylinder's local z onto body x, so each plate
            // faces along the bar. The collar offset of -0.075 on the left and +0.075 on the right
            // puts it on the outer side.
            GlStateManager.func_179114_b(90f, 0f, 1f, 0f);
            cylinder(0f, 0f, 0f, 0.23f, 0.1f, 0x46546b, a);
            cylinder(0f, 0f, i == 0 ? -0.075f : 0.075f, 0.18f, 0.045f, 0x8496b0, a);
            GlStateManager.func_179121_F();
        }
    }

    /**
     * i is the HANDS offset, 0 or 3. The second, smaller box shifts 0.1 toward +x for offset 0 and
     * toward -x for offset 3, and sits slightly lower and further forward than the main box.
     */
    private static void glove(final int i, final int color, final float a) {
        box(HANDS[i], HANDS[i + 1], HANDS[i + 2] + 0.025f, 0.23f, 0.23f, 0.25f, color, a);
        box(HANDS[i] + (i == 0 ? 0.1f : -0.1f), HANDS[i + 1] - 0.035f, HANDS[i + 2] + 0.05f,
                0.1f, 0.13f, 0.15f, color, a);
    }

    /**
     * The bow is centred on the hand at HANDS[3..5], and its string meets the hand at HANDS[0..2].
     * Twelve rod segments trace an elliptical arc with half-widths 0.22 in x and 0.46 in y, over
     * angles from -1.35 to 1.35 radians.
     */
    private static void bow(final float a) {
        final float cx = HANDS[3];
        final float cy = HANDS[4];
        final float cz = HANDS[5] + 0.04f;
        for (int i = 0; i < 12; i++) {
            final float a0 = -1.35f + i * 2.7f / 12f;
            final float a1 = -1.35f + (i + 1) * 2.7f / 12f;
            rod(cx + (float) Math.cos(a0) * 0.22f, cy + (float) Math.sin(a0) * 0.46f, cz,
                    cx + (float) Math.cos(a1) * 0.22f, cy + (float) Math.sin(a1) * 0.46f, cz,
                    0.022f, 0xc89d6f, a);
        }
        // Both arc ends share x = cx + cos(1.35) * 0.22, and 0.449 approximates sin(1.35) * 0.46 =
        // 0.4488. The two string halves therefore start at the arc tips.
        final float topX = cx + (float) Math.cos(1.35f) * 0.22f;
        rod(topX, cy - 0.449f, cz, HANDS[0], HANDS[1], HANDS[2], 0.006f, 0xe5e1cf, a);
        rod(HANDS[0], HANDS[1], HANDS[2], topX, cy + 0.449f, cz, 0.006f, 0xe5e1cf, a);
        // The arrow runs from the string hand to 0.56 in front of the bow centre, and a small box
        // just beyond that point forms its tip.
        rod(HANDS[0], HANDS[1], HANDS[2], cx, cy, cz + 0.56f, 0.011f, 0xdfc399, a);
        box(cx, cy, cz + 0.57f, 0.06f, 0.06f, 0.1f, 0xcddde7, a);
    }

    private static void flashlight(final ModelBiped model, final float a) {
        GlStateManager.func_179094_E();
        atHand(model.field_178723_h);
        // Turning -90 degrees about x maps the cylinders' z axis onto the hand frame's y axis, so
        // the three parts stack along the arm at offsets 0, 0.15 and 0.195.
        GlStateManager.func_179114_b(-90f, 1f, 0f, 0f);
        cylinder(0f, 0f, 0f, 0.055f, 0.22f, 0x54748a, a);
        cylinder(0f, 0f, 0.15f, 0.085f, 0.08f, 0xcad4d5, a);
        cylinder(0f, 0f, 0.195f, 0.068f, 0.012f, 0xfff1ad, a);
        GlStateManager.func_179121_F();
    }

    /**
     * Builds two barrels mirrored at x ±0.105 in head space with a box bridge between them. Each
     * lens disc sits at z 0.48, just past its barrel's front at 0.36 + 0.11 = 0.47.
     */
    private static void binoculars(final ModelBiped model, final float a) {
        GlStateManager.func_179094_E();
        atHead(model.field_78116_c);
        for (int side = -1; side <= 1; side += 2) {
            cylinder(side * 0.105f, 0.22f, 0.36f, 0.095f, 0.22f, 0x48566b, a);
            cylinder(side * 0.105f, 0.22f, 0.48f, 0.077f, 0.015f, 0x91d6dd, a);
        }
        box(0f, 0.22f, 0.36f, 0.1f, 0.055f, 0.07f, 0xbecbd2, a);
        GlStateManager.func_179121_F();
    }

    /**
     * Lifts the board 0.055 and rolls it about z by pulse * 4, so it rocks between -4 and 4
     * degrees; reduced keeps it level. Four wheels sit at x ±0.31 and z ±0.205, below the deck.
     */
    private static void skateboard(final float pulse, final boolean reduced, final float a) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(0f, 0.055f, 0f);
        GlStateManager.func_179114_b(reduced ? 0f : pulse * 4f, 0f, 0f, 1f);
        box(0f, 0.02f, 0f, 0.92f, 0.055f, 0.4f, 0xb3c6c0, a);
        box(0f, 0.055f, 0f, 0.81f, 0.012f, 0.32f, 0x384552, a);
        for (int x = -1; x <= 1; x += 2) {
            for (int z = -1; z <= 1; z += 2) {
                cylinder(x * 0.31f, -0.055f, z * 0.205f, 0.065f, 0.06f, 0xdccbb5, a);
            }
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Builds an antenna rod topped by a cube in head space, then places a flat plate at each hand
     * in arm space.
     */
    private static void robot(final ModelBiped model, final float a) {
        GlStateManager.func_179094_E();
        atHead(model.field_78116_c);
        rod(0f, 0.46f, 0f, 0f, 0.63f, 0f, 0.018f, 0x92cfdc, a);
        box(0f, 0.66f, 0f, 0.075f, 0.075f, 0.075f, 0xa6e9ed, a);
        GlStateManager.func_179121_F();
        for (int i = 0; i < 2; i++) {
            GlStateManager.func_179094_E();
            atHand(i == 0 ? model.field_178723_h : model.field_178724_i);
            box(0f, 0.11f, 0f, 0.23f, 0.045f, 0.23f, 0x90dce1, a);
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws a disc with a short hanger above the head and three stars 120 degrees apart (2.094395
     * rad). The stars circle an ellipse with half-widths 0.34 and 0.15, one turn per unit of
     * period unless reduced. Stars 0 and 2 share a colour.
     */
    private static void disco(final float period, final boolean reduced, final float a) {
        cylinder(0f, 2.12f, 0f, 0.14f, 0.15f, 0xbcd6e9, a);
        rod(0f, 2.2f, 0f, 0f, 2.34f, 0f, 0.008f, 0xc8d4e3, a);
        for (int i = 0; i < 3; i++) {
            final float angle = i * 2.094395f + (reduced ? 0f : period * 6.283185f);
            star((float) Math.cos(angle) * 0.34f, 1.93f + (float) Math.sin(angle) * 0.15f, 0.1f, 0.035f,
                    i % 2 == 0 ? 0xd9bed0 : 0xb3d6cc, a * 0.6f);
        }
    }

    /**
     * Up to four small stars drift outward from (x, y, z). Each mote's t = (period + i * 0.173) %
     * 1 offsets its cycle, sets how far it has moved along its fixed direction of i * 2.39996
     * radians, and fades it by 1 - t. For period 0.9 and i = 1, t = 1.073 % 1 = 0.073, so that
     * mote is near its start and almost opaque.
     */
    private static void motes(final float x, final float y, final float z, final float period, final boolean reduced,
                              final int color, final float a) {
        if (reduced) {
            return;
        }
        // Fewer motes at lower particle settings, none at minimal.
        final int setting = Minecraft.func_71410_x().field_71474_y.field_74362_aa;
        // Setting values other than 1 or 2 give four motes.
        final int count = setting == 2 ? 0 : setting == 1 ? 2 : 4;
        for (int i = 0; i < count; i++) {
            final float t = (period + i * 0.173f) % 1f;
            final float angle = i * 2.39996f;
            star(x + (float) Math.cos(angle) * t * 0.55f, y + (float) Math.sin(angle) * t * 0.35f, z + t * 0.18f,
                    0.018f + i % 2 * 0.006f, color, a * (1f - t));
        }
    }

    /**
     * Both tears start at head-space height 0.25 and slide down 0.15 per unit of period; reduced
     * keeps them at the start.
     */
    private static void tears(final ModelBiped model, final boolean reduced, final float period, final float a) {
        GlStateManager.func_179094_E();
        atHead(model.field_78116_c);
        tear(-0.27f, 0.25f - (reduced ? 0f : period * 0.15f), 0.31f, a);
        tear(0.27f, 0.25f - (reduced ? 0f : period * 0.15f), 0.31f, a);
        GlStateManager.func_179121_F();
    }

    /**
     * Draws a flat droplet disc with a thin rod rising 0.06 above its centre.
     */
    private static void tear(final float x, final float y, final float z, final float a) {
        cylinder(x, y, z, 0.032f, 0.02f, 0x96d9f1, a);
        rod(x, y + 0.06f, z, x, y, z, 0.016f, 0x96d9f1, a);
    }

    /**
     * Sets the depth mask by the same 0.995 rule as the other primitives, then calls
     * EmoteHeart.shape in a frame translated to (x, y, z) and scaled uniformly.
     */
    private static void heart(float x, float y, float z, float scale, float a) {
        boolean depth = a > 0.995f;
        GL11.glDepthMask(depth);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, z);
        GlStateManager.func_179152_a(scale, scale, scale);
        EmoteHeart.shape(a);
        GlStateManager.func_179121_F();
    }

    /**
     * Draws a flat five-pointed star in the xy plane as a fan from the centre. Eleven rim vertices
     * step 36 degrees (0.6283185 rad) from straight up at pi/2, alternating between radius r and
     * 0.43 r, and the eleventh lands back on the first tip to close the fan.
     */
    private static void star(final float x, final float y, final float z, final float r, final int color, final float a) {
        boolean depth = a > 0.995f;
        GL11.glDepthMask(depth);
        color(color, a, 1f);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex3f(x, y, z);
        for (int i = 0; i <= 10; i++) {
            final float angle = i * 0.6283185f + 1.5707963f;
            final float radius = i % 2 == 0 ? r : r * 0.43f;
            GL11.glVertex3f(x + (float) Math.cos(angle) * radius, y + (float) Math.sin(angle) * radius, z);
        }
        GL11.glEnd();
    }

    /**
     * Draws one box per set bit in a 7-by-5 grid. Column col is offset (col - 2) * size and row
     * row is offset (3 - row) * size, so column 2 of row 3 sits at (x, y). Boxes fill 0.88 of a
     * cell, which leaves gaps between them. rows must hold at least seven entries.
     */
    private static void glyph(int[] rows, float x, float y, float z, float size, int color, float a) {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                if ((rows[row] & (1 << (4 - col))) != 0) {
                    box(x + (col - 2) * size, y + (3 - row) * size, z, size * 0.88f, size * 0.88f, size * 0.7f, color, a);
                }
            }
        }
    }

    /**
     * Unpacks 0xRRGGBB into three channels and scales each by shade, leaving alpha unchanged; a
     * channel of 255 with shade 0.5 becomes 0.5.
     */
    private static void color(final int color, final float a, final float shade) {
        GL11.glColor4f((color >> 16 & 255) / 255f * shade, (color >> 8 & 255) / 255f * shade,
                (color & 255) / 255f * shade, a);
    }

    /**
     * Draws a cylinder with its axis along z, centred at (x, y, z): a full-shade cap at +h/2, a
     * reverse-order cap at -h/2 shaded 0.72, and a side strip shaded 0.85. Each ring closes
     * because the tables hold SIDES + 1 entries.
     */
    private static void cylinder(final float x, final float y, final float z, final float r, final float h,
                                 final int color, final float a) {
        GL11.glDepthMask(a > 0.995f);
        color(color, a, 1f);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex3f(x, y, z + h / 2f);
        for (int i = 0; i <= SIDES; i++) GL11.glVertex3f(x + COS[i] * r, y + SIN[i] * r, z + h / 2f);
        GL11.glEnd();
        color(color, a, 0.72f);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex3f(x, y, z - h / 2f);
        for (int i = SIDES; i >= 0; i--) GL11.glVertex3f(x + COS[i] * r, y + SIN[i] * r, z - h / 2f);
        GL11.glEnd();
        color(color, a, 0.85f);
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= SIDES; i++) {
            GL11.glVertex3f(x + COS[i] * r, y + SIN[i] * r, z - h / 2f);
            GL11.glVertex3f(x + COS[i] * r, y + SIN[i] * r, z + h / 2f);
        }
        GL11.glEnd();
    }

    /**
     * Draws a box of square cross-section 2r between two points. It translates to the midpoint,
     * turns by atan2(dx, dz) about y, then by -atan2(dy, horizontal) about x, so the box's z
     * extent lies along the segment. For a vertical segment (dx = dz = 0, dy = 1) the turns are 0
     * and -90 degrees, which map local z onto +y. Segments shorter than 0.0001 draw nothing.
     */
    private static void rod(final float x1, final float y1, final float z1, final float x2, final float y2,
                            final float z2, final float r, final int color, final float a) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float dz = z2 - z1;
        final float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.0001f) return;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b((x1 + x2) / 2f, (y1 + y2) / 2f, (z1 + z2) / 2f);
        final float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        GlStateManager.func_179114_b((float) Math.toDegrees(Math.atan2(dx, dz)), 0f, 1f, 0f);
        GlStateManager.func_179114_b(-(float) Math.toDegrees(Math.atan2(dy, horizontal)), 1f, 0f, 0f);
        box(0f, 0f, 0f, r * 2f, r * 2f, length, color, a);
        GlStateManager.func_179121_F();
    }

    /**
     * Draws an axis-aligned box centred on (x, y, z) with sizes w, h and d. Each face gets a fixed
     * shade: front +z 1, back 0.68, top 0.88, bottom 0.62, and both x sides 0.78. These shades are
     * the only shading, because draw turns lighting off.
     */
    private static void box(final float x, final float y, final float z, final float w, final float h, final float d,
                            final int color, final float a) {
        GL11.glDepthMask(a > 0.995f);
        final float l = x - w / 2f;
        final float r = x + w / 2f;
        final float b = y - h / 2f;
        final float t = y + h / 2f;
        final float f = z - d / 2f;
        final float n = z + d / 2f;
        GL11.glBegin(GL11.GL_QUADS);
        color(color, a, 1f);
        GL11.glVertex3f(l, b, n); GL11.glVertex3f(r, b, n); GL11.glVertex3f(r, t, n); GL11.glVertex3f(l, t, n);
        color(color, a, 0.68f);
        GL11.glVertex3f(r, b, f); GL11.glVertex3f(l, b, f); GL11.glVertex3f(l, t, f); GL11.glVertex3f(r, t, f);
        color(color, a, 0.88f);
        GL11.glVertex3f(l, t, n); GL11.glVertex3f(r, t, n); GL11.glVertex3f(r, t, f); GL11.glVertex3f(l, t, f);
        color(color, a, 0.62f);
        GL11.glVertex3f(l, b, f); GL11.glVertex3f(r, b, f); GL11.glVertex3f(r, b, n); GL11.glVertex3f(l, b, n);
        color(color, a, 0.78f);
        GL11.glVertex3f(l, b, f); GL11.glVertex3f(l, b, n); GL11.glVertex3f(l, t, n); GL11.glVertex3f(l, t, f);
        GL11.glVertex3f(r, b, n); GL11.glVertex3f(r, b, f); GL11.glVertex3f(r, t, f); GL11.glVertex3f(r, t, n);
        GL11.glEnd();
    }
}
