// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S3APacketTabComplete: the server's completions of a chat line.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S3APacketTabComplete implements Packet<INetHandlerPlayClient> {
    private String[] matches = new String[0];

    public String[] func_149630_c() {
        return matches;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        matches = new String[buf.readVarInt()];
        for (int i = 0; i < matches.length; i++) matches[i] = buf.readString(32767);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(matches.length);
        for (String match : matches) buf.func_180714_a(match);
    }

    /**
     * Empty here; Minecraft 1.8.9 passes the packet to the handler's tab-complete method.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
