// Stand-in for Minecraft 1.8.9's net.minecraft.network.EnumPacketDirection: which way a packet travels.
package net.minecraft.network;

public enum EnumPacketDirection {
    SERVERBOUND,
    CLIENTBOUND
}
