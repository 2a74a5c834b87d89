// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C14PacketTabComplete: the client asks the server to complete a chat line.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class C14PacketTabComplete implements Packet<INetHandlerPlayServer> {
    private String message;

    public C14PacketTabComplete() {
    }

    public C14PacketTabComplete(String message) {
        this.message = message;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        // The game follows the text with an optional looked-at block; this stub doesn't.
        message = buf.readString(32767);
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_180714_a(message);
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
    }
}
