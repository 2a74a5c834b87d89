// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.Tessellator: hands out the shared vertex buffer; drawing does nothing.
package net.minecraft.client.renderer;

public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();
    private final WorldRenderer worldRenderer = new WorldRenderer(2097152);

    public static Tessellator func_178181_a() { return INSTANCE; }

    public WorldRenderer func_178180_c() { return worldRenderer; }

    public void func_78381_a() { worldRenderer.reset(); }
}
