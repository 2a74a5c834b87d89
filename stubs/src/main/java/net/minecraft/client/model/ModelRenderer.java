// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelRenderer: one part of a model; keeps its boxes, rotation point,
// angles, offsets and child parts as the callers set them. Rendering does nothing.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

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
    private int displayList;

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

    public void func_78785_a(float scale) {}

    public void func_78794_c(float scale) {}
}
