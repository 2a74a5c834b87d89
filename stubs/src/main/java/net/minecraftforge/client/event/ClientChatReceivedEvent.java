// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.ClientChatReceivedEvent: a chat line arrived (type 0 chat, 1 system, 2 action bar); the message can be replaced, cancelling hides it.
package net.minecraftforge.client.event;

import net.minecraft.util.IChatComponent;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    public byte type;
    public IChatComponent message;

    public ClientChatReceivedEvent() {
    }

    public ClientChatReceivedEvent(byte type, IChatComponent message) {
        this.type = type;
        this.message = message;
    }
}
