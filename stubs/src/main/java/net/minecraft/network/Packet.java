// Stand-in for Minecraft 1.8.9's net.minecraft.network.Packet: reads and writes itself on a PacketBuffer and is processed by its handler.
package net.minecraft.network;

import java.io.IOException;

public interface Packet<T extends INetHandler> {
    void func_148837_a(PacketBuffer buf) throws IOException;

    void func_148840_b(PacketBuffer buf) throws IOException;

    void func_148833_a(T handler);
}
