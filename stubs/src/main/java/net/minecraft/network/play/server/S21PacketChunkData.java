// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S21PacketChunkData: a chunk is sent again; it carries the chunk's place and section mask,
// and, made from a chunk, a copy of the masked sections' blocks, written as each block's state id (Block.func_176210_f).
package net.minecraft.network.play.server;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.BlockPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class S21PacketChunkData implements Packet<INetHandlerPlayClient> {
    private int chunkX, chunkZ;
    private boolean fullChunk;
    private int sectionMask;
    private IBlockState[][] blocks;

    public S21PacketChunkData() {
    }

    /**
     * This stub copies only block states, while Minecraft's packet also packs block light, sky
     * light where the world has it, and biomes for a full chunk.
     */
    public S21PacketChunkData(Chunk chunk, boolean fullChunk, int sectionMask) {
        this.chunkX = chunk.field_76635_g;
        this.chunkZ = chunk.field_76647_h;
        this.fullChunk = fullChunk;
        this.sectionMask = sectionMask;
        blocks = new IBlockState[16][];
        for (int s = 0; s < 16; s++) {
            ExtendedBlockStorage section = chunk.func_76587_i()[s];
            if ((sectionMask >> s & 1) == 0 || section == null) continue;
            blocks[s] = new IBlockState[4096];
            for (int i = 0; i < 4096; i++) blocks[s][i] = section.func_177485_a(i & 15, i >> 8, i >> 4 & 15);
        }
    }

    /** Stand-in plumbing for the client's handler: the copied sections (an empty one as air) into the world's chunk at the packet's place, then a redraw of it. */
    public void load(WorldClient world) {
        if (blocks == null) return;
        world.func_73025_a(chunkX, chunkZ, true);
        Chunk chunk = world.func_72964_e(chunkX, chunkZ);
        for (int s = 0; s < 16; s++) {
            if ((sectionMask >> s & 1) == 0 || blocks[s] == null && chunk.func_76587_i()[s] == null) continue;
            for (int i = 0; i < 4096; i++)
                chunk.func_177436_a(new BlockPos(chunkX << 4 | i & 15, s << 4 | i >> 8, chunkZ << 4 | i >> 4 & 15),
                        blocks[s] == null ? Blocks.field_150350_a.func_176223_P() : blocks[s][i]);
        }
        world.func_147458_c(chunkX << 4, 0, chunkZ << 4, (chunkX << 4) + 15, 255, (chunkZ << 4) + 15);
    }

    /**
     * This stub reads a flag for each masked section and then one unsigned short per block, while
     * Minecraft reads the mask and then a single length-prefixed byte array.
     */
    @Override
    public void func_148837_a(PacketBuffer buf) {
        chunkX = buf.readInt();
        chunkZ = buf.readInt();
        fullChunk = buf.readBoolean();
        sectionMask = buf.readUnsignedShort();
        blocks = new IBlockState[16][];
        for (int s = 0; s < 16; s++) {
            if ((sectionMask >> s & 1) == 0 || !buf.readBoolean()) continue;
            blocks[s] = new IBlockState[4096];
            for (int i = 0; i < 4096; i++) blocks[s][i] = Block.func_176220_d(buf.readUnsignedShort());
        }
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.writeBoolean(fullChunk);
        buf.writeShort(sectionMask);
        for (int s = 0; s < 16; s++) {
            if ((sectionMask >> s & 1) == 0) continue;
            buf.writeBoolean(blocks != null && blocks[s] != null);
            if (blocks != null && blocks[s] != null) for (IBlockState state : blocks[s]) buf.writeShort(Block.func_176210_f(state));
        }
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleChunkData(this);
    }
}
