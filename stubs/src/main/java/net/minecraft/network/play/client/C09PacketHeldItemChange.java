// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C09PacketHeldItemChange: the client selects a hotbar slot.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C09PacketHeldItemChange implements Packet<INetHandlerPlayServer> {
    private int slotId;

    public C09PacketHeldItemChange() {
    }

    public C09PacketHeldItemChange(int slotId) {
        this.slotId = slotId;
    }

    public int func_149614_c() { return slotId; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        slotId = buf.readShort();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeShort(slotId);
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147355_a(this);
    }
}
