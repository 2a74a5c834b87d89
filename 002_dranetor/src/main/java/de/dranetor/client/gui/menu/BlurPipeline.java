/*
 * Produces blurred copies of the main framebuffer for the menu's glass look and samples their
 * brightness. capture copies the main framebuffer at half size into cap, then runs four
 * one-directional Gaussian passes through ping into r10 and r18, which fb10 and fb18 expose. The
 * shader is built lazily on the first ok() call. Any shader or pass error goes to fail, which sets
 * failed, and nothing shown resets it, so ok() stays false from then on. begin and end bracket the
 * passes; capture calls end on both its normal path and its error path.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

final class BlurPipeline {
    private static final String VERT =
            "#version 120\nvarying vec2 uv;\n"
            + "void main() {\n  gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;\n  uv = gl_MultiTexCoord0.xy;\n}\n";
    /**
     * Takes 25 samples (i = -12 to 12) spaced st = max(1, sigma/4) texels apart. For example,
     * sigma 20 gives st 5, reaching ±60 texels, which is 3 sigma. Weights are divided by their
     * sum. When sigma < 0.5 only the centre sample counts, so the pass becomes a plain copy. The
     * result is then mixed with its Rec. 601 luma by sat: 1 leaves colors unchanged and values
     * above 1 strengthen them.
     */
    private static final String FRAG =
            "#version 120\nuniform sampler2D tex;\nuniform vec2 dir;\nuniform float sigma;\nuniform float sat;\nvarying vec2 uv;\n"
            + "void main() {\n"
            + "  vec4 c = vec4(0.0);\n  float total = 0.0;\n  float st = max(1.0, sigma / 4.0);\n"
            + "  for (int i = -12; i <= 12; i++) {\n"
            + "    float x = float(i) * st;\n"
            + "    float w = sigma < 0.5 ? (i == 0 ? 1.0 : 0.0) : exp(-x * x / (2.0 * sigma * sigma));\n"
            + "    c += texture2D(tex, uv + dir * x) * w;\n    total += w;\n  }\n"
            + "  c /= total;\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(vec3(l), c.rgb, sat);\n"
            + "  gl_FragColor = c;\n}\n";

    /**
     * -1 means the program has not been linked yet.
     */
    private static int program = -1;
    private static int uTex, uDir, uSigma, uSat;
    private static boolean failed;

    private static Framebuffer cap, ping, r10, r18;
    private static int frame;
    /**
     * Both hold the frame counter value of the last capture or measurement, with -1 meaning never.
     */
    private static int captured = -1;
    private static int measured = -1;
    static float brightness;

    private BlurPipeline() { }

    static boolean ok() {
        // failed is tested first, so no GL call is made after a failure. ensureShader comes last,
        // so compiling is tried only once the OpenGlHelper checks pass.
        return !failed && OpenGlHelper.func_148822_b() && OpenGlHelper.field_148824_g && ensureShader();
    }

    static Framebuffer fb10() { return r10; }

    static Framebuffer fb18() { return r18; }

    private static boolean ensureShader() {
        if (program >= 0) return true;
        if (failed) return false;
        try {
            int vs = compile(GL20.GL_VERTEX_SHADER, VERT);
            int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAG);
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, vs);
            GL20.glAttachShader(p, fs);
            GL20.glLinkProgram(p);
            // A link error throws with up to 2000 characters of the info log. The catch below
            // turns it into fail, so the program stays -1.
            if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL20.glGetProgramInfoLog(p, 2000));
            uTex = GL20.glGetUniformLocation(p, "tex");
            uDir = GL20.glGetUniformLocation(p, "dir");
            uSigma = GL20.glGetUniformLocation(p, "sigma");
            uSat = GL20.glGetUniformLocation(p, "sat");
            program = p;
            return true;
        } catch (Throwable t) {
            fail("Shader", t);
            return false;
        }
    }

    private static int compile(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0)
            throw new IllegalStateException(GL20.glGetShaderInfoLog(s, 2000));
        return s;
    }

    /**
     * Besides setting the latch, fail tries to unbind the shader and rebind the main framebuffer.
     * Errors in that cleanup are swallowed because it already runs on a failure path.
     */
    static void fail(String what, Throwable t) {
        failed = true;
        BwLog.LOG.warn("Menü-Glas deaktiviert (" + what + "): " + t);
        try {
            GL20.glUseProgram(0);
            Minecraft.func_71410_x().func_147110_a().func_147610_a(true);
        } catch (Throwable ignored) { }
    }

    /**
     * Sizes are clamped to at least 1 so a minimized window does not request a zero-size buffer.
     * An existing buffer is reused and resized only if its dimensions differ. Filter and clear
     * color are reapplied on every call.
     */
    static Framebuffer fb(Framebuffer f, int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        if (f == null) f = new Framebuffer(w, h, false);
        else if (f.field_147621_c != w || f.field_147618_d != h) f.func_147613_a(w, h);
        f.func_147607_a(GL11.GL_LINEAR);
        f.func_147604_a(1.0F, 1.0F, 1.0F, 0.0F);
        return f;
    }

    /**
     * These ratios are passed to pass as the upper texture coordinates, so only that part of the
     * source texture is sampled.
     */
    static float su(Framebuffer f) { return (float) f.field_147621_c / f.field_147622_a; }

    static float sv(Framebuffer f) { return (float) f.field_147618_d / f.field_147620_b; }

    /**
     * The direction vector has one non-zero component: one texel of src along u for horizontal
     * passes, or along v for vertical ones.
     */
    static void pass(Framebuffer src, Framebuffer dst, boolean horizontal, float sigma, float sat) {
        pass(src.field_147617_g, su(src), sv(src), dst,
                horizontal ? 1.0F / src.field_147622_a : 0.0F,
                horizontal ? 0.0F : 1.0F / src.field_147620_b, sigma, sat);
    }

    /**
     * The quad corners at -1..1 fill the target only under the matrices set up in begin, so this
     * must run between begin and end.
     */
    static void pass(int srcTex, float uMax, float vMax, Framebuffer dst,
                     float dx, float dy, float sigma, float sat) {
        dst.func_147610_a(true);
        GL20.glUseProgram(program);
        GL20.glUniform1i(uTex, 0);
        GL20.glUniform2f(uDir, dx, dy);
        GL20.glUniform1f(uSigma, sigma);
        GL20.glUniform1f(uSat, sat);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(srcTex);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(-1, -1);
        GL11.glTexCoord2f(uMax, 0); GL11.glVertex2f(1, -1);
        GL11.glTexCoord2f(uMax, vMax); GL11.glVertex2f(1, 1);
        GL11.glTexCoord2f(0, vMax); GL11.glVertex2f(-1, 1);
        GL11.glEnd();
    }

    static void begin() {
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179084_k();
        GlStateManager.func_179118_c();
        GlStateManager.func_179097_i();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    static void end() {
        GL20.glUseProgram(0);
        Minecraft.func_71410_x().func_147110_a().func_147610_a(true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179121_F();
        GlStateManager.func_179147_l();
        GlStateManager.func_179141_d();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        Gfx.reapplyClip();
    }

    static void capture(float px) {
        // frame counts every call, even when ok() is false, so the throttle below counts calls
        // rather than successful captures.
        frame++;
        if (!ok()) return;
        // Captures at most every second call. For example, a capture at frame 5 skips frame 6 and
        // runs again at 7. On skipped frames, r10, r18 and brightness keep their previous
        // contents.
        if (captured >= 0 && frame - captured < 2) return;
        captured = frame;
        Minecraft mc = Minecraft.func_71410_x();
        int w = mc.field_71443_c / 2;
        int h = mc.field_71440_d / 2;
        try {
            begin();
            cap = fb(cap, w, h);
            ping = fb(ping, w, h);
            r10 = fb(r10, w, h);
            r18 = fb(r18, w, h);
            // Sigmas are measured in texels of the half-size buffers. For example, px=2 gives 10
            // and 15.
            float s10 = 10.0F * px / 2.0F;
            float s15 = 15.0F * px / 2.0F;
            Framebuffer main = mc.func_147110_a();
            // Sigma 0 and sat 1 make this an unblurred copy of the main framebuffer into cap.
            pass(main.field_147617_g, su(main), sv(main), cap, 0, 0, 0, 1.0F);
            pass(cap, ping, true, s10, 1.0F);
            // The vertical half of the first blur writes r10 and also raises saturation by 20%.
            pass(ping, r10, false, s10, 1.2F);
            // r18 blurs r10 again. Stacked Gaussians combine to √(10² + 15²) ≈ 18 texels at px=2.
            pass(r10, ping, true, s15, 1.0F);
            pass(ping, r18, false, s15, 1.0F);
            // At most once per 20 frames, the average Rec. 601 luma of the central 8×8 block of
            // r18 is stored as 0..1.
            if (measured < 0 || frame - measured >= 20) {
                measured = frame;
                r18.func_147610_a(false);
                // clear() rewinds PIX so glReadPixels fills it from index 0 with 64 RGBA pixels of
                // 4 bytes each.
                PIX.clear();
                GL11.glReadPixels(w / 2 - 4, h / 2 - 4, 8, 8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, PIX);
                long sum = 0;
                for (int i = 0; i < 64; i++) {
                    // The & 0xff masks turn signed bytes into 0 to 255.
                    int r = PIX.get(i * 4) & 0xff, g = PIX.get(i * 4 + 1) & 0xff, b = PIX.get(i * 4 + 2) & 0xff;
                    sum += (r * 299 + g * 587 + b * 114) / 1000;
                }
                // For example, if every pixel has luma 128, the sum is 8192, and 8192 / 64 / 255 ≈
                // 0.502.
                brightness = sum / 64.0F / 255.0F;
            }
            end();
        } catch (Throwable t) {
            fail("Weichzeichner", t);
            // GL-Zustand auf einen sauberen Stand zurück, damit das Menü trotzdem rendert
            try { end(); } catch (Throwable ignored) { }
        }
    }

    /**
     * PIX is allocated once and reused by every measurement.
     */
    private static final ByteBuffer PIX =
            BufferUtils.createByteBuffer(8 * 8 * 4);
}
