// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelPlayer: the player model (64x64 skin) with its wear layers and
// classic or slim arms.
package net.minecraft.client.model;

/**
 * Unlike the real class, this stub does not override render or posing, so the wear layers are
 * neither drawn nor given the limbs' angles.
 */
public class ModelPlayer extends ModelBiped {
    public ModelRenderer field_178734_a;
    public ModelRenderer field_178732_b;
    public ModelRenderer field_178733_c;
    public ModelRenderer field_178731_d;
    public ModelRenderer field_178730_v;

    public ModelPlayer(float inflate, boolean slim) {
        super(inflate, 64);
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2;
        field_178723_h = part(40, 16, slim ? -2 : -3, -2, -2, arm, 12, 4, inflate, -5, armY, false);
        field_178724_i = part(32, 48, -1, -2, -2, arm, 12, 4, inflate, 5, armY, false);
        field_178732_b = part(40, 32, slim ? -2 : -3, -2, -2, arm, 12, 4, inflate + 0.25F, -5, armY, false);
        field_178734_a = part(48, 48, -1, -2, -2, arm, 12, 4, inflate + 0.25F, 5, armY, false);
        field_178722_k = part(16, 48, -2, 0, -2, 4, 12, 4, inflate, 1.9F, 12, false);
        field_178731_d = part(0, 32, -2, 0, -2, 4, 12, 4, inflate + 0.25F, -1.9F, 12, false);
        field_178733_c = part(0, 48, -2, 0, -2, 4, 12, 4, inflate + 0.25F, 1.9F, 12, false);
        field_178730_v = part(16, 32, -4, 0, -2, 8, 12, 4, inflate + 0.25F, 0, 0, false);
    }
}
