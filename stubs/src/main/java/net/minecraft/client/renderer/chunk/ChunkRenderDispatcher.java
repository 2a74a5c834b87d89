// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.chunk.ChunkRenderDispatcher. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
}
