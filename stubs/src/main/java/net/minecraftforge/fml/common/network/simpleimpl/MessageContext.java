// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.simpleimpl.MessageContext: the connection a message came in on.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;

public class MessageContext {
    private final INetHandler handler;

    public MessageContext(INetHandler handler) {
        this.handler = handler;
    }

    public NetHandlerPlayServer getServerHandler() {
        return (NetHandlerPlayServer) handler;
    }
}
