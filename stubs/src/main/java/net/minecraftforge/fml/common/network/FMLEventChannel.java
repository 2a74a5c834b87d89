// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.FMLEventChannel: a named channel that posts the custom payloads arriving on it to the objects registered with it.
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class FMLEventChannel {
    private final EventBus bus = new EventBus();

    public void register(Object listener) {
        bus.register(listener);
    }

    void post(FMLNetworkEvent event) {
        bus.post(event);
    }
}
