// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ItemModelMesher: the baked model of each item; with no models
// loaded every item gets the missing model.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.item.ItemStack;

public class ItemModelMesher {
    private final IBakedModel missing = SimpleBakedModel.missing();

    public IBakedModel func_178089_a(ItemStack stack) { return missing; }
}
