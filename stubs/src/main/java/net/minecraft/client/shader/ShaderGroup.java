// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderGroup: a post-processing chain; without GL it holds no passes and
// drawing does nothing.
package net.minecraft.client.shader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class ShaderGroup {
    private final List<Shader> field_148031_d = new ArrayList<>();

    public ShaderGroup(TextureManager textureManager, IResourceManager resourceManager, Framebuffer mainFramebuffer,
            ResourceLocation location) {}

    public void func_148026_a(int width, int height) {}
    public void func_148018_a(float partialTicks) {}
    public void func_148021_a() { field_148031_d.clear(); }
}
