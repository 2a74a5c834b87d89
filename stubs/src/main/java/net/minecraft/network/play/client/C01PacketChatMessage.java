// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C01PacketChatMessage: a chat line or command the client sends.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C01PacketChatMessage implements Packet<INetHandlerPlayServer> {
    private String message;

    public C01PacketChatMessage() {
    }

    public C01PacketChatMessage(String message) {
        this.message = message.length() > 100 ? message.substring(0, 100) : message;
    }

    public String func_149439_c() {
        return message;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        message = buf.readString(100);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(message);
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147354_a(this);
    }
}
