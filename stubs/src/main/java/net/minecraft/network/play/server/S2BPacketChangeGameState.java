// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S2BPacketChangeGameState: a change of game state with its value (3 = the game mode,
// 6 = an arrow hit a player, ...).
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S2BPacketChangeGameState implements Packet<INetHandlerPlayClient> {
    private int state;
    private float value;

    public S2BPacketChangeGameState() {
    }

    public S2BPacketChangeGameState(int state, float value) {
        this.state = state;
        this.value = value;
    }

    public int func_149138_c() {
        return state;
    }

    public float func_149137_d() {
        return value;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        state = buf.readUnsignedByte();
        value = buf.readFloat();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.writeByte(state);
        buf.writeFloat(value);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleChangeGameState(this);
    }
}
