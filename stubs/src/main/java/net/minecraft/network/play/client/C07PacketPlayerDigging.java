// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C07PacketPlayerDigging: the client starts, stops or finishes breaking a block.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

public class C07PacketPlayerDigging implements Packet<INetHandlerPlayServer> {
    /**
     * The game's Action also has DROP_ALL_ITEMS, DROP_ITEM and RELEASE_USE_ITEM; reading their
     * ordinals 3 to 5 here throws ArrayIndexOutOfBoundsException.
     */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }

    private BlockPos position;
    private EnumFacing facing;
    private Action status;

    public C07PacketPlayerDigging() {
    }

    public C07PacketPlayerDigging(Action status, BlockPos position, EnumFacing facing) {
        this.status = status;
        this.position = position;
        this.facing = facing;
    }

    public BlockPos func_179715_a() { return position; }
    public EnumFacing func_179714_b() { return facing; }
    public Action func_180762_c() { return status; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        status = Action.values()[buf.readVarInt()];
        position = buf.func_179259_c();
        facing = EnumFacing.values()[buf.readUnsignedByte()];
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(status.ordinal());
        buf.func_179255_a(position);
        buf.writeByte(facing.ordinal());
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147345_a(this);
    }
}
