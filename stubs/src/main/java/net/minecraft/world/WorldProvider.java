// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldProvider: a world's dimension, sky flag and Forge's sky and cloud renderers.
package net.minecraft.world;

import net.minecraftforge.client.IRenderHandler;

public abstract class WorldProvider {
    protected World field_76579_a;
    protected int field_76574_g;
    protected boolean field_76576_e;
    private IRenderHandler skyRenderer, cloudRenderer;

    /**
     * Only stores the world, where Minecraft's also sets the terrain type, chunk manager and light
     * table.
     */
    public final void func_76558_a(World world) { field_76579_a = world; }

    public int func_177502_q() { return field_76574_g; }
    public boolean func_177495_o() { return field_76576_e; }

    public IRenderHandler getSkyRenderer() { return skyRenderer; }
    public void setSkyRenderer(IRenderHandler renderer) { skyRenderer = renderer; }
    public IRenderHandler getCloudRenderer() { return cloudRenderer; }
    public void setCloudRenderer(IRenderHandler renderer) { cloudRenderer = renderer; }
}
