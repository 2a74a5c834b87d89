// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.layers.LayerBipedArmor: the armour layer of humanoid models.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.entity.RendererLivingEntity;

public class LayerBipedArmor extends LayerArmorBase<ModelBiped> {
    public LayerBipedArmor(RendererLivingEntity<?> renderer) {
        super(renderer);
    }

    /**
     * The game hides the parts outside each slot, but here every part draws.
     */
    @Override
    protected void func_177177_a() {
        field_177189_c = new ModelBiped(0.5F);
        field_177186_d = new ModelBiped(1.0F);
    }
}
