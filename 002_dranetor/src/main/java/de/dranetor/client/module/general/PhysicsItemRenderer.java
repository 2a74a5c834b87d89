/*
 * Draws dropped items. FlatItems may draw an item itself, and FpsBoost may skip it by position,
 * and both are checked before anything else. With ItemPhysics off, drawing falls back to the
 * parent class. Otherwise the model is turned by the entity's rotation, laid flat or raised as a
 * block, spun while airborne at a speed from SPIN, scaled by SIZE and drawn as one to five
 * jittered copies according to stack size.
 */
package de.dranetor.client.module.general;

import java.util.Random;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.entity.RenderEntityItem;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/** Renders dropped items lying on the ground and tumbling while airborne. */
public final class PhysicsItemRenderer extends RenderEntityItem {

    private final RenderItem items;
    private final Random rand = new Random();

    public PhysicsItemRenderer(RenderManager manager, RenderItem items) {
        super(manager, items);
        this.items = items;
    }

    @Override
    public void func_76986_a(EntityItem e, double x, double y, double z, float yaw, float pt) {
        if (FlatItems.render(e, x, y, z, pt))
            return;
        if (!PerformanceModules.FpsBoost.renderItemAt(x, y, z))
            return;
        if (!ItemPhysics.ON.on()) {
            // Physics off: vanilla rendering.
            super.func_76986_a(e, x, y, z, yaw, pt);
            return;
        }

        // Nothing is drawn for an empty stack or one without an item.
        ItemStack stack = e.func_92059_d();
        if (stack == null || stack.func_77973_b() == null)
            return;

        // Seeded per item type so the offsets of the extra copies stay stable between frames.
        this.rand.setSeed(Item.func_150891_b(stack.func_77973_b()) * 31L + stack.func_77960_j());

        boolean textureBound = func_180548_c(e);
        // The texture call before drawing is paired with `func_174935_a` afterwards, and both run
        // only when `func_180548_c` returned true.
        if (textureBound)
            this.field_76990_c.field_78724_e.func_110581_b(this.func_110775_a(e))
                    .func_174936_b(false, false);

        // Every state enabled and the matrix pushed here are undone in reverse at the end of the
        // method.
        GlStateManager.func_179091_B();
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179094_E();

        IBakedModel model = this.items.func_175037_a().func_178089_a(stack);
        boolean block = model.func_177556_c();
        // SIZE is a percentage, so 100 gives scale 1.0.
        float size = (float) ItemPhysics.SIZE.value() / 100.0F;
        // The rotation field is multiplied by 57.29578, the number of degrees per radian.
        float baseRot = e.field_70290_d * 57.29578F;
        // Spin is zero when `field_70122_E` is true; otherwise it grows with `func_174872_o` plus
        // partial ticks. For example, 100.5 × SPIN 10 gives 1005 % 360 = 285 degrees.
        float spin = e.field_70122_E ? 0.0F
                        : (e.func_174872_o() + pt) * (float) ItemPhysics.SPIN.value() % 360.0F;
        int copies = copies(stack.field_77994_a);

        GlStateManager.func_179109_b((float) x, (float) y, (float) z);
        GlStateManager.func_179114_b(baseRot, 0.0F, 1.0F, 0.0F);
        if (block) {
            GlStateManager.func_179109_b(0.0F, 0.125F * size, 0.0F);
            if (spin != 0.0F)
                GlStateManager.func_179114_b(spin, 1.0F, 0.0F, 1.0F);
        }
        else {
            // Flat items lie on the ground; while airborne they tumble around the X axis.
            GlStateManager.func_179109_b(0.0F, 0.02F, 0.0F);
            GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F);
            if (spin != 0.0F)
                GlStateManager.func_179114_b(spin, 1.0F, 0.0F, 0.0F);
        }
        IBakedModel ground = ForgeHooksClient.handleCameraTransforms(model,
                ItemCameraTransforms.TransformType.GROUND);
        // Each copy has its own push and pop, so offsets and scaling do not add up. The first copy
        // sits at the origin; later copies take a random x/z jitter of up to ±0.12×size. Blocks
        // also rise 0.02×size per copy, and flat items move −0.012 per copy along their local z.
        for (int i = 0; i < copies; i++) {
            GlStateManager.func_179094_E();
            if (i > 0) {
                float ox = (this.rand.nextFloat() * 2F - 1F) * 0.12F * size;
                float oz = (this.rand.nextFloat() * 2F - 1F) * 0.12F * size;
                if (block)
                    GlStateManager.func_179109_b(ox, i * 0.02F * size, oz);
                else
                    GlStateManager.func_179109_b(ox, oz, -0.012F * i);
            }
            GlStateManager.func_179152_a(size, size, size);
            this.items.func_180454_a(stack, ground);
            GlStateManager.func_179121_F();
        }

        // Pops the matrix pushed before the model setup.
        GlStateManager.func_179121_F();
        GlStateManager.func_179101_C();
        GlStateManager.func_179084_k();
        this.func_180548_c(e);
        if (textureBound)
            this.field_76990_c.field_78724_e.func_110581_b(this.func_110775_a(e))
                    .func_174935_a();
    }

    /** Bigger stacks render more copies, at least one. */
    private static int copies(int n) {
        // 1 item gives 1 copy, 2–16 give 2, 17–32 give 3, 33–48 give 4, and 49 or more give 5.
        return n > 48 ? 5 : n > 32 ? 4 : n > 16 ? 3 : n > 1 ? 2 : 1;
    }
}
