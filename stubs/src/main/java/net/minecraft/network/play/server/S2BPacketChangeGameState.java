// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S2BPacketChangeGameState: a change of game state (6 = an arrow hit a player, ...).
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S2BPacketChangeGameState implements Packet<INetHandlerPlayClient> {
    private int state;

    public int func_149138_c() {
        return state;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        state = buf.readUnsignedByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeByte(state);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
