/*
 * Puts the current time in front of each received chat message. It replaces the event's message
 * with a dark gray stamp component and appends the original message to it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Timestamps on chat lines. Hooks ClientChatReceivedEvent LOWEST and
 * prepends a gray [HH:mm] or [HH:mm:ss] component; the original message
 * is appended as its sibling.
 */
public final class ChatTimestamps extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting FORMAT = new ModeSetting("format", "Format", new String[] {
            "14:05", "14:05:32" }, "14:05");

    public ChatTimestamps() {
        super("timestamps", "Chat-Zeitstempel", "Uhrzeit vor jeder Chatnachricht", Category.CHAT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(FORMAT);
        SafeEvents.register(this);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ClientChatReceivedEvent event) {
        // Runs at lowest priority so other handlers see the unchanged message first; canceled,
        // null and type 2 messages are skipped.
        if (!ON.on() || event.type == 2 || event.message == null || event.isCanceled()) {
            return;
        }
        String pattern = FORMAT.index() == 0 ? "HH:mm" : "HH:mm:ss";
        // Example: at 14:05:32 the second format gives "[14:05:32] ". The reset code after the
        // bracket keeps the gray from spilling into the message.
        String stamp = new SimpleDateFormat(pattern).format(new Date());
        IChatComponent prefix = new ChatComponentText("\u00A78[" + stamp + "] \u00A7r");
        prefix.func_150257_a(event.message);
        event.message = prefix;
    }
}
