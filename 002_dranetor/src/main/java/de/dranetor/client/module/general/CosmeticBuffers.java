/*
 * Keeps one uploaded GeometryBuffer for each mesh batch and colour variant, so repeated draws skip
 * rebuilding vertices. draw() looks up or builds the buffer for a batch, tint and brightness, and
 * write() fills a WorldRenderer with the coloured vertices. beginFrame() drops the whole cache
 * when the world object changes or either switch is off, and clear() deletes every buffer and
 * resets the totals. All state is static and shared by these methods.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.GeometryBuffer;
import de.dranetor.client.core.RenderCompatibility;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.Display;

/**
 * Caches uploaded geometry buffers for cosmetic mesh batches, one per
 * tint/brightness variant, until the world changes or the fast path is disabled.
 */
final class CosmeticBuffers {
    /** Upper limit for the total size of all cached buffers. */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Keyed by batch identity, not equality. Each value is the head of a linked chain of that
     * batch's variants.
     */
    private static final Map<CosmeticMesh.Batch, Entry> CACHE = new IdentityHashMap<CosmeticMesh.Batch, Entry>();
    /**
     * The world reference seen by the previous beginFrame(), compared by identity.
     */
    private static Object world;
    /**
     * Running totals across all chains, checked against the limits in draw() and reset only by
     * clear().
     */
    private static int bytes, buffers;

    /**
     * Counters of buffers built and draws done; clear() leaves them as they are.
     */
    static long uploads, draws;

    private static final class Entry {
        final int tint;
        final boolean bright;
        final GeometryBuffer buffer;
        final Entry next;

        Entry(int tint, boolean bright, GeometryBuffer buffer, Entry next) {
            this.tint = tint;
            this.bright = bright;
            this.buffer = buffer;
            this.next = next;
        }
    }

    static boolean draw(CosmeticMesh.Batch batch, boolean bright, float alpha, int tint, float lum) {
        // The colour is baked into the buffer with alpha 1, so only opaque draws with luminance 1
        // can use the cache. A return of false means nothing was drawn.
        if (!PerformanceModules.cosmeticBuffers() || alpha != 1 || lum != 1
                || !GeometryBuffer.supported()) return false;
        Entry first = CACHE.get(batch);
        Entry e = first;
        int variants = 0;
        // Walks the chain until both tint and bright match. When nothing matches, variants ends up
        // as the chain length.
        while (e != null && (e.tint != tint || e.bright != bright)) { e = e.next; variants++; }
        if (e == null) {
            // Six floats make one vertex, so 600 floats give 100 vertices, which is then
            // multiplied by the format's func_177338_f value.
            int required = batch.vertices.length / 6
                    * DefaultVertexFormats.field_181709_i.func_177338_f();
            // A ninth variant, a 257th buffer or going past MAX_BYTES is refused; nothing is
            // evicted to make room.
            if (variants >= 8 || buffers >= 256 || bytes + required > MAX_BYTES) return false;
            WorldRenderer wr = new WorldRenderer(Math.max(256, required / 4 + 16));
            wr.func_181668_a(4, DefaultVertexFormats.field_181709_i);
            write(wr, batch.vertices, bright, tint);
            wr.func_178977_d();
            // The new entry links to the old head and replaces it in the map, so the newest
            // variant is found first.
            e = new Entry(tint, bright, new GeometryBuffer(wr), first);
            CACHE.put(batch, e);
            bytes += e.buffer.bytes;
            buffers++;
            uploads++;
        }
        e.buffer.draw();
        draws++;
        return true;
    }

    static void write(WorldRenderer w, float[] v, boolean bright, int tint) {
        // A negative tint means white. Otherwise each channel is taken from its byte, e.g.
        // 0x80FF40 gives red 128/255 ≈ 0.50, green 1.0 and blue 64/255 ≈ 0.25.
        float red = tint < 0 ? 1 : ((tint >> 16) & 255) / 255f;
        float green = tint < 0 ? 1 : ((tint >> 8) & 255) / 255f;
        float blue = tint < 0 ? 1 : (tint & 255) / 255f;
        for (int i = 0; i < v.length; i += 6) {
            // bright forces full shade. Otherwise the stored per-vertex shade is clamped to 0..1
            // and multiplied into every channel.
            float shade = Math.max(0, Math.min(1, bright ? 1 : v[i + 5]));
            w.func_181662_b(v[i], v[i + 1], v[i + 2]).func_181673_a(v[i + 3], v[i + 4])
                    .func_181666_a(shade * red, shade * green, shade * blue, 1).func_181675_d();
        }
    }

    static void beginFrame() {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a created display, nothing is compared or freed.
        if (mc == null || !Display.isCreated()) return;
        Object current = mc.field_71441_e;
        // A new world reference, or either switch being off, frees every cached buffer before this
        // frame draws.
        if (current != world || !PerformanceModules.cosmeticBuffers()
                || !RenderCompatibility.fastPath()) clear();
        world = current;
    }

    static void clear() {
        // Each chain is walked so every variant's buffer is deleted, not only the head entries.
        for (Entry first : CACHE.values())
            for (Entry e = first; e != null; e = e.next) e.buffer.delete();
        CACHE.clear();
        buffers = 0;
        bytes = 0;
    }
}
