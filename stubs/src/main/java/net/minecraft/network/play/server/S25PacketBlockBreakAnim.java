// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S25PacketBlockBreakAnim: the crack stage another player makes on a block.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.BlockPos;

public class S25PacketBlockBreakAnim implements Packet<INetHandlerPlayClient> {
    private int breakerId;
    private BlockPos pos;
    private int progress;

    public int func_148845_c() {
        return breakerId;
    }

    public BlockPos func_179821_b() {
        return pos;
    }

    public int func_148846_g() {
        return progress;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        breakerId = buf.readVarInt();
        pos = buf.func_179259_c();
        progress = buf.readUnsignedByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(breakerId);
        buf.func_179255_a(pos);
        buf.writeByte(progress);
    }

    /**
     * Empty here; Minecraft 1.8.9 passes the packet to the handler's handleBlockBreakAnim.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
