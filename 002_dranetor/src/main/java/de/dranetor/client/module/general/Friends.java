/*
 * Marks chat lines that mention a configured friend with a green star, and can play a sound when
 * such a line reports the friend joining. init binds the hidden ON flag as the module's enabled
 * state and registers the instance for events, so onChat sees every received chat message.
 * isFriend lets other code test a name against the same comma-separated list. Both paths return
 * early while ON is off.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Markiert Freunde im Chat mit gruenem Stern + optionalem Ton. */
public final class Friends extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final TextSetting NAMES = new TextSetting("names", "Freunde", "")
            .maxLength(500).placeholder("Name1, Name2");
    static final BoolSetting SOUND = new BoolSetting("sound",
            "Ton, wenn ein Freund beitritt", true);

    public Friends() { super("friends", "Freunde markieren",
            "Freunde mit \u2605 markieren, Ton bei Lobby-Beitritt", Category.SOZIAL); }

    @Override public String icon() { return "star"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(NAMES.desc("Namen mit Komma trennen"));
        add(SOUND);
        SafeEvents.register(this);
    }

    public static boolean isFriend(String name) {
        // The given name is lowercased with Locale.ROOT before the lookup, so only list entries
        // that equal its lowercase form match; a null name is never a friend.
        return ON.on() && name != null && GeneralExtras.list(NAMES)
                .contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        // Messages of type 2 and messages without a component are left untouched.
        if (!ON.on() || e.type == 2 || e.message == null) return;
        String msg = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        for (String f : GeneralExtras.list(NAMES)) {
            String low = msg.toLowerCase(java.util.Locale.ROOT);
            // Name am Zeilenanfang oder nach Leerzeichen/Klammer, gefolgt von ": " oder Beitritt-Text
            Matcher m = Pattern.compile("(^|[\\s\\]])" + Pattern.quote(f) + "(: | has joined)")
                    .matcher(low);
            if (m.find()) {
                // The original message becomes a child of the star component, so its own
                // formatting stays intact. The return below stops the loop at the first matching
                // friend, so a line never gets two stars.
                ChatComponentText star = new ChatComponentText("\u00a7a\u2605 ");
                star.func_150257_a(e.message);
                e.message = star;
                // The sound needs the " has joined" text, the SOUND option and an existing player.
                if (low.contains(" has joined") && SOUND.on() && Minecraft.func_71410_x().field_71439_g != null)
                    Minecraft.func_71410_x().field_71439_g.func_85030_a("random.orb", 0.8f, 1.2f);
                return;
            }
        }
    }
}
