// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S19PacketEntityHeadLook: an entity turns its head.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.World;

public class S19PacketEntityHeadLook implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private byte yaw;

    public Entity func_149381_a(World world) {
        return world.func_73045_a(entityId);
    }

    public byte func_149380_c() {
        return yaw;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        yaw = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(yaw);
    }

    /**
     * The body is empty in this stub, while Minecraft's packet passes itself to the handler's
     * handleEntityHeadLook.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
