// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler: handles one message class.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
