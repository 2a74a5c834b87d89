/*
 * Records and draws short glowing trails behind projectiles that are in flight near the player. On
 * each client tick end, it ages out old points and then appends the current position of each
 * qualifying projectile to a path keyed by entity ID, stamping it with an internal tick counter.
 * The world render handler draws each path as a line strip relative to the camera, fading each
 * point by its age. The paths, the counter and the remembered world are shared between both
 * handlers and are reset when the module is off, the world changes or reduced motion is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Projektilspuren: Leuchtlinien hinter gerade fliegenden Pfeilen und Wurfgeschossen, damit man ihre Flugbahn
 * besser lesen kann.
 */
public final class ProjectileTrails extends Module {
    /**
     * Hidden setting that holds the module's on/off state through bindEnabled in init().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting LIFE = new SliderSetting("life", "Spurlänge", 5, 30, 1, 16);
    static final BoolSetting OWN = new BoolSetting("ownOnly", "Nur eigene Projektile", true);

    /** Spuren je Entity-ID. */
    private final Map<Integer, Path> paths = new LinkedHashMap<Integer, Path>();
    /**
     * Last seen world, compared by identity to detect a world change.
     */
    private Object world;
    /**
     * Counts unpaused ticks since the last reset; each point stores the value at which it was
     * recorded.
     */
    private int tick;

    static final class Path {
        /**
         * Each point is {x, y, z, tick}; the entity is kept so a reused entity ID can be told
         * apart.
         */
        final Entity entity; final List<double[]> points = new ArrayList<double[]>();
        Path(Entity e) { entity = e; }
    }

    public ProjectileTrails() { super("projectiletrails", "Projektilspuren",
        "Kurze Leuchtspuren hinter tatsächlich fliegenden Pfeilen und Wurfgeschossen", Category.OPTIK); }

    @Override public void init() { bindEnabled(ON::get, ON::set); add(LIFE.suffix(" Ticks")); add(OWN); SafeEvents.register(this); }
    @Override protected void onDisable() { paths.clear(); world = null; tick = 0; }

    /** Schütze bzw. Werfer des Projektils, sonst null. */
    static Entity shooter(Entity e) {
        if (e instanceof net.minecraft.entity.projectile.EntityArrow) return ((net.minecraft.entity.projectile.EntityArrow) e).field_70250_c;
        if (e instanceof net.minecraft.entity.projectile.EntityThrowable) return ((net.minecraft.entity.projectile.EntityThrowable) e).func_85052_h();
        if (e instanceof net.minecraft.entity.projectile.EntityFireball) return ((net.minecraft.entity.projectile.EntityFireball) e).field_70235_a;
        if (e instanceof net.minecraft.entity.projectile.EntityFishHook) return ((net.minecraft.entity.projectile.EntityFishHook) e).field_146042_b;
        return null;
    }
    static boolean projectile(Entity e) {
        return e instanceof net.minecraft.entity.projectile.EntityArrow || e instanceof net.minecraft.entity.projectile.EntityThrowable
            || e instanceof net.minecraft.entity.projectile.EntityFireball || e instanceof net.minecraft.entity.projectile.EntityFishHook;
    }

