// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S1EPacketRemoveEntityEffect: a potion effect leaves an entity: the entity id and the effect's id.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S1EPacketRemoveEntityEffect implements Packet<INetHandlerPlayClient> {
    private int entityId;
    public int effectId;

    public int func_149076_c() {
        return entityId;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        effectId = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(effectId);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleRemoveEntityEffect(this);
    }
}
