/*
 * Optional module that draws a dropped item as a single flat textured quad turned toward the
 * viewer. render reports whether it dealt with the item: false for cases it does not handle, and
 * true when it drew the quad or deliberately skipped the item. Every GL state it changes is saved
 * before drawing and restored in finally.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;

/** Render dropped gameplay items as client-side flat world sprites. */
public final class FlatItems extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public FlatItems() {
        super("flatitems", "2D-Items", "Fallengelassene Gegenstände als flache Sprites darstellen",
            Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
    }

    public static boolean render(EntityItem entity, double x, double y, double z, float partial) {
        Minecraft mc = Minecraft.func_71410_x();
        ItemStack stack = entity.func_92059_d();
        // A disabled module or an entity without a stack is not handled.
        if (!ON.on() || stack == null) return false;

        IBakedModel model = mc.func_175599_af().func_175037_a().func_178089_a(stack);
        // Items whose model reports either flag are not handled here, and nor are models without a
        // sprite.
        if (model.func_177556_c() || model.func_177553_d()) return false;
        // When FpsBoost rejects the position, true comes back without drawing, so the item is
        // skipped rather than handed back.
        if (!PerformanceModules.FpsBoost.renderItemAt(x, y, z)) return true;
        TextureAtlasSprite icon = model.func_177554_e();
        if (icon == null) return false;

        // The texture binding, all attributes and the matrix are saved, and finally restores them.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179094_E();
        try {
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // Bobs the sprite with a sine of the entity's tick value plus the partial tick,
            // shifted per entity by field_70290_d. Scaled by 0.05 around 0.15, the base moves
            // between 0.10 and 0.20 above y.
            GlStateManager.func_179137_b(x,
                y + 0.15 + Math.sin((entity.func_174872_o() + partial) / 10.0f
                    + entity.field_70290_d) * 0.05,
                z);
            // Turning by 180 minus the render manager's view yaw keeps the quad facing the viewer
            // horizontally.
            GlStateManager.func_179114_b(180.0f - mc.func_175598_ae().field_78735_i, 0.0f, 1.0f, 0.0f);
            // Half scale makes the unit quad 0.5 wide and 0.5 tall in the world.
            GlStateManager.func_179152_a(0.5f, 0.5f, 0.5f);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_BLEND);
            OpenGlHelper.func_148821_a(770, 771, 1, 0);
            // The item's tint for pass 0 is split into channels: 0xFF8000 gives red 1.0, green
            // about 0.50 and blue 0.
            int color = stack.func_77973_b().func_82790_a(stack, 0);
            GL11.glColor4f((color >> 16 & 255) / 255.0f,
                (color >> 8 & 255) / 255.0f, (color & 255) / 255.0f, 1.0f);

            Tessellator tessellator = Tessellator.func_178181_a();
            WorldRenderer worldRenderer = tessellator.func_178180_c();
            worldRenderer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            // Before scaling, the quad spans x −0.5 to 0.5 and y 0 to 1, with the sprite's atlas
            // coordinates at its corners.
            worldRenderer.func_181662_b(-0.5D, 0.0D, 0.0D)
                .func_181673_a(icon.func_94209_e(), icon.func_94210_h()).func_181675_d();
            worldRenderer.func_181662_b(0.5D, 0.0D, 0.0D)
                .func_181673_a(icon.func_94212_f(), icon.func_94210_h()).func_181675_d();
            worldRenderer.func_181662_b(0.5D, 1.0D, 0.0D)
                .func_181673_a(icon.func_94212_f(), icon.func_94206_g()).func_181675_d();
            worldRenderer.func_181662_b(-0.5D, 1.0D, 0.0D)
                .func_181673_a(icon.func_94209_e(), icon.func_94206_g()).func_181675_d();
            tessellator.func_78381_a();
        } finally {
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
            GlStateManager.func_179144_i(previousTexture);
        }
        return true;
    }
}
