// Stand-in for Minecraft 1.8.9's net.minecraft.client.model.PositionTextureVertex: a model vertex with its texture coordinates.
package net.minecraft.client.model;

import net.minecraft.util.Vec3;

public class PositionTextureVertex {
    public Vec3 field_78243_a;
    public float field_78241_b;
    public float field_78242_c;

    public PositionTextureVertex(float x, float y, float z, float u, float v) {
        this(new Vec3(x, y, z), u, v);
    }

    public PositionTextureVertex(Vec3 position, float u, float v) {
        this.field_78243_a = position;
        this.field_78241_b = u;
        this.field_78242_c = v;
    }

    public PositionTextureVertex withTexture(float u, float v) {
        return new PositionTextureVertex(field_78243_a, u, v);
    }
}
