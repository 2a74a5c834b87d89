/*
 * Skips drawing of selected dropped items, armor stands, chests, ender chests and skulls when an
 * earlier GPU samples-passed query found their padded box fully behind existing depth. begin runs
 * at the start of the entity pass. It checks that GL and game state allow queries, records camera,
 * matrices, viewport and framebuffer, and bumps a shared generation counter on any change. It then
 * polls or reissues up to 64 queries in round-robin order. visible is asked once per object: a new
 * object is registered and drawn, and a known one is skipped only when its finished result says
 * hidden and its generation and box still match. invalidate, end and beginFrame make results
 * stale, clear the active flag or drop all queries.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.RenderEntityItem;
import net.minecraft.client.renderer.tileentity.TileEntityChestRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityEnderChestRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySkullRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityEnderChest;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.AxisAlignedBB;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * GPU occlusion for plain dropped items, armor stands, chests, ender chests and skulls.
 *
 * <p>Each tracked object gets a samples-passed occlusion query against an expanded
 * bounding box.  At most 64 queries are checked or issued per frame; results are
 * only read once available, and a hidden result is only trusted while the camera,
 * matrices, viewport and world revision are unchanged.  Anything else is drawn.</p>
 */
public final class SceneOcclusion {
    /**
     * Per-object query state: one GL query name allocated at construction, the box last computed
     * and the box last submitted, plus the inputs that decide when the box must be rebuilt.
     */
    private static final class Entry {
        final Object object;

        final int query;

        AxisAlignedBB bounds;

        /**
         * Box drawn for the most recent query; reusable compares it by value with the current box.
         */
        AxisAlignedBB tested;

        /**
         * The entity's box instance when bounds was built; a different instance forces a rebuild.
         */
        AxisAlignedBB sourceBox;

        Object position;

        double lastX;

        double lastY;

        double lastZ;

        /**
         * Value of the global generation when tested was submitted.
         */
        long generation;

        /**
         * True from glBeginQuery until the result is read; visibleObject never trusts hidden while
         * this is set.
         */
        boolean pending;

        boolean hidden;

        Entry(Object object) {
            this.object = object;
            // Allocates a GL query name, so an Entry can only be built with a current GL context;
            // begin and beginFrame delete the name.
            this.query = GL15.glGenQueries();
        }
    }

    /**
     * MAX caps tracked objects and therefore live query names; TESTS caps how many entries one
     * begin call polls or reissues.
     */
    private static final int MAX = 512, TESTS = 64;

    /**
     * Keyed by reference identity, so each object instance has its own entry whatever its equals
     * does.
     */
    private static final IdentityHashMap<Object, Entry> ENTRIES = new IdentityHashMap<>();

