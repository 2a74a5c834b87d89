// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.NetworkRegistry: makes the mod's named network channels.
package net.minecraftforge.fml.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, FMLEventChannel> eventChannels = new ConcurrentHashMap<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        // Neither channel maker refuses a name already used, unlike Forge, which throws; here a
        // repeated event channel name replaces the old one.
        return new SimpleNetworkWrapper(name);
    }

    public FMLEventChannel newEventDrivenChannel(String name) {
        FMLEventChannel channel = new FMLEventChannel();
        eventChannels.put(name, channel);
        return channel;
    }

    /** Stand-in plumbing for the client's net handler: posts a payload that arrived on an event channel; false when no such channel exists. */
    public boolean fireClientPacket(NetworkManager manager, FMLProxyPacket packet) {
        FMLEventChannel channel = eventChannels.get(packet.channel());
        if (channel == null) return false;
        channel.post(new FMLNetworkEvent.ClientCustomPacketEvent(manager, packet));
        return true;
    }
}
