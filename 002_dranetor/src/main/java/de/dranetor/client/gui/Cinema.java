/*
 * Post-processes the rendered frame with a colour-filter shader group and draws the cinematic
 * overlays: letterbox bars, fades, title cards and a watermark. applyFilter creates the shader
 * group lazily, resizes it only when the window size changes, and uploads the Strength uniform
 * only when it changes. A failure latches the filter off for the rest of the session. The overlay
 * helpers take the viewport size directly, share barHeight and ease, and switch to a centred 9:16
 * layout when VideoRender reports a vertical clip.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.general.VideoRender;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.lwjgl.opengl.GL11;

/**
 * Cinema layer: one persistent shader group for the color filter, created once and
 * afterwards only resized and fed uniforms, plus letterbox bars, fades, title cards
 * and the watermark. Every path degrades gracefully.
 */
public final class Cinema {
    private static final ResourceLocation FILTER = new ResourceLocation("shaders/post/ascend_cinema.json");

    /**
     * Lazily created shader group; gw and gh hold the size last passed to it, so resizing happens
     * only on change.
     */
    private static ShaderGroup group;
    private static int gw;
    private static int gh;
    /**
     * Set on the first failure and never cleared in this class, so the filter is not retried.
     */
    private static boolean failed;
    /**
     * A value of -1 forces the next applyFilter to upload strength, unless strength itself is -1.
     */
    private static float lastStrength = -1f;

    /** Runtime toggles. */
    public static boolean filter = true;
    public static float strength = 0.85f;

    private Cinema() {}

    /** Apply the color filter to the rendered frame and rebind the main framebuffer afterwards. */
    public static void applyFilter(float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!filter || failed || !OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) return;
        try {
            if (group == null) {
                group = new ShaderGroup(mc.func_110434_K(), mc.func_110442_L(),
                        mc.func_147110_a(), FILTER);
                gh = -1; // force a resize on first use
                gw = -1;
                // A freshly built group carries the shader's default uniforms, so strength must be
                // sent again.
                lastStrength = -1f;
            }
            if (gw != mc.field_71443_c || gh != mc.field_71440_d) {
                gw = mc.field_71443_c;
                gh = mc.field_71440_d;
                group.func_148026_a(gw, gh);
            }
            // Exact float comparison: any change to strength triggers one upload, and an unchanged
            // value costs nothing per frame.
            if (lastStrength != strength) {
                lastStrength = strength;
                setUniform("Strength", strength);
            }

            // The texture matrix is saved and reset before the group renders, then restored, so
            // the pass neither sees nor leaves a texture transform.
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            group.func_148018_a(partialTicks);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);

