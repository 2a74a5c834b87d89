// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.RenderGlobal: the world renderer; it renders no chunks and draws nothing.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.AxisAlignedBB;

public class RenderGlobal {
    private final Set<RenderChunk> chunksToUpdate = new HashSet<>();
    private final ChunkRenderDispatcher renderDispatcher = new ChunkRenderDispatcher();
    private ViewFrustum viewFrustum;

    public void func_72712_a() {
        chunksToUpdate.clear();
        viewFrustum = new ViewFrustum();
    }

    public String func_72735_c() {
        return "C: 0/0 U: " + chunksToUpdate.size();
    }

    public static void func_181561_a(AxisAlignedBB box) {}

    public static void func_181563_a(AxisAlignedBB box, int red, int green, int blue, int alpha) {}
}
