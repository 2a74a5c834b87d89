/*
 * Serves as a FakePlayer's server-direction NetworkManager. Both send overloads go to take, which
 * uses only velocity packets whose entity id matches player and queues the components divided by
 * 8000. The other overrides do nothing or return fixed flags.
 */
package de.dranetor.client.module.general.fake;

import io.netty.channel.local.LocalAddress;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.SocketAddress;

import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.util.IChatComponent;

/**
 * A connection without a channel: every outgoing packet is discarded, except
 * entity velocity packets for the fake player, which are queued on it so it
 * receives knockback.
 */
final class FakeNet extends NetworkManager {

    /**
     * Stays null until assigned; until then take ignores every packet.
     */
    FakePlayer player;

    FakeNet() {
        super(EnumPacketDirection.SERVERBOUND);
    }

    public void func_179290_a(Packet packetIn) {
        take(packetIn);
    }

    @SafeVarargs
    public final void func_179288_a(Packet packetIn, GenericFutureListener<? extends Future<? super Void>> listener, GenericFutureListener<? extends Future<? super Void>>... listeners) {
        take(packetIn);
    }

    private void take(Packet packet) {
        if (packet instanceof S12PacketEntityVelocity && player != null && ((S12PacketEntityVelocity) packet).func_149412_c() == player.func_145782_y()) {
            S12PacketEntityVelocity velocity = (S12PacketEntityVelocity) packet;
            player.queueVelocity(velocity.func_149411_d() / 8000.0, velocity.func_149410_e() / 8000.0, velocity.func_149409_f() / 8000.0);
        }
    }

    /**
     * Left empty, so calls to these methods have no effect.
     */
    public void func_150718_a(IChatComponent message) {
    }

    public void func_74428_b() {
    }

    public void func_179293_l() {
    }

    public void func_150721_g() {
    }

    @Override
    public boolean func_150724_d() {
        return true;
    }

    public boolean func_179291_h() {
        return false;
    }

    @Override
    public boolean func_150731_c() {
        return true;
    }

    public SocketAddress func_74430_c() {
        return new LocalAddress("ascend-bot");
    }
}