            // The shader group ends on its own output target, so the main framebuffer is bound
            // again and texture, alpha and colour state are reset for later GUI drawing.
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        } catch (Throwable t) {
            failed = true; // a broken shader must never kill the render
            BwLog.LOG.warn("Kinofilter konnte nicht geladen werden", t);
            // Dropping the group and rebinding the main framebuffer lets the frame continue
            // unfiltered.
            release();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Disposes the group, swallowing errors; the next applyFilter rebuilds it unless the failure
     * latch is set.
     */
    public static void release() {
        if (group != null) {
            try { group.func_148021_a(); } catch (Throwable ignored) {}
            group = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void setUniform(String name, float value) {
        try {
            java.util.List<Shader> shaders = (java.util.List<Shader>) ReflectionHelper
                    .findField(ShaderGroup.class, "field_148031_d", "listShaders").get(group);
            for (Shader shader : shaders) {
                ShaderUniform uniform = shader.func_148043_c().func_147991_a(name);
                if (uniform != null) uniform.func_148090_a(value);
            }
        } catch (Throwable t) {
            BwLog.LOG.debug("Kinofilter-Stärke nicht gesetzt: " + t);
        }
    }

    /* ---- vertical content ---------------------------------------------------- */

    public static boolean vertical() {
        return VideoRender.active() && VideoRender.vertical;
    }

    /**
     * Left margin of a centred 9:16 column, clamped at 0. For example, 854x480 gives 480*9/16=270
     * and (854-270)/2=292.
     */
    private static float safeX(float w, float h) {
        return vertical() ? Math.max(0f, (w - h * 9f / 16f) / 2f) : 0f;
    }

    /** Top/bottom letterbox height for the current viewport. */
    public static float barHeight(float w, float h) {
        // Bars that crop the view to a 2.39:1 frame, but at least 6% of the height. For example,
        // 854x480 gives (480-357.3)/2≈61.3, which beats 28.8.
        return Math.max(h * 0.060f, (h - w / 2.39f) / 2f);
    }

    /** Animated black bars; a visual no-op for vertical clips. */
    public static void bars(float w, float h, float amount) {
        if (amount <= 0f || vertical()) return;
        // amount is clamped to 1 and eased, so the bars grow smoothly from 0 to full height.
        float b = barHeight(w, h) * ease(Math.min(1f, amount));
        Render.rect(0f, 0f, w, b, 0xff000000);
        Render.rect(0f, h - b, w, b, 0xff000000);
    }

    /** Full-screen fade overlay (alpha 0..1 paints ever more opaque black). */
    public static void fade(float w, float h, float alpha) {
        // alpha becomes the top colour byte; 0.5 gives 127<<24, which is half-transparent black.
        // Values up to 0.002 draw nothing.
        if (alpha > 0.002f) Render.rect(0f, 0f, w, h, ((int) (Math.min(1f, alpha) * 255f)) << 24);
    }

    /** Title card. {@code age}: time since start, {@code len}: total card duration. */
    public static void title(float w, float h, String title, String sub, float age, float len, int accent) {
        if (age < 0f || age > len) return;
        // The card fades in over the first 0.8 units and out over the last 0.8. With len 4 and age
        // 3.6, out=ease(0.5)=0.5 and alpha=0.5.
        float in = ease(Math.min(1f, age / 0.8f));
        float out = ease(Math.min(1f, (len - age) / 0.8f));
        float alpha = Math.min(in, out);
        if (alpha <= 0.01f) return;
        if (vertical()) {
            float sx = safeX(w, h), sw = w - 2f * sx;
            // The title is drawn at scale 1.15, so its pixel budget is divided by that scale.
            String t = Render.trim("§l" + title, (int) ((sw - 34f) / 1.15f));
            String st = Render.trim(sub, (int) (sw - 34f));
            float vy = h - 78f;
            Render.gradientV(sx, vy - 14f, sw, 78f, 0x00000000, Render.withAlpha(0xff000000, (int) (150 * alpha)));
            Render.rect(sx + 12f, vy, 3f, 28f, Render.withAlpha(accent, (int) (255 * alpha)));
            Render.textScaled(t, sx + 20f, vy + 1f, 1.15f, Render.withAlpha(0xffffffff, Math.max(5, (int) (255 * alpha))));
            Render.text(st, sx + 20f, vy + 17f, Render.withAlpha(0xffbfc9d6, Math.max(5, (int) (255 * alpha))), false);
            return;
        }
        float bar = barHeight(w, h);
        // The text slides in from x=4 to x=28 as the fade-in completes.
        float x = 28f - (1f - in) * 24f;
        float y = h - bar - 46f;
        // The backdrop spans the wider of the 1.6-scaled title and the subtitle, plus 60 px.
        float tw = Math.max(Render.width(title) * 1.6f, Render.width(sub)) + 60f;
        Render.gradientH(0f, y - 10f, tw, 54f, Render.withAlpha(0xff000000, (int) (120 * alpha)), 0x00000000);
        Render.rect(x - 10f, y, 3f, 34f, Render.withAlpha(accent, (int) (255 * alpha)));
        Render.textScaled("§l" + title, x, y + 1f, 1.6f, Render.withAlpha(0xffffffff, Math.max(5, (int) (255 * alpha))));
        Render.text(sub, x, y + 23f, Render.withAlpha(0xffbfc9d6, Math.max(5, (int) (255 * alpha))), false);
    }

    /** Small watermark inside the active frame area. */
    public static void watermark(float w, float h) {
        if (vertical()) {
            String s = "§lASCEND";
            Render.text(s, w / 2f - Render.width(s) / 2f, 14f, 0x99ffffff, false);
            return;
        }
        float bar = barHeight(w, h);
        String s = "§lASCEND";
        // Placed in the horizontal layout at the vertical middle of the full-height bottom bar,
        // whatever the bars' animation state.
        Render.text(s, w - 14f - Render.width(s), h - bar / 2f - 4f, 0x99ffffff, false);
    }

    /** Smoothstep easing 0..1. */
    public static float ease(float u) {
        // Input is clamped to 0..1. For example, ease(0.25)=0.0625*2.5=0.15625 and ease(0.5)=0.5.
        u = Math.max(0f, Math.min(1f, u));
        return u * u * (3f - 2f * u);
    }
}