    /**
     * Same entries as ENTRIES in round-robin order; begin moves each visited head to the tail, so
     * successive calls cover different entries when more than TESTS are tracked.
     */
    private static final ArrayDeque<Entry> ORDER = new ArrayDeque<>();

    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);

    /**
     * Viewport from the previous begin, compared element by element.
     */
    private static final int[] LAST_VIEWPORT = new int[4];

    private static final float[] MODEL = new float[16], PROJECTION = new float[16];

    private static Object world;

    private static Object camera;

    /**
     * invalidate bumps revision and begin copies it into sampledRevision; every query is stamped
     * with generation, so one bump makes all stored hidden results stale at once.
     */
    private static long tick, revision, sampledRevision, generation;

    private static double eyeX, eyeY, eyeZ;

    private static boolean active;

    private static int width, height, framebuffer;

    /**
     * Queries submitted, draws skipped, and polls that found a result not yet available.
     */
    public static long issued, skipped, unavailable;

    /**
     * A hidden result is reused only if generation has not moved since the query was issued and
     * all six coordinates equal the tested box exactly; a null box on either side gives false, and
     * any shift of the padded box forces a new query.
     */
    static boolean reusable(long testedGeneration, long currentGeneration, AxisAlignedBB tested,
            AxisAlignedBB current) {
        return testedGeneration == currentGeneration && tested != null && current != null
                && tested.field_72340_a == current.field_72340_a && tested.field_72338_b == current.field_72338_b
                && tested.field_72339_c == current.field_72339_c && tested.field_72336_d == current.field_72336_d
                && tested.field_72337_e == current.field_72337_e && tested.field_72334_f == current.field_72334_f;
    }

    /** Called when a block range is marked for a render update. */
    public static void invalidate() {
        // The generation bump makes stored results stale at once, even mid-frame; the revision
        // bump lets the next begin count the frame as changed.
        revision++;
        generation++;
    }

    /**
     * Stops visible from consulting results after the entity pass; the transformer calls it before
     * each return of the hooked method.
     */
    public static void end() {
        active = false;
    }

    /** Samples the camera state for this frame and polls or issues pending occlusion queries. */
    public static void begin(Entity view, float partial) {
        // Cleared first, so any early return leaves visible answering true for every object this
        // frame.
        active = false;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || !Display.isCreated()) return;
        // Every condition must hold: the feature switch, the compatibility and fixed-function
        // checks, render pass 0, the two game setting checks, GL 1.5, scissor and stencil off, and
        // depth test on.
        boolean usable = PerformanceModules.gpuOcclusion() && RenderCompatibility.fastPath()
                && mc.field_71441_e != null && mc.field_71462_r == null && view != null
                && MinecraftForgeClient.getRenderPass() == 0 && !mc.field_71474_y.field_74337_g
                && mc.field_71474_y.field_74320_O == 0 && !GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)
                && !GL11.glIsEnabled(GL11.GL_STENCIL_TEST) && GLContext.getCapabilities().OpenGL15
                && GeometryBuffer.fixedFunction() && GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        if (!usable) return;
        // Eye position interpolated by partial between the view entity's two sets of position
        // fields; values 10 and 12 at partial 0.5 give 11.
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial,
                y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial,
                z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
        // With no entries there is nothing to poll, so only world, camera and eye are stored,
        // which visibleObject needs for its distance checks, and generation is left alone.
        if (ORDER.isEmpty()) {
            world = mc.field_71441_e;
            camera = view;
            eyeX = x;
            eyeY = y;
            eyeZ = z;
            active = true;
            return;
        }
        // A new world tick counts as a change, so a hidden result is trusted only within the tick
        // it was measured in.
        long currentTick = mc.field_71441_e.func_82737_E();
        // The draw framebuffer binding is read only when the helper reports framebuffer support;
        // otherwise 0 is recorded.
        int target = OpenGlHelper.field_148823_f
                ? GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                : 0;
        boolean changed = world != mc.field_71441_e || camera != view || tick != currentTick
                || sampledRevision != revision || eyeX != x || eyeY != y || eyeZ != z
                || width != mc.field_71443_c || height != mc.field_71440_d
                || framebuffer != target;
        // Each call runs even when changed is already true (|= does not short-circuit), so the
        // stored matrices are refreshed every frame.
        changed |= matrix(GL11.GL_MODELVIEW_MATRIX, MODEL);
        changed |= matrix(GL11.GL_PROJECTION_MATRIX, PROJECTION);
        VIEWPORT.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
        for (int i = 0; i < 4; i++) {
            changed |= LAST_VIEWPORT[i] != VIEWPORT.get(i);
            LAST_VIEWPORT[i] = VIEWPORT.get(i);
        }
        // One bump per changed frame makes every earlier tested box fail reusable, forcing a fresh
        // query for each entry begin reaches.
        if (changed) generation++;
        world = mc.field_71441_e;
        camera = view;
        tick = currentTick;
        sampledRevision = revision;
        eyeX = x;
        eyeY = y;
        eyeZ = z;
        width = mc.field_71443_c;
        height = mc.field_71440_d;
        framebuffer = target;
        // Beginning a query while another samples-passed query is active is a GL error, so none
        // are issued and active stays false; the snapshots above are still kept.
        if (GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0)
            return;
        active = true;
        int count = Math.min(ORDER.size(), TESTS);
        // Saves the state changed below; the finally block restores it even if a GL call throws.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_POLYGON_BIT | GL11.GL_CURRENT_BIT);
        try {
            // With color and depth writes off, the proxy boxes only count samples and leave the
            // frame unchanged; with culling, alpha test, lighting and texturing off, every face
            // counts and no fragment is discarded.
            GL11.glColorMask(false, false, false, false);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // LEQUAL lets a face that lies exactly on existing depth still count as visible.
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            for (int i = 0; i < count; i++) {
                Entry e = ORDER.removeFirst();
                ORDER.addLast(e);
                if (e.pending) {
                    // A result not yet available stays pending and is not reissued, so each entry
                    // has at most one query in flight.
                    if (GL15.glGetQueryObjecti(e.query, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                        unavailable++;
                        continue;
                    }
                    // Zero samples passed means every fragment of the box failed the depth test,
                    // so the object counts as hidden.
                    e.hidden = GL15.glGetQueryObjecti(e.query, GL15.GL_QUERY_RESULT) == 0;
                    e.pending = false;
                }
                AxisAlignedBB bounds = bounds(e);
                // A null or degenerate box means the object is dead, in another world or badly
                // sized; the entry just moved to the tail is taken out of both collections and its
                // query name deleted.
                if (!finite(bounds)) {
                    e.hidden = false;
                    ORDER.removeLast();
                    ENTRIES.remove(e.object);
                    GL15.glDeleteQueries(e.query);
                    continue;
                }
                e.bounds = bounds;
                if (reusable(e.generation, generation, e.tested, bounds)) continue;
                // hidden is reset before reissuing, so the old result cannot hide the object while
                // the new query is pending.
                e.hidden = false;
                e.tested = bounds;
                e.generation = generation;
                GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, e.query);
                box(bounds);
                GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
                e.pending = true;
                issued++;
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Reads the current GL matrix of the given type, copies all 16 floats into previous and
     * reports whether any of them differed.
     */
    private static boolean matrix(int type, float[] previous) {
        MATRIX.clear();
        GL11.glGetFloat(type, MATRIX);
        boolean changed = false;
        for (int i = 0; i < 16; i++) {
            float value = MATRIX.get(i);
            changed |= previous[i] != value;
            previous[i] = value;
        }
        return changed;
    }

    /**
     * Returns whether non-player entity rendering should run.  Dynamic players
     * and mobs are always true; stable armor stands and items use their previous
     * query with a conservative expanded cube.
     */
    public static boolean visible(Entity entity) {
        // Only alive entities whose class is exactly EntityArmorStand or EntityItem, not a
        // subclass, and for which func_145818_k_ is false are tested; everything else is drawn.
        if (!active || entity == null || entity.field_70128_L || entity.func_145818_k_()
                || entity.getClass() != EntityArmorStand.class && entity.getClass() != EntityItem.class)
            return true;
        // The renderer must be exactly the stock class for that entity type, so any replacement
        // renderer skips occlusion.
        Object renderer = Minecraft.func_71410_x().func_175598_ae().func_78713_a(entity);
        if (renderer == null
                || renderer.getClass() != (entity instanceof EntityItem
                    ? RenderEntityItem.class
                    : ArmorStandRenderer.class))
            return true;
        // A stand with a non-null func_70694_bm stack, or with a stack in slots 1 to 4 whose item
        // class is not exactly ItemArmor, is always drawn.
        if (entity instanceof EntityArmorStand) {
            EntityArmorStand stand = (EntityArmorStand) entity;
            if (stand.func_70694_bm() != null)
                return true;
            for (int i = 1; i <= 4; i++) {
                ItemStack item = stand.func_71124_b(i);
                if (item != null && item.func_77973_b().getClass() != ItemArmor.class)
                    return true;
            }
        }
        return visibleObject(entity);
    }

    /** Returns whether a plain chest, ender chest or skull should be rendered. */
    public static boolean visible(TileEntity tile) {
        if (active && knownTile(tile))
            return visibleObject(tile);
        return true;
    }

    /**
     * True only for tiles whose class is exactly chest, ender chest or skull and whose renderer
     * from the dispatcher is exactly the matching stock class; null gives false.
     */
    static boolean knownTile(TileEntity tile) {
        if (tile == null)
            return false;
        Class<?> renderer;
        if (tile.getClass() == TileEntityChest.class)
            renderer = TileEntityChestRenderer.class;
        else if (tile.getClass() == TileEntityEnderChest.class)
            renderer = TileEntityEnderChestRenderer.class;
        else if (tile.getClass() == TileEntitySkull.class)
            renderer = TileEntitySkullRenderer.class;
        else
            return false;
        Object actual = TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
        return actual != null && actual.getClass() == renderer;
    }

    /**
     * A first sighting is drawn and registered unless MAX entries already exist or it is an entity
     * whose squared distance to the eye is under 64 (within 8 blocks); such close entities stay
     * unregistered and are drawn every frame.
     */
    private static boolean visibleObject(Object object) {
        Entry entry = ENTRIES.get(object);
        if (entry == null) {
            if (ENTRIES.size() >= MAX)
                return true;
            if (object instanceof Entity && ((Entity) object).func_70092_e(eyeX, eyeY, eyeZ) < 64.)
                return true;
            entry = new Entry(object);
            ENTRIES.put(object, entry);
            ORDER.addLast(entry);
            return true;
        }
        AxisAlignedBB current = bounds(entry);
        // Drawn if the box is gone or degenerate, or if the eye point (eyeY plus the camera
        // entity's func_70047_e value) lies within 1 block of it; camera was stored by begin,
        // which set active.
        if (!finite(current) || near(current, eyeX, eyeY + ((Entity) camera).func_70047_e(), eyeZ))
            return true;
        // Polls here as well, so a query that finished after begin can already hide the object
        // this frame.
        if (entry.pending && GL15.glGetQueryObjecti(entry.query, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            entry.hidden = GL15.glGetQueryObjecti(entry.query, GL15.GL_QUERY_RESULT) == 0;
            entry.pending = false;
        }
        // Hidden only when nothing is pending, the last result counted zero samples, and
        // generation and box still match the tested ones.
        boolean hidden = !entry.pending && entry.hidden
                && reusable(entry.generation, generation, entry.tested, current);
        if (hidden)
            skipped++;
        return !hidden;
    }

    /**
     * Returns the cached padded box, rebuilding it only when its inputs change, or null when the
     * object is dead, removed or in a different world.
     */
    private static AxisAlignedBB bounds(Entry entry) {
        Object object = entry.object;
        Minecraft mc = Minecraft.func_71410_x();
        if (object instanceof Entity) {
            Entity e = (Entity) object;
            if (e.field_70128_L || e.field_70170_p != mc.field_71441_e)
                return null;
            // Rebuild when the entity's box is a different instance or any previous-position field
            // changed; the box is compared by identity, not by value.
            if (entry.sourceBox != e.func_174813_aQ()
                    || entry.lastX != e.field_70142_S || entry.lastY != e.field_70137_T
                    || entry.lastZ != e.field_70136_U) {
                entry.sourceBox = e.func_174813_aQ();
                entry.lastX = e.field_70142_S;
                entry.lastY = e.field_70137_T;
                entry.lastZ = e.field_70136_U;
                // Margin is 8 for items and 1.5 for other entities; the result is then built from
                // the box and a copy offset by the difference between the entity's two position
                // field sets.
                double margin = e instanceof EntityItem ? 8. : 1.5;
                AxisAlignedBB box = entry.sourceBox.func_72314_b(margin, margin, margin);
                entry.bounds = box.func_111270_a(box.func_72317_d(e.field_70142_S - e.field_70165_t,
                        e.field_70137_T - e.field_70163_u, e.field_70136_U - e.field_70161_v));
            }
            return entry.bounds;
        }
        TileEntity t = (TileEntity) object;
        // null is returned when func_145837_r is true, when the tile's world differs, or when the
        // world no longer holds this exact tile at its position; begin then drops the entry.
        if (t.func_145837_r() || t.func_145831_w() != mc.field_71441_e
                || mc.field_71441_e.func_175625_s(t.func_174877_v()) != t)
            return null;
        // Box reaching one block past the tile on each side.
        if (entry.position != t.func_174877_v()) {
            // Position is compared by reference, so a new position object rebuilds the box even
            // with equal coordinates.
            entry.position = t.func_174877_v();
            // For position components 10, 64 and 10 in the order used here, the box spans 9 to 12,
            // 63.9 to 66 and 9 to 12.
            entry.bounds = new AxisAlignedBB(t.func_174877_v().func_177958_n() - 1,
                    t.func_174877_v().func_177956_o() - .1, t.func_174877_v().func_177952_p() - 1,
                    t.func_174877_v().func_177958_n() + 2, t.func_174877_v().func_177956_o() + 2,
                    t.func_174877_v().func_177952_p() + 2);
        }
        return entry.bounds;
    }

    /**
     * False for null, any NaN or infinite coordinate, or any axis whose two bounds are not
     * strictly increasing, so a zero-thickness box fails.
     */
    static boolean finite(AxisAlignedBB b) {
        return b != null && Double.isFinite(b.field_72340_a) && Double.isFinite(b.field_72338_b)
                && Double.isFinite(b.field_72339_c) && Double.isFinite(b.field_72336_d)
                && Double.isFinite(b.field_72337_e) && Double.isFinite(b.field_72334_f)
                && b.field_72340_a < b.field_72336_d && b.field_72338_b < b.field_72337_e
                && b.field_72339_c < b.field_72334_f;
    }

    static boolean inside(AxisAlignedBB b, double x, double y, double z) {
        return x >= b.field_72340_a && x <= b.field_72336_d && y >= b.field_72338_b
                && y <= b.field_72337_e && z >= b.field_72339_c && z <= b.field_72334_f;
    }

    /**
     * Squared distance from the point to the nearest point of the box, with 0 on axes where the
     * point lies between the bounds; 0.6 past two faces gives 0.36 + 0.36 = 0.72, which is within
     * 1.
     */
    static boolean near(AxisAlignedBB b, double x, double y, double z) {
        double dx = Math.max(0, Math.max(b.field_72340_a - x, x - b.field_72336_d));
        double dy = Math.max(0, Math.max(b.field_72338_b - y, y - b.field_72337_e));
        double dz = Math.max(0, Math.max(b.field_72339_c - z, z - b.field_72334_f));
        return dx * dx + dy * dy + dz * dz <= 1.;
    }

    /**
     * Draws the six faces as quads with every corner made relative to the stored eye, so begin
     * must have set eyeX, eyeY and eyeZ for this frame.
     */
    private static void box(AxisAlignedBB b) {
        double x = b.field_72340_a - eyeX, y = b.field_72338_b - eyeY, z = b.field_72339_c - eyeZ,
                X = b.field_72336_d - eyeX, Y = b.field_72337_e - eyeY, Z = b.field_72334_f - eyeZ;
        GL11.glBegin(GL11.GL_QUADS);
        quad(x, y, z, X, y, z, X, Y, z, x, Y, z);
        quad(x, y, Z, x, Y, Z, X, Y, Z, X, y, Z);
        quad(x, y, z, x, Y, z, x, Y, Z, x, y, Z);
        quad(X, y, z, X, y, Z, X, Y, Z, X, Y, z);
        quad(x, y, z, x, y, Z, X, y, Z, X, y, z);
        quad(x, Y, z, X, Y, z, X, Y, Z, x, Y, Z);
        GL11.glEnd();
    }

    private static void quad(double x, double y, double z, double a, double b, double c, double d, double e, double f, double g, double h, double i) {
        GL11.glVertex3d(x, y, z);
        GL11.glVertex3d(a, b, c);
        GL11.glVertex3d(d, e, f);
        GL11.glVertex3d(g, h, i);
    }

    /**
     * Drops every entry, deletes its query and bumps generation when the world changed, the
     * feature or fast path is off, or the other game check fails; otherwise it only clears active.
     */
    static void beginFrame() {
        active = false;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || !Display.isCreated())
            return;
        if (world != mc.field_71441_e || !PerformanceModules.gpuOcclusion()
                || !RenderCompatibility.fastPath() || mc.field_71462_r != null) {
            for (Entry e : ENTRIES.values())
                GL15.glDeleteQueries(e.query);
            ENTRIES.clear();
            ORDER.clear();
            generation++;
            world = mc.field_71441_e;
        }
    }
}
