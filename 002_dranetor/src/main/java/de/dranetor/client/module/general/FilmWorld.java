/*
 * Temporarily changes client settings, the world's sky renderer, the camera player's vision effect
 * and post-processing for filming, and puts the saved values back in close. prepare can be called
 * repeatedly. The first time it touches a setting it saves the original, and it reapplies the
 * overrides on every call. When the world or player object changes, it first restores the old one.
 * The light level picks the sky: levels below 3 and level 6 only raise the distance setting, level
 * 5 installs a CleanFilmSky, and other levels try a 3×2 sky strip from the resource pack.
 * gradeRecording and gradeFrame run a lazily built shader group over the main framebuffer until an
 * attempt fails.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

final class FilmWorld implements AutoCloseable {
    private final Minecraft mc;
    private final int light;
    private final float gamma;
    private final int clouds;
    private WorldClient world;
    private IRenderHandler previousSky;
    private IRenderHandler sky;
    private ResourceLocation packSky;
    private boolean resolvedSky;
    private CleanFilmSky cleanSky;
    private ShaderGroup grade;
    private ShaderUniform nativePov;
    private int gradeWidth;
    private int gradeHeight;
    /**
     * Set by any grading exception; from then on canGrade stays false for the rest of this
     * instance.
     */
    private boolean gradeFailed;
    private EntityPlayerSP camera;
    private PotionEffect previousVision;
    private boolean visionChanged;
    private boolean terrainPrepared;
    private int previousDistance;

    FilmWorld(Minecraft mc, int light) {
        this.mc = mc;
        this.light = light;
        // Captured before any prepare call overrides them, so close can restore the values that
        // were set when filming began.
        gamma = mc.field_71474_y.field_74333_Y;
        clouds = mc.field_71474_y.field_74345_l;
    }

    void prepare() {
        if (!terrainPrepared) {
            previousDistance = mc.field_71474_y.field_151451_c;
            terrainPrepared = true;
        }
        // Raises the distance from the saved value, not the current one, so repeated calls do not
        // compound: a saved 8 becomes 12, and a saved 16 stays 16.
        mc.field_71474_y.field_151451_c = Math.max(12, previousDistance);
        // Levels below 3 and level 6 stop here, so they never touch the sky, gamma, clouds or the
        // vision effect.
        if (light < 3 || light == 6) return;
        // Compared by identity: when a different world object appears, the old world gets its
        // renderer back before the new one is taken over.
        if (mc.field_71441_e != world) {
            restoreWorld();
            world = mc.field_71441_e;
            if (world != null) {
                previousSky = world.field_73011_w.getSkyRenderer();
                if (light == 5) {
                    if (cleanSky == null) cleanSky = new CleanFilmSky();
                    sky = cleanSky;
                    world.field_73011_w.setSkyRenderer(sky);
                } else {
                    if (!resolvedSky) {
                        resolvedSky = true;
                        // Level 4 asks for sky2.png; every other level reaching this point asks
                        // for sky1.png.
                        ResourceLocation texture = new ResourceLocation("minecraft:mcpatcher/sky/world0/sky" + (light == 4 ? 2 : 1) + ".png");
                        // A read error leaves packSky null. ImageIO returns null for an unreadable
                        // image, and that is rejected too, as is a strip failing the ratio check:
                        // 768×512 passes because 768×2 and 512×3 are both 1536.
                        try (InputStream in = mc.func_110442_L().func_110536_a(texture).func_110527_b()) {
                            BufferedImage image = ImageIO.read(in);
                            // The sky strip has three tiles horizontally and two vertically.
                            if (image != null && image.getWidth() * 2 == image.getHeight() * 3) packSky = texture;
                        } catch (IOException ignored) {}
                    }
                }
                if (light != 5 && packSky != null) {
                    sky = new PackSky(packSky);
                    world.field_73011_w.setSkyRenderer(sky);
                }
            }
        }
        // A new player object gets the effect only after the previous player's original effect has
        // been put back.
        if (camera != mc.field_71439_g) {
            restoreVision();
            camera = mc.field_71439_g;
        }
        // Forced on every call, so changes made to gamma or clouds during filming are overridden
        // again.
        mc.field_71474_y.field_74333_Y = 10f;
        mc.field_71474_y.field_74345_l = 0;
        if (camera != null) {
            // The original effect is copied once per camera and before any override, so the copy
            // never captures the effect added below.
            if (!visionChanged) {
                PotionEffect old = camera.func_70660_b(Potion.field_76439_r);
                previousVision = old == null ? null : new PotionEffect(old);
                visionChanged = true;
            }
            // Re-adds the effect when it is missing or has under 10,000 ticks left, using a
            // 1,000,000-tick duration, amplifier 0, ambient and no particles.
            if (!camera.func_70644_a(Potion.field_76439_r) || camera.func_70660_b(Potion.field_76439_r).func_76459_b() < 10_000)
                camera.func_70690_d(new PotionEffect(Potion.field_76439_r.field_76415_H, 1_000_000, 0, true, false));
        }
    }

    void restoreTerrain() {
        if (!terrainPrepared) return;
        mc.field_71474_y.field_151451_c = previousDistance;
        terrainPrepared = false;
    }

    private void restoreWorld() {
        // Only puts the old renderer back if ours is still installed, so a renderer set later by
        // other code is kept.
        if (world != null && sky != null && world.field_73011_w.getSkyRenderer() == sky)
            world.field_73011_w.setSkyRenderer(previousSky);
        world = null;
        sky = null;
        previousSky = null;
    }

    private void restoreVision() {
        if (camera != null && visionChanged) {
            camera.func_70618_n(Potion.field_76439_r.field_76415_H);
            if (previousVision != null) camera.func_70690_d(previousVision);
        }
        camera = null;
        previousVision = null;
        visionChanged = false;
    }

    private boolean canGrade(boolean recording) {
        // True when recording or on level 5, provided no earlier attempt failed and both
        // OpenGlHelper capability checks pass.
        return (recording || light == 5) && !gradeFailed && OpenGlHelper.field_148824_g && OpenGlHelper.func_148822_b();
    }

    boolean gradeRecording(byte[] rgb, ByteBuffer pixels, boolean matchesWorldShader) {
        // Without the POV correction or the clean sky there is nothing to grade,
        // so the pixels stay untouched and no upload happens.
        boolean correctPov = !matchesWorldShader;
        if (!canGrade(correctPov)) return false;
        Framebuffer target = mc.func_147110_a();
        // The active unit, the 2D binding and the unpack alignment are read first and restored in
        // finally, so the caller's GL state survives the upload.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        try {
            GlStateManager.func_179144_i(target.field_147617_g);
            // RGB rows need not be multiples of 4 bytes: a width of 1366 gives 4098-byte rows.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            pixels.clear();
            // rgb must hold width × height × 3 bytes and fit in pixels, or put throws. clear then
            // flip leaves position 0 and limit rgb.length for the upload.
            pixels.put(rgb).flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, target.field_147621_c,
                target.field_147618_d, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
            GlStateManager.func_179144_i(texture);
            GlStateManager.func_179138_g(active);
        }
        // The result tells the caller whether the shader pass actually ran.
        return gradeFrame(correctPov);
    }

    boolean gradeFrame() {
        // Non-recording grade: it only runs on level 5 and sets NativePov to 0.
        return gradeFrame(false);
    }

    private boolean gradeFrame(boolean recording) {
        if (!canGrade(recording)) return false;
        Framebuffer target = mc.func_147110_a();
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179128_n(GL11.GL_TEXTURE);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        try {
            // Built once. The first pass's NativePov uniform is reached through reflection on the
            // shader list. If the uniform is missing, the call fails, and close later deletes the
            // group.
            if (grade == null) {
                grade = new ShaderGroup(mc.func_110434_K(), mc.func_110442_L(), target,
                    new ResourceLocation("shaders/post/ascend_film.json"));
                @SuppressWarnings("unchecked") List<Shader> passes = (List<Shader>)
                    ReflectionHelper.findField(ShaderGroup.class, "listShaders", "field_148031_d")
                        .get(grade);
                nativePov = passes.get(0).func_148043_c().func_147991_a("NativePov");
                if (nativePov == null) throw new IllegalStateException("Film shader is missing its native POV uniform");
                BwLog.LOG.info("[FilmGrade] clean shader initialized");
            }
            // The stored size starts at 0, so the first successful call resizes the group; later
            // calls resize only when the framebuffer changes size.
            if (target.field_147621_c != gradeWidth || target.field_147618_d != gradeHeight) {
                gradeWidth = target.field_147621_c;
                gradeHeight = target.field_147618_d;
                grade.func_148026_a(gradeWidth, gradeHeight);
            }
            // 1 marks a recorded frame whose POV needs correcting; 0 marks a live frame.
            nativePov.func_148090_a(recording ? 1f : 0f);
            grade.func_148018_a(0f);
            return true;
        } catch (Exception ex) {
            // Any failure disables grading for this instance, so a broken shader is logged once
            // and not retried.
            gradeFailed = true;
            BwLog.LOG.warn("Film shader unavailable", ex);
            return false;
        } finally {
            GlStateManager.func_179128_n(GL11.GL_TEXTURE);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            // Rebinds the main framebuffer and resets texturing, alpha and a white colour whether
            // or not the passes ran.
            target.func_147610_a(true);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        }
    }

    @Override
    public void close() {
        // Settings, sky and vision are restored first, then the shader group and clean sky are
        // freed. Each step clears its own state, so a second close only rewrites gamma and clouds.
        restoreTerrain();
        restoreWorld();
        restoreVision();
        if (grade != null) {
            grade.func_148021_a();
            grade = null;
        }
        if (cleanSky != null) {
            cleanSky.close();
            cleanSky = null;
        }
        if (light >= 3) {
            mc.field_71474_y.field_74333_Y = gamma;
            mc.field_71474_y.field_74345_l = clouds;
        }
    }

    /**
     * Draws six faces of a cube around the camera, each textured with one tile of a 3×2 strip.
     */
    static final class PackSky extends IRenderHandler {
        private final ResourceLocation texture;

        PackSky(ResourceLocation texture) {
            this.texture = texture;
        }

        @Override
        public void render(float partialTicks, WorldClient world, Minecraft mc) {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glPushAttrib(286977);
            GL11.glPushMatrix();
            try {
                mc.func_110434_K().func_110577_a(texture);
                GL11.glDisable(GL11.GL_FOG);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_BLEND);
                GL11.glDisable(GL11.GL_DEPTH_TEST);
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                // With depth testing and depth writes off, the sky never hides anything drawn
                // after it.
                GL11.glDepthMask(false);
                GL11.glColor4f(1f, 1f, 1f, 1f);
                GL11.glScalef(0.16F, 0.16F, 0.16F);
                GL11.glRotatef(90f, 1f, 0f, 0f);
                GL11.glRotatef(-90f, 0f, 0f, 1f);
                for (int side = 0; side < 6; side++) {
                    GL11.glPushMatrix();
                    if (side == 1) GL11.glRotatef(90f, 1f, 0f, 0f);
                    else if (side == 0) GL11.glRotatef(-90f, 1f, 0f, 0f);
                    else if (side == 5) GL11.glRotatef(90f, 0f, 0f, 1f);
                    else if (side == 2) GL11.glRotatef(180f, 0f, 0f, 1f);
                    else if (side == 3) GL11.glRotatef(270f, 0f, 0f, 1f);
                    // The tile column is side % 3 and the row is side / 3: side 4 gives u = 1/3
                    // and v = 1/2, and each tile spans 1/3 × 1/2 of the texture.
                    double u = side % 3 / 3d, v = side / 3 / 2d, du = 1d / 3d, dv = 1d / 2d;
                    GL11.glBegin(GL11.GL_QUADS);
                    GL11.glTexCoord2d(u, v);
                    GL11.glVertex3d(-100, -100, -100);
                    GL11.glTexCoord2d(u + du, v);
                    GL11.glVertex3d(100, -100, -100);
                    GL11.glTexCoord2d(u + du, v + dv);
                    GL11.glVertex3d(100, -100, 100);
                    GL11.glTexCoord2d(u, v + dv);
                    GL11.glVertex3d(-100, -100, 100);
                    GL11.glEnd();
                    GL11.glPopMatrix();
                }
            } finally {
                GL11.glPopMatrix();
                GL11.glPopAttrib();
                GlStateManager.func_179144_i(bound);
                GlStateManager.func_179138_g(active);
            }
        }
    }
}
