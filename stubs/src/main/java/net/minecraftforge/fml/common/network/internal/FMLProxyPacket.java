// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.internal.FMLProxyPacket: a custom payload on a named channel.
package net.minecraftforge.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

public class FMLProxyPacket {
    private final String channel;
    private final ByteBuf payload;

    public FMLProxyPacket(ByteBuf payload, String channel) {
        this.payload = payload;
        this.channel = channel;
    }

    public String channel() {
        return channel;
    }

    public ByteBuf payload() {
        return payload;
    }
}
