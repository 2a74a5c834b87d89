// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.network.NetworkRegistry. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.network;

public class NetworkRegistry {
}
