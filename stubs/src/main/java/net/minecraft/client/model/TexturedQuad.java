// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.TexturedQuad: one face of a model box, four textured vertices.
package net.minecraft.client.model;

public class TexturedQuad {
    public PositionTextureVertex[] field_78239_a;
    private boolean invertNormal;

    public TexturedQuad(PositionTextureVertex[] vertices, int u1, int v1, int u2, int v2, float textureWidth, float textureHeight) {
        field_78239_a = new PositionTextureVertex[] {
                vertices[0].withTexture(u2 / textureWidth, v1 / textureHeight),
                vertices[1].withTexture(u1 / textureWidth, v1 / textureHeight),
                vertices[2].withTexture(u1 / textureWidth, v2 / textureHeight),
                vertices[3].withTexture(u2 / textureWidth, v2 / textureHeight)};
    }

    void flipFace() {
        PositionTextureVertex[] flipped = new PositionTextureVertex[field_78239_a.length];
        for (int i = 0; i < flipped.length; i++) flipped[i] = field_78239_a[field_78239_a.length - 1 - i];
        field_78239_a = flipped;
    }
}
