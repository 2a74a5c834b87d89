// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S1DPacketEntityEffect: a potion effect on an entity: the entity id, the effect's id, amplifier and duration in ticks.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S1DPacketEntityEffect implements Packet<INetHandlerPlayClient> {
    private int entityId;
    public int effectId, amplifier, duration;

    public int func_149426_d() {
        return entityId;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        effectId = buf.readByte();
        amplifier = buf.readByte();
        duration = buf.readVarInt();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeByte(effectId);
        buf.writeByte(amplifier);
        buf.func_150787_b(duration);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityEffect(this);
    }
}
