/*
 * Draws a rank nameplate at a point in the world: the text "[rank] name [group]" (the group part
 * only when non-empty) over a dark box with coloured edges, in profile.color. The current
 * lighting, depth, blend, texture, depth-mask, depth-func and blend-function values are read from
 * OpenGL first. The drawing then runs in a try block, and the finally block writes those saved
 * values back, so the caller's GL state is the same afterwards even if drawing throws. The edge
 * style depends on the profile and the reduce-motion accessibility setting.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;
import de.dranetor.client.module.Accessibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Holds only the static draw method; the private constructor keeps it from being instantiated.
 */
final class RankNameplate
{
    private RankNameplate()
    {
    }

    static void draw(final Minecraft mc, final RankAppearance.Profile profile, final String name, final double x, final double y, final double z)
    {
        final String prefix = "[" + profile.rank.name + "] ";
        final String suffix = profile.group.isEmpty() ? "" : " [" + profile.group + "]";
        final String text = prefix + name + suffix;
        // Half the text width, so the text is centred on the origin; a 60-pixel text gives 30, and
        // the box spans -34 to 34.
        final int width = Render.widthGame(text) / 2;
        final boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        GlStateManager.func_179094_E();
        try
        {
            GlStateManager.func_179137_b(x, y, z);
            GlStateManager.func_179114_b(-mc.func_175598_ae().field_78735_i, 0F, 1F, 0F);
            GlStateManager.func_179114_b(mc.func_175598_ae().field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1F, 0F, 0F);
            GlStateManager.func_179152_a(-0.026666667F, -0.026666667F, 0.026666667F);

            GlStateManager.func_179140_f();
            GlStateManager.func_179126_j();
            // Depth testing uses GL_LEQUAL with depth writes off, so the box and the text drawn
            // later at the same depth are not hidden by each other.
            GlStateManager.func_179143_c(GL11.GL_LEQUAL);
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);

            Gui.func_73734_a(-width - 4, -3, width + 4, 11, 0xC0101925);

            // Animation runs only when the profile asks for it and reduce-motion is off; otherwise
            // two static edge lines are drawn.
            final boolean animated = profile.animated && !Accessibility.REDUCE_MOTION.on();
            final int left = -width - 4;
            final int right = width + 4;
            if (animated)
            {
                final float pulse = RankAppearance.pulse();
                final int glowColor = Render.mix(profile.rank.color, 0xFFFFFFFF, 0.12F + 0.70F * pulse);
                // Pulse 0 gives alpha 110 and pulse 1 gives 255; the outer halo rows use 25 to 70.
                final int glowAlpha = 110 + (int) (145F * pulse);
                final int glow = (glowColor & 0xFFFFFF) | (glowAlpha << 24);
                Gui.func_73734_a(left - 1, -5, right + 1, -3, (glowColor & 0xFFFFFF) | ((25 + (int) (45F * pulse)) << 24));
                Gui.func_73734_a(left - 1, 11, right + 1, 13, (glowColor & 0xFFFFFF) | ((25 + (int) (45F * pulse)) << 24));
                Gui.func_73734_a(left, -3, right, -1, glow);
                Gui.func_73734_a(left, 9, right, 11, glow);

                // Phase goes from 0 towards 1 over each 2.6 seconds of System.nanoTime, which
                // moves the beam once across the box per cycle.
                final double phase = (System.nanoTime() / 1_000_000_000D) % 2.6D / 2.6D;
                final int span = right - left;
                final int beamCenter = left + (int) (phase * span);
                // Radius is a seventh of the span, kept between 5 and 12; a span of 68 gives 9.
                final int beamRadius = Math.min(12, Math.max(5, span / 7));
                // Layers run from widest and faintest (radius +6, alpha 65) to narrowest and
                // opaque (alpha 255), so the bright core is drawn last on top; each layer is
                // clamped to the box edges.
                for (int layer = 2; layer >= 0; layer--)
                {
                    final int radius = beamRadius + layer * 3;
                    final int alpha = layer == 0 ? 255 : layer == 1 ? 150 : 65;
                    Gui.func_73734_a(Math.max(left, beamCenter - radius), -3, Math.min(right, beamCenter + radius), -1, 0xFFFFFF | (alpha << 24));
                    // The bottom beam mirrors the top one and travels the other way.
                    final int mirroredCenter = left + right - beamCenter;
                    Gui.func_73734_a(Math.max(left, mirroredCenter - radius), 9, Math.min(right, mirroredCenter + radius), 11, 0xFFFFFF | (alpha << 24));
                }
            }
            else
            {
                // Alpha 0xBE (190) with the rank's RGB, one pixel thick at top and bottom.
                final int line = (profile.rank.color & 0xFFFFFF) | 0xBE000000;
                Gui.func_73734_a(left, -3, right, -2, line);
                Gui.func_73734_a(left, 10, right, 11, line);
            }
            GlStateManager.func_179147_l();
            Render.textWorld(text, -width, 0F, profile.color, false);
        }
        finally
        {
            // Restore the GL state saved above.
            GlStateManager.func_179143_c(depthFunc);
            // Puts back the four blend factors read from GL14 at the start.
            GlStateManager.func_179120_a(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GlStateManager.func_179132_a(depthMask);
            if (lighting)
                GlStateManager.func_179145_e();
            else
                GlStateManager.func_179140_f();
            if (depth)
                GlStateManager.func_179126_j();
            else
                GlStateManager.func_179097_i();
            if (blend)
                GlStateManager.func_179147_l();
            else
                GlStateManager.func_179084_k();
            if (texture)
                GlStateManager.func_179098_w();
            else
                GlStateManager.func_179090_x();
            // Colour is set to all ones here instead of being restored, since it was not read at
            // the start.
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179121_F();
        }
    }

}
