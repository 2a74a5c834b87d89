// Stand-in for Minecraft 1.8.9: net.minecraft.client.resources.IResourceManagerReloadListener. Shell; its callers in this tree say what it holds.
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
}
