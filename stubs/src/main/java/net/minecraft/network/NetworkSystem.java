// Stand-in for Minecraft 1.8.9's net.minecraft.network.NetworkSystem: the server's network listeners. A listener really binds
// its address and port and accepts connections; no game protocol runs on them.
package net.minecraft.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class NetworkSystem {
    private final List<ChannelFuture> endpoints = Collections.synchronizedList(new ArrayList<>());
    private NioEventLoopGroup group;

    public NetworkSystem(MinecraftServer server) {}

    public void func_151265_a(InetAddress address, int port) {
        synchronized (endpoints) {
            if (group == null) group = new NioEventLoopGroup(1);
            endpoints.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInboundHandlerAdapter()).localAddress(address, port).bind().syncUninterruptibly());
        }
    }
}
