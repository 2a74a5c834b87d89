// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelBiped: the humanoid model with its head, body, arm and leg parts.
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public class ModelBiped extends ModelBase {
    public ModelRenderer field_78116_c;
    public ModelRenderer field_178720_f;
    public ModelRenderer field_78115_e;
    public ModelRenderer field_178723_h;
    public ModelRenderer field_178724_i;
    public ModelRenderer field_178721_j;
    public ModelRenderer field_178722_k;
    public boolean field_78117_n;

    public ModelBiped(float inflate) {
        this(inflate, 32);
        field_178723_h = part(40, 16, -3, -2, -2, 4, 12, 4, inflate, -5, 2, false);
        field_178724_i = part(40, 16, -1, -2, -2, 4, 12, 4, inflate, 5, 2, true);
        field_178722_k = part(0, 16, -2, 0, -2, 4, 12, 4, inflate, 1.9F, 12, true);
    }

    /** Poses the model for the entity, then draws its parts. */
    @Override
    public void func_78088_a(Entity entity, float swing, float swingAmount, float age, float yaw, float pitch, float scale) {
        func_78087_a(swing, swingAmount, age, yaw, pitch, scale, entity);
        // The real render also scales a child model and shifts a sneaking one before drawing; this
        // stub draws the parts unscaled and in place.
        for (ModelRenderer part : new ModelRenderer[] {field_78116_c, field_78115_e, field_178723_h, field_178724_i, field_178721_j, field_178722_k, field_178720_f})
            part.func_78785_a(scale);
    }

    /** The pose: the head follows the look, arms and legs swing with the walk, sneaking bends the body. */
    @Override
    public void func_78087_a(float swing, float swingAmount, float age, float yaw, float pitch, float scale, Entity entity) {
        // Only the look, the walk swing and the body's sneak bend are set; the real pose also
        // covers riding, held items, arm swings and idle arm bobbing.
        field_78116_c.field_78796_g = yaw / 57.295776F;
        field_78116_c.field_78795_f = pitch / 57.295776F;
        field_178723_h.field_78795_f = (float) Math.cos(swing * 0.6662F + Math.PI) * 2.0F * swingAmount * 0.5F;
        field_178724_i.field_78795_f = (float) Math.cos(swing * 0.6662F) * 2.0F * swingAmount * 0.5F;
        field_178721_j.field_78795_f = (float) Math.cos(swing * 0.6662F) * 1.4F * swingAmount;
        field_178722_k.field_78795_f = (float) Math.cos(swing * 0.6662F + Math.PI) * 1.4F * swingAmount;
        field_78115_e.field_78795_f = field_78117_n ? 0.5F : 0.0F;
        ModelBase.func_178685_a(field_78116_c, field_178720_f);
    }

    /** Head, body and right leg; the subclass adds the arms and the left leg. */
    ModelBiped(float inflate, int textureHeight) {
        field_78089_u = textureHeight;
        field_78116_c = part(0, 0, -4, -8, -4, 8, 8, 8, inflate, 0, 0, false);
        field_178720_f = part(32, 0, -4, -8, -4, 8, 8, 8, inflate + 0.5F, 0, 0, false);
        field_78115_e = part(16, 16, -4, 0, -2, 8, 12, 4, inflate, 0, 0, false);
        field_178721_j = part(0, 16, -2, 0, -2, 4, 12, 4, inflate, -1.9F, 12, false);
    }

    ModelRenderer part(int u, int v, float x, float y, float z, int dx, int dy, int dz, float inflate,
            float pointX, float pointY, boolean mirror) {
        ModelRenderer part = new ModelRenderer(this, u, v);
        part.field_78809_i = mirror;
        part.func_78790_a(x, y, z, dx, dy, dz, inflate);
        part.func_78793_a(pointX, pointY, 0);
        return part;
    }
}
