// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.BlockModelRenderer: writes a block model into a vertex buffer;
// drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockModelRenderer {
    public boolean func_178259_a(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos, WorldRenderer buffer) {
        return false;
    }
}
