/*
 * Adds baked lighting to the profile room. A shared background thread computes a light volume
 * once, and the render thread later uploads it as a 3D texture alongside a GLSL 1.20 program that
 * mixes that volume with sun, lamp and hearth terms. Calls run start, then begin and end around
 * each lit draw with metallic toggled as needed, then glows for additive halos, and release when
 * the room closes. prepare runs lazily inside begin and does its work only once the bake has
 * finished, so until then begin returns false and callers draw without the shader.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Matrix4f;

final class ProfileRoomLight {
    /**
     * A single daemon worker runs bakes off the render thread one at a time, and the daemon flag
     * keeps an unfinished bake from holding the JVM open at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Ascend-Profile-Light");
        t.setDaemon(true);
        return t;
    });
    /**
     * All instances share this future, so the volume is baked at most once per process. A bake
     * that threw stays stored here, so each later prepare meets the same exception and marks
     * itself failed.
     */
    private static Future<byte[]> baked;
    private Future<byte[]> pending;
    /**
     * begin writes the three previous* fields and end reads them back. prepare caches the uniform
     * locations.
     */
    private int program, texture, glowTexture, inverseLocation, cameraLocation, metalLocation, previousProgram, previousActive, previousTexture;
    private boolean failed;
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private final Matrix4f view = new Matrix4f(), inverse = new Matrix4f();

    /**
     * The eye-space position is taken back through inverseView, so the fragment shader gets world
     * coordinates even when the modelview carries per-object transforms applied after begin.
     */
    private static final String VERTEX = "#version 120\nuniform mat4 inverseView; varying vec3 world; varying vec2 uv; varying vec4 colour;\n"
            + "void main(){vec4 p=gl_ModelViewMatrix*gl_Vertex;world=(inverseView*p).xyz;uv=gl_MultiTexCoord0.xy;colour=gl_Color;gl_Position=gl_ProjectionMatrix*p;}";
    /**
     * A UV x below -0.5 marks geometry drawn with vertex colour only. The face normal comes from
     * screen-space derivatives of the world position and is flipped toward the camera. The volume
     * spans x -8..8, y 0..6 and z -9..9, so with the 64x24x72 upload each texel covers 0.25 units
     * on every axis. Red holds sun visibility and green ambient occlusion, both forced to 1
     * outside the room box. Each of the nine lamps fades linearly to zero at 5 units.
     */
    private static final String FRAGMENT = "#version 120\n"
            + "uniform sampler2D material;uniform sampler3D lighting;uniform vec3 camera;uniform vec3 lamps[9];uniform vec3 sunDirection;uniform float metallic;\n"
            + "varying vec3 world;varying vec2 uv;varying vec4 colour;\n"
            + "void main(){vec4 texel=uv.x< -0.5?colour:texture2D(material,uv)*colour;if(texel.a<0.1)discard;\n"
            + "vec3 n=cross(dFdx(world),dFdy(world));n*=inversesqrt(max(dot(n,n),0.000000000001));if(dot(n,camera-world)<0.0)n=-n;\n"
            + "vec3 sampleAt=world+n*0.29;vec3 coord=(sampleAt-vec3(-8.0,0.0,-9.0))/vec3(16.0,6.0,18.0);\n"
            + "vec2 field=texture3D(lighting,clamp(coord,0.0,1.0)).rg;bool interior=abs(world.x)<8.2&&abs(world.z)<9.3&&world.y<6.5;\n"
            + "float sun=interior?field.r:1.0;float ao=interior?0.68+0.32*field.g:1.0;\n"
            + "vec3 direction=normalize(sunDirection);float diffuse=clamp(dot(n,direction)/direction.y,0.0,1.5);\n"
            + "vec3 illumination=vec3(1.35,1.24,1.06)*ao+vec3(2.20,1.68,0.98)*sun*diffuse;\n"
            + "float glow=0.0;float shine=0.0;for(int i=0;i<9;i++){float d=length(world-lamps[i]);float attenuation=max(0.0,1.0-d/5.0);\n"
            + "illumination+=vec3(0.65,0.30,0.085)*attenuation*attenuation*ao;glow=max(glow,1.0-smoothstep(0.23,0.38,d));\n"
            + "if(metallic>0.0)shine+=pow(max(0.0,dot(n,normalize((lamps[i]-world)/max(d,0.001)+normalize(camera-world)))),24.0)*attenuation*attenuation;}\n"
            + "float hearth=max(0.0,1.0-length(world-vec3(0.0,0.6,-8.3))/4.5);illumination+=vec3(0.45,0.15,0.025)*hearth*hearth;\n"
            + "vec3 lit=texel.rgb*illumination;lit=mix(lit,texel.rgb*1.25,glow);\n"
            + "if(metallic>0.0){shine+=pow(max(0.0,dot(n,normalize(direction+normalize(camera-world)))),28.0)*sun;lit+=vec3(0.50,0.39,0.22)*shine;}\n"
            + "if(abs(world.x)<1.1&&world.y>0.3&&world.y<1.1&&world.z< -8.1&&texel.r>0.65)lit=texel.rgb*1.15;\n"
            + "lit=pow(max(lit,vec3(0.0)),vec3(0.85));gl_FragColor=vec4(clamp(lit,0.0,1.0),texel.a);}";

    /**
     * The class lock means two instances starting together submit only one bake. Later calls reuse
     * the shared future, including after release.
     */
    void start(ProfileRoomLightField field) {
        synchronized (ProfileRoomLight.class) {
            if (baked == null) baked = WORKER.submit(field::bake);
            this.pending = baked;
        }
    }

    private void prepare() {
        // Returns at once while the bake runs, after a failure, or once built, so it is cheap to
        // call every frame.
        if (this.program != 0 || this.failed || this.pending == null || !this.pending.isDone()) return;
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int previous = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        try {
            // get() cannot block here because isDone was checked. A bake exception arrives wrapped
            // in ExecutionException and reaches the catch below.
            byte[] bytes = this.pending.get();
            this.pending = null;
            this.texture = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, this.texture);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
            ByteBuffer data = BufferUtils.createByteBuffer(bytes.length);
            data.put(bytes).flip();
            // The upload reads 64*24*72 texels at 3 bytes each, that is 331776 bytes, from the
            // baked array.
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL11.GL_RGB8, 64, 24,
                    72, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, data);
            int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX), fragment = 0;
            try {
                fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
                this.program = GL20.glCreateProgram();
                GL20.glAttachShader(this.program, vertex);
                GL20.glAttachShader(this.program, fragment);
                GL20.glLinkProgram(this.program);
                if (GL20.glGetProgrami(this.program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
                    throw new IllegalStateException(GL20.glGetProgramInfoLog(this.program, 4096));
            } finally {
                GL20.glDeleteShader(vertex);
                if (fragment != 0) GL20.glDeleteShader(fragment);
            }
            int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            GL20.glUseProgram(this.program);
            try {
                // material samples unit 0 and lighting samples unit 1, matching begin, which binds
                // the volume to unit 1 and leaves unit 0 active for the caller's textures.
                GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "material"), 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(this.program, "lighting"), 1);
                GL20.glUniform3f(GL20.glGetUniformLocation(this.program, "sunDirection"), -0.52F, 0.22F, -0.89F);
                FloatBuffer lights = BufferUtils.createFloatBuffer(ProfileRoomLightField.LAMPS.length);
                lights.put(ProfileRoomLightField.LAMPS).flip();
                // LAMPS is uploaded as a vec3 array starting at element 0, holding LAMPS.length /
                // 3 entries.
                GL20.glUniform3(GL20.glGetUniformLocation(this.program, "lamps[0]"), lights);
                this.inverseLocation = GL20.glGetUniformLocation(this.program, "inverseView");
                this.cameraLocation = GL20.glGetUniformLocation(this.program, "camera");
                this.metalLocation = GL20.glGetUniformLocation(this.program, "metallic");
            } finally {
                GL20.glUseProgram(previousProgram);
            }
            this.glowTexture = createGlow();
        } catch (Exception error) {
            // failed stops prepare from retrying each frame. Partly built GL objects are deleted,
            // so ready() reports done while active() stays false.
            this.failed = true;
            if (this.program != 0) { GL20.glDeleteProgram(this.program); this.program = 0; }
            if (this.texture != 0) { GL11.glDeleteTextures(this.texture); this.texture = 0; }
            if (this.glowTexture != 0) { GL11.glDeleteTextures(this.glowTexture); this.glowTexture = 0; }
            BwLog.LOG.warn("Profilraum-Beleuchtung konnte nicht vorbereitet werden; Basisdarstellung bleibt aktiv", error);
        } finally {
            // This also runs on success, unbinding the new volume from unit 1 and returning the
            // caller's binding and active unit.
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, previous);
            GL13.glActiveTexture(previousActiveTexture);
        }
    }

    boolean begin() {
        this.prepare();
        if (this.program == 0) return false;
        this.matrix.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, this.matrix);
        this.view.load(this.matrix);
        // Nothing has been changed yet when a singular modelview returns false here, so callers
        // must skip end whenever begin returns false.
        if (Matrix4f.invert(this.view, this.inverse) == null) return false;
        this.previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        this.previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        this.previousTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, this.texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUseProgram(this.program);
        // Metallic is reset at every begin so an earlier pass's setting does not carry over.
        GL20.glUniform1f(this.metalLocation, 0F);
        this.matrix.clear();
        this.inverse.store(this.matrix);
        this.matrix.flip();
        GL20.glUniformMatrix4(this.inverseLocation, false, this.matrix);
        // In LWJGL's Matrix4f, m30..m32 hold the translation column, so for the inverted view they
        // give the eye position in world space. The shader uses it to flip normals and aim
        // highlights.
        GL20.glUniform3f(this.cameraLocation, this.inverse.m30, this.inverse.m31, this.inverse.m32);
        return true;
    }

    /**
     * Only valid after begin returned true, since it writes back the state begin recorded.
     */
    void end() {
        GL20.glUseProgram(this.previousProgram);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, this.previousTexture);
        GL13.glActiveTexture(this.previousActive);
    }

    /**
     * Uniforms go to the current program, so this takes effect only between begin and end.
     */
    void metallic(boolean enabled) { if (this.program != 0) GL20.glUniform1f(this.metalLocation, enabled ? 1F : 0F); }

    /**
     * Uses the inverse stored by the last begin, so it belongs after a successful begin in the
     * same frame. Halos are drawn with the fixed-function pipeline and additive blending, and
     * depth writes are off so overlapping halos do not cut into each other.
     */
    void glows() {
        if (this.program == 0 || this.glowTexture == 0) return;
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL20.glUseProgram(0);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.glowTexture);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glDepthMask(false);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        try {
            Tessellator tessellator = Tessellator.func_178181_a();
            WorldRenderer renderer = tessellator.func_178180_c();
            renderer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            // LAMPS stores x, y, z triples, hence the step of 3. The hearth halo sits within 0.05
            // of the shader's hearth centre at (0, 0.6, -8.3).
            for (int i = 0; i < ProfileRoomLightField.LAMPS.length; i += 3)
                this.halo(renderer, ProfileRoomLightField.LAMPS[i], ProfileRoomLightField.LAMPS[i + 1], ProfileRoomLightField.LAMPS[i + 2], 0.75D);
            this.halo(renderer, 0D, 0.65D, -8.3D, 1.05D);
            tessellator.func_78381_a();
        } finally {
            GL11.glDepthMask(true);
            // Blending goes back to standard alpha blending rather than the previous setting, and
            // depth writes and alpha test are re-enabled before the texture, program and unit are
            // restored.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL20.glUseProgram(program);
            GL13.glActiveTexture(active);
        }
    }

    // Camera-facing quad, nudged slightly towards the viewer along the view axis.
    private void halo(WorldRenderer renderer, double x, double y, double z, double scale) {
        // Column 2 of the inverse view is the camera's backward axis in world space. Columns 0 and
        // 1, used below, are its right and up axes, so corners built from them keep the quad
        // square to the screen.
        x += this.inverse.m20 * 0.24D; y += this.inverse.m21 * 0.24D; z += this.inverse.m22 * 0.24D;
        // Corners run counter-clockwise from bottom-left, and v is flipped so that texture row 0
        // maps to the top.
        double[] ox = {-scale, scale, scale, -scale}, oy = {-scale, -scale, scale, scale}, u = {0, 1, 1, 0}, v = {1, 1, 0, 0};
        for (int i = 0; i < 4; i++)
            renderer.func_181662_b(x + this.inverse.m00 * ox[i] + this.inverse.m10 * oy[i], y + this.inverse.m01 * ox[i]
                    + this.inverse.m11 * oy[i], z + this.inverse.m02 * ox[i] + this.inverse.m12 * oy[i]).func_181673_a(u[i], v[i])
                    .func_181675_d();
    }

    /**
     * Alpha is 80*exp(-5d)*(1-d), where d is the squared distance from the centre in -1..1
     * coordinates. That gives about 80 at the centre, about 80*0.082*0.5 ≈ 3 at d = 0.5, and 0
     * from d = 1 outward, so the corners are transparent. RGB is a fixed warm colour.
     */
    private static int createGlow() {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D), id = GL11.glGenTextures();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            ByteBuffer data = BufferUtils.createByteBuffer(64 * 64 * 4);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                double dx = (x + 0.5D) / 32D - 1D, dy = (y + 0.5D) / 32D - 1D, d = dx * dx + dy * dy;
                data.put((byte) 255).put((byte) 184).put((byte) 91).put((byte) (80D * Math.exp(-d * 5D) * Math.max(0D, 1D - d)));
            }
            data.flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 64, 64, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            return id;
        } catch (RuntimeException error) {
            // The texture is freed before rethrowing, leaving prepare's catch to clean up the
            // rest.
            GL11.glDeleteTextures(id);
            throw error;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /**
     * True once preparation has finished, whether it succeeded or failed.
     */
    boolean ready() { return this.program != 0 || this.failed; }

    boolean active() { return this.program != 0; }

    void release() {
        // Dropping pending and resetting failed means a later start followed by begin rebuilds the
        // GL objects from the already finished shared bake without baking again.
        this.pending = null;
        if (this.program != 0) { GL20.glDeleteProgram(this.program); this.program = 0; }
        if (this.texture != 0) { GL11.glDeleteTextures(this.texture); this.texture = 0; }
        if (this.glowTexture != 0) { GL11.glDeleteTextures(this.glowTexture); this.glowTexture = 0; }
        this.failed = false;
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // On failure the shader is deleted, and its info log, capped at 4096 characters, becomes
        // the exception message that prepare logs.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 4096);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }
}
