// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S2FPacketSetSlot: the server sets one slot of a window (0: the player's inventory).
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S2FPacketSetSlot implements Packet<INetHandlerPlayClient> {
    private int windowId;
    private int slot;
    private ItemStack item;

    public S2FPacketSetSlot() {
    }

    public S2FPacketSetSlot(int windowId, int slot, ItemStack item) {
        this.windowId = windowId;
        this.slot = slot;
        this.item = item == null ? null : item.func_77946_l();
    }

    public int func_149175_c() { return windowId; }
    public int func_149173_d() { return slot; }
    public ItemStack func_149174_e() { return item; }

    @Override
    public void func_148837_a(PacketBuffer buf) throws IOException {
        windowId = buf.readByte();
        slot = buf.readShort();
        item = buf.func_150791_c();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeByte(windowId);
        buf.writeShort(slot);
        buf.func_150788_a(item);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleSetSlot(this);
    }
}
