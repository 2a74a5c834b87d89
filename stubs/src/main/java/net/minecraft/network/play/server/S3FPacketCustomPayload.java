// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S3FPacketCustomPayload: bytes from the server on a named channel.
package net.minecraft.network.play.server;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S3FPacketCustomPayload implements Packet<INetHandlerPlayClient> {
    private String channel;
    private PacketBuffer data;

    public String func_149169_c() {
        return channel;
    }

    public PacketBuffer func_180735_b() {
        return data;
    }

    /** The channel name, then the payload up to the end of the packet. */
    @Override
    public void func_148837_a(PacketBuffer buf) {
        channel = buf.readString(20);
        // No size limit here; Minecraft 1.8.9 throws an IOException when the remaining payload
        // exceeds 1048576 bytes.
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
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleCustomPayload(this);
    }
}
