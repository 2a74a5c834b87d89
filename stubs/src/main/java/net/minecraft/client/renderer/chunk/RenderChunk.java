// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.chunk.RenderChunk: one 16-block section of the world renderer; building
// it passes its blocks to the block renderer, which keeps no geometry.
package net.minecraft.client.renderer.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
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

    /** Builds the section: each block of it that is not air goes through the block renderer (an empty section is skipped). */
    public void func_178581_b() {
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = mc.field_71441_e;
        if (world == null || world.func_175726_f(position).func_76587_i()[position.func_177956_o() >> 4] == null) return;
        WorldRenderer buffer = Tessellator.func_178181_a().func_178180_c();
        for (BlockPos pos : BlockPos.func_177980_a(position, position.func_177982_a(15, 15, 15))) {
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c().func_149645_b() != -1) mc.func_175602_ab().func_175018_a(state, pos, world, buffer);
        }
    }
}
