// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S02PacketChat: a chat line (type 0 chat, 1 system, 2 above the hotbar).
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.IChatComponent;

public class S02PacketChat implements Packet<INetHandlerPlayClient> {
    private IChatComponent message;
    private byte type;

    public S02PacketChat() {
    }

    public S02PacketChat(IChatComponent message) {
        this.message = message;
        this.type = 1;
    }

    public IChatComponent func_148915_c() {
        return message;
    }

    public byte func_179841_c() {
        return type;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        message = buf.readChatComponent();
        type = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_179256_a(message);
        buf.writeByte(type);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleChat(this);
    }
}
