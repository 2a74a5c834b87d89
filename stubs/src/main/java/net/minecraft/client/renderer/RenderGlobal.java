// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.RenderGlobal. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer;

public class RenderGlobal {
}
