// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.WorldRenderer: a vertex buffer that counts the vertices the callers
// chain into it (pos, tex, color, normal, endVertex); their values are not kept and nothing is drawn.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;

public class WorldRenderer {
    private VertexFormat format = DefaultVertexFormats.field_181705_e;
    private int mode;
    private int vertexCount;

    public WorldRenderer(int bufferSize) {}

    public void func_181668_a(int mode, VertexFormat format) {
        reset();
        this.mode = mode;
        this.format = format;
    }

    public void func_178977_d() {}

    void reset() { vertexCount = 0; }

    public WorldRenderer func_181662_b(double x, double y, double z) { return this; }
    public WorldRenderer func_181673_a(double u, double v) { return this; }
    public WorldRenderer func_181666_a(float red, float green, float blue, float alpha) { return this; }
    public WorldRenderer func_181669_b(int red, int green, int blue, int alpha) { return this; }
    public WorldRenderer func_181663_c(float x, float y, float z) { return this; }

    public void func_181675_d() { vertexCount++; }

    public VertexFormat func_178973_g() { return format; }
    public int func_178979_i() { return mode; }
    public int func_178989_h() { return vertexCount; }
    /**
     * This returns a new zero-filled buffer sized for the counted vertices, while the game's holds
     * the written vertex data.
     */
    public ByteBuffer func_178966_f() { return ByteBuffer.allocateDirect(vertexCount * format.func_177338_f()); }
}
