// Stand-in for Minecraft 1.8.9: net.minecraft.client.shader.ShaderGroup. Shell; its callers in this tree say what it holds.
package net.minecraft.client.shader;

public class ShaderGroup {
}