    @SubscribeEvent public void tick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // On a world change, everything is cleared and the new world remembered; recording
        // continues the same tick unless the module is off, there is no player or reduced motion
        // is on.
        if (!ON.on() || mc.field_71439_g == null || mc.field_71441_e != world || Accessibility.REDUCE_MOTION.on()) {
            onDisable(); world = mc.field_71441_e; if (!ON.on() || mc.field_71439_g == null || Accessibility.REDUCE_MOTION.on()) return;
        }
        // While paused the counter stops, so trails neither age nor grow.
        if (mc.func_147113_T()) return;
        tick++;
        for (Iterator<Path> it = paths.values().iterator(); it.hasNext();) { Path p = it.next();
            // A point expires once its age exceeds LIFE: with LIFE 16 at tick 100, a point from
            // tick 83 (age 17) is removed.
            for (Iterator<double[]> pt = p.points.iterator(); pt.hasNext();) if (tick - pt.next()[3] > LIFE.value()) pt.remove();
            if (p.points.isEmpty()) it.remove(); }
        for (Object o : mc.field_71441_e.field_72996_f) {
            if (!(o instanceof Entity)) continue;
            Entity e = (Entity) o;
            // Skips dead or invisible projectiles and any farther than 48 blocks, compared as
            // squared distance against 2304.
            if (!projectile(e) || e.field_70128_L || e.func_82150_aj() || e.func_70068_e(mc.field_71439_g) > 48 * 48) continue;
            if (OWN.on() && shooter(e) != mc.field_71439_g) continue;
            // The squared speed limit 0.0001 means under 0.01 blocks per tick.
            if (e.field_70159_w * e.field_70159_w + e.field_70181_x * e.field_70181_x + e.field_70179_y * e.field_70179_y < 0.0001) continue; // liegt → keine Spur
            Path p = paths.get(e.func_145782_y());
            // The same ID now belongs to another entity, so the old path is dropped instead of
            // being joined to the new one.
            if (p != null && p.entity != e) { paths.remove(e.func_145782_y()); p = null; }
            // At most 64 paths are tracked; new projectiles beyond that get no trail until some
            // expire.
            if (p == null) { if (paths.size() >= 64) continue; p = new Path(e); paths.put(e.func_145782_y(), p); }
            // Caps a path at 32 points by dropping the oldest one.
            if (p.points.size() >= 32) p.points.remove(0);
            p.points.add(new double[] {e.field_70165_t, e.field_70163_u, e.field_70161_v, tick});
        }
    }

    @SubscribeEvent public void render(net.minecraftforge.client.event.RenderWorldLastEvent event) {
        if (!ON.on() || paths.isEmpty() || PovCapture.cleanVisuals() || Accessibility.REDUCE_MOTION.on()) return;
        Entity camera = Minecraft.func_71410_x().func_175606_aa();
        if (camera == null) return;
        // Interpolates the camera between its previous and current tick position so that the
        // vertices, drawn relative to it, do not jitter between ticks.
        double cx = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * event.partialTicks;
        double cy = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * event.partialTicks;
        double cz = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * event.partialTicks;
        int color = Theme.accent();
        // Saves all GL attributes so the state changes below are undone in finally, even if
        // drawing throws.
        org.lwjgl.opengl.GL11.glPushAttrib(org.lwjgl.opengl.GL11.GL_ALL_ATTRIB_BITS);
        try {
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_LIGHTING);
            org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
            // The depth test hides trail parts behind blocks, but the depth mask is off, so the
            // translucent lines write no depth.
            org.lwjgl.opengl.GL11.glDepthMask(false);
            org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_BLEND);
            // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which give ordinary alpha
            // blending.
            org.lwjgl.opengl.GL11.glBlendFunc(770, 771);
            org.lwjgl.opengl.GL11.glLineWidth(2f);
            for (Path p : paths.values()) {
                org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_LINE_STRIP); double[] previous = null;
                for (double[] pt : p.points) {
                    // großer Sprung zwischen zwei Punkten: Linie unterbrechen
                    if (previous != null && Math.abs(pt[0] - previous[0]) + Math.abs(pt[1] - previous[1]) + Math.abs(pt[2] - previous[2]) > 16) {
                        // Ending and restarting the strip leaves a gap between the two points
                        // instead of drawing a line between them.
                        org.lwjgl.opengl.GL11.glEnd(); org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_LINE_STRIP);
                    }
                    // Dividing by LIFE+1 keeps the alpha above zero until removal: with LIFE 16,
                    // age 8 gives 1-8/17 ≈ 0.53, and age 16 gives about 0.06.
                    double a = Math.max(0, 1 - (tick - pt[3] + event.partialTicks) / (LIFE.value() + 1));
                    // Takes only the RGB bytes of the theme accent; the alpha comes from the age
                    // fade, capped at 0.9.
                    org.lwjgl.opengl.GL11.glColor4d(((color >> 16) & 255) / 255.0, ((color >> 8) & 255) / 255.0, (color & 255) / 255.0, a * 0.9);
                    org.lwjgl.opengl.GL11.glVertex3d(pt[0] - cx, pt[1] - cy, pt[2] - cz);
                    previous = pt;
                }
                org.lwjgl.opengl.GL11.glEnd();
            }
        } finally { org.lwjgl.opengl.GL11.glPopAttrib(); }
    }
}
