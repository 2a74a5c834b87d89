// Stand-in for Forge 1.8.9's net.minecraftforge.client.ForgeHooksClient: client hooks; with no renderer the camera transform of a model is not applied.
package net.minecraftforge.client;

import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.resources.model.IBakedModel;

public class ForgeHooksClient {
    public static IBakedModel handleCameraTransforms(IBakedModel model, ItemCameraTransforms.TransformType cameraTransformType) {
        return model;
    }
}
