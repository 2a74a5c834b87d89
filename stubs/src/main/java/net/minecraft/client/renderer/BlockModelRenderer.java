// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.BlockModelRenderer: writes a block model into a vertex buffer, smooth
// lit (ambient occlusion) or flat, face by face where the side shows, then the general quads; the quads are not drawn.
package net.minecraft.client.renderer;

import java.util.BitSet;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.IBlockAccess;

/**
 * Measures a model's quads but, unlike the game, writes no vertices or light into the buffer.
 */
public class BlockModelRenderer {
    public boolean func_178259_a(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos, WorldRenderer buffer) {
        Block block = state.func_177230_c();
        // The game also requires its ambient occlusion option to be on; here only the block's
        // light value and the model decide.
        boolean smooth = block.func_149750_m() == 0 && model.func_177555_b();
        return smooth ? func_178265_a(world, model, block, pos, buffer, true) : func_178258_b(world, model, block, pos, buffer, true);
    }

    private boolean func_178265_a(IBlockAccess world, IBakedModel model, Block block, BlockPos pos, WorldRenderer buffer, boolean checkSides) {
        boolean drawn = false;
        float[] bounds = new float[EnumFacing.values().length * 2];
        BitSet flags = new BitSet(3);
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = model.func_177551_a(facing);
            if (!quads.isEmpty() && (!checkSides || shows(world, pos, facing))) {
                func_178263_a(world, block, pos, buffer, quads, bounds, flags);
                drawn = true;
            }
        }
        List<BakedQuad> general = model.func_177550_a();
        if (!general.isEmpty()) {
            func_178263_a(world, block, pos, buffer, general, bounds, flags);
            drawn = true;
        }
        return drawn;
    }

    private boolean func_178258_b(IBlockAccess world, IBakedModel model, Block block, BlockPos pos, WorldRenderer buffer, boolean checkSides) {
        boolean drawn = false;
        BitSet flags = new BitSet(3);
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = model.func_177551_a(facing);
            if (!quads.isEmpty() && (!checkSides || shows(world, pos, facing))) {
                func_178263_a(world, block, pos, buffer, quads, null, flags);
                drawn = true;
            }
        }
        List<BakedQuad> general = model.func_177550_a();
        if (!general.isEmpty()) {
            func_178263_a(world, block, pos, buffer, general, null, flags);
            drawn = true;
        }
        return drawn;
    }

    /** Each quad's bounds within the block, then its vertices. */
    private void func_178263_a(IBlockAccess world, Block block, BlockPos pos, WorldRenderer buffer, List<BakedQuad> quads, float[] bounds, BitSet flags) {
        for (BakedQuad quad : quads) func_178261_a(block, quad.func_178209_a(), quad.func_178210_d(), bounds, flags);
    }

    /** The smallest and largest x, y, z of the quad's four vertices; the flags tell whether it lies flat on the block's side. */
    private void func_178261_a(Block block, int[] vertexData, EnumFacing facing, float[] bounds, BitSet flags) {
        float minX = 32.0F, minY = 32.0F, minZ = 32.0F, maxX = -32.0F, maxY = -32.0F, maxZ = -32.0F;
        int stride = vertexData.length / 4;
        for (int i = 0; i < 4 && stride >= 3; i++) {
            float x = Float.intBitsToFloat(vertexData[i * stride]), y = Float.intBitsToFloat(vertexData[i * stride + 1]), z = Float.intBitsToFloat(vertexData[i * stride + 2]);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        if (bounds != null) {
            int count = EnumFacing.values().length;
            float[] low = {minY, maxY, minZ, maxZ, minX, maxX};
            for (int i = 0; i < 6; i++) {
                bounds[i] = low[i];
                bounds[i + count] = 1.0F - low[i];
            }
        }
        // Only bit 0 is set, from flatness alone; the game also checks the face position and sets
        // bit 1.
        flags.set(0, facing != null && (facing.func_96559_d() != 0 ? minY == maxY : facing.func_82601_c() != 0 ? minX == maxX : minZ == maxZ));
    }

    private static boolean shows(IBlockAccess world, BlockPos pos, EnumFacing facing) {
        // A side shows here by the neighbour's opacity only, where the game asks the block's own
        // side-rendering check.
        return !world.func_180495_p(pos.func_177972_a(facing)).func_177230_c().func_149662_c();
    }
}
