// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ItemRenderer: draws held items and the first-person hand; drawing
// does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

public class ItemRenderer {
    /** How far the held item is raised into view, now and in the tick before (1 = fully). */
    private float field_78454_c = 1.0F, field_78451_d = 1.0F;

    public ItemRenderer(Minecraft mc) {}

    public void func_178099_a(EntityLivingBase entity, ItemStack stack, ItemCameraTransforms.TransformType transform) {}

    public void func_78440_a(float partialTicks) {}

    public void func_78441_a() {}
}
