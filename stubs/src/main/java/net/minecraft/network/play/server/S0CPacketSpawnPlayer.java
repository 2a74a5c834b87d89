// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S0CPacketSpawnPlayer: another player appears, with its metadata.
package net.minecraft.network.play.server;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S0CPacketSpawnPlayer implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private UUID playerId;
    private int x, y, z;
    private byte yaw, pitch;
    private int currentItem;
    private List<DataWatcher.WatchableObject> watched;

    public S0CPacketSpawnPlayer() {
    }

    /** The player where it stands, with the id of its held item and its metadata. */
    public S0CPacketSpawnPlayer(EntityPlayer player) {
        entityId = player.func_145782_y();
        playerId = player.func_146103_bH().getId();
        x = (int) Math.floor(player.field_70165_t * 32.0D);
        y = (int) Math.floor(player.field_70163_u * 32.0D);
        z = (int) Math.floor(player.field_70161_v * 32.0D);
        yaw = (byte) (int) (player.field_70177_z * 256.0F / 360.0F);
        pitch = (byte) (int) (player.field_70125_A * 256.0F / 360.0F);
        currentItem = player.func_70694_bm() == null ? 0 : Item.func_150891_b(player.func_70694_bm().func_77973_b());
        watched = player.func_70096_w().func_75685_c();
    }

    public int func_148943_d() {
        return entityId;
    }

    public UUID func_179819_c() {
        return playerId;
    }

    /** Position in 1/32 block. */
    public int func_148942_f() {
        return x;
    }

    public int func_148949_g() {
        return y;
    }

    public int func_148946_h() {
        return z;
    }

    public byte func_148941_i() {
        return yaw;
    }

    public byte func_148945_j() {
        return pitch;
    }

    public int func_148947_k() {
        return currentItem;
    }

    public List<DataWatcher.WatchableObject> func_148944_c() {
        return watched;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        playerId = buf.readUuid();
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        yaw = buf.readByte();
        pitch = buf.readByte();
        currentItem = buf.readShort();
        watched = S1CPacketEntityMetadata.readWatched(buf);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.func_150787_b(entityId);
        buf.func_179252_a(playerId);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeByte(yaw);
        buf.writeByte(pitch);
        buf.writeShort(currentItem);
        DataWatcher.func_151507_a(watched, buf);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleSpawnPlayer(this);
    }
}
