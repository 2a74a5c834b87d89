/*
 * After a configurable idle time in a training world, swaps the camera to a fake player entity
 * orbiting the local player and adds letterbox bars. Any input, damage or disallowed state puts
 * the previous view back. Each render tick's START phase positions the camera and saves the view
 * entity, perspective and HUD flag. RenderPlayerEvent cancels the normal self-render so world()
 * can draw the player manually. END draws the bars and restores. The rendered flag links these
 * steps, and restore() undoes them once per frame and on every tick or input.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

/** Player-owned drift in safe training contexts; never inside live input or photography. */
public final class AfkCamera extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting DELAY = new SliderSetting("delay", "Pause bis zur Kamera", 10, 300, 10, 30);
    /**
     * Time of the last detected input. The idle delay is measured from here.
     */
    private long activity = System.currentTimeMillis();
    private EntityOtherPlayerMP camera;
    private Entity previous; private Field viewField;
    private int perspective; private boolean hud, drawing, rendered;
    /**
     * MIN_VALUE marks "no sample yet", so the first poll cannot count as movement.
     */
    private int mouseX = Integer.MIN_VALUE, mouseY;

    public AfkCamera() { super("afkcamera", "AFK-Kamera",
        "Ruhige Kamerafahrten während einer Pause auf deiner Trainingsinsel", Category.OPTIK); }

    @Override public void init() {
        bindEnabled(ON::get, ON::set); add(DELAY.suffix("s"));
        add(new InfoSetting("scope", "Trainingsinsel", () -> Collections.singletonList(Lang.tr(
                "Eingabe oder Schaden beendet die Kamerafahrt sofort.",
                "Input or damage ends the camera shot immediately."))).boxed());
        SafeEvents.register(this);
    }

    public static boolean allowed() {
        // Allowed only in the training contexts, and never during photo mode, panorama capture or
        // on the named server.
        return (TrainingWorld.active() || TrainingShare.active()) && !ServerGuard.isHypixel()
                && !PhotoMode.active() && !Panorama.capturing();
    }

    private void view(Entity entity) {
        // The view-entity field is looked up lazily on first use and cached.
        if (viewField == null) viewField = ReflectionHelper.findField(Minecraft.class,
                "renderViewEntity", "field_175622_Z");
        try { viewField.set(Minecraft.func_71410_x(), entity); }
        catch (IllegalAccessException error) { throw new IllegalStateException(error); }
    }

    @SubscribeEvent public void key(InputEvent.KeyInputEvent event) {
        // Any key or mouse input resets the timer and ends the shot at once.
        activity = System.currentTimeMillis(); restore(); }
    @SubscribeEvent public void mouse(InputEvent.MouseInputEvent event) {
        activity = System.currentTimeMillis(); restore(); }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        // Only the START phase runs. Restoring first undoes any view left by the previous frame.
        if (event.phase != TickEvent.Phase.START) return; restore();
        Minecraft mc = Minecraft.func_71410_x();
        if (Mouse.isCreated()) {
            int x = Mouse.getX(), y = Mouse.getY();
            // Cursor movement counts as activity even without input events.
            if (mouseX != Integer.MIN_VALUE && (x != mouseX || y != mouseY))
                activity = System.currentTimeMillis();
            mouseX = x; mouseY = y;
        }
        // Screens open, lost focus, hurt or dead player, reduced motion or a disallowed context
        // all reset the timer and drop the camera entity.
        if (!ON.on() || !allowed() || mc.field_71439_g == null || mc.field_71462_r != null
                || !mc.field_71415_G || mc.field_71439_g.field_70737_aN > 0
                || mc.field_71439_g.field_70128_L || Accessibility.REDUCE_MOTION.on())
            { activity = System.currentTimeMillis(); camera = null; }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public void frame(TickEvent.RenderTickEvent event) {
        // END phase: if the camera was used this frame, it draws the bars, then always restores.
        if (event.phase == TickEvent.Phase.END) {
            if (rendered) {
                Minecraft mc = Minecraft.func_71410_x();
                ScaledResolution r = new ScaledResolution(mc);
                mc.field_71460_t.func_78478_c();
                // Bars are one twelfth of the scaled height, at least 8 pixels: a height of 240
                // gives 20.
                int bar = Math.max(8, r.func_78328_b() / 12);
                Render.rect(0, 0, r.func_78326_a(), bar, Theme.bg());
                Render.rect(0, r.func_78328_b() - bar, r.func_78326_a(), bar, Theme.bg());
            }
            restore(); return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing happens unless every condition holds, including the player still being the view
        // entity, so the camera never stacks on another view.
        if (!ON.on() || mc.field_71439_g == null || mc.field_71462_r != null || !mc.field_71415_G
                || !allowed() || Accessibility.REDUCE_MOTION.on()
                || mc.field_71439_g.field_70737_aN > 0 || mc.func_175606_aa() != mc.field_71439_g
                || System.currentTimeMillis() - activity < DELAY.value() * 1000) return;
        // The camera entity is rebuilt when the world changes so it never points at an old world.
        if (camera == null || camera.field_70170_p != mc.field_71441_e)
            camera = new EntityOtherPlayerMP(mc.field_71441_e,
                    new GameProfile(UUID.randomUUID(), "AscendCamera"));
        // The camera orbits at radius 5.5 and 0.075 rad/s, rising and falling around 1.3 blocks
        // above the centre. After 20 s the angle is 1.5 rad.
        double seconds = (System.currentTimeMillis() - activity) / 1000D, angle = seconds * .075;
        Vec3 center = new Vec3(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e() * .65,
                mc.field_71439_g.field_70161_v);
        Vec3 end = center.func_72441_c(Math.cos(angle)*5.5, 1.3+Math.sin(seconds*.055),
                Math.sin(angle)*5.5);
        // If blocks are in the way, the camera is pulled to 0.5 short of the hit, but at least 0.1
        // out.
        MovingObjectPosition hit = mc.field_71441_e.func_147447_a(center, end, false, true, false);
        if (hit != null) {
            Vec3 delta = hit.field_72307_f.func_178788_d(center);
            double length = Math.max(.1, delta.func_72433_c() - .5);
            Vec3 direction = delta.func_72432_b();
            end = center.func_72441_c(direction.field_72450_a * length,
                    direction.field_72448_b * length, direction.field_72449_c * length);
        }
        // Shots closer than 1.4 blocks are skipped for this frame.
        if (end.func_72438_d(center) < 1.4) return;
        double dx = center.field_72450_a - end.field_72450_a;
        double dy = center.field_72448_b - end.field_72448_b;
        double dz = center.field_72449_c - end.field_72449_c;
        camera.func_70107_b(end.field_72450_a, end.field_72448_b - camera.func_70047_e(), end.field_72449_c);
        // Previous and last-tick positions match the current one, so interpolation places the
        // camera exactly without smearing.
        camera.field_70169_q = camera.field_70142_S = camera.field_70165_t;
        camera.field_70167_r = camera.field_70137_T = camera.field_70163_u;
        camera.field_70166_s = camera.field_70136_U = camera.field_70161_v;
        // Yaw and pitch point from the camera back at the orbit centre.
        camera.field_70177_z = camera.field_70126_B = (float) (Math.atan2(dz, dx) * 180 / Math.PI - 90);
        camera.field_70125_A = camera.field_70127_C = (float) (-Math.atan2(dy, Math.sqrt(dx*dx + dz*dz)) * 180 / Math.PI);
        // The current view entity, perspective and HUD flag are saved before being overridden.
        // restore() puts them back.
        previous = mc.func_175606_aa(); perspective = mc.field_71474_y.field_74320_O;
        hud = mc.field_71474_y.field_74319_N; view(camera); mc.field_71474_y.field_74320_O = 0;
        mc.field_71474_y.field_74319_N = true; rendered = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void player(RenderPlayerEvent.Pre event) {
        // While the camera renders, the normal self-render is cancelled. The drawing flag lets
        // world() draw the player anyway.
        if (rendered && event.entityPlayer == Minecraft.func_71410_x().field_71439_g && !drawing)
            event.setCanceled(true);
    }

    @SubscribeEvent public void world(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!rendered || mc.field_71439_g == null) return;
        RenderManager manager = mc.func_175598_ae(); Entity old = manager.field_78734_h;
        // Draws the player with the render manager's view entity set to the player and shadows
        // off. The finally block restores both and the lighting even on error.
        boolean shadow = manager.func_178627_a(); drawing = true; manager.field_78734_h = mc.field_71439_g;
        manager.func_178633_a(false);
        try { mc.field_71460_t.func_180436_i(); RenderHelper.func_74519_b();
            manager.func_147937_a(mc.field_71439_g, event.partialTicks);
        } finally { manager.field_78734_h = old; manager.func_178633_a(shadow); drawing = false;
            RenderHelper.func_74518_a(); mc.field_71460_t.func_175072_h(); }
    }

    private void restore() {
        if (!rendered) return; Minecraft mc = Minecraft.func_71410_x();
        // Each setting is restored only if it still holds the camera's value, so changes made
        // meanwhile are kept. A view entity other than the player falls back to the player.
        if (mc.func_175606_aa() == camera) view(previous == mc.field_71439_g ? previous : mc.field_71439_g);
        if (mc.field_71474_y.field_74320_O == 0) mc.field_71474_y.field_74320_O = perspective;
        if (mc.field_71474_y.field_74319_N) mc.field_71474_y.field_74319_N = hud;
        rendered = false;
    }

    /**
     * Disabling also resets the idle timer and drops the camera entity.
     */
    @Override protected void onDisable() { restore(); activity = System.currentTimeMillis(); camera = null; }
}
