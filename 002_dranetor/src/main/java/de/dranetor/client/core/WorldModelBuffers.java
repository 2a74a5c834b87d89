/*
 * Replaces display-list calls of plain model parts with cached buffered geometry while tile
 * entities are being rendered. renderTile raises a depth counter around the dispatcher call for
 * tiles that occlusion knows about. draw, called in place of a display-list call, uses buffers
 * only while that counter is non-zero and every feature and reflection check passes; otherwise it
 * calls the list. Geometry is rebuilt from the model's boxes by reflection and cached per model
 * instance. beginFrame resets the counter each frame and drops the cache when the world changes or
 * the feature is off.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.PositionTextureVertex;
import net.minecraft.client.model.TexturedQuad;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Legt die Geometrie von Tile-Entity-Modellen in GeometryBuffer ab, statt ihre Displaylisten aufzurufen.
 * Nur innerhalb von renderTile für bekannte Tiles aktiv; sonst wird die Displayliste wie gewohnt gerufen.
 */
public final class WorldModelBuffers {

    /**
     * Keyed by identity rather than equals, so distinct model parts with equal contents get
     * separate buffers.
     */
    private static final Map<ModelRenderer, Entry> CACHE = new IdentityHashMap<>();
    private static Field quads;
    private static Field invert;
    /**
     * Once set, every later draw falls back to display lists; nothing here resets it.
     */
    private static boolean reflectionFailed;
    private static int tileDepth;
    private static Object world;
    /**
     * Counters of buffer builds and buffered draws.
     */
    public static long uploads;
    public static long draws;

    /**
     * Rendert ein Tile; unsichtbare Tiles ohne Zerstörungsstufe werden übersprungen.
     */
    public static void renderTile(TileEntityRendererDispatcher dispatcher, TileEntity entity,
            float partialTicks, int destroyStage) {
        // Invisible tiles are skipped only when there is no destroy stage, so crack overlays are
        // still rendered.
        if (destroyStage < 0 && !SceneOcclusion.visible(entity)) return;
        int depth = tileDepth;
        // Nur bekannte Tiles ohne Zerstörungsstufe laufen über die Puffer.
        if (destroyStage < 0 && SceneOcclusion.knownTile(entity)) tileDepth++;
        try {
            dispatcher.func_180546_a(entity, partialTicks, destroyStage);
        } finally {
            // Restoring the saved depth in finally ensures an exception from the renderer cannot
            // leave the buffer path switched on.
            tileDepth = depth;
        }
    }

    public static void draw(int listId, ModelRenderer model, float scale) {
        // The exact-class check excludes ModelRenderer subclasses, whose drawing may differ from
        // their boxes.
        if (tileDepth == 0 || !PerformanceModules.blockModelBuffers() || !RenderCompatibility.fastPath()
                || model.getClass() != ModelRenderer.class || !GeometryBuffer.supported() || reflectionFailed) {
            GlStateManager.func_179148_o(listId);
            return;
        }
        Entry entry = CACHE.get(model);
        // A cached entry is reused only when the list id, the scale and the exact box instances
        // all match; otherwise its buffer is freed before rebuilding.
        if (entry == null || !entry.matches(listId, scale, model)) {
            if (entry != null) {
                entry.buffer.delete();
                CACHE.remove(model);
            }
            WorldRenderer source;
            try {
                source = geometry(model, scale);
            } catch (ReflectiveOperationException | net.minecraftforge.fml.relauncher.ReflectionHelper
                    .UnableToFindFieldException failure) {
                reflectionFailed = true;
                GlStateManager.func_179148_o(listId);
                return;
            }
            // Null means the model's shapes are not accepted. Nothing is cached in that case, so
            // the same check runs again on the next draw.
            if (source == null) {
                GlStateManager.func_179148_o(listId);
                return;
            }
            // Reaching 128 entries clears the whole cache and frees every buffer, not just one
            // entry.
            if (CACHE.size() >= 128) clear();
            entry = new Entry(listId, scale, model, new GeometryBuffer(source));
            CACHE.put(model, entry);
            uploads++;
        }
        entry.buffer.draw();
        draws++;
    }

