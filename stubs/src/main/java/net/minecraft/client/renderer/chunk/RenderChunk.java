// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.chunk.RenderChunk. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.chunk;

public class RenderChunk {
}
