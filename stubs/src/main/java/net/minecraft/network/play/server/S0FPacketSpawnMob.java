// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S0FPacketSpawnMob: a mob appears, with its metadata.
package net.minecraft.network.play.server;

import java.io.IOException;
import java.util.List;

import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S0FPacketSpawnMob implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int type;
    private int x, y, z;
    private int velocityX, velocityY, velocityZ;
    private byte yaw, pitch, headPitch;
    private List<DataWatcher.WatchableObject> watched;

    public S0FPacketSpawnMob() {
    }

    /** The mob where it stands, with its registered number, motion and metadata. */
    public S0FPacketSpawnMob(EntityLivingBase mob) {
        entityId = mob.func_145782_y();
        type = EntityList.func_75619_a(mob);
        x = (int) Math.floor(mob.field_70165_t * 32.0D);
        y = (int) Math.floor(mob.field_70163_u * 32.0D);
        z = (int) Math.floor(mob.field_70161_v * 32.0D);
        yaw = (byte) (int) (mob.field_70177_z * 256.0F / 360.0F);
        pitch = (byte) (int) (mob.field_70125_A * 256.0F / 360.0F);
        headPitch = (byte) (int) (mob.field_70759_as * 256.0F / 360.0F);
        velocityX = (int) (Math.max(-3.9D, Math.min(3.9D, mob.field_70159_w)) * 8000.0D);
        velocityY = (int) (Math.max(-3.9D, Math.min(3.9D, mob.field_70181_x)) * 8000.0D);
        velocityZ = (int) (Math.max(-3.9D, Math.min(3.9D, mob.field_70179_y)) * 8000.0D);
        watched = mob.func_70096_w().func_75685_c();
    }

    public int func_149024_d() {
        return entityId;
    }

    public int func_149025_e() {
        return type;
    }

    /** Position in 1/32 block. */
    public int func_149023_f() {
        return x;
    }

    public int func_149034_g() {
        return y;
    }

    public int func_149029_h() {
        return z;
    }

    public int func_149026_i() {
        return velocityX;
    }

    public int func_149033_j() {
        return velocityY;
    }

    public int func_149031_k() {
        return velocityZ;
    }

    public byte func_149028_l() {
        return yaw;
    }

    public byte func_149030_m() {
        return pitch;
    }

    public byte func_149032_n() {
        return headPitch;
    }

    public List<DataWatcher.WatchableObject> func_149027_c() {
        return watched;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        type = buf.readUnsignedByte();
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        yaw = buf.readByte();
        pitch = buf.readByte();
        headPitch = buf.readByte();
        velocityX = buf.readShort();
        velocityY = buf.readShort();
        velocityZ = buf.readShort();
        watched = S1CPacketEntityMetadata.readWatched(buf);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.func_150787_b(entityId);
        buf.writeByte(type & 255);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeByte(yaw);
        buf.writeByte(pitch);
        buf.writeByte(headPitch);
        buf.writeShort(velocityX);
        buf.writeShort(velocityY);
        buf.writeShort(velocityZ);
        DataWatcher.func_151507_a(watched, buf);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleSpawnMob(this);
    }
}
