// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S09PacketHeldItemChange: the server selects a hotbar slot.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S09PacketHeldItemChange implements Packet<INetHandlerPlayClient> {
    public int slot;

    public S09PacketHeldItemChange() {
    }

    public S09PacketHeldItemChange(int slot) {
        this.slot = slot;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        slot = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeByte(slot);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleHeldItemChange(this);
    }
}
