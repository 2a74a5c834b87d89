// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.BlockRendererDispatcher: hands out the block models and the block
// model renderer, and puts a block into a vertex buffer by its render type; drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Hands out one model store and one renderer, and every block gets the missing model.
 */
public class BlockRendererDispatcher {
    private final BlockModelShapes blockModelShapes = new BlockModelShapes();
    private final BlockModelRenderer blockModelRenderer = new BlockModelRenderer();

    public BlockModelShapes func_175023_a() { return blockModelShapes; }

    public BlockModelRenderer func_175019_b() { return blockModelRenderer; }

    public IBakedModel func_175022_a(IBlockState state, IBlockAccess world, BlockPos pos) { return blockModelShapes.func_178125_b(state); }

    public void func_175016_a(IBlockState state, float brightness) {}

    /** A block into the buffer by its render type: -1 none, 1 fluid, 2 a tile entity's own renderer, 3 its baked model. */
    public boolean func_175018_a(IBlockState state, BlockPos pos, IBlockAccess world, WorldRenderer buffer) {
        // Fluids (type 1) give false here, where the game draws them with its fluid renderer.
        switch (state.func_177230_c().func_149645_b()) {
            case 3:
                IBakedModel model = func_175022_a(state, world, pos);
                return blockModelRenderer.func_178259_a(world, model, state, pos, buffer);
            default:
                return false;
        }
    }
}
