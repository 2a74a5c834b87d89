/*
 * Draws the HUD through an off-screen framebuffer and, on frames where the cached image is still
 * valid, composites that image as one screen-sized textured quad instead of running the HUD
 * renderer again. draw decides each frame between painting directly, redrawing into the
 * framebuffer, or reusing it. HudCacheClock judges when the image is stale, and State snapshots GL
 * state before cached drawing and restores it afterwards. A runtime failure while drawing through
 * the cache turns it off until the next resource reload and falls back to direct painting. redraws
 * and reuses count the two cached outcomes.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/** Zeichnet das HUD in einen Framebuffer und verwendet das Bild wieder, solange es gültig ist. */
public final class HudImageCache {
    private final HudCacheClock clock = new HudCacheClock();
    private final State state = new State();
    /**
     * Off-screen target, null before the first cached draw and after release.
     */
    private Framebuffer image;
    /**
     * Set after an exception while drawing through the cache; only the resource reload listener
     * clears it, so the cache stays off until then.
     */
    private boolean failed;
    private boolean listening;
    private Object lastWorld;
    /**
     * previousFrameAt is the time of the previous draw in nanoseconds, with 0 meaning none;
     * lastPaintNanos is how long the last paint took, and both are weighed to decide whether
     * caching pays off.
     */
    private long previousFrameAt, lastPaintNanos;
    public long redraws, reuses;

    /**
     * Keeps the framebuffer allocated; release additionally frees the image and forgets the world.
     */
    public void invalidate() { clock.clear(); previousFrameAt = 0L; }
    public void release() {
        clock.clear();
        lastWorld = null;
        previousFrameAt = 0L;
        // Freeing the framebuffer touches GL bindings, so the full state is saved around it and
        // restored even if freeing throws.
        if (image != null) { state.save(); try { image.func_147608_a(); image = null; } finally { state.restore(); } }
    }

