// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S29PacketSoundEffect: a sound at a place.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S29PacketSoundEffect implements Packet<INetHandlerPlayClient> {
    private String soundName;
    private double x, y, z;
    private float volume, pitch;

    public S29PacketSoundEffect() {
    }

    public S29PacketSoundEffect(String soundName, double x, double y, double z, float volume, float pitch) {
        this.soundName = soundName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    public String func_149212_c() {
        return soundName;
    }

    public double func_149207_d() {
        return x;
    }

    public double func_149211_e() {
        return y;
    }

    public double func_149210_f() {
        return z;
    }

    public float func_149208_g() {
        return volume;
    }

    public float func_149209_h() {
        return pitch;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        soundName = buf.readString(256);
        // Position and pitch are doubles and a float here; Minecraft 1.8.9 sends the position as
        // ints scaled by 8, the pitch as an unsigned byte.
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        volume = buf.readFloat();
        pitch = buf.readFloat();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(soundName);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleSoundEffect(this);
    }
}
