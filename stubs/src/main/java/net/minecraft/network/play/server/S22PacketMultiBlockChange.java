// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S22PacketMultiBlockChange: several blocks change at once.
package net.minecraft.network.play.server;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.BlockPos;

public class S22PacketMultiBlockChange implements Packet<INetHandlerPlayClient> {
    private BlockUpdateData[] changes = new BlockUpdateData[0];

    public BlockUpdateData[] func_179844_a() {
        return changes;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        // Each change carries a full block position and no chunk coordinates; Minecraft 1.8.9
        // writes chunk x and z as ints, then a packed short per change.
        changes = new BlockUpdateData[buf.readVarInt()];
        for (int i = 0; i < changes.length; i++)
            changes[i] = new BlockUpdateData(buf.func_179259_c(), Block.func_176220_d(buf.readVarInt()));
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(changes.length);
        for (BlockUpdateData change : changes) {
            buf.func_179255_a(change.pos);
            buf.func_150787_b(Block.func_176210_f(change.state));
        }
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleMultiBlockChange(this);
    }

    public static class BlockUpdateData {
        private final BlockPos pos;
        private final IBlockState state;

        public BlockUpdateData(BlockPos pos, IBlockState state) {
            this.pos = pos;
            this.state = state;
        }

        public BlockPos func_180090_a() {
            return pos;
        }

        public IBlockState func_180088_c() {
            return state;
        }
    }
}
