// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderPlayer: the player renderer (classic or slim model) with
// its armour, held item and cape layers; a player is drawn between Forge's RenderPlayerEvent Pre and Post, and the first-person
// arms are drawn from the model. Drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class RenderPlayer extends RendererLivingEntity<AbstractClientPlayer> {
    public RenderPlayer(RenderManager manager, boolean slim) {
        super(manager, new ModelPlayer(0.0F, slim), 0.5F);
        // Only these three layers are added; the game also adds the stuck-arrow layer and two head
        // layers.
        func_177094_a(new LayerBipedArmor(this));
        func_177094_a(new LayerHeldItem(this));
        func_177094_a(new LayerCape(this));
    }

    @Override
    public ModelPlayer func_177087_b() { return (ModelPlayer) super.func_177087_b(); }

    @Override
    public void func_76986_a(AbstractClientPlayer player, double x, double y, double z, float yaw, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTicks, x, y, z))) return;
        ModelPlayer model = func_177087_b();
        model.field_78117_n = player.func_70093_af();
        // Sneaking shifts z by 0.125 here, while the game lowers y by 0.125 and does not shift the
        // local player.
        super.func_76986_a(player, x, y, z - (player.func_70093_af() ? 0.125D : 0.0D), yaw, partialTicks);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTicks, x, y, z));
    }

    /** The right arm in first person. */
    public void func_177138_b(AbstractClientPlayer player) {
        ModelPlayer model = func_177087_b();
        model.field_78095_p = 0.0F;
        model.field_78117_n = false;
        model.func_78087_a(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F, player);
        model.field_178723_h.func_78785_a(0.0625F);
        model.field_178732_b.func_78785_a(0.0625F);
    }

    /** The left arm in first person. */
    public void func_177139_c(AbstractClientPlayer player) {
        ModelPlayer model = func_177087_b();
        model.field_78095_p = 0.0F;
        model.field_78117_n = false;
        model.func_78087_a(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F, player);
        model.field_178724_i.func_78785_a(0.0625F);
        model.field_178734_a.func_78785_a(0.0625F);
    }

    @Override
    protected ResourceLocation func_110775_a(AbstractClientPlayer player) { return player.func_110306_p(); }
}
