// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.TextureManager: keeps the textures registered under their
// locations and reloads them with the resources; binding does nothing.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

public class TextureManager implements IResourceManagerReloadListener {
    private final Map<ResourceLocation, ITextureObject> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounters = new HashMap<>();
    private IResourceManager resourceManager;

    public TextureManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Does nothing here, while the game binds the texture and first creates and loads a simple
     * texture for a location that is not registered.
     */
    public void func_110577_a(ResourceLocation location) {}

    public synchronized boolean func_110579_a(ResourceLocation location, ITextureObject texture) {
        textures.put(location, texture);
        try {
            texture.loadTexture(resourceManager);
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /** The tick of the textures that change over time (the atlases' animations). */
    public synchronized void func_110550_d() {
        for (ITextureObject texture : textures.values()) if (texture instanceof TextureMap) ((TextureMap) texture).func_94248_c();
    }

    public synchronized ITextureObject func_110581_b(ResourceLocation location) { return textures.get(location); }

    public synchronized ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        int count = dynamicCounters.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format("dynamic/%s_%d", name, count));
        func_110579_a(location, texture);
        return location;
    }

    public synchronized void func_147645_c(ResourceLocation location) {
        ITextureObject texture = textures.remove(location);
        if (texture != null) TextureUtil.func_147942_a(texture.func_110552_b());
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        List<Map.Entry<ResourceLocation, ITextureObject>> entries;
        synchronized (this) {
            resourceManager = manager;
            entries = new ArrayList<>(textures.entrySet());
        }
        for (Map.Entry<ResourceLocation, ITextureObject> entry : entries) func_110579_a(entry.getKey(), entry.getValue());
    }
}
