// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.IResourceManagerReloadListener: called when resources are reloaded.
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager manager);
}
