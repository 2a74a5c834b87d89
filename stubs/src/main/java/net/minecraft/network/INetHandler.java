// Stand-in for Minecraft 1.8.9's net.minecraft.network.INetHandler: what a connection hands its packets to.
package net.minecraft.network;

/**
 * Declares no method here, unlike Minecraft's, which declares the disconnect callback.
 */
public interface INetHandler {
}
