// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S1CPacketEntityMetadata: changed metadata of an entity.
package net.minecraft.network.play.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.DataWatcher;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.BlockPos;

public class S1CPacketEntityMetadata implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private List<DataWatcher.WatchableObject> watched;

    public S1CPacketEntityMetadata() {
    }

    public S1CPacketEntityMetadata(int entityId, List<DataWatcher.WatchableObject> watched) {
        this.entityId = entityId;
        this.watched = watched;
    }

    public int func_149375_d() {
        return entityId;
    }

    public List<DataWatcher.WatchableObject> func_149376_c() {
        return watched;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        watched = readWatched(buf);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.func_150787_b(entityId);
        DataWatcher.func_151507_a(watched, buf);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityMetadata(this);
    }

    /** Reads what DataWatcher.func_151507_a writes: per value a header byte (type << 5 | id) and the value, up to 127. */
    static List<DataWatcher.WatchableObject> readWatched(PacketBuffer buf) {
        List<DataWatcher.WatchableObject> list = new ArrayList<>();
        for (int header = buf.readUnsignedByte(); header != 127; header = buf.readUnsignedByte()) {
            int type = header >> 5, id = header & 31;
            Object value;
            switch (type) {
                case 0: value = buf.readByte(); break;
                case 1: value = buf.readShort(); break;
                case 2: value = buf.readInt(); break;
                case 3: value = buf.readFloat(); break;
                case 4: value = buf.readString(32767); break;
                // This stub reads no bytes for an item stack (type 5) and stores null, while
                // Minecraft reads the stack from the buffer.
                case 5: value = null; break;
                // Here type 7 is read as three ints into a BlockPos, while Minecraft reads it as
                // three floats into a Rotations.
                default: value = new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
            }
            list.add(new DataWatcher.WatchableObject(type, id, value));
        }
        return list;
    }
}
