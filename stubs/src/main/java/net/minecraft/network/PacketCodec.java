// Stand-in plumbing for Minecraft 1.8.9's connections over TCP (the game's own framing, compression and encryption are not
// rebuilt): each packet travels as one frame, its length first, then its state and id in the registry of EnumConnectionState and
// what the packet writes of itself (func_148840_b); the receiving end makes the packet of that id and lets it read itself
// (func_148837_a).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.List;

public class PacketCodec extends ByteToMessageCodec<Packet> {
    /** Which way the packets this end reads travel. */
    private final EnumPacketDirection receives;

    private PacketCodec(EnumPacketDirection receives) {
        this.receives = receives;
    }

    /** Sets up a connected channel's pipeline: the frames, this codec, and the manager as its "packet_handler". */
    public static void install(Channel channel, NetworkManager manager, EnumPacketDirection receives) {
        channel.pipeline().addLast("splitter", new LengthFieldBasedFrameDecoder(1 << 24, 0, 4, 0, 4))
                .addLast("prepender", new LengthFieldPrepender(4))
                .addLast("codec", new PacketCodec(receives))
                .addLast("packet_handler", manager);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) throws Exception {
        EnumPacketDirection sends = receives == EnumPacketDirection.CLIENTBOUND ? EnumPacketDirection.SERVERBOUND : EnumPacketDirection.CLIENTBOUND;
        for (EnumConnectionState state : EnumConnectionState.values()) {
            Integer id = state.func_179246_a(sends, packet);
            if (id == null) continue;
            // A packet buffer is a view with indices of its own, so the packet writes into a buffer of its own first.
            PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
            // The state byte and the 4-byte frame length are not Minecraft's, whose frames carry a
            // var-int length and then only the var-int id.
            buf.writeByte(state.ordinal());
            buf.func_150787_b(id);
            packet.func_148840_b(buf);
            out.writeBytes(buf.unwrap(), 0, buf.writerIndex());
            return;
        }
        throw new EncoderException("No id for " + packet.getClass().getSimpleName());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        byte[] frame = new byte[in.readableBytes()];
        in.readBytes(frame);
        PacketBuffer buf = new PacketBuffer(Unpooled.wrappedBuffer(frame));
        int id = -1;
        int state = buf.readUnsignedByte();
        Packet packet = state < EnumConnectionState.values().length ? EnumConnectionState.values()[state].func_179244_a(receives, id = buf.readVarInt()) : null;
        if (packet == null) throw new DecoderException("Bad packet id " + id + " in state " + state);
        packet.func_148837_a(buf);
        // Bytes the packet leaves unread are ignored, unlike Minecraft, which rejects a packet
        // larger than expected.
        out.add(packet);
    }
}
