// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S23PacketBlockChange: one block changes.
package net.minecraft.network.play.server;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;

public class S23PacketBlockChange implements Packet<INetHandlerPlayClient> {
    private BlockPos pos;
    private IBlockState state;

    public S23PacketBlockChange() {
    }

    public S23PacketBlockChange(World world, BlockPos pos) {
        this.pos = pos;
        this.state = world.func_180495_p(pos);
    }

    public BlockPos func_179827_b() {
        return pos;
    }

    public IBlockState func_180728_a() {
        return state;
    }

    /**
     * In this stub a state travels as its Block.func_176210_f id, with the metadata shifted left
     * 12, while Minecraft sends the block id shifted left 4 plus the metadata.
     */
    @Override
    public void func_148837_a(PacketBuffer buf) {
        pos = buf.func_179259_c();
        state = Block.func_176220_d(buf.readVarInt());
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_179255_a(pos);
        buf.func_150787_b(Block.func_176210_f(state));
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleBlockChange(this);
    }
}
