// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ViewFrustum: the render chunks (16-block sections) of the world
// renderer, made when the world marks blocks of them changed; they hold no geometry.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockPos;

public class ViewFrustum {
    private final Map<BlockPos, RenderChunk> chunks = new HashMap<>();

    /** The render chunk that holds the position. */
    protected RenderChunk func_178161_a(BlockPos pos) {
        // Heights are clamped into 0–255 and a missing chunk is made; the game's fixed grid gives
        // null outside the world's height.
        return chunks.computeIfAbsent(new BlockPos(pos.func_177958_n() >> 4 << 4, Math.max(0, Math.min(255, pos.func_177956_o())) >> 4 << 4,
                pos.func_177952_p() >> 4 << 4), RenderChunk::new);
    }

    /** Stand-in plumbing for the world renderer: the render chunks made so far within the render distance around the position. */
    List<RenderChunk> around(BlockPos pos) {
        int distance = Minecraft.func_71410_x().field_71474_y.field_151451_c * 16 + 16;
        List<RenderChunk> near = new ArrayList<>();
        for (RenderChunk chunk : chunks.values())
            if (Math.abs(chunk.func_178568_j().func_177958_n() - pos.func_177958_n()) <= distance
                    && Math.abs(chunk.func_178568_j().func_177952_p() - pos.func_177952_p()) <= distance) near.add(chunk);
        return near;
    }
}
