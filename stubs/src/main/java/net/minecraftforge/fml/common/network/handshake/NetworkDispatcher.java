// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.handshake.NetworkDispatcher: Forge's handler of a connection, found under a channel attribute.
package net.minecraftforge.fml.common.network.handshake;

import io.netty.util.AttributeKey;

import net.minecraft.network.NetworkManager;

public class NetworkDispatcher {
    public static final AttributeKey<NetworkDispatcher> FML_DISPATCHER = AttributeKey.valueOf("fml:dispatcher");
    private final NetworkManager manager;

    public NetworkDispatcher(NetworkManager manager) {
        this.manager = manager;
    }
}
