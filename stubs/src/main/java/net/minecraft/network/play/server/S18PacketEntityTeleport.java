// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S18PacketEntityTeleport: an entity is placed anew, with its look.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S18PacketEntityTeleport implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private byte yaw, pitch;

    public int func_149451_c() {
        return entityId;
    }

    public byte func_149450_g() {
        return yaw;
    }

    public byte func_149447_h() {
        return pitch;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        yaw = buf.readByte();
        pitch = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(yaw);
        buf.writeByte(pitch);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
