// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S21PacketChunkData: a chunk is sent again; it carries the chunk's place and section mask, not its blocks.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.chunk.Chunk;

public class S21PacketChunkData implements Packet<INetHandlerPlayClient> {
    private int chunkX, chunkZ;
    private boolean fullChunk;
    private int sectionMask;

    public S21PacketChunkData() {
    }

    public S21PacketChunkData(Chunk chunk, boolean fullChunk, int sectionMask) {
        this.chunkX = chunk.field_76635_g;
        this.chunkZ = chunk.field_76647_h;
        this.fullChunk = fullChunk;
        this.sectionMask = sectionMask;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        chunkX = buf.readInt();
        chunkZ = buf.readInt();
        fullChunk = buf.readBoolean();
        sectionMask = buf.readUnsignedShort();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.writeBoolean(fullChunk);
        buf.writeShort(sectionMask);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
