// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.EntityRenderer: renders the world view and its post-processing
// shader; without GL no shader is loaded and drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.util.ResourceLocation;

public class EntityRenderer {
    private ItemRenderer itemRenderer;
    private ShaderGroup theShaderGroup;

    public EntityRenderer(Minecraft mc, ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public boolean func_147702_a() { return theShaderGroup != null; }

    public ShaderGroup func_147706_e() { return theShaderGroup; }

    public void func_175069_a(ResourceLocation location) {}

    public void func_181022_b() {
        if (theShaderGroup != null) theShaderGroup.func_148021_a();
        theShaderGroup = null;
    }

    public void func_147704_a(int width, int height) {}
    public void func_180436_i() {}
    public void func_175072_h() {}
    public void func_78471_a(float partialTicks, long finishTimeNano) {}
    public void func_78473_a(float partialTicks) {}
    public void func_78478_c() {}
}
