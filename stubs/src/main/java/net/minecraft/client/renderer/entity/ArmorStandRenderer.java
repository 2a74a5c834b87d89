// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.ArmorStandRenderer: the renderer of armour stands; drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.util.ResourceLocation;

public class ArmorStandRenderer extends RendererLivingEntity<EntityArmorStand> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/armorstand/wood.png");

    public ArmorStandRenderer(RenderManager manager) {
        // The game uses an armour-stand model with armour, held-item and head layers.
        super(manager, new ModelBiped(0.0F), 0.0F);
    }

    @Override
    protected ResourceLocation func_110775_a(EntityArmorStand entity) { return TEXTURE; }
}