    public void draw(Minecraft mc, ScaledResolution res, Consumer<ScaledResolution> renderer) {
        // With the option off, any cached image is freed and the HUD is painted directly every
        // frame.
        if (!PerformanceModules.hudImageCache()) { release(); paint(res, renderer); return; }
        if (!listening && mc.func_110442_L() instanceof IReloadableResourceManager) {
            listening = true;
            ((IReloadableResourceManager) mc.func_110442_L()).func_110542_a(new IResourceManagerReloadListener() {
                @Override public void func_110549_a(IResourceManager manager) { failed = false; HudCacheClock.invalidate(); }
            });
        }
        // A world change drops the cached image so it is never shown for the new world.
        if (lastWorld != mc.field_71441_e) { release(); lastWorld = mc.field_71441_e; }
        long now = System.nanoTime();
        // Time since the previous draw; the first frame after startup, invalidate or release
        // counts as 0.
        long variableSleep = previousFrameAt == 0L ? 0L : now - previousFrameAt;
        previousFrameAt = now;
        // Only key codes 1 to 255 are passed to Keyboard.isKeyDown, so 0 or out-of-range codes
        // never count as held.
        int tab = mc.field_71474_y.field_74321_H.func_151463_i();
        // Any of these conditions paints directly and clears the clock: an earlier failure,
        // HudBlend not installed, HudManager.only set, the tab-bound key held, caching judged not
        // worthwhile with no setting change, or a display size product above 9,000,000, computed
        // in long; 3840 by 2160 is 8,294,400 and may still be cached.
        if (failed || !HudBlend.installed || !OpenGlHelper.func_148822_b() || mc.field_71462_r != null || HudManager.only != null
                || mc.field_71474_y.field_74337_g || (tab > 0 && tab < 256 && Keyboard.isKeyDown(tab))
                || (!clock.settingsChanged() && !HudCacheClock.worthCaching(variableSleep, lastPaintNanos))
                || (long) mc.field_71443_c * mc.field_71440_d > 9000000L) {
            clock.clear(); paint(res, renderer); return;
        }

        // A missing image always forces a redraw; otherwise the clock decides from time, world,
        // display size, scale factor and a player value.
        boolean refresh = image == null || clock.refresh(System.nanoTime(), mc.field_71441_e, mc.field_71443_c, mc.field_71440_d,
                res.func_78325_e(), mc.field_71439_g.field_70173_aa);
        // The full snapshot, with framebuffer bindings and pushed attributes, is taken only when
        // redrawing; a reuse frame saves the lighter subset.
        state.save(refresh);
        // Caching needs a viewport at the origin covering the whole display, all four color
        // channels writable and no shader program bound; in any other state the frame is painted
        // directly.
        if (state.viewport.get(0) != 0 || state.viewport.get(1) != 0 || state.viewport.get(2) != mc.field_71443_c
                || state.viewport.get(3) != mc.field_71440_d || state.colorMask.get(0) == 0 || state.colorMask.get(1) == 0
                || state.colorMask.get(2) == 0 || state.colorMask.get(3) == 0
                || (GLContext.getCapabilities().OpenGL20 && GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != 0)) {
            state.restore(); clock.clear(); paint(res, renderer); return; // Niemals ein schlechtes GL-State weiterreichen.
        }

        RuntimeException drawFailure = null;
        try {
            if (refresh) {
                // Reallocates only when the display size changed; a new framebuffer gets a fully
                // transparent clear color, so unpainted areas add nothing when composited.
                if (image == null || image.field_147621_c != mc.field_71443_c || image.field_147618_d != mc.field_71440_d) {
                    if (image != null) image.func_147608_a();
                    image = new Framebuffer(mc.field_71443_c, mc.field_71440_d, true);
                    image.func_147604_a(0f, 0f, 0f, 0f);
                }
                GL11.glDisable(GL11.GL_SCISSOR_TEST); // Scissor aus, damit das Leeren den ganzen Framebuffer erfasst.
                // Depth and color writes are enabled before clearing, because masked buffers would
                // otherwise keep old content.
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179135_a(true, true, true, true);
                image.func_147614_f();
                image.func_147610_a(true);
                if (state.scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GlStateManager.func_179097_i();
                GlStateManager.func_179132_a(false);
                // Reset in a finally so an exception in the HUD renderer cannot leave capturing
                // set.
                HudBlend.capturing = true;
                try { paint(res, renderer); } finally { HudBlend.capturing = false; }
                clock.rendered(System.nanoTime(), mc.field_71441_e, mc.field_71443_c, mc.field_71440_d,
                        res.func_78325_e(), mc.field_71439_g.field_70173_aa);
                redraws++;
            } else reuses++;

            // Rebinds the framebuffer and viewport that were current before, then composites the
            // image.
            state.bindTarget();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179144_i(image.field_147617_g);
            GlStateManager.func_179147_l();
            GlStateManager.func_179118_c();
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179129_p();
            // Premultiplied-alpha blending: a pixel with alpha 0 adds nothing and keeps the scene
            // beneath, because the destination factor is 1.
            GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            // w and h are scaled GUI units, so the quad spans the whole GUI; u and v are image
            // size over texture size, so a 1920-wide image in a 2048-wide texture gives u =
            // 0.9375.
            double w = res.func_78327_c(), h = res.func_78324_d();
            double u = (double) image.field_147621_c / image.field_147622_a, v = (double) image.field_147618_d / image.field_147620_b;
            Tessellator tessellator = Tessellator.func_178181_a();
            WorldRenderer vertices = tessellator.func_178180_c();
            vertices.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            // Screen top (y = 0) maps to v and the bottom to 0, flipping the image vertically
            // because framebuffer rows start at the bottom.
            vertices.func_181662_b(0, h, 0).func_181673_a(0, 0).func_181675_d();
            vertices.func_181662_b(w, h, 0).func_181673_a(u, 0).func_181675_d();
            vertices.func_181662_b(w, 0, 0).func_181673_a(u, v).func_181675_d();
            vertices.func_181662_b(0, 0, 0).func_181673_a(0, v).func_181675_d();
            tessellator.func_78381_a();
        } catch (RuntimeException exception) { failed = true; drawFailure = exception; clock.clear(); }
        finally { HudBlend.capturing = false; state.restore(); }
        // Release and the direct repaint run after the restore, so the HUD is still shown this
        // frame using the original state.
        if (drawFailure != null) { release(); BwLog.LOG.warn("HUD-Bildcache deaktiviert; direkte Anzeige bleibt aktiv", drawFailure); paint(res, renderer); }
    }

    private void paint(ScaledResolution res, Consumer<ScaledResolution> renderer) {
        // Timing is recorded in a finally, so lastPaintNanos also covers a paint that throws.
        long started = System.nanoTime();
        try { renderer.accept(res); }
        finally { lastPaintNanos = System.nanoTime() - started; }
    }

    /**
     * save(true) additionally records framebuffer targets and fixed-function settings and pushes
     * all attributes, which restore pops again, so every save must be paired with a restore.
     */
    public static final class State {
        /**
         * Sized to 16 because LWJGL's glGet calls demand at least that many remaining elements.
         */
        final IntBuffer viewport = BufferUtils.createIntBuffer(16);
        final FloatBuffer color = BufferUtils.createFloatBuffer(16), clearColor = BufferUtils.createFloatBuffer(16);
        final ByteBuffer colorMask = BufferUtils.createByteBuffer(16);
        int draw, read, active, texture, sourceRgb, destRgb, sourceAlpha, destAlpha, depthFunction, alphaFunction, shade;
        float alphaReference;
        boolean lighting, fullVanillaState, adjustableTargets, depthTest, depthMask, blend, alphaTest, scissor, texture2D;
        boolean cullFace, light0, light1, colorMaterial, rescale;

        public void save() { save(true); }

        void save(boolean vanilla) {
            // Records which kind of save happened, so bindTarget and restore undo exactly that
            // much.
            fullVanillaState = vanilla;
            viewport.clear(); GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
            color.clear(); GL11.glGetFloat(GL11.GL_CURRENT_COLOR, color);
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // The 2D binding is read on the default texture unit; restore binds it there and
            // reselects the original unit last.
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            texture2D = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
            depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
            cullFace = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            destRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            destAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            colorMask.clear(); GL11.glGetBoolean(3107, colorMask);
            if (vanilla) {
                // Separate read and draw framebuffer bindings exist only with GL 3.0 or the ARB
                // extension; otherwise read is taken as equal to draw.
                adjustableTargets = GLContext.getCapabilities().OpenGL30 || GLContext.getCapabilities().GL_ARB_framebuffer_object;
                draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
                read = adjustableTargets ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) : draw;
                clearColor.clear(); GL11.glGetFloat(3106, clearColor);
                lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
                shade = GL11.glGetInteger(GL11.GL_SHADE_MODEL);
                scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
                alphaFunction = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
                alphaReference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
                light0 = GL11.glIsEnabled(GL11.GL_LIGHT0);
                light1 = GL11.glIsEnabled(GL11.GL_LIGHT1);
                colorMaterial = GL11.glIsEnabled(GL11.GL_COLOR_MATERIAL);
                rescale = GL11.glIsEnabled(GL12.GL_RESCALE_NORMAL);
                // Pushed after all values above are read; a full restore pops it at the end.
                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            }
        }

        public void bindTarget() {
            // After a light save no framebuffer or viewport was recorded, so the current binding
            // is left as it is.
            if (!fullVanillaState) return;
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, draw);
            if (adjustableTargets) OpenGlHelper.func_153171_g(GL30.GL_READ_FRAMEBUFFER, read);
            GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        }

