// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.IReloadableResourceManager: a resource manager that keeps reload listeners.
package net.minecraft.client.resources;

public interface IReloadableResourceManager extends IResourceManager {
    void func_110542_a(IResourceManagerReloadListener listener);
}
