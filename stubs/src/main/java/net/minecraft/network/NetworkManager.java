// Stand-in for Minecraft 1.8.9's net.minecraft.network.NetworkManager: one end of a connection, the "packet_handler" of a netty pipeline. Without a socket it sits on an EmbeddedChannel; the two ends of a local connection hand packets to each other's pipeline.
// Over TCP (a plain stand-in, not the game's protocol: see PacketCodec) packets are written to the socket, and those read are
// handled on the game thread, which also runs the integrated server here.
package net.minecraft.network;

import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

public class NetworkManager extends SimpleChannelInboundHandler<Packet> {
    private final EnumPacketDirection direction;
    private Channel channel;
    private INetHandler packetListener;
    private EnumConnectionState state;
    private NetworkManager peer;
    private static final String CLIENT_IO_NAME = "Netty Local Client IO";
    private static final ExecutorService CLIENT_IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, CLIENT_IO_NAME);
        thread.setDaemon(true);
        return thread;
    });

    /** The client connections' network threads. */
    private static NioEventLoopGroup clientGroup;

    public NetworkManager(EnumPacketDirection direction) {
        this.direction = direction;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    /** A client's connection to the server at the address and port over TCP, its pipeline set up. */
    public static NetworkManager func_181124_a(InetAddress address, int port, boolean useNativeTransport) {
        NetworkManager manager = new NetworkManager(EnumPacketDirection.CLIENTBOUND);
        synchronized (NetworkManager.class) {
            // useNativeTransport is ignored, unlike Minecraft, which uses epoll when it is set and
            // available.
            if (clientGroup == null) clientGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Client IO", true));
        }
        new Bootstrap().group(clientGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                // No read timeout is installed, unlike Minecraft, whose client pipeline closes
                // after 30 seconds without data.
                PacketCodec.install(channel, manager, EnumPacketDirection.CLIENTBOUND);
            }
        }).connect(address, port).syncUninterruptibly();
        return manager;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        // A read is handled whether or not the channel is still open, unlike Minecraft, which
        // handles it only while the channel is open.
        if (channel instanceof SocketChannel) Minecraft.func_71410_x().func_152344_a(() -> handle(packet));
        else handle(packet);
    }

    /** The other end closed the connection: its end is closed here too, on the game thread. */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (channel instanceof SocketChannel) Minecraft.func_71410_x().func_152344_a(() -> closed(new ChatComponentText("End of stream")));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closes without a reason, unlike Minecraft, which closes with a generic disconnect
        // message naming the exception.
        ctx.close();
    }

    private void handle(Packet packet) {
        if (packetListener == null) return;
        try {
            // The play handler's methods first hand a packet that arrives off the game thread to it (here for all at once).
            if (packetListener instanceof NetHandlerPlayClient) PacketThreadUtil.func_180031_a(packet, packetListener, Minecraft.func_71410_x());
            packet.func_148833_a(packetListener);
        } catch (ThreadQuickExitException handedToTheGameThread) {
            // the game thread handles it
        }
    }

    /** The connection's channel; a manager that no pipeline holds yet gets an EmbeddedChannel with itself as "packet_handler". */
    public Channel channel() {
        if (channel == null) new EmbeddedChannel().pipeline().addLast("packet_handler", this);
        return channel;
    }

    public void func_150719_a(INetHandler handler) {
        packetListener = handler;
    }

    public INetHandler getNetHandler() {
        return packetListener;
    }

    public void func_150723_a(EnumConnectionState newState) {
        state = newState;
    }

    /**
     * Sends the packet: on a local connection it runs through the other end's pipeline, the client end's on the client's network
     * thread as in the game (the sender waits until it is read there; a sender on the game thread then runs what was handed to
     * it, as the game's next frame would); with no other end it goes nowhere.
     */
    public void func_179290_a(Packet packet) {
        if (channel instanceof SocketChannel) {
            // A packet sent while the socket is closed is dropped, unlike Minecraft, which queues
            // it until the channel is open.
            if (channel.isOpen()) channel.writeAndFlush(packet);
            return;
        }
        NetworkManager other = peer;
        if (other == null || !other.func_150724_d() || !func_150724_d()) return;
        if (other.direction != EnumPacketDirection.CLIENTBOUND || Thread.currentThread().getName().equals(CLIENT_IO_NAME)) {
            other.channel().pipeline().fireChannelRead(packet);
            return;
        }
        try {
            CLIENT_IO.submit(() -> other.channel().pipeline().fireChannelRead(packet)).get();
            if (Minecraft.func_71410_x().func_152345_ab()) Minecraft.func_71410_x().runScheduledTasks();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void func_179288_a(Packet packet, GenericFutureListener<? extends Future<? super Void>> listener,
            GenericFutureListener<? extends Future<? super Void>>... listeners) {
        // The listeners are never called here, unlike Minecraft, which attaches them to the
        // write's future.
        func_179290_a(packet);
    }

    public boolean func_150724_d() {
        return channel().isOpen();
    }

    public boolean func_150731_c() {
        return peer != null;
    }

    public boolean func_179292_f() {
        return false;
    }

    /** Closes the channel and the other end's; the client end announces the disconnection. */
    public void func_150718_a(IChatComponent reason) {
        if (!func_150724_d()) return;
        channel().close();
        if (peer != null) peer.func_150718_a(reason);
        // The disconnect is handled at once here, unlike Minecraft, which keeps the reason and
        // tells the handler on its next network tick.
        if (channel instanceof SocketChannel) closed(reason);
        else if (direction == EnumPacketDirection.CLIENTBOUND)
            MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(this));
    }

    /**
     * A TCP connection ended (once): the server end's player logs out; the client end announces the disconnection, leaves the
     * world and shows why.
     */
    private void closed(IChatComponent reason) {
        INetHandler handler = packetListener;
        packetListener = null;
        if (handler instanceof NetHandlerPlayServer) ((NetHandlerPlayServer) handler).func_147231_a(reason);
        if (handler == null || direction != EnumPacketDirection.CLIENTBOUND) return;
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(this));
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient current = mc.func_147114_u();
        if (current != null && current.func_147298_b() != this) return;
        if (current != null) mc.func_71403_a(null);
        mc.func_147108_a(new GuiDisconnected());
    }

    /**
     * Stand-in plumbing for whoever opens a game in this process (this is the client end): joins the two ends so that each
     * one's sent packets run through the other's pipeline, and announces the connection, to the game's own (integrated)
     * server when local, else as to a remote server.
     */
    public void connectLocal(NetworkManager server, boolean local) {
        peer = server;
        server.peer = this;
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientConnectedToServerEvent(this, local));
    }

    /** The other end of a local connection, null when there is none. */
    public NetworkManager peer() {
        return peer;
    }
}
