// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S0BPacketAnimation: an entity plays an animation (0 swing, 1 hurt, 4 critical hit, ...).
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S0BPacketAnimation implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int type;

    public int func_148978_c() {
        return entityId;
    }

    public int func_148977_d() {
        return type;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        type = buf.readUnsignedByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(type);
    }

    /**
     * Does nothing in this stub; Minecraft's packet hands itself to the handler's animation
     * method.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
