// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S04PacketEntityEquipment: the equipment of an entity; it carries the entity id.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S04PacketEntityEquipment implements Packet<INetHandlerPlayClient> {
    private int entityId;

    public int func_149389_d() {
        return entityId;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
