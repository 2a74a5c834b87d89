// Stand-in for Minecraft 1.8.9's net.minecraft.network.NetworkSystem: the server's network listeners. A listener really binds
// its address and port and accepts connections; each gets a server end (NetworkManager over PacketCodec, a plain stand-in, not
// the game's protocol) whose first packet logs its player in (NetHandlerLoginServer).
package net.minecraft.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.NetHandlerLoginServer;

public class NetworkSystem {
    private final List<ChannelFuture> endpoints = Collections.synchronizedList(new ArrayList<>());
    private final MinecraftServer server;
    private NioEventLoopGroup group;

    public NetworkSystem(MinecraftServer server) {
        this.server = server;
    }

    public void func_151265_a(InetAddress address, int port) {
        synchronized (endpoints) {
            if (group == null) group = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Server IO", true));
            endpoints.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel channel) {
                    NetworkManager manager = new NetworkManager(EnumPacketDirection.SERVERBOUND);
                    PacketCodec.install(channel, manager, EnumPacketDirection.SERVERBOUND);
                    // Each connection starts at log-in with no handshake, unlike Minecraft, which
                    // first gives it a handshake handler and keeps it in a list it ticks.
                    manager.func_150719_a(new NetHandlerLoginServer(server, manager));
                }
            }).localAddress(address, port).bind().syncUninterruptibly());
        }
    }
}
