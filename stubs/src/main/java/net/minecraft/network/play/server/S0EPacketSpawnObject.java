// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S0EPacketSpawnObject: an object appears (an item, TNT, a projectile),
// by its object type, with its data and motion.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S0EPacketSpawnObject implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int x, y, z;
    private int speedX, speedY, speedZ;
    private int pitch, yaw;
    private int type;
    private int data;

    public S0EPacketSpawnObject() {
    }

    public S0EPacketSpawnObject(Entity entity, int type, int data) {
        entityId = entity.func_145782_y();
        x = (int) Math.floor(entity.field_70165_t * 32.0D);
        y = (int) Math.floor(entity.field_70163_u * 32.0D);
        z = (int) Math.floor(entity.field_70161_v * 32.0D);
        pitch = (int) Math.floor(entity.field_70125_A * 256.0F / 360.0F);
        yaw = (int) Math.floor(entity.field_70177_z * 256.0F / 360.0F);
        this.type = type;
        this.data = data;
        // Speeds are set here whatever data is; Minecraft's constructor sets them only when data
        // is above 0, so with data 0 or less its getters give 0 speeds. Either way they are sent
        // only when data is above 0.
        speedX = (int) (Math.max(-3.9D, Math.min(3.9D, entity.field_70159_w)) * 8000.0D);
        speedY = (int) (Math.max(-3.9D, Math.min(3.9D, entity.field_70181_x)) * 8000.0D);
        speedZ = (int) (Math.max(-3.9D, Math.min(3.9D, entity.field_70179_y)) * 8000.0D);
    }

    public int func_149001_c() { return entityId; }
    public int func_148997_d() { return x; }
    public int func_148998_e() { return y; }
    public int func_148994_f() { return z; }
    public int func_149010_g() { return speedX; }
    public int func_149004_h() { return speedY; }
    public int func_148999_i() { return speedZ; }
    public int func_149008_j() { return pitch; }
    public int func_149006_k() { return yaw; }
    public int func_148993_l() { return type; }
    public int func_149009_m() { return data; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        type = buf.readByte();
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        pitch = buf.readByte();
        yaw = buf.readByte();
        data = buf.readInt();
        if (data > 0) {
            speedX = buf.readShort();
            speedY = buf.readShort();
            speedZ = buf.readShort();
        }
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(type);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeByte(pitch);
        buf.writeByte(yaw);
        buf.writeInt(data);
        if (data > 0) {
            buf.writeShort(speedX);
            buf.writeShort(speedY);
            buf.writeShort(speedZ);
        }
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleSpawnObject(this);
    }
}
