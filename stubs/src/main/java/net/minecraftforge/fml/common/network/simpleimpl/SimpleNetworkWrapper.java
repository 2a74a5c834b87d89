// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper: a channel of messages told apart by a discriminator byte. A sent message is written to bytes, read back into a new instance on the other end of the local connection, and handed to the handler registered there for its class.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.relauncher.Side;

public class SimpleNetworkWrapper {
    private final String channel;
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<>();
    private final Map<Side, Map<Class<?>, IMessageHandler<IMessage, ?>>> handlers = new EnumMap<>(Side.class);

    public SimpleNetworkWrapper(String channel) {
        this.channel = channel;
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(Class<? extends IMessageHandler<REQ, REPLY>> handler,
            Class<REQ> type, int discriminator, Side side) {
        try {
            IMessageHandler<IMessage, ?> instance = (IMessageHandler<IMessage, ?>) handler.getDeclaredConstructor().newInstance();
            discriminators.put(type, discriminator);
            types.put(discriminator, type);
            handlers.computeIfAbsent(side, s -> new HashMap<>()).put(type, instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create handler " + handler.getName() + " on channel " + channel, e);
        }
    }

    /** To the integrated server at the other end of this client's connection; with no such server it goes nowhere. */
    public void sendToServer(IMessage message) {
        NetHandlerPlayClient client = Minecraft.func_71410_x().func_147114_u();
        NetworkManager server = client == null ? null : client.func_147298_b().peer();
        if (server != null && server.getNetHandler() instanceof NetHandlerPlayServer)
            deliver(message, Side.SERVER, new MessageContext(server.getNetHandler()));
    }

    /** To the client at the other end of the player's connection; a player without one receives nothing. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        NetHandlerPlayServer handler = player.field_71135_a;
        NetworkManager client = handler == null ? null : handler.field_147371_a.peer();
        if (client != null && client.getNetHandler() != null)
            deliver(message, Side.CLIENT, new MessageContext(client.getNetHandler()));
    }

    private void deliver(IMessage message, Side side, MessageContext context) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + channel);
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        try {
            Class<? extends IMessage> type = types.get((int) buf.readUnsignedByte());
            IMessageHandler<IMessage, ?> handler = handlers.getOrDefault(side, Map.of()).get(type);
            if (handler == null) return;
            IMessage received = type.getDeclaredConstructor().newInstance();
            try {
                received.fromBytes(buf);
            } catch (RuntimeException unreadable) {
                return; // the receiving end drops a message it cannot read
            }
            // Whatever the handler returns is dropped, unlike Forge, which sends a non-null reply
            // back on the same channel.
            handler.onMessage(received, context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create message " + message.getClass().getName(), e);
        } finally {
            buf.release();
        }
    }
}
