// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.culling.ICamera: a view volume entities are tested against.
package net.minecraft.client.renderer.culling;

/**
 * The game's version declares a box test and a position setter.
 */
public interface ICamera {
}
