// Stand-in for Minecraft 1.8.9's net.minecraft.world.chunk.IChunkProvider: hands out a world's chunks.
package net.minecraft.world.chunk;

public interface IChunkProvider {
    boolean func_73149_a(int x, int z);
    Chunk func_73154_d(int x, int z);
}
