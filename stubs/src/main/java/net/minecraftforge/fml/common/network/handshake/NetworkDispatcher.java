// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.network.handshake.NetworkDispatcher. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.network.handshake;

public class NetworkDispatcher {
}
