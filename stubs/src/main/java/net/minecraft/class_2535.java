// Stand-in for the current Minecraft's net.minecraft.class_2535 (intermediary name): a network connection; no socket here, sent packets are dropped.
package net.minecraft;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class class_2535 extends SimpleChannelInboundHandler<Object> {
    private final class_2598 side;
    private boolean open = true;

    public class_2535(class_2598 side) { this.side = side; }

    public void method_10743(class_2596<?> packet) { }
    public void method_10752(class_2596<?> packet, ChannelFutureListener listener) { }
    public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) { }
    public boolean method_10758() { return open; }
    public boolean method_10756() { return true; }
    public void method_10754() { }
    public void method_10768() { }
    /**
     * Only the open flag changes; no channel is closed here, unlike the game's disconnect.
     */
    public void method_10747(class_2561 reason) { open = false; }
    public void method_60924(class_9812 info) { open = false; }
    /**
     * No socket exists, so a fixed loopback address with port 0 is returned.
     */
    public SocketAddress method_10755() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0); }

    /** A packet came in. */
    protected void method_10770(ChannelHandlerContext context, class_2596<?> packet) { }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Object message) throws Exception {
        method_10770(context, (class_2596<?>) message);
    }
}
