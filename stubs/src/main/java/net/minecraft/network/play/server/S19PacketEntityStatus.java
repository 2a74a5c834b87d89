// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S19PacketEntityStatus: a status code for an entity (2 = hurt, ...).
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.World;

public class S19PacketEntityStatus implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private byte status;

    public S19PacketEntityStatus() {
    }

    public S19PacketEntityStatus(Entity entity, byte status) {
        this.entityId = entity.func_145782_y();
        this.status = status;
    }

    public Entity func_149161_a(World world) {
        return world.func_73045_a(entityId);
    }

    public byte func_149160_c() {
        return status;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readInt();
        status = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeInt(entityId);
        buf.writeByte(status);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityStatus(this);
    }
}
