// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S13PacketDestroyEntities: entities leave the client's world.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S13PacketDestroyEntities implements Packet<INetHandlerPlayClient> {
    private int[] entityIDs;

    public S13PacketDestroyEntities() {
    }

    public S13PacketDestroyEntities(int... entityIDs) {
        this.entityIDs = entityIDs;
    }

    public int[] func_149098_c() { return entityIDs; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityIDs = new int[buf.readVarInt()];
        for (int i = 0; i < entityIDs.length; i++) entityIDs[i] = buf.readVarInt();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityIDs.length);
        for (int id : entityIDs) buf.func_150787_b(id);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleDestroyEntities(this);
    }
}
