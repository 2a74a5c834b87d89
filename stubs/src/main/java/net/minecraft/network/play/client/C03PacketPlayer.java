// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C03PacketPlayer: the client tells the server where its player is, each tick.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C03PacketPlayer implements Packet<INetHandlerPlayServer> {
    public double x, y, z;
    public float yaw, pitch;
    public boolean onGround;

    public C03PacketPlayer() {
    }

    public C03PacketPlayer(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        yaw = buf.readFloat();
        pitch = buf.readFloat();
        onGround = buf.readBoolean();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        // The game's class sends only the on-ground flag, its subclasses adding position and look;
        // this stub always sends all six.
        buf.writeDouble(x).writeDouble(y).writeDouble(z).writeFloat(yaw).writeFloat(pitch).writeBoolean(onGround);
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147347_a(this);
    }
}
