// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S03PacketTimeUpdate: the server's world time.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S03PacketTimeUpdate implements Packet<INetHandlerPlayClient> {
    private long worldTime;

    public long func_149366_c() {
        return worldTime;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        // The game sends total world time, then day time; this stub one long.
        worldTime = buf.readLong();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeLong(worldTime);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleTimeUpdate(this);
    }
}
