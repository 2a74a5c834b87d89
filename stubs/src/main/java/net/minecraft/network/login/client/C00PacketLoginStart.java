// Stand-in for Minecraft 1.8.9's net.minecraft.network.login.client.C00PacketLoginStart: the client's first packet on a connection,
// its player's name.
package net.minecraft.network.login.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.network.NetHandlerLoginServer;

public class C00PacketLoginStart implements Packet<NetHandlerLoginServer> {
    private GameProfile profile;

    public C00PacketLoginStart() {
    }

    public C00PacketLoginStart(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile func_149304_c() {
        return profile;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        profile = new GameProfile(null, buf.readString(16));
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(profile.getName());
    }

    @Override
    public void func_148833_a(NetHandlerLoginServer handler) {
        handler.func_147316_a(this);
    }
}
