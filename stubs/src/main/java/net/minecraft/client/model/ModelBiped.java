// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelBiped: the humanoid model with its head, body, arm and leg parts.
package net.minecraft.client.model;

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
