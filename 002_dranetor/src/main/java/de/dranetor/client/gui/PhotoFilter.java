/*
 * Copies the current screen into a reusable RGBA texture (captureWorld), then draws a full-screen
 * quad through a shader that reads that copy on the base texture unit and a depth source on the
 * next unit (apply). The depth source is the ReplayFocus texture when one is available, otherwise
 * the same copy. The shader program is built lazily on the first apply from an inline vertex
 * shader and a fragment shader resource. Uniform locations are cached per linked program. apply
 * does nothing until a capture matching the current display size exists, so captureWorld must run
 * first after every resize. release deletes the program and texture so both are rebuilt later.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.module.general.ReplayFocus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class PhotoFilter {
    /**
     * Saved at the start of apply and restored last in its finally block, so the pass's state
     * changes are undone even when it throws.
     */
    private static final HudImageCache.State STATE = new HudImageCache.State();
    /**
     * Maps uniform names to locations in the current program; cleared whenever the program
     * changes, because locations belong to one linked program.
     */
    private static final Map<String, Integer> UNIFORMS = new HashMap<>();
    private static int program;
    /**
     * -1 means no texture exists yet; apply treats that as "nothing captured".
     */
    private static int colour = -1;
    /**
     * width and height give the size of the texture's current storage; release sets them to 0 so
     * the next capture allocates again.
     */
    private static int width;
    private static int height;

    private PhotoFilter(){}

    public static void captureWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        // The active unit and the base unit's binding are read first so the finally block can put
        // both back even if a GL call throws.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            if (colour < 0) colour = GlStateManager.func_179146_y();
            GlStateManager.func_179144_i(colour);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // A same-size capture reuses the storage via glCopyTexSubImage2D; any size change
            // reallocates RGBA8 storage. Resizing from 1920x1080 to 1280x720 takes the else branch
            // once, and later 1280x720 frames take the cheaper path.
            if (width == mc.field_71443_c && height == mc.field_71440_d) {
                GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            } else {
                width = mc.field_71443_c;
                height = mc.field_71440_d;
                GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 0, 0, width, height, 0);
            }
        } finally {
            GlStateManager.func_179144_i(previous);
            GlStateManager.func_179138_g(active);
        }
    }

    public static void apply(float pt, int look, int blur, boolean vignette) throws Exception {
        Minecraft mc = Minecraft.func_71410_x();
        // Focus is switched on but has no depth texture yet, so the pass is skipped instead of
        // drawn without depth.
        if (ReplayFocus.enabled() && !ReplayFocus.available()) return;
        // Nothing captured yet, or the display size changed since the capture: the texture would
        // not match the screen, so return silently.
        if (colour < 0 || width != mc.field_71443_c || height != mc.field_71440_d) return;
        if (!OpenGlHelper.field_148824_g || !OpenGlHelper.func_148822_b()) throw new IllegalStateException("Framebuffer/shader unavailable");
        STATE.save();
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // The binding on the second unit is read before anything is bound there, so the finally
        // block can restore it.
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a + 1);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        try {
            // If create throws, program stays 0 and the next apply tries again.
            if (program == 0) create();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179144_i(colour);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a + 1);
            // Without a focus texture, the colour copy also fills the depth sampler so unit 1
            // always holds a valid texture; DepthEnabled 0 tells the shader not to use it.
            GlStateManager.func_179144_i(ReplayFocus.available() ? ReplayFocus.texture() : colour);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GL20.glUseProgram(program);
            GL20.glUniform1i(uniform("DiffuseSampler"), 0);
            GL20.glUniform1i(uniform("DepthSampler"), 1);
            GL20.glUniform2f(uniform("InSize"), width, height);
            value("Look", look);
            value("Blur", blur);
            value("Vignette", vignette ? 1f : 0f);
            value("DepthEnabled", ReplayFocus.available() ? 1f : 0f);
            value("FocusDistance", ReplayFocus.distance());
            value("DepthNear", ReplayFocus.near());
            value("DepthFar", ReplayFocus.far());
            // accent is packed 0xRRGGBB. For example, 0x3366CC gives TintR 0x33/255 = 0.2, TintG
            // 0.4 and TintB 0.8.
            int tint = Theme.accent();
            value("TintR", ((tint >> 16) & 255) / 255f);
            value("TintG", ((tint >> 8) & 255) / 255f);
            value("TintB", (tint & 255) / 255f);
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179118_c();
            GlStateManager.func_179084_k();
            GlStateManager.func_179129_p();
            GlStateManager.func_179135_a(true, true, true, true);
            // The vertex shader copies gl_Vertex straight to gl_Position, so corners at -1..1
            // cover the whole viewport, and 0..1 texture coordinates map the full capture.
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(-1f, -1f);
            GL11.glTexCoord2f(1f, 0f); GL11.glVertex2f(1f, -1f);
            GL11.glTexCoord2f(1f, 1f); GL11.glVertex2f(1f, 1f);
            GL11.glTexCoord2f(0f, 1f); GL11.glVertex2f(-1f, 1f);
            GL11.glEnd();
            // Any GL error pending after the draw aborts with an exception; the finally block
            // still restores the program, bindings and STATE.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("Photo colour/depth pass failed");
        } finally {
            GL20.glUseProgram(previousProgram);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a + 1);
            GlStateManager.func_179144_i(previousDepth);
            STATE.restore();
        }
    }

    private static void create() throws IOException {
        // Zero means "nothing to delete". The finally block deletes both shaders in every path;
        // the program keeps them attached. linked is reset to 0 once handed to program, so a
        // successful link is not deleted.
        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        try {
        vertex = compile(GL20.GL_VERTEX_SHADER, "#version 120\nvarying vec2 texCoord;\nvoid main(){gl_Position=gl_Vertex;texCoord=gl_MultiTexCoord0.xy;}");
        StringBuilder source = new StringBuilder();
        // Lines are re-joined with '\n' because readLine strips it, and preprocessor lines such as
        // #version must stay on their own line.
        try (BufferedReader input = new BufferedReader(new InputStreamReader(Minecraft.func_71410_x().func_110442_L().func_110536_a(new ResourceLocation("shaders/program/ascend_photo.fsh")).func_110527_b(), "UTF-8"))) {
            String line;
            while ((line = input.readLine()) != null) source.append(line).append('\n');
        }
        fragment = compile(GL20.GL_FRAGMENT_SHADER, source.toString());
        linked = GL20.glCreateProgram();
        GL20.glAttachShader(linked, vertex);
        GL20.glAttachShader(linked, fragment);
        GL20.glLinkProgram(linked);
        if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) throw new IOException("Photo program link: " + GL20.glGetProgramInfoLog(linked, 2048));
        program = linked;
        linked = 0;
        // The previous program's locations are invalid for the new one.
        UNIFORMS.clear();
        } finally {
            if (vertex != 0) GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
            if (linked != 0) GL20.glDeleteProgram(linked);
        }
    }

    private static int compile(int type, String source) throws IOException {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // A failed shader is deleted here before throwing, because the caller's variable is never
        // assigned and its finally block cannot see it.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String error = GL20.glGetShaderInfoLog(shader, 2048);
            GL20.glDeleteShader(shader);
            throw new IOException("Photo shader compile: " + error);
        }
        return shader;
    }

    private static int uniform(String name) {
        // A location of -1 (unknown or optimised-out uniform) is cached too, and GL ignores
        // glUniform calls with location -1.
        Integer location = UNIFORMS.get(name);
        if (location == null) {
            location = GL20.glGetUniformLocation(program, name);
            UNIFORMS.put(name, location);
        }
        return location;
    }

    private static void value(String name, float value) {
        GL20.glUniform1f(uniform(name), value);
    }

    /**
     * After this, apply returns early until captureWorld creates a new texture; the next apply
     * then rebuilds the program.
     */
    public static void release() {
        if (program != 0) GL20.glDeleteProgram(program);
        if (colour >= 0) GlStateManager.func_179150_h(colour);
        program = 0;
        colour = -1;
        width = height = 0;
        UNIFORMS.clear();
    }
}
