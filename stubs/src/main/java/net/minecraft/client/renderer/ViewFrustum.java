// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ViewFrustum: the render chunks around the view; with no world
// renderer it holds none.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockPos;

public class ViewFrustum {
    protected RenderChunk getRenderChunk(BlockPos pos) { return null; }
}
