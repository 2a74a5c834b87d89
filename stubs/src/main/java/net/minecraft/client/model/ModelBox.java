// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.ModelBox: a box of a model part, its bounds and its six textured faces.
package net.minecraft.client.model;

public class ModelBox {
    public final float field_78252_a;
    public final float field_78250_b;
    public final float field_78251_c;
    public final float field_78248_d;
    public final float field_78249_e;
    public final float field_78246_f;
    /**
     * Unlike Minecraft's ModelBox, which draws these quads through its render method, this stub
     * builds the six faces but has no method that draws or returns them.
     */
    private final TexturedQuad[] field_78254_i;

    public ModelBox(ModelRenderer renderer, int u, int v, float x, float y, float z, int dx, int dy, int dz, float inflate) {
        field_78252_a = x;
        field_78250_b = y;
        field_78251_c = z;
        field_78248_d = x + dx;
        field_78249_e = y + dy;
        field_78246_f = z + dz;
        float x1 = x - inflate, y1 = y - inflate, z1 = z - inflate;
        float x2 = x + dx + inflate, y2 = y + dy + inflate, z2 = z + dz + inflate;
        if (renderer.field_78809_i) {
            float swap = x1;
            x1 = x2;
            x2 = swap;
        }
        PositionTextureVertex a = new PositionTextureVertex(x1, y1, z1, 0, 0);
        PositionTextureVertex b = new PositionTextureVertex(x2, y1, z1, 0, 0);
        PositionTextureVertex c = new PositionTextureVertex(x2, y2, z1, 0, 0);
        PositionTextureVertex d = new PositionTextureVertex(x1, y2, z1, 0, 0);
        PositionTextureVertex e = new PositionTextureVertex(x1, y1, z2, 0, 0);
        PositionTextureVertex f = new PositionTextureVertex(x2, y1, z2, 0, 0);
        PositionTextureVertex g = new PositionTextureVertex(x2, y2, z2, 0, 0);
        PositionTextureVertex h = new PositionTextureVertex(x1, y2, z2, 0, 0);
        float tw = renderer.textureWidth(), th = renderer.textureHeight();
        field_78254_i = new TexturedQuad[] {
                new TexturedQuad(new PositionTextureVertex[] {f, b, c, g}, u + dz + dx, v + dz, u + dz + dx + dz, v + dz + dy, tw, th),
                new TexturedQuad(new PositionTextureVertex[] {a, e, h, d}, u, v + dz, u + dz, v + dz + dy, tw, th),
                new TexturedQuad(new PositionTextureVertex[] {f, e, a, b}, u + dz, v, u + dz + dx, v + dz, tw, th),
                new TexturedQuad(new PositionTextureVertex[] {c, d, h, g}, u + dz + dx, v + dz, u + dz + dx + dx, v, tw, th),
                new TexturedQuad(new PositionTextureVertex[] {b, a, d, c}, u + dz, v + dz, u + dz + dx, v + dz + dy, tw, th),
                new TexturedQuad(new PositionTextureVertex[] {e, f, g, h}, u + dz + dx + dz, v + dz, u + dz + dx + dz + dx, v + dz + dy, tw, th)};
        if (renderer.field_78809_i) for (TexturedQuad quad : field_78254_i) quad.flipFace();
    }
}
