// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S2DPacketOpenWindow: the server opens a window of slots.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.IChatComponent;

public class S2DPacketOpenWindow implements Packet<INetHandlerPlayClient> {
    private int windowId;
    private String inventoryType;
    private IChatComponent windowTitle;
    private int slotCount;

    public S2DPacketOpenWindow() {
    }

    public S2DPacketOpenWindow(int windowId, String inventoryType, IChatComponent windowTitle, int slotCount) {
        this.windowId = windowId;
        this.inventoryType = inventoryType;
        this.windowTitle = windowTitle;
        this.slotCount = slotCount;
    }

    public int func_148901_c() {
        return windowId;
    }

    public String func_148902_e() {
        return inventoryType;
    }

    public IChatComponent func_179840_c() {
        return windowTitle;
    }

    public int func_148898_f() {
        return slotCount;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        windowId = buf.readUnsignedByte();
        inventoryType = buf.readString(32);
        windowTitle = buf.readChatComponent();
        // No entity id follows for horse windows here; Minecraft 1.8.9 reads one more int when the
        // type is "EntityHorse".
        slotCount = buf.readUnsignedByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeByte(windowId);
        buf.func_180714_a(inventoryType);
        buf.func_179256_a(windowTitle);
        buf.writeByte(slotCount);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleOpenWindow(this);
    }
}
