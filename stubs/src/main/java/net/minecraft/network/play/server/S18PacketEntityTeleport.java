// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S18PacketEntityTeleport: an entity is placed anew (in 1/32 block), with its look.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S18PacketEntityTeleport implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int x, y, z;
    private byte yaw, pitch;
    private boolean onGround;

    public S18PacketEntityTeleport() {
    }

    public S18PacketEntityTeleport(Entity entity) {
        entityId = entity.func_145782_y();
        x = (int) Math.floor(entity.field_70165_t * 32.0D);
        y = (int) Math.floor(entity.field_70163_u * 32.0D);
        z = (int) Math.floor(entity.field_70161_v * 32.0D);
        yaw = (byte) (int) (entity.field_70177_z * 256.0F / 360.0F);
        pitch = (byte) (int) (entity.field_70125_A * 256.0F / 360.0F);
        onGround = entity.field_70122_E;
    }

    public int func_149451_c() {
        return entityId;
    }

    public int func_149449_d() { return x; }
    public int func_149448_e() { return y; }
    public int func_149446_f() { return z; }

    public byte func_149450_g() {
        return yaw;
    }

    public byte func_149447_h() {
        return pitch;
    }

    public boolean func_179697_g() { return onGround; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        yaw = buf.readByte();
        pitch = buf.readByte();
        onGround = buf.readBoolean();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeByte(yaw);
        buf.writeByte(pitch);
        buf.writeBoolean(onGround);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityTeleport(this);
    }
}
