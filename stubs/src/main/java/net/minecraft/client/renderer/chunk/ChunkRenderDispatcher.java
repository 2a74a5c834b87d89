// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.chunk.ChunkRenderDispatcher: builds and uploads render chunks; with
// no geometry every build finishes at once and the queues stay empty.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ChunkRenderDispatcher {
    private final Queue<RenderChunk> field_178519_d = new ArrayDeque<>();
    private final Queue<RenderChunk> field_178524_h = new ArrayDeque<>();
    private final BlockingQueue<Object> field_178520_e = new ArrayBlockingQueue<>(1);

    public ChunkRenderDispatcher() {
        field_178520_e.add(new Object());
    }

    public boolean func_178505_b(RenderChunk chunk) {
        chunk.func_178581_b();
        RenderChunk.field_178592_a++;
        return true;
    }

    /**
     * This builds at once; the game queues the chunk for a worker and returns false when the queue
     * is full.
     */
    public boolean func_178507_a(RenderChunk chunk) { return func_178505_b(chunk); }

    public boolean func_178516_a(long deadline) { return false; }
}
