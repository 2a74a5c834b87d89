// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderPlayer: the player renderer (classic or slim model) with
// its armour, held item and cape layers; drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.util.ResourceLocation;

public class RenderPlayer extends RendererLivingEntity<AbstractClientPlayer> {
    public RenderPlayer(RenderManager manager, boolean slim) {
        super(manager, new ModelPlayer(0.0F, slim), 0.5F);
        func_177094_a(new LayerBipedArmor(this));
        func_177094_a(new LayerHeldItem(this));
        func_177094_a(new LayerCape(this));
    }

    @Override
    public ModelPlayer func_177087_b() { return (ModelPlayer) super.func_177087_b(); }

    @Override
    protected ResourceLocation func_110775_a(AbstractClientPlayer player) { return player.func_110306_p(); }
}
