/*
 * Renders a rear-facing camera into an offscreen 256×128 framebuffer and shows it as a 192×116 HUD
 * panel, only in a local singleplayer world. A lowest-priority render-tick handler limits captures
 * to the FPS slider and calls capture. That method swaps Minecraft's main framebuffer through
 * reflection, points the view entity at a fake player placed at the viewer's interpolated position
 * turned 180°, renders the world, and restores every swapped value in its finally block. The
 * static rendering flag marks that window so the player-render handler hides the local player. The
 * client-tick handler tears everything down when the module is off, not allowed, or the world
 * changes.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RenderCompatibility;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.SceneOcclusion;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

public final class Rearview extends Module {
    /**
     * Hidden setting that holds the module's on/off state; init binds it through bindEnabled.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Its value sets the capture interval in render: at 8 the next capture is due 1,000,000,000 /
     * 8 = 125,000,000 ns later.
     */
    static final SliderSetting FPS = new SliderSetting("fps", "Kamerabilder pro Sekunde", 2, 15, 1, 8);
    static final SliderSetting FOV = new SliderSetting("fov", "Kamera-Sichtfeld", 40, 100, 5, 70);
    /**
     * Minecraft's main framebuffer field, found under either of the two listed names; capture
     * writes image into it so the world render targets the offscreen buffer.
     */
    private static final Field FRAMEBUFFER = ReflectionHelper.findField(Minecraft.class, new String[]{"framebufferMc", "field_147124_at"});
    /**
     * True only while capture renders the world; it blocks re-entry and lets player() and
     * capturing() detect the camera pass.
     */
    private static boolean rendering;
    /**
     * Its save and restore calls bracket the framebuffer deletion and the capture, so GL state
     * changed there is put back.
     */
    private final HudImageCache.State state = new HudImageCache.State();
    private Framebuffer image;
    private EntityOtherPlayerMP camera;
    /**
     * World that image and camera were built for, compared by identity to detect a world change.
     */
    private Object world;
    /**
     * System.nanoTime deadline; render skips capturing until it passes.
     */
    private long next;
    private boolean ready;
    /**
     * Latched after a render exception and blocks further captures until onDisable or the tick
     * handler resets it.
     */
    private boolean failed;

    public Rearview() { super("rearview", "Rückspiegel", "Eine kleine Rückkamera ausschließlich in deiner eigenen Welt", Category.HUD); }

    public static boolean capturing() { return rendering; }
    /**
     * Requires the singleplayer check, a non-null integrated server, a loaded world and a player.
     */
    static boolean allowed() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() && mc.func_71401_C() != null && mc.field_71441_e != null && mc.field_71439_g != null;
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(FPS);
        add(FOV.suffix("°"));
        add(new InfoSetting("scope", "Lokale Kamera", () -> Collections.singletonList(Lang.tr("Nur eigene Einzelspielerwelten und lokale Trainings. Bei aktiven Shadern bleibt die Rückkamera aus.", "Own singleplayer worlds and local training only. The rear camera stays off while shaders are active."))).boxed());
        addHud(new HudElement("rearview", "Rückspiegel", .45F, .04F, 0, 0) {
            // Stays hidden until a capture has succeeded.
            public boolean shouldRender() { return ON.on() && allowed() && ready && !PovCapture.cleanVisuals(); }
            public int width(boolean preview) { return 192; }
            public int height(boolean preview) { return 116; }
            public void render(float x, float y, boolean preview) {
                Theme.box(x, y, 192, 116, 4, Theme.card());
                Render.text(Lang.tr("Rückspiegel", "Rear view"), x + 6, y + 5, -723205, false);
                if (image == null || !ready) { Render.text(Lang.tr("Eigene Welt", "Own world"), x + 6, y + 52, -4997167, false); return; }
                float ix = x + 4;
                float iy = y + 20;
                float iw = 184;
                float ih = 92;
                GlStateManager.func_179094_E();
                try {
                    GlStateManager.func_179109_b(ix, iy, 0);
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    GlStateManager.func_179144_i(image.field_147617_g);
                    // Both texture axes are flipped: v so the bottom-up framebuffer appears
                    // upright, u so the picture is mirrored like a rear-view mirror. The 256×128
                    // buffer keeps its 2:1 ratio in the 184×92 quad.
                    GL11.glBegin(GL11.GL_QUADS);
                    GL11.glTexCoord2f(1, 1); GL11.glVertex2f(0, 0);
                    GL11.glTexCoord2f(0, 1); GL11.glVertex2f(iw, 0);
                    GL11.glTexCoord2f(0, 0); GL11.glVertex2f(iw, ih);
                    GL11.glTexCoord2f(1, 0); GL11.glVertex2f(0, ih);
                    GL11.glEnd();
                } finally { GlStateManager.func_179121_F(); }
            }
        });
        SafeEvents.register(this);
    }

    /**
     * Resetting next to 0 allows an immediate capture once the module runs again.
     */
    private void clear() {
        if (image != null) {
            state.save();
            try { image.func_147608_a(); }
            finally { state.restore(); }
        }
        image = null; camera = null; world = null; next = 0; ready = false;
    }

    @Override protected void onDisable() { clear(); failed = false; }
    /**
     * Runs at the end of each client tick; it also clears failed whenever the module is off, not
     * allowed or the world changed, so a later capture can be tried again.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) { if (event.phase == TickEvent.Phase.END && (!ON.on() || !allowed() || world != null && world != Minecraft.func_71410_x().field_71441_e)) { if (image != null) clear(); failed = false; } }
    /**
     * Cancels drawing the local player during the camera pass; otherwise the player's own model,
     * at the camera's position, would be drawn in front of it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public void player(RenderPlayerEvent.Pre event) { if (rendering && event.entityPlayer == Minecraft.func_71410_x().field_71439_g) event.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void render(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skips the frame without teardown while a screen is open, the game is paused, or the
        // clean-visuals mode is on.
        if (event.phase != TickEvent.Phase.END || rendering || !ON.on() || !allowed() || mc.field_71462_r != null || mc.func_147113_T() || PovCapture.cleanVisuals()) return;
        // These conditions, including an earlier failure, free the framebuffer instead of just
        // skipping.
        if (failed || !OpenGlHelper.func_148822_b() || !RenderCompatibility.fastPath() || mc.field_71460_t.func_147702_a() || mc.field_71474_y.field_74337_g) { if (image != null) clear(); return; }
        long now = System.nanoTime();
        if (now < next) return;
        next = now + 1000000000L / (long) FPS.value();
        capture(event.renderTickTime);
    }

    void capture(float partial) {
        Minecraft mc = Minecraft.func_71410_x();
        if (rendering || !ON.on() || !allowed()) return;
        // Every value that capture overrides is saved first; the finally block puts each one back.
        Entity previousView = mc.func_175606_aa();
        Framebuffer previousBuffer = mc.func_147110_a();
        int previousWidth = mc.field_71443_c;
        int previousHeight = mc.field_71440_d;
        int previousThird = mc.field_71474_y.field_74320_O;
        float previousFov = mc.field_71474_y.field_74334_X;
        boolean previousGui = mc.field_71474_y.field_74319_N;
        int matrix = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        state.save();
        // Pushes the projection, modelview and texture stacks; finally pops them in reverse order.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION); GlStateManager.func_179094_E();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GlStateManager.func_179094_E();
        GlStateManager.func_179128_n(GL11.GL_TEXTURE); GlStateManager.func_179094_E();
        try {
            // Runs on the first capture and after a world change; the old buffer is deleted before
            // a new one is allocated.
            if (world != mc.field_71441_e || image == null) {
                if (image != null) image.func_147608_a();
                image = new Framebuffer(256, 128, true);
                world = mc.field_71441_e;
                camera = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(new UUID(0, 304), "AscendRearView"));
            }
            // Falls back to the local player when no view entity is set.
            Entity source = previousView == null ? mc.field_71439_g : previousView;
            double x = source.field_70142_S + (source.field_70165_t - source.field_70142_S) * partial;
            double y = source.field_70137_T + (source.field_70163_u - source.field_70137_T) * partial;
            double z = source.field_70136_U + (source.field_70161_v - source.field_70136_U) * partial;
            // Interpolates between the last and current tick, then turns around: prev yaw 10, yaw
            // 20, partial 0.5 gives 15 + 180 = 195.
            float yaw = source.field_70126_B + (source.field_70177_z - source.field_70126_B) * partial + 180F;
            float pitch = source.field_70127_C + (source.field_70125_A - source.field_70127_C) * partial;
            camera.func_70080_a(x, y, z, yaw, pitch);
            // Setting the previous and last-tick positions equal to the current one makes the
            // renderer's own interpolation return exactly this pose for any partial tick.
            camera.field_70169_q = camera.field_70142_S = x;
            camera.field_70167_r = camera.field_70137_T = y;
            camera.field_70166_s = camera.field_70136_U = z;
            camera.field_70126_B = yaw;
            camera.field_70127_C = pitch;
            // Copies the player's sneak state onto the camera.
            camera.func_70095_a(mc.field_71439_g.func_70093_af());
            FRAMEBUFFER.set(mc, image);
            // Display size matches the buffer so the projection gets a 2:1 aspect; first-person
            // view, the FOV slider and a hidden GUI apply only for this render.
            mc.field_71443_c = 256; mc.field_71440_d = 128; mc.field_71474_y.field_74320_O = 0;
            mc.field_71474_y.field_74334_X = (float) FOV.value(); mc.field_71474_y.field_74319_N = true;
            mc.func_175607_a(camera); rendering = true;
            image.func_147614_f(); image.func_147610_a(true);
            // Renders the whole world into image through the swapped framebuffer.
            mc.field_71460_t.func_78471_a(partial, System.nanoTime());
            ready = true;
        } catch (Exception failure) {
            failed = true; ready = false;
            BwLog.LOG.warn("Rear camera disabled after render failure", failure); return;
        } finally {
            rendering = false; mc.func_175607_a(previousView); mc.field_71443_c = previousWidth; mc.field_71440_d = previousHeight;
            mc.field_71474_y.field_74320_O = previousThird; mc.field_71474_y.field_74334_X = previousFov; mc.field_71474_y.field_74319_N = previousGui;
            // The framebuffer must be swapped back, so a reflection failure here is rethrown
            // unchecked.
            try { FRAMEBUFFER.set(mc, previousBuffer); } catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }
            // Resets the active texture unit to the default before popping the texture matrix.
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); GlStateManager.func_179128_n(GL11.GL_TEXTURE); GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION); GlStateManager.func_179121_F();
            // Restores the matrix mode read before the pushes.
            GlStateManager.func_179128_n(matrix); state.restore();
            // Called after the world render ran from the camera's viewpoint.
            SceneOcclusion.invalidate();
        }
    }
}
