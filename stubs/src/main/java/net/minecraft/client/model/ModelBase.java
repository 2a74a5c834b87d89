// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelBase: a model, its texture size and pose flags. Rendering poses the
// model (setRotationAngles) and draws nothing.
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public abstract class ModelBase {
    public int field_78090_t = 64;
    public int field_78089_u = 32;
    public float field_78095_p;
    public boolean field_78093_q;
    public boolean field_78091_s;

    public void func_78088_a(Entity entity, float swing, float swingAmount, float age, float yaw, float pitch, float scale) {
        // The real render is empty; this stub poses the model through the rotation method instead.
        func_78087_a(swing, swingAmount, age, yaw, pitch, scale, entity);
    }

    public void func_78087_a(float swing, float swingAmount, float age, float yaw, float pitch, float scale, Entity entity) {}

    public static void func_178685_a(ModelRenderer source, ModelRenderer target) {
        target.field_78795_f = source.field_78795_f;
        target.field_78796_g = source.field_78796_g;
        target.field_78808_h = source.field_78808_h;
        target.field_78800_c = source.field_78800_c;
        target.field_78797_d = source.field_78797_d;
        target.field_78798_e = source.field_78798_e;
    }
}
