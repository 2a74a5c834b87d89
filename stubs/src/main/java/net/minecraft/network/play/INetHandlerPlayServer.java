// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.INetHandlerPlayServer: the server's handler of play packets.
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;

/**
 * Unlike this stub, the game's interface also handles tab completion, client settings and more.
 */
public interface INetHandlerPlayServer extends INetHandler {
    void func_147354_a(net.minecraft.network.play.client.C01PacketChatMessage packet);

    void func_147340_a(net.minecraft.network.play.client.C02PacketUseEntity packet);

    void func_147347_a(net.minecraft.network.play.client.C03PacketPlayer packet);

    void func_147345_a(net.minecraft.network.play.client.C07PacketPlayerDigging packet);

    void func_147346_a(net.minecraft.network.play.client.C08PacketPlayerBlockPlacement packet);

    void func_147355_a(net.minecraft.network.play.client.C09PacketHeldItemChange packet);

    void func_147349_a(net.minecraft.network.play.client.C17PacketCustomPayload packet);
}
