// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S31PacketWindowProperty: a window property; it carries nothing here.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * Empty; Minecraft 1.8.9 reads a window id, property and value.
 */
public class S31PacketWindowProperty implements Packet<INetHandlerPlayClient> {
    @Override
    public void func_148837_a(PacketBuffer buf) {
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
