// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderItem: draws items in the world and in interfaces, each
// from its baked model's quads (face by face, then the general ones) and, for an enchanted item, the glint over it. Drawing does
// nothing.
package net.minecraft.client.renderer.entity;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.ItemModelMesher;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;

public class RenderItem {
    private final ItemModelMesher itemModelMesher = new ItemModelMesher();

    public ItemModelMesher func_175037_a() { return itemModelMesher; }

    private void func_175045_a(IBakedModel model, int color, ItemStack stack) {
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer buffer = tessellator.func_178180_c();
        buffer.func_181668_a(7, DefaultVertexFormats.field_176599_b);
        for (EnumFacing facing : EnumFacing.values()) func_175032_a(buffer, model.func_177551_a(facing), color, stack);
        func_175032_a(buffer, model.func_177550_a(), color, stack);
        tessellator.func_78381_a();
    }

    /**
     * This adds no vertices; the game tints each quad and writes it into the buffer.
     */
    private void func_175032_a(WorldRenderer buffer, List<BakedQuad> quads, int color, ItemStack stack) {}

    /** The item's model, then the glint when it is enchanted. */
    public void func_180454_a(ItemStack stack, IBakedModel model) {
        if (stack == null) return;
        GlStateManager.func_179094_E();
        func_175045_a(model, -1, stack);
        if (stack.func_77962_s()) func_180451_a(model);
        GlStateManager.func_179121_F();
    }

    /** The enchantment glint: the model again in the glint colour. */
    private void func_180451_a(IBakedModel model) {
        // This draws one pass; the game binds the glint texture and draws the model twice,
        // scrolled by time.
        GlStateManager.func_179132_a(false);
        func_175045_a(model, -8372020, null);
        GlStateManager.func_179132_a(true);
    }

    public void func_181564_a(ItemStack stack, ItemCameraTransforms.TransformType transform) {
        // The view is ignored; the game applies the model's transform for it first.
        if (stack != null) func_180454_a(stack, itemModelMesher.func_178089_a(stack));
    }

    /** The item in a slot of an interface, with its glint. */
    public void func_180450_b(ItemStack stack, int x, int y) {
        if (stack != null && stack.func_77973_b() != null) func_180454_a(stack, itemModelMesher.func_178089_a(stack));
    }

    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) {}
}