    static WorldRenderer geometry(ModelRenderer model, float scale) throws ReflectiveOperationException {
        // Both fields are looked up together on first use; a failed lookup propagates to draw,
        // which then disables the path.
        if (quads == null) {
            quads = net.minecraftforge.fml.relauncher.ReflectionHelper.findField(
                    ModelBox.class, "quadList", "field_78254_i");
            invert = net.minecraftforge.fml.relauncher.ReflectionHelper.findField(
                    TexturedQuad.class, "invertNormal", "field_78238_c");
        }
        // Empty models, models with more than 256 boxes and models containing any ModelBox
        // subclass are refused.
        if (model.field_78804_l.isEmpty() || model.field_78804_l.size() > 256) return null;
        for (ModelBox box : model.field_78804_l) {
            if (box.getClass() != ModelBox.class) return null;
        }
        // The capacity grows with the box count, e.g. 10 boxes give 1440, with 256 as the minimum.
        WorldRenderer builder = new WorldRenderer(Math.max(256, model.field_78804_l.size() * 24 * 6));
        builder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181703_c);
        for (ModelBox box : model.field_78804_l) {
            TexturedQuad[] box_quads = ((TexturedQuad[])quads.get(box) );
            for (TexturedQuad quad : box_quads) {
                // One unusable quad rejects the whole model, so a model is never drawn partly from
                // a buffer.
                if (quad == null || quad.getClass() != TexturedQuad.class || quad.field_78239_a.length != 4) return null;
                // The normal is the normalized cross product of the two edges that meet at the
                // second vertex, computed from the unscaled positions.
                Vec3 normalA = quad.field_78239_a[1].field_78243_a.func_72444_a(quad.field_78239_a[0].field_78243_a);
                Vec3 normalB = quad.field_78239_a[1].field_78243_a.func_72444_a(quad.field_78239_a[2].field_78243_a);
                Vec3 normal = normalB.func_72431_c(normalA).func_72432_b();
                float nx = (float)normal.field_72450_a;
                float ny = (float)normal.field_72448_b;
                float nz = (float)normal.field_72449_c;
                // Quads flagged as inverted get their normal negated.
                if (invert.getBoolean(quad)) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                for (PositionTextureVertex vertex : quad.field_78239_a) {
                    // Positions are multiplied by scale here, so a buffer is valid only for that
                    // scale, which is why matches compares it.
                    builder.func_181662_b(vertex.field_78243_a.field_72450_a * scale,
                            vertex.field_78243_a.field_72448_b * scale,
                            vertex.field_78243_a.field_72449_c * scale)
                            .func_181673_a(vertex.field_78241_b, vertex.field_78242_c)
                            .func_181663_c(nx, ny, nz).func_181675_d();
                }
            }
        }
        builder.func_178977_d();
        return builder;
    }

    public static void clear() {
        for (Entry entry : CACHE.values()) entry.buffer.delete();
        CACHE.clear();
    }

    /**
     * Each frame starts with the buffer path off, whatever state the previous frame left behind.
     */
    static void beginFrame() {
        tileDepth = 0;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Without a client or a window, nothing is cleared and the stored world is kept.
        if (minecraft == null || !Display.isCreated()) return;
        Object current = minecraft.field_71441_e;
        // Clearing while the feature is off frees buffers that draw would no longer use.
        if (world != current || !PerformanceModules.blockModelBuffers() || !RenderCompatibility.fastPath()) clear();
        world = current;
    }

    private static final class Entry {

        final int list;
        final float scale;
        /**
         * Snapshot of the box instances at build time, compared by identity to detect a changed
         * box list.
         */
        final ModelBox[] boxes;
        final GeometryBuffer buffer;

        Entry(int list, float scale, ModelRenderer model, GeometryBuffer buffer) {
            this.list = list;
            this.scale = scale;
            this.buffer = buffer;
            this.boxes = model.field_78804_l.toArray(new ModelBox[0]);
        }

        boolean matches(int listId, float renderScale, ModelRenderer model) {
            if (list != listId || scale != renderScale || boxes.length != model.field_78804_l.size()) return false;
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] != model.field_78804_l.get(i)) return false;
            }
            return true;
        }
    }
}
