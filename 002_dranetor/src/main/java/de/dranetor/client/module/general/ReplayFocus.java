/*
 * Holds, in static fields, the photo-mode focus target (either a followed player picked by cycling
 * or a world point picked by a ray hit) and, each frame, the camera's smoothed distance to it plus
 * a depth-texture copy of the rendered world. init registers the single instance once for render
 * events; cyclePlayer, pickPoint and clear change the target, and world does the per-frame work
 * after the world is drawn. Readers should check available() before using texture(), near(), far()
 * or distance(), because available is reset at the start of every frame and set again only after a
 * clean copy.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.PhotoFilter;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

/** Shared camera focus for replay photo mode: a followed player or a picked
 *  world point, plus a depth-buffer copy of the rendered world. */
public final class ReplayFocus
{
    /**
     * The single instance that receives events; the rest of the state is static.
     */
    private static final ReplayFocus INSTANCE = new ReplayFocus();
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);

    /**
     * Guards init so the instance is registered at most once.
     */
    private static boolean registered;
    private static boolean enabled;
    private static boolean available;
    private static UUID player;
    private static Vec3 point;
    private static String name = "";
    /**
     * -1 means no GL texture is allocated yet; world creates one on first use and release deletes
     * it.
     */
    private static int texture = -1;
    /**
     * Size of the current texture storage; a change forces reallocation instead of a sub-image
     * copy.
     */
    private static int width;
    private static int height;
    /**
     * Defaults stay in place until a valid projection matrix is read.
     */
    private static float near = 0.05f;
    private static float far = 512.0f;
    private static float distance = 8f;
    /**
     * Nanotime of the last distance update; 0 means the next frame takes the measured distance
     * directly with no smoothing.
     */
    private static long last;

    private ReplayFocus()
    {
    }

    public static void init()
    {
        if (!registered)
        {
            registered = true;
            SafeEvents.register(INSTANCE);
        }
    }

    public static boolean enabled()
    {
        return enabled;
    }

    public static boolean available()
    {
        return enabled && available;
    }

    public static int texture()
    {
        return texture;
    }

    public static float near()
    {
        return near;
    }

    public static float far()
    {
        return far;
    }

    public static float distance()
    {
        return distance;
    }

    /** The localised label of the current focus target. */
    public static String label()
    {
        // Disabled shows "Off"; a point target has no name of its own, so a generic label is used.
        return !enabled ? Lang.tr("Aus", "Off")
            : player == null ? Lang.tr("Weltpunkt", "World point") : name;
    }

    public static void cyclePlayer()
    {
        Minecraft mc = Minecraft.func_71410_x();
        if (!PhotoMode.active() || mc.field_71441_e == null) return;

        List<EntityPlayer> players = new ArrayList<EntityPlayer>();
        for (EntityPlayer value : mc.field_71441_e.field_73010_i)
            if (value != mc.field_71439_g && !value.field_70128_L) players.add(value);
        // Sorting by name gives a stable cycle order from frame to frame.
        players.sort(Comparator.comparing(EntityPlayer::func_70005_c_));
        // With nobody to follow, focus is switched off entirely.
        if (players.isEmpty()) { clear(); return; }

        int selected = -1;
        for (int i = 0; i < players.size(); i++)
            if (players.get(i).func_110124_au().equals(player)) selected = i;
        // A current target that is not found leaves selected at -1, so (−1+1)%n picks the first
        // player; with 3 players, index 2 wraps to 0.
        EntityPlayer target = players.get((selected + 1) % players.size());
        player = target.func_110124_au();
        point = null;
        name = target.func_70005_c_();
        enabled = true;
        // Resetting last makes the first distance for the new target jump rather than glide from
        // the old one.
        last = 0L;
    }

    public static void pickPoint()
    {
        Minecraft mc = Minecraft.func_71410_x();
        if (!PhotoMode.active() || mc.field_71441_e == null || mc.field_71439_g == null) return;

        MovingObjectPosition hit = mc.field_71439_g.func_174822_a(256.0, 1.0F);
        // Only block hits are accepted; a miss or an entity hit leaves the current focus
        // unchanged.
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return;
        point = hit.field_72307_f;
        player = null;
        name = "";
        enabled = true;
        last = 0L;
    }

    public static void clear()
    {
        enabled = false;
        player = null;
        point = null;
        available = false;
        last = 0L;
    }

    public static void release()
    {
        // Frees the GL texture and zeroes the size, so the next capture allocates new storage.
        if (texture >= 0)
        {
            GlStateManager.func_179150_h(texture);
            texture = -1;
        }
        height = 0;
        width = 0;
        available = false;
    }

    /** Exponential approach towards the target, with the elapsed time clamped to one second. */
    static float smooth(float old, float target, double seconds)
    {
        // Blend factor is 1−e^(−8t) with t clamped to [0,1]; t=0.1 gives about 0.55, so old 10 and
        // target 20 give about 15.5, and a stall longer than 1 s counts as 1 s.
        return (float)(old + (target - old)
            * (1.0 - Math.exp(-Math.max(0.0, Math.min(1.0, seconds)) * 8.0)));
    }

    @SubscribeEvent
    public void world(RenderWorldLastEvent event)
    {
        // Cleared first so that any early return below leaves the texture reported as not usable
        // for this frame.
        available = false;
        if (!PhotoMode.active()) return;
        // The world capture runs whenever photo mode is active, even with focus off.
        PhotoFilter.captureWorld();
        if (!enabled) return;

        Minecraft mc = Minecraft.func_71410_x();
        Entity camera = mc.func_175606_aa();
        if (camera == null) return;

        Vec3 target = point;
        if (player != null)
        {
            EntityPlayer selected = null;
            for (EntityPlayer candidate : mc.field_71441_e.field_73010_i)
                if (candidate != mc.field_71439_g
                    && candidate.func_110124_au().equals(player)) { selected = candidate; break; }
            // A followed player who is no longer in the world skips this frame without clearing
            // the focus.
            if (selected == null) return;
            // Interpolates between the previous and current position fields by partialTicks, and
            // raises y by 0.65 of a third field.
            target = new Vec3(
                selected.field_70142_S + (selected.field_70165_t - selected.field_70142_S) * event.partialTicks,
                selected.field_70137_T + (selected.field_70163_u - selected.field_70137_T) * event.partialTicks
                    + selected.field_70131_O * 0.65,
                selected.field_70136_U + (selected.field_70161_v - selected.field_70136_U) * event.partialTicks);
        }
        if (target == null) return;

        Vec3 eye = camera.func_174824_e(event.partialTicks);
        Vec3 look = camera.func_70676_i(event.partialTicks);
        float targetDistance = (float)target.func_178788_d(eye).func_72430_b(look);
        // Targets at or behind the camera give a value of 0.05 or less and are ignored.
        if (targetDistance <= 0.05f) return;

        long now = System.nanoTime();
        distance = last == 0L ? targetDistance
            : smooth(distance, targetDistance, (now - last) / 1_000_000_000.0);
        last = now;

        // Recover the near/far planes from the projection matrix.
        PROJECTION.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
        float m22 = PROJECTION.get(10);
        float m32 = PROJECTION.get(14);
        // Uses the column-major OpenGL matrix, where index 10 is m22 and 14 is m32; for near 0.05
        // and far 512, m22≈−1.000195 and m32≈−0.10002, which give back 0.05 and about 512.
        near = Math.abs(m32 / (m22 - 1.0f));
        far = Math.abs(m32 / (m22 + 1.0f));
        // Orthographic or degenerate matrices give non-finite or inverted planes and skip the
        // depth copy.
        if (!Float.isFinite(near) || !Float.isFinite(far) || near <= 0.0f || far <= near) return;

        // Copy the depth buffer into the focus texture.
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try
        {
            if (texture < 0) texture = GlStateManager.func_179146_y();
            GlStateManager.func_179144_i(texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // With an unchanged size the existing storage is overwritten; otherwise it is
            // reallocated in a 24-bit depth format.
            if (width == mc.field_71443_c && height == mc.field_71440_d)
                GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            else
            {
                width = mc.field_71443_c;
                height = mc.field_71440_d;
                GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24,
                    0, 0, width, height, 0);
            }
            // Any GL error left pending, from this copy or earlier, marks the texture unusable for
            // this frame.
            available = GL11.glGetError() == GL11.GL_NO_ERROR;
        }
        finally
        {
            GlStateManager.func_179144_i(old);
        }
    }
}
