// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.layers.LayerCape: the player's cape layer; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderPlayer;

public class LayerCape implements LayerRenderer<AbstractClientPlayer> {
    public LayerCape(RenderPlayer playerRenderer) {}

    /**
     * The game draws a visible player's loaded, enabled cape here.
     */
    @Override
    public void func_177141_a(AbstractClientPlayer player, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {}

    @Override
    public boolean func_177142_b() { return false; }
}
