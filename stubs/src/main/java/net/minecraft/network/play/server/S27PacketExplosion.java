// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S27PacketExplosion: an explosion; it carries where it happened.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S27PacketExplosion implements Packet<INetHandlerPlayClient> {
    private double x, y, z;

    public double func_149148_f() {
        return x;
    }

    public double func_149143_g() {
        return y;
    }

    public double func_149145_h() {
        return z;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        // Reads only three doubles; Minecraft 1.8.9 reads float coordinates, strength, blocks and
        // player knockback.
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
