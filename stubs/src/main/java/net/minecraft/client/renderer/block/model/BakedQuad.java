// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.block.model.BakedQuad: one baked face: its vertex data, tint index
// and facing.
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.EnumFacing;

public class BakedQuad {
    private final int[] vertexData;
    private final int tintIndex;
    private final EnumFacing face;

    public BakedQuad(int[] vertexData, int tintIndex, EnumFacing face) {
        this.vertexData = vertexData;
        this.tintIndex = tintIndex;
        this.face = face;
    }

    public int[] func_178209_a() { return vertexData; }
    public boolean func_178212_b() { return tintIndex != -1; }
    public int func_178211_c() { return tintIndex; }
    public EnumFacing func_178210_d() { return face; }
}
