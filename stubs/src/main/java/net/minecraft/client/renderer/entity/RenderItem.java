// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderItem: draws items in the world and in interfaces;
// drawing does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.ItemModelMesher;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.item.ItemStack;

public class RenderItem {
    private final ItemModelMesher itemModelMesher = new ItemModelMesher();

    public ItemModelMesher func_175037_a() { return itemModelMesher; }

    public void func_180454_a(ItemStack stack, IBakedModel model) {}

    public void func_181564_a(ItemStack stack, ItemCameraTransforms.TransformType transform) {}

    public void func_180450_b(ItemStack stack, int x, int y) {}

    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) {}
}
