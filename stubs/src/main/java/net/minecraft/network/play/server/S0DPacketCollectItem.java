// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S0DPacketCollectItem: an entity picks up an item entity.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S0DPacketCollectItem implements Packet<INetHandlerPlayClient> {
    private int collectedId;
    private int collectorId;

    public S0DPacketCollectItem() {
    }

    public S0DPacketCollectItem(int collectedId, int collectorId) {
        this.collectedId = collectedId;
        this.collectorId = collectorId;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        collectedId = buf.readVarInt();
        collectorId = buf.readVarInt();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(collectedId);
        buf.func_150787_b(collectorId);
    }

    /**
     * Does nothing in this stub; Minecraft's packet hands itself to the handler's collect-item
     * method.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
