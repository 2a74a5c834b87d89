// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C17PacketCustomPayload: bytes from the client on a named channel.
package net.minecraft.network.play.client;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C17PacketCustomPayload implements Packet<INetHandlerPlayServer> {
    private String channel;
    private PacketBuffer data;

    public C17PacketCustomPayload() {
    }

    /**
     * The game rejects payloads over 32767 bytes, in this constructor and when reading; this stub
     * takes any size.
     */
    public C17PacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    public String func_149559_c() {
        return channel;
    }

    public PacketBuffer func_180760_b() {
        return data;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        channel = buf.readString(20);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        data = new PacketBuffer(Unpooled.wrappedBuffer(bytes));
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(channel);
        buf.writeBytes(data, data.readerIndex(), data.readableBytes());
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147349_a(this);
    }
}
