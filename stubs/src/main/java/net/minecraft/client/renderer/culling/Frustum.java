// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.culling.Frustum: the camera's view volume.
package net.minecraft.client.renderer.culling;

public class Frustum implements ICamera {
}
