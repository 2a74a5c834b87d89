// Stand-in for Forge 1.8.9's net.minecraftforge.client.ForgeHooksClient: client hooks (the field of view event); with no renderer the camera
// transform of a model is not applied.
package net.minecraftforge.client;

import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {
    /** The player's field of view factor after Forge's FOVUpdateEvent. */
    public static float getOffsetFOV(EntityPlayer player, float fov) {
        FOVUpdateEvent event = new FOVUpdateEvent(player, fov);
        MinecraftForge.EVENT_BUS.post(event);
        return event.newfov;
    }

    public static IBakedModel handleCameraTransforms(IBakedModel model, ItemCameraTransforms.TransformType cameraTransformType) {
        return model;
    }
}
