// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.BlockModelShapes: the baked model and particle sprite of each block
// state; with no models loaded every state gets the missing model.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;

/**
 * Every state maps to the missing model, unlike the game's baked state-to-model map.
 */
public class BlockModelShapes {
    private final IBakedModel missing = SimpleBakedModel.missing();

    public IBakedModel func_178125_b(IBlockState state) { return missing; }

    public TextureAtlasSprite func_178122_a(IBlockState state) { return func_178125_b(state).func_177554_e(); }
}
