// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.network.FMLNetworkEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.network;

public class FMLNetworkEvent {
    public static class ClientConnectedToServerEvent {
    }
    public static class ClientCustomPacketEvent {
    }
    public static class ClientDisconnectionFromServerEvent {
    }
}
