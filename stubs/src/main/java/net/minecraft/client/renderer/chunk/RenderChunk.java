// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.chunk.RenderChunk: one 16-block section of the world renderer.
package net.minecraft.client.renderer.chunk;

import net.minecraft.util.BlockPos;

public class RenderChunk {
    public static int field_178592_a;
    private final BlockPos position;
    private boolean needsUpdate = true;

    public RenderChunk(BlockPos position) {
        this.position = position;
    }

    public BlockPos func_178568_j() { return position; }

    public boolean func_178569_m() { return needsUpdate; }

    public void func_178575_a(boolean needsUpdate) { this.needsUpdate = needsUpdate; }
}
