// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelRenderer: one part of a model; keeps its boxes, rotation point,
// angles, offsets and child parts as the callers set them. Rendering places it and calls its display list, which draws nothing.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;

public class ModelRenderer {
    public List<ModelBox> field_78804_l = new ArrayList<>();
    public List<ModelRenderer> field_78805_m = new ArrayList<>();
    public boolean field_78806_j = true;
    public boolean field_78807_k;
    public boolean field_78809_i;
    public float field_78800_c;
    public float field_78797_d;
    public float field_78798_e;
    public float field_78795_f;
    public float field_78796_g;
    public float field_78808_h;
    public float field_82906_o;
    public float field_82908_p;
    public float field_82907_q;
    private final float textureWidth;
    private final float textureHeight;
    private final int textureOffsetX;
    private final int textureOffsetY;
    private boolean field_78812_q;
    private int field_78811_r;

    /**
     * The real constructor also adds the part to the model's box list; this stub only reads the
     * texture size and keeps the offsets.
     */
    public ModelRenderer(ModelBase model, int textureOffsetX, int textureOffsetY) {
        this.textureWidth = model.field_78090_t;
        this.textureHeight = model.field_78089_u;
        this.textureOffsetX = textureOffsetX;
        this.textureOffsetY = textureOffsetY;
    }

    float textureWidth() { return textureWidth; }
    float textureHeight() { return textureHeight; }

    public void func_78790_a(float x, float y, float z, int dx, int dy, int dz, float inflate) {
        field_78804_l.add(new ModelBox(this, textureOffsetX, textureOffsetY, x, y, z, dx, dy, dz, inflate));
    }

    public void func_78793_a(float x, float y, float z) {
        field_78800_c = x;
        field_78797_d = y;
        field_78798_e = z;
    }

    public void func_78792_a(ModelRenderer child) { field_78805_m.add(child); }

    /** Draws the part (its display list, made on first use) at its place and angles, then its child parts; hidden parts are skipped. */
    public void func_78785_a(float scale) {
        if (field_78807_k || !field_78806_j) return;
        if (!field_78812_q) func_78788_d(scale);
        GlStateManager.func_179109_b(field_82906_o, field_82908_p, field_82907_q);
        if (field_78795_f == 0.0F && field_78796_g == 0.0F && field_78808_h == 0.0F) {
            GlStateManager.func_179109_b(field_78800_c * scale, field_78797_d * scale, field_78798_e * scale);
            GlStateManager.func_179148_o(field_78811_r);
            for (ModelRenderer child : field_78805_m) child.func_78785_a(scale);
            GlStateManager.func_179109_b(-field_78800_c * scale, -field_78797_d * scale, -field_78798_e * scale);
        } else {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(field_78800_c * scale, field_78797_d * scale, field_78798_e * scale);
            GlStateManager.func_179114_b(field_78808_h * 57.295776F, 0.0F, 0.0F, 1.0F);
            GlStateManager.func_179114_b(field_78796_g * 57.295776F, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179114_b(field_78795_f * 57.295776F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179148_o(field_78811_r);
            for (ModelRenderer child : field_78805_m) child.func_78785_a(scale);
            GlStateManager.func_179121_F();
        }
        GlStateManager.func_179109_b(-field_82906_o, -field_82908_p, -field_82907_q);
    }

    /** Makes the part's display list (no GL: an id only). */
    private void func_78788_d(float scale) {
        field_78811_r = GLAllocation.func_74526_a(1);
        field_78812_q = true;
    }

    /**
     * Empty here; the real method moves and rotates the GL matrix to the part's rotation point and
     * angles, so items can be drawn on the part.
     */
    public void func_78794_c(float scale) {}
}
