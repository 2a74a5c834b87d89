// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.layers.LayerArmorBase: the armour layer with its leggings and
// armour models: each piece worn is drawn in its model, with the glint when enchanted; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;

public abstract class LayerArmorBase<T extends ModelBase> implements LayerRenderer<EntityLivingBase> {
    protected T field_177189_c;
    protected T field_177186_d;
    private boolean skipRenderGlint;

    /**
     * The renderer is ignored here, while the game keeps it to copy its main model's pose onto
     * each armour model and to bind the armour texture.
     */
    public LayerArmorBase(RendererLivingEntity<?> renderer) {
        func_177177_a();
    }

    protected abstract void func_177177_a();

    /** The four armour pieces, boots to helmet (slots 1 to 4), each in its model, with the glint when enchanted. */
    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {
        for (int slot = 4; slot >= 1; slot--) func_177182_a(entity, swing, swingAmount, partialTicks, age, yaw, pitch, scale, slot);
    }

    private void func_177182_a(EntityLivingBase entity, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale, int slot) {
        ItemStack stack = entity.func_82169_q(slot - 1);
        if (stack == null || !(stack.func_77973_b() instanceof ItemArmor)) return;
        T model = slot == 2 ? field_177189_c : field_177186_d;
        model.func_78088_a(entity, swing, swingAmount, age, yaw, pitch, scale);
        if (!skipRenderGlint && stack.func_77962_s()) func_177183_a(entity, model, swing, swingAmount, partialTicks, age, yaw, pitch, scale);
    }

    /** The enchantment glint over the armour: two passes of the model in the glint colour. */
    private void func_177183_a(EntityLivingBase entity, T model, float swing, float swingAmount, float partialTicks, float age, float yaw,
            float pitch, float scale) {
        GlStateManager.func_179132_a(false);
        for (int pass = 0; pass < 2; pass++) {
            GlStateManager.func_179131_c(0.38F, 0.19F, 0.608F, 1.0F);
            model.func_78088_a(entity, swing, swingAmount, age, yaw, pitch, scale);
        }
        GlStateManager.func_179132_a(true);
    }

    @Override
    public boolean func_177142_b() { return false; }
}
