/*
 * Gives chat modules the plain text of a received message without formatting codes, with an empty
 * string when stripping returns null.
 */
package de.dranetor.client.module.general;

import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

public final class ChatModules { private ChatModules() {}
    static String plain(ClientChatReceivedEvent event) {
        String clean = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        return clean == null ? "" : clean;
    }
}