        public void restore() {
            bindTarget();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179144_i(texture);
            if (texture2D) GlStateManager.func_179098_w(); else GlStateManager.func_179090_x();
            if (depthTest) GlStateManager.func_179126_j(); else GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(depthMask);
            if (blend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
            if (alphaTest) GlStateManager.func_179141_d(); else GlStateManager.func_179118_c();
            if (cullFace) GlStateManager.func_179089_o(); else GlStateManager.func_179129_p();
            GlStateManager.func_179120_a(sourceRgb, destRgb, sourceAlpha, destAlpha);
            GlStateManager.func_179131_c(color.get(0), color.get(1), color.get(2), color.get(3));
            if (fullVanillaState) {
                if (lighting) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
                if (light0) GlStateManager.func_179085_a(0); else GlStateManager.func_179122_b(0);
                if (light1) GlStateManager.func_179085_a(1); else GlStateManager.func_179122_b(1);
                if (colorMaterial) GlStateManager.func_179142_g(); else GlStateManager.func_179119_h();
                if (rescale) GlStateManager.func_179091_B(); else GlStateManager.func_179101_C();
                GlStateManager.func_179143_c(depthFunction);
                GlStateManager.func_179092_a(alphaFunction, alphaReference);
                GlStateManager.func_179135_a(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
                GlStateManager.func_179103_j(shade);
                GlStateManager.func_179082_a(clearColor.get(0), clearColor.get(1), clearColor.get(2), clearColor.get(3));
                // Pops the attribute frame pushed by the full save.
                GL11.glPopAttrib();
            }
            GlStateManager.func_179138_g(active); // Ursprünglich aktive Textureinheit wiederherstellen.
        }
    }
}
